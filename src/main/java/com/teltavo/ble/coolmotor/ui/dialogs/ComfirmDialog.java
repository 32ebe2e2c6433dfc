/*
 * A dialog showing comfirm_dialog_layout, relying on MyBaseDialog for the custom style and the
 * stored window gravity.
 */
package com.teltavo.ble.coolmotor.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;

import com.teltavo.ble.coolmotor.R;

public class ComfirmDialog extends MyBaseDialog {


    public ComfirmDialog(Activity activity) {
        super(activity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comfirm_dialog_layout);
    }
}
