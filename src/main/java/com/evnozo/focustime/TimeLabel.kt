/*
 * Renders a number as text and zero-pads single-character values, so 5 becomes "05" and 60 stays
 * "60".
 */
package com.evnozo.focustime

class TimeLabel(private val timeAmount: Int) {
    private fun timeToLabel(time: Int): String {
        return String.format("%s", fixLength(time.toString()))
    }

    private fun fixLength(digit: String): String {
        return if (digit.length == 1) "0$digit" else digit
    }

    override fun toString(): String {
        return timeToLabel(timeAmount)
    }
}
