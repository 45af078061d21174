/*
 * Steps of a create flow, with Photos counting done out of total.
 */
package ru.weltalio.app.features.donors

sealed interface CreateStage {
    data object Idle : CreateStage
    data object Creating : CreateStage
    data class Photos(val done: Int, val total: Int) : CreateStage
}
