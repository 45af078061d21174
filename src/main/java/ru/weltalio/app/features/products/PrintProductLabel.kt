/*
 * Prints one product's label through LabelPrint and clears the caller's printing flag when the
 * call returns. It then shows a short toast with the device name when the job is queued, or with
 * the message when it failed. No toast appears when the system print dialog handles the job.
 */
package ru.weltalio.app.features.products

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.printing.LabelPrint

internal suspend fun printProductLabel(
    context: Context,
    container: AppContainer,
    productId: Int,
    target: LabelPrint.PrintTarget?,
    printing: MutableState<Boolean>,
) {
    val result = LabelPrint.printProductLabels(context, container.apiClient, listOf(productId), target)
    printing.value = false
    when (result) {
        is LabelPrint.Result.Queued -> Toast.makeText(
            context, "Отправлено на печать: «${result.deviceName}»", Toast.LENGTH_SHORT,
        ).show()
        LabelPrint.Result.SystemDialog -> {
            // Системный диалог печати — уведомление не показываем.
        }
        is LabelPrint.Result.Failed -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
}
