/*
 * Builds the main activity's Compose content. rootContent obtains the viewMain view model and,
 * while the activity is resumed, switches the system bar icons to their light-on-dark look. It
 * exposes main.triggerDialog through localDialogTrigger so that any screen under AppNavigation can
 * ask for a dialog, and it draws that navigation host on a background surface. Whenever
 * main.showDialog is true, it reads main.localDialogData and renders the one dialog composable
 * that matches its type. Every button callback dismisses through the view model before forwarding
 * to the handler stored in the data. themedContent wraps all of this in AppTheme.
 */
package com.sydetia.socks5

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sydetia.socks5.ui.ext.DialogConfirm
import com.sydetia.socks5.ui.ext.DialogFilterByCc
import com.sydetia.socks5.ui.ext.DialogInput
import com.sydetia.socks5.ui.ext.DialogInputMultiline
import com.sydetia.socks5.ui.ext.DialogInputShare
import com.sydetia.socks5.ui.ext.DialogSelect
import com.sydetia.socks5.ui.ext.DialogToast
import com.sydetia.socks5.ui.ext.LocalDialogType
import com.sydetia.socks5.ui.ext.localDialogTrigger
import com.sydetia.socks5.ui.theme.AppTheme
import com.sydetia.socks5.ui.theme.backgroundColor1

/**
 * Holds the composable content of the main activity: the themed navigation host
 * and the dialog that the view model currently asks to show.
 */
internal object ComposableSingletonsActivityMain {

    /**
     * viewModel() resolves viewMain from the nearest view model store owner, so recompositions
     * under the same owner reuse one instance. That same instance drives both the navigation host
     * and the dialog state below. If the context is not an Activity, the bar icon step is skipped
     * but the rest still renders.
     */
    internal val rootContent: @Composable () -> Unit = {
        val main = viewModel<viewMain>()
        val context = LocalContext.current
        val activity = context as? Activity
        val lifecycleOwner = LocalLifecycleOwner.current

        if (activity != null) {
            // The lifecycle object is the LaunchedEffect key, so the effect restarts only if the
            // owner's lifecycle instance changes, not on every recomposition.
            val lifecycle = lifecycleOwner.lifecycle
            // Keep dark status and navigation bar icons off whenever the screen is resumed
            LaunchedEffect(lifecycle) {
                // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and
                // cancels it when it drops below. The icon setting is therefore reapplied on every
                // resume, not just once. The call suspends until the lifecycle is destroyed.
                lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    // Passing false to the two setters below asks for light-coloured icons, which
                    // suit the dark backgroundColor1.
                    val insetsController = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                    insetsController.setAppearanceLightStatusBars(false)
                    insetsController.setAppearanceLightNavigationBars(false)
                }
            }
        }

