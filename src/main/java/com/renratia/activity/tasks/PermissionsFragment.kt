/*
 * Holds the start-up chain until every permission the manifest requests is granted. On each start,
 * and on each permission or activity result that reaches it over the EventBus, it recomputes the
 * ungranted permissions, requests them again if any remain, and otherwise reports
 * PermissionsComplete to the hosting activity, which must implement OnFragmentResultListener. It
 * listens only between onStart and onStop, so results posted while it is stopped are missed, but
 * the next onStart checks again.
 */
package com.renratia.activity.tasks

import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.renratia.Logging
import com.renratia.events.Events

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Asks for the manifest's permissions that are not granted yet, and asks again until all are.
 */
class PermissionsFragment : Fragment() {
    /**
     * Set once everything is granted, so later events cannot report a second time.
     */
    private var complete = false

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        checkPermissions()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe
    fun onRequestPermissionsResult(event: Events.OnRequestPermissionsResultEvent) {
        // Empty results cancel a request made while another is pending (as after a restore);
        // the pending one still answers.
        if (event.grantResults.isEmpty()) return
        checkPermissions()
    }

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        // Any activity result triggers a recheck, whatever its request code.
        checkPermissions()
    }

    private fun checkPermissions() {
        val activity = activity ?: return
        if (complete) return
        val requested = activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions ?: emptyArray()
        val missing = requested.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            complete = true
            (activity as OnFragmentResultListener).onFragmentComplete(PermissionsComplete)
        } else {
            Logging.log(TAG, "Requesting $missing")
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    companion object {
        private val TAG = PermissionsFragment::class.java.simpleName
        const val REQUEST_CODE = 1001

        fun newInstance() = PermissionsFragment()
    }
}
