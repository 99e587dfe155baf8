/*
 * Checks at creation whether the main expansion file for the installed version code can be opened,
 * and reports ExpansionComplete or an Error giving the reason to the hosting activity, which must
 * implement OnFragmentResultListener.
 */
package com.renratia.activity.tasks

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.android.vending.expansion.zipfile.APKExpansionSupport

import java.io.IOException

/**
 * Checks that the main expansion file (.obb) of this version code is on the device; nothing here
 * can download it from the store.
 */
class ExpansionFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        @Suppress("DEPRECATION")
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val listener = activity as OnFragmentResultListener
        try {
            // The version code is passed as the main version and 0 as the patch version, so only
            // the main .obb is looked for; null means no such file was found.
            if (APKExpansionSupport.getAPKExpansionZipFile(context, versionCode, 0) != null) {
                listener.onFragmentComplete(ExpansionComplete)
            } else {
                listener.onFragmentComplete(Error("The main expansion file of version $versionCode is missing"))
            }
        } catch (e: IOException) {
            // An IOException here means a file was found but could not be opened as a zip.
            listener.onFragmentComplete(Error("The main expansion file of version $versionCode can't be read: ${e.message}"))
        }
    }

    companion object {
        fun newInstance() = ExpansionFragment()
    }
}
