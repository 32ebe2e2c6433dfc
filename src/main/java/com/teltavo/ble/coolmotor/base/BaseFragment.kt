/*
 * Base fragment that ties a presenter to its view. onCreateView inflates the subclass layout and,
 * if isGetOnBus allows, registers on the event bus. onActivityCreated builds the shared alert
 * dialog, creates and attaches the presenter, then calls initLayoutAfter. The info, error, success
 * and wrong messages all reuse that one dialog, swapping its icon and text, and close any loading
 * dialog first. onDestroy detaches the presenter and unregisters from the bus.
 */
package com.teltavo.ble.coolmotor.base

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.ReConnectEvent
import com.teltavo.ble.coolmotor.ui.widget.LoadingDialog
import com.teltavo.ble.coolmotor.util.BusProvider

abstract class BaseFragment<V : BaseView, P : BasePresenter<V>> : Fragment(), BaseView {

    /**
     * Assigned in onActivityCreated; onDestroy reads it, so that step must have run before the
     * fragment is destroyed.
     */
    protected lateinit var mPresenter: P
    /**
     * Built by initDialog and reused by showInfo, showErr, showSuccess and showWrong, each of
     * which replaces its icon and message.
     */
    protected lateinit var mDialog: AlertDialog
    /**
     * Becomes true only after the presenter is attached, just before initLayoutAfter runs.
     */
    protected var isInit: Boolean = false
    private lateinit var mView: View
    var toast: Toast? = null
    private var loadingDialog: LoadingDialog? = null

    private fun initDialog() {
        context?.let {
            // The dialog can't be cancelled by back or an outside tap, and the positive button
            // only closes it; the empty message is replaced before each show.
            mDialog = AlertDialog.Builder(it).setTitle(getString(R.string.common_dlg_title))
                .setMessage("").setPositiveButton(getString(R.string.ok), null).setCancelable(false).create()
        }
    }


    private fun showDialog() {
        // Any loading dialog is dismissed first so it doesn't stay over the message.
        hideProgress()
        if (!mDialog.isShowing) {
            mDialog.show()
        }
    }

    protected fun hideDialog() {
        if (mDialog.isShowing) {
            mDialog.dismiss()
        }
    }

    /**
     * 显示页面，未添加时先添加
     */
    fun showFragment(showFragment: Fragment, containerId: Int, tag: String) {
        val transaction = childFragmentManager.beginTransaction()
        if (showFragment.isAdded)
            transaction.show(showFragment)
        else
            transaction.add(containerId, showFragment, tag)
        transaction.commit()
    }

    /**
     * 隐藏页面
     */
    fun hideFragment(hideFragment: Fragment?) {
        val transaction = childFragmentManager.beginTransaction()
        hideFragment?: return
        if (hideFragment.isAdded)
            transaction.hide(hideFragment)
        // When the fragment isn't added, this commits an empty transaction.
        transaction.commit()
    }

    //设置布局id
    abstract fun setLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(setLayoutId(), container, false)
        // The same isGetOnBus check guards unregister in onDestroy, so registration and
        // unregistration stay paired.
        if (isGetOnBus()) BusProvider.getBus().register(this)
        return mView
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.detachView()
        if (isGetOnBus()) BusProvider.getBus().unregister(this)
    }

    /**
     * 初始化P层
     */
    abstract fun initPresenter(): P

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initDialog()
        mPresenter = initPresenter()
        // This cast is unchecked, so each subclass must itself implement V.
        mPresenter.attachView(this as V)
        isInit = true
        initLayoutAfter(savedInstanceState)
    }

    override fun mContext(): Context {
        return context!!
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
        // Cancelling the previous toast makes a rapid new message replace the old one instead of
        // queueing behind it.
        toast?.cancel()
        toast = Toast.makeText(mContext(), msg, Toast.LENGTH_SHORT)
        toast?.show()
    }

    /**
     * 初始化数据 view 存在
     */
    abstract fun initLayoutAfter(savedInstanceState: Bundle?)


    /**
     * Subclasses override this to return true if they need bus events.
     */
    protected open fun isGetOnBus(): Boolean {
        return false
    }

    /**
     * 加载中
     *
     * @param msg 提示文字
     */
    override fun showProgress(msg: String) {
        // The loading dialog is created on first use; if context is null here, nothing is shown
        // and the field stays null.
        if (loadingDialog == null) {
            context?.let {
                loadingDialog = LoadingDialog(it)
                loadingDialog!!.show()
            }

            loadingDialog?.setTxtInfo(msg)
        } else {
            // Reuses the existing dialog, showing it again if it was hidden, then updates its
            // text.
            if (loadingDialog != null) {
                if (!loadingDialog!!.isShowing) loadingDialog!!.show()
                loadingDialog!!.setTxtInfo(msg)
            }
        }
    }

    override fun hideProgress() {
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }
    }

    /**
     * The checks run in order: with no connected control, it shows a toast, posts ReConnectEvent
     * and stops; otherwise it warns only when the lights are not on, and does nothing if both
     * checks pass.
     */
    open fun checkStatus() {
        if (!ControlUtil.instance.hasConnectedControl()) {
            val msg = getString(R.string.device_not_connect)
            showToast(msg)
            BusProvider.getBus().post(ReConnectEvent())
            return
        }

        // Any value other than 1, for example 0, counts as off and shows the lights-off toast.
        if (ControlUtil.instance.getOnOff()!=1){
            val msg = getString(R.string.lights_off)
            showToast(msg)
            return
        }
    }
}
