package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.weltalio.app.ui.theme.Theme

// This excerpt of the product detail screen file holds the circular photo overlay button,
// a click relay for the photo gallery, and small helpers that read or write screen state.

@Composable
private fun PhotoOverlayButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    val t = Theme.palette
    // Clip comes before background and clickable so the fill and the press ripple stay inside the
    // circle, and the border is drawn with the same CircleShape.
    Box(
        Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(t.surface.copy(alpha = 0.82f))
            .border(0.5.dp, Color.White.copy(alpha = 0.5f), CircleShape)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        // The Box's semantics already carries the description, so the icon gets null to keep
        // screen readers from reading a second label.
        Icon(icon, contentDescription = null, tint = t.ink, modifier = Modifier.size(20.dp))
    }
}

private fun onPhotoIndexClick(onPhotoClick: (Int) -> Unit, index: Int) =
    onPhotoClick(index)

/**
 * Reading value while composing makes the caller recompose whenever the set is replaced.
 */
private fun readStringSet(state: State<Set<String>>): Set<String> =
    state.value

/**
 * Each setter writes the state directly; null is stored as given, and readers of that state
 * recompose after the write.
 */
private fun setProductDetail(state: MutableState<ProductDetail?>, v: ProductDetail?) { state.value = v }

private fun setTitle(state: MutableState<String>, v: String) { state.value = v }

private fun setSelectedIndex(state: MutableState<Int?>, v: Int?) { state.value = v }

private fun setCommentKind(state: MutableState<CommentKind>, v: CommentKind) { state.value = v }

internal fun setCommentText(state: MutableState<String>, v: String) { state.value = v }

internal fun setSelectedPhoto(state: MutableState<Int?>, v: Int?) { state.value = v }

private fun setTabIndex(state: MutableState<Int?>, v: Int?) { state.value = v }

private fun setSameProducts(state: MutableState<SameProducts>, v: SameProducts) { state.value = v }

internal fun setSheetIndex(state: MutableState<Int?>, v: Int?) { state.value = v }

internal fun setReplyText(state: MutableState<String>, v: String) { state.value = v }

private fun setCurrentDeal(state: MutableState<CurrentDeal?>, v: CurrentDeal?) { state.value = v }

private fun setQuantity(state: MutableState<Int?>, v: Int?) { state.value = v }
