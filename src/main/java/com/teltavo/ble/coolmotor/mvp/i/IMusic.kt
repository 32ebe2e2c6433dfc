/*
 * View contract that receives the music list the presenter loads.
 */
package com.teltavo.ble.coolmotor.mvp.i

import com.teltavo.ble.coolmotor.base.BaseView
import com.teltavo.ble.coolmotor.entity.MusicEntity

interface IMusic : BaseView {
    fun onMusicList(list: List<MusicEntity>)
}
