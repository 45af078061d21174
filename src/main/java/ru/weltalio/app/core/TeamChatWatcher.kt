package ru.weltalio.app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.util.Calendar
import kotlin.coroutines.cancellation.CancellationException
import ru.weltalio.app.MainActivity
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.features.team.TeamApi

/**
 * Уведомления о новых сообщениях командного чата, пока приложение закрыто: опрос
 * непрочитанного, сообщения неприглушённых каналов новее отметки — по уведомлению на канал.
 */
object TeamChatWatcher {
    private const val CHANNEL = "team_chat_messages"
    private const val LEGACY_CHANNEL = "team_chat"
    private const val TAG = "team_chat"

    /** Последний показанный id сообщения по каждому каналу. */
    data class Checkpoint(val lastSeen: Map<String, Int> = emptyMap())

    data class PollResult(val checkpoint: Checkpoint, val posted: Int = 0)

    /** Канал сообщений чата; прежний канал удаляется один раз. */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!ChatNotifyPrefs.legacyMigrated(context)) {
            nm.deleteNotificationChannel(LEGACY_CHANNEL)
            ChatNotifyPrefs.markLegacyMigrated(context)
        }
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Сообщения чата", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /**
     * Один опрос. Сети нет или сервер ответил ошибкой — отметка остаётся прежней.
     * [respectQuietHours] — ночью (22:00–08:00) уведомления приходят без звука.
     */
    suspend fun poll(
        context: Context,
        client: ApiClient,
        checkpoint: Checkpoint,
        respectQuietHours: Boolean,
    ): PollResult = try {
        val unread = TeamApi.unread(client)
        val muted = TeamApi.muted(client)
        val seen = checkpoint.lastSeen.toMutableMap()
        var posted = 0
        val nm = context.getSystemService(NotificationManager::class.java)
        val quiet = respectQuietHours &&
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY).let { it >= 22 || it < 8 }
        for ((channel, count) in unread.channels) {
            if (count <= 0 || channel in muted) continue
            val fresh = TeamApi.messages(client, channel)
                .filter { !it.mine && !it.deleted }
                .takeLast(count)
                .filter { it.id > (seen[channel] ?: 0) }
            val last = fresh.lastOrNull() ?: continue
            ensureChannel(context)
            val text = if (fresh.size > 1) "${last.text} (+${fresh.size - 1})" else last.text
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(last.authorName.ifBlank { "Команда" })
                .setContentText(text)
                .setAutoCancel(true)
                .setSilent(quiet)
                .setContentIntent(openChatIntent(context))
                .build()
            nm?.notify(TAG, channel.hashCode(), notification)
            seen[channel] = last.id
            posted++
        }
        PollResult(Checkpoint(seen), posted)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        PollResult(checkpoint)
    }

    /** Открыть приложение (вкладка «Команда» — первая). */
    fun openChatIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Пользователь выключил канал сообщений в настройках телефона. */
    fun channelBlocked(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE

    /** Убрать показанные уведомления чата. */
    fun clear(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.activeNotifications.filter { it.tag == TAG }.forEach { nm.cancel(TAG, it.id) }
    }
}
