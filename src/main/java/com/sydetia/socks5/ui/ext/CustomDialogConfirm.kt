/*
 * Builds a reusable confirmation dialog in Jetpack Compose with a title, an HTML-formatted
 * message, an optional dropdown, optional banner and native ad slots, and up to three text
 * buttons. The dropdown's current choice lives in local Compose state, and the positive button
 * reads it when clicked, so the callback gets whatever the user last picked. Ad content comes from
 * StateFlows on the Ads object. Each ad slot appears only while an ad is loading or loaded.
 * Whether the dialog is shown is up to the caller, who composes or removes it, so dismissing only
 * runs a callback.
 */
package com.sydetia.socks5.ui.ext

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sydetia.socks5.Ads
import com.sydetia.socks5.BannerAd
import com.sydetia.socks5.BannerAdIs
import com.sydetia.socks5.NativeAd
import com.sydetia.socks5.NativeAdIs
import com.sydetia.socks5.ui.theme.backgroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor1

/**
 * Each button is drawn only when both its text and its click handler are non-null. A dropdown
 * appears only for a non-empty item list. The ad sections are opt-in through the two isShow flags,
 * and a zero for isForceMessageMaxLines means no line limit.
 */
@Composable
fun DialogConfirm(
    dropdownItems: List<String>? = null,
    dropdownSelected: String = "",
    dropdownSelectedAction: ((String) -> Unit)? = null,
    isForceDialog: Boolean = false,
    isForceMessageMaxLines: Int = 0,
    isShowBannerAds: Boolean = false,
    isShowNativeAds: Boolean = false,
    message: String,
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
    titleIcon: Int? = null,
) {
    // Sets the first selection: a non-empty dropdownSelected wins, otherwise the first item,
    // otherwise an empty string. For example, "" with ["A","B"] gives "A", and "" with null gives
    // "". There is no key on remember, so later changes to dropdownSelected do not reset a
    // selection that has already been made.
    var dropdownListSelected by remember { mutableStateOf(dropdownSelected.takeIf { it.isNotEmpty() } ?: dropdownItems?.firstOrNull().orEmpty()) }
    // Back press, outside taps and dismiss requests all route here. Nothing happens for a forced
    // dialog, or when there is no negative handler. Otherwise the negative callback runs, and the
    // caller is expected to stop composing the dialog in response.
    val onDismissRequest = remember(isForceDialog, onNegativeClick) {
        {
            if (isForceDialog.not() && onNegativeClick != null) {
                onNegativeClick()
            }
        }
    }

    // usePlatformDefaultWidth = false lets the Card's fillMaxWidth and 16dp horizontal padding set
    // the width instead of the platform's fixed dialog width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(dismissOnBackPress = isForceDialog.not(), dismissOnClickOutside = isForceDialog.not(), usePlatformDefaultWidth = false)
    ) {
        Card(
            Modifier.padding(horizontal = 16.dp)
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = backgroundColor1.copy(0.95f), contentColor = foregroundColor1),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // The icon, and the spacer after it, are drawn only when a drawable resource
                    // id is given. The image is cropped into a 36x24dp rounded box with a thin
                    // outline.
                    titleIcon?.also {
                        Image(modifier = Modifier.clip(RoundedCornerShape(4.dp)).width(36.dp).height(24.dp).border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop, painter = painterResource(titleIcon), contentDescription = null)
                        HSpacer(8.dp)
                    }

                    Text(title, overflow = TextOverflow.Ellipsis, maxLines = 2)
                }

                VSpacer()

                // The message is parsed as HTML into an AnnotatedString, so markup in message is
                // rendered rather than shown as literal text.
                Text(
                    text = AnnotatedString.fromHtml(htmlString = message),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = isForceMessageMaxLines.takeIf { it > 0 } ?: Int.MAX_VALUE,
                )

                // This check ensures dropdownItems is non-null and non-empty, which is what makes
                // the !! below hold.
                if (dropdownItems.isNullOrEmpty().not()) {
                    VSpacer()
                    // Writes the choice into the dialog's own state first, so the positive button
                    // will later see it, then tells the caller. The lambda is rebuilt only when
                    // the caller's action changes.
                    val onDropdownThenSelected = remember(dropdownSelectedAction) {
                        { text: String ->
                            dropdownListSelected = text
                            dropdownSelectedAction?.invoke(text)
                        }
                    }
                    DropdownList(itemList = dropdownItems!!, onDropdownItemSelected = onDropdownThenSelected, selectedItem = dropdownListSelected)
                }

                if (isShowBannerAds) {
                    // Ads exposes four banner streams, two possible ads and a loading flag for
                    // each. Collecting them with the lifecycle-aware collector recomposes this
                    // section whenever any of them changes.
                    val bannerB by Ads.bannerB.collectAsStateWithLifecycle()
                    val bannerBLoading by Ads.bannerBLoading.collectAsStateWithLifecycle()
                    val bannerIsB by Ads.bannerIsB.collectAsStateWithLifecycle()
                    val bannerIsBLoading by Ads.bannerIsBLoading.collectAsStateWithLifecycle()

                    // The 300x250 slot is reserved only while at least one banner is loading or
                    // present. When there is nothing at all, no space is taken.
                    if (bannerBLoading || bannerB != null || bannerIsBLoading || bannerIsB != null) {
                        VSpacer()
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentWidth(Alignment.CenterHorizontally)
                                .size(width = 300.dp, height = 250.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.Center
                        ) {
                            // The delegated state values are copied into locals because Kotlin
                            // cannot smart-cast properties delegated with "by". The non-null
                            // checks below then allow passing them as non-null ads.
                            val bannerBValue = bannerB
                            val bannerIsBValue = bannerIsB
                            // The placeholder shows only while something is loading and neither ad
                            // is ready yet. As soon as either ad arrives, that ad replaces it,
                            // even if the other is still loading.
                            if ((bannerBLoading || bannerIsBLoading) && bannerBValue == null && bannerIsBValue == null) {
                                Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(
                                        color = backgroundColor1,
                                        strokeWidth = 8.dp,
                                        trackColor = backgroundColor1.copy(0.5f),
                                        modifier = Modifier.fillMaxSize()
                                    )
                                    Text(text = "Ads", color = backgroundColor1, fontSize = 12.sp)
                                }
                            } else {
                                // When both banners are present, bannerB takes precedence and
                                // bannerIsB is not drawn.
                                if (bannerBValue != null) {
                                    BannerAd(
                                        bannerAd = bannerBValue
                                    )
                                } else if (bannerIsBValue != null) {
                                    BannerAdIs(
                                        bannerAdIs = bannerIsBValue
                                    )
                                }
                            }
                        }
                    }
                }

                if (isShowNativeAds) {
                    // This mirrors the banner section with the native ad streams: two possible
                    // ads, each with its own loading flag.
                    val nativeA by Ads.nativeA.collectAsStateWithLifecycle()
                    val nativeALoading by Ads.nativeALoading.collectAsStateWithLifecycle()
                    val nativeIs by Ads.nativeIs.collectAsStateWithLifecycle()
                    val nativeIsLoading by Ads.nativeIsLoading.collectAsStateWithLifecycle()

                    if (nativeALoading || nativeA != null || nativeIsLoading || nativeIs != null) {
                        VSpacer()
                        // Unlike the banner's fixed size, this slot fills the width and is at
                        // least 233dp tall, so a taller native ad can grow the box.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 233.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.Center
                        ) {
                            val nativeAValue = nativeA
                            val nativeIsValue = nativeIs
                            // This uses the same rule as the banner: a spinner only while loading
                            // with no ad yet available.
                            if ((nativeALoading || nativeIsLoading) && nativeAValue == null && nativeIsValue == null) {
                                Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(
                                        color = backgroundColor1,
                                        strokeWidth = 8.dp,
                                        trackColor = backgroundColor1.copy(0.5f),
                                        modifier = Modifier.fillMaxSize()
                                    )
                                    Text(text = "Ads", color = backgroundColor1, fontSize = 12.sp)
                                }
                            } else {
                                // nativeA takes precedence over nativeIs when both are present. It
                                // is rendered with the "full" template.
                                if (nativeAValue != null) {
                                    NativeAd(
                                        modifier = Modifier.wrapContentSize(),
                                        nativeAd = nativeAValue,
                                        nativeTemplate = "full"
                                    )
                                } else if (nativeIsValue != null) {
                                    NativeAdIs(
                                        modifier = Modifier.wrapContentSize(),
                                        nativeAd = nativeIsValue
                                    )
                                }
                            }
                        }
                    }
                }

                HLSpacer()
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The negative and positive buttons share this row with even spacing. The
                    // neutral button, if any, sits on its own line below.
                    Row(horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        if (negativeText != null && onNegativeClick != null) {
                            TextButton(onClick = onNegativeClick) {
                                Text(negativeText, color = negativeColor, textDecoration = TextDecoration.Underline)
                            }
                        }
                        // The separator depends only on the two texts being present, not on their
                        // click handlers.
                        if (negativeText != null && positiveText != null) {
                            VLSpacer()
                        }
                        if (positiveText != null && onPositiveClick != null) {
                            // The lambda is keyed only on onPositiveClick, yet it still passes the
                            // current selection. The delegated read of dropdownListSelected
                            // happens when the button is clicked, not when the lambda is created.
                            val onPositive = remember(onPositiveClick) {
                                { onPositiveClick(dropdownListSelected) }
                            }
                            TextButton(onClick = onPositive) {
                                Text(positiveText, color = positiveColor, textDecoration = TextDecoration.Underline)
                            }
                        }
                    }
                    // The neutral button is centered under the row through the Column's align
                    // modifier, overriding the Column's End alignment for this child.
                    if (neutralText != null && onNeutralClick != null) {
                        TextButton(onClick = onNeutralClick, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            Text(neutralText, color = neutralColor, textDecoration = TextDecoration.Underline)
                        }
                    }
                }
            }
        }
    }
}
