/*
 * Holds the Compose-observable state of a support screen: a filtered, paged ticket list and one
 * selected ticket with its messages. UI events change state at once and launch loadList or
 * loadDetail on the given scope, while create and send are suspend calls awaited by the caller.
 * Each list reply is checked against a generation counter and each detail reply against
 * selectedId, so replies that arrive late are dropped. Older messages are paged backward into
 * `older` and merged with the latest ones in `messages`.
 */
package ru.weltalio.app.features.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError

/**
 * Step for offset in page(): from offset 30, page(1) gives 60, and page(-2) gives -30, which is
 * clamped to 0.
 */
private const val PAGE_SIZE = 30

class SupportModel(val client: ApiClient, private val scope: CoroutineScope) {
    // Bumped on every list request so that responses of superseded requests are ignored.
    private var listGeneration = 0

    var filter by mutableStateOf("")
        private set
    var searchInput by mutableStateOf("")
    var searchTerm by mutableStateOf("")
        private set
    var unreadOnly by mutableStateOf(false)
        private set
    var offset by mutableStateOf(0)
        private set
    var list by mutableStateOf<SupportTicketListDto?>(null)
        private set
    var listError by mutableStateOf<String?>(null)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var selectedId by mutableStateOf<Int?>(null)
        private set
    var detail by mutableStateOf<SupportTicketDto?>(null)
        private set
    var detailError by mutableStateOf<String?>(null)
        private set
    var older by mutableStateOf<List<SupportMessageDto>>(emptyList())
        private set
    var hasOlder by mutableStateOf(false)
        private set
    var loadingOlder by mutableStateOf(false)
        private set
    var olderError by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
    var pending by mutableStateOf(false)
        private set

    // Last message id already reported as read, per ticket.
    private val readCursor = mutableMapOf<Int, Int>()
    /**
     * Older pages come first, then the detail messages whose ids are not already in older, so a
     * message fetched both ways appears once; e.g. older ids [1,2,3] and detail ids [3,4] give
     * [1,2,3,4].
     */
    val messages: List<SupportMessageDto>
        get() = older + (detail?.messages.orEmpty()).filter { recent -> older.none { it.id == recent.id } }
    /**
     * searchInput does not count here until applySearch copies it into searchTerm.
     */
    val hasConditions: Boolean
        get() = searchTerm.isNotEmpty() || filter.isNotEmpty() || unreadOnly

    /**
     * A failed reload keeps the current list and shows no error; listError is set only when
     * nothing has loaded yet. When this call is superseded, refreshing is still reset in finally.
     */
    suspend fun loadList(userRefresh: Boolean = false) {
        val generation = ++listGeneration
        if (userRefresh) refreshing = true
        try {
            val value = SupportApi.tickets(client, filter, searchTerm, unreadOnly, offset)
            if (generation == listGeneration) {
                list = value
                listError = null
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (generation != listGeneration) return
            if (list == null) listError = SupportApi.message(error, "Не удалось загрузить обращения.")
        } finally {
            if (userRefresh) refreshing = false
        }
    }

    suspend fun loadDetail() {
        val id = selectedId ?: return
        try {
            val value = SupportApi.ticket(client, id)
            // The user may have picked another ticket while the request ran, so this reply is
            // discarded.
            if (id != selectedId) return
            detail = value
            detailError = null
            // Once older pages are loaded, hasOlder comes from the last older page, so a refresh
            // of the latest messages must not overwrite it.
            if (older.isEmpty()) hasOlder = value.hasOlder == true
            markReadIfNeeded(value)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (id != selectedId) return
            if (detail == null) detailError = SupportApi.message(error, "Обращение недоступно.")
        }
    }

    /**
     * Reports a ticket as read at most once for each last message id.
     */
    private suspend fun markReadIfNeeded(ticket: SupportTicketDto) {
        val latest = ticket.lastMessageId ?: return
        if (!ticket.unread || ticket.id != selectedId || readCursor[ticket.id] == latest) return
        // The cursor is set before the request so a second loadDetail does not send the same mark;
        // it is removed on failure so the next load retries.
        readCursor[ticket.id] = latest
        try {
            SupportApi.markRead(client, ticket.id, latest)
            // Reloads the list so its unread state reflects the mark.
            loadList()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            readCursor.remove(ticket.id)
        }
    }

    fun applySearch() {
        searchTerm = searchInput.trim()
        offset = 0
        scope.launch { loadList() }
    }

    fun chooseFilter(value: String) {
        filter = value
        offset = 0
        scope.launch { loadList() }
    }

    fun setUnread(value: Boolean) {
        unreadOnly = value
        offset = 0
        scope.launch { loadList() }
    }

    fun page(delta: Int) {
        offset = maxOf(0, offset + delta * PAGE_SIZE)
        scope.launch { loadList() }
    }

    fun select(id: Int?) {
        // Reselecting the current ticket is a no-op, so its loaded messages and errors are kept.
        if (id == selectedId) return
        selectedId = id
        detail = null
        detailError = null
        older = emptyList()
        hasOlder = false
        olderError = null
        error = null
        if (id != null) scope.launch { loadDetail() }
    }

    fun retryDetail() {
        detailError = null
        scope.launch { loadDetail() }
    }

    fun loadOlder() {
        val id = selectedId ?: return
        // The earliest shown message id serves as the cursor for the page before it; with no
        // messages, nothing is requested.
        val first = messages.firstOrNull()?.id ?: return
        if (loadingOlder) return
        loadingOlder = true
        olderError = null
        scope.launch {
            try {
                val loaded = SupportApi.ticket(client, id, first)
                if (selectedId == id) {
                    // Prepends, because each older page precedes everything already held.
                    older = loaded.messages.orEmpty() + older
                    hasOlder = loaded.hasOlder == true
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (selectedId == id) olderError = SupportApi.message(error, "Не удалось загрузить сообщения.")
            } finally {
                // Reset even when the ticket changed meanwhile, so loading older messages is not
                // left blocked.
                loadingOlder = false
            }
        }
    }

    /**
     * Failures are not caught and reach the caller; pending is still cleared.
     */
    @Throws(ApiError.Decoding::class)
    suspend fun create(title: String, category: String, body: String, files: List<SupportFile>): SupportTicketDto {
        pending = true
        try {
            val created = SupportApi.create(client, title, category, body, files)
            error = null
            loadList()
            select(created.id)
            // Must follow select(), which clears detail; this shows the new ticket before
            // loadDetail returns.
            detail = created
            hasOlder = created.hasOlder == true
            return created
        } finally {
            pending = false
        }
    }

    /**
     * Returns false when no ticket is selected or the send fails, and in the failure case sets
     * error.
     */
    suspend fun send(body: String, files: List<SupportFile>): Boolean {
        val id = selectedId ?: return false
        pending = true
        return try {
            SupportApi.sendMessage(client, id, body, files)
            error = null
            loadDetail()
            loadList()
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            this.error = SupportApi.message(error, "Не удалось отправить сообщение.")
            false
        } finally {
            pending = false
        }
    }

    fun toggleClosed() {
        val value = detail ?: return
        if (pending) return
        pending = true
        scope.launch {
            try {
                // An open ticket is set to "resolved" and a closed one to "new".
                SupportApi.setStatus(client, value.id, if (value.closed) "new" else "resolved")
                error = null
                loadDetail()
                loadList()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // The error is shown only if the same ticket is still selected.
                if (selectedId == value.id) this@SupportModel.error = SupportApi.message(error, "Не удалось сменить статус.")
            } finally {
                pending = false
            }
        }
    }
}
