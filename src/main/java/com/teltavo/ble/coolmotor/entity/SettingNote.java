/*
 * Expandable tree node for the BaseNodeAdapter: getChildNode returns the list set by setChilds,
 * which starts empty, so a row without children has nothing to expand.
 */
package com.teltavo.ble.coolmotor.entity;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the settings popup; type picks its action, and its children are listed under it.
 */
public class SettingNote extends BaseExpandNode {

    private int type;
    private String name;
    private int icon;
    private List<BaseNode> childs = new ArrayList<>();

    /**
     * Rows made from a type alone have a null name and icon 0.
     */
    public SettingNote(int type) {
        this.type = type;
    }

    public SettingNote(int type, String name, int icon) {
        this.type = type;
        this.name = name;
        this.icon = icon;
    }

    /**
     * The list is kept as given, not copied, so later changes to it show up as children.
     */
    public void setChilds(List<BaseNode> childs) {
        this.childs = childs;
    }

    @Override
    public List<BaseNode> getChildNode() {
        return childs;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
