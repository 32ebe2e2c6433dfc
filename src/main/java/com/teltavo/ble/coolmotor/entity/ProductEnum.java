/*
 * Lists product categories, each pairing a display title with device names held in an array from
 * the varargs constructor; every shown entry supplies exactly one name.
 */
package com.teltavo.ble.coolmotor.entity;

public enum ProductEnum {
    Multiple("Multiple  Light", "CM"),
    LEDLightBar("LED Light Bar", "CM-LightBar"),
    LEDHeadlights("LED Headlights", "CM-Headlight"),
    LEDWorkLights("LED Work Lights", "CM-WorkLight"),
    LEDWhipLights("LED Whip Lights", "CM-WhipLight"),
    CarLEDStripLights("Car LED Strip Lights", "CM-StripLight"),
    LEDRockLights("LED Rock Lights", "CM-RockLight");

    String title;
    String[] deviceName;

    ProductEnum(String title, String...deviceName) {
        this.title = title;
        this.deviceName = deviceName;
    }

    public String getTitle() {
        return title;
    }

    public String[] getDeviceName() {
        return deviceName;
    }
}
