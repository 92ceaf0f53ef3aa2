/*
 * Persists edits to a stored DeviceInfo row through LitePal, with one method per setting, each
 * keyed by the row id. Every method builds a fresh ContentValues, fills only the columns it
 * changes and hands it to LitePal.update, so the row's other columns stay as they are. Most column
 * keys come from DeviceInfo property references, which keeps them in step when a property is
 * renamed. No state is shared between methods, so calls need no particular order.
 */
package com.dratara.dorbero.data

import android.content.ContentValues

import com.dratara.dorbero.bean.DeviceInfo

import org.litepal.LitePal

object DataBaseUtil {
    /**
     * 更新数据库当前健康监测状态
     */
    fun updateDailyStatus(status: Int, id: Long) {
        val values = ContentValues()
        // The key is the property's name, here dailyStatus, which LitePal matches to the column of
        // that name.
        values.put(DeviceInfo::dailyStatus.name, status)
        LitePal.update(DeviceInfo::class.java, values, id)
    }

    /**
     * 更新数据库健康监测间隔
     * @param hour 间隔小时
     * @param id 手表id
     */
    fun updateDaily(hour: Int, id: Long) {
        val values = ContentValues()
        values.put(DeviceInfo::daily.name, hour)
        LitePal.update(DeviceInfo::class.java, values, id)
    }

    /**
     * 更新数据库当前心率异常状态
     * @param status 开关
     */
    fun updateAbnormalStatus(status: Int, id: Long) {
        val values = ContentValues()
        values.put(DeviceInfo::abnormalStatus.name, status)
        LitePal.update(DeviceInfo::class.java, values, id)
    }

    /**
     * 更新数据库心率异常间隔
     * @param hour 间隔小时
     * @param id 手表id
     */
    fun updateAbnormal(hour: Int, id: Long) {
        val values = ContentValues()
        values.put(DeviceInfo::abnormal.name, hour)
        LitePal.update(DeviceInfo::class.java, values, id)
    }

    /**
     * 更新数据库当前提醒状态
     * @param status 开关
     */
    fun updateAlarmStatus(status: Int, id: Long) {
        val values = ContentValues()
        values.put(DeviceInfo::alarmStatus.name, status)
        LitePal.update(DeviceInfo::class.java, values, id)
    }

    /**
     * 更新数据库提醒时间
     * @param alarm1 时
     * @param alarm2 分
     */
    fun updateAlarm(alarm1: Int, alarm2: Int, id: Long) {
        val values = ContentValues()
        // Hour and minute go into one ContentValues, so a single update writes both together.
        values.put(DeviceInfo::alarm1.name, alarm1)
        values.put(DeviceInfo::alarm2.name, alarm2)
        LitePal.update(DeviceInfo::class.java, values, id)
    }

    /**
     * 更新到更换电池时间
     */
    fun updateBattery(timeTemp: Int, id: Long) {
        val values = ContentValues()
        values.put(DeviceInfo::replaceBattery.name, timeTemp)
        LitePal.update(DeviceInfo::class.java, values, id)
    }

    /**
     * 更新设备名
     * @param name 设备名
     */
    fun updateName(name: String,id: Long){
        val values = ContentValues()
        // The key is a literal string, so it does not follow a rename of the DeviceInfo property.
        values.put("name",name)
        LitePal.update(DeviceInfo::class.java,values,id)
    }

    fun updateVersion(version: Float,sixteenCode: String,id: Long){
        val values = ContentValues()
        values.put(DeviceInfo::currentVersion.name,version)
        values.put(DeviceInfo::sixteenCode.name,sixteenCode)
        LitePal.update(DeviceInfo::class.java,values,id)
    }
}
