/*
 * A lighting mode entry read by Gson from JSON fields such as model_value and bgcolor, extending
 * CtrlInfoBean with names, background color, color list, direction and sort position. Color
 * strings are kept as given and turned into ints through CommonUtil only when read; the boolean
 * constructor builds placeholder instances.
 */
package com.teltavo.ble.coolmotor.entity;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.teltavo.ble.coolmotor.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModelEntity extends CtrlInfoBean implements Serializable {


    @SerializedName("model_value")
    private int model;
    private int index;
    @SerializedName("model_name_zh")
    private String modelNameZh = "";
    @SerializedName("model_name_en")
    private String modelNameEn = "";
    @SerializedName("bgcolor")
    private String bgColor;
    private List<String> colors;
    private boolean isPlaceholder = false;
    @SerializedName("direct")
    private int direction = 2;//顺序方向
    private int sortIndex = 0;
    public boolean topMark = false;


    /**
     * Leaves defaults such as direction 2 and empty names in place, so fields missing from the
     * JSON keep them.
     */
    public ModelEntity() {

    }


    public ModelEntity(boolean isPlaceholder) {
        this.isPlaceholder = isPlaceholder;
    }


    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    public String getModelNameEn() {
        return modelNameEn;
    }

    public String getModelNameZh() {
        return modelNameZh;
    }

    /**
     * Both this and getModelName return the Chinese name; the English name is only reached through
     * getModelNameEn.
     */
    public String getModelLocalName() {
        return getModelNameZh();
    }

    public String getModelName() {
        return modelNameZh;
    }


    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getDirection() {
        return direction;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }


    public int getBgColorInt() {
        // An unset or empty bgcolor falls back to black instead of being parsed.
        if (TextUtils.isEmpty(bgColor)) {
            return Color.BLACK;
        } else {
            return CommonUtil.INSTANCE.getModelColor(bgColor);

        }
    }


    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public List<Integer> getColors() {
        // Converts every color string on each call into a new list in the same order, leaving the
        // stored strings unchanged.
        List<Integer> colorsInt = new ArrayList<>();
        for (String s : colors) {
            int modelColor = CommonUtil.INSTANCE.getModelColor(s);
            colorsInt.add(modelColor);
        }
        return colorsInt;
    }

    public int getIndex() {
        return index;
    }


}
