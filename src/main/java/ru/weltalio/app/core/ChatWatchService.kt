/*
 * Runs a foreground service whose single coroutine loop watches the team chat through
 * TeamChatWatcher. start() checks the preference and launches the service, onCreate promotes it to
 * foreground with a silent notification, and onStartCommand starts the loop once. Each pass stops
 * the service if the preference is off or the user signed out, otherwise it polls (app in
 * background) or adopts lastKnownNotification (app in foreground), then waits. The companion's
 * volatile fields are state shared between the UI side and the loop thread.
 */
package ru.weltalio.app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.weltalio.app.WeltalioApp

/**
 * Фоновый сторож чата: foreground-сервис, который периодически опрашивает
 * командный чат. При таймауте foreground-сервиса сразу вызывает stopSelf().
 */
class ChatWatchService : Service() {

    companion object {
        /**
         * Pass intervals: 60 000 ms while the screen is interactive, 300 000 ms while it is off.
         */
        private const val AWAKE_POLL_MS = 60_000L
        private const val SLEEP_POLL_MS = 5 * 60_000L
        private const val ONGOING_ID = 4200
        private const val ONGOING_CHANNEL = "chat_watch"

        @Volatile var appInForeground: Boolean = false
        @Volatile var lastKnownNotification: TeamChatWatcher.Checkpoint =
            TeamChatWatcher.Checkpoint()

        /** Вызывается из RootView при смене жизненного цикла приложения. */
        @JvmName("updateAppInForeground")
        fun setAppInForeground(value: Boolean) {
            // @JvmName avoids a clash with the setter the compiler generates for the
            // appInForeground property.
            appInForeground = value
        }

        fun start(context: Context) {
            // The channel is ensured before the preference check, so it happens even when the
            // service does not start.
            TeamChatWatcher.ensureChannel(context)
            if (!ChatNotifyPrefs.backgroundEnabled(context)) {
                // With the preference off, start() also shuts down an instance that is already
                // running.
                stop(context)
                return
            }
            // Failures such as the system refusing a foreground start are swallowed; the call then
            // has no effect.
            runCatching {
                context.startForegroundService(Intent(context, ChatWatchService::class.java))
            }
        }

        fun stop(context: Context) {
            runCatching {
                context.stopService(Intent(context, ChatWatchService::class.java))
            }
        }
    }

    /**
     * The scope has no dispatcher, so the loop runs on Dispatchers.Default until onDestroy cancels
     * it.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job)
    private var loop: Job? = null

    override fun onCreate() {
        super.onCreate()
        // startForeground must follow startForegroundService promptly, so it is done as soon as
        // the service is created.
        startForeground(ONGOING_ID, ongoingNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!ChatNotifyPrefs.backgroundEnabled(applicationContext)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands reuse the running loop; loop is never reset, so a new loop needs
        // a new service instance.
        if (loop == null) loop = scope.launch { watch() }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onTimeout(startId: Int) {
        stopSelf()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun watch() {
        // Returning here leaves loop non-null, so later start commands launch no other loop.
        val container = runCatching { WeltalioApp.container }.getOrNull() ?: return
        var checkpoint = TeamChatWatcher.Checkpoint()
        while (true) {
            if (!ChatNotifyPrefs.backgroundEnabled(applicationContext)) {
                stopSelf()
                return
            }
            if (!container.authStore.isAuthenticated.value) {
                stopSelf()
                return
            }
            // Пока приложение открыто, сторож не опрашивает чат, а берёт
            // последнюю известную отметку.
            checkpoint = if (appInForeground) {
                lastKnownNotification
            } else {
                val result = TeamChatWatcher.poll(
                    applicationContext, container.apiClient, checkpoint, respectQuietHours = false,
                )
                result.checkpoint
            }
            // Example: screen on gives the next pass after 60 000 ms, screen off after 300 000 ms.
            delay(if (screenOn()) AWAKE_POLL_MS else SLEEP_POLL_MS)
        }
    }

    /** Включён ли экран; если узнать не удалось, считаем включённым. */
    private fun screenOn(): Boolean = runCatching {
        (getSystemService(POWER_SERVICE) as PowerManager).isInteractive
    }.getOrDefault(true)

    private fun ongoingNotification(): Notification {
        // If the manager is unavailable, channel creation is skipped but the notification is still
        // built.
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
        nm?.createNotificationChannel(
            NotificationChannel(
                ONGOING_CHANNEL,
                "Дежурство по чату",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Тихая строка о том, что приложение ждёт сообщения"
                setShowBadge(false)
            },
        )
        return NotificationCompat.Builder(this, ONGOING_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Teamly на связи")
            .setContentText("Ждём сообщения из чата")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(TeamChatWatcher.openChatIntent(this))
            .build()
    }
}
