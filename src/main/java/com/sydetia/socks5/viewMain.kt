package com.sydetia.socks5

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.sydetia.socks5.ui.ext.LocalDialogData

/**
 * The activity's view model: the one dialog slot that the dialog host shows while showDialog is
 * true. The data stays after dismissal, so it is never null.
 */
class viewMain : ViewModel() {
    var localDialogData by mutableStateOf(LocalDialogData())
    var showDialog by mutableStateOf(false)

    fun triggerDialog(data: LocalDialogData) {
        localDialogData = data
        showDialog = true
    }

    fun dismissDialog() {
        showDialog = false
    }
}
