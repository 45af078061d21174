package ru.weltalio.app.features.deals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Неизменяемые composable-лямбды диалога удаления снимка в [DealPhotosSection]:
 * содержимое кнопки «Отмена», заголовок и текст диалога.
 */
internal object ComposableSingletonsDealPhotosSectionKt {
    /** Содержимое кнопки «Отмена». */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /** Заголовок диалога удаления. */
    val deletePhotoTitle: @Composable () -> Unit = {
        Text(text = "Удалить снимок?")
    }

    /** Текст диалога удаления. */
    val deletePhotoText: @Composable () -> Unit = {
        Text(text = "Файл будет удалён с сервера безвозвратно.")
    }
}
