/*
 * Builds the app's Compose dialogs on one shared frame: DialogFrame supplies the Card, the dismiss
 * rules and a Column, and each public dialog fills it with DialogTitle, an optional DialogMessage,
 * its own body and DialogButtons. Input dialogs hold their edited values in remember state seeded
 * from their parameters, and hand them to the caller only when the positive button is tapped, by
 * wrapping the caller's callback in a no-argument lambda. Nothing here hides a dialog; it stays
 * until the caller stops composing it, so the callbacks must do that. DialogToast stands apart: a
 * Popup that asks to be removed after a delay.
 */
package com.sydetia.socks5.ui.ext

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import com.sydetia.socks5.ui.theme.backgroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor2
import kotlinx.coroutines.delay

/**
 * The frame every dialog here shares with DialogConfirm: back press and outside taps close it
 * through onNegativeClick, unless it is forced or has no negative callback.
 */
@Composable
private fun DialogFrame(isForceDialog: Boolean, onNegativeClick: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // Keyed on both arguments, so the lambda handed to Dialog is rebuilt only when the force flag
    // or the callback changes. With a forced dialog or a null callback it does nothing, and the
    // dialog stays until a button's callback removes it.
    val onDismissRequest = remember(isForceDialog, onNegativeClick) {
        {
            if (isForceDialog.not() && onNegativeClick != null) {
                onNegativeClick()
            }
        }
    }
    // usePlatformDefaultWidth = false lets the Card span the screen width minus its 16 dp side
    // padding instead of the platform's narrower dialog width; with isForceDialog the window also
    // ignores back press and outside taps.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(dismissOnBackPress = isForceDialog.not(), dismissOnClickOutside = isForceDialog.not(), usePlatformDefaultWidth = false)
    ) {
        // The background is 95% opaque so the screen behind faintly shows through; the 1 dp
        // outline and colours match DialogToast's card.
        Card(
            Modifier.padding(horizontal = 16.dp)
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = backgroundColor1.copy(0.95f), contentColor = foregroundColor1),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            // content runs in ColumnScope, which is what lets DialogSelect, DialogFilterByCc and
            // DialogInputShare put Modifier.weight on their scrolling columns.
            Column(modifier = Modifier.padding(16.dp), content = content)
        }
    }
}

@Composable
private fun DialogTitle(title: String) {
    // Long titles stop at two lines and end in an ellipsis.
    Text(title, overflow = TextOverflow.Ellipsis, maxLines = 2)
}

@Composable
private fun DialogMessage(message: String) {
    // An empty message adds neither text nor spacer, so dialogs can pass the default without
    // leaving a gap.
    if (message.isNotEmpty()) {
        // The message is parsed as HTML, so callers can style parts of it with tags.
        Text(text = AnnotatedString.fromHtml(htmlString = message), fontSize = 14.sp)
        VSpacer()
    }
}

@Composable
private fun DialogLabel(text: String) {
    // Smaller, dimmer text used for the field captions in DialogInputShare.
    Text(text = text, color = foregroundColor2, fontSize = 12.sp)
}

/**
 * The button block of DialogConfirm: negative and positive in one row, neutral centred below. A
 * button appears only when both its text and its callback are given.
 */
@Composable
private fun DialogButtons(
    negativeText: String?,
    negativeColor: Color,
    onNegativeClick: (() -> Unit)?,
    positiveText: String?,
    positiveColor: Color,
    onPositiveClick: (() -> Unit)?,
    neutralText: String? = null,
    neutralColor: Color = com.sydetia.socks5.ui.theme.neutralColor,
    onNeutralClick: (() -> Unit)? = null,
) {
    HLSpacer()
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        // SpaceEvenly spreads whichever buttons are present across the width; a single button ends
        // up centred.
        Row(horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            if (negativeText != null && onNegativeClick != null) {
                TextButton(onClick = onNegativeClick) {
                    Text(negativeText, color = negativeColor, textDecoration = TextDecoration.Underline)
                }
            }
            if (negativeText != null && positiveText != null) {
                VLSpacer()
            }
            if (positiveText != null && onPositiveClick != null) {
                TextButton(onClick = onPositiveClick) {
                    Text(positiveText, color = positiveColor, textDecoration = TextDecoration.Underline)
                }
            }
        }
        // The neutral button gets its own line below the row and overrides the column's End
        // alignment to sit centred.
        if (neutralText != null && onNeutralClick != null) {
            TextButton(onClick = onNeutralClick, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(neutralText, color = neutralColor, textDecoration = TextDecoration.Underline)
            }
        }
    }
}

