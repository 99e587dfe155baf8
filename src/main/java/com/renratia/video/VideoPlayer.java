/*
 * Plays one video full screen over the activity's content and removes itself when playback ends or
 * the user dismisses it. `init` inflates the player layout, colours it, wires the close, click and
 * key handlers, posts a pause event and adds the view to the root container. Playback waits for
 * the TextureView to report its surface. `prepareAndStartVideoPlayer` then builds a MediaPlayer
 * from an absolute path or from a copy in internal storage, sizes the surface by the aspect-ratio
 * property and starts it. A curtain view hides the surface until frames render. Every exit path
 * ends in `destroy`, which releases the player, removes the view, posts a resume event, clears the
 * fields and notifies the listener; `init` must therefore run before any other call.
 */
package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Creates and handles video playback functionality for
 * playing back a video within a {@link TextureView}
 */
public class VideoPlayer implements RenraTiaGameActivity.BackButtonListener
{
    /**
     * Does nothing; every field is set in init, which must be called before any other method.
     */
    public VideoPlayer()
    {
    }

    private static final String TAG = "VideoPlayer";


    /**
     * Callback for whoever owns this player; it runs as the last step of destroy, after teardown
     * is complete.
     */
    public interface VideoPlayerListener
    {
        void onVideoFinished();
    }

    /**
     * Formats the wall-clock time to the millisecond for logTime lines only.
     */
    private static final DateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Delay before the curtain covering the surface starts animating away
     */
    private static final int SURFACE_CURTAIN_LAG = 300; //Milliseconds

    /**
     * The hosting activity, needed for inflation, the root container, assets and files. destroy
     * sets it to null, which is why the delayed curtain tasks check it before use.
     */
    private Activity mContext;
    private VideoPlayerProperties mProps;
    private TextureView mSurface;
    private View mSurfaceCurtain;
    private ViewGroup mVideoRootContainer;
    private MediaController mMediaController;
    private MediaPlayer mMediaPlayer;
    private ImageButton mCloseButton;

    /**
     * Receives onVideoFinished; it may stay null, in which case destroy notifies nobody.
     */
    private VideoPlayerListener listener;

    /**
     * Becomes true only at the end of destroy and never goes back to false.
     */
    private boolean finished = false;
    /**
     * True between onPause and onResume; it stops a surface size change from restarting playback
     * while the activity is in the background.
     */
    private boolean activityPaused = false;
    /**
     * Set at the start of destroy. prepareAndStartVideoPlayer checks it so that a failed player
     * creation, which may already have called destroy, does not call it a second time.
     */
    private boolean isDestroying = false;
    // Keep track of the buffering percentage since we can query getCurrentPosition() and getDuration() directly
    private int mBufferPercentage = 0;
    /**
     * Set only when onPause paused a player that was actually playing, so onResume restarts only
     * what it stopped.
     */
    private boolean shouldPlayAtResume = false;
    /**
     * Playback position in milliseconds from getCurrentPosition, or -1 when none is saved. Both
     * onResume and a returning surface in prepareAndStartVideoPlayer use it.
     */
    private int pausedPosition = -1;

    // Touch receiver view placed on top of the video to make touch of video work
    private View mInputReceiver;

