/*
 * A setting entry that adds a total count and a connected count to SettingNote, passing its type,
 * name and icon arguments straight to the parent constructors.
 */
package com.teltavo.ble.coolmotor.entity;

public class SettingAllDevNote extends SettingNote {

    private int allCount;
    private int connectCount;

    public SettingAllDevNote(int type) {
        super(type);
    }

    public SettingAllDevNote(int type, String name, int icon) {
        super(type, name, icon);
    }

    public int getAllCount() {
        return allCount;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }
}
