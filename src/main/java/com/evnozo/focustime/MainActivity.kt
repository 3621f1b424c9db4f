/*
 * Shows a one-minute countdown kept by TimerService and lets the user stop or restart it and
 * switch between light and dark colours. onCreate starts the service. A background Timer then
 * polls the service's currentTime every 100 ms and posts the two-digit label to the text view on
 * the UI thread. The start/stop button and the theme button each keep their mode by replacing
 * their own click listener on every click, so the listener installed last decides what the next
 * click does. Both buttons begin in state 0, which matches a timer that onCreate has just started.
 */
package com.evnozo.focustime

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity() {
    /**
     * One polling timer per activity instance; it is cancelled in onDestroy, and a cancelled Timer
     * cannot be scheduled again.
     */
    private val timer = Timer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on while the countdown runs; the stop listener clears this flag and the
        // start listener sets it again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        val intent = Intent(this, TimerService::class.java)
        startService(intent)
        val startStopButton = findViewById<Button>(R.id.button)
        // State 0 because the service was just started, so the first click stops it.
        switchStartStop(startStopButton, 0)

        val delay: Long = 0
        // Polls ten times a second, so the label changes within 100 ms of the service's one-second
        // tick.
        val period: Long = 100
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread; before any service instance exists it shows 60, the
                // service's reset value.
                updateViews(TimerService.CURRENT_TIMER_SERVICE?.currentTime ?: 60)
            }
        }, delay, period)

        val imageButton = findViewById<ImageButton>(R.id.imageButton)
        switchTheme(imageButton, 0)
    }

    override fun onDestroy() {
        // Stops the poll, so a closed or recreated screen leaves no thread behind.
        timer.cancel()
        super.onDestroy()
    }

    private fun updateTimerTextView(time: Int) {
        // The poll runs off the UI thread, so the view update is posted to it.
        runOnUiThread {
            findViewById<TextView>(R.id.timerTextView).text = TimeLabel(time).toString()
        }
    }

    private fun updateViews(time: Int) {
        updateTimerTextView(time)
    }

    // state 0: the next click stops the timer; otherwise the next click starts it
    private fun switchStartStop(button: Button, state: Int) {
        if (state == 0) {
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    // Stopping resets the service's count to 60 before the service stops, so the
                    // poll keeps showing 60 afterwards.
                    TimerService.CURRENT_TIMER_SERVICE?.stopTimerService()
                    button.text = getString(R.string.start)
                    button.setTextColor(
                        button.resources.getColor(
                            R.color.colorStartLight,
                            null
                        )
                    )
                    // Installs the opposite listener, so the next click starts the timer again.
                    switchStartStop(button, 1)
                }
            })
        } else {
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    val intent = Intent(this@MainActivity, TimerService::class.java)
                    // A new start command makes the service restart its countdown from 60 in
                    // onStartCommand.
                    startService(intent)
                    button.text = getString(R.string.stop)
                    button.setTextColor(
                        button.resources.getColor(
                            R.color.colorStopLight,
                            null
                        )
                    )
                    switchStartStop(button, 0)
                }
            })
        }
    }

    // state 0: the next click switches to the dark colours; otherwise to the light ones
    private fun switchTheme(imageButton: ImageButton, state: Int) {
        if (state == 0) {
            imageButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    findViewById<ConstraintLayout>(R.id.activity_main)
                        .setBackgroundResource(R.color.background_material_dark)
                    findViewById<Button>(R.id.button)
                        .setBackgroundResource(R.color.button_material_dark)
                    // Swaps in the listener that returns to the light colours on the next click.
                    switchTheme(imageButton, 1)
                }
            })
        } else {
            imageButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    findViewById<ConstraintLayout>(R.id.activity_main)
                        .setBackgroundResource(R.color.background_material_light)
                    findViewById<Button>(R.id.button)
                        .setBackgroundResource(R.color.button_material_light)
                    switchTheme(imageButton, 0)
                }
            })
        }
    }
}
