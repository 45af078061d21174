/*
 * Holds the fixed texts of the leaving-or-just-arrived dialog as composable lambdas, created once
 * so they can be reused. The two button texts take a RowScope receiver, which matches Material3
 * button content slots.
 */
package ru.weltalio.app.features.hr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/*
 * Тексты диалога «уходите или только пришли» для карточки рабочего дня.
 */
internal object ComposableSingletonsWorkdayCardKt {
  val dialogTitle: @Composable () -> Unit = {
      Text("Вы уходите или только пришли?")
    }
  val justArrivedButtonText: @Composable RowScope.() -> Unit = {
      Text("Только пришёл")
    }
  val leavingButtonText: @Composable RowScope.() -> Unit = {
      Text("Ухожу — закрыть день")
    }
  val dialogText: @Composable () -> Unit = {
      Text("Отметок за сегодня нет, а время уже вечернее.")
    }
}
