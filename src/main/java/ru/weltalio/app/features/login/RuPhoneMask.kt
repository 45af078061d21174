/*
 * Shows a string of digits as (XXX) XXX-XX-XX while the stored value stays digits only. filter
 * builds the masked text and an OffsetMapping that moves cursor positions both ways by the number
 * of separator characters before them. Both mappings are clamped to the lengths of the actual
 * strings, so they stay in range for short or partial input.
 */
package ru.weltalio.app.features.login

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Маска (XXX) XXX-XX-XX поверх строки цифр: внутри храним только цифры,
 * на экране показываем маску.
 */
private object RuPhoneMask : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val out = StringBuilder()
        // Separators go in before the digits at indices 0, 3, 6 and 8, so "9961234567" becomes
        // "(996) 123-45-67". Digits after the tenth are added with no separator.
        digits.forEachIndexed { i, ch ->
            when (i) {
                0 -> out.append("(")
                3 -> out.append(") ")
                6 -> out.append("-")
                8 -> out.append("-")
            }
            out.append(ch)
        }
        val masked = out.toString()

        val offsets = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = when {
                offset <= 0 -> 0
                offset <= 3 -> offset + 1          // + "("
                offset <= 6 -> offset + 3          // + "(…) "
                offset <= 8 -> offset + 4          // + "-"
                else        -> offset + 5          // + "-"
            }.coerceAtMost(masked.length)

            // A position inside a separator moves to the digit boundary just before it. For
            // example, transformed 5, right after ") ", maps to original 3.
            override fun transformedToOriginal(offset: Int): Int = when {
                offset <= 1   -> 0
                offset <= 4   -> offset - 1
                offset <= 6   -> 3
                offset <= 9   -> offset - 3
                offset <= 10  -> 6
                offset <= 12  -> offset - 4
                offset <= 13  -> 8
                else          -> offset - 5
            }.coerceIn(0, digits.length)
        }
        return TransformedText(AnnotatedString(masked), offsets)
    }
}
