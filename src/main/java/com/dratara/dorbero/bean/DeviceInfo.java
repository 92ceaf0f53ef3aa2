/*
 * Holds the state of one device, keyed by its mac address: status readings that
 * ParseData.parsehdop fills in, firmware-upgrade flags, and a group of stored int settings that
 * have getters only. As a LitePalSupport subclass, each field not marked ignore maps to a database
 * column, and mac is unique, so the table keeps one row per mac. Parcelable lets the same object
 * pass between Android components. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order, so a field added to one must be added to the other at the same
 * position.
 */
package com.dratara.dorbero.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * 设备
 */
public class DeviceInfo extends LitePalSupport implements Parcelable {
    /**
     * Row id that LitePal uses; it is the first value written to the parcel and the first read
     * back.
     */
    private long id;
    /**
     * 设备名
     */
    private String name = "";
    /**
     * mac 地址
     */
    @Column(unique = true)
    private String mac = "";
    /**
     * 是否连接
     */
    @Column(ignore = true)
    private boolean isLine;
    /**
     * 卫星数
     */
    private int satelliteNum;
    /**
     * 定位精度
     */
    private double hdop;
    /**
     * 电池电量百分比
     */
    private int voltagePercent;
    /**
     * 是否有新消息
     */
    private int isHaveNewMsg = 0;
    /**
     * 是否正在记录
     */
    private int isTesting = 0;

    /**
     * Set by ParseData.parsehdop from byte 5 of a status packet, read unsigned, so its range is
     * 0..255.
     */
    private int testMode;
    /**
     * 版本号
     */
    private Float version = 1.0F;
    /**
     * gps按pai
     */
    private int gpsBtnStatue = 0;

    /**
     * 速度
     */
    private double velocity;

    /**
     * 行程
     */
    private double distance;

    /**
     * 第一高度
     */
    private int altitude;

    /**
     * x 高度
     */
    private int altitudeX;

    /**
     * y 高度
     */
    private int altitudeY;

    /**
     * 温度
     */
    private int temperature;

    /**
     * 有更新固件
     */
    @Column(ignore = true)
    private float newVersion;
    /**
     * 将要更新的固件版本号
     */
    private float currentVersion;
    /**
     * The version block in hex, stored like currentVersion. The fields marked ignore (isLine,
     * newVersion, haveNewVersion, haveGetVersion, upgradeUrl, haveNewHistoryData, isShowUpgrade)
     * are not stored: after a row is loaded they hold Java defaults (false, 0, null) until set at
     * runtime. They still travel through the parcel.
     */
    private String sixteenCode;
    /**
     * 是否有新固件
     */
    @Column(ignore = true)
    private boolean haveNewVersion;
    /**
     * 是否获取到固件信息
     */
    @Column(ignore = true)
    private boolean haveGetVersion;
    /**
     * 固件更新地址
     */
    @Column(ignore = true)
    private String upgradeUrl;
    /**
     * 是否有最新的历史数据
     */
    @Column(ignore = true)
    private boolean haveNewHistoryData;

    /**
     * Not stored; it is the last value written to the parcel and the last read back in the Parcel
     * constructor.
     */
    @Column(ignore = true)
    private boolean isShowUpgrade;

    /**
     * Settings that DataBaseUtil writes on the saved row. They are stored but not put in the
     * parcel, so a device read from a parcel holds 0 for each.
     */
    private int dailyStatus;
    private int daily;
    private int abnormalStatus;
    private int abnormal;
    private int alarmStatus;
    private int alarm1;
    private int alarm2;
    private int replaceBattery;

    /**
     * Leaves the field initializers in effect: name and mac start as empty strings, version as
     * 1.0, the int flags as 0 and the other fields at Java defaults.
     */
    public DeviceInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * name and mac start non-null, so a new object never returns null from their getters unless
     * null is passed in here.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Because mac has a unique column, the table rejects a second row with the same mac instead of
     * adding it.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isLine() {
        return isLine;
    }

    public void setLine(boolean line) {
        isLine = line;
    }

    public int getSatelliteNum() {
        return satelliteNum;
    }

    public void setSatelliteNum(int satelliteNum) {
        this.satelliteNum = satelliteNum;
    }

