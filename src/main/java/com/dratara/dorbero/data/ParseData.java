/*
 * Turns raw device byte packets into beans. parsehdop updates a DeviceInfo in place with status
 * readings, parsehistoryList builds a HistoryData from a record header, and parseHistoryDetail
 * adds curve or summary values to a HistoryData it is given. parseTest builds a testBean, and
 * parseVersion and parseCleanCache return single values. Each method reads fixed byte offsets, so
 * a packet shorter than the offsets it uses throws ArrayIndexOutOfBoundsException. Most bytes are
 * read unsigned through & 0xff, and two-byte values are big-endian: high byte times 256 plus low
 * byte.
 */
package com.dratara.dorbero.data;

import com.dratara.dorbero.bean.DeviceInfo;
import com.dratara.dorbero.bean.HistoryData;
import com.dratara.dorbero.bean.testBean;
import com.dratara.dorbero.tool.StaticUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 解析数据
 */
public class ParseData {
    /**
     * Changes and returns the same deviceInfo; bytes 0..6 are always read, and only a length of
     * exactly 16 also sets the motion fields.
     */
    public static DeviceInfo parsehdop(DeviceInfo deviceInfo, byte[] dataByte) {
        deviceInfo.setSatelliteNum(dataByte[0] & 0xff);
        deviceInfo.setHdop((dataByte[1] & 0xff) / 10.0);
        deviceInfo.setVoltagePercent(dataByte[2] & 0xff);
        deviceInfo.setIsHaveNewMsg(dataByte[3] & 0xff);
        deviceInfo.setIsTesting(dataByte[4] & 0xff);
        deviceInfo.setTestMode(dataByte[5] & 0xff);
        deviceInfo.setGpsBtnStatue(dataByte[6] & 0xff);
        if (dataByte.length == 16) {
            //速度、行程、高度、温度
            deviceInfo.setVelocity((dataByte[7] & 0xff) * 256 + (dataByte[8] & 0xff));
            deviceInfo.setDistance((dataByte[9] & 0xff) * 256 + (dataByte[10] & 0xff));
            deviceInfo.setAltitude((dataByte[11] & 0xff) * 256 + (dataByte[12] & 0xff));
            deviceInfo.setAltitudeX(dataByte[13] & 0xff);
            deviceInfo.setAltitudeY(dataByte[14] & 0xff);
            deviceInfo.setTemperature(dataByte[15] & 0xff);
        }
        return deviceInfo;
    }

    /**
     * Reads bytes 11 and 12 as a major part and a hundredths part: 1 and 5 give (100+5)/100 =
     * 1.05, and a second byte of 100 or more carries over, so 1 and 120 give 2.2.
     */
    public static Float parseVersion(byte[] dataByte) {
        return (float) ((dataByte[11] & 0xff) * 100 + (dataByte[12] & 0xff)) / 100F;
    }

    public static HistoryData parsehistoryList(byte[] dataByte, String mac) {
        int type = dataByte[4] & 0xff;
        int page = dataByte[5] & 0xff;
        HistoryData historyData = new HistoryData();
        historyData.setMac(mac);
        // Stored as the signed byte, so a value above 127 becomes negative.
        historyData.setMode(dataByte[6]);
        // 时区差
        int offTime = TimeZone.getDefault().getRawOffset() / 3600000;
        //时间
        String t = StaticUtils.timesTamp((dataByte[7] + 2000) + "/" + StaticUtils.stringFormat("%02d", dataByte[8]) + "/"
                + StaticUtils.stringFormat("%02d", dataByte[9]) + "/"
                + StaticUtils.stringFormat("%02d", dataByte[10] + offTime) + "/"
                + StaticUtils.stringFormat("%02d",dataByte[11]) + "/" + StaticUtils.stringFormat("%02d",dataByte[12]),"yyyy/MM/dd/HH/mm/ss");
        // The hour gets the local raw offset in whole hours, which ignores daylight saving and
        // drops fractions, so UTC+8 turns hour 3 into 11 and UTC+5:30 adds 5; these date bytes are
        // read signed, and a non-numeric result from timesTamp would throw NumberFormatException
        // here.
        historyData.setTimestamp(Long.parseLong(t));
        historyData.setHistoryDetailId((int) dataByte[13]);
        // A zero at byte 14 marks the record valid; any other value marks it invalid.
        historyData.setValid(dataByte[14] == 0x00);
        return historyData;
    }

