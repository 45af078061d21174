package ru.weltalio.app.features.analytics

internal data class CashSourceLine(
  val key: String,
  val row: CashDayDTO.Source,
  /** Rows merged into this line; more than one makes it a group. */
  val children: List<CashDayDTO.Source> = emptyList()
) {
  /**
   * Exactly one child still counts as a plain line, not a group.
   */
  val isGroup: Boolean get() = children.size > 1
}
