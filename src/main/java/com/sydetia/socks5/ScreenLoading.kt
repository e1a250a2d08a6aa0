/*
 * Draws the splash screen while ScreenLoadingViewModel runs its startup, and reacts to the two
 * outputs the view model publishes. A pending dialog is passed to the shared dialog host and then
 * cleared. A target route is navigated to with the loading route removed. The background is two
 * shuffled image layers under a centered app name.
 */
package com.sydetia.socks5

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.socks5.ui.ext.VSpacer
import com.sydetia.socks5.ui.ext.localDialogTrigger
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor2

@Composable
fun ScreenLoading(navController: NavController, viewMain: viewMain) {
    val viewModel = viewModel<ScreenLoadingViewModel>()

    val dialogTrigger = localDialogTrigger.current
    // The view model needs an Activity; when the context is not one, start is never called and the
    // screen stays on Loading.
    val activity = LocalContext.current as? Activity

    // Runs once, on first composition; the view model also starts only once.
    LaunchedEffect(key1 = Unit) {
        activity?.let { viewModel.start(it, viewMain) }
    }

    // Forwards a pending dialog request to the shared dialog host, then clears it.
    LaunchedEffect(key1 = viewModel.localDialogData) {
        if (viewModel.localDialogData != null) {
            // Clearing after forwarding sets the key back to null, so the next request changes the
            // key and runs the effect again, even if it equals the last one.
            dialogTrigger(viewModel.localDialogData!!)
            viewModel.clearLocalDialogData()
        }
    }

    // The loading route leaves the back stack, so back from the next screen closes the app.
    LaunchedEffect(key1 = viewModel.navigateToScreen) {
        viewModel.navigateToScreen?.let {
            navController.navigate(it) { popUpTo("loading") { inclusive = true } }
            // Clearing the target means a recomposition of this screen cannot navigate a second
            // time with the same value.
            viewModel.clearNavigateToScreen()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        ShuffledImageLayer(viewModel.bgConfig.layer1, BlendMode.SrcOver)
        // Screen blending on the second layer can only lighten the first layer's pixels, never
        // darken them.
        ShuffledImageLayer(viewModel.bgConfig.layer2, BlendMode.Screen)
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(text = stringResource(R.string.app_name), color = foregroundColor1, fontSize = 24.sp)
            VSpacer(8.dp)
            Text(text = "Loading...", color = foregroundColor2)
        }
    }
}
