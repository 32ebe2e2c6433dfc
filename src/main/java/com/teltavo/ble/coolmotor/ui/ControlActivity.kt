/*
 * Runs the light control screen: a four-tab layout of fragments, a top bar with home, settings and
 * power buttons, and the Bluetooth connection to the chosen device. On start it builds the tabs,
 * wires debounced buttons and then connects, either to the group passed in the intent or to the
 * last saved control. The power state lives in the shared companion field mOnOff, which the switch
 * button, the connect callback and the bus handlers read or write. Every power change, and leaving
 * any tab other than the first, pushes the current control bean through ControlUtil.
 */
package com.teltavo.ble.coolmotor.ui

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import com.blankj.utilcode.util.ClickUtils
import com.google.android.material.tabs.TabLayout
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseActivity
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.ConnectEvent
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.entity.IControl
import com.teltavo.ble.coolmotor.entity.ReConnectEvent
import com.teltavo.ble.coolmotor.mvp.i.IEmtpy
import com.teltavo.ble.coolmotor.mvp.p.EmptyPresenter
import com.teltavo.ble.coolmotor.ui.event.MyConnectEvent
import com.teltavo.ble.coolmotor.ui.fragment.ColorFragment
import com.teltavo.ble.coolmotor.ui.fragment.ModelFragment
import com.teltavo.ble.coolmotor.ui.fragment.MusicFragment
import com.teltavo.ble.coolmotor.ui.fragment.RecordFragment
import com.teltavo.ble.coolmotor.ui.pop.PopLog
import com.teltavo.ble.coolmotor.ui.pop.PopSetting
import com.teltavo.ble.coolmotor.ui.widget.tablayout.ChenTabItemView
import com.teltavo.ble.coolmotor.ui.widget.tablayout.ChenTabLayout
import com.teltavo.ble.coolmotor.util.CommonUtil
import com.squareup.otto.Subscribe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class ControlActivity : BaseActivity<IEmtpy, EmptyPresenter>(),IEmtpy{

    override fun initPresenter(): EmptyPresenter {
        return EmptyPresenter()
    }

    override fun isGetOnBus(): Boolean {
        return true
    }

    private var mPopLog: PopLog?=null
    private var mPopSetting: PopSetting?=null


    private val compositeDisposable=CompositeDisposable()

    /**
     * Kept in the companion, so the value is shared by every instance of this activity and
     * outlives a single screen within the same process.
     */
    companion object {
        // 1 = on, 0 = off
        var mOnOff:Int=1
    }


    override fun initLayoutAfter(savedInstanceState: Bundle?) {

        initTab(savedInstanceState)

        // The three buttons share one debounced listener, so rapid repeated taps on any of them
        // are dropped rather than sending repeated commands.
        ClickUtils.applyGlobalDebouncing(
            arrayOf<ImageView>(
                findViewById(R.id.imgHome),
                findViewById(R.id.imgSet),
                findViewById(R.id.imgSwitch)
            )
        ) {
            when (it.id) {
                R.id.imgHome -> {
                    finish()
                }
                R.id.imgSet -> {
                    showSettingPop()
                }
                R.id.imgSwitch -> {
                    // Flips the shared state, for example 1 becomes 0. The change is sent at once
                    // with the bean from CommonUtil.getCtlBean(), and then the icon and the
                    // per-device saved state follow.
                    mOnOff = if(mOnOff == 1){
                        0
                    }else{
                        1
                    }
                    CommonUtil.getCtlBean().apply {
                        ControlUtil.getInstance().sendCtl(this)

                        // A toast is shown only when the switch has just turned the lights off.
                        if(mOnOff!= 1){
                            showToast(getString(if(mOnOff== 1) R.string.lights_on else R.string.lights_off ))
                        }
                        findViewById<ImageView>(R.id.imgSwitch).setImageResource(if(mOnOff == 1)R.mipmap.ic_switch_on else R.mipmap.ic_switch)
                        // Saving is skipped when ControlUtil has no current control, although the
                        // command above was still sent.
                        ControlUtil.getInstance().getControl()?.run {
                            CommonUtil.saveOnOff(this,mOnOff == 1)
                        }
                    }
                }
            }

        }

        // Returning true consumes the long press, so holding the settings icon opens the log popup
        // without also triggering the settings click.
        findViewById<ImageView>(R.id.imgSet).setOnLongClickListener {
            showLogPop()
            true
        }

        autoConnect()

    }

    /**
     * A group passed in the intent wins. Otherwise the last saved control is used, and when there
     * is none no connection is attempted.
     */
    fun autoConnect(){
        if (intent.hasExtra("group")){
            connect(intent.getSerializableExtra("group") as GroupBean)
        }else{
            CommonUtil.getLastControl()?.run {
                connect(this)
            }
        }
    }




    private fun connect(ctl: IControl) {
        Log.e("TAG", "connect:startConnect " )
        ControlUtil.getInstance().connectControlFinal(ctl, object : ControlUtil.IConnectCallBack {
            // Called per device as its link changes. Each successful connect forces the state to
            // on (1), resends the control bean and redraws the switch icon, while a disconnect
            // does nothing here.
            override fun onConnectState(mac: String, isConnect: Boolean) {
                if (isConnect){
                    showToast(getString(R.string.connect_success))
                    mOnOff = 1
                    CommonUtil.getCtlBean().apply {
                        ControlUtil.getInstance().sendCtl(this)

                        if(mOnOff!= 1){
                            showToast(getString(if(mOnOff== 1) R.string.lights_on else R.string.lights_off ))
                        }
                        findViewById<ImageView>(R.id.imgSwitch).setImageResource(if(mOnOff == 1)R.mipmap.ic_switch_on else R.mipmap.ic_switch)
                        ControlUtil.getInstance().getControl()?.run {
                            CommonUtil.saveOnOff(this,mOnOff == 1)
                        }
                    }
                }
            }

            // Runs once the attempt ends. Any successful address starts authentication, and an
            // empty list reports failure. In both cases mOnOff is then reset from the state saved
            // for ctl, replacing the 1 set in onConnectState. For example, a device saved as off
            // ends at 0, and this method does not redraw the icon itself.
            override fun onComplete(successList: List<String>) {
                if (successList.isNotEmpty()){
                    showToast(getString(R.string.connect_success))

                    ControlUtil.getInstance().startAuthentication()
                }else{
                    showToast(getString(R.string.connect_failure))
                }
                mOnOff = if(CommonUtil.getOnOff(ctl)) 1 else 0
            }
        })
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_control
    }


    private fun initTab(savedInstanceState: Bundle?) {
        // Tab positions follow the order of addition: 0 ColorFragment, 1 ModelFragment, 2
        // MusicFragment, 3 RecordFragment. The listener below relies on these indexes.
        val tabLayout=findViewById<ChenTabLayout>(R.id.tabLayout) .setFragmentLayoutId(R.id.flLayout)
        tabLayout
            .setFragmentTransaction(supportFragmentManager)
            .addTabItem(
                ChenTabItemView(this).initText("Adiust").initRes(R.mipmap.home_tiaojie_normal,R.mipmap.tab_color_1),
                ColorFragment::class.java
            )
            .addTabItem(
                ChenTabItemView(this).initText("Scene").initRes(R.mipmap.ic_tab_model,R.mipmap.ic_tab_model_1),
                ModelFragment::class.java
            )
            .addTabItem(
                ChenTabItemView(this).initText("Music").initRes(R.mipmap.ic_tab_music,R.mipmap.ic_tab_music_1),
                MusicFragment::class.java
            )
            .addTabItem(
                ChenTabItemView(this).initText("Manual").initRes(R.mipmap.ic_tab_record,R.mipmap.ic_tab_record_1),
                RecordFragment::class.java
            )
           .build(savedInstanceState)


        findViewById<ChenTabLayout>(R.id.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

                // Leaving tab 1, 2 or 3 schedules a resend of the current control bean, while
                // leaving tab 0 sends nothing. Leaving the music tab first stops the first
                // MusicFragment found among the attached fragments.
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    if (tab != null) {
                        if (tab.position==2){
                            for (fragment in supportFragmentManager.fragments) {
                                if (fragment is MusicFragment){
                                    fragment.stop()
                                    break
                                }
                            }
                            delayResetWrite()
                            return
                        }
                        if (tab.position==3){
                            delayResetWrite()
                            return
                        }
                        if (tab.position==1){
                            delayResetWrite()
                            return
                        }
                    }
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Selecting any tab but 0 drops one back-stack entry if there is one. A null
                    // tab also passes this check, since null is not equal to 0.
                    if (tab?.position!=0){
                        val backStackEntryCount=supportFragmentManager.backStackEntryCount
                        if (backStackEntryCount>0){
                            supportFragmentManager.popBackStack()
                        }
                    }
                    when(tab?.position){
                        1->{

                        }
                        2->{

                        }
                    }
                }

            })



    }

    private fun delayResetWrite(){
        // intervalRange(0, 1, ...) emits exactly once after 150 ms, on the main thread without
        // holding it up meanwhile. Adding it to compositeDisposable lets onDestroy cancel a
        // pending resend.
        compositeDisposable.add(Observable.intervalRange(0, 1, 150, 150, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
            // The bean is fetched when the timer fires, not when it is scheduled, so changes made
            // during the 150 ms wait are included.
            CommonUtil.getCtlBean().run {
                ControlUtil.getInstance().sendCtl(this)
            }
        })
    }


    private fun showSettingPop(){
        // The popup is built on first use and then reused. Both popups anchor to layoutTop, this
        // one at the right edge.
        if (null==mPopSetting){
            mPopSetting=PopSetting(this)
        }
        mPopSetting?.run {
            val layoutTop: RelativeLayout = findViewById(R.id.layoutTop)
            showAtLocation(layoutTop, Gravity.RIGHT,0,0)

        }
    }
    private fun showLogPop(){
        if (null==mPopLog){
            mPopLog=PopLog(this)
        }
        mPopLog?.run {
            val layoutTop: RelativeLayout = findViewById(R.id.layoutTop)
            showAtLocation(layoutTop, Gravity.TOP,0,0)
        }
    }

    override fun onDestroy() {
        // The Bluetooth controller is torn down before pending resends are disposed, and
        // super.onDestroy() runs last.
        ControlUtil.getInstance().destroy()
        compositeDisposable.dispose()
        super.onDestroy()

    }


    /**
     * Otto picks a handler by its parameter type, so these three same-named methods each receive a
     * different event. Each one moves its work to the UI thread, because Otto calls subscribers on
     * the thread that posted the event.
     */
    @Subscribe
    fun onConnectEvent(event:ConnectEvent){

        runOnUiThread {
            // Only redraws the switch from mOnOff; the event's own contents are not read.
            findViewById<ImageView>(R.id.imgSwitch).setImageResource(if(mOnOff == 1)R.mipmap.ic_switch_on else R.mipmap.ic_switch)
        }

    }
    @Subscribe
    fun onConnectEvent(event:ReConnectEvent){

        runOnUiThread {
            Log.e("TAG", "onConnectEvent: 重连！")
            // A reconnect request repeats the start-up choice of target, so it reconnects to the
            // intent's group or to the last saved control.
            autoConnect()
        }

    }
    @Subscribe
    fun onConnectEvent(event:MyConnectEvent){

        runOnUiThread {
            // Only successful connections are announced; a disconnect event shows nothing.
            if(event.isConnect){
                showToast(getString(R.string.connect_success))
            }
        }

    }


}
