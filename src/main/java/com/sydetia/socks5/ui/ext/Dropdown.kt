/*
 * Supplies small Compose pieces used by the dialogs: a dropdown selector over a list of strings,
 * an icon menu and a single-line text field. Only DropdownList keeps state of its own, its open
 * flag; the selected item and field text belong to the caller and come back through callbacks,
 * which the caller must write back before the display changes. DropdownMenu takes expanded from
 * outside, so the caller owns both opening and closing it.
 */
package com.sydetia.socks5.ui.ext

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sydetia.socks5.ui.theme.backgroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.surfaceColor
import androidx.compose.material3.DropdownMenu as MaterialDropdownMenu

/**
 * Shows the selected item; a tap opens a menu of all items, and picking one closes the menu and
 * reports it. The caller keeps the selection. The callback's result is ignored (DialogConfirm's
 * ends in a safe call, so it returns Unit?).
 */
@Composable
fun DropdownList(itemList: List<String>, onDropdownItemSelected: (String) -> Unit?, selectedItem: String) {
    // Starts closed and is not reset when selectedItem or the list changes.
    var expanded by remember { mutableStateOf(false) }
    // The Box is the anchor, so the menu opens attached to this row.
    Box(modifier = Modifier.fillMaxWidth()) {
        // clip before clickable keeps the ripple inside the rounded border, and the padding after
        // it is part of the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the space the arrow leaves, so a long item ends in an
            // ellipsis instead of pushing the arrow out.
            Text(selectedItem, modifier = Modifier.weight(1f), color = foregroundColor1, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("▾", color = foregroundColor1)
        }
        // Back press or a tap outside only closes the menu; the selection stays as it was.
        MaterialDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, containerColor = backgroundColor1) {
            // Each entry first closes the menu, then reports the item, so the menu is shut
            // whatever the caller's handler does next.
            itemList.forEach { item ->
                DropdownMenuItem(text = { Text(item, color = foregroundColor1) }, onClick = {
                    expanded = false
                    onDropdownItemSelected(item)
                })
            }
        }
    }
}

/**
 * The same list under the other parameter names.
 */
@Composable
fun DropdownList(items: List<String>, selectedItem: String, onItemSelected: (String) -> Unit) {
    // A (String) -> Unit is accepted where (String) -> Unit? is expected, because a function
    // type's return is covariant and Unit is a subtype of Unit?.
    DropdownList(itemList = items, onDropdownItemSelected = onItemSelected, selectedItem = selectedItem)
}

/**
 * icon is a drawable resource id passed to painterResource; onClick runs after onDismiss.
 */
data class DropdownMenuData(val icon: Int, val onClick: () -> Unit, val text: String)

/**
 * A menu anchored to the enclosing layout. Picking an entry closes the menu, then runs its action.
 */
@Composable
fun DropdownMenu(expanded: Boolean, items: List<DropdownMenuData>, onDismiss: () -> Unit) {
    /**
     * onDismiss has to set the caller's expanded to false, or the menu stays open after a pick or
     * an outside tap.
     */
    MaterialDropdownMenu(expanded = expanded, onDismissRequest = onDismiss, containerColor = backgroundColor1) {
        items.forEach { item ->
            DropdownMenuItem(
                leadingIcon = { Icon(painter = painterResource(item.icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = foregroundColor1) },
                text = { Text(item.text, color = foregroundColor1) },
                onClick = {
                    onDismiss()
                    item.onClick()
                }
            )
        }
    }
}

/**
 * A single-line field; the placeholder shows while it is empty.
 */
@Composable
fun TextFieldShare(value: String, onValueChanged: (String) -> Unit, placeholder: String, keyboardType: KeyboardType) {
    // The field always shows value; onValueChanged gets the raw edit and may change or drop it, as
    // the digit filters in DialogInput and DialogInputShare do.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChanged,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = surfaceColor) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
