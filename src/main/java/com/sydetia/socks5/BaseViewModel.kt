/*
 * Base view model that keeps UI state in Compose state holders: a random two-layer background, a
 * single dialog slot, a pending navigation target and a flag that asks the UI to finish the
 * activity stack. Dialogs are shown by writing a LocalDialogData into that one slot, so a newer
 * dialog replaces the current one, and the click callbacks clear it again. antiRobotCheck turns
 * the input dialog into a suspending yes/no answer, which the consent dialog's Reset action awaits
 * before resetting consent data. Ad gating reads stored preference strings through Utils.
 */
package com.sydetia.socks5

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType
import com.google.android.ump.UserMessagingPlatform
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

open class BaseViewModel : ViewModel() {
    private val bgList = listOf(
        R.drawable.background01, R.drawable.background02, R.drawable.background03, R.drawable.background04,
        R.drawable.background05, R.drawable.background06, R.drawable.background07, R.drawable.background08,
        R.drawable.background09, R.drawable.background10, R.drawable.background11, R.drawable.background12,
        R.drawable.background13, R.drawable.background14, R.drawable.background15, R.drawable.background16,
        R.drawable.background17, R.drawable.background18, R.drawable.background19, R.drawable.background20,
        R.drawable.background21, R.drawable.background22, R.drawable.background23, R.drawable.background24,
        R.drawable.background25
    )

    /**
     * bgList must stay declared above this line: initializers run in order, and generateBackground
     * reads bgList here, so moving the list below would leave it null during construction.
     */
    private val bgConfigState = mutableStateOf(generateBackground())
    var bgConfig: BackgroundData
        get() = bgConfigState.value
        /**
         * Only randomizeBackground and the initializer replace the background, each time with two
         * freshly generated layers.
         */
        private set(value) { bgConfigState.value = value }

    fun randomizeBackground() { bgConfig = generateBackground() }

    private fun generateBackground(): BackgroundData = BackgroundData(
        layer1 = generateLayer(),
        layer2 = generateLayer()
    )

    private val localDialogDataState = mutableStateOf<LocalDialogData?>(null)
    var localDialogData: LocalDialogData?
        get() = localDialogDataState.value
        set(value) { localDialogDataState.value = value }
    fun clearLocalDialogData() {
        localDialogData = null
    }

    // Suspends until the user enters the shown number (true) or cancels the dialog (false).
    suspend fun antiRobotCheck(): Boolean = suspendCancellableCoroutine { continuation ->
        val secureNum = Utils.generateSecureNum()
        // lateinit lets the toast's onDismiss lambda below refer back to this same dialog object
        // before the assignment finishes.
        lateinit var inputDialog: LocalDialogData
        inputDialog = LocalDialogData(
            type = LocalDialogType.INPUT,
            title = "Anti robot",
            message = "Input secure num below: <u>$secureNum</u>",
            negativeText = "Cancel",
            isForceDialog = false,
            isForceNumber = true,
            onNegativeClick = {
                clearLocalDialogData()
                if (continuation.isActive) {
                    // The isActive check keeps a late click from resuming a continuation that
                    // already finished or was cancelled, since resuming twice throws.
                    continuation.resumeWith(Result.success(false))
                }
            },
            positiveText = "Verify",
            input = "",
            onPositiveClick = { inputSecureNum ->
                if (inputSecureNum.isEmpty() || inputSecureNum != secureNum) {
                    // A wrong or empty entry does not resume the coroutine. Only Verify with the
                    // exact number, Cancel, or cancellation ends the wait. The toast takes the
                    // single dialog slot, so the same input dialog comes back when it ends.
                    localDialogData = LocalDialogData(type = LocalDialogType.TOAST, message = "Invalid data!", onDismiss = { localDialogData = inputDialog })
                } else {
                    // The dialog is cleared before resuming, so the caller's code after the
                    // suspension runs with an empty dialog slot.
                    clearLocalDialogData()
                    if (continuation.isActive) {
                        continuation.resumeWith(Result.success(true))
                    }
                }
            }
        )
        localDialogData = inputDialog
        // If the awaiting coroutine is cancelled, for example when viewModelScope ends, the input
        // dialog is removed rather than left on screen with nobody waiting.
        continuation.invokeOnCancellation {
            clearLocalDialogData()
        }
    }

    fun showDialogConfirm(title: String, message: String, negativeText: String) {
        viewModelScope.launch {
            // Only Cancel is wired to close this dialog.
            localDialogData = LocalDialogData(type = LocalDialogType.CONFIRM, title = title, message = message, negativeText = negativeText, isForceDialog = false, onNegativeClick = { clearLocalDialogData() })
        }
    }

    fun showDialogToast(
        message: String,
        duration: Long = 3000L
    ) {
        // The write is posted through viewModelScope, so it lands on that scope's dispatcher even
        // when called from elsewhere; duration defaults to 3000 ms.
        viewModelScope.launch {
            localDialogData = LocalDialogData(
                type = LocalDialogType.TOAST,
                message = message,
                duration = duration
            )
        }
    }