    /**
     * Builds the view tree and hooks, but does not create the MediaPlayer; that waits for the
     * surface texture callback. It registers on the default EventBus, which destroy undoes.
     */
    public void init(final Activity context, final VideoPlayerProperties properties,
                     ViewGroup videoContainer)
    {
        Logging.log(TAG, "VideoPlayer.init");
        this.mContext = context;
        mProps = properties;

        EventBus.getDefault().register(this);

        // Back presses are routed here only when the host is the game activity type; any other
        // activity gets no back handling from this class.
        if (this.mContext instanceof RenraTiaGameActivity)
        {
            ((RenraTiaGameActivity)this.mContext).setBackButtonListener(this);
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With a non-null videoContainer, LayoutInflater attaches the layout to it and returns the
        // container itself, so mVideoRootContainer is that container, not the inflated root.
        mVideoRootContainer = (ViewGroup) inflater.inflate(R.layout.videoplayer, videoContainer);

        mSurfaceCurtain = mVideoRootContainer.findViewById(R.id.video_texture_surface_curtain);

        mSurface = (TextureView) mVideoRootContainer.findViewById(R.id.video_texture_surface);
        // Setting the listener here means playback can start only once the view is attached and
        // its SurfaceTexture exists.
        mSurface.setSurfaceTextureListener(new TBSurfaceTextureListener());
        mCloseButton = (ImageButton) mVideoRootContainer.findViewById(R.id.video_texture_close);

        // The height comes from the second value of the screen resolution pair. When no params
        // exist yet, the width is MATCH_PARENT.
        int height = ViewUtil.getScreenResolution(context).second;
        Logging.log(TAG, "Setting screen height to " + height);
        if (mVideoRootContainer.getLayoutParams() == null)
        {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mVideoRootContainer.setLayoutParams(lp);
        }
        else
        {
            // Existing layout params keep their width; only the height is replaced.
            mVideoRootContainer.getLayoutParams().height = height;
        }
        mVideoRootContainer.requestLayout();

        Logging.log(TAG, "Setting background colors. Bg r: " + mProps.red + ", g: " + mProps.green + ", b: " + mProps.blue + ", a: " + mProps.alpha);
        // Each float channel is scaled by colorFromFloat, for example red 0.5 becomes 127. The
        // curtain gets the same colour, so while it covers the surface it blends with the
        // background.
        mVideoRootContainer.findViewById(R.id.video_texture_container).setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));
        mSurfaceCurtain.setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));

        // With showCloseButton false the button is hidden and no click listener is set.
        if(mProps.showCloseButton)
        {
            mCloseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onFinished();
                }
            });
        }
        else
        {
            mCloseButton.setVisibility(View.GONE);
        }

        // This event is posted before the view is added and is paired with the resume event posted
        // in destroy.
        pauseUnity();

        // Setup a touch receiver layer on top of the video texture.
        mInputReceiver = mVideoRootContainer.findViewById(R.id.video_texture_touchreceiver);
        // The receiver is made visible whatever the properties say; only the click listener below
        // depends on closeOnClick.
        mInputReceiver.setVisibility(View.VISIBLE);
        // With closeOnClick, any click on the layer above the video ends playback and tears the
        // player down.
        if(mProps.closeOnClick)
        {
            Logging.log(TAG, "close on click = true -> using touchReceiver layer");
            mInputReceiver.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logging.log(TAG, "touchReceiver.onClick()");
                    onFinished();
                }
            });
        }
        mInputReceiver.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Logging.log(TAG, "Input receiver received key event.");
                // Only an event whose action equals 4 finishes the player and is consumed. Every
                // other key event returns false and passes on.
                if(keyEvent.getAction() == 4)
                {
                    Logging.log(TAG, "InputReceiver received onKey() -> ");
                    onFinished();
                    return true;
                }
                return false;
            }
        });

        // runOnUiThread runs at once on the UI thread and otherwise queues the task, so the log
        // line below may come before the view is actually added.
        mContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ViewUtil.getRootContainer(context).addView(mVideoRootContainer);
            }
        });
        Logging.log(TAG, "View added.");
    }

    /**
     * Show/hide the curtain covering the SurfaceView
     * @param show true to cover the SurfaceView, false to show it
     * @param delay a value greater than 0 hides the curtain after a short fixed delay;
     *              otherwise it is hidden right away (faded out on Nexus devices)
     */
    public void toggleCurtain(boolean show, long delay)
    {
        // Showing ignores delay. Hiding always posts the overlay-removal event first, even when
        // the curtain is already gone.
        if(show)
        {
            mSurfaceCurtain.setVisibility(View.VISIBLE);
        }
        else
        {
            // Make sure that the loading overlay is removed.
            EventBus.getDefault().post(new Events.RemoveOverlayEvent());

            // The curtain is already hidden, nothing more to do.
            if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.GONE)
            {
                return;
            }

            // Only the sign of delay matters: any positive value hides after a fixed 150 ms. For
            // example, toggleCurtain(false, 300) still hides at 150 ms.
            if(delay > 0)
            {
                // A no-argument Handler binds to the calling thread's Looper, so this path must be
                // called from a thread that has one.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Visibility and null are checked again when the task runs, because
                        // destroy may have hidden or cleared the curtain during the wait.
                        if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE)
                        {
                            if(mContext != null)
                            {
                                mContext.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Logging.log(TAG, "Setting curtain visibility to gone");
                                        mSurfaceCurtain.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                }, 150);
            }
            else if(Build.MODEL.contains("Nexus")) // Nexus devices fade the curtain out before hiding it
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE)
                        {
                            if(mContext != null)
                            {
                                mContext.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
                                        fadeOut.setDuration(300);
                                        mSurfaceCurtain.setAnimation(fadeOut);
                                        mSurfaceCurtain.startAnimation(fadeOut);
                                    }
                                });
                            }
                        }
                    }
                }, SURFACE_CURTAIN_LAG);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE)
                        {
                            if(mContext != null)
                            {
                                mContext.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Logging.log(TAG, "Setting curtain visibility to gone");
                                        mSurfaceCurtain.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                }, SURFACE_CURTAIN_LAG + 300);
            }
            else
            {
                // With no delay on other models, the curtain disappears immediately on the calling
                // thread.
                mSurfaceCurtain.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces any earlier listener. Only the listener set at the moment destroy runs is called.
     */
    public void setVideoPlayerListener(VideoPlayerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Safe cleanup of instance.
     * Stops and releases the media player, removes the video view,
     * resumes Unity and notifies the listener.
     */
    private void destroy()
    {
        Logging.log(TAG, "destroy() -> Resuming unity and stopping media player");
        // Set first, so a prepareAndStartVideoPlayer call still on the stack sees that teardown
        // has begun.
        isDestroying = true;

        // The controller is hidden first so it does not call into a player that is released just
        // below.
        if(mMediaController != null)
        {
            mMediaController.hide();
        }

        // stop is called only while playing, but release is always called, so the player must not
        // be used after this point.
        if(mMediaPlayer != null)
        {
            if(mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }

        if(mSurface != null)
        {
            // Detaching the texture listener keeps later surface callbacks from creating a new
            // player for a view being removed.
            mSurface.setSurfaceTextureListener(null);
        }

        if(mCloseButton != null)
        {
            mCloseButton.setOnClickListener(null);
        }

        if(mSurfaceCurtain != null)
        {
            // The overlay-removal event is posted here only if the curtain was still showing;
            // toggleCurtain(false) covers the normal case.
            if(mSurfaceCurtain.getVisibility() == View.VISIBLE)
            {
                mSurfaceCurtain.setVisibility(View.GONE);
                EventBus.getDefault().post(new Events.RemoveOverlayEvent());
            }
        }

        // After this, configuration and lifecycle events no longer reach this instance.
        EventBus.getDefault().unregister(this);
        if (this.mContext instanceof RenraTiaGameActivity)
        {
            ((RenraTiaGameActivity)this.mContext).setBackButtonListener(null);
        }

        Logging.log(TAG, "destroy() -> Removing view!");
        // getRootContainer reads mContext, so this must run before mContext is cleared below.
        this.getRootContainer().removeView(mVideoRootContainer);
        this.getRootContainer().requestLayout();

        resumeUnity();

        // Remove also instance references to allow GC to do its work on this instance
        mMediaPlayer = null;
        // Every view and player reference is dropped. Any method that reads these fields
        // afterwards sees null.
        mMediaController = null;
        mSurface = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        mVideoRootContainer = null;
        mInputReceiver = null;
        mBufferPercentage = 0;

        finished = true;

        // Drop the activity reference so it is not leaked
        mContext = null;

        // The listener is called last, after all state is cleared, so it can safely drop this
        // instance.
        if(listener != null)
        {
            listener.onVideoFinished();
        }
    }

    /**
     * Posts a pause event on the default bus; its only counterpart here is resumeUnity in destroy.
     */
    private void pauseUnity()
    {
        Logging.log(TAG, "Posting pauseUnity event");
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity()
    {
        Logging.log(TAG, "Posting resumeUnity event");
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Returns the parent of the view that ViewUtil.getLeafView returns for the activity's content
     * view. Because it reads mContext, it is valid only before destroy clears it.
     */
    private ViewGroup getRootContainer()
    {
        ViewGroup rootViewGroup = (ViewGroup) mContext.findViewById(android.R.id.content);
        return (ViewGroup)ViewUtil.getLeafView(rootViewGroup).getParent();
    }

    /**
     * Every way of closing (close button, click, key, back, completion, activity destroy) arrives
     * here and does full teardown.
     */
    public void onFinished()
    {
        destroy();
    }

    /**
     * Error handling is the same as finishing: teardown and a listener notification.
     */
    public void onError()
    {
        destroy();
    }

    /**
     * Turns the TextureView's surface lifecycle into playback calls. Each callback wraps the
     * SurfaceTexture in a new Surface for the player.
     */
    private final class TBSurfaceTextureListener implements TextureView.SurfaceTextureListener
    {
        private int updateCount = 0;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
            // The first available surface creates and starts the player; after destroy removes
            // this listener, it is never called again.
            prepareAndStartVideoPlayer(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
            Logging.log(TAG, "onSurfaceTextureSizeChanged");
            // A size change while the activity is paused is ignored. Otherwise the existing player
            // is re-pointed at a fresh Surface and started again.
            if(!activityPaused)
            {
                prepareAndStartVideoPlayer(new Surface(surface));
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            Logging.log(TAG, "onSurfaceTextureDestroyed");
            // Returning false means the TextureView does not release the SurfaceTexture itself
            // when it is destroyed.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
        }
    }

    /**
     * Has two modes. With an existing player it re-attaches the surface and resumes. Without one
     * it creates the player from the properties, installs all callbacks and sizes the layout when
     * the prepared callback runs.
     */
    private void prepareAndStartVideoPlayer(final Surface surface)
    {
        Logging.log(TAG, "prepareAndStartVideoPlayer() -> called.");

        if(mMediaPlayer != null)
        {
            Logging.log(TAG, "prepareAndStartVideoPlayer() -> mMediaPlayer is not null. probably ready to play. Paused position: " + pausedPosition + ", file length: " + mMediaPlayer.getDuration());
            mMediaPlayer.setSurface(surface);
            // Resumes at the saved position only when it lies inside the media. For example,
            // pausedPosition 12000 with a 60000 ms duration seeks first and starts in
            // onSeekComplete; 0 or -1 starts from the current position.
            if(pausedPosition > 0 && mMediaPlayer.getDuration() > pausedPosition)
            {
                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer)
                    {
                        mediaPlayer.start();
                        logTime("MediaPlayer.onSeekComplete");
                        // The seek listener is one-shot. Removing it stops later seeks, such as
                        // those from the media controller, from calling start again.
                        mMediaPlayer.setOnSeekCompleteListener(null);

                        // Remove the initial blank shutter
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        {
                            toggleCurtain(false, SURFACE_CURTAIN_LAG);
                        }
                    }
                });
                mMediaPlayer.seekTo(pausedPosition);
            }
            else
            {
                logTime("MediaPlayer not null and starting....");
                mMediaPlayer.start();

                // Remove the initial blank shutter
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    toggleCurtain(false, SURFACE_CURTAIN_LAG);
                }
            }
        }
        else
        {
            Logging.log(TAG, "prepareAndStartVideoPlayer() -> MediaPlayer is null, creating new....");

            // With isAbsolutePath the movieUri is parsed and handed straight to
            // MediaPlayer.create, with no copy.
            if(mProps.isAbsolutePath)
            {
                Logging.log(TAG, "Treating " + mProps.movieUri + " as an absolute path.");
                mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
            }
            else
            {
                // A relative movieUri is resolved to a file in internal storage, copied there from
                // assets or the expansion file when needed.
                String tempFilePath = getFilePathFromAssets(mProps.movieUri);
                if (tempFilePath == null)
                {
                    Logging.logError(TAG, "prepareAndStartVideoPlayer() -> Failed to get file path from assets for file: " + mProps.movieUri);
                    // Check if we can use the path directly.
                    File inputFile = new File(mProps.movieUri);
                    // If no copy could be made, the raw movieUri is tried as a file path. If that
                    // file does not exist either, the player tears down.
                    if (inputFile.exists())
                    {
                        Logging.logWarning(TAG, "prepareAndStartVideoPlayer() -> Using path " + mProps.movieUri + " as absolute path. Please update referencing call to add correct prop.");
                        mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
                    }
                    else
                    {
                        Logging.logError(TAG, "And path is not absolute");
                        destroy();
                    }
                }
                else
                {
                    Logging.log(TAG, "prepareAndStartVideoPlayer() -> Setting video uri to " + tempFilePath);
                    mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(tempFilePath));
                }
            }

            // mMediaPlayer is null when create failed or when the branch above already called
            // destroy. In that case isDestroying prevents a second teardown.
            if(mMediaPlayer == null)
            {
                Logging.log(TAG, "Failed to create MediaPlayer. Will destroy VideoPlayer instance.");
                if(!isDestroying)
                {
                    destroy();
                }
                return;
            }

            // Make sure to get rid of the curtain when it shows something
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // The first rendered frame hides the curtain. Passing -1 selects the no-delay
                    // branch of toggleCurtain, so the curtain goes immediately or fades on the
                    // matched models.
                    if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                    {
                        Logging.log(TAG, "onInfo(MEDIA_INFO_VIDEO_RENDERING_START): " + extra);
                        toggleCurtain(false, -1);
                    }
                    return false;
                }
            });

            mMediaPlayer.setSurface(surface);

            // The controller exists only with showUi. Its control adapter reads the mMediaPlayer
            // field on every call, so it always drives the current player.
            if(mProps.showUi)
            {
                mMediaController = new TBMediaController(mContext);
                mMediaController.setAnchorView(mSurface);
                mMediaController.setMediaPlayer(new TBMediaPlayerControl());
            }

            if (mProps.startPos > 0)
            {
                // startPos is multiplied by 1000 for seekTo's milliseconds, for example 5 becomes
                // 5000 ms.
                mMediaPlayer.seekTo(mProps.startPos * 1000);
            }

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
            {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent)
                {
                    // Stored for the media controller, which reads it through getBufferPercentage.
                    mBufferPercentage = percent;
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    logTime("MediaPlayer.onPrepared()");
                    // Enabling the controller is posted to the Handler's Looper, so it runs after
                    // this callback returns.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Logging.log(TAG, "onPrepared() -> enabling media controller");
                            if(mMediaController != null) mMediaController.setEnabled(true);
                        }
                    });

                    // These casts assume the surface sits in a RelativeLayout and the root
                    // container in a FrameLayout; any other parent type makes them throw
                    // ClassCastException.
                    RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
                    FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) mVideoRootContainer.getLayoutParams();
                    float videoWidth = mp.getVideoWidth();
                    float videoHeight = mp.getVideoHeight();
                    // Display width and height are in pixels and follow the current orientation.
                    float screenWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
                    float screenHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
                    float videoProportion = videoWidth / videoHeight;
                    float screenProportion = screenWidth / screenHeight;

                    // Calculate the new size of the video based on the aspect ratio property
                    if(mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT)
                    {
                        Logging.log(TAG, "onPrepared() -> AspectFit. Screen w: " + screenWidth + ", h: " + screenHeight + ". Video w: " + videoWidth + ", h: " + videoHeight);
                        // Fit the video so it does not get cropped and will take the whole screen.
                        if (videoProportion > screenProportion)
                        {
                            surfaceParams.width = (int) screenWidth;
                            surfaceParams.height = (int) (screenWidth / videoProportion);
                        }
                        else
                        {
                            surfaceParams.width = (int) ((screenHeight / videoHeight) * videoWidth);
                            surfaceParams.height = (int) screenHeight;
                        }
                    }
                    else if(mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FILL)
                    {
                        float wRatio = screenWidth / videoWidth;
                        float hRatio = screenHeight / videoHeight;
                        // Fill takes the larger scale so both sides cover the screen. On 1920x1080
                        // with a 640x480 video, wRatio is 3 and hRatio 2.25, so 3 is used and the
                        // surface becomes 1920x1440.
                        float ratio = Math.max(wRatio, hRatio);

                        float w = videoWidth * ratio;
                        float h = videoHeight * ratio;

                        // Set margins if we know the overlay will be cropped in some
                        // dimension. Negative margins keep the cropped surface centered.
                        int horizontalMargin = 0;
                        int verticalMargin = 0;

                        float horizontalDelta = w - screenWidth;
                        if(horizontalDelta > 0)
                        {
                            // The compound assignment truncates the float to int. In the 1920x1440
                            // example, verticalDelta is 360 and verticalMargin becomes -180, so
                            // 180 px are cropped at the top and at the bottom.
                            horizontalMargin -= horizontalDelta / 2;
                        }

                        float verticalDelta = h - screenHeight;
                        if(verticalDelta > 0)
                        {
                            verticalMargin -= verticalDelta / 2;
                        }

                        Logging.log(TAG, String.format("onPrepared() -> AspectFill. Screen w: %s, h: %s. Video w: %s, h: %s. wRatio: %s, hRatio: %s, Ratio: %s. Set w: %s, h: %s, Margins horizontal: %s, vertical: %s",
                                screenWidth, screenHeight, videoWidth, videoHeight,
                                wRatio, hRatio, ratio, w, h,
                                horizontalMargin, verticalMargin));

                        surfaceParams.width = (int)w;
                        surfaceParams.height = (int)h;
                        rootParams.width = (int)w;
                        rootParams.height = (int)h;
                        rootParams.gravity = Gravity.CENTER;

                        // Negative margins are set only when one dimension overflows the screen;
                        // the other margin stays 0.
                        if(horizontalMargin < 0 || verticalMargin < 0)
                        {
                            Logging.log(TAG, "onPrepared() -> Setting negative margins on surface");
                            surfaceParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                            rootParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                        }
                    }
                    else
                    {
                        // Any other aspect value fits the video like ASPECT_FIT but also shrinks
                        // the root container to the video size. For example, 640x480 on 1920x1080
                        // gives 1440x1080 for both.
                        if (videoProportion > screenProportion)
                        {
                            surfaceParams.width = (int) screenWidth;
                            surfaceParams.height = (int) (screenWidth / videoProportion);
                            rootParams.width = (int) screenWidth;
                            rootParams.height = (int) (screenWidth / videoProportion);
                        }
                        else
                        {
                            surfaceParams.width = (int) (videoProportion * screenHeight);
                            surfaceParams.height = (int) screenHeight;
                            rootParams.width = (int) (videoProportion * screenHeight);
                            rootParams.height = (int) screenHeight;
                        }
                    }

                    Logging.log(TAG, "onPrepared() -> Video Layout size set to: width: " + surfaceParams.width + ", height: " + surfaceParams.height + ". Margins. l: " + surfaceParams.leftMargin + ", t: " + surfaceParams.topMargin + ", r: " + surfaceParams.rightMargin + ", b: " + surfaceParams.bottomMargin + ".");
                    // The new params are applied before mp.start, so the first frames use the
                    // computed size.
                    mSurface.setLayoutParams(surfaceParams);
                    mVideoRootContainer.setLayoutParams(rootParams);
                    mVideoRootContainer.postInvalidate();

                    logTime("onPrepared() -> Recalculating layout.");

                    mp.start();

                }
            });
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
            {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                {
                    Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width +", " + height + ")");
                }
            });

            // Without closeOnFinish, reaching the end leaves the view in place until another close
            // path runs.
            if(mProps.closeOnFinish)
            {
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        onFinished();
                    }
                });
            }
            // Routes the player's audio to the music stream.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Prefixes each message with the current time formatted by logFormat, for timing the startup
     * steps.
     */
    private void logTime(final String msg)
    {
        Logging.log(TAG, String.format("TimeLog: %s -> %s", logFormat.format(new Date()), msg));
    }

    /**
     * Shows the controller for 5000 ms unless clicks close the video. It returns false so the
     * event is not consumed.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if(!mProps.closeOnClick)
        {
            if(mMediaController != null)
            {
                mMediaController.show(5000);
            }
        }
        return false;
    }

    /**
     * Adapter that passes each controller call to the current mMediaPlayer field. Only
     * getAudioSessionId checks for null, returning 0 then.
     */
    private final class TBMediaPlayerControl implements MediaController.MediaPlayerControl
    {
        @Override
        public void start() { mMediaPlayer.start(); }

        @Override
        public void pause() { mMediaPlayer.pause(); }

        @Override
        public int getDuration() { return mMediaPlayer.getDuration(); }

        @Override
        public int getCurrentPosition() { return mMediaPlayer.getCurrentPosition(); }

        @Override
        public void seekTo(int pos) { mMediaPlayer.seekTo(pos); }

        @Override
        public boolean isPlaying() { return mMediaPlayer.isPlaying(); }

        @Override
        public int getBufferPercentage() { return mBufferPercentage; }

        @Override
        public boolean canPause() { return true; }

        @Override
        public boolean canSeekBackward() { return mMediaPlayer.getCurrentPosition() > 0; }

        @Override
        public boolean canSeekForward() { return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration(); }

        @Override
        public int getAudioSessionId() { return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0; }
    }

    /**
     * Adds only logging; every key event is still handled by the stock MediaController.
     */
    private class TBMediaController extends MediaController
    {
        public TBMediaController(Context context)
        {
            super(context);
        }

        /**
         * Logs key events before passing them on.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            Logging.log(TAG, "MediaController.dispatchKeyEvent. Event action: " + event.getAction());

            // An action equal to 4 gets an extra log line but is not handled differently.
            if(event.getAction() == 4)
            {
                Logging.log(TAG, "MediaController received back button event.");
            }

            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Get the filepath to a movie based on the input movieUri.
     * First look for the file in internal storage.
     * If it is not there, try to copy it from the assets and then from the expansion file.
     * @param movieUri Gives path to a movie as it would have been put in the assets folder
     * @return The absolute filepath in internal storage, or null if the file could not be found.
     */
    private String getFilePathFromAssets(String movieUri)
    {
        // The target path mirrors movieUri under the app's files directory. For example,
        // "intro/a.mp4" maps to "<filesDir>/intro/a.mp4". Any file already there is reused without
        // being checked.
        String tempFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + movieUri;
        File inputFile = new File(tempFilePath);
        if(inputFile.exists())
        {
            Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
            return inputFile.getAbsolutePath();
        }
        Logging.log(TAG, "Trying to copy file from assets to internal storage.");
        // A failed copy deletes its partial file, so the exists() check below finds only a whole
        // copy.
        copyFileFromAssets(tempFilePath, movieUri);
        inputFile = new File(tempFilePath);
        if(inputFile.exists())
        {
            Logging.log(TAG, "File copied to internal storage. Returning " + inputFile.getAbsolutePath() + " for playing the file.");
            return inputFile.getAbsolutePath();
        }
        Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
        // Same target path as the assets copy, so a file from either source is found by the same
        // exists() check.
        copyFileFromExpansionFile(tempFilePath, movieUri);
        inputFile = new File(tempFilePath);
        if(inputFile.exists())
        {
            return inputFile.getAbsolutePath();
        }
        Logging.log(TAG, "Failed to find video file.");
        return null;
    }

    /**
     * Errors are logged and swallowed. Callers learn the outcome only by checking whether the
     * target file exists.
     */
    private void copyFileFromAssets(String tempFilePath, String movieUri)
    {
        InputStream in = null;

        try
        {
            in = mContext.getAssets().open(movieUri);
            copyVideo(in, tempFilePath);
        }
        catch (Exception e)
        {
            Logging.logError(TAG, "Exception while copying video file from assets.", e);
        }
        finally
        {
            // copyVideo has already closed the stream; this second close is wrapped so any
            // exception is ignored.
            if(in != null)
            {
                try
                {
                    in.close();
                } catch (Exception e)
                {
                }
            }
        }
    }

    private void copyFileFromExpansionFile(String tempFilePath, String movieUri)
    {
        // The package version code is used as the main expansion file version, and 0 is passed as
        // the patch version.
        int expversion = getVersionCode();
        ZipResourceFile expansionFile = null;
        // Use API to check if we have the expansion file

        try
        {
            // An IOException leaves expansionFile null, and the method then returns without
            // copying.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, expversion, 0);
        } catch (IOException e)
        {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
        }

        InputStream in = null;

        if( expansionFile != null)
        {
            try
            {
                in = expansionFile.getInputStream("assets/" + movieUri);
                // A null stream means the entry "assets/" + movieUri is not in the expansion file,
                // so nothing is written.
                if (in != null)
                {
                    copyVideo(in, tempFilePath);
                }
            }
            catch (IOException e)
            {
                Logging.logError(TAG, "Exception while trying to read " + movieUri + " from expansion file.", e);
            }
            finally
            {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Copies the stream to path in 1024-byte chunks and returns true on success. The callers
     * ignore the return value and check the file instead.
     */
    private Boolean copyVideo(final InputStream in, final String path)
    {
        Boolean result = false;
        BufferedOutputStream bos = null;
        try
        {
            // Creates missing parent folders, for example "intro" for "intro/a.mp4", so the
            // FileOutputStream can open.
            new File(path).getParentFile().mkdirs();
            bos = new BufferedOutputStream(new FileOutputStream(new File(path)));
            Logging.log(TAG, "Created fileoutputstream for video.");

            int count;
            byte[] buff = new byte[1024];

            while ((count = in.read(buff)) != -1)
            {
                bos.write(buff, 0, count);
            }
            bos.flush();
            result = true;
        }
        catch (IOException e)
        {
            Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
            // Deletes the partial file so a broken copy is not later taken for a finished one by
            // the exists() checks.
            new File(path).delete();
        }
        finally
        {
            // Closes the input stream here too, so callers receive it already closed.
            if(in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (bos != null)
            {
                try
                {
                    bos.close();
                } catch (Exception e)
                {
                }
            }
        }
        return result;
    }

    private int getVersionCode()
    {
        // Returns 0 whenever the package info lookup fails.
        int packageCode = 0;
        try
        {
            PackageInfo packageInfo = mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0);
            packageCode = packageInfo.versionCode;
        }
        catch (Exception e)
        {
            // Do nothing
        }
        return packageCode;
    }


    /**
     * Every back press finishes playback and returns true, so the activity treats the press as
     * handled.
     */
    @Override
    public boolean onBackButtonPressed()
    {
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from RenraTiaNativeActivity:");
        onFinished();
        return true;
    }

    @Subscribe
    public void onConfigurationChanged(Events.OnConfigurationChangedEvent event)
    {
        Logging.log(TAG, "configurationChanged.");

        // After destroy mSurface is null and the event is ignored. Otherwise the surface gets the
        // new configuration and a fresh layout pass.
        if(mSurface != null)
        {
            mSurface.dispatchConfigurationChanged(event.getNewConfig());
            mSurface.requestLayout();
            mSurface.invalidate();
        }

    }

    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent event)
    {
        // Only PAUSE, RESUME and DESTROY are handled; any other lifecycle value is ignored.
        switch (event.getEvent())
        {
            case PAUSE:
                onPause();
                break;
            case RESUME:
                onResume();
                break;
            case DESTROY:
                onDestroy();
                break;
        }
    }

    private void onResume()
    {
        Logging.log(TAG, "onActivityResume()");
        // Acts only if onPause stopped a playing video. It seeks back to the saved position and
        // clears it, so a later surface callback does not seek again.
        if(shouldPlayAtResume)
        {
            shouldPlayAtResume = false;
            if(pausedPosition > 0)
            {
                mMediaPlayer.seekTo(pausedPosition);
                pausedPosition = -1;
            }
            mMediaPlayer.start();
        }
        // Cleared last, so surface size changes resume normal handling only after the restart
        // above.
        activityPaused = false;
    }

    public void onPause()
    {
        Logging.log(TAG, "onActivityPause()");
        activityPaused = true;
        // Saves the position in milliseconds and pauses only a player that is playing. A paused or
        // missing player leaves shouldPlayAtResume false.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            shouldPlayAtResume = true;
            pausedPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
    }

    public void onDestroy()
    {
        Logging.log(TAG, "onActivityDestroy()");

        // An activity destroy performs the same full teardown as any other close.
        onFinished();
    }

    /**
     * Maps a 0 to 1 channel to 0 to 255 by truncation, for example 1.0 to 255 and 0.5 to 127.
     */
    private int colorFromFloat(float channelValue)
    {
        return(int) (channelValue * 255);
    }
}
