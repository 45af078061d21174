/*
 * Creates the app-wide container at process start, after SharedStatsStore.init, and exposes it
 * read-only through the companion.
 */
package ru.weltalio.app

import android.app.Application

import ru.weltalio.app.core.store.SharedStatsStore

class WeltalioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SharedStatsStore.init(this)
        container = AppContainer(this)
    }

    companion object {
        lateinit var container: AppContainer
            private set
    }
}
