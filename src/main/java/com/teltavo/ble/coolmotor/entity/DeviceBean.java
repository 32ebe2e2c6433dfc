/*
 * A single light in the expandable device list, keyed by its MAC address; it implements the same
 * getKey and getDeviceList pair as GroupBean, presenting itself as a one-element device list.
 */
package com.teltavo.ble.coolmotor.entity;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class DeviceBean extends BaseExpandNode implements IControl {
    @Override
    public List<BaseNode> getChildNode() {
        return null;
    }

    /**
     * Defaults to 2, while lightModel stays 0 because no setter changes it.
     */
    private int model = 2;
    private int lightModel = 0;
    private String mac;
    private String name;
    public boolean check = false;

    public void setModel(int model) {
        this.model = model;
    }

    public int getModel() {
        return model;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getLightModel() {
        return lightModel;
    }

    @Override
    public List<DeviceBean> getDeviceList() {
        // Builds a fresh list on each call, so adding to or clearing the result leaves this device
        // untouched.
        List<DeviceBean> list = new ArrayList<>();
        list.add(this);
        return list;
    }

    @Override
    public String getKey() {
        return mac;
    }



    @Override
    public String toString() {
        return "DeviceBean{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", model=" + model +
                '}';
    }

}
