/*
 * Shows one custom toast at the bottom of an activity's root container. It fades in over 300 ms
 * once the view's first layout completes, and fades out two seconds later through the shared
 * outAnimator runnable. One process-wide instance holds the current activity and inflated
 * container. toastMessage either updates a showing toast in place and restarts its two-second
 * timer, or removes any leftover container and inflates a fresh one. The fade-out clears the
 * showing flag at once; after the fade ends it detaches the container and drops both references,
 * but only if no newer toast has replaced it.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ViewUtil;

public class TocaToast {
    private static final String TAG = TocaToast.class.getSimpleName();
    /**
     * Chooses the picture beside the message: OK and FAIL each pick a drawable, and NONE hides the
     * icon view entirely.
     */
    public enum ToastIcon {
        OK,
        FAIL,
        NONE,
    }

    /**
     * Set only after the fade-in has started and cleared when the fade-out begins. A call that
     * arrives between adding the view and its first layout therefore inflates a second toast,
     * which replaces the first.
     */
    private boolean _isShowing = false;
    /**
     * Lazily created shared instance; every toast goes through it so that a new toast can find and
     * replace the previous one's container.
     */
    private static TocaToast _instance;
    /**
     * Bound to the main looper, so the delayed fade-out runs on the UI thread whichever thread
     * called toastMessage; removeCallbacksAndMessages(null) on it cancels any pending fade-out.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Activity whose root holds the current toast; set for each freshly inflated toast and cleared
     * together with the container once its fade-out finishes.
     */
    private Activity _context = null;
    /**
     * Currently attached toast view, or the one about to be attached; outAnimator compares it with
     * a captured copy to tell whether a newer toast took over.
     */
    private ViewGroup _container = null;

    public static TocaToast getInstance() {
        if (_instance == null)
            _instance = new TocaToast();

        return _instance;
    }

    /**
     * Any state other than OK, including NONE, maps to the fail drawable. Callers hide the view
     * for NONE.
     */
    private void setIcon(Activity context, ImageView toastIcon, ToastIcon iconState) {
        int drawableId;
        if (iconState == ToastIcon.OK) {
            drawableId = R.drawable.toast_ok;
        } else {
            drawableId = R.drawable.toast_fail;
        }

        // Context.getDrawable(int) exists from API 21, so older releases go through Resources
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toastIcon.setImageDrawable(context.getApplicationContext().getDrawable(drawableId));
        } else {
            toastIcon.setImageDrawable(context.getResources().getDrawable(drawableId));
        }
    }

    /**
     * Callable from any thread, since all view work is posted to the activity's UI thread.
     * Example: a second call one second into a showing toast cancels the pending fade-out, swaps
     * the text and icon, and schedules a new fade-out two seconds later, so the toast stays up
     * about three seconds in total.
     */
    public void toastMessage(final Activity context, final String message, final ToastIcon icon, final int toastDuration) {
        if (_isShowing && _context != null && _container != null) {
            // Drops the fade-out scheduled for the earlier message so the updated one gets its
            // full two seconds.
            handler.removeCallbacksAndMessages(null);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reuses the existing views, so the typeface set at inflation stays and only
                    // the text and icon change.
                    final TextView message_view = _container.findViewById(R.id.toca_toast_message);
                    message_view.setText(message);

                    final ImageView icon_view = _container.findViewById(R.id.toca_toast_icon);
                    // Visibility is set both ways because the reused icon may have been hidden by
                    // an earlier NONE toast.
                    icon_view.setVisibility(icon == ToastIcon.NONE ? View.GONE : View.VISIBLE);
                    setIcon(context, icon_view, icon);
                    
                    Logging.log(TAG, "Will call Animate out in two seconds.");
                    handler.postDelayed(outAnimator, 2000);
                }
            });
            return;
        }
        // Stored before the UI runnable runs, so outAnimator and the layout listener act on the
        // activity that owns this toast.
        _context = context;
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logging.log(TAG, "Now on UI thread, will post toast message: " + message);
                // An earlier toast still waiting for its first layout or fading out gives way
                if (_container != null && _container.getParent() != null) {
                    ((ViewGroup) _container.getParent()).removeView(_container);
                }
                // Inflate toast ViewGroup
                _container = (ViewGroup) context.getLayoutInflater().inflate(R.layout.toca_toast, null, false);

                final ImageView icon_view = _container.findViewById(R.id.toca_toast_icon);
                final TextView message_view = _container.findViewById(R.id.toca_toast_message);

                // Build toast
                switch (icon) {
                    case NONE:
                        icon_view.setVisibility(View.GONE);
                        break;
                    case OK:
                    case FAIL:
                        setIcon(context, icon_view, icon);
                        break;
                }

                // The font is loaded from assets again for each newly inflated toast.
                Typeface vag = Typeface.createFromAsset(context.getAssets(), "fonts/vag_rounded_bold.ttf");
                message_view.setTypeface(vag);
                message_view.setText(message);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                // Set Toast in the bottom of the screen
                int margins = (int) context.getResources().getDimension(R.dimen.toast_margins);
                // Margins go on the left, right and bottom only, lifting the toast off the bottom
                // edge and keeping it clear of the sides when its content is wide.
                params.setMargins(margins, 0, margins, margins);
                _container.setLayoutParams(params);

                _container.setVisibility(View.VISIBLE);
                // Starts fully transparent so the toast never appears at full opacity before the
                // fade-in.
                _container.setAlpha(0.0f);

                // Add view to the main screen
                ViewGroup root = ViewUtil.getRootContainer(_context);
                // Adding the view triggers a layout pass; the listener below waits for it so the
                // fade-in starts on a measured view.
                root.addView(_container);
                _container.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The layout is ready, lets start animation
                                _container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                _isShowing = true;
                                _container.animate()
                                        .alpha(1.0f)
                                        .setDuration(300L)
                                        .start();

                                Logging.log(TAG, "Will animate in TocaToast");
                                // The fade-out starts two seconds after the fade-in begins, so the
                                // toast sits at full opacity for about 1.7 seconds.
                                handler.postDelayed(outAnimator, 2000);
                            }
                        });
            }
        });
    }

    private Runnable outAnimator = new Runnable() {
        @Override
        public void run() {
            // Both fields are cleared when an earlier fade-out finishes, so a timer that fires
            // after that has nothing to animate.
            if (_context == null || _container == null) {
                Logging.log(TAG, "Cant perform out animation, context or container is null....");
                return;
            }
            // Cleared before the fade, so a toastMessage call during these 300 ms inflates a new
            // toast, which removes this container, rather than editing a view that is
            // disappearing.
            _isShowing = false;
            // Captured so the end action can tell whether _container still refers to this toast.
            final ViewGroup container = _container;
            _container.animate()
                    .alpha(0.0f)
                    .setDuration(300L)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            _context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-checked because another path may have cleared the fields,
                                    // or a newer toast taken their place, between scheduling and running.
                                    if(_context != null && _container == container) {
                                        ((ViewGroup) _container.getParent()).removeView(_container);
                                        _container = null;
                                        _context = null;
                                    }
                                }
                            });
                        }
                    })
                    .start();
        }
    };
}
