package com.evnozo.focustime

import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app's host for a run from the command line (see README): launches MainActivity through
 * Robolectric, starts TimerService whenever the app asks for it, as Android would, taps the views
 * named in -Dtaps one a second, and prints what a user sees once a second for -Dseconds.
 * It asserts nothing; its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<TimerService>? = null

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val taps = System.getProperty("taps", "").split(",").filter { it.isNotBlank() }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val start = System.currentTimeMillis()
        for (step in 0 until 10 * Integer.getInteger("seconds", 10)) {
            if (step % 10 == 9) taps.getOrNull(step / 10)?.let {
                activity.findViewById<View>(app.resources.getIdentifier(it, "id", app.packageName)).performClick()
            }
            startRequestedServices()
            shadowOf(Looper.getMainLooper()).idle()
            if (step % 10 == 4) {
                val screen = activity.findViewById<View>(R.id.activity_main).background as? ColorDrawable
                println(
                    "timer=" + activity.findViewById<TextView>(R.id.timerTextView).text +
                        " button=" + activity.findViewById<TextView>(R.id.button).text +
                        " background=" + (screen?.let { "#%08X".format(it.color) } ?: "theme") +
                        " notification=" + notifications.allNotifications.lastOrNull()
                            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)
                )
            }
            Thread.sleep(maxOf(0, start + (step + 1) * 100 - System.currentTimeMillis()))
        }
        TimerService.CURRENT_TIMER_SERVICE?.stopTimerService()
    }

    /** A new instance when none runs or the last one stopped itself, then its onStartCommand. */
    private fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            service = (running ?: Robolectric.buildService(TimerService::class.java, intent).create())
                .startCommand(0, 1)
        }
    }
}
