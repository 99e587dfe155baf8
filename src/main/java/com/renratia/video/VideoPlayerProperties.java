/*
 * Immutable settings for one video, built with Builder. The movie URI passed to the Builder
 * constructor is the only required value; every other setting starts at its Builder default, can
 * be changed by chained setters, and is copied into the final fields by build. The defaults give
 * an opaque black background, no player UI, a close button, no closing on tap, closing at the end,
 * playback from the start and ASPECT_FIT.
 */
package com.renratia.video;

/**
 * How VideoPlayer shows a video: background colour (channels 0..1), the movie, its controls and
 * when it closes. startPos is in seconds.
 */
public class VideoPlayerProperties {

    public enum AspectRatio {
        ASPECT_FIT,
        ASPECT_FILL
    }

    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;
    public final String movieUri;
    public final boolean isAbsolutePath;
    public final boolean showUi;
    public final boolean showCloseButton;
    public final boolean closeOnClick;
    public final boolean closeOnFinish;
    public final int startPos;
    public final AspectRatio aspectRatio;

    /**
     * Copies each Builder field once, so later changes to the Builder do not reach this instance.
     */
    private VideoPlayerProperties(Builder builder) {
        red = builder.red;
        green = builder.green;
        blue = builder.blue;
        alpha = builder.alpha;
        movieUri = builder.movieUri;
        isAbsolutePath = builder.isAbsolutePath;
        showUi = builder.showUi;
        showCloseButton = builder.showCloseButton;
        closeOnClick = builder.closeOnClick;
        closeOnFinish = builder.closeOnFinish;
        startPos = builder.startPos;
        aspectRatio = builder.aspectRatio;
    }

    @Override
    public String toString() {
        // Prints the colour as one rgba field, e.g. the defaults as 0.0/0.0/0.0/1.0.
        return "VideoPlayerProperties{" +
                "movieUri='" + movieUri + '\'' +
                ", isAbsolutePath=" + isAbsolutePath +
                ", rgba=" + red + "/" + green + "/" + blue + "/" + alpha +
                ", showUi=" + showUi +
                ", showCloseButton=" + showCloseButton +
                ", closeOnClick=" + closeOnClick +
                ", closeOnFinish=" + closeOnFinish +
                ", startPos=" + startPos +
                ", aspectRatio=" + aspectRatio +
                '}';
    }

    /**
     * Each setter overwrites its value and returns the same Builder so calls chain; build can run
     * again after further setters and gives a separate instance.
     */
    public static class Builder {
        private final String movieUri;
        private float red = 0f;
        private float green = 0f;
        private float blue = 0f;
        /**
         * Default colour channels are 0, 0, 0 with alpha 1: opaque black.
         */
        private float alpha = 1f;
        private boolean isAbsolutePath = false;
        private boolean showUi = false;
        private boolean showCloseButton = true;
        private boolean closeOnClick = false;
        private boolean closeOnFinish = true;
        private int startPos = 0;
        private AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;

        public Builder(final String movieUri) {
            this.movieUri = movieUri;
        }

        /**
         * All four channels are set together, so alpha has to be given even to change only the
         * colour, e.g. color(1f, 1f, 1f, 1f) for opaque white; values are stored without a range
         * check.
         */
        public Builder color(float red, float green, float blue, float alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            return this;
        }

        public Builder isAbsolutePath(boolean isAbsolutePath) {
            this.isAbsolutePath = isAbsolutePath;
            return this;
        }

        public Builder showUi(boolean showUi) {
            this.showUi = showUi;
            return this;
        }

        public Builder showCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public Builder closeOnClick(boolean closeOnClick) {
            this.closeOnClick = closeOnClick;
            return this;
        }

        public Builder closeOnFinish(boolean closeOnFinish) {
            this.closeOnFinish = closeOnFinish;
            return this;
        }

        /**
         * Whole seconds, stored as given with no check on the sign.
         */
        public Builder startPos(int startPos) {
            this.startPos = startPos;
            return this;
        }

        public Builder aspectRatio(AspectRatio aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public VideoPlayerProperties build() {
            return new VideoPlayerProperties(this);
        }
    }
}
