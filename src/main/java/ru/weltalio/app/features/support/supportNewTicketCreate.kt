package ru.weltalio.app.features.support

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.weltalio.app.ui.Haptics

/**
 * Создать обращение: вызвать `SupportModel.create` с обрезанными полями; при успехе — хаптика и
 * `onCreated`; при ошибке — хаптика и сообщение. В любом случае
 * сбросить «отправка…». `CancellationException` пробрасывается. Извлечено из
 * [SupportNewTicketScreen].
 */
internal suspend fun supportNewTicketCreate(
    model: SupportModel,
    files: SupportFilesState,
    haptics: Haptics,
    onCreated: () -> Unit,
    titleDelegate: MutableState<String>,
    categoryDelegate: MutableState<String>,
    textDelegate: MutableState<String>,
    errorDelegate: MutableState<String?>,
    sendingDelegate: MutableState<Boolean>,
) {
    try {
        model.create(
            titleDelegate.value.trim(),
            categoryDelegate.value,
            textDelegate.value.trim(),
            files.files,
        )
        haptics.success()
        onCreated()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        haptics.error()
        errorDelegate.value = SupportApi.message(e, "Не удалось отправить обращение.")
    } finally {
        // Runs on success, failure and cancellation alike, so the sending flag never stays set.
        sendingDelegate.value = false
    }
}
