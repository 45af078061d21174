/*
 * Draws one attachment of a listing as a card in a lazy list: its name, its kind and size, and up
 * to three action buttons. The constructor holds the Compose state shared with the rest of the
 * screen (preview, error, files, loading). It passes those holders to the preview and delete
 * actions, so a click writes its result back into that state. The list calls invoke once for each
 * index.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

internal class MarketListingFileItem(
    private val items: List<ListingFileDTO>,
    private val palette: ThemePalette,
    private val saver: MarketMediaSaver,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: AppContainer,
    private val listingId: Int,
    private val preview: androidx.compose.runtime.MutableState<SpreadsheetPreviewDTO?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val files: androidx.compose.runtime.MutableState<List<ListingFileDTO>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
                // The index comes from the list and must be below items.size, or this lookup
                // throws.
                val dto = items[i]
                Column(
                    Modifier.fillMaxWidth().glassCard().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank original name falls back to a fixed label followed by the file id,
                    // so every card still has a heading.
                    Text(
                        dto.originalName.ifBlank {
                            "\u0424\u0430\u0439\u043b ${dto.id}"
                        },
                        color = palette.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The second line joins the label that MarketParityLabels gives for the kind
                    // with the size text, which is shown as it is.
                    Text(
                        "${MarketParityLabels.fileKind(dto.kind)} \u00b7 ${dto.sizeDisplay}",
                        color = palette.inkSoft,
                        fontSize = 12.sp
                    )
                    Row(
                        Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // A download needs both an allowed kind and a url that mediaUrl can
                        // resolve. For example, a spreadsheet with a valid url gets no download
                        // button, and an image whose url resolves to null gets none either. The
                        // button is disabled while the saver is busy, so a second save cannot
                        // start during the first.
                        val abs = ApiConfig.mediaUrl(dto.url)
                        if ((dto.kind != "image" && dto.kind != "video") || abs == null) {
                            // no download without a resolvable url
                        } else TextButton(MarketListingFileSaveAction(saver, abs, dto), enabled = !saver.busy) { DownloadButtonText(palette)(this) }
                        // The spreadsheet preview button appears only when the file is marked as
                        // previewable.
                        if (dto.canPreview && dto.kind == "spreadsheet") TextButton(
                            FilePreviewAction(
                                scope,
                                container,
                                dto,
                                preview,
                                error
                            )
                        ) { OpenTableButtonText(palette)(this) }
                        // Delete has no condition and shows on every card.
                        TextButton(DeleteFileAction(
                                scope,
                                container,
                                dto,
                                error,
                                listingId,
                                files,
                                loading
                            )) { DeleteButtonText(palette)(this) }
                    }
                }
            }

}
