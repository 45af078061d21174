/*
 * Restarts the chat watch service after the phone boots, but only when the app container is
 * reachable, the user is signed in and the background watch preference is on.
 */
package ru.weltalio.app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.weltalio.app.WeltalioApp

/**
 * После перезагрузки телефона вернуть фоновый сторож чата сотруднику.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // If the container can't be obtained, runCatching turns the failure into a silent return.
        val authStore = runCatching { WeltalioApp.container.authStore }.getOrNull() ?: return
        if (!authStore.isAuthenticated.value) return
        if (!ChatNotifyPrefs.backgroundEnabled(context)) return

        ChatWatchService.start(context)
    }
}
