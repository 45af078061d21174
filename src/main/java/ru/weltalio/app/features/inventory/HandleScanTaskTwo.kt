/*
 * Captures one scanned code together with the inventory context and state holders, and invoke
 * forwards them all to handleScan.
 */
package ru.weltalio.app.features.inventory

import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * Constructor and call argument orders match HandleScanTask, so both classes make the same
 * handleScan call for the same inputs.
 */
internal class HandleScanTaskTwo(
  private val code:        String,
  private val container:   AppContainer,
  private val haptics:     Haptics,
  private val inventoryId: Int,
  private val actionError: androidx.compose.runtime.MutableState<String>,
  private val lastScan:    androidx.compose.runtime.MutableState<Pair<String, InventoryProductBrief?>?>,
  private val progress:    androidx.compose.runtime.MutableState<InventoryProgress?>,
) { suspend operator fun invoke() { handleScan(container, haptics, inventoryId, actionError, lastScan, progress, code) } }
