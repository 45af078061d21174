/*
 * Draws the screen's main action as a full-width, 50 dp Material button in accent colors, with an
 * optional leading icon or progress spinner before the label.
 */
package ru.weltalio.app.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.weltalio.app.ui.theme.Theme

/** Главная кнопка экрана: во всю ширину, цвета accent; при [loading] — индикатор вместо иконки. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val p = Theme.palette
    // loading does not disable the button, so callers pass enabled = false to block taps during
    // work; the disabled state keeps the accent hue at 35% opacity instead of Material's default
    // disabled colors.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = p.accent,
            contentColor = p.onAccent,
            disabledContainerColor = p.accent.copy(alpha = 0.35f),
            disabledContentColor = p.onAccent.copy(alpha = 0.8f),
        ),
    ) {
        // The spinner takes precedence over the icon; either is followed by a 10 dp gap, and with
        // neither the text stands alone.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = p.onAccent, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
        }
        // The label stays visible while loading.
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}