/**
 * A list of choices; tapping one reports it. The negative button only closes.
 */
@Composable
fun DialogSelect(
    isForceDialog: Boolean = false,
    items: List<DialogSelectData>,
    negativeColor: Color = com.sydetia.socks5.ui.theme.negativeColor,
    negativeText: String? = null,
    onItemClick: (DialogSelectData) -> Unit,
    onNegativeClick: (() -> Unit)? = null,
    title: String,
) {
    DialogFrame(isForceDialog, onNegativeClick) {
        DialogTitle(title)
        VSpacer()
        // With weight(fill = false) the list takes no more height than is left beside the title
        // and buttons, and verticalScroll lets a long list scroll inside that, so the buttons stay
        // on screen; a short list keeps its own height.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // clip comes before clickable so the ripple keeps the 8 dp rounded corners, and the
            // padding after it makes the whole padded row the tap target.
            items.forEach { item ->
                Text(
                    text = item.text,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onItemClick(item) }.padding(vertical = 12.dp, horizontal = 8.dp)
                )
            }
        }
        // Positive text and callback are both null, so only the negative button can appear.
        DialogButtons(negativeText, negativeColor, onNegativeClick, null, Color.Unspecified, null)
    }
}

/**
 * A short message near the bottom that does not take input; onDismiss runs after duration ms.
 */
