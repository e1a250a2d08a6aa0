/*
 * Shows the About screen: app icon, name, version, the stored order id, and links to pages, the
 * store listing and a console. The Console entry opens a MULTI dialog through the shared dialog
 * host. Its Send button calls sendConsole, which encrypts the text together with the app's
 * parameters, makes the request on the IO dispatcher, and puts the answer into localDialogData. A
 * LaunchedEffect keyed on that field hands it to the dialog host and clears it, and the same path
 * carries the toasts.
 */
package com.sydetia.socks5

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.security.Crypto
import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType
import com.sydetia.socks5.ui.ext.VSpacer
import com.sydetia.socks5.ui.ext.localDialogTrigger
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the console text (where the dashboard sends the user to redeem or revoke an order id) to
 * the backend and shows its answer.
 */
class ScreenAboutViewModel : BaseViewModel() {
    /**
     * The whole query, with the console text as its last parameter, is encrypted with the default
     * Crypto key. The text is not escaped, so anything the user types after console= stays part of
     * that query string.
     */
    fun sendConsole(context: Context, text: String) {
        if (text.isBlank()) return showDialogToast("Please input your text!")
        // viewModelScope runs on the main dispatcher and is cancelled only when this ViewModel is
        // cleared, so the answer still arrives after a configuration change.
        viewModelScope.launch {
            // Every '+' in the encrypted text is sent as the literal "CRYPTO".
            val payload = Crypto.encryptAes("magicnum=3&" + Utils.getParams(context) + "&note=CONSOLE&console=" + text).replace("+", "CRYPTO")
            // Only the request leaves the main thread; the dialog below is set back on main.
            val res = withContext(Dispatchers.IO) { Utils.requestUrlX(payload) }
            // An empty result gets a retry message. The CONFIRM dialog offers only a Close button.
            localDialogData = LocalDialogData(type = LocalDialogType.CONFIRM, title = "Console", message = res.ifEmpty { "No answer, please try again later!" }, negativeText = "Close")
        }
    }
}

@Composable
fun ScreenAbout(navController: NavController, viewMain: viewMain) {
    // Under navigation-compose, this ViewModel lives as long as this destination's back stack
    // entry.
    val viewModel = viewModel<ScreenAboutViewModel>()
    val dialogTrigger = localDialogTrigger.current
    val context = LocalContext.current
    // remember has no key, so DATA-ORDERID is read once each time the screen enters composition; a
    // value saved while the screen is open shows on the next visit.
    val orderId = remember { Utils.loadPrefs(context, "DATA-ORDERID") }

    // Forwards a pending dialog request to the shared dialog host, then clears it.
    LaunchedEffect(key1 = viewModel.localDialogData) {
        // Clearing sets the field to null, which restarts this effect with nothing to do.
        if (viewModel.localDialogData != null) {
            dialogTrigger(viewModel.localDialogData!!)
            viewModel.clearLocalDialogData()
        }
    }

    // Pages are only handed to another app; a device without a browser gets a toast.
    val openPage: (String) -> Unit = { url ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { viewModel.showDialogToast("No app can open this page!") }
    }

    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        ScreenTopRow("About", { navController.popBackStack() })
    }) { contentPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(contentPadding).verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(R.drawable.appicon), contentDescription = null, modifier = Modifier.size(96.dp).clip(RoundedCornerShape(16.dp)))
            VSpacer()
            Text(text = stringResource(R.string.app_name), color = foregroundColor1, fontSize = 20.sp)
            VSpacer(8.dp)
            Text(text = "Version " + stringResource(R.string.version), color = foregroundColor2)
            // The order id row appears only when DATA-ORDERID is non-empty.
            if (orderId.isNotEmpty()) {
                VSpacer(8.dp)
                Text(text = "Order ID: $orderId", color = foregroundColor2)
            }
            VSpacer()
            // Each label is paired with its action. clickable comes before padding, so the 12dp
            // padding is part of the touch area.
            listOf(
                "Console" to {
                    // The dialog caps input at 500 characters and passes the typed text to
                    // sendConsole when Send is pressed.
                    dialogTrigger(LocalDialogData(
                        type = LocalDialogType.MULTI,
                        title = "Console",
                        inputMax = 500,
                        negativeText = "Cancel",
                        positiveText = "Send",
                        onPositiveClick = { text -> viewModel.sendConsole(context, text) },
                    ))
                },
                "License" to { openPage("https://backend.example/license.html") },
                "Privacy" to { openPage("https://backend.example/privacy.html") },
                "Rate" to { openPage("https://play.google.com/store/apps/details?id=" + context.packageName) },
            ).forEach { (label, onClick) ->
                Text(text = label, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable { onClick() }.padding(12.dp))
            }
            VSpacer()
            Text(text = "Copyright © " + stringResource(R.string.app_name), color = foregroundColor2, fontSize = 12.sp)
        }
    }
}
