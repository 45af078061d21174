package ru.weltalio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The launch: starts the stand-in, opens MainActivity under Robolectric pointed at it, waits for
 * the splash to pass and writes the screen to target/launch.png. With `-Dlaunch.signIn=true` it
 * first signs in as the seeded owner. Run: see README.md.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AppTest() {
    @Test
    fun launch() {
        if (System.getProperty("launch.signIn") == "true") signInAndWait() else waitForText("Войти")
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/launch.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}; stand-in at ${server.baseUrl}")
    }
}
