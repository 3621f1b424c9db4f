/*
 * Robolectric tests that drive MainActivity and TimerService together. Each test opens the screen
 * or starts the service, using the intent the app queued or one built directly. It then runs the
 * main looper until the shown count, notification, tones or button reach the expected state. The
 * service is shared through the static TimerService.CURRENT_TIMER_SERVICE, which the @After hook
 * stops and clears so no timer carries into the next test. Small helpers read text, window flags
 * and background colors off the activity.
 */
package com.evnozo.focustime

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class FocusTimeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the notification manager, read later for the registered channel and the posted
     * notifications.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun stopService() {
        TimerService.CURRENT_TIMER_SERVICE?.stopTimerService()
        // Clearing the static reference keeps the next test from finding a stopped service through
        // it.
        TimerService.CURRENT_TIMER_SERVICE = null
    }

    private fun openApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Starts TimerService as Android does, by default for the app's latest startService. */
    private fun runService(intent: Intent = shadowOf(app).nextStartedService): TimerService {
        // Fails unless the queued intent names TimerService.
        assertEquals(TimerService::class.java.name, intent.component?.className)
        // Passes flags 0 and startId 1 to onStartCommand.
        return Robolectric.buildService(TimerService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Runs the main looper until the condition holds, for at most three seconds. */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!condition()) {
            // Fails the test instead of hanging when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            // The sleep gives real time to pass for the timer, and idle runs whatever it posted to
            // the main thread, such as screen updates.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The infix and binds tighter than !=, so this masks the flags first and then tests the
     * keep-screen-on bit.
     */
    private fun Activity.keepsScreenOn() = window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

    /**
     * Throws ClassCastException unless the view's background is a ColorDrawable.
     */
    private fun Activity.backgroundColor(id: Int) = (findViewById<View>(id).background as ColorDrawable).color

    @Test
    fun openingShowsTheRegisteredServicesCount() {
        val screen = openApp()
        val activity = screen.get()
        // Before any service runs, the screen shows 60, its button reads Stop, and the screen
        // stays on.
        waitUntil { activity.text(R.id.timerTextView) == "60" }
        assertTrue(activity.keepsScreenOn())
        assertEquals("Stop", activity.text(R.id.button))
        val service = runService()
        // Waits for a real tick and for the screen to show it in TimeLabel format, for example 59
        // as "59".
        waitUntil { service.currentTime < 60 && activity.text(R.id.timerTextView) == TimeLabel(service.currentTime).toString() }
        screen.destroy()
        Thread.sleep(200)
        service.stopTimerService()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Stopping the service would show "60" on a live screen, so the destroyed one must keep
        // its last count.
        assertNotEquals("a destroyed screen polls no more", "60", activity.text(R.id.timerTextView))
    }

    @Test
    fun countdownNotifiesEachCountAndRestartsAfterTwoTonesAtZero() {
        // Clears tones recorded by earlier tests so the count of two below holds.
        ShadowToneGenerator.reset()
        val service = runService(Intent(app, TimerService::class.java))
        // single() fails unless exactly one channel was created.
        val channel = notifications.notificationChannels.single() as NotificationChannel
        assertEquals(app.getString(R.string.channel_name), channel.name)
        assertEquals(app.getString(R.string.channel_description), channel.description)
        // The first foreground notification carries this prompt before any count.
        assertEquals("Please Set the Time!", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        waitUntil { notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT) == "59" }
        // Jumps near zero so the end of the countdown comes within the wait limit.
        service.currentTime = 1
        waitUntil { ShadowToneGenerator.getPlayedTones().size == 2 }
        // The first two broadcasts must carry currentTime 59 and then 60.
        assertEquals(listOf(59, 60), shadowOf(app).broadcastIntents.take(2).map { it.getIntExtra("currentTime", 0) })
        // Android restarts a killed sticky service with no intent.
        val restarted = Robolectric.buildService(TimerService::class.java).create().get()
        restarted.onStartCommand(null, 0, 1)
        waitUntil { restarted.currentTime < 60 }
    }

    @Test
    fun stopAndStartAlternate() {
        val screen = openApp()
        val activity = screen.get()
        val service = runService()
        val button = activity.findViewById<TextView>(R.id.button)
        waitUntil { activity.text(R.id.timerTextView) == "59" }
        button.performClick()
        // Tapping Stop must make the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
        waitUntil { activity.text(R.id.timerTextView) == "60" }
        assertTrue(!activity.keepsScreenOn())
        assertEquals(app.getString(R.string.start), button.text)
        assertEquals(app.getColor(R.color.colorStartLight), button.currentTextColor)
        RuntimeEnvironment.setQualifiers("+land")
        screen.configurationChange()
        // The recreated activity must queue no start.
        assertNull("turning the screen starts no timer", shadowOf(app).nextStartedService)
        assertEquals(app.getString(R.string.start), screen.get().text(R.id.button))
        button.performClick()
        // Runs the start that the Start tap queued.
        runService()
        assertTrue(activity.keepsScreenOn())
        assertEquals(app.getString(R.string.stop), button.text)
        assertEquals(app.getColor(R.color.colorStopLight), button.currentTextColor)
        button.performClick()
        assertEquals(app.getString(R.string.start), button.text)
    }

    @Test
    fun stopFlipsTheButtonWithNoRegisteredService() {
        val activity = openApp().get()
        // No service runs here, yet tapping Stop still flips the button to Start.
        activity.findViewById<View>(R.id.button).performClick()
        assertEquals(app.getString(R.string.start), activity.text(R.id.button))
    }

    @Test
    fun themeButtonAlternatesDarkAndLight() {
        val activity = openApp().get()
        val dark = listOf(R.color.background_material_dark, R.color.button_material_dark)
        val light = listOf(R.color.background_material_light, R.color.button_material_light)
        // Each tap toggles the theme, so three taps give dark, light, dark.
        for (colors in listOf(dark, light, dark)) {
            activity.findViewById<View>(R.id.imageButton).performClick()
            assertEquals(colors.map(app::getColor), listOf(R.id.activity_main, R.id.button).map { activity.backgroundColor(it) })
        }
    }

    @Test
    fun notificationOpensTheScreen() {
        val service = runService(Intent(app, TimerService::class.java))
        // Sending the notification's full-screen intent must queue MainActivity.
        shadowOf(service).lastForegroundNotification.fullScreenIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun timeLabelPadsOneCharacterOnly() {
        assertEquals("05", TimeLabel(5).toString())
        assertEquals("60", TimeLabel(60).toString())
        // Only one-character values are padded, so "-5" already has two characters and stays as it
        // is.
        assertEquals("-5", TimeLabel(-5).toString())
    }
}
