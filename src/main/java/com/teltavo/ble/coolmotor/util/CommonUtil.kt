/*
 * Helpers that store the app's device lists, groups, model lists, control state and colors as Gson
 * JSON in SharedPreferences through SPUtils. Keys for devices, groups, the last control, the
 * current control and the group index end in `suffix`, so each product and Bluetooth mode pair
 * keeps separate data. Model lists, view records, on/off flags and preset colors use keys without
 * it. Each list getter parses a new mutable list from storage, so edits to a returned list last
 * only after the matching save call. The add and del helpers read the whole list, change it and
 * write it all back.
 */
package com.teltavo.ble.coolmotor.util

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.SPUtils
import com.teltavo.ble.coolmotor.base.BaseApplication
import com.teltavo.ble.coolmotor.entity.CtrlInfoBean
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.entity.IControl
import com.teltavo.ble.coolmotor.entity.ModelEntity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Random
import kotlin.math.ceil

object CommonUtil {
    /**
     * 模式列表版本
     */
    const val MODEL_VERSION = 5
    const val intervalTime = 100

    /**
     * 日志列表
     */
    val logList: MutableList<String> = ArrayList()

    /**
     * 用于蓝牙设备取色
     */
    var INTERVAL_TIME_PICK_COLOR = 100
        private set

    /**
     * 音乐拍频的间隔时间
     */
    var INTERVAL_TIME_MUSIC = 80
        private set


    /**
     * 获取随机颜色
     */
    fun getRandomColor(): Int {
        val random = Random()
        var r = 0
        var g = 0
        var b = 0
        // Two passes add two random hex digits to each channel, so each one lands in 0..255 (the
        // maximum is 15*16+15).
        for (i in 0..1) {
            r = r * 16 + random.nextInt(16)
            g = g * 16 + random.nextInt(16)
            b = b * 16 + random.nextInt(16)
        }
        return Color.rgb(r, g, b)
    }


    /**
     * Takes milliseconds, rounded to whole seconds, and gives "mm:ss": 125400 gives "02:05" and
     * 59600 gives "01:00". Minutes above 99 print every digit.
     */
    fun timeParse(duration: Long): String {
        var time = ""
        // Adding 500 rounds to the nearest second before splitting: 9499 becomes 9999, giving
        // minute 0 and second 9, so the result is "00:09".
        val minute: Long = (duration + 500) / 60000
        val seconds: Long = (duration + 500) % 60000
        val second = seconds / 1000
        if (minute < 10) {
            time += "0"
        }
        time += "$minute:"
        if (second < 10) {
            time += "0"
        }
        time += second
        return time
    }


