/*
 * Hosts a full-screen UnityPlayer view and routes the Android lifecycle, input, window focus,
 * configuration changes and audio focus to it, while posting lifecycle and activity-result events
 * on the default EventBus. Other components steer the screen by posting events that this class
 * subscribes to: removing the white start-up overlay, pausing or resuming Unity, and showing or
 * hiding the settings, promo and parents tiles. Two flags carry state between callbacks.
 * `stopping` is true from onPause until onResume and keeps focus and configuration callbacks away
 * from Unity during that time. `shouldResumeUnity` lets a PauseUnityEvent outlast an activity
 * resume.
 */
package com.renratia.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.adjust.sdk.Adjust
import com.renratia.Logging.isDebuggingEnabled
import com.renratia.Logging.log
import com.renratia.Logging.logError
import com.renratia.TocaConfiguration
import com.renratia.broadcast.ZioskResetReceiver
import com.renratia.concurrency.ClosableScope
import com.renratia.crosspromo.PromoTile
import com.renratia.events.Events
import com.renratia.extensions.supportsOrientation
import com.renratia.parents.ParentsTile
import com.renratia.settings.SettingsTile
import com.renratia.tracking.AnalyticsSessionTracker
import com.renratia.tracking.SessionTrackedActivity
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.TerriblyHackyFixes
import com.renratia.utils.UnityMessenger
import com.renratia.utils.ViewUtil
import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RenraTiaGameActivity : RenraTiaBaseActivity(), SessionTrackedActivity {

    /**
     * Set through setBackButtonListener. When it is non-null, onKeyUp and onBackPressed give the
     * Back key to it before Unity or the default handling.
     */
    private var backButtonListener: BackButtonListener? = null

    /**
     * In onKeyUp, a true result consumes the Back key-up so Unity never sees it. onBackPressed
     * calls it but ignores the result.
     */
    interface BackButtonListener {
        fun onBackButtonPressed(): Boolean
    }

    /**
     * Assigned only on the Ziosk platform, so reading it on any other platform would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var zioskResetReceiver: ZioskResetReceiver
    /**
     * While true, configuration and window-focus changes are not forwarded to Unity, and immersive
     * mode is not re-enabled.
     */
    private var stopping = false

    override fun onCreate(savedInstanceState: Bundle?) {
        log(TAG, "onCreate()")

        // Runs before super.onCreate. If a permission has been revoked, it starts
        // RenraTiaMainActivity, yet the rest of onCreate still runs.
        recheckPermissions()
        ScreenOrientationManager.setScreenOrientation(this)
        // Recording the starting orientation lets onConfigurationChanged react only to a real
        // orientation change.
        this.lastOrientation = resources.configuration.orientation

        EventBus.getDefault().register(this)

        mUnityPlayer = UnityPlayer(this)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (TocaConfiguration.Platform.Ziosk == TocaConfiguration.platform) {
            zioskResetReceiver = ZioskResetReceiver()
            zioskResetReceiver.start(this)
        }
        super.onCreate(savedInstanceState)

        window.takeSurface(null)

        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
        window.setFormat(PixelFormat.RGB_565)
        window.setBackgroundDrawableResource(android.R.color.white)

        // Uses the gles_mode stored in Unity's settings, or 1 when the key is absent.
        val glesMode = mUnityPlayer.settings.getInt("gles_mode", 1)
        mUnityPlayer.init(glesMode, false)

        val unityView = mUnityPlayer.view
        unityView.setBackgroundColor(resources.getColor(android.R.color.white))
        unityView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The Unity view becomes the whole content. addOverlay relies on this, because it searches
        // the content tree for the parent it inserts into.
        setContentView(unityView)

        // The screen is kept awake only on the Panasonic and Thales platforms.
        if (TocaConfiguration.platform == TocaConfiguration.Platform.Panasonic || TocaConfiguration.platform == TocaConfiguration.Platform.Thales) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // From Android P on, content may extend into a display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        unityView.requestFocus()

        // The overlay is added after setContentView because it is inserted beside the deepest view
        // of the root container.
        addOverlay()
        SetupUiChangeListener()
        AnalyticsSessionTracker.init(this)
        requestAudioFocus()

        TerriblyHackyFixes.viewOverlayAlphaBug(this)
    }

    /**
     * Inserts a white, top-centred view next to the leaf view of the root container, which hides
     * the content until a RemoveOverlayEvent arrives. The first access to `overlay` here creates
     * it.
     */
    private fun addOverlay() {
        log(TAG, "addOverlay()")
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 0)
        overlay.setPadding(0, 0, 0, 0)
        overlay.setBackgroundColor(Color.WHITE)
        //Position overlay
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        overlay.alpha = 1f
        overlay.layoutParams = params
        log(TAG, "addOverlay() -> Adding overlay view")
        val leafView = ViewUtil.getLeafView(ViewUtil.getRootContainer(this))
        val parent = leafView.parent as ViewGroup
        parent.addView(overlay)
        log(TAG, "addOverlay() -> Overlay view added")
    }

    /**
     * EventBus may call this on the posting thread, so the view removal is launched on the main
     * dispatcher through closableScope. The catch covers only the launch call itself.
     */
    @Subscribe
    fun removeOverlay(removeOverlayEvent: Events.RemoveOverlayEvent) {
        try {
            log(TAG, "removeOverlay()")
            closableScope.launch(Dispatchers.Main) {
                val leafView = ViewUtil.getLeafView(ViewUtil.getRootContainer(this@RenraTiaGameActivity))
                val parent = leafView.parent as ViewGroup
                parent.removeView(overlay)
                log(TAG, "removeOverlay() -> Overlay removed")
            }
        } catch (e: Exception) {
            log(TAG, "removeOverlay() -> An exception was thrown while removing overlay")
        }
    }

    override fun onStart() {
        log(TAG, "onStart()")
        super.onStart()
    }

    override fun onStop() {
        log(TAG, "onStop()")
        super.onStop()
    }

    /**
     * DESTROY is posted while this activity is still registered, so other subscribers receive it
     * first. Unity quits after super.onDestroy. On a finishing activity, onPause has already
     * called quit once.
     */
    override fun onDestroy() {
        log(TAG, "onDestroy()")
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.DESTROY))
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
        closableScope.onDestroy()
        log(TAG, "onDestroyAfterSuper()")
        mUnityPlayer.quit()
    }

    /**
     * `stopping` is set first so that callbacks fired while pausing are kept from Unity. When the
     * activity is finishing, Unity is quit here instead of waiting for onDestroy. Adjust is
     * notified only when a token is configured and the SDK is enabled.
     */
    override fun onPause() {
        stopping = true
        mUnityPlayer.pause()
        abandonAudioFocus()
        log(TAG, "onPause()")
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.PAUSE))
        if (this.isFinishing) {
            mUnityPlayer.quit()
        }
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty() && Adjust.isEnabled()) { Adjust.onPause() }
        super.onPause()
    }

    /**
     * The RESUME event is posted before super.onResume. Unity resumes only when shouldResumeUnity
     * is true, so a PauseUnityEvent keeps Unity paused across activity resumes until a
     * ResumeUnityEvent arrives.
     */
    override fun onResume() {
        log(TAG, "onResume()")
        stopping = false
        ScreenOrientationManager.setScreenOrientation(this)
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.RESUME))
        super.onResume()
        requestAudioFocus()
        ViewUtil.enableImmersive(this)
        if (shouldResumeUnity) {
            mUnityPlayer.resume()
        }
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty() && Adjust.isEnabled()) { Adjust.onResume() }
    }

    /**
     * Results are passed on to EventBus subscribers instead of being handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.getDefault().post(Events.OnActivityResultEvent(
            requestCode = requestCode,
            resultCode = resultCode,
            data = data))
    }

    /**
     * Below Android M, permissions are granted at install time, so there is nothing to recheck.
     * The scan stops at the first manifest permission found denied. orEmpty covers a package with
     * no requested permissions. On a revocation, RenraTiaMainActivity is brought forward with
     * CLEAR_TOP and SKIP_INIT set to true. A NameNotFoundException for this app's own package is
     * ignored.
     */
    fun recheckPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            var anyRevoked = false

            //Check if any permission set in the androidmanifest.xml, that is now ungranted
            for (p in info.requestedPermissions.orEmpty()) {
                if (ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_DENIED) {
                    anyRevoked = true
                    break
                }
            }

            if (anyRevoked) {
                log(TAG, "Permissions has been ungranted")
                val intent = Intent(this, RenraTiaMainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.putExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, true)
                startActivity(intent)
            } else {
                log(TAG, "No change in permissions, carry on....")
            }
        } catch (ignored: PackageManager.NameNotFoundException) { }
    }

    /**
     * Clearing the flag stops onResume from resuming Unity behind this request. The pause itself
     * runs on the UI thread, whatever thread posted the event.
     */
    @Subscribe
    fun pauseUnity(pauseUnityEvent: Events.PauseUnityEvent) {
        log(TAG, "PauseUnityEvent published")

        shouldResumeUnity = false
        runOnUiThread { mUnityPlayer.pause() }
    }

    /**
     * Restores the flag so later onResume calls resume Unity again.
     */
    @Subscribe
    fun resumeUnity(resumeUnityEvent: Events.ResumeUnityEvent) {
        log(TAG, "ResumeUnityEvent published")

        shouldResumeUnity = true
        runOnUiThread { mUnityPlayer.resume() }
    }

    /**
     * Only a change to a supported orientation that differs from lastOrientation is posted and
     * forwarded. For example, with lastOrientation 2 and an unsupported 1 arriving,
     * lastOrientation stays 2 and nothing is sent. Non-orientation changes never reach Unity.
     * super is always called.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (isDebuggingEnabled()) {
            var message = "onConfigurationChanged(). newConfig=" +
                    "densityDpi: " + newConfig.densityDpi + ", " +
                    "navigation: " + newConfig.navigation + ", " +
                    "mcc: " + newConfig.mcc + ", " +
                    "mnc: " + newConfig.mnc + ", " +
                    "orientation: " + newConfig.orientation + ", " +
                    "screenLayout: " + newConfig.screenLayout + ", " +
                    "uiMode: " + newConfig.uiMode + ", " +
                    "screenHeightDp: " + newConfig.screenHeightDp + ", " +
                    "screenWidthDp: " + newConfig.screenWidthDp + ", " +
                    "fontScale: " + newConfig.fontScale
            // layoutDirection is read only above JELLY_BEAN, the level where Configuration
            // provides it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                message += " layoutDirection: " + newConfig.layoutDirection
            }
            log(TAG, message)
        }

        if (lastOrientation != newConfig.orientation) {
            if (supportsOrientation(newConfig.orientation)) {
                lastOrientation = newConfig.orientation
                EventBus.getDefault().post(Events.OnConfigurationChangedEvent(newConfig))
                if (!stopping) {
                    log(TAG, "Will send onconfigurationchanged to Unity")
                    mUnityPlayer.configurationChanged(newConfig)
                } else {
                    log(TAG, "Will not send onconfigurationchanged to Unity")
                }
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Immersive mode is restored on regaining focus, but only when not stopping. Unity hears about
     * focus changes only while not stopping.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        log(TAG, "onWindowFocusChanged($hasFocus)")
        if (hasFocus && !stopping) {
            log(TAG, "Has focus, is not stopping. Will enableImmersive again")
            ViewUtil.enableImmersive(this)
        }
        super.onWindowFocusChanged(hasFocus)
        if (!stopping) {
            log(TAG, "Forwarding windowFocusChanged($hasFocus) to unity")
            mUnityPlayer.windowFocusChanged(hasFocus)
        } else {
            log(TAG, "Stopping, will not forward windowFocusChanged($hasFocus) to unity")
        }
    }

    /**
     * Every key-down goes to Unity, with no filtering.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        log(TAG, "onKeyDown()")
        return mUnityPlayer.onKeyDown(keyCode, event)
    }

    /**
     * Back reaches Unity only when there is no listener or the listener returns false. All other
     * keys go straight to Unity.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log(TAG, "onKeyUp($keyCode, ${event.action}) -> Back button hit")
            if (backButtonListener != null && backButtonListener!!.onBackButtonPressed()) {
                log(TAG, "Forwarding backbutton listener")
                return true
            }
        }
        return mUnityPlayer.onKeyUp(keyCode, event)
    }

    /**
     * Touch and generic motion events bypass the view hierarchy and are injected into Unity.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean = mUnityPlayer.injectEvent(event)

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean = mUnityPlayer.injectEvent(event)

    /**
     * Only ACTION_MULTIPLE key events are injected directly. All others take normal dispatch,
     * which leads to onKeyDown and onKeyUp.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return if (event != null && KeyEvent.ACTION_MULTIPLE == event.action) { mUnityPlayer.injectEvent(event) } else super.dispatchKeyEvent(event)
    }

    /**
     * With a listener set, the default handling never runs, so Back cannot finish the activity
     * through this path.
     */
    override fun onBackPressed() {
        log(TAG, "onBackPressed")
        if (backButtonListener != null) {
            backButtonListener!!.onBackButtonPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each system UI visibility change posts OnUIChangedEvent. When the fullscreen flag is
     * cleared, for example when visibility is 0 because the bars reappeared, immersive mode is
     * re-enabled unless the activity is stopping.
     */
    private fun SetupUiChangeListener() {
        log(TAG, "SetupUiChangeListener")
        val decorView = window.decorView
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            log(TAG, "SetupUiChangeListener.onSystemUiVisibilityChange: $visibility")
            EventBus.getDefault().post(Events.OnUIChangedEvent())
            val fullscreenFlagSet = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
            if (!fullscreenFlagSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                log(TAG, "onSystemUiVisibilityChange() -> Enabling Immersive Again")
                if (!stopping) {
                    ViewUtil.enableImmersive(this@RenraTiaGameActivity)
                }
            }
        }
    }

    // The tile constructors read UnityPlayer.currentActivity, which onCreate sets to this screen.
    private val settings by lazy { SettingsTile(this) }
    /**
     * Built eagerly, unlike the two lazy tiles, and it takes the activity on each show, hide or
     * enable call instead.
     */
    private val promo = PromoTile()
    private val grownups by lazy { ParentsTile(this) }

    /**
     * Each map entry is handled on its own. Because `== true` is used, a null value counts as
     * false and hides the tile. ENABLE applies the same flag to all three tiles, which creates the
     * lazy tiles if they do not exist yet.
     */
    @Subscribe
    fun onCrossPromoEvent(event: Events.CrossPromoEvent) {
        event.actions.forEach { entry ->
                when (entry.key) {
                    Events.CrossPromoAction.SETTINGS -> {
                        if (entry.value == true) {
                            settings.ShowSettingsTile()
                        } else {
                            settings.HideSettingsTile()
                        }
                    }
                    Events.CrossPromoAction.PROMO -> {
                        if (entry.value == true) {
                            promo.show(event.url, this)
                        } else {
                            promo.hide(this)
                        }
                    }
                    Events.CrossPromoAction.GROWNUPS -> {
                        if (entry.value == true) {
                            grownups.ShowParentsTile()
                        } else {
                            grownups.HideParentsTile()
                        }
                    }
                    Events.CrossPromoAction.ENABLE -> {
                        settings.setEnabled(entry.value == true, this)
                        promo.setEnabled(entry.value == true, this)
                        grownups.setEnabled(entry.value == true, this)
                    }
                }
            }
    }

    /**
     * Resolved on the first audio-focus request, which happens in onCreate.
     */
    private val audioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * After giving up focus on a loss, it is requested again only by the next onResume.
     */
    private val mAudioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        log(TAG, "onAudioFocusChangeListener: $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Every loss or duck case tells Unity of the loss and then drops the focus request.
                UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_LOSS")
                abandonAudioFocus()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_GAIN")
            }
        }
    }

    /**
     * Requests permanent music-stream focus and returns true only when it is granted. Any
     * exception is logged and reported as false. The callers here ignore the result.
     */
    private fun requestAudioFocus(): Boolean {
        return try {
            audioManager.requestAudioFocus(
                mAudioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch(e: Exception) {
            logError(TAG, "Exception while requesting Audio Focus.", e)
            false
        }
    }
    /**
     * Releases the focus held by mAudioFocusListener. It returns true only when the release is
     * granted, and false after a logged exception.
     */
    private fun abandonAudioFocus(): Boolean {
        return try {
            audioManager.abandonAudioFocus(mAudioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch(e: Exception) {
            logError(TAG, "Exception while abandoning Audio Focus.", e)
            false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        log(TAG, "onRequestPermissionsResult($requestCode, $permissions, grantResults")
    }

    /**
     * Passing null removes the listener and restores normal Back handling.
     */
    fun setBackButtonListener(backButtonListener: BackButtonListener?) {
        this.backButtonListener = backButtonListener
    }

    companion object {
        private val TAG = RenraTiaGameActivity::class.java.simpleName

        /**
         * Intent extra key that recheckPermissions sets to true when it relaunches
         * RenraTiaMainActivity.
         */
        val ARGS_SKIP_INIT = "SKIP_INITIALISATION"
    }

    /**
     * Cleared by PauseUnityEvent, set by ResumeUnityEvent, and read in onResume.
     */
    private var shouldResumeUnity = true

    /**
     * Runs the overlay-removal coroutine. Its onDestroy is called from this activity's onDestroy.
     */
    private var closableScope = ClosableScope()
    /**
     * Stays -1 until onCreate records the real orientation. After that, it changes only to
     * supported orientations.
     */
    var lastOrientation: Int = -1

    /**
     * Created on first access in addOverlay, so the same instance is the one removeOverlay later
     * takes out.
     */
    private val overlay: View by lazy { View(this) }
}
