package ru.weltalio.app.features.barcode

import androidx.compose.foundation.background
import ru.weltalio.app.features.aho.AhoCode
import ru.weltalio.app.features.aho.AhoScanHost
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.coroutines.cancellation.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.BarcodeLookupApi
import ru.weltalio.app.features.products.BarcodeLookupResponse
import ru.weltalio.app.features.products.BarcodeMessages
import ru.weltalio.app.features.products.LookupWhy
import ru.weltalio.app.features.products.ProductDetailScreen
import ru.weltalio.app.features.products.ProductList
import ru.weltalio.app.features.products.RoundBarButton
import ru.weltalio.app.features.products.ShelfCodeParser
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.theme.Theme

/** The products on the shelf [code], as the shelf lookup returns them now. */
internal suspend fun refreshShelfResults(container: AppContainer, code: String, items: MutableState<List<ProductList>>) {
    val found = BarcodeLookupApi.lookup(container.apiClient, code)
    items.value = if (found.kind == "shelf") found.products else emptyList()
}

/**
 * What a scanned or typed code stands for: one product opens its card, several are listed
 * (deleted ones last), a shelf lists its products, and nothing found says why.
 */
@Composable
fun BarcodeResultHost(container: AppContainer, code: String, onDone: () -> Unit) {
    // An AHO sticker opens its own screen.
    if (AhoCode.isAho(code)) { AhoScanHost(container, code, onDone); return }
    val p = Theme.palette
    var result by remember(code) { mutableStateOf<BarcodeLookupResponse?>(null) }
    var error by remember(code) { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }
    val opened = remember { mutableStateOf<Int?>(null) }
    val shelfItems = remember { mutableStateOf<List<ProductList>>(emptyList()) }

    LaunchedEffect(code, attempt) {
        error = null
        try {
            val found = BarcodeLookupApi.lookup(container.apiClient, code, includeDeleted = true)
            if (found.kind == "shelf") shelfItems.value = found.products
            if (found.kind == "product" && found.products.size == 1) opened.value = found.products[0].id
            result = found
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.humanized()
        }
    }

    val found = result
    if (found != null && found.kind != "product" && found.kind != "shelf") {
        AlertDialog(
            onDismissRequest = onDone,
            confirmButton = { TextButton(onDone, content = ComposableSingletonsBarcodeLookupKt.okLabel) },
            title = ComposableSingletonsBarcodeLookupKt.notFoundTitle,
            text = { Text(BarcodeMessages.notFound(code)) },
        )
        return
    }
    val single = found?.kind == "product" && found.products.size == 1
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        PushPop(
            opened.value,
            pushed = { id ->
                ProductDetailScreen(container, id) {
                    opened.value = null
                    if (single) onDone()
                }
            },
            onPop = {
                opened.value = null
                if (single) onDone()
            },
        ) {
            Column(Modifier.fillMaxSize().background(p.background)) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    RoundBarButton(Icons.AutoMirrored.Filled.ArrowBack, "Назад", onDone)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(
                            if (found?.kind == "shelf") "Полка ${ShelfCodeParser.normalize(code)}" else "Код $code",
                            color = p.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                        )
                        val subtitle = when (found?.kind) {
                            "shelf" -> ShelfCodeParser.humanReadable(code)
                            "product" -> LookupWhy.statusSummary(found.products)
                            else -> null
                        }
                        subtitle?.let { Text(it, color = p.inkSoft, fontSize = 12.sp) }
                    }
                }
                when {
                    error != null -> ErrorState(error!!) { attempt++ }
                    found == null || single -> LoadingBox()
                    found.kind == "shelf" -> {
                        // Back from a card opened here, the shelf is read again: it may have moved.
                        LaunchedEffect(opened.value) {
                            if (opened.value == null) runCatching { refreshShelfResults(container, code, shelfItems) }
                        }
                        val items = shelfItems.value
                        if (items.isEmpty()) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("На полке нет товаров", color = p.inkSoft)
                            }
                        }
                        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            val rowContent = ShelfResultItem(items, opened)
                            items(items.size) { index -> rowContent(this, index) }
                        }
                    }
                    else -> {
                        val items = found.products.map { it.receiptStatus to it }
                            .sortedWith(DeletedLastComparator()).map { it.second }
                        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            val rowContent = ProductMatchesItem(items, code, opened)
                            items(items.size) { index -> rowContent(this, index) }
                        }
                    }
                }
            }
        }
    }
}
