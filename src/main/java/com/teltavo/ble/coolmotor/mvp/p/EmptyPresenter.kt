/*
 * Presenter bound to IEmtpy views; its only state is a timestamp that starts at zero.
 */
package com.teltavo.ble.coolmotor.mvp.p

import com.teltavo.ble.coolmotor.base.BasePresenter
import com.teltavo.ble.coolmotor.mvp.i.IEmtpy

class EmptyPresenter : BasePresenter<IEmtpy>() {
	private var lastTime: Long = 0
}
