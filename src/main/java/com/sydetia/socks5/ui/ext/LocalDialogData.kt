/*
 * Describes dialog requests as plain data. A caller builds a LocalDialogData, picks a
 * LocalDialogType and fills only the fields that type reads, then passes it to the function
 * provided through localDialogTrigger. Button colours default to the theme's negative, positive
 * and neutral colours, and every callback defaults to null. The SELECT, FILTER and SHARE types
 * carry their own item lists and fields alongside the shared title, message and button texts.
 */
package com.sydetia.socks5.ui.ext

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.sydetia.socks5.ui.theme.negativeColor as themeNegativeColor
import com.sydetia.socks5.ui.theme.neutralColor as themeNeutralColor
import com.sydetia.socks5.ui.theme.positiveColor as themePositiveColor

/**
 * The kinds of dialog a LocalDialogData can ask for. The type field defaults to CONFIRM, so a
 * request built without a type is a confirmation.
 */
enum class LocalDialogType { SELECT, CONFIRM, TOAST, FILTER, INPUT, MULTI, SHARE }

/**
 * One SELECT entry pairing a text with a value. onItemClick is typed to receive the whole pair, so
 * a handler can read either.
 */
data class DialogSelectData(val text: String, val value: String)

/**
 * Shows a dialog from anywhere below the dialog host; the default does nothing.
 */
val localDialogTrigger = staticCompositionLocalOf<(LocalDialogData) -> Unit> { {} }

/**
 * One dialog request. type picks the dialog; each dialog reads only the fields it uses.
 */
data class LocalDialogData(
    val type: LocalDialogType = LocalDialogType.CONFIRM,
    val title: String = "",
    val titleIcon: Int? = null,
    val message: String = "",
    val isForceDialog: Boolean = false,
    val isForceMessageMaxLines: Int = 0,
    val isShowBannerAds: Boolean = false,
    val isShowNativeAds: Boolean = false,
    val negativeText: String? = null,
    val negativeColor: Color = themeNegativeColor,
    val positiveText: String? = null,
    val positiveColor: Color = themePositiveColor,
    val neutralText: String? = null,
    val neutralColor: Color = themeNeutralColor,
    val onNegativeClick: (() -> Unit)? = null,
    val onPositiveClick: ((String) -> Unit)? = null,
    val onNeutralClick: (() -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null,
    // SELECT
    val items: List<DialogSelectData> = emptyList(),
    val onItemClick: ((DialogSelectData) -> Unit)? = null,
    // CONFIRM dropdown
    val dropdownItems: List<String>? = null,
    val dropdownSelected: String = "",
    val dropdownSelectedAction: ((String) -> Unit)? = null,
    // TOAST, in milliseconds
    val duration: Long = 3000L,
    // FILTER
    val options: List<DialogFilterByCcData> = emptyList(),
    val selected: String = "",
    val onPositiveFilterClick: ((String) -> Unit)? = null,
    // INPUT and MULTI
    val input: String = "",
    val isForceNumber: Boolean = false,
    val isForceNumberMax: Int = 0,
    val inputMax: Int = 0,
    // SHARE
    val shareProtocol: String = "",
    val sharePort: String = "",
    val shareUser: String = "",
    val sharePass: String = "",
    val shareMethod: String = "",
    val sharePrivateKey: String = "",
    val sharePublicKey: String = "",
    val shareUUID: String = "",
    val shareShortIds: String = "",
    val shareSni: String = "",
    val onPositiveShareClick: ((port: String, user: String, pass: String, method: String, privateKey: String, publicKey: String, uuid: String, shortId: String, sni: String) -> Unit)? = null,
)
