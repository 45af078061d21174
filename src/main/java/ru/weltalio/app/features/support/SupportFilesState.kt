package ru.weltalio.app.features.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Множественный выбор вложений: не больше 5 файлов, каждый непустой и не больше 5 МБ;
 * при нарушении список не меняется, а выставляется ошибка.
 */
class SupportFilesState {
    var files by mutableStateOf(listOf<SupportFile>())
    var error by mutableStateOf<String?>(null)

    fun add(incoming: List<SupportFile>) {
        // An empty batch leaves any earlier error in place.
        if (incoming.isEmpty()) return
        // Limits are checked on the combined list, so already attached files count toward the
        // five.
        val next = files + incoming
        if (next.size > SupportFile.MAX_COUNT) {
            error = "Можно прикрепить до ${SupportFile.MAX_COUNT} файлов."
            return
        }
        // One empty or oversized file rejects the whole batch; files stays unchanged and only
        // error is set.
        if (next.any { it.bytes.isEmpty() || it.bytes.size > SupportFile.MAX_SIZE }) {
            error = "Каждый файл должен быть не больше 5 МБ и не пустым."
            return
        }
        files = next
        error = null
    }
}
