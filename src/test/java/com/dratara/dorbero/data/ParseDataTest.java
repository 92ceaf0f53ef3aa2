/*
 * Feeds hand-built device byte arrays to ParseData's parsers, checks the decoded fields, and
 * checks what Gson reads from TestUtil's sample record. Inputs come from bytes, which narrows int
 * literals to bytes, and from frame, which wraps a payload in the reply layout. The history-list
 * test switches the JVM default time zone and restores it in finally, so later tests keep the
 * original zone. Expected accelerations come from g, which repeats the conversion from two km/h
 * speeds.
 */
package com.dratara.dorbero.data;

import com.dratara.dorbero.bean.DeviceInfo;
import com.dratara.dorbero.bean.HistoryData;
import com.dratara.dorbero.tool.TestUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ParseDataTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so literals above 127, such as 0xD2 or 200, become
            // negative bytes with the same bit pattern.
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** A device reply: 0x0F, L, command, L high byte, the payload from [4], checksum, 0xFF, 0xFF. */
    private static byte[] frame(int command, int... payload) {
        // L counts the payload plus 3, so a 7-byte payload gives L = 10 in a 14-byte array: 4
        // header bytes, the payload, the checksum and two 0xFF.
        int length = payload.length + 3;
        byte[] out = new byte[payload.length + 7];
        out[0] = 0x0F;
        out[1] = (byte) length;
        out[2] = (byte) command;
        out[3] = (byte) (length >> 8);
        System.arraycopy(bytes(payload), 0, out, 4, payload.length);
        out[out.length - 2] = out[out.length - 1] = -1;
        return out;
    }

    /** Job 16: status, version, clear reply and test frames, and TestUtil's sample read by Gson. */
    @Test
    public void parsesTheFramesAndTheSampleRecord() {
        // Bytes map by position: 9 satellites, 12 as hdop 1.2, 80 percent and flags 1, 1, 2. Then
        // come big-endian pairs 0x04D2 = 1234 velocity, 0x3039 = 12345 distance and 0x019C = 412
        // altitude, and the last byte, 21, is the temperature.
        DeviceInfo info = ParseData.parsehdop(new DeviceInfo(),
                bytes(9, 12, 80, 1, 1, 2, 1, 0x04, 0xD2, 0x30, 0x39, 0x01, 0x9C, 0, 0, 21));
        assertEquals(9, info.getSatelliteNum());
        assertEquals(1.2, info.getHdop(), 1e-9);
        assertEquals(80, info.getVoltagePercent());
        assertEquals(1, info.getIsHaveNewMsg());
        assertEquals(1, info.getIsTesting());
        assertEquals(2, info.getTestMode());
        assertEquals(1234, info.getVelocity(), 0);
        assertEquals(12345, info.getDistance(), 0);
        assertEquals(412, info.getAltitude());
        assertEquals(21, info.getTemperature());

        assertEquals(1.05f, ParseData.parseVersion(bytes(0x47, 0x50, 0x53, 1, 2, 3, 0xD4, 0x36, 0x39, 0x51, 0xC2, 1, 5)), 1e-6);
        assertEquals(1, ParseData.parseCleanCache(frame(0x08, 1, 0)));

        // Reading through Gson's JSON tree checks the record by its field names. 0x04D2 = 1234
        // gives a speed of 12.34, 0x012C gives a slope of 300, 0x1B58 = 7000 gives a max speed of
        // 70.0, and the first six bytes fill the time text in order.
        JsonObject test = new Gson().toJsonTree(ParseData.parseTest(
                bytes(24, 3, 5, 10, 20, 30, 0x04, 0xD2, 0x01, 0x2C, 0x1B, 0x58))).getAsJsonObject();
        assertEquals("24\u5e743\u67085\u65e510\u65f620\u520630\u79d2(\u672a\u52a0\u65f6\u533a)", test.get("time").getAsString());
        assertEquals(12.34, test.get("speed").getAsDouble(), 1e-9);
        assertEquals(300, test.get("slope").getAsInt());
        assertEquals(70.0, test.get("maxSpeed").getAsDouble(), 1e-9);

        HistoryData sample = new Gson().fromJson(TestUtil.getTestDetaiData(), HistoryData.class);
        assertEquals(0, sample.getMode());
        assertEquals(10, sample.getEndSpeed());
        assertEquals(1810, sample.getTime());
        assertTrue(sample.isValid());
        assertEquals(9, sample.getSpeedList().size());
        assertEquals(12.964f, sample.getSpeedList().get(8), 0);
        assertEquals(0.787415f, sample.getAccelerationList().get(1), 0);
    }

    /** The list entry's time is UTC: the hour is shifted into the local zone before the local parse. */
    @Test
    public void historyListTimeTakesTheZoneShift() {
        TimeZone saved = TimeZone.getDefault();
        try {
            int[][] times = {{20, 20, 30}, {2, 5, 9}}; // 20 h rolls into the next day at +8, 2 h into the day before at -5
            for (int[] t : times) {
                byte[] entry = frame(0x06, 0, 5, 3, 24, 3, 5, t[0], t[1], t[2], 200, 1);
                // The expected value reads the same wall time as UTC, so it must be equal in every
                // zone; at +8, 20:20:30 UTC is 04:20:30 local time on the next day.
                long utc = Instant.parse(String.format("2024-03-05T%02d:%02d:%02dZ", t[0], t[1], t[2])).getEpochSecond();
                for (String zone : new String[]{"GMT+08:00", "GMT-05:00", "GMT"}) {
                    TimeZone.setDefault(TimeZone.getTimeZone(zone));
                    HistoryData data = ParseData.parsehistoryList(entry, "D4:36:39:8A:51:C2");
                    assertEquals(zone, utc, data.getTimestamp());
                    assertEquals(3, data.getMode());
                    assertEquals((byte) 200, data.getHistoryDetailId());
                    assertFalse(data.isValid());
                }
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static float g(float from, float to) {
        // The speed change in km/h times 10/36 gives m/s, divided by the 0.4 s step and by 9.8
        // gives g; g(0, 15) is 4.1667 / 0.4 / 9.8 ≈ 1.063.
        return (float) ((((to - from) * 10F / 36F) / 0.4) / 9.8);
    }

    private static void assertFloats(List<Float> actual, float... expected) {
        assertEquals(actual.toString(), expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(actual.toString(), expected[i], actual.get(i), 1e-5);
        }
    }

    /** Samples are smoothed pairwise; even slots take the 0.4 s acceleration, odd slots the mean of their neighbours. */
    @Test
    public void detailSamplesAndAccelerations() {
        // This is only the seven header bytes with no samples; the fourth byte gives end speed 60,
        // and both lists stay empty.
        HistoryData none = ParseData.parseHistoryDetail(frame(0x07, 0, 0, 0, 60, 0, 4, 20), new HistoryData());
        assertEquals(60, none.getEndSpeed());
        assertEquals(4200, none.getTime());
        assertTrue(none.getSpeedList().isEmpty());
        assertTrue(none.getAccelerationList().isEmpty());

        // After the 7-byte header come samples 0, 10, 20, 30, 40; the first is kept and each later
        // one is averaged with its predecessor, giving 0, 5, 15, 25, 35.
        HistoryData five = ParseData.parseHistoryDetail(frame(0x07, 0, 0, 0, 40, 0, 1, 0, 0, 10, 20, 30, 40), new HistoryData());
        assertFloats(five.getSpeedList(), 0, 5, 15, 25, 35);
        float a2 = g(0, 15), a4 = g(15, 35);
        // a2 = g(0, 15) ≈ 1.063 sits in slot 2, so slot 1, the mean of slots 0 and 2, is ≈ 0.531.
        assertFloats(five.getAccelerationList(), 0, a2 / 2, a2, (a2 + a4) / 2, a4);

        // Samples above 127 km/h are unsigned; the last odd slot has no right neighbour and stays 0.
        HistoryData four = ParseData.parseHistoryDetail(frame(0x07, 1, 0, 0, 150, 0, 1, 0, 200, 210, 220, 230), new HistoryData());
        // With the first byte set to 1, the fourth byte, 150, is read as end distance rather than
        // end speed.
        assertEquals(150, four.getEndDistance());
        assertFloats(four.getSpeedList(), 200, 205, 215, 225);
        assertFloats(four.getAccelerationList(), 0, g(200, 215) / 2, g(200, 215), 0);
    }

    @Test
    public void flightMaximumHeightIsSigned() {
        // The last two payload bytes are read as a signed 16-bit height: 0xFFF6 gives -10, while
        // 0x019C gives 412.
        assertEquals(-10, ParseData.parseHistoryDetail(frame(0x07, 3, 0x22, 0x88, 0x14, 0xB4, 3, 36, 0x2F, 0x8F, 0xFF, 0xF6), new HistoryData()).getMaxHeight());
        assertEquals(412, ParseData.parseHistoryDetail(frame(0x07, 3, 0x22, 0x88, 0x14, 0xB4, 3, 36, 0x2F, 0x8F, 0x01, 0x9C), new HistoryData()).getMaxHeight());
    }
}
