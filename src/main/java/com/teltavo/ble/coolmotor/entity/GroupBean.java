/*
 * A named group of lights exposing the same key and device-list access as DeviceBean, falling back
 * to its name as key and to an empty list when those are unset.
 */
package com.teltavo.ble.coolmotor.entity;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.ArrayList;
import java.util.List;

public class GroupBean extends BaseExpandNode implements IControl {

    @Override
    public List<BaseNode> getChildNode() {
        return null;
    }

    private String key;
    private String name = "groupName";
    private List<DeviceBean> deviceList;

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceList(List<DeviceBean> deviceList) {
        this.deviceList = deviceList;
    }

    @Override
    public String getKey() {
        // Without an explicit key the name is used, so two unkeyed groups with the same name give
        // the same key.
        return key == null ? name : key;
    }

    @Override
    public List<DeviceBean> getDeviceList() {
        return deviceList != null ? deviceList : new ArrayList<>();
    }


}