@Composable
fun DialogToast(duration: Long = 3000L, message: String, onDismiss: () -> Unit) {
    // rememberUpdatedState lets the running wait call the newest onDismiss without restarting the
    // timer when only the callback changes.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // A new message or duration restarts the wait.
    LaunchedEffect(message, duration) {
        // With the default 3000 ms a message disappears three seconds after it is shown, provided
        // onDismiss removes the toast from composition.
        delay(duration)
        currentOnDismiss()
    }
    // A negative y lifts the popup 96 dp above the bottom edge; the dp value is converted because
    // IntOffset is in pixels.
    val offsetY = with(LocalDensity.current) { -96.dp.roundToPx() }
    // Popup is not focusable by default, so taps and keys keep going to the screen beneath it.
    Popup(alignment = Alignment.BottomCenter, offset = IntOffset(0, offsetY)) {
        Card(
            Modifier.padding(horizontal = 32.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = backgroundColor1.copy(0.95f), contentColor = foregroundColor1),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Text(text = message, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
        }
    }
}

/**
 * One choice among options (by cc); the positive button reports the chosen cc.
 */
@Composable
fun DialogFilterByCc(
    isForceDialog: Boolean = false,
    negativeColor: Color = com.sydetia.socks5.ui.theme.negativeColor,
    negativeText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveFilterClick: ((String) -> Unit)? = null,
    options: List<DialogFilterByCcData>,
    positiveColor: Color = com.sydetia.socks5.ui.theme.positiveColor,
    positiveText: String? = null,
    selected: String = "",
    title: String,
) {
    // remember has no key, so selected is read only on first composition; a later change to
    // selected while the dialog stays shown does not reset the user's choice.
    var current by remember { mutableStateOf(selected) }
    DialogFrame(isForceDialog, onNegativeClick) {
        DialogTitle(title)
        VSpacer()
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // selectable makes the whole row the tap target and marks it as one item of a choice
            // for accessibility; tapping only changes current, nothing is reported yet.
            options.forEach { option ->
                Row(
                    modifier = Modifier.fillMaxWidth().selectable(selected = current == option.cc, onClick = { current = option.cc }).padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick = null leaves the radio as a pure indicator, so taps go to the row's
                    // selectable.
                    RadioButton(selected = current == option.cc, onClick = null)
                    HSpacer(8.dp)
                    // A null flag leaves out both the image and its spacer, so the text starts
                    // right after the radio.
                    option.flag?.also {
                        // The flag is cropped to a 36 by 24 dp box with rounded corners and a thin
                        // outline.
                        Image(modifier = Modifier.clip(RoundedCornerShape(4.dp)).width(36.dp).height(24.dp).border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop, painter = painterResource(it), contentDescription = null)
                        HSpacer(8.dp)
                    }
                    Text(option.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
        // Turns the caller's (String) callback into the no-argument form DialogButtons takes,
        // reading current at tap time; with no callback the positive button is not shown. If
        // nothing was ever picked and selected was empty, the empty string is what is reported.
        DialogButtons(negativeText, negativeColor, onNegativeClick, positiveText, positiveColor, onPositiveFilterClick?.let { click -> { click(current) } })
    }
}

/**
 * One text field starting at input. With isForceNumber only digits are kept; isForceNumberMax > 0
 * caps the length. The positive button reports the text.
 */
@Composable
fun DialogInput(
    input: String = "",
    isForceDialog: Boolean = false,
    isForceNumber: Boolean = false,
    isForceNumberMax: Int = 0,
    message: String = "",
    negativeColor: Color = com.sydetia.socks5.ui.theme.negativeColor,
    negativeText: String? = null,
    neutralColor: Color = com.sydetia.socks5.ui.theme.neutralColor,
    neutralText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onNeutralClick: (() -> Unit)? = null,
    onPositiveClick: ((String) -> Unit)? = null,
    positiveColor: Color = com.sydetia.socks5.ui.theme.positiveColor,
    positiveText: String? = null,
    title: String,
) {
    // Seeded once from input, so a later change to input does not replace what the user has typed.
    var text by remember { mutableStateOf(input) }
    DialogFrame(isForceDialog, onNegativeClick) {
        DialogTitle(title)
        VSpacer()
        DialogMessage(message)
        // Filtering happens before the cap: with isForceNumber and isForceNumberMax = 4, pasting
        // "12a345" keeps "12345" and then "1234". The number keyboard only suggests digits; the
        // filter is what keeps them.
        TextFieldShare(text, onValueChanged = { value ->
            val digits = if (isForceNumber) value.filter { it.isDigit() } else value
            text = if (isForceNumberMax > 0) digits.take(isForceNumberMax) else digits
        }, "", if (isForceNumber) KeyboardType.Number else KeyboardType.Text)
        // The only dialog here that passes a neutral button; its callback receives no text.
        DialogButtons(negativeText, negativeColor, onNegativeClick, positiveText, positiveColor, onPositiveClick?.let { click -> { click(text) } }, neutralText, neutralColor, onNeutralClick)
    }
}

/**
 * A multi-line field starting at input, capped at inputMax characters when inputMax > 0. The
 * positive button reports the text.
 */
@Composable
fun DialogInputMultiline(
    input: String = "",
    inputMax: Int = 0,
    isForceDialog: Boolean = false,
    message: String = "",
    negativeColor: Color = com.sydetia.socks5.ui.theme.negativeColor,
    negativeText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: ((String) -> Unit)? = null,
    positiveColor: Color = com.sydetia.socks5.ui.theme.positiveColor,
    positiveText: String? = null,
    title: String,
) {
    var text by remember { mutableStateOf(input) }
    DialogFrame(isForceDialog, onNegativeClick) {
        DialogTitle(title)
        VSpacer()
        DialogMessage(message)
        // The field grows from four to eight lines and scrolls inside beyond that. With inputMax =
        // 10, pasting 15 characters keeps the first 10 and the counter reads 10/10; with inputMax
        // = 0 there is no cap and no counter.
        OutlinedTextField(
            value = text,
            onValueChange = { value -> text = if (inputMax > 0) value.take(inputMax) else value },
            modifier = Modifier.fillMaxWidth(),
            minLines = 4,
            maxLines = 8,
            supportingText = if (inputMax > 0) { { Text("${text.length}/$inputMax", fontSize = 12.sp) } } else null,
        )
        // The caller's callback gets the text as it is at tap time; a null callback hides the
        // positive button.
        DialogButtons(negativeText, negativeColor, onNegativeClick, positiveText, positiveColor, onPositiveClick?.let { click -> { click(text) } })
    }
}

/**
 * Edits one share protocol's settings: the port always; user and password for SOCKS5/HTTP; method
 * and password for Shadowsocks; uuid, keys, short id and SNI for XTLS. The positive button reports
 * all nine values, the hidden ones as they came in.
 */
@Composable
fun DialogInputShare(
    isForceDialog: Boolean = false,
    negativeColor: Color = com.sydetia.socks5.ui.theme.negativeColor,
    negativeText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveShareClick: ((port: String, user: String, pass: String, method: String, privateKey: String, publicKey: String, uuid: String, shortId: String, sni: String) -> Unit)? = null,
    positiveColor: Color = com.sydetia.socks5.ui.theme.positiveColor,
    positiveText: String? = null,
    shareMethod: String = "",
    sharePass: String = "",
    sharePort: String = "",
    sharePrivateKey: String = "",
    shareProtocol: String,
    sharePublicKey: String = "",
    shareShortIds: String = "",
    shareSni: String = "",
    shareUUID: String = "",
    shareUser: String = "",
    title: String,
) {
    // Each value has its own state whatever the protocol, so fields the protocol hides keep their
    // incoming values and are reported back unchanged; pass is shared by the SOCKS5/HTTP and
    // Shadowsocks branches.
    var port by remember { mutableStateOf(sharePort) }
    var user by remember { mutableStateOf(shareUser) }
    var pass by remember { mutableStateOf(sharePass) }
    var method by remember { mutableStateOf(shareMethod) }
    var privateKey by remember { mutableStateOf(sharePrivateKey) }
    var publicKey by remember { mutableStateOf(sharePublicKey) }
    var uuid by remember { mutableStateOf(shareUUID) }
    var shortId by remember { mutableStateOf(shareShortIds) }
    var sni by remember { mutableStateOf(shareSni) }
    DialogFrame(isForceDialog, onNegativeClick) {
        DialogTitle(title)
        // Here the spacer under the title sits inside the scrolling column, so it scrolls away
        // with the fields.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            VSpacer()
            DialogLabel("Port:")
            // Non-digits are dropped as typed; the port stays a String and gets no range check in
            // this dialog.
            TextFieldShare(port, onValueChanged = { value -> port = value.filter { it.isDigit() } }, "", KeyboardType.Number)
            // The match is exact and case-sensitive; any other shareProtocol shows only the port
            // field.
            when (shareProtocol) {
                "SOCKS5", "HTTP" -> {
                    VSpacer()
                    DialogLabel("Username (optional):")
                    TextFieldShare(user, onValueChanged = { user = it }, "", KeyboardType.Text)
                    VSpacer()
                    DialogLabel("Password (optional):")
                    TextFieldShare(pass, onValueChanged = { pass = it }, "", KeyboardType.Password)
                }
                "Shadowsocks" -> {
                    // The dropdown shows method as passed even when it is not one of these
                    // entries; it changes only when the user picks one.
                    val methodOptions = listOf("none", "aes-128-gcm", "aes-256-gcm", "chacha20-ietf-poly1305", "xchacha20-ietf-poly1305", "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305")
                    VSpacer()
                    DialogLabel("Encryption method:")
                    DropdownList(items = methodOptions, onItemSelected = { method = it }, selectedItem = method)
                    VSpacer()
                    DialogLabel("Password:")
                    TextFieldShare(pass, onValueChanged = { pass = it }, "", KeyboardType.Password)
                }
                "XTLS" -> {
                    VSpacer()
                    DialogLabel("UUID:")
                    TextFieldShare(uuid, onValueChanged = { uuid = it }, "", KeyboardType.Text)
                    VSpacer()
                    DialogLabel("Private key:")
                    TextFieldShare(privateKey, onValueChanged = { privateKey = it }, "", KeyboardType.Text)
                    VSpacer()
                    DialogLabel("Public key:")
                    TextFieldShare(publicKey, onValueChanged = { publicKey = it }, "", KeyboardType.Text)
                    VSpacer()
                    DialogLabel("Short id:")
                    TextFieldShare(shortId, onValueChanged = { shortId = it }, "", KeyboardType.Text)
                    VSpacer()
                    DialogLabel("SNI:")
                    TextFieldShare(sni, onValueChanged = { sni = it }, "", KeyboardType.Text)
                }
            }
        }
        // Reports all nine states in the fixed order of the callback's named parameters.
        DialogButtons(negativeText, negativeColor, onNegativeClick, positiveText, positiveColor, onPositiveShareClick?.let { click ->
            { click(port, user, pass, method, privateKey, publicKey, uuid, shortId, sni) }
        })
    }
}
