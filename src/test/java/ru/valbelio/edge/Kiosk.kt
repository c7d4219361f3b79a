package ru.valbelio.edge

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.valbelio.edge.runtime.EdgeRuntimeController

/** Test helpers: launch the kiosk, let simulated time pass, read what its screen shows. */
internal object Kiosk {
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Advances the main looper 100 ms at a time while the runtime works on its own thread. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
            Thread.sleep(20)
            idle(100)
        }
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun awaitRuntime(state: String) = idleUntil { EdgeRuntimeController.status().state == state }

    /** Stops the runtime and waits until its start may be submitted again. */
    fun stopRuntime() {
        EdgeRuntimeController.stop()
        val submitted = EdgeRuntimeController::class.java.getDeclaredField("startSubmitted")
            .apply { isAccessible = true }.get(null) as AtomicBoolean
        idleUntil { !submitted.get() }
    }

    fun visibleSurface(activity: Activity): String = mapOf(
        R.id.startup_surface to "startup",
        R.id.native_status_surface to "operator",
        R.id.pos_browser_container to "POS",
    ).entries.single { activity.findViewById<View>(it.key).visibility == View.VISIBLE }.value

    /** Each row of a status or diagnostic list as "label: value". */
    fun rows(activity: Activity, listId: Int): List<String> {
        val list = activity.findViewById<ViewGroup>(listId)
        return (0 until list.childCount).map { index ->
            val row = list.getChildAt(index) as ViewGroup
            "${(row.getChildAt(0) as TextView).text}: ${(row.getChildAt(1) as TextView).text}"
        }
    }
}
