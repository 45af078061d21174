package ru.weltalio.app.features.receipts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.PushPop

/**
 * Раздел «Поступления»: список приходов, поверх него — карточка прихода или форма нового
 * прихода; поверх всего — приёмка товаров на станции (из карточки или быстрым добавлением).
 */
@Composable
fun ReceiptsSection(container: AppContainer, onBack: () -> Unit) {
    var opened by remember { mutableStateOf<OpenedReceipt?>(null) }
    var creating by remember { mutableStateOf<Unit?>(null) }
    // Bumped when a receipt changes, so the list reloads its first page.
    var version by remember { mutableIntStateOf(0) }

    var station by remember { mutableStateOf<ReceiptDetail?>(null) }
    var quick by remember { mutableStateOf(false) }

    PushPop(station, pushed = { d ->
        ProductCreateScreen(container, d, quick, onClose = { station = null; version++ })
    }, onPop = { station = null }) {
        PushPop(opened, pushed = { o ->
            ReceiptDetailScreen(
                container, o, version,
                onChanged = { version++ },
                onStation = { quick = false; station = it },
                onBack = { opened = null },
            )
        }, onPop = { opened = null }) {
            PushPop(creating, pushed = {
                ReceiptCreateScreen(container, onClose = { creating = null }, onCreated = { d ->
                    creating = null
                    version++
                    opened = OpenedReceipt(d.document.id, d)
                })
            }, onPop = { creating = null }) {
                ReceiptsListScreen(
                    container, version,
                    onOpen = { opened = it },
                    onCreate = { creating = Unit },
                    onQuick = { quick = true; station = it },
                    onBack = onBack,
                )
            }
        }
    }
}
