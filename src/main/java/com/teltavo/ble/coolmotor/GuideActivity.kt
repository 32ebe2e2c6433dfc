/*
 * Screen that only shows the activity_guide layout, attaching an EmptyPresenter through
 * BaseActivity and doing nothing once the layout is set.
 */
package com.teltavo.ble.coolmotor

import android.os.Bundle
import com.teltavo.ble.coolmotor.base.BaseActivity
import com.teltavo.ble.coolmotor.mvp.i.IEmtpy
import com.teltavo.ble.coolmotor.mvp.p.EmptyPresenter

/**
 * Shows how to use the app.
 */
class GuideActivity : BaseActivity<IEmtpy, EmptyPresenter>(), IEmtpy {

    override fun setLayoutId(): Int = R.layout.activity_guide

    override fun initPresenter(): EmptyPresenter = EmptyPresenter()

    override fun initLayoutAfter(savedInstanceState: Bundle?) {
    }
}
