/*
 * Shows the user's custom proxy servers, lets them be searched, pinged, selected, copied, shared,
 * edited or deleted, and opens a form for adding or editing one. ScreenCustom holds no list state
 * of its own: it reads fields of ScreenCustomViewModel such as listCustomData, latencyMap,
 * selectedId, showSearch and showDialogAdd, and sends each user action back as a view-model call.
 * Every select or confirm dialog goes through the shared dialogTrigger from localDialogTrigger,
 * including dialogs the view model asks for through localDialogData. DialogAddProxy gathers the
 * form fields and hands them back through its onConfirmRequest callback, which ScreenCustom routes
 * to confirmAddProxy. Copy and share both build their text with customServerText.
 */
package com.sydetia.socks5

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import com.sydetia.socks5.ui.ext.DialogSelectData
import com.sydetia.socks5.ui.ext.DropdownMenu
import com.sydetia.socks5.ui.ext.DropdownMenuData
import com.sydetia.socks5.ui.ext.DropdownList
import com.sydetia.socks5.ui.ext.HLSpacer
import com.sydetia.socks5.ui.ext.ListServersData
import com.sydetia.socks5.ui.ext.HSpacer
import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType
import com.sydetia.socks5.ui.ext.TextFieldShare
import com.sydetia.socks5.ui.ext.VLSpacer
import com.sydetia.socks5.ui.ext.VSpacer
import com.sydetia.socks5.ui.ext.localDialogTrigger
import com.sydetia.socks5.ui.theme.backgroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor2
import com.sydetia.socks5.ui.theme.surfaceColor

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The screen is laid out as a Scaffold whose top bar holds the search toggle, the add button and
 * the overflow menu. Its body is a Box that stacks the server list under an optional search bar.
 * The add/edit dialog is composed after the Scaffold, and only while the view model's
 * showDialogAdd flag is set.
 */
