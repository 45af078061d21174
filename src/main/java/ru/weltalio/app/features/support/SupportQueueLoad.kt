/*
 * Loads the support list once, passing true to loadList, unlike the polling and reload paths,
 * which use its default argument.
 */
package ru.weltalio.app.features.support

suspend fun loadSupportQueue(model: SupportModel) {
    model.loadList(true)
}
