/*
 * onCreate sets the layout, builds one shared message dialog, creates and attaches the presenter,
 * registers on the bus when asked, and only then calls initLayoutAfter; onDestroy detaches the
 * presenter and unregisters from the bus. showInfo, showErr, showSuccess and showWrong all reuse
 * that one dialog, changing only its icon and message, and close the loading dialog before showing
 * it.
 */
package com.teltavo.ble.coolmotor.base

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.ui.widget.LoadingDialog
import com.teltavo.ble.coolmotor.util.BusProvider

/**
 * The activity twin of BaseFragment: layout, presenter, message and loading dialogs, and the bus
 * for subclasses whose isGetOnBus returns true.
 */
abstract class BaseActivity<V : BaseView, P : BasePresenter<V>> : AppCompatActivity(), BaseView {

    protected lateinit var mPresenter: P
    protected lateinit var mDialog: AlertDialog
    var toast: Toast? = null
    private var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        // Not cancelable, so only the OK button closes it; each show call fills in the message.
        mDialog = AlertDialog.Builder(this).setTitle(getString(R.string.common_dlg_title))
            .setMessage("").setPositiveButton(getString(R.string.ok), null).setCancelable(false).create()
        mPresenter = initPresenter()
        // The cast is unchecked, so a subclass must itself implement V, as GuideActivity does with
        // IEmtpy.
        mPresenter.attachView(this as V)
        if (isGetOnBus()) BusProvider.getBus().register(this)
        // Called last, so subclasses can already use mPresenter and mDialog here.
        initLayoutAfter(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.detachView()
        // isGetOnBus must answer as it did in onCreate so that register and unregister pair up.
        if (isGetOnBus()) BusProvider.getBus().unregister(this)
    }

    //设置布局id
    abstract fun setLayoutId(): Int

    abstract fun initPresenter(): P

    abstract fun initLayoutAfter(savedInstanceState: Bundle?)

    /**
     * Override to return true to receive bus events.
     */
    protected open fun isGetOnBus(): Boolean {
        return false
    }

    private fun showDialog() {
        hideProgress()
        if (!mDialog.isShowing) {
            mDialog.show()
        }
    }

    override fun mContext(): Context {
        return this
    }

    override fun showInfo(msg: String) {
        mDialog.setIcon(R.mipmap.ic_wrong)
        mDialog.setMessage(msg)
        showDialog()
    }

    override fun showErr(msg: String) {
        mDialog.setIcon(R.mipmap.ic_error)
        mDialog.setMessage(msg)
        showDialog()
    }

    override fun showSuccess(str: String) {
        mDialog.setIcon(R.mipmap.ic_success)
        mDialog.setMessage(str)
        showDialog()
    }

    override fun showWrong(wrong: String) {
        mDialog.setIcon(R.mipmap.ic_wrong_yellow)
        mDialog.setMessage(wrong)
        showDialog()
    }

    override fun showToast(msg: String) {
        // Cancelling the previous toast makes rapid calls replace the message instead of queueing
        // behind it.
        toast?.cancel()
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast?.show()
    }

    override fun showProgress(msg: String) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
        }
        if (!loadingDialog!!.isShowing) loadingDialog!!.show()
        // The text is updated on every call, even when the dialog was already showing.
        loadingDialog!!.setTxtInfo(msg)
    }

    override fun hideProgress() {
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }
    }
}