    /**
     * When set by ParseData.parsehdop, hdop is the raw byte divided by 10, so it falls in 0..25.5;
     * a byte of 15 gives 1.5.
     */
    public double getHdop() {
        return hdop;
    }

    public void setHdop(double hdop) {
        this.hdop = hdop;
    }

    /**
     * parsehdop copies byte 2 unsigned, so this can hold 0..255; nothing here limits it to 100.
     */
    public int getVoltagePercent() {
        return voltagePercent;
    }

    public void setVoltagePercent(int voltagePercent) {
        this.voltagePercent = voltagePercent;
    }

    /**
     * Kept as an int rather than a boolean because parsehdop stores the whole unsigned byte; the
     * default is 0.
     */
    public int getIsHaveNewMsg() {
        return isHaveNewMsg;
    }

    public void setIsHaveNewMsg(int isHaveNewMsg) {
        this.isHaveNewMsg = isHaveNewMsg;
    }

    public int getIsTesting() {
        return isTesting;
    }

    public void setIsTesting(int isTesting) {
        this.isTesting = isTesting;
    }

    public int getTestMode() {
        return testMode;
    }

    public void setTestMode(int testMode) {
        this.testMode = testMode;
    }

    /**
     * A boxed Float, so it can be null; the parcel carries it with writeValue and readValue, which
     * keep null, while newVersion and currentVersion are primitive floats that read 0.0 when
     * unset.
     */
    public Float getVersion() {
        return version;
    }

    public void setVersion(Float version) {
        this.version = version;
    }

    public int getGpsBtnStatue() {
        return gpsBtnStatue;
    }

    public void setGpsBtnStatue(int gpsBtnStatue) {
        this.gpsBtnStatue = gpsBtnStatue;
    }

