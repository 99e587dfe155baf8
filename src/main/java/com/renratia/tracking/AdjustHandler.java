/*
 * Copies the ad group, campaign, creative and network from each Adjust attribution update into an
 * AdjustProperties object, serializes it to JSON and registers that JSON with Mixpanel as super
 * properties.
 */
package com.renratia.tracking;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.renratia.plugin.Mixpanel;

public class AdjustHandler implements OnAttributionChangedListener {
    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        Mixpanel.registerSuperProperties(new AdjustProperties.Builder()
                .adgroup(attribution.adgroup)
                .campaign(attribution.campaign)
                .creative(attribution.creative)
                .network(attribution.network)
                .build()
                .toJSON());
    }
}
