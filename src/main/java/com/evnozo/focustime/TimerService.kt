/*
 * Runs a repeating one-minute countdown as a foreground service, shows it in a notification and
 * beeps each time the count reaches zero. onStartCommand creates the notification channel and
 * publishes this instance in CURRENT_TIMER_SERVICE so the activity can read and stop it. It then
 * enters the foreground and restarts the countdown. A java.util.Timer thread decrements
 * currentTime once a second and refreshes the notification through one shared builder. On reaching
 * zero it beeps and resets to 60, then broadcasts the value. stopTimerService cancels the timer,
 * resets the count and stops the service.
 */
package com.evnozo.focustime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Log
import java.util.Timer
import java.util.TimerTask

class TimerService : Service() {
    private var timer: Timer? = null
    @Volatile
    var currentTime: Int = 60

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun startTimer() {
        // Cancels any previous timer first, so repeated start commands do not leave two countdowns
        // running; this also resets the count to 60.
        stopTimer()
        timer = Timer()
        // The first tick fires at once and turns 60 into 59, so zero is reached on the 60th tick,
        // about 59 seconds after start. The notification shows "00" before the reset.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                currentTime--
                notificationManager?.notify(
                    NOTIFICATION_ID,
                    buildNotification(TimeLabel(currentTime).toString())
                )
                if (currentTime <= 0) {
                    // play sound
                    playBeepSound()
                    // reset time
                    initCurrentTime()
                }
                // broadcast
                broadcastCurrentTime()
            }
        }, 0, 1000)
    }

    private fun stopTimer() {
        // A cancelled Timer cannot be reused, so startTimer always builds a new one.
        timer?.cancel()
        initCurrentTime()
    }

    fun stopTimerService() {
        stopTimer()
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        CURRENT_TIMER_SERVICE = this
        // On Android O and later the channel must exist before this notification is posted, so
        // createNotificationChannel runs first.
        startForeground(NOTIFICATION_ID, buildNotification("Please Set the Time!"))
        startTimer()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Built once and reused; each buildNotification call overwrites only the content text.
     */
    private val notificationBuilder: NotificationCompat.Builder by lazy {
        val display = Intent(this, MainActivity::class.java)
        // Used as the full-screen intent, so the notification opens MainActivity.
        val resultDisplay = PendingIntent.getActivity(this, 0, display, 0)
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setWhen(System.currentTimeMillis())
            .setContentTitle("Timer")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(resultDisplay, true)
    }

    private val notificationManager: NotificationManager? by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    }


    private fun buildNotification(notificationText: String): Notification {
        return notificationBuilder
            .setContentText(notificationText)
            .build()
    }

    private fun playBeepSound() {
        // The beep sleeps for about 400 ms, so it runs on its own thread instead of holding up the
        // timer thread.
        val thread = Thread(Runnable { beep(ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)) })
        thread.start()
    }

    private fun beep(toneGenerator: ToneGenerator) {
        try {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100)
            Thread.sleep(300)
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100)
            // Waits out the second 100 ms tone before the generator is released in finally.
            Thread.sleep(100)
        } catch (e: Exception) {
            Log.e("ToneGenerator.beep", e.message)
        } finally {
            // Released on every path, including after an exception, so each beep frees the
            // generator it created.
            toneGenerator.release()
        }
    }

    private fun broadcastCurrentTime() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("currentTime", currentTime)
        sendBroadcast(intent)
    }

    private fun initCurrentTime() {
        currentTime = 60
    }

    companion object {
        var CURRENT_TIMER_SERVICE: TimerService? = null

        private const val CHANNEL_ID = "MinuteBeeperChannelID"
        private const val NOTIFICATION_ID = 1
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.description = descriptionText
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }
}
