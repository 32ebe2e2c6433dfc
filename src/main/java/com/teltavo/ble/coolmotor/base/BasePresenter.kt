/*
 * Stores the view passed to attachView; detachView leaves it untouched.
 */
package com.teltavo.ble.coolmotor.base

abstract class BasePresenter<V : BaseView> {

    lateinit var mView: V

    fun attachView(view: V) {
        mView = view
    }

    fun detachView() {

    }
}
