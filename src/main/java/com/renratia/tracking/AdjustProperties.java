/*
 * Immutable set of four attribution strings, filled through the chained Builder and turned by
 * toJSON into an object in which all four keys are always present.
 */
package com.renratia.tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Adjust attribution fields, as Mixpanel super properties. A null field is sent as null, so
 * it replaces an earlier value.
 */
public class AdjustProperties {
    public final String adgroup;
    public final String campaign;
    public final String creative;
    public final String network;

    private AdjustProperties(Builder builder) {
        adgroup = builder.adgroup;
        campaign = builder.campaign;
        creative = builder.creative;
        network = builder.network;
    }

    /**
     * JSONObject.wrap turns null into JSONObject.NULL, so an unset field still appears as a key
     * with a JSON null value, while a set field goes in as its string.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("Adjust Adgroup", JSONObject.wrap(adgroup));
            json.put("Adjust Campaign", JSONObject.wrap(campaign));
            json.put("Adjust Creative", JSONObject.wrap(creative));
            json.put("Adjust Network", JSONObject.wrap(network));
        } catch (JSONException e) {
            // Only a non-finite number can fail here, and these are strings.
        }
        return json;
    }

    /**
     * Fields never set stay null; build copies the current values, so one Builder can yield
     * several instances, and later setter calls leave earlier ones unchanged.
     */
    public static class Builder {
        private String adgroup;
        private String campaign;
        private String creative;
        private String network;

        public Builder adgroup(String adgroup) {
            this.adgroup = adgroup;
            return this;
        }

        public Builder campaign(String campaign) {
            this.campaign = campaign;
            return this;
        }

        public Builder creative(String creative) {
            this.creative = creative;
            return this;
        }

        public Builder network(String network) {
            this.network = network;
            return this;
        }

        public AdjustProperties build() {
            return new AdjustProperties(this);
        }
    }
}
