/*
 * Asks for a name in a dialog and passes the entered text to a callback when the sure button is
 * pressed. The hint and starting text can be set before or after the layout exists. Setters store
 * the value and write it to the field if it is present, and initAfter applies the stored values.
 * Closing always hides the keyboard and clears the field.
 */
package com.teltavo.ble.coolmotor.ui.dlg

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseDialog

class InputNameDialog(context: Context) : BaseDialog(context) {
    private var content: CharSequence? = null
    private var hint: CharSequence? = null
    private var dialogTitle: CharSequence? = null
    private var maxByteSize = 30
    /**
     * When true, an empty field blocks confirming; when false, an empty string can reach the
     * listener.
     */
    private var needCheckEmpty = true

    /**
     * Reapplies the hint and content stored by setters that were called before the layout was
     * ready.
     */
    override fun initAfter() {
        if (hint != null) {
            findViewById<EditText>(R.id.edtName).hint = hint
        }
        if (content != null) {
            findViewById<EditText>(R.id.edtName).text =
                Editable.Factory.getInstance().newEditable(content)
        }
        ClickUtils.applySingleDebouncing(
            arrayOf(findViewById<Button>(R.id.btnCancel)),
            {
                when (it.id) {
                    R.id.btnCancel -> dismiss()
                }
            }
        )

    }

    fun setDialogTitle(title: CharSequence): InputNameDialog {
        dialogTitle = title
        return this
    }

    fun setHint(hint: CharSequence): InputNameDialog {
        this.hint = hint
        findViewById<EditText>(R.id.edtName)?.hint = hint
        return this
    }

    fun setNeedCheckEmpty(needCheckEmpty: Boolean) {
        this.needCheckEmpty = needCheckEmpty
    }

    /**
     * Moves the cursor to the end of the text when content is non-null.
     */
    fun setContent(content: String?): InputNameDialog {
        this.content = content
        findViewById<EditText>(R.id.edtName)?.let {
            it.text = Editable.Factory.getInstance().newEditable(this.content)
            this.content?.let { content ->
                it.setSelection(content.length)
            }
        }
        return this
    }

    fun onConfirmBack(listener: (name: String) -> Unit): InputNameDialog {
        ClickUtils.applyGlobalDebouncing(
            (findViewById<View?>(R.id.btnSure))
        ) {
            // Shows a toast and keeps the dialog open instead of calling the listener.
            if (needCheckEmpty && TextUtils.isEmpty(findViewById<EditText>(R.id.edtName).text)) {
                ToastUtils.showShort(context.resources.getText(R.string.inputName))
                return@applyGlobalDebouncing
            }
            val content = findViewById<EditText>(R.id.edtName).text.toString()
            listener.invoke(content)
            dismiss()
        }
        return this
    }

    override fun initLayout(): Int {
        return R.layout.dialog_input_name
    }

    fun showDialog(): InputNameDialog {
        super.show()
        return this
    }

    /**
     * Clears the field so text from this session is not shown if the dialog is shown again.
     */
    override fun dismiss() {
        KeyboardUtils.hideSoftInput(findViewById<View>(R.id.edtName))
        findViewById<EditText>(R.id.edtName).text.clear()
        super.dismiss()
    }
}
