package com.sydetia.socks5

import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType

fun showPurchaseDialog(viewmodel: ScreenDashboardViewModel, dialogMessage: String, dialogTitle: String) {
    viewmodel.localDialogData = LocalDialogData(showDialog = true,dialogMessage = dialogMessage,dialogTitle = "Understood",onButtonClick = {
    },gpaid = dialogTitle,dialogType = LocalDialogType.CONFIRM)
}
