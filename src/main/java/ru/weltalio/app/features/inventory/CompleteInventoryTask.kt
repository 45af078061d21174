/*
 * Packages a completion request for one inventory as a suspending callable: the constructor
 * captures its inputs, and invoke passes them unchanged to complete.
 */
package ru.weltalio.app.features.inventory

import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * invoke can only run inside a coroutine, and each call repeats complete with the same captured id
 * and shared state holders.
 */
internal class CompleteInventoryTask(
  private val container:        AppContainer,
  private val inventoryId:      Int,
  private val haptics:          Haptics,
  private val onChanged:        () -> Unit,
  private val isActing:         androidx.compose.runtime.MutableState<Boolean>,
  private val inv:              androidx.compose.runtime.MutableState<InventoryDTO?>,
  private val actionError:      androidx.compose.runtime.MutableState<String>,
) { suspend operator fun invoke() { complete(container, inventoryId, haptics, onChanged, isActing, inv, actionError) } }
