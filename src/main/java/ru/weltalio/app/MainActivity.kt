/*
 * Hosts the single Compose tree. It reads the container that the Application built, collects the
 * theme and the company slug as state, and renders RootView inside the themed layout. A theme
 * change recomposes and updates the status-bar icon contrast. A slug change rebuilds the RootView
 * subtree. A splash overlay sits above the content in the same Box until its callback hides it.
 */
package ru.weltalio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

import ru.weltalio.app.ui.RootView
import ru.weltalio.app.ui.SplashOverlay
import ru.weltalio.app.ui.theme.WeltalioTheme
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.WideScreenScale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: контент рисуется под системными панелями.
        enableEdgeToEdge()
        // WeltalioApp.onCreate assigns container before any activity is created, so this lateinit
        // read is already initialized.
        val container = WeltalioApp.container
        setContent {
            // collectAsState turns the theme flow into Compose state, so each new theme recomposes
            // this block and re-runs the SideEffect below.
            val theme by container.themeStore.current.collectAsState()
            val companySlug by container.tenantStore.companySlug.collectAsState()
            WideScreenScale {
                WeltalioTheme(theme) {
                    // Цвет иконок статус-бара подстраивается под тему при каждой её смене.
                    val view = LocalView.current
                    SideEffect {
                        val controller = WindowCompat.getInsetsController(window, view)
                        // A dark theme sets light-status-bars to false, so the icons are drawn
                        // light; a light theme sets it to true for dark icons.
                        controller.isAppearanceLightStatusBars = !theme.isDark
                    }

                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // Ключ = slug компании: при смене поддерево пересоздаётся и его стейт сбрасывается.
                        key(companySlug) {
                            // Фон палитры под статус-баром, контент — ниже него.
                            Box(
                                modifier = Modifier.fillMaxSize()
                                    .background(Theme.palette.background)
                                    .statusBarsPadding(),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // RootView receives the whole container, so it works with the same
                                // store instances that feed the theme and slug here.
                                RootView(container)
                            }
                        }

                        // Сплэш поверх UI, пока не сообщит о завершении.
                        var showSplash by remember { mutableStateOf(true) }
                        // showSplash is remembered outside key(companySlug), so switching company
                        // does not bring the splash back. Once hidden, it stays hidden for this
                        // composition.
                        if (showSplash) {
                            SplashOverlay(onFinished = { showSplash = false })
                        }
                    }
                }
            }
        }
    }
}
