/*
 * Runs a chain of setup task fragments in one container before handing off to the game activity.
 * onCreate loads configuration, can seed player prefs and test-kit prefs, then adds the first
 * task: permissions on Android M and later, analytics on older versions. Each fragment reports
 * back through onFragmentComplete, which swaps in the next step (permissions, analytics, license,
 * then expansion when configured) and finally clears the container and starts the game activity
 * with this activity's extras. Activity and permission results are re-posted on the default
 * EventBus for any subscriber.
 */
package com.renratia.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.adjust.sdk.Adjust
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.AnalyticsComplete
import com.renratia.activity.tasks.AnalyticsFragment
import com.renratia.activity.tasks.ExpansionComplete
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.activity.tasks.PermissionsComplete
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.events.Events
import com.renratia.extensions.isInteger
import com.renratia.utils.ResourceUtil
import com.renratia.utils.ScreenOrientationManager
import com.unity.lb.b

import org.greenrobot.eventbus.EventBus

/**
 * Container activity for executing post-initialization tasks before the game activity starts.
 */
class RenraTiaMainActivity : AppCompatActivity(), OnFragmentResultListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")
        ScreenOrientationManager.setScreenOrientation(this)
        setContentView(R.layout.main)
        TocaConfiguration.init(this)
        // The prefs setup runs only when the launching intent does not set ARGS_SKIP_INIT; a
        // missing extra defaults to false, so a plain launch runs both steps.
        if (!intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)) {
            initPlayerPrefs()
            initTestKit()
        }
        b.r(this)
        super.onCreate(savedInstanceState)
        // A restored activity gets its task fragment back from super.onCreate.
        if (savedInstanceState != null) return

        // Runtime permissions exist from API 23, so older devices start directly at analytics;
        // commitAllowingStateLoss lets the add go through even if state was already saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportFragmentManager.beginTransaction()
                .add(R.id.main_container, PermissionsFragment.newInstance())
                .commitAllowingStateLoss()
        } else {
            supportFragmentManager.beginTransaction()
                .add(R.id.main_container, AnalyticsFragment.newInstance())
                .commitAllowingStateLoss()
        }
    }

    override fun onPause() {
        super.onPause()
        Logging.log(TAG, "onPause()")
        // Adjust lifecycle calls are forwarded only when a token is configured and the SDK reports
        // itself enabled; onResume below uses the same guard.
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty() && Adjust.isEnabled()) {
            Adjust.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        Logging.log(TAG, "onResume()")
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty() && Adjust.isEnabled()) {
            Adjust.onResume()
        }
    }

    private fun initTestKit() {
        Logging.log(TAG, "initTestKit")

        // This prefs file is named by ResourceUtil, whereas initPlayerPrefs works on the file
        // named after packageName.
        val prefs = applicationContext.getSharedPreferences(
            ResourceUtil.getSharedPreferenceName(this),
            Context.MODE_PRIVATE
        )

        // Keys are preference names and values are intent extra names; each extra is read and
        // written under its preference name.
        val extraPrefMapping = mapOf(
            "RenraTiaTestArray" to "automatedtest",
            "TocaTestKitIP" to "ipaddress",
            "TocaTestKitPort" to "port",
            "TocaTestDeviceId" to "deviceid"
        )

        for (extra in extraPrefMapping) {
            val value = intent.getStringExtra(extra.value)
            if (value == null) {
                Logging.log(TAG, "No string extra for ${extra.value}")
            } else if (value.isInteger()) {
                prefs.edit().putInt(extra.key, value.toInt()).apply()
            } else {
                if (value.isBlank()) {
                    prefs.edit().remove(extra.key).apply()
                } else {
                    prefs.edit().putString(extra.key, value).apply()
                }
            }
        }
    }

    //copy old prefs into the package-named prefs when those are still empty
    private fun initPlayerPrefs() {
        Logging.log(TAG, "initPlayerPrefs()")
        // Migration happens only while the package-named prefs are completely empty, so existing
        // values are never overwritten. Only Int, Float and String entries are copied; any other
        // types are dropped.
        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val all = prefs.all
        if (all.isNotEmpty()) return
        val edit = prefs.edit()
        val oldPrefs = getSharedPreferences(RenraTiaGameActivity::class.java.simpleName, Context.MODE_PRIVATE)
        for (entry in oldPrefs.all) {
            val key = entry.key
            val value = entry.value
            when (value) {
                is Int -> edit.putInt(key, value)
                is Float -> edit.putFloat(key, value)
                is String -> edit.putString(key, value)
            }

        }
        // commit writes synchronously, so the copied values are on disk before onCreate continues.
        edit.commit()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is re-posted as an event so code outside the activity can react to it.
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onPostResume() {
        Logging.log(TAG, "onPostResume()")
        super.onPostResume()
    }

    private fun startGameActivity() {
        Logging.log(TAG, "startGameActivity")
        // All launch extras, such as the test-kit values, are passed on so the game activity sees
        // the same arguments.
        val intent = Intent(this, RenraTiaGameActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            this@RenraTiaMainActivity.intent.extras?.let { putExtras(it) }
        }

        Logging.log(TAG, "starting activity")

        startActivity(intent)

        // finish removes this container activity from the task; the isFinishing check avoids
        // calling it a second time.
        if (!isFinishing) {
            finish()
        }
    }

    override fun onFragmentComplete(result: FragmentResult) {
        Log.d(TAG, "onFragmentComplete: ${result.javaClass.simpleName}")
        // When this is false, a completed license check goes straight to the game without the
        // expansion step.
        val usesApkExpansion = TocaConfiguration.USES_APK_EXPANSION
        when(result) {
            is PermissionsComplete -> {
                Logging.log(TAG, "Permissions check complete")
                replaceFragment(this, AnalyticsFragment.newInstance())
            }
            is AnalyticsComplete -> {
                Logging.log(TAG, "Analytics initialized")
                replaceFragment(this, LicenseFragment.newInstance())
            }
            is LicenseComplete -> {
                Logging.log(TAG, "License check complete")
                if (usesApkExpansion) {
                    replaceFragment(this, ExpansionFragment.newInstance())
                } else {
                    // The finished task fragment is removed from the container before the game
                    // activity starts and this activity finishes.
                    val fragment = supportFragmentManager.findFragmentById(R.id.main_container)
                    fragment?.let {
                        supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
                    }
                    startGameActivity()
                }
            }
            is ExpansionComplete -> {
                Logging.log(TAG, "Expansion check complete check complete")
                val fragment = supportFragmentManager.findFragmentById(R.id.main_container)
                fragment?.let {
                    supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
                }
                startGameActivity()
            }
            is com.renratia.activity.tasks.Error -> {
                Logging.logError( TAG, "An exception occurred: ${result.msg}")
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logging.log(TAG, "onRequestPermissionsResult($requestCode, ${permissions.size} perms, ${grantResults.size} grants")
        EventBus.getDefault().post(Events.OnRequestPermissionsResultEvent(requestCode, permissions, grantResults))
    }

    companion object {
        val TAG: String = RenraTiaMainActivity::class.java.simpleName

        /**
         * Each step replaces the previous fragment and is put on the back stack.
         * commitAllowingStateLoss avoids the state-loss check, and any IllegalStateException still
         * thrown is logged instead of crashing.
         */
        private fun replaceFragment(activity: RenraTiaMainActivity, fragment: Fragment) {
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.main_container, fragment)
            transaction.addToBackStack(null)
            try {
                transaction.commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "IllegalStateException, probably performed after saveinstancestate: ${e.message}")
            }
        }
    }
}
