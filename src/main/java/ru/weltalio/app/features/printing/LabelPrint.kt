package ru.weltalio.app.features.printing

import android.content.Context
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

object LabelPrint {
    // запомненная цель печати хранится в SharedPreferences отдельно для каждого tenant'а:
    // ключ "ws:<tenant>" — id рабочего места, "printer:<tenant>" — имя принтера
    fun rememberedTarget(context: Context, tenant: String?): PrintTarget? {
        val sp = context.getSharedPreferences("weltalio.print", Context.MODE_PRIVATE)
        // 0 means nothing is remembered, so workstation id 0 reads back as null. A null tenant
        // shares its keys with the empty tenant.
        val id = sp.getInt("ws:" + (tenant ?: ""), 0)
        if (id == 0) return null
        // A missing printer becomes "", which printProductLabels treats as keeping the
        // workstation's current printer.
        return PrintTarget(id, sp.getString("printer:" + (tenant ?: ""), "") ?: "")
    }

    fun rememberTarget(context: Context, tenant: String?, target: PrintTarget) {
        context.getSharedPreferences("weltalio.print", Context.MODE_PRIVATE).edit()
            .putInt("ws:" + (tenant ?: ""), target.workstationId)
            .putString("printer:" + (tenant ?: ""), target.printer)
            .apply()
    }

    @Serializable
    private class WorkstationPage(val results: List<Workstation> = emptyList())

    @Serializable
    data class Workstation(
        val id: Int,
        val name: String = "",
        val is_active: Boolean = false,
        val is_approved: Boolean = false,
        val printer_name: String = "",
        val available_printers: List<String> = emptyList(),
        val is_online: Boolean = false,
    )

    // Одобренные и активные рабочие места tenant'а; при любой ошибке запроса или декода —
    // пустой список.
    suspend fun workstations(client: ApiClient): List<Workstation> =
        runCatching {
            val data = client.sendRaw(Endpoint("/devices/"))
            /**
             * The decode error is wrapped, but runCatching above still turns it into an empty
             * list.
             */
            val page = try { appJson.decodeFromString(WorkstationPage.serializer(), data) }
            catch (e: Exception) { throw ApiError.Decoding(e) }
            page.results
        }.getOrElse { emptyList() }.filter { it.is_approved && it.is_active }

    suspend fun setPrinter(client: ApiClient, workstationId: Int, printer: String) {
        val body = JSONObject().put("printer_name", printer).jsonBody()
        client.sendRaw(Endpoint("/devices/$workstationId/", HttpMethod.PATCH, body = body))
    }

    suspend fun queueOnDevice(client: ApiClient, workstationId: Int, productIds: List<Int>) {
        val body = JSONObject()
            .put("kind", "product_label")
            .put("ids", JSONArray(productIds))
            .jsonBody()
        client.sendRaw(Endpoint("/devices/$workstationId/print/", HttpMethod.POST, body = body))
    }

    // HTML готовых наклеек с сервера для перечисленных товаров (ids через запятую)
    suspend fun labelsHtml(client: ApiClient, productIds: List<Int>): String =
        client.sendRaw(Endpoint("/printing/products/labels.html", query = listOf("ids" to productIds.joinToString(","))))

    // Итог печати для UI
    sealed interface Result {
        data class Queued(val deviceName: String) : Result            // встало в очередь устройства
        data object SystemDialog : Result                             // открыли системный диалог
        data class Failed(val message: String) : Result
    }

    // цель печати: рабочее место и принтер на нём
    data class PrintTarget(val workstationId: Int, val printer: String)

    // Публичная точка: этикетка товара(ов). Без цели (или если цель не найдена) — первое
    // доступное рабочее место; нет ни одного — системный диалог печати.
    suspend fun printProductLabels(
        context: android.content.Context,
        client: ApiClient,
        productIds: List<Int>,
        target: PrintTarget? = null,
    ): Result {
        if (productIds.isEmpty()) return Result.Failed("Нечего печатать")
        /**
         * Falls back to the first workstation when there is no target or its id is not among the
         * approved, active ones. A failed fetch yields an empty list here, so it also ends in the
         * system dialog.
         */
        val ws = target?.let { t -> workstations(client).firstOrNull { it.id == t.workstationId } }
            ?: workstations(client).firstOrNull()
        if (ws == null) {
            return runCatching { systemPrint(context, labelsHtml(client, productIds), "Наклейка товара") }
                .fold({ Result.SystemDialog }, { Result.Failed("Не удалось получить наклейку с сервера") })
        }
        return runCatching {
            // The printer is switched before queueing so the job lands on it. If queueing then
            // fails, the switch stays.
            val onlyThisDevice = target != null && target.workstationId == ws.id && target.printer.isNotEmpty()
            // The PATCH is skipped when the printer already matches printer_name.
            if (onlyThisDevice && target!!.printer != ws.printer_name) setPrinter(client, ws.id, target.printer)
            queueOnDevice(client, ws.id, productIds)
            val name = ws.name.ifBlank { "устройство печати" }
            Result.Queued(if (onlyThisDevice) "$name → ${target!!.printer}" else name)
        }.getOrElse { Result.Failed("Не удалось отправить на устройство печати") }
    }

    // Ссылку на WebView печати держим, пока страница не загрузится и адаптер не будет
    // отдан в PrintManager.
    private var printingWebView: android.webkit.WebView? = null

    // System print: серверная HTML-наклейка → WebView → PrintManager (пользователь выбирает
    // принтер сам).
    private fun systemPrint(context: android.content.Context, html: String, jobName: String) {
        val ctx = context  // захват для WebViewClient: PrintManager берём из контекста при загрузке
        val web = android.webkit.WebView(ctx)
        web.webViewClient = object : android.webkit.WebViewClient() {
            override fun onPageFinished(wv: android.webkit.WebView, url: String?) {
                val pm = ctx.getSystemService(android.content.Context.PRINT_SERVICE)
                    as android.print.PrintManager
                pm.print(jobName, wv.createPrintDocumentAdapter(jobName),
                    android.print.PrintAttributes.Builder().build())
                printingWebView = null   // адаптер у PrintManager — WebView больше не нужен
            }
        }
        // This strong reference keeps the WebView alive until onPageFinished hands its adapter to
        // PrintManager.
        printingWebView = web
        // The API base URL lets relative links in the label HTML resolve against the server.
        web.loadDataWithBaseURL(ru.weltalio.app.core.ApiConfig.baseUrl, html, "text/html", "UTF-8", null)
    }
}
