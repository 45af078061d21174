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
    title: MutableState<String>,
    category: MutableState<String>,
    text: MutableState<String>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        model.create(
            title.value.trim(),
            category.value,
            text.value.trim(),
            files.files,
        )
        haptics.success()
        onCreated()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        haptics.error()
        error.value = SupportApi.message(e, "Не удалось отправить обращение.")
    } finally {
        // Runs on success, failure and cancellation alike, so the sending flag never stays set.
        sending.value = false
    }
}
