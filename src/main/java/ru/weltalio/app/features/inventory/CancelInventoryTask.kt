/*
 * Packages a cancel request for one inventory as a suspending callable: the constructor captures
 * its inputs, and invoke passes them unchanged to cancelInventory.
 */
package ru.weltalio.app.features.inventory

import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * The three MutableState holders are passed by reference, so any change cancelInventory makes to
 * them shows up in the caller's Compose state.
 */
internal class CancelInventoryTask(
  private val container:        AppContainer,
  private val inventoryId:      Int,
  private val haptics:          Haptics,
  private val onChanged:        () -> Unit,
  private val isActing:         androidx.compose.runtime.MutableState<Boolean>,
  private val inv:              androidx.compose.runtime.MutableState<InventoryDTO?>,
  private val actionError:      androidx.compose.runtime.MutableState<String>,
) { suspend operator fun invoke() { cancelInventory(container, inventoryId, haptics, onChanged, isActing, inv, actionError) } }