        CompositionLocalProvider(
            localDialogTrigger provides { data -> main.triggerDialog(data) }
        ) {
            // The navigation bar inset padding comes before fillMaxSize, so the surface fills only
            // the space left above that inset. The status bar area is not padded here.
            Surface(
                modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars).fillMaxSize(),
                color = backgroundColor1,
                content = { AppNavigation(main) },
            )
        }
        if (main.showDialog) {
            // v is captured once per recomposition. Each callback below calls dismissDialog first
            // and then the handler taken from this v, so the handler still gets this dialog's data
            // even if dismissal changes localDialogData. The stored handlers are nullable, and a
            // null one is simply skipped after the dismissal.
            val v = main.localDialogData
            when (v.type) {
                // A tapped item is handed to the stored onItemClick; the negative button only
                // closes the dialog and calls onNegativeClick.
                LocalDialogType.SELECT -> DialogSelect(
                    isForceDialog = v.isForceDialog,
                    items = v.items,
                    negativeColor = v.negativeColor,
                    negativeText = v.negativeText,
                    onItemClick = {
                        main.dismissDialog()
                        v.onItemClick?.invoke(it)
                    },
                    onNegativeClick = {
                        main.dismissDialog()
                        v.onNegativeClick?.invoke()
                    },
                    title = v.title,
                )

                // The confirm dialog has three buttons. Only the positive one forwards a value,
                // whatever DialogConfirm passes to it, to onPositiveClick.
                LocalDialogType.CONFIRM -> DialogConfirm(
                    dropdownItems = v.dropdownItems,
                    dropdownSelected = v.dropdownSelected,
                    dropdownSelectedAction = v.dropdownSelectedAction,
                    isForceDialog = v.isForceDialog,
                    isForceMessageMaxLines = v.isForceMessageMaxLines,
                    isShowBannerAds = v.isShowBannerAds,
                    isShowNativeAds = v.isShowNativeAds,
                    message = v.message,
                    negativeColor = v.negativeColor,
                    negativeText = v.negativeText,
                    neutralColor = v.neutralColor,
                    neutralText = v.neutralText,
                    onNegativeClick = {
                        main.dismissDialog()
                        v.onNegativeClick?.invoke()
                    },
                    onNeutralClick = {
                        main.dismissDialog()
                        v.onNeutralClick?.invoke()
                    },
                    onPositiveClick = {
                        main.dismissDialog()
                        v.onPositiveClick?.invoke(it)
                    },
                    positiveColor = v.positiveColor,
                    positiveText = v.positiveText,
                    title = v.title,
                    titleIcon = v.titleIcon
                )

                // The toast has no buttons. Its only exit is onDismiss, which clears the dialog
                // through the view model and then runs the stored onDismiss.
                LocalDialogType.TOAST -> DialogToast(
                    duration = v.duration,
                    message = v.message,
                    onDismiss = {
                        main.dismissDialog()
                        v.onDismiss?.invoke()
                    }
                )

                // The options and the current selection come from the data. The value returned on
                // confirm goes to onPositiveFilterClick rather than onPositiveClick.
                LocalDialogType.FILTER -> DialogFilterByCc(
                    isForceDialog = v.isForceDialog,
                    negativeColor = v.negativeColor,
                    negativeText = v.negativeText,
                    onNegativeClick = {
                        main.dismissDialog()
                        v.onNegativeClick?.invoke()
                    },
                    onPositiveFilterClick = {
                        main.dismissDialog()
                        v.onPositiveFilterClick?.invoke(it)
                    },
                    options = v.options,
                    positiveColor = v.positiveColor,
                    positiveText = v.positiveText,
                    selected = v.selected,
                    title = v.title,
                )

                // Keying on v.title discards any state remembered inside DialogInput when the
                // title changes. For example, an input titled "Port" shown right after one titled
                // "User" starts again from v.input instead of keeping the earlier text. Two
                // consecutive input dialogs with the same title keep that state.
                LocalDialogType.INPUT -> key(v.title) {
                    DialogInput(
                        input = v.input,
                        isForceDialog = v.isForceDialog,
                        isForceNumber = v.isForceNumber,
                        isForceNumberMax = v.isForceNumberMax,
                        message = v.message,
                        negativeColor = v.negativeColor,
                        negativeText = v.negativeText,
                        neutralColor = v.neutralColor,
                        neutralText = v.neutralText,
                        onNegativeClick = {
                            main.dismissDialog()
                            v.onNegativeClick?.invoke()
                        },
                        onNeutralClick = {
                            main.dismissDialog()
                            v.onNeutralClick?.invoke()
                        },
                        onPositiveClick = {
                            main.dismissDialog()
                            v.onPositiveClick?.invoke(it)
                        },
                        positiveColor = v.positiveColor,
                        positiveText = v.positiveText,
                        title = v.title
                    )
                }

                // The same title key applies here, so a multiline dialog with a new title restarts
                // from v.input and v.inputMax.
                LocalDialogType.MULTI -> key(v.title) {
                    DialogInputMultiline(
                        input = v.input,
                        inputMax = v.inputMax,
                        isForceDialog = v.isForceDialog,
                        message = v.message,
                        negativeColor = v.negativeColor,
                        negativeText = v.negativeText,
                        onNegativeClick = {
                            main.dismissDialog()
                            v.onNegativeClick?.invoke()
                        },
                        onPositiveClick = {
                            main.dismissDialog()
                            v.onPositiveClick?.invoke(it)
                        },
                        positiveColor = v.positiveColor,
                        positiveText = v.positiveText,
                        title = v.title
                    )
                }

                // The nine values the share dialog produces are forwarded unchanged and in the
                // same order to onPositiveShareClick. Its share* parameters supply the starting
                // values.
                LocalDialogType.SHARE -> DialogInputShare(
                    isForceDialog = v.isForceDialog,
                    negativeColor = v.negativeColor,
                    negativeText = v.negativeText,
                    onNegativeClick = {
                        main.dismissDialog()
                        v.onNegativeClick?.invoke()
                    },
                    onPositiveShareClick = { port, user, pass, method, privateKey, publicKey, uuid, shortId, sni ->
                        main.dismissDialog()
                        v.onPositiveShareClick?.invoke(
                            port,
                            user,
                            pass,
                            method,
                            privateKey,
                            publicKey,
                            uuid,
                            shortId,
                            sni
                        )
                    },
                    positiveColor = v.positiveColor,
                    positiveText = v.positiveText,
                    shareMethod = v.shareMethod,
                    sharePass = v.sharePass,
                    sharePort = v.sharePort,
                    sharePrivateKey = v.sharePrivateKey,
                    shareProtocol = v.shareProtocol,
                    sharePublicKey = v.sharePublicKey,
                    shareShortIds = v.shareShortIds,
                    shareSni = v.shareSni,
                    shareUUID = v.shareUUID,
                    shareUser = v.shareUser,
                    title = v.title,
                )
            }
        }
    }

    /**
     * AppTheme wraps rootContent, so the theme covers both the navigation surface and every dialog
     * drawn after it.
     */
    internal val themedContent: @Composable () -> Unit = {
        AppTheme(
            content = rootContent
        )
    }
}
