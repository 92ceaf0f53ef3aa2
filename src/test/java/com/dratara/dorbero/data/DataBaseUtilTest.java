/*
 * Checks, under Robolectric with LitePal storage, that each DataBaseUtil update writes its values
 * onto the DeviceInfo row with the given id, and that a second saved row keeps its own values.
 */
package com.dratara.dorbero.data;

import com.dratara.dorbero.bean.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataBaseUtilTest {

    @Test
    public void eachUpdateWritesItsColumnsOnTheRowWithThatId() {
        DeviceInfo device = new DeviceInfo();
        device.setMac("D4:36:39:8A:51:C2");
        device.setName("GPSspeed");
        // A second row with another MAC shows that the updates are keyed by id and not applied to
        // every row.
        DeviceInfo other = new DeviceInfo();
        other.setMac("D4:36:39:8A:51:C3");
        other.setName("GPSspeed");
        // Both saves must succeed, since the id read next is the one LitePal assigned during the
        // save.
        assertTrue(device.save() && other.save());
        long id = device.getId();

        DataBaseUtil.INSTANCE.updateDailyStatus(1, id);
        DataBaseUtil.INSTANCE.updateDaily(2, id);
        DataBaseUtil.INSTANCE.updateAbnormalStatus(3, id);
        DataBaseUtil.INSTANCE.updateAbnormal(4, id);
        DataBaseUtil.INSTANCE.updateAlarmStatus(5, id);
        // updateAlarm sets two columns in one call, read back below as alarm1 and alarm2.
        DataBaseUtil.INSTANCE.updateAlarm(6, 7, id);
        DataBaseUtil.INSTANCE.updateBattery(8, id);
        DataBaseUtil.INSTANCE.updateName("Track", id);
        DataBaseUtil.INSTANCE.updateVersion(1.06f, "475053010203d4363951c20106", id);

        // The row is found again by MAC, not by id, so the next assertion can check that the id
        // itself still matches.
        DeviceInfo saved = LitePal.where("mac=?", device.getMac()).find(DeviceInfo.class).get(0);
        assertEquals(id, saved.getId());
        assertEquals(1, saved.getDailyStatus());
        assertEquals(2, saved.getDaily());
        assertEquals(3, saved.getAbnormalStatus());
        assertEquals(4, saved.getAbnormal());
        assertEquals(5, saved.getAlarmStatus());
        assertEquals(6, saved.getAlarm1());
        assertEquals(7, saved.getAlarm2());
        assertEquals(8, saved.getReplaceBattery());
        assertEquals("Track", saved.getName());
        assertEquals(1.06f, saved.getCurrentVersion(), 0);
        assertEquals("475053010203d4363951c20106", saved.getSixteenCode());

        DeviceInfo untouched = LitePal.where("mac=?", other.getMac()).find(DeviceInfo.class).get(0);
        assertEquals("GPSspeed", untouched.getName());
        // The sum must be 0, as on a row that none of the updates reached.
        assertEquals(0, untouched.getDailyStatus() + untouched.getAlarm1() + untouched.getReplaceBattery());
        assertEquals(0f, untouched.getCurrentVersion(), 0);
    }
}
