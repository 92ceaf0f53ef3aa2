/*
 * Holds one device test record, which LitePal stores through LitePalSupport and which travels
 * between screens as a Parcelable. Fields are filled one by one, through setters or by Gson.
 * writeToParcel and the parcel constructor must list the fields in the same order and with the
 * same types, because a Parcel keeps no field names and is read back purely by position.
 */
package com.dratara.dorbero.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.LitePalSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录: one test result of a device, saved in the database and passed to TestDetailActivity
 * as "history_data". The field names are those of TestUtil's sample JSON, which Gson reads.
 */
public class HistoryData extends LitePalSupport implements Parcelable {
    /**
     * mac 地址
     */
    private String mac;
    /**
     * 设备上的记录序号
     */
    private int historyDetailId;
    /**
     * 测试时间, seconds since the epoch
     */
    private long timestamp;
    /**
     * 0 速度, 1 行程, 2 赛道, 3 飞行
     */
    private int mode;
    private int speed;
    private int startSpeed;
    private int endSpeed;
    private double averageSpeed;
    private double maxSpeed;
    private int distance;
    private int startDistance;
    private int endDistance;
    /**
     * Milliseconds in modes 0 and 1, seconds in modes 2 and 3.
     */
    private int time;
    private float slope;
    private float acceleration;
    private int maxHeight;
    private boolean isValid;
    /**
     * One speed every 0.2 s, and the acceleration in g at each of them.
     */
    private List<Float> speedList = new ArrayList<>();
    private List<Float> accelerationList = new ArrayList<>();

    /**
     * Left empty for tools that create the object first and fill its fields after; the lists start
     * empty, not null.
     */
    public HistoryData() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getHistoryDetailId() {
        return historyDetailId;
    }

    public void setHistoryDetailId(int historyDetailId) {
        this.historyDetailId = historyDetailId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Takes seconds, not milliseconds; StaticUtils.timesDate turns such a value into text.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getMode() {
        return mode;
    }

    /**
     * There is no range check: any int is stored, though only 0 to 3 have a meaning.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getStartSpeed() {
        return startSpeed;
    }

    public void setStartSpeed(int startSpeed) {
        this.startSpeed = startSpeed;
    }

    public int getEndSpeed() {
        return endSpeed;
    }

    public void setEndSpeed(int endSpeed) {
        this.endSpeed = endSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getStartDistance() {
        return startDistance;
    }

    public void setStartDistance(int startDistance) {
        this.startDistance = startDistance;
    }

    public int getEndDistance() {
        return endDistance;
    }

    public void setEndDistance(int endDistance) {
        this.endDistance = endDistance;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public float getSlope() {
        return slope;
    }

    public void setSlope(float slope) {
        this.slope = slope;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public List<Float> getSpeedList() {
        return speedList;
    }

    /**
     * Keeps a reference to the given list, so later changes the caller makes show up in this
     * record.
     */
    public void setSpeedList(List<Float> speedList) {
        this.speedList = speedList;
    }

    public List<Float> getAccelerationList() {
        return accelerationList;
    }

    public void setAccelerationList(List<Float> accelerationList) {
        this.accelerationList = accelerationList;
    }

    /**
     * Android looks up this static field by name to rebuild a record from a parcel, for example
     * one sent in an Intent extra.
     */
    public static final Creator<HistoryData> CREATOR = new Creator<HistoryData>() {
        @Override
        public HistoryData createFromParcel(Parcel in) {
            // Hands off to the parcel constructor, which restores every written field.
            return new HistoryData(in);
        }

        @Override
        public HistoryData[] newArray(int size) {
            // Used when an array of records is unpacked; its slots start null.
            return new HistoryData[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * The parcel constructor reads exactly these values in this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null mac is written, and read back, as null.
        parcel.writeString(mac);
        parcel.writeInt(historyDetailId);
        parcel.writeLong(timestamp);
        parcel.writeInt(mode);
        parcel.writeInt(speed);
        parcel.writeInt(startSpeed);
        parcel.writeInt(endSpeed);
        parcel.writeDouble(averageSpeed);
        parcel.writeDouble(maxSpeed);
        parcel.writeInt(distance);
        parcel.writeInt(startDistance);
        parcel.writeInt(endDistance);
        parcel.writeInt(time);
        parcel.writeFloat(slope);
        parcel.writeFloat(acceleration);
        parcel.writeInt(maxHeight);
        // Written as a single byte, 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte((byte) (isValid ? 1 : 0));
        // Each Float is written with a type tag, so the reader needs a class loader to rebuild it;
        // a null list is written as the count -1.
        parcel.writeList(speedList);
        parcel.writeList(accelerationList);
    }

    /**
     * The lists come back as ArrayLists, empty when none was written.
     */
    protected HistoryData(Parcel in) {
        // A read added on one side only shifts everything after it: an int read added after mode
        // would take the written speed, and speed would then get startSpeed.
        mac = in.readString();
        historyDetailId = in.readInt();
        timestamp = in.readLong();
        mode = in.readInt();
        speed = in.readInt();
        startSpeed = in.readInt();
        endSpeed = in.readInt();
        averageSpeed = in.readDouble();
        maxSpeed = in.readDouble();
        distance = in.readInt();
        startDistance = in.readInt();
        endDistance = in.readInt();
        time = in.readInt();
        slope = in.readFloat();
        acceleration = in.readFloat();
        maxHeight = in.readInt();
        isValid = in.readByte() != 0;
        // Field initializers run before this constructor body, so readList has empty lists to
        // append to.
        in.readList(speedList, Float.class.getClassLoader());
        in.readList(accelerationList, Float.class.getClassLoader());
    }
}
