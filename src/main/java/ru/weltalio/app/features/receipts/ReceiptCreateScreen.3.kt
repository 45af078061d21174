/*
 * Shows a bottom sheet where the user picks a supply from a server-filtered list or creates a new
 * one and picks it at once. The search text drives a keyed effect that refetches the list. The
 * create form calls the API through the remembered coroutine scope and passes the result to
 * onPick. Both paths share one error slot and one spinner that shows while either is busy. Closing
 * is left to the caller through onDismiss, which both the sheet's own dismiss request and the
 * bottom cancel button invoke.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme

/**
 * Выбор закупа: поиск по названию и создание нового закупа.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupplyPickerSheet(
    container: AppContainer,
    onDismiss: () -> Unit,
    onPick: (SupplyOption) -> Unit,
) {
    val palette  = Theme.palette
    val scope    = rememberCoroutineScope()
    val haptics  = rememberHaptics()
    var search   by remember { mutableStateOf("") }
    // Holds the last successful result, so a failed load keeps the old list rather than clearing
    // it.
    var options  by remember { mutableStateOf<List<SupplyOption>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var isCreating by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    var newName    by remember { mutableStateOf("") }
    var newSupplier by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Загрузка списка с лёгким debounce при печати.
    LaunchedEffect(search) {
        // The effect restarts whenever search changes and cancels the previous run. With an empty
        // query, including the first composition, the request goes out at once. Typing "ab"
        // quickly sends just one request, for "ab", after 300 ms of quiet.
        isLoading = true
        if (search.isNotEmpty()) delay(300)   // не спамим на каждый символ
        // The failure handler skips cancellation, so a request aborted by a newer keystroke shows
        // no error; other exceptions become a readable message via humanized.
        options = runCatching {
            ReceiptsApi.supplies(container.apiClient, search)
        }.onFailure { e ->
            if (e is Exception && e !is CancellationException) errorMessage = humanized(e)
        }.getOrDefault(options)
        isLoading = false
    }

    // Sends the trimmed name and supplier and signals the outcome through haptics. On success it
    // hands the created supply straight to onPick instead of adding it to the list.
    fun createSupply() {
        // isCreating is kept apart from the search flag; the list spinner also shows while the
        // supply is created.
        isCreating = true; errorMessage = null
        // Clears any old error before the new attempt. The launch uses the composition's scope, so
        // the call is tied to the sheet's lifetime.
        scope.launch {
            try {
                val supply = ReceiptsApi.createSupply(
                    container.apiClient,
                    newName.trim(), newSupplier.trim(),
                )
                haptics.success()
                onPick(supply)
            } catch (e: Exception) {
                haptics.error()
                errorMessage = humanized(e)
            } finally {
                // Runs on both outcomes, so the spinner and the save button's loading state stop
                // once the call ends.
                isCreating = false
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.surface) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Выбор закупа", style = Theme.typography.heading)

            AppTextField(
                value = search, onValueChange = { search = it },
                placeholder = "Поиск по названию",
            )

            // Either flag shows the same centred spinner, and the current list stays visible below
            // it.
            if (isLoading || isCreating) {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                }
            }

            options.forEach { option ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.surfaceElevated)
                        .clickable(onClickLabel = "Выбрать закуп") { onPick(option) }
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(option.name, style = Theme.typography.body, color = palette.textPrimary)
                        // The caption appears only when providerName is neither null nor empty.
                        if (!option.providerName.isNullOrEmpty()) {
                            Text(option.providerName, style = Theme.typography.caption, color = palette.textMuted)
                        }
                    }
                    Text("Цена ${formatRub(option.price)}", style = Theme.typography.amount, color = palette.textPrimary)
                }
            }

            HorizontalDivider(color = palette.stroke)

            errorMessage?.let { InlineError(it) }

            // showCreate only toggles the form; the typed name and supplier are kept when it is
            // hidden and reopened, because their state is remembered separately.
            if (!showCreate) {
                AppButton(label = "Добавить закуп", onClick = { showCreate = true }, style = ButtonStyle.Secondary)
            } else {
                Text("Новый закуп", style = Theme.typography.sechead)
                AppTextField(value = newName, onValueChange = { newName = it }, placeholder = "Название")
                AppTextField(value = newSupplier, onValueChange = { newSupplier = it }, placeholder = "Поставщик")
                // Enabled only when both fields are non-empty; it shows progress while the list
                // loads or a supply is being created.
                AppButton(
                    label = "Сохранить", icon = Icons.Outlined.Save,
                    onClick = ::createSupply,
                    isEnabled = newName.isNotEmpty() && newSupplier.isNotEmpty(),
                    isLoading = isLoading || isCreating, style = ButtonStyle.Accent,
                    accessibilityHint = "Создаёт закуп с указанными названием и поставщиком и выбирает его",
                )
                // This cancel only collapses the form, unlike the one below, which closes the
                // whole sheet.
                AppButton(label = "Отмена", onClick = { showCreate = false }, style = ButtonStyle.Ghost)
            }

            AppButton(label = "Отмена", onClick = onDismiss, style = ButtonStyle.Ghost)
        }
    }
}
