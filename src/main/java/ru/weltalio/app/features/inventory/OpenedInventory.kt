/*
 * Pairs an inventory id with an InventoryDTO kept as seed.
 */
package ru.weltalio.app.features.inventory

class OpenedInventory(val id: Int, val seed: InventoryDTO)
