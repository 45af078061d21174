/*
 * Provides a themed single-line search field in two sizes and a modifier that wires scrolling to
 * the keyboard. SearchField and CompactSearchField only choose the compact flag and pass the rest
 * to SearchInput, which draws the field. dismissKeyboardOnScroll remembers a
 * KeyboardDismissScrollConnection per keyboard controller and focus manager and attaches it
 * through nestedScroll.
 */
package ru.weltalio.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.features.dashboard.KeyboardDismissScrollConnection
import ru.weltalio.app.ui.theme.Theme

/** Поле поиска со значком и кнопкой очистки. */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    SearchInput(value, onValueChange, placeholder, modifier, compact = false)
}

/** То же поле, ниже и мельче: для диалогов. */
@Composable
fun CompactSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
) {
    SearchInput(value, onValueChange, hint, modifier, compact = true)
}

@Composable
private fun SearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier,
    compact: Boolean,
) {
    val p = Theme.palette
    // Compact mode shrinks text to 14 sp from 15, the search icon to 18 dp from 20 and the corners
    // to 10 dp from 14.
    val size = if (compact) 14.sp else 15.sp
    // The field shows only the value the caller passes back; the clear button appears only for
    // non-empty input and clears by sending an empty string through onValueChange. Only the
    // keyboard's action key is set to Search, with no keyboardActions given here.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = TextStyle(fontSize = size, color = p.ink),
        placeholder = { Text(placeholder, color = p.inkSoft, fontSize = size) },
        leadingIcon = { Icon(Icons.Default.Search, null, Modifier.size(if (compact) 18.dp else 20.dp), tint = p.inkSoft) },
        trailingIcon = if (value.isEmpty()) null else {
            { IconButton(onClick = { onValueChange("") }) { Icon(Icons.Default.Close, "Очистить", tint = p.inkSoft) } }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        shape = RoundedCornerShape(if (compact) 10.dp else 14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = p.accent,
            unfocusedBorderColor = p.border,
            focusedContainerColor = p.surface,
            unfocusedContainerColor = p.surface,
            cursorColor = p.accent,
        ),
    )
}

/** Прокрутка пальцем прячет клавиатуру и снимает фокус. */
fun Modifier.dismissKeyboardOnScroll(): Modifier = composed {
    // composed gives each element its own remember, so every modified node keeps its own
    // connection.
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Rebuilt only when the keyboard controller or focus manager changes.
    val connection = remember(keyboard, focusManager) { KeyboardDismissScrollConnection(keyboard, focusManager) }
    // nestedScroll lets the connection receive scroll events from scrollable content inside this
    // node.
    nestedScroll(connection)
}
