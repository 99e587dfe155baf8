package com.renratia.activity.tasks

/**
 * What a start-up task reports to its activity.
 */
sealed class FragmentResult

object PermissionsComplete : FragmentResult()

object AnalyticsComplete : FragmentResult()

object LicenseComplete : FragmentResult()

object ExpansionComplete : FragmentResult()

/**
 * The failure of any task. msg is the readable reason, naming the step that failed.
 */
class Error(val msg: String) : FragmentResult()

/**
 * The activity that runs the start-up tasks.
 */
interface OnFragmentResultListener {
    fun onFragmentComplete(result: FragmentResult)
}
