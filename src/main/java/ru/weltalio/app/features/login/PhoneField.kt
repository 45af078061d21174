package ru.weltalio.app.features.login

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ru.weltalio.app.ui.theme.Theme

/**
 * Поле ввода телефона. Префикс «+» показывается отдельно и не входит
 * в значение; введённый текст очищается через [sanitizeRuPhone].
 */
@Composable
fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    colors: TextFieldColors,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    val p = Theme.palette
    // Sanitizing before the callback keeps the state digits-only; a typed "+" is dropped because
    // the prefix is drawn separately.
    TextField(
        value = value,
        onValueChange = { onValueChange(sanitizeRuPhone(it)) },
        modifier = modifier,
        singleLine = true,
        leadingIcon = {
            Icon(
                Icons.Default.Phone, null,
                Modifier.size(18.dp), tint = p.accent,
            )
        },
        prefix = { Text("+", color = p.ink) },
        placeholder = { Text("996XXXXXXXXX или 7XXXXXXXXXX", color = p.inkSoft) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        colors = colors,
    )
}

/** Оставляем только цифры, не больше 15. */
fun sanitizeRuPhone(raw: String): String =
    raw.filter { it in '0'..'9' }.take(15)

/**
 * Грубая проверка полного номера:
 * KG — 12 цифр с 996 на старте, RU — 11 цифр с 7/8 на старте, иначе
 * от 8 до 15 цифр и не с 0 на старте.
 */
fun isCompletePhone(digits: String): Boolean = when {
    // A leading 996 needs exactly 12 digits, e.g. 996555123456; an 11-digit 99655512345 fails here
    // though the fallback branch would accept it.
    digits.startsWith("996") -> digits.length == 12
    // A leading 8 is held to the same 11-digit rule as 7, e.g. 79001234567 or 89001234567.
    digits.startsWith("7") || digits.startsWith("8") -> digits.length == 11
    else -> digits.length in 8..15 && !digits.startsWith("0")
}
