/*
 * A zero-argument callback that passes its captured order to onOpen each time it is invoked.
 */
package ru.weltalio.app.features.crm

internal class OpenLogisticsOrder(
  private val onOpen: (LogisticsOrder) -> Unit,
  private val order: LogisticsOrder,
) : () -> Unit {
  override fun invoke() {
    onOpen(order)
  }
}