    /**
     * Byte 4, read signed, picks the layout: modes 0 and 1 carry a speed curve, modes 2 and 3
     * carry summary values, and any other mode only sets mode on the bean it is given.
     */
    public static HistoryData parseHistoryDetail(byte[] dataByte, HistoryData historyData) {
        int mode = dataByte[4];
        historyData.setMode(mode);
        if (mode == 0 || mode == 1) {
            if (mode == 0) {
//                初始速度 结束速度
                historyData.setStartSpeed(dataByte[5] & 0xff);
                historyData.setEndSpeed((dataByte[6] & 0xff) * 256 + (dataByte[7] & 0xff));
            } else {
//                初始行程  结束行程
                historyData.setStartDistance((dataByte[5] & 0xff));
                historyData.setEndDistance((dataByte[6] & 0xff) * 256 + (dataByte[7] & 0xff));
            }
            if (dataByte.length < 9) {
                return historyData;
            }
            // Bytes 8, 9 and 10 are minutes, seconds and hundredths converted to milliseconds: 1,
            // 30 and 25 give 90*1000+250 = 90250.
            historyData.setTime(((dataByte[8] * 60 + dataByte[9]) * 1000 + dataByte[10] * 10));
//            用于绘制直线
            List<Float> gpsSpeedList = new ArrayList<>();
//            用绘制加速度
            List<Float> accelerationList = new ArrayList<>();
            float accelerationOfGForce = 0;
            for (int i = 0; i < dataByte.length - 14; i++) {
                float gpsSpeed = dataByte[i + 11] & 0xff;
                float speed = 0;
                if (i == 0) {
                    speed = gpsSpeed;
                    gpsSpeedList.add(speed);
                } else {
//                    上个速度和当前速度的平均值
                    speed = (gpsSpeed + (dataByte[i + 10] & 0xff)) / 2;
                    // On every even i from 2 on, the km/h difference from the speed two samples
                    // back is turned into g; a rise from 20 to 29 gives 9*10/36 = 2.5 m/s, then
                    // /0.4 = 6.25, then /9.8 ≈ 0.64.
                    if (i % 2 == 0) {
                        accelerationOfGForce = (float) ((((speed - gpsSpeedList.get(gpsSpeedList.size() - 2)) * 10F / 36F) / 0.4) / 9.8);
                    }
                    gpsSpeedList.add(speed);
                }

                // Even slots take the latest acceleration, which is 0 at i = 0; odd slots get a 0
                // placeholder that processedAcceleration fills in.
                if (i % 2 == 0) {
                    accelerationList.add(accelerationOfGForce);
                } else {
                    accelerationList.add(0F);
                }
            }
            processedAcceleration(accelerationList);
            historyData.setSpeedList(gpsSpeedList);
            historyData.setAccelerationList(accelerationList);
        } else if (mode == 2 || mode == 3) {
//            平均速度 时间 距离
            historyData.setAverageSpeed(((dataByte[5] & 0xff) * 256 + (dataByte[6] & 0xff)) / 100D);
            historyData.setDistance((dataByte[7] & 0xff) * 256 + (dataByte[8] & 0xff));
            // Here time is in seconds (minutes*60 + seconds), not milliseconds as in modes 0 and
            // 1.
            historyData.setTime(((dataByte[9] & 0xff) * 60 + (dataByte[10] & 0xff)));
//            最大速度　坡度/最大高度
            historyData.setMaxSpeed(((dataByte[11] & 0xff) * 256 + (dataByte[12] & 0xff)) / 100D);
            if (mode == 2) {
                historyData.setSlope(((dataByte[13] & 0xff) * 256 + (dataByte[14] & 0xff)) / 100F);
            } else {
                // The cast to short turns values from 32768 to 65535 into negative numbers, so
                // 0xFF and 0xFE give -2.
                historyData.setMaxHeight((short) ((dataByte[13] & 0xff) * 256 + (dataByte[14] & 0xff)));
            }
        }
        return historyData;
    }

    // 奇数位置填入前后两个加速度的平均值
    private static void processedAcceleration(List<Float> list) {
        // Each odd slot becomes the mean of its two even neighbours, and the last odd slot keeps
        // 0: for [a,0,b,0], slot 1 becomes (a+b)/2 and slot 3 stays 0.
        for (int i = 0; i < list.size() / 2; i++) {
            float a = 0;
            if (i * 2 + 2 < list.size()) {
                a = (list.get(i * 2) + list.get(i * 2 + 2)) / 2;
                list.set(i * 2 + 1, a);
            }
        }
    }

    public static testBean parseTest(byte[] dataByte) {
        testBean testBean = new testBean();
        // Builds a display label from six unsigned bytes with no year offset or time-zone shift;
        // speed and maxSpeed are two-byte values divided by 100.
        String time = "" + (dataByte[0] & 0xff) + "年" + (dataByte[1] & 0xff) + "月" + (dataByte[2] & 0xff) + "日" + (dataByte[3] & 0xff) +
                "时" + (dataByte[4] & 0xff) + "分" + (dataByte[5] & 0xff) + "秒(未加时区)";

        Double speed = ((dataByte[6] & 0xff) * 256.0 + (dataByte[7] & 0xff)) / 100.0;
        int slope = (dataByte[8] & 0xff) * 256 + (dataByte[9] & 0xff);
        Double maxSpeed = ((dataByte[10] & 0xff) * 256.0 + (dataByte[11] & 0xff)) / 100.0;

        testBean.setTime(time);
        testBean.setSpeed(speed);
        testBean.setSlope(slope);
        testBean.setMaxSpeed(maxSpeed);
        return testBean;
    }

    /**
     * Returns byte 4 unsigned, 0..255.
     */
    public static int parseCleanCache(byte[] datatByte) {
        return datatByte[4] & 0xff;
    }
}
