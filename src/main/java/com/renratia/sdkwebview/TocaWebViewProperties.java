/*
 * Immutable option set for the web overlay. A fluent Builder requires the URL and supplies
 * defaults: empty callbacks, forwarding off, server precheck on, home-button parameter on and
 * native close button off. The class is Parcelable, and writeToParcel() and the Parcel constructor
 * handle the seven fields in the same order, which must stay matched.
 */
package com.renratia.sdkwebview;

import android.os.Parcel;
import android.os.Parcelable;

public class TocaWebViewProperties implements Parcelable {
    /**
     * Parcelable requires this static field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<TocaWebViewProperties> CREATOR = new Creator<TocaWebViewProperties>() {
        @Override
        public TocaWebViewProperties createFromParcel(Parcel in) {
            return new TocaWebViewProperties(in);
        }

        @Override
        public TocaWebViewProperties[] newArray(int size) {
            return new TocaWebViewProperties[size];
        }
    };


    public final String callbackDidAppear;
    public final String callbackDidDisappear;
    /**
     * Boxed Booleans written with writeValue(), which stores a type tag, so a null value survives
     * the round trip.
     */
    public final Boolean forwardNonHttpLinks;
    public final Boolean precheckServer;
    public final Boolean appendHomeButtonParam;
    public final Boolean nativeCloseButton;
    public final String url;

    /**
     * Read order must exactly match the write order in writeToParcel().
     */
    protected TocaWebViewProperties(Parcel in) {
        callbackDidAppear = in.readString();
        callbackDidDisappear = in.readString();
        forwardNonHttpLinks = (Boolean) in.readValue(Boolean.class.getClassLoader());
        precheckServer = (Boolean) in.readValue(Boolean.class.getClassLoader());
        appendHomeButtonParam = (Boolean) in.readValue(Boolean.class.getClassLoader());
        nativeCloseButton = (Boolean) in.readValue(Boolean.class.getClassLoader());
        url = in.readString();
    }

    private TocaWebViewProperties(Builder builder) {
        callbackDidAppear = builder.callbackDidAppear;
        callbackDidDisappear = builder.callbackDidDisappear;
        forwardNonHttpLinks = builder.forwardNonHttpLinks;
        precheckServer = builder.precheckServer;
        // The builder's shouldAppendHomeButtonParam becomes appendHomeButtonParam.
        appendHomeButtonParam = builder.shouldAppendHomeButtonParam;
        nativeCloseButton = builder.nativeCloseButton;
        url = builder.url;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public String toString() {
        return "TocaWebViewProperties{" +
                "callbackDidAppear='" + callbackDidAppear + '\'' +
                ", callbackDidDisappear='" + callbackDidDisappear + '\'' +
                ", forwardNonHttpLinks=" + forwardNonHttpLinks +
                ", precheckServer=" + precheckServer +
                ", appendHomeButtonParam=" + appendHomeButtonParam +
                ", nativeCloseButton=" + nativeCloseButton +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callbackDidAppear);
        dest.writeString(callbackDidDisappear);
        dest.writeValue(forwardNonHttpLinks);
        dest.writeValue(precheckServer);
        dest.writeValue(appendHomeButtonParam);
        dest.writeValue(nativeCloseButton);
        dest.writeString(url);
    }

    public static class Builder {
        /**
         * Set only through the constructor; no builder method changes it.
         */
        private final String url;
        private String callbackDidAppear = "";
        private String callbackDidDisappear = "";
        private Boolean forwardNonHttpLinks = false;
        /**
         * On by default, so show() checks connectivity and pings the server unless this is turned
         * off.
         */
        private Boolean precheckServer = true;
        private Boolean shouldAppendHomeButtonParam = true;
        private Boolean nativeCloseButton = false;

        public Builder(final String url) {
            this.url = url;
        }

        /**
         * Sets the same field as startPos(); whichever of the two is called last wins.
         */
        public Builder appendHomeButtonParameter(Boolean appendHomeButtonParam) {
            this.shouldAppendHomeButtonParam = appendHomeButtonParam;
            return this;
        }

        public TocaWebViewProperties build() {
            return new TocaWebViewProperties(this);
        }

        public Builder callbackDidAppear(String callbackDidAppear) {
            this.callbackDidAppear = callbackDidAppear;
            return this;
        }

        public Builder callbackDidDisappear(String callbackDidDisappear) {
            this.callbackDidDisappear = callbackDidDisappear;
            return this;
        }

        public Builder forwardNonHttpLinks(Boolean forwardNonHttpLinks) {
            this.forwardNonHttpLinks = forwardNonHttpLinks;
            return this;
        }

        public Builder nativeCloseButton(Boolean nativeCloseButton) {
            this.nativeCloseButton = nativeCloseButton;
            return this;
        }

        public Builder precheckServer(Boolean precheckServer) {
            this.precheckServer = precheckServer;
            return this;
        }

        /**
         * Despite its name, this sets the home-button parameter flag, exactly like
         * appendHomeButtonParameter().
         */
        public Builder startPos(Boolean appendHomeButtonParam) {
            this.shouldAppendHomeButtonParam = appendHomeButtonParam;
            return this;
        }
    }
}
