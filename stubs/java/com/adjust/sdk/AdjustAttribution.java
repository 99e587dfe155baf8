/*
 * Stand-in for the Adjust SDK's attribution data (see Adjust.java in this folder).
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
