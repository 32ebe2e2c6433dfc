/*
 * Holds the control settings for a light: power state, transition time, lightness, strobe value, a
 * save flag and a color, with setVolume deriving lightness and strobe together from one fraction.
 */
package com.teltavo.ble.coolmotor.entity;

import android.util.Log;

public class CtrlInfoBean {

    private int onOff = 1;
    private int transitionTime = 1;
    private int lightness = 255;//亮度值 0~255
    private int strokes = 255;//频闪值 0~255
    private boolean isSave = false;
    private int color;

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public int getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(int transitionTime) {
        this.transitionTime = transitionTime;
    }

    public int getLightness() {
        return lightness;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public int getStrokes() {
        return strokes;
    }

    public void setStrokes(int strokes) {
        this.strokes = strokes;
    }

    public boolean isSave() {
        return isSave;
    }

    /**
     * Gives the save flag as 1 or 0 for numeric use.
     */
    public int getSaveTag() {
        return isSave ? 1 : 0;
    }

    public void setSave(boolean save) {
        isSave = save;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setVolume(double volume) {
        // Scales the fraction to 0..255 by truncation, e.g. 0.5 gives 127; a result of 0 is raised
        // to 1 so this method never leaves lightness at 0.
        int li = (int) (volume * 255);
        if(li==0)li=1;

        int st;
        // Strobe is picked by lightness band, e.g. 127 lies in 80..149 and gives 30; a volume
        // above 1 pushes lightness past 255, which takes the final branch and sets strobe to 0.
        if (li < 40) {
            st = 5;
        } else if (li < 80) {
            st = 7;
        } else if (li < 150) {
            st = 30;

        } else if (li < 200) {
            st = 35;
        } else if (li < 230) {
            st = 40;
        } else if (li <= 255) {
            st = 48;
        }else{
            st = 0;
        }
        lightness = li;
        strokes = st;
        Log.e("setVolume", "lightness=" + lightness);
    }

    @Override
    public String toString() {
        return "CtrlInfoBean{" +
                "onOff=" + onOff +
                ", transitionTime=" + transitionTime +
                ", lightness=" + lightness +
                ", strokes=" + strokes +
                ", isSave=" + isSave +
                ", color=" + color +
                '}';
    }

}