    fun getFromAssets(fileName: String, context: Context): String {
        return try {
            val inputReader = InputStreamReader(context.resources.assets.open(fileName))
            val bufReader = BufferedReader(inputReader)
            var line: String? = null
            var result = ""
            // readLine drops line terminators, so the lines are joined with no newlines between
            // them; any exception gives an empty string.
            while ((bufReader.readLine().also { line = it }) != null) result += line
            bufReader.close()
            result
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getModelList(type: Int): List<ModelEntity> {
        // A missing version reads as 0, which is below MODEL_VERSION, so the first call for a type
        // always loads the defaults.
        val version = SPUtils.getInstance().getInt("model_list_version_$type", 0)
        val strModelList = SPUtils.getInstance().getString("model_list_$type")
        Log.e("TAG", "getModelList: $strModelList")
        return if (MODEL_VERSION <= version && !TextUtils.isEmpty(strModelList)) {
            GsonUtils.fromJson(
                strModelList,
                GsonUtils.getListType(ModelEntity::class.java)
            )
        } else {
            // getDefModelList also saves the list and stamps the version, so later calls read the
            // stored copy.
            getDefModelList(type)
        }
    }

    fun getDefModelList(type: Int): List<ModelEntity> {
        val strJson = ResourceUtils.readAssets2String("model.json")
        val modelList =
            GsonUtils.fromJson<List<ModelEntity>>(strJson, GsonUtils.getListType(ModelEntity::class.java))
        val newList = ArrayList<ModelEntity>()
        for (model in modelList) {
            // Type 1 keeps model numbers of 127 and above and type 0 keeps those below, so 126
            // goes to type 0 and 127 to type 1; any other type gets an empty list, which is still
            // saved with the version.
            if (type == 1 && model.model >= 127) {
                newList.add(model)
            } else if (type == 0 && model.model < 127) {
                newList.add(model)
            }
        }
        // Renumbers sortIndex from 0 in the filtered order, whatever values came from the asset.
        newList.forEachIndexed { index, modelEntity -> modelEntity.sortIndex = index }
        saveModelList(newList, type)
        SPUtils.getInstance().put("model_list_version_$type", MODEL_VERSION)
        Log.e("TAG", "getDefModelList: ${GsonUtils.toJson(newList)}")
        return newList
    }

    fun saveModelList(list: List<ModelEntity>, type: Int) {
        val strModelList = GsonUtils.toJson(list)
        SPUtils.getInstance().put("model_list_$type", strModelList)
    }

    fun progressToLight(progress: Int): Int {
        // Maps progress to a percentage, rounding up: 0 gives ceil(0.39) = 1 and 254 gives 100.
        return ceil((progress + 1) / 255.0 * 100).toInt()
    }

    // 保存、获取设备列表
    fun addDevice(deviceBean: DeviceBean) {
        val devList = getDeviceList().apply {
            add(0, deviceBean)
        }
        saveDeviceList(devList)
    }

    fun delDevice(deviceBean: DeviceBean) {
        val devList = getDeviceList()
        // Only the first device with a matching mac is removed, and the list is rewritten only
        // when one was found.
        devList.find { it.mac == deviceBean.mac }?.let {
            devList.remove(it)
            saveDeviceList(devList)
        }
    }

    fun saveDeviceList(deviceList: List<DeviceBean>) {
        val strDevList = GsonUtils.toJson(deviceList)
        SPUtils.getInstance().put("save_dev_list_$suffix", strDevList)
    }

    fun getDeviceList(): MutableList<DeviceBean> {
        val strDevList = SPUtils.getInstance().getString("save_dev_list_$suffix")
        val devList = ArrayList<DeviceBean>()
        if (!TextUtils.isEmpty(strDevList)) {
            devList.addAll(
                GsonUtils.fromJson(
                    strDevList,
                    GsonUtils.getListType(DeviceBean::class.java)
                )
            )
        }
        return devList
    }

    // 保存、获取组列表
    fun addGroup(groupBean: GroupBean) {
        val groupList = getGroupList().apply {
            add(0, groupBean)
        }
        saveGroupList(groupList)
    }

    fun delGroup(groupBean: GroupBean) {
        val groupList = getGroupList().apply {
            // Unlike delDevice, this matches on key and saves the list even when no group matched.
            find { it.key == groupBean.key }?.let {
                remove(it)
            }
        }
        saveGroupList(groupList)
    }

    fun saveGroupList(groupList: List<GroupBean>) {
        val strDevList = GsonUtils.toJson(groupList)
        SPUtils.getInstance().put("save_group_list_$suffix", strDevList)
    }

    fun getGroupList(): MutableList<GroupBean> {
        val strGroupList = SPUtils.getInstance().getString("save_group_list_$suffix")
        val groupList = ArrayList<GroupBean>()
        if (!TextUtils.isEmpty(strGroupList)) {
            groupList.addAll(GsonUtils.fromJson(strGroupList, GsonUtils.getListType(GroupBean::class.java)))
        }
        return groupList
    }

    // 保存、获取最近操作
    fun saveCtlBean(ctl: CtrlInfoBean) {
        val strBean = GsonUtils.toJson(ctl)
        SPUtils.getInstance().put("ctl_info_$suffix", strBean)
    }

    fun getCtlBean(): CtrlInfoBean {
        val strBean = SPUtils.getInstance().getString("ctl_info_$suffix")
        return if (!TextUtils.isEmpty(strBean)) {
            GsonUtils.fromJson(strBean, CtrlInfoBean::class.java)
        } else {
            CtrlInfoBean()
        }
    }

    // 保存、获取当前界面设置记录
    fun saveViewRecord(type: String, ctl: CtrlInfoBean) {
        // The key uses only the caller's type string, so records are shared across products and
        // modes.
        SPUtils.getInstance().put("record_ctl_$type", GsonUtils.toJson(ctl))
    }

    fun getViewRecord(type: String): CtrlInfoBean {
        val strCtl = SPUtils.getInstance().getString("record_ctl_$type")
        return if (!TextUtils.isEmpty(strCtl)) {
            GsonUtils.fromJson(strCtl, CtrlInfoBean::class.java)
        } else {
            CtrlInfoBean()
        }
    }

    // 保存、获取开关
    fun saveOnOff(ctl: IControl, onOff: Boolean) {
        SPUtils.getInstance().put("onOff_" + ctl.key, onOff)
    }

    fun getOnOff(ctl: IControl): Boolean {
        // Returns true for a control whose flag was never saved.
        return SPUtils.getInstance().getBoolean("onOff_" + ctl.key, true)
    }

    // 保存、获取最近控制
    fun saveControl(control: IControl) {
        val strControl = GsonUtils.toJson(control)
        // The stored tag lets getLastControl pick a class to parse into: 2 for GroupBean and 1 for
        // anything else.
        val type = if (control is GroupBean) 2 else 1
        SPUtils.getInstance().put("last_control_type_$suffix", type)
        SPUtils.getInstance().put("last_control_$suffix", strControl)
    }

    fun getLastControl(): IControl? {
        val type = SPUtils.getInstance().getInt("last_control_type_$suffix", 0)
        val strControl = SPUtils.getInstance().getString("last_control_$suffix")
        if (TextUtils.isEmpty(strControl)) {
            return null
        }
        // Any tag other than 2, including the default 0, is parsed as a DeviceBean.
        return if (type == 2) {
            GsonUtils.fromJson(strControl, GroupBean::class.java)
        } else {
            GsonUtils.fromJson(strControl, DeviceBean::class.java)
        }
    }

    fun clearLastControl() {
        SPUtils.getInstance().remove("last_control_type_$suffix")
        SPUtils.getInstance().remove("last_control_$suffix")
    }

    fun checkSampleGroup(selList: List<DeviceBean>): Boolean {
        getGroupList().forEach {
            // A group whose deviceList is null never matches, because a null size is not equal to
            // selList.size.
            if (it.deviceList?.size == selList.size) {
                var count = 0
                // Counts how many of the group's devices have a mac in the selection; a full count
                // with equal sizes returns true for the first such group.
                for (deviceBean in it.deviceList!!) {
                    selList.find {
                        it.mac == deviceBean.mac
                    }?.let {
                        count++
                    }
                }
                if (count == it.deviceList?.size) {
                    return true
                }
            }
        }
        return false
    }

    fun getGroupIndex(): Int {
        var index = 1
        // With no saved groups the counter resets to 1. Otherwise it is the stored value plus 1,
        // where a missing value counts as 1: a stored 3 returns and saves 4.
        if (getGroupList().size > 0) {
            index += SPUtils.getInstance().getInt("group_index_$suffix", 1)
        }
        SPUtils.getInstance().put("group_index_$suffix", index)
        return index
    }

    private val suffix: String
        get() {
            // Built on each access, so changes to BaseApplication.product or bluetoothModeType
            // take effect for the next read or write.
            return "${BaseApplication.product}_${BaseApplication.bluetoothModeType}"
        }

    fun getStandardColors(): MutableList<Int> {
        val colors = mutableListOf<Int>()
        colors.add(Color.WHITE)
        colors.add(Color.parseColor("#00FFFD"))
        colors.add(Color.RED)
        colors.add(Color.GREEN)
        colors.add(Color.BLUE)
        return colors
    }

    fun getPresetColors(): MutableList<Int> {
        // Colors are stored as strings from ColorUtils.int2RgbString and turned back into ints
        // with string2Int.
        val strColors = SPUtils.getInstance().getString("preset_colors")
        val colors = mutableListOf<Int>()
        if (TextUtils.isEmpty(strColors)) {
            colors.add(Color.RED)
            colors.add(Color.GREEN)
            colors.add(Color.BLUE)
            colors.add(Color.YELLOW)
            colors.add(Color.parseColor("#FF00FE"))
            colors.add(Color.parseColor("#253ECE"))
            // The first call stores these six defaults, so later calls return the saved list.
            savePresetColors(colors)
        } else {
            LogUtils.e("colors=$strColors")
            val colorList =
                GsonUtils.fromJson<List<String>>(strColors, GsonUtils.getListType(String::class.java))
            colorList.forEach {
                colors.add(ColorUtils.string2Int(it))
            }
        }
        return colors
    }

    fun savePresetColors(colors: List<Int>) {
        SPUtils.getInstance().put("preset_colors", GsonUtils.toJson(colors.map {
            ColorUtils.int2RgbString(it)
        }))
    }

    /**
     * 模式颜色
     */
    fun getModelColor(strColor: String): Int {
        // Known names map to fixed colors; any other name gives black, the same as
        // COLOR_BLACK_DATA.
        return when (strColor) {
            "COLOR_WHITE_DATA" -> {
                Color.parseColor("#FFFFFF")
            }
            "COLOR_RED_DATA" -> {
                Color.parseColor("#FF0000")
            }
            "COLOR_GREEN_DATA" -> {
                Color.parseColor("#00FF00")
            }
            "COLOR_PURPLE_DATA" -> {
                Color.parseColor("#FF00FF")
            }
            "COLOR_BLACK_DATA" -> {
                Color.parseColor("#000000")
            }
            "COLOR_BLUE_DATA" -> {
                Color.parseColor("#0000FF")
            }
            "COLOR_YELLOW_DATA" -> {
                Color.parseColor("#FFFF00")
            }
            "COLOR_CYAN_DATA" -> {
                Color.parseColor("#00FFFF")
            }
            else->Color.BLACK
        }
    }
}