@Composable
fun ScreenCustom(navController: NavController, viewMain: viewMain) {
    // viewModel() fetches the instance from the nearest ViewModelStoreOwner, so every
    // recomposition gets the same object and its state outlives recomposition.
    val viewModel = viewModel<ScreenCustomViewModel>()

    val dialogTrigger = localDialogTrigger.current
    val context = LocalContext.current
    // The safe cast gives null when the context is not an Activity. In that case the initialize
    // call in the first effect is skipped and the view model is never initialized from here.
    val activity = context as? Activity

    val coroutineScope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()

    // Keyed on Unit, this effect runs once when the screen enters composition and not on later
    // recompositions. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect (key1 = Unit) {
        activity?.let {
            viewModel.initialize(it)
        }
    }

    // The view model asks for a dialog by setting localDialogData, and the screen shows it through
    // the shared trigger. Clearing the data straight after stops the same dialog from being raised
    // again. The clear sets the key to null and restarts this effect, but the null check makes
    // that second run do nothing.
    LaunchedEffect (key1 = viewModel.localDialogData) {
        if (viewModel.localDialogData != null) {
            dialogTrigger(viewModel.localDialogData!!)
            viewModel.clearLocalDialogData()
        }
    }

    // The "Dashboard" menu item sets this flag. The effect reruns whenever the flag changes and
    // pops the back stack only when the new value is true.
    LaunchedEffect (key1 = viewModel.popBackStack) {
        if (viewModel.popBackStack) {
            navController.popBackStack()
        }
    }


    // With enabled = false this handler never takes a back press, so back is handled by whatever
    // else is registered.
    BackHandler (enabled = false) {
        navController.popBackStack()
    }

    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(backgroundColor1)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 16.dp)
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the search icon or the title toggles the search bar. indication = null means
            // the tap shows no ripple.
            Row(modifier = Modifier.clickable (
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                viewModel.showSearch = !viewModel.showSearch
            }, verticalAlignment = Alignment.CenterVertically) {
                Icon(painter = painterResource(id = R.drawable.ic_search_24dp), contentDescription = null, modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape), tint = foregroundColor1)
                HSpacer(8.dp)
                Text(text = viewModel.titleServers, color = foregroundColor1)
            }
            // The weighted spacer takes all spare width, which pushes the add and overflow icons
            // to the end of the bar.
            Spacer(Modifier.weight(1f))
            Icon(painter = painterResource(id = R.drawable.ic_add_24dp), contentDescription = null, modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .clickable {
                    // The item values "1", "2" and "3" are parsed with toInt and passed to
                    // addServer. These are the same numbers DialogAddProxy maps to its HTTP,
                    // SOCKS5 and Shadowsocks titles. A value that does not parse would throw, but
                    // every value in this list is a digit.
                    dialogTrigger(
                        LocalDialogData(
                            type = LocalDialogType.SELECT,
                            title = "Choose an action:",
                            items = listOf(
                                DialogSelectData("1. HTTP proxy", "1"),
                                DialogSelectData("2. SOCKS5 proxy", "2"),
                                DialogSelectData("3. Shadowsocks proxy", "3"),
                            ),
                            negativeText = "Close",
                            onItemClick = { viewModel.addServer(it.value.toInt()) },
                            onNegativeClick = {  },
                        )
                    )
                }, tint = foregroundColor1)
            HSpacer()
            Box {
                Icon(painter = painterResource(id = R.drawable.ic_more_vert_24dp), contentDescription = null, modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .clickable {
                        // Only this click opens the menu. The trailing lambda on DropdownMenu sets
                        // showMenu back to false when the menu is dismissed.
                        viewModel.showMenu = true
                    }, tint = foregroundColor1)

                // "Sort by New" passes "NO" and "Sort by Old" passes "ON" to sortByTime. Reping
                // and Clear data each ask for confirmation first and act only on the positive
                // button. Scroll top runs in the remembered coroutine scope because
                // animateScrollToItem is a suspend function.
                DropdownMenu (viewModel.showMenu, listOf(
                    DropdownMenuData(
                        R.drawable.ic_shuffle_24dp,
                        onClick = { viewModel.shuffleServers() },
                        text = "Shuffle"
                    ),
                    DropdownMenuData(
                        R.drawable.ic_123_24dp,
                        onClick = { viewModel.sortByTime("NO") },
                        text = "Sort by New"
                    ),
                    DropdownMenuData(
                        R.drawable.ic_123_24dp,
                        onClick = { viewModel.sortByTime("ON") },
                        text = "Sort by Old"
                    ),
                    DropdownMenuData(
                        R.drawable.ic_network_ping_24dp, onClick = {
                            dialogTrigger(
                                LocalDialogData(
                                    type = LocalDialogType.CONFIRM,
                                    title = "Reping list",
                                    message = "Do you want to do this?",
                                    negativeText = "Cancel",
                                    positiveText = "Agree",
                                    onPositiveClick = { viewModel.pingAllServers() },
                                    onNegativeClick = { }
                                )
                            )
                        },
                        text = "Reping list"
                    ),
                    DropdownMenuData(
                        R.drawable.ic_delete_24dp, onClick = {
                            dialogTrigger(
                                LocalDialogData(
                                    type = LocalDialogType.CONFIRM,
                                    title = "Clear custom",
                                    message = "Your custom servers will be cleared. Do you want to do this?",
                                    negativeText = "Cancel",
                                    positiveText = "Agree",
                                    onPositiveClick = { viewModel.clearData(context) },
                                    onNegativeClick = { }
                                )
                            )
                        },
                        text = "Clear data"
                    ),
                    DropdownMenuData(
                        R.drawable.ic_vertical_align_top_24dp,
                        onClick = { coroutineScope.launch { lazyListState.animateScrollToItem(0) } },
                        text = "Scroll top"
                    ),
                    DropdownMenuData(
                        R.drawable.ic_arrow_back_ios_new_24dp,
                        onClick = { viewModel.popBackStack = true },
                        text = "Dashboard"
                    )
                )) { viewModel.showMenu = false }
            }
        }
    }) { contentPadding ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)) {
            // The search bar is drawn over the list in the same Box. While it is shown, 64dp of
            // top padding keeps the first row from sitting underneath it.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState,
                contentPadding = PaddingValues(top = if (viewModel.showSearch) 64.dp else 0.dp)
            ) {
                // Reading the list here ties the LazyColumn to the view model's current list. The
                // click lambdas below capture this local reference together with each row's index.
                val listCustomData = viewModel.listCustomData
                // Items have no stable key, so `index` is the row's position in `listCustomData`
                // at composition time. The row click, ping, menu inject, delete and edit actions
                // all pass this position.
                itemsIndexed(listCustomData) { index, item ->
                        // The row's address, whether it is the stored SELECT-SERVER, and its ping
                        // state: none yet, "..." pinging, a number below 999 ok, 999 failed.
                        val ipDomainString = "${item.server.hostname}:${item.server.tport}"
                        // The selected row shows its description as the main line, with the
                        // address moved to a second line. Every other row shows only the address.
                        val isInUse = item.server.id == viewModel.selectedId
                        // substringBefore returns the whole string when there is no "|". For
                        // credentials "[SS]|aes-256-gcm|pw" it gives "[SS]", so the tag is shown
                        // after the description.
                        val displayText = "${item.server.description} ${item.server.credentials.substringBefore("|")}"
                        val latency = viewModel.latencyMap[item.uuid]
                        // Traced values: "..." gives 0. "120" gives 1, and the text becomes
                        // "120ms". "999", "1500" and non-numeric text such as "x" all give 2,
                        // "Failed". A null latency also gives 2, but the row then draws no status
                        // at all.
                        val pingStatus = if (latency == "...") 0 else if ((latency?.toIntOrNull() ?: 999) < 999) 1 else 2
                        val pingText = if (pingStatus == 1) "${latency}ms" else "Failed"
                        // The outer 8dp horizontal padding is applied before clickable, so that
                        // strip is not part of the touch target. The 8dp start padding after
                        // clickable lies inside it. The ripple is unbounded with an 18dp radius,
                        // so it is not clipped to the row.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(backgroundColor1)
                                .padding(horizontal = 8.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple(
                                        bounded = false,
                                        color = MaterialTheme.colorScheme.primary,
                                        radius = 18.dp
                                    )
                                ) {
                                    // Tapping the row selects the server by the uuid at this row's
                                    // index in the captured list. This is the same call the
                                    // "Inject to my proxy" menu entry makes.
                                    viewModel.selectServer(context, listCustomData[index].uuid)
                                }
                                .padding(start = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weight gives the text column all width left after the divider
                            // and the action icons, so the icons keep their size at the row's end.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(vertical = 12.dp),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        modifier = Modifier.weight(1f),
                                        text = if (isInUse) displayText else ipDomainString,
                                        color = foregroundColor1,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                VSpacer(4.dp)
                                // When the selected server changes, the second address line
                                // animates in on the newly selected row and out on the old one.
                                AnimatedVisibility(isInUse) {
                                    Column {
                                        Text(
                                            modifier = Modifier.fillMaxWidth(),
                                            text = ipDomainString,
                                            color = foregroundColor2,
                                            fontSize = 12.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        VSpacer(4.dp)
                                    }
                                }
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // Nothing is drawn until the row is pinged. `pingStatus` 0
                                    // means a ping is in progress and 1 means success. Any other
                                    // value is drawn as a failure, with an error-coloured cross
                                    // and text.
                                    if (latency != null) {
                                        if (pingStatus == 0) {
                                            CircularProgressIndicator(modifier = Modifier.size(12.dp), color = foregroundColor2, strokeWidth = 1.dp)
                                            HSpacer(4.dp)
                                            Text(
                                                text = "Pinging...",
                                                color = foregroundColor2,
                                                fontSize = 12.sp
                                            )
                                        } else {
                                            // Success shows a done icon in a fixed colour, and
                                            // failure shows a close icon in the theme's error
                                            // colour. The text below follows the same two-way
                                            // choice.
                                            Icon(
                                                painter = if (pingStatus == 1) painterResource(
                                                    R.drawable.ic_done_24dp
                                                ) else painterResource(R.drawable.ic_close_24dp),
                                                contentDescription = null,
                                                modifier = Modifier.size(12.dp),
                                                tint = if (pingStatus == 1) Color(0xFF198FD9) else MaterialTheme.colorScheme.error
                                            )
                                            HSpacer(4.dp)
                                            Text(
                                                text = pingText,
                                                color = if (pingStatus == 1) foregroundColor2 else MaterialTheme.colorScheme.error,
                                                fontSize = 12.sp
                                            )
                                        }
                                    }
                                }
                            }
                            // A faint vertical line separates the row's text from its ping and
                            // menu icons.
                            VerticalDivider(
                                modifier = Modifier.fillMaxHeight(),
                                color = MaterialTheme.colorScheme.outline.copy(0.25f)
                            )
                            Column(
                                modifier = Modifier.padding(horizontal = 8.dp),
                                verticalArrangement = Arrangement.Center
                            ) {
                                Icon(painter = painterResource(R.drawable.ic_network_ping_24dp),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            // Pinging one server goes through the view model by
                                            // uuid. The result comes back through latencyMap,
                                            // which sets this row's pingStatus on the next
                                            // recomposition.
                                            viewModel.pingServer(listCustomData[index].uuid)
                                        },
                                    tint = foregroundColor1)
                                VSpacer(4.dp)
                                Icon(painter = painterResource(R.drawable.ic_more_vert_24dp),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            // The select values are not in display order: Edit is
                                            // "4" and is listed above Delete, which is "3". The
                                            // when below dispatches on the value, not the
                                            // position, so the visible order can change without
                                            // breaking the actions.
                                            dialogTrigger(
                                                LocalDialogData(
                                                    type = LocalDialogType.SELECT,
                                                    title = "Choose an action:",
                                                    items = listOf(
                                                        DialogSelectData("Inject to my proxy", "0"),
                                                        DialogSelectData("Copy", "1"),
                                                        DialogSelectData("Share", "2"),
                                                        DialogSelectData("Edit", "4"),
                                                        DialogSelectData("Delete", "3"),
                                                    ),
                                                    negativeText = "Close",
                                                    onNegativeClick = { },
                                                    onItemClick = { value ->
                                                        when (value.value) {
                                                            "0" -> {
                                                                viewModel.selectServer(context, listCustomData[index].uuid)
                                                            }
                                                            "1" -> {
                                                                // Copies the text built by customServerText and asks
                                                                // the view model to show a toast.
                                                                copyCustomServer(item, viewModel, context)
                                                            }
                                                            "2" -> {
                                                                // Sends the same text as copy through the system
                                                                // share chooser.
                                                                shareCustomServer(item, context)
                                                            }
                                                            "3" -> {
                                                                // Delete needs a second confirmation, opened from
                                                                // inside the select callback. `index` is the
                                                                // position in the `listCustomData` captured with it
                                                                // when this row's menu was opened, so it still names
                                                                // this row if the list changes before the user confirms.
                                                                dialogTrigger(
                                                                    LocalDialogData(
                                                                        type = LocalDialogType.CONFIRM,
                                                                        title = "Remove proxy server",
                                                                        message = "Are you sure to remove this proxy server?",
                                                                        negativeText = "Cancel",
                                                                        positiveText = "Agree",
                                                                        onPositiveClick = {
                                                                            viewModel.deleteServer(context, listCustomData[index].uuid)
                                                                        },
                                                                        onNegativeClick = { }
                                                                    )
                                                                )
                                                            }
                                                            "4" -> {
                                                                // Edit is passed the row position, not the uuid. The
                                                                // form that follows is DialogAddProxy, opened with
                                                                // editItem?.server as its edit argument.
                                                                viewModel.prepareForEdit(index)
                                                            }
                                                        }
                                                    }
                                                )
                                            )
                                        },
                                    tint = foregroundColor1
                                )
                            }
                        }
                        // A full-width 1dp line separates each row from the next.
                        Divider(
                            thickness = 1.dp,
                            color = MaterialTheme.colorScheme.outline.copy(0.5f)
                        )
                }
            }
            // Composed after the LazyColumn in the same Box, so it draws on top of the list. It
            // slides down from above by its own height and fades in, and leaves the same way.
            AnimatedVisibility(
                visible = viewModel.showSearch,
                modifier = Modifier.fillMaxWidth(),
                enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(backgroundColor1)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(8.dp)
                        )
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Focus manager, focus requester and keyboard controller are taken inside the
                    // bar, so they exist only while the bar is composed. The Enter key handler
                    // uses them to close the search.
                    val focusManager = LocalFocusManager.current
                    val focusRequester = remember { FocusRequester() }
                    val keyboardController = LocalSoftwareKeyboardController.current

                    // Waits 100 ms after the bar becomes visible before asking for focus. A
                    // FocusRequester must already be attached to a composed node when requestFocus
                    // is called.
                    LaunchedEffect(key1 = viewModel.showSearch) {
                        if (viewModel.showSearch) {
                            delay(100)
                            focusRequester.requestFocus()
                        }
                    }

                    // A local TextFieldValue keeps the cursor and selection, which a plain String
                    // would lose. The cursor starts at the end of any existing search text, so
                    // reopening the bar resumes editing where the text ends.
                    var searchFieldValue by remember { mutableStateOf(TextFieldValue(viewModel.searchText, selection = TextRange(viewModel.searchText.length))) }

                    // This brings in search text changed elsewhere, for example by
                    // clearSearchText. Each keystroke also updates searchText, and the equality
                    // check then skips the reset, so typing does not move the cursor back to the
                    // end.
                    LaunchedEffect(key1 = viewModel.searchText) {
                        if (viewModel.searchText != searchFieldValue.text) {
                            searchFieldValue = TextFieldValue(viewModel.searchText, selection = TextRange(viewModel.searchText.length))
                        }
                    }

                    // Each edit updates the local value for display and passes the plain text to
                    // onSearchTextChanged.
                    BasicTextField(
                        value = searchFieldValue,
                        onValueChange = {
                            searchFieldValue = it
                            viewModel.onSearchTextChanged(it.text)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester)
                            .onPreviewKeyEvent { keyEvent ->
                                if (keyEvent.key == Key.Enter && keyEvent.type == KeyEventType.KeyDown) {
                                    // Enter on key-down closes the search: it clears focus, hides
                                    // the keyboard and hides the bar. Returning true consumes the
                                    // event, while key-up and all other keys pass on to the field.
                                    focusManager.clearFocus()
                                    keyboardController?.hide()
                                    viewModel.showSearch = false
                                    true
                                } else false
                            },
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            Box {
                                // The placeholder is drawn only while the field is empty.
                                // innerTextField is drawn after it in the same Box, so the cursor
                                // shows on top of the hint.
                                if (searchFieldValue.text.isEmpty()) {
                                    Text(
                                        text = "Search here...",
                                        style = TextStyle(
                                            color = surfaceColor,
                                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                                        )
                                    )
                                }
                                innerTextField()
                            }
                        }
                    )

                    // The clear button fades in only while there is text to clear.
                    AnimatedVisibility (searchFieldValue.text.isNotEmpty(), enter = fadeIn(), exit = fadeOut()) {
                        Row (verticalAlignment = Alignment.Top) {
                            HSpacer()
                            Icon(painter = painterResource(R.drawable.ic_cancel_24dp), contentDescription = null, tint = foregroundColor1, modifier = Modifier.size(18.dp).clip(CircleShape).clickable {
                                // Clears both the local value and the view model's text. The
                                // searchText effect then sees equal text and changes nothing.
                                searchFieldValue = TextFieldValue("")
                                viewModel.clearSearchText()
                            })
                        }
                    }
                }
            }
        }
    }

    // The form shows while showDialogAdd is true, and dismissing it sets the flag to false.
    // editItem?.server is null for a new proxy, which starts the form empty. Otherwise it fills
    // the form with the stored server.
    if (viewModel.showDialogAdd) {
        DialogAddProxy(onConfirmRequest = { host, port, username, password, method ->
            viewModel.confirmAddProxy(context, host, port, username, password, method)
        }, onDismissRequest = {
            viewModel.showDialogAdd = false
        }, proxyType = viewModel.proxyType, edit = viewModel.editItem?.server)
    }
}

