/*
 * Reads the device's current local hour, 0 to 23.
 */
package com.bravitor.app

import java.util.Calendar

fun localHour(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
