/*
 * Runs the view model's robot check and, depending on its result, either requests consent through
 * the main view or stores a timestamp.
 */
package com.sydetia.socks5

import android.app.Activity
import android.content.Context

suspend fun antiRobotCheck(
    viewModel: ScreenLoadingViewModel, activity: Activity,
    mainView: viewMain, context: Context
) {
    val checkResult = viewModel.antiRobotCheck()
    if (checkResult) {
        viewModel.requestConsentInformation(activity, mainView)
    } else {
        // Integer division truncates the milliseconds to whole epoch seconds, which are stored as
        // text.
        Utils.savePrefs(context, "DATA-UNIXTIME", (System.currentTimeMillis() / 1000).toString())
    }
}