    fun isZeroAds(context: Context): Boolean {
        // Both stored values must be non-empty; one without the other returns false.
        if (Utils.loadPrefs(context, "DATA-ORDERID").isNotEmpty() && Utils.loadPrefs(context, "DATA-ZEROADS").isNotEmpty()) {
            return true
        }
        return false
    }

    /**
     * Each ad network is enabled only when its stored flag is exactly "1"; any other value,
     * including empty, disables it.
     */
    fun canShowAdMob(context: Context) = Utils.loadPrefs(context, "DATA-SHOWADMOB") == "1"
    fun canShowUnity(context: Context) = Utils.loadPrefs(context, "DATA-SHOWUNITY") == "1"

    private fun generateLayer(): LayerData {
        // Texture and corner are picked independently: 25 textures times 4 corners give 100
        // possible layers, and the two layers of a background may repeat the same one.
        val texRes = bgList.random()
        val origin = listOf(
            -1f to -1f, -1f to 1f, 1f to -1f, 1f to 1f
        ).random()
        val mat = generateMatrix()
        return LayerData(texRes, mat, origin.first, origin.second)
    }

    private fun generateMatrix(): FloatArray {
        // Each scale falls in [0.3, 1.8), rotZ in [-0.3, 0.3) and each row offset in [40, 120).
        // For example, nextFloat 0.5 gives scale 1.05 and offset 80.
        val scaleX = Random.nextFloat() * 1.5f + 0.3f
        val scaleY = Random.nextFloat() * 1.5f + 0.3f
        val scaleZ = Random.nextFloat() * 1.5f + 0.3f
        val rotZ = -0.3f + Random.nextFloat() * 0.6f
        // 4x5 matrix: the first three rows each end with a random offset, the last row is fixed
        return floatArrayOf(
            scaleX, rotZ,   rotZ,   0f, Random.nextFloat() * 80f + 40f,
            rotZ,   scaleY, rotZ,   0f, Random.nextFloat() * 80f + 40f,
            rotZ,   rotZ,   scaleZ, 0f, Random.nextFloat() * 80f + 40f,
            0f,     0f,     0f,     1f, 0f
        )
    }

    private val navigateToScreenState = mutableStateOf<String?>(null)
    var navigateToScreen: String?
        get() = navigateToScreenState.value
        /**
         * Subclasses set the target; the UI reads it and calls clearNavigateToScreen so the same
         * navigation is not repeated.
         */
        protected set(value) { navigateToScreenState.value = value }
    fun clearNavigateToScreen() { navigateToScreen = null }

    private val finishAffinityState = mutableStateOf<Boolean>(false)
    var finishAffinity: Boolean
        get() = finishAffinityState.value
        set(value) { finishAffinityState.value = value }
    /**
     * Sets the same-named flag property after an optional delay; a zero or negative ms sets it at
     * once.
     */
    fun finishAffinity(ms: Long = 0L) {
        viewModelScope.launch {
            if (ms > 0L) delay(ms)
            finishAffinity = true
        }
    }

    /**
     * Cancel's callback is empty, so pressing it leaves the dialog slot as it is. Remove ads only
     * shows a hint toast.
     */
    fun showDialogConsent(context: Context) {
        localDialogData = LocalDialogData(
            type = LocalDialogType.CONFIRM,
            title = "GDPR",
            message =
                "We rely on advertising to help fund our apps (constant maintenance and expansion of high quality servers to best serve you), so if your device cannot load ads (need choose CONSENT in GDPR form), you will not be able to connect to VPN servers (or you can make an IAP to remove ads to use as usual).\n\n" +
                "If you need to reset your GDPR settings, you can do so at any time. We hope for your understanding.",
            negativeText = "Cancel",
            isForceDialog = false,
            positiveText = "Remove ads?",
            onNegativeClick = { },
            onPositiveClick = {
                showDialogToast("Dashboard → Menu → Remove ads!")
            },
            neutralText = "Reset",
            onNeutralClick = {
                viewModelScope.launch {
                    // The reset runs only after the user passes the number check; cancelling the
                    // check does nothing.
                    if (antiRobotCheck()) {
                        try {
                            val consentInformation = UserMessagingPlatform.getConsentInformation(context)
                            consentInformation.reset()
                            // Seconds since the epoch are stored as a string under UNIXTIME in the
                            // app's default-named preferences file.
                            val unixTime = System.currentTimeMillis() / 1000L
                            val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
                            with(prefs.edit()) {
                                putString("UNIXTIME", unixTime.toString())
                                apply()
                            }
                            showDialogToast("Reset successful, please reopen the app.")
                            // Waiting 3000 ms matches the toast's default duration, so the message
                            // is visible before the finish flag is raised.
                            delay(3000)
                            finishAffinity = true
                        } catch (e: Exception) { }
                    }
                }
            }
        )
    }
}
