/*
 * Provides two form controls that match the app's theme: a full-width outlined text field with a
 * label, and a row that shows a label and a value and opens a dropdown of options. Neither control
 * keeps the value it shows: the caller passes it in and gets every change back through a callback,
 * so the form's state stays with the screen. The picker keeps only whether its menu is open.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Поле формы с подписью. */
@Composable
fun EditField(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit,
) {
    val p = Theme.palette
    // The caller's modifier comes first, then full width is added; a placeholder is built only
    // when a text is given, and the keyboard type only affects which keyboard appears, not what
    // can be typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = singleLine,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it, color = p.inkSoft) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        textStyle = TextStyle(fontSize = 15.sp, color = p.ink),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = p.accent,
            unfocusedBorderColor = p.border,
            focusedLabelColor = p.accent,
            unfocusedLabelColor = p.inkSoft,
            cursorColor = p.accent,
        ),
    )
}

/** Подпись и текущее значение; нажатие открывает список вариантов (ключ → название). */
@Composable
fun LabeledPicker(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onChange: (String) -> Unit,
) {
    val p = Theme.palette
    // Local menu state; it is reset to closed when the menu is dismissed and when an option is
    // chosen.
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().glassCard().clickable { open = true }.padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(label, color = p.inkSoft, fontSize = 12.sp)
                // An empty value is shown as a dash, so the row never looks blank.
                Text(value.ifEmpty { "—" }, color = p.ink, fontSize = 15.sp)
            }
            ChevronIcon()
        }
        // Inside the Box, the menu is anchored to the row above.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each option's title is what the user sees, but onChange receives the key; the menu
            // closes before the callback runs.
            options.forEach { (key, title) ->
                DropdownMenuItem(text = { Text(title) }, onClick = { open = false; onChange(key) })
            }
        }
    }
}
