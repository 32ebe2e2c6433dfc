/*
 * Dialog that shows qrc_dialog at 80 by 40 percent of the screen with a background drawable chosen
 * by the caller.
 */
package com.teltavo.ble.coolmotor.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.teltavo.ble.coolmotor.R;

public class QRCDialog extends MyBaseDialog {
    int res_id;

    public int getRes_id() {
        return res_id;
    }

    /**
     * Returns this for chaining; it must run before the first show, because onCreate reads res_id
     * at that point.
     */
    public QRCDialog setRes_id(int res_id) {
        this.res_id = res_id;
        return this;
    }

    public QRCDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrc_dialog);
        setWidthHeightPercent(80, 40);
        View qrcLayout = findViewById(R.id.linearLayout4);
        qrcLayout.setBackgroundResource(res_id);

    }
    

}
