/*
 * Extensions that convert a CtrlInfoBean's transitionTime to a speed and back, and that append a
 * space to strings.
 */
package com.teltavo.ble.coolmotor.util

import com.teltavo.ble.coolmotor.entity.CtrlInfoBean

fun CtrlInfoBean.speed(): Int {
    return 100 - transitionTime
}

fun CtrlInfoBean.speed(progress: Int) {
    val transitionTime = 100 - progress
    this.transitionTime = if (transitionTime == 0) 1 else transitionTime
}

fun String.toTime(): String {
    return this + " "
}
