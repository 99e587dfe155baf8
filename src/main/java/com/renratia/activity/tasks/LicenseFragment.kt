/*
 * Starts LicenseCheckActivity for a result on first creation and turns its answer into
 * LicenseComplete for RESULT_OK or an Error for any other code, reported to the hosting activity.
 */
package com.renratia.activity.tasks

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.renratia.activity.LicensingActivity

/**
 * Runs the licence check in LicenseCheckActivity and reports its result.
 */
class LicenseFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored fragment does not start a second check.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(requireContext(), LicenseCheckActivity::class.java), REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes pass through untouched.
        if (requestCode != REQUEST_CODE) return
        // If the fragment is no longer attached to an activity that listens, the result is
        // dropped.
        val listener = activity as? OnFragmentResultListener ?: return
        if (resultCode == Activity.RESULT_OK) {
            listener.onFragmentComplete(LicenseComplete)
        } else {
            listener.onFragmentComplete(Error("The licence check did not allow access"))
        }
    }

    /**
     * The licence screen: LicensingActivity's check, answering RESULT_OK once licensed.
     */
    class LicenseCheckActivity : LicensingActivity() {
        override fun onLicensed() {
            // RESULT_OK is the only code the fragment accepts as licensed.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        const val REQUEST_CODE = 1002

        fun newInstance() = LicenseFragment()
    }
}
