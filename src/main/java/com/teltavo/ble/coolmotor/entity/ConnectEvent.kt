package com.teltavo.ble.coolmotor.entity

/**
 * 连接状态改变的事件
 */
class ConnectEvent {
}
