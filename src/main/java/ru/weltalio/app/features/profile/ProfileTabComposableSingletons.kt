/*
 * Holds fixed composable lambdas for the profile tab: a cancel button label and the title and body
 * text of the logout confirmation dialog.
 */
package ru.weltalio.app.features.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ProfileTabComposableSingletons {

    /**
     * The RowScope receiver lets this fill a button's content slot.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val logoutDialogTitle: @Composable () -> Unit = {
        Text("Выйти из аккаунта?")
    }

    internal val logoutDialogText: @Composable () -> Unit = {
        Text(
            "Без входа не будет кнопки «Пришёл/Ушёл» и уведомлений из чата.",
        )
    }
}