    /**
     * parsehdop sets velocity, distance, altitude, altitudeX, altitudeY and temperature only from
     * 16-byte packets; shorter packets leave these values unchanged.
     */
    public double getVelocity() {
        return velocity;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Two-byte unsigned value from parsehdop, so 0..65535.
     */
    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public int getAltitudeX() {
        return altitudeX;
    }

    public void setAltitudeX(int altitudeX) {
        this.altitudeX = altitudeX;
    }

    public int getAltitudeY() {
        return altitudeY;
    }

    public void setAltitudeY(int altitudeY) {
        this.altitudeY = altitudeY;
    }

    /**
     * Taken from one unsigned byte in parsehdop, so readings on that path are never negative.
     */
    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public float getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(float newVersion) {
        this.newVersion = newVersion;
    }

    public boolean isHaveNewVersion() {
        return haveNewVersion;
    }

    public void setHaveNewVersion(boolean haveNewVersion) {
        this.haveNewVersion = haveNewVersion;
    }

    public boolean isHaveGetVersion() {
        return haveGetVersion;
    }

    public void setHaveGetVersion(boolean haveGetVersion) {
        this.haveGetVersion = haveGetVersion;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public void setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
    }

    /**
     * Stored in the database, unlike newVersion, which is kept only in memory.
     */
    public float getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(float currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getSixteenCode() {
        return sixteenCode;
    }

    public void setSixteenCode(String sixteenCode) {
        this.sixteenCode = sixteenCode;
    }

    public boolean isHaveNewHistoryData() {
        return haveNewHistoryData;
    }

    public void setHaveNewHistoryData(boolean haveNewHistoryData) {
        this.haveNewHistoryData = haveNewHistoryData;
    }

    public boolean isShowUpgrade() {
        return isShowUpgrade;
    }

    public void setShowUpgrade(boolean isShowUpgrade) {
        this.isShowUpgrade = isShowUpgrade;
    }

    /**
     * None of the eight settings fields has a setter in this class, so their values come from what
     * LitePal loads for the saved row; a newly constructed object returns 0.
     */
    public int getDailyStatus() {
        return dailyStatus;
    }

    public int getDaily() {
        return daily;
    }

    public int getAbnormalStatus() {
        return abnormalStatus;
    }

    public int getAbnormal() {
        return abnormal;
    }

    public int getAlarmStatus() {
        return alarmStatus;
    }

    public int getAlarm1() {
        return alarm1;
    }

    public int getAlarm2() {
        return alarm2;
    }

    public int getReplaceBattery() {
        return replaceBattery;
    }

    /**
     * Lists every field that goes into the parcel but leaves out the eight stored settings such as
     * daily and alarm1, so log output does not show them.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", isLine=" + isLine +
                ", satelliteNum=" + satelliteNum +
                ", hdop=" + hdop +
                ", voltagePercent=" + voltagePercent +
                ", isHaveNewMsg=" + isHaveNewMsg +
                ", isTesting=" + isTesting +
                ", testMode=" + testMode +
                ", version=" + version +
                ", gpsBtnStatue=" + gpsBtnStatue +
                ", velocity=" + velocity +
                ", distance=" + distance +
                ", altitude=" + altitude +
                ", altitudeX=" + altitudeX +
                ", altitudeY=" + altitudeY +
                ", temperature=" + temperature +
                ", newVersion=" + newVersion +
                ", currentVersion=" + currentVersion +
                ", sixteenCode='" + sixteenCode + '\'' +
                ", haveNewVersion=" + haveNewVersion +
                ", haveGetVersion=" + haveGetVersion +
                ", upgradeUrl='" + upgradeUrl + '\'' +
                ", haveNewHistoryData=" + haveNewHistoryData +
                ", isShowUpgrade=" + isShowUpgrade +
                '}';
    }

    /**
     * Android looks up this static field by name to rebuild a DeviceInfo from a parcel; newArray
     * makes typed arrays for parcelled lists.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back in the same order;
     * this includes the fields that the database does not store.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(mac);
        // Booleans are written as one byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (isLine ? 1 : 0));
        parcel.writeInt(satelliteNum);
        parcel.writeDouble(hdop);
        parcel.writeInt(voltagePercent);
        parcel.writeInt(isHaveNewMsg);
        parcel.writeInt(isTesting);
        parcel.writeInt(testMode);
        // writeValue writes a type tag before the value, so a null version survives the round
        // trip.
        parcel.writeValue(version);
        parcel.writeInt(gpsBtnStatue);
        parcel.writeDouble(velocity);
        parcel.writeDouble(distance);
        parcel.writeInt(altitude);
        parcel.writeInt(altitudeX);
        parcel.writeInt(altitudeY);
        parcel.writeInt(temperature);
        parcel.writeFloat(newVersion);
        parcel.writeFloat(currentVersion);
        parcel.writeString(sixteenCode);
        parcel.writeByte((byte) (haveNewVersion ? 1 : 0));
        parcel.writeByte((byte) (haveGetVersion ? 1 : 0));
        parcel.writeString(upgradeUrl);
        parcel.writeByte((byte) (haveNewHistoryData ? 1 : 0));
        parcel.writeByte((byte) (isShowUpgrade ? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel writes; if the order or a type differed, every
     * later read would shift and fill fields with the wrong values.
     */
    protected DeviceInfo(Parcel in) {
        id = in.readLong();
        name = in.readString();
        mac = in.readString();
        // Any nonzero byte reads as true.
        isLine = in.readByte() !=  0;
        satelliteNum = in.readInt();
        hdop = in.readDouble();
        voltagePercent = in.readInt();
        isHaveNewMsg = in.readInt();
        isTesting = in.readInt();
        testMode = in.readInt();
        // readValue returns Object and gives null back if null was written, so after the cast a
        // null version stays null.
        version = (Float) in.readValue(Float.class.getClassLoader());
        gpsBtnStatue = in.readInt();
        velocity = in.readDouble();
        distance = in.readDouble();
        altitude = in.readInt();
        altitudeX = in.readInt();
        altitudeY = in.readInt();
        temperature = in.readInt();
        newVersion = in.readFloat();
        currentVersion = in.readFloat();
        sixteenCode = in.readString();
        haveNewVersion = in.readByte() != 0;
        haveGetVersion = in.readByte() != 0;
        upgradeUrl = in.readString();
        haveNewHistoryData = in.readByte() != 0;
        isShowUpgrade = in.readByte() != 0;
    }
}
