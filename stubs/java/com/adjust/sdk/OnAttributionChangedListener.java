/*
 * Stand-in for the Adjust SDK's attribution callback (see Adjust.java in this folder).
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
