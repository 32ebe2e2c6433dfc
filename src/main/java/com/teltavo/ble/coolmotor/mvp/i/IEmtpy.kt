/*
 * View contract that adds no members to BaseView.
 */
package com.teltavo.ble.coolmotor.mvp.i

import com.teltavo.ble.coolmotor.base.BaseView

interface IEmtpy : BaseView {
}