/**
 * A non-dismissable form for one proxy. It shows host and port for every type, username and
 * password for types 1 and 2, and method and password for type 3. It returns the raw field strings
 * through onConfirmRequest.
 */
@Composable
fun DialogAddProxy(onConfirmRequest: (host: String, port: String, username: String, password: String, method: String) -> Unit, onDismissRequest: () -> Unit, proxyType: Int, edit: ListServersData?) {
    // Proxy types other than 1 to 3 get a generic title. The title says "Add" even when an
    // existing server is being edited.
    val title = when (proxyType) {
        1 -> "Add HTTP proxy"
        2 -> "Add SOCKS5 proxy"
        3 -> "Add Shadowsocks proxy"
        else -> "Add Custom Proxy"
    }

    // Remembered without a key, so every field starts empty, or with the values of the proxy
    // being edited, each time the dialog enters composition. Nothing carries over from a previous
    // add. Credentials are "[tag]|user|pass", or "[SS]|method|pass" for Shadowsocks.
    val cred = (edit?.credentials ?: "").split("|", limit = 3) + listOf("", "", "")
    // An edited hostname is shown in lower case, so saving writes it back in lower case.
    val host = remember { mutableStateOf(edit?.hostname?.lowercase() ?: "") }
    val port = remember { mutableStateOf(edit?.tport ?: "") }
    // For Shadowsocks the second credential field holds the method, not a username, so the
    // username starts blank.
    val username = remember { mutableStateOf(if (proxyType == 3) "" else cred[1]) }
    val password = remember { mutableStateOf(cred[2]) }
    // New proxies, and edited proxies of other types, start with "aes-256-gcm". An edited
    // Shadowsocks proxy starts with its stored method.
    val method = remember { mutableStateOf(if (proxyType == 3 && edit != null) cred[1] else "aes-256-gcm") }

    // Back presses and outside taps do not close the form, so it closes only through the Cancel or
    // Save buttons. Turning off the platform width lets the card span the screen minus its 16dp
    // padding.
    val properties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false
    )

    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        Card(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(contentColor = foregroundColor1, containerColor = backgroundColor1.copy(alpha = 0.95f)),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column (modifier = Modifier.padding(16.dp)) {
                Row (modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                VSpacer()
                Text(text = "IPv6/IPv4 or Domain:", color = foregroundColor2, fontSize = 12.sp)
                TextFieldShare(host.value, onValueChanged = {
                    host.value = it
                }, "", KeyboardType.Text)
                VSpacer()
                Text(text = "Port:", color = foregroundColor2, fontSize = 12.sp)
                TextFieldShare(port.value, onValueChanged = {
                    port.value = it
                }, "", KeyboardType.Number)

                // Any type other than 1 to 3 shows only host and port. The hidden fields keep
                // their initial values and are still passed on save.
                when (proxyType) {
                    1, 2 -> { // HTTP or SOCKS5
                        VSpacer()
                        Text(text = "Username (optional):", color = foregroundColor2, fontSize = 12.sp)
                        TextFieldShare(username.value, onValueChanged = {
                            username.value = it
                        }, "", KeyboardType.Text)
                        VSpacer()
                        Text(text = "Password (optional):", color = foregroundColor2, fontSize = 12.sp)
                        TextFieldShare(password.value, onValueChanged = {
                            password.value = it
                        }, "", KeyboardType.Password)
                    }
                    3 -> { // Shadowsocks
                        // The method dropdown offers this fixed list, and whatever is chosen
                        // replaces method.value.
                        val methodOptions = listOf("none", "aes-128-gcm", "aes-256-gcm", "chacha20-ietf-poly1305", "xchacha20-ietf-poly1305", "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305")
                        VSpacer()
                        Text(text = "Encryption method:", color = foregroundColor2, fontSize = 12.sp)
                        DropdownList(items = methodOptions, onItemSelected = { method.value = it }, selectedItem = method.value)
                        VSpacer()
                        Text(text = "Password:", color = foregroundColor2, fontSize = 12.sp)
                        TextFieldShare(password.value, onValueChanged = {
                            password.value = it
                        }, "Required for Shadowsocks...", KeyboardType.Password)
                    }
                }

                HLSpacer()
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Cancel calls the same onDismissRequest the dialog is given, which in
                        // ScreenCustom only sets showDialogAdd back to false.
                        TextButton(onClick = {
                            onDismissRequest()
                        }, content = ComposableSingletonsScreenCustom.cancelLabel)
                        VLSpacer()
                        // Save passes all five strings as they stand, with no checks here. For
                        // types 1 and 2 the method is still its default "aes-256-gcm". For type 3
                        // the username is still empty.
                        TextButton(onClick = {
                            onConfirmRequest(host.value, port.value, username.value, password.value, method.value)
                        }, content = ComposableSingletonsScreenCustom.saveLabel)
                    }
                }
            }
        }
    }
}

