/*
 * Replaces the view model's dialog data with a confirmation dialog showing the given title and
 * message, whose button handler is empty.
 */
package com.sydetia.socks5

import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType

fun showPurchaseDialog(viewmodel: ScreenDashboardViewModel, dialogMessage: String, dialogTitle: String) {
    viewmodel.localDialogData = LocalDialogData(message = dialogMessage,negativeText = "Understood",onNegativeClick = {
    },title = dialogTitle,type = LocalDialogType.CONFIRM)
}
