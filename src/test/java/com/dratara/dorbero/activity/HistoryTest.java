/*
 * Checks how the history list in Settings syncs the device's record list into LitePal and shows
 * it. Online, opening the list fetches the records, saves them as HistoryData rows keyed by MAC
 * and detail id, and lists them newest first. Offline, it lists only what is saved for the last
 * device. A per-device sync mark, stored in shared preferences under the MAC followed by
 * data_total_timestamp, limits later fetches to records dated after it, and the tests check that
 * repeated records are dropped and that deletions stick. The helpers read the list back row by row
 * and read the saved ids for MAC.
 */
package com.dratara.dorbero.activity;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dratara.dorbero.AppTest;
import com.dratara.dorbero.R;
import com.dratara.dorbero.bean.HistoryData;
import com.dratara.dorbero.tool.SharedPreferencesUtils;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import gpsspeed.GpsSpeedDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest extends AppTest {
    /**
     * Address of the connected device in these tests; savedIds filters the saved rows by it.
     */
    private static final String MAC = "D4:36:39:8A:51:C2";
    /**
     * One day in milliseconds, used to date records relative to now.
     */
    private static final long DAY = 86400000L;

    @Test
    public void onlineHistoryFetchesTheDeviceRecordsAndOpensOne() {
        startConnected();
        host.tap("cancel_btn");
        openHistory();
        // Rows run newest first, records 5 down to 1, and show the name of each record's mode.
        assertEquals(Arrays.asList(SPEED, FLIGHT, ROAD, DISTANCE, SPEED), shown("mode_tv"));
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 4, 5)), savedIds());
        HistoryData latest = LitePal.where("historyDetailId=?", "5").find(HistoryData.class).get(0);
        assertEquals(MAC, latest.getMac());
        // Record 5's time, 4200, and its 21 speed samples are stored with its row.
        assertEquals(4200, latest.getTime());
        assertEquals(21, latest.getSpeedList().size());

        // Row 0 is record 5, and it opens a detail whose first result row reads 0-60km/h.
        host.tap("items_rl", 0);
        assertNotNull(host.front(TestDetailActivity.class));
        assertTrue(host.runUntil(() -> text("item_rl2_body").equals("0-60km/h"), 2000));
    }

    @Test
    public void offlineHistoryShowsTheLastDevicesSavedRecordsNewestFirst() {
        startConnected();
        host.tap("cancel_btn");
        // Offline straight after connecting: Settings reads the device that Main saves on the way.
        device.switchOff();
        host.run(500);
        host.tap("llRight");
        assertEquals("GPSspeed", text("name_tv"));
        // The firmware row (version_rl) is hidden offline; the look-up still writes its text.
        assertEquals("V1.05", ((TextView) host.front().findViewById(R.id.version_tv)).getText().toString());
        host.tap("history_rl");
        assertTrue(host.shows("history_null_rl"));
        assertFalse(host.shows("recycle_history_list"));
        // Back returns to Settings, so the next tap reopens the list and reads the database again.
        host.back();

        // The rows are saved out of date order, with one row under another address. The list sorts
        // MAC's rows by timestamp, newest first, which gives modes 2, 1 and 0 as Road, Distance
        // and Speed, and it leaves out the other device's mode 3 row.
        save(MAC, 1796000000L, 0);
        save(MAC, 1796200000L, 2);
        save("D4:36:39:8A:51:C3", 1796300000L, 3);
        save(MAC, 1796100000L, 1);
        host.tap("history_rl");
        assertEquals(Arrays.asList(ROAD, DISTANCE, SPEED), shown("mode_tv"));
    }

    @Test
    public void syncDropsRepeatsAndFetchesOnlyWhatCameAfterItsMark() {
        // Dates are set from the real clock so that they fall before or after the mark that the
        // first sync leaves.
        long now = System.currentTimeMillis();
        List<GpsSpeedDevice.Record> records = device.getRecords();
        for (int i = 0; i < 4; i++) {
            // Records 1 to 4 are dated 5, 4, 3 and 2 days ago.
            records.get(i).date = date(now - (5 - i) * DAY);
        }
        // Record 5 is dated after any sync, so every sync lists it again.
        records.get(4).date = date(now + DAY);
        startConnected();
        host.tap("cancel_btn");
        openHistory();
        assertEquals(5, LitePal.findAll(HistoryData.class).size());
        // llRight enters selection mode, and row 4 is record 1, the oldest; the second llRight,
        // followed by confirm, deletes it.
        host.tap("llRight");
        host.tap("items_rl", 4);
        host.tap("llRight");
        host.tap("confirm");
        host.back();

        // A new road record dated two days ahead; its 60 s duration is saved as its time.
        GpsSpeedDevice.Record road = new GpsSpeedDevice.Record();
        road.id = 6;
        road.mode = 2;
        road.date = date(now + 2 * DAY);
        road.duration = 60;
        records.add(road);
        openHistory();
        // Record 1, older than the last sync and deleted here, stays deleted.
        assertEquals(Arrays.asList(ROAD, SPEED, FLIGHT, ROAD, DISTANCE), shown("mode_tv"));
        assertEquals(new TreeSet<>(Arrays.asList(2, 3, 4, 5, 6)), savedIds());
        // Record 5, listed again, is not saved a second time, so there are still five rows.
        assertEquals(5, LitePal.findAll(HistoryData.class).size());
        assertEquals(60, LitePal.where("historyDetailId=?", "6").find(HistoryData.class).get(0).getTime());
    }

    /** 128 records: the count's low byte is 0x80, and each new record still gets its detail. */
    @Test
    public void aCountOf128FetchesEveryNewRecordsDetail() {
        long now = System.currentTimeMillis();
        List<GpsSpeedDevice.Record> records = device.getRecords();
        // Records 1 to 5 are reused from the device's list and 6 to 128 are added, all of them
        // road records with a 60 s duration.
        for (int id = 1; id <= 128; id++) {
            GpsSpeedDevice.Record road = id <= 5 ? records.get(id - 1) : new GpsSpeedDevice.Record();
            road.id = id;
            road.mode = 2;
            road.duration = 60;
            // Ids 1 to 126 are dated two days back, before the mark; 127 and 128 are dated one and
            // two days ahead.
            road.date = date(id <= 126 ? now - 2 * DAY : now + (id - 126) * DAY);
            if (id > 5) {
                records.add(road);
            }
        }
        // The mark is stored in seconds, so ids 1 to 126 count as already synced.
        SharedPreferencesUtils.setParam(RuntimeEnvironment.getApplication(), MAC + "data_total_timestamp", now / 1000);
        startConnected();
        host.tap("cancel_btn");
        openHistory();
        // Only records 127 and 128 are fetched and saved, and each gets its detail time of 60.
        assertEquals(Arrays.asList(ROAD, ROAD), shown("mode_tv"));
        assertEquals(2, LitePal.findAll(HistoryData.class).size());
        for (HistoryData saved : LitePal.findAll(HistoryData.class)) {
            assertEquals(60, saved.getTime());
        }
    }

    @Test
    public void deleteAsksAndKeepsTheUntickedRecords() {
        startConnected();
        host.tap("cancel_btn");
        openHistory();
        host.tap("llRight");
        // The first llRight enters selection mode; the second, with nothing ticked, only shows a
        // toast.
        host.tap("llRight");
        assertEquals(string(R.string.please_choose_one), ShadowToast.getTextOfLatestToast());
        // In the newest-first order, rows 1 and 3 are records 4 and 2.
        host.tap("items_rl", 1);
        host.tap("items_rl", 3);
        host.tap("llRight");
        // Ticking rows and tapping delete change nothing saved until the dialog is confirmed.
        assertEquals(5, LitePal.findAll(HistoryData.class).size());
        host.tap("confirm");
        assertEquals(Arrays.asList(SPEED, ROAD, SPEED), shown("mode_tv"));
        assertEquals(new TreeSet<>(Arrays.asList(1, 3, 5)), savedIds());
    }

    @Test
    public void unansweredSyncTimesOut() {
        startConnected();
        host.tap("cancel_btn");
        host.tap("llRight");
        // The link drops as the history opens: no record list comes.
        device.switchOff();
        host.tap("history_rl");
        assertNotNull(host.front(HistoryDataTotalActivity.class));
        // The history screen still opens, and with no list arriving the time_out toast shows
        // within 31 s of host time.
        assertTrue(host.runUntil(() -> toasted(R.string.time_out), 31000));
    }


    /**
     * The mode names the list shows, compared against row texts.
     */
    private static final String SPEED = "Speed mode", DISTANCE = "Distance mode", ROAD = "Road mode", FLIGHT = "Flight mode";

    /** Opens Settings, then its history. */
    private void openHistory() {
        // Callers may start on Main or on Settings; only Main needs llRight first.
        if (host.front() instanceof MainActivity) {
            host.tap("llRight");
        }
        host.tap("history_rl");
        // Waits for the history screen with its loading dialog closed; the result is not asserted,
        // and the callers' checks follow.
        host.runUntil(() -> host.front() instanceof HistoryDataTotalActivity && host.dialog() == null, 5000);
    }

    /**
     * Texts of the given view for every adapter row, in list order.
     */
    private List<String> shown(String id) {
        RecyclerView list = (RecyclerView) host.find("recycle_history_list", 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) host.find(id, i)).getText().toString());
        }
        return texts;
    }

    /**
     * Detail ids of the rows saved under MAC only, in sorted order.
     */
    private static TreeSet<Integer> savedIds() {
        TreeSet<Integer> ids = new TreeSet<>();
        for (HistoryData data : LitePal.where("mac=?", MAC).find(HistoryData.class)) {
            ids.add(data.getHistoryDetailId());
        }
        return ids;
    }

    private static void save(String mac, long timestamp, int mode) {
        HistoryData data = new HistoryData();
        data.setMac(mac);
        data.setTimestamp(timestamp);
        data.setMode(mode);
        // save() returns false when the insert fails, and asserting it makes that fail the test.
        assertTrue(data.save());
    }

    /**
     * Formats in UTC as yyyy-MM-dd HH:mm:ss, the text form used in the records' date field.
     */
    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }
}
