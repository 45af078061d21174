/*
 * A no-argument callback that saves one listing file, flagging it as video when its kind equals
 * "video".
 */
package ru.weltalio.app.features.market

internal class MarketListingFileSaveAction(
    private val saver: MarketMediaSaver,
    private val fileUrl: String,
    private val file: ListingFileDTO,
) : () -> Unit {
    override fun invoke() {
        saver.save(listOf(MarketSaveItem(fileUrl, file.kind == "video")))
    }
}