// The row's proxy as "host:port", followed by ":user:pass" (":method:pass" for Shadowsocks) when it
// has credentials.
private fun customServerText(item: ScreenHistoryData) = item.server.run {
    // drop(1) removes the leading tag. Example: hostname "Proxy.Local", tport "8388", credentials
    // "[SS]|aes-256-gcm|pw" gives "proxy.local:8388:aes-256-gcm:pw". For "[H]|bob" the result is
    // "proxy.local:8388:bob". For "" or "[H]||" every part is empty, so no suffix is added.
    val cred = credentials.split("|", limit = 3).drop(1)
    "${hostname.lowercase()}:$tport" + if (cred.any { it.isNotEmpty() }) cred.joinToString(":", ":") else ""
}

/**
 * The clip is plain text labelled "proxy". The toast is raised through the view model, not by this
 * function.
 */
private fun copyCustomServer(item: ScreenHistoryData, viewModel: ScreenCustomViewModel, context: Context) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("proxy", customServerText(item)))
    viewModel.showDialogToast("Copied to clipboard!")
}

private fun shareCustomServer(item: ScreenHistoryData, context: Context) {
    // createChooser shows the system share sheet every time, offering an ACTION_SEND of plain text
    // with the proxy string in EXTRA_TEXT.
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, customServerText(item)), "Share proxy"))
}
