package ru.weltalio.app.features.deals

/** Главное действие сделки: заголовок, подзаголовок, доступность и
 * обработчик [run]. */
class DealPrimaryStep(
  val title: String,
  val subtitle: String,
  /** `false` — действие недоступно. */
  val enabled: Boolean,
  val run: () -> Unit,
)
