/*
 * Holds helpers for the donor-create screen: small setters that write values into Compose state
 * holders owned by the caller, a handler that stores a picked catalog entry and resets the entries
 * that depend on it, and a pill-shaped button for adding photos. None of these functions keep
 * state of their own. Each write to a MutableState is recorded by Compose, and composables that
 * read that state recompose. In onCatalogRefPicked the current id is read before anything is
 * written, so the reset decision uses the value held before the pick.
 */
package ru.weltalio.app.features.donors

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.features.products.CatalogRef
import ru.weltalio.app.features.receipts.SupplyOption
import ru.weltalio.app.ui.theme.Theme

/**
 * The message is set to null first, so onDone runs with the message already cleared.
 */
private fun clearStringStateAndInvoke(onDone: () -> Unit, state: MutableState<String?>) {
    setMessage(state, null)
    onDone()
}

// Stores the picked catalog entry in the field's state. A new brand clears model and
// generation, a new model clears generation; re-picking the same entry changes nothing.
private fun onCatalogRefPicked(
    field: String,
    brandState: MutableState<CatalogRef?>,
    modelState: MutableState<CatalogRef?>,
    generationState: MutableState<CatalogRef?>,
    bodyState: MutableState<CatalogRef?>,
    otherState: MutableState<CatalogRef?>,
    messageState: MutableState<String?>,
    textState: MutableState<String?>,
    ref: CatalogRef,
) {
    // Any key other than the four listed, including an unknown or misspelled one, writes to
    // otherState. Body and generation are assigned even when the same entry is picked again.
    when (field) {
        "body" -> setBodyRef(bodyState, ref)
        "brand" -> {
            // Example: the brand with id 5 is set and id 7 is picked, so brand becomes 7 and model
            // and generation become null. Picking id 5 again leaves all three as they are.
            if (readBrandRef(brandState)?.id != ref.id) {
                setBrandRef(brandState, ref)
                setModelRef(modelState, null)
                setGenerationRef(generationState, null)
            }
        }
        "model" -> {
            if (readModelRef(modelState)?.id != ref.id) {
                setModelRef(modelState, ref)
                setGenerationRef(generationState, null)
            }
        }
        "generation" -> setGenerationRef(generationState, ref)
        else -> setOtherRef(otherState, ref)
    }
    // The message and text are cleared after every pick, even when the brand or model branch
    // skipped its write.
    setMessage(messageState, null)
    setFieldText(textState, null)
}

/**
 * The flag is reset to false before onDone runs, so the callback sees it as false.
 */
private fun clearBooleanStateAndInvoke(onDone: () -> Unit, state: MutableState<Boolean>) {
    setFlag(state, false)
    onDone()
}

/**
 * Assigning value records a snapshot write, so composables that read this state recompose.
 */
private fun setFieldText(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * This is a plain assignment, like each numbered setter that follows it, and the number in the
 * name does not change what it does.
 */
private fun setStringState27(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState30(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState33(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState36(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState39(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState42(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState45(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState48(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState51(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState54(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState57(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState60(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState63(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState66(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStringState69(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Replaces the whole list with a new reference rather than editing it in place. Readers are
 * notified because the state's value changes.
 */
internal fun setPhotos(state: MutableState<List<PendingPhoto>>, list: List<PendingPhoto>) {
    state.value = list
}

/**
 * Writes through intValue, the primitive int property of MutableIntState, so the value is not
 * boxed.
 */
private fun setIntState75(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCreateStageState81(state: MutableState<CreateStage?>, value: CreateStage?) {
    state.value = value
}

private fun readBrandRef(state: MutableState<CatalogRef?>): CatalogRef? = state.value

private fun readModelRef(state: MutableState<CatalogRef?>): CatalogRef? = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * When enabled is false, only clicks are turned off. The colours stay the same.
 */
@Composable
internal fun PhotoAddButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = Theme.palette
    // clip comes before background and clickable, so the tint and the click ripple share the 11dp
    // corners. padding comes after clickable, so the padded area also responds to clicks.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(p.accentTint, RoundedCornerShape(11.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description keeps accessibility services from reading the icon. The
        // label text carries the meaning.
        Icon(icon, null, tint = p.accent, modifier = Modifier.size(18.dp))
        Text(label, color = p.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Reads through a read-only State, so this helper cannot change the set.
 */
private fun getStringSetState0(state: State<Set<String>>): Set<String> {
    return state.value
}

private fun setSupplyOptionState3(state: MutableState<SupplyOption?>, value: SupplyOption?) {
    state.value = value
}

/**
 * Each CatalogRef setter only assigns its value. Resetting model and generation is handled by
 * onCatalogRefPicked.
 */
private fun setBrandRef(state: MutableState<CatalogRef?>, value: CatalogRef?) {
    state.value = value
}

private fun setModelRef(state: MutableState<CatalogRef?>, value: CatalogRef?) {
    state.value = value
}

private fun setGenerationRef(state: MutableState<CatalogRef?>, value: CatalogRef?) {
    state.value = value
}

private fun setBodyRef(state: MutableState<CatalogRef?>, value: CatalogRef?) {
    state.value = value
}

private fun setOtherRef(state: MutableState<CatalogRef?>, value: CatalogRef?) {
    state.value = value
}
