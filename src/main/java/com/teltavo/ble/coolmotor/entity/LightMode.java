/*
 * Source-only parameter annotation holding the two light mode codes: 0 for networked lights and 1
 * for a single light.
 */
package com.teltavo.ble.coolmotor.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface LightMode {

    /**
     * 组网灯模式
     */
    int M = 0;

    /**
     * 单灯模式
     */
    int S = 1;
}
