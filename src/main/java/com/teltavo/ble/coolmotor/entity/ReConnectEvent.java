/*
 * Has no fields or methods; only its type carries meaning.
 */
package com.teltavo.ble.coolmotor.entity;

public class ReConnectEvent {
}
