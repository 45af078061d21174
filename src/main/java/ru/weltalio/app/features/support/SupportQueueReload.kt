/*
 * Reloads the support list once with loadList's default argument, the same call each polling round
 * makes.
 */
package ru.weltalio.app.features.support

suspend fun reloadSupportQueue(model: SupportModel) {
    model.loadList()
}
