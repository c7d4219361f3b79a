package ru.valbelio.edge

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app here (README): Robolectric hosts MainActivity, the runtime comes up, then
 * the visible surface, the status rows and the diagnostics are printed and the screen is saved as
 * target/kiosk-screen.png. Named so that the plain test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class KioskLaunch {
    @Test
    fun launch() {
        val controller = Kiosk.launch()
        val activity = controller.get()
        try {
            Kiosk.awaitRuntime("ready")
            Kiosk.idle(3_000)
            println("Visible surface: ${Kiosk.visibleSurface(activity)}")
            println("Status:")
            Kiosk.rows(activity, R.id.status_list).forEach { println("  $it") }
            println("Diagnostics:")
            Kiosk.rows(activity, R.id.diagnostic_list).forEach { println("  $it") }
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val file = File("target/kiosk-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } finally {
            Kiosk.stopRuntime()
            controller.pause().stop().destroy()
        }
    }
}
