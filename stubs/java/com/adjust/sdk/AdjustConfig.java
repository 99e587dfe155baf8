/*
 * Stand-in for the Adjust SDK's configuration (see Adjust.java in this folder).
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    OnAttributionChangedListener onAttributionChangedListener;

    /**
     * Unlike Adjust's, ignores context and checks neither token nor environment.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        onAttributionChangedListener = listener;
    }
}
