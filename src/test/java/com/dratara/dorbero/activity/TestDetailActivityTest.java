/*
 * Robolectric checks of TestDetailActivity, the result screen. Two tests drive it from Main with
 * the connected device: reading the latest result and sharing it. The others open it straight from
 * a history record built by open, which packs the given bytes into a record frame, parses it with
 * ParseData and starts the activity with the parsed HistoryData. Assertions read the shown
 * TextViews, the LineChart's datasets, the share dialog's buttons and the ACTION_SEND intents. For
 * each intent, sent maps the FileProvider URI back to a file under the app's external files
 * folders, and the @Before step keeps those URIs tied to the current test's folders.
 */
package com.dratara.dorbero.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.dratara.dorbero.AppTest;
import com.dratara.dorbero.R;
import com.dratara.dorbero.bean.HistoryData;
import com.dratara.dorbero.data.ParseData;
import com.dratara.dorbero.tool.SharedPreferencesUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 (latest result) and 7 (share a result), then the rules the result screen rests on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestDetailActivityTest extends AppTest {

    /** Each test gets new app folders, but FileProvider keeps the first test's in a static cache. */
    @Before
    public void forgetFileProviderPaths() throws Exception {
        // The cache is a private static map, so it is reached by reflection and read with a null
        // receiver. Once it is emptied, the next URI lookup for the authority builds its paths
        // from this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Reads the latest result twice: first in the device's mode 0, then after the device switches
     * to mode 2. Each time it checks the request frame and the fields shown.
     */
    @Test
    public void readDataShowsTheLatestResultOfTheDevicesMode() {
        startConnected();
        // Dismisses the dialog shown right after connecting (the upgrade prompt in
        // UpgradeActivityTest) so Main's read_data_rl can be tapped.
        host.tap("cancel_btn");
        openFromMain("0-60km/h");
        // Same layout as the frames open and BleUtilTest.frame build: head 0x0F, byte 1 the frame
        // length minus 4 (8 - 4 = 4), byte 2 the command, two 0xFF at the end.
        assertArrayEquals(new byte[]{0x0F, 4, 0x02, 0, 0, 3, -1, -1}, device.getLastFrame());
        assertEquals("Speed mode", text("item_rl1_body"));
        assertEquals("0' 4.20''", text("fly_tv"));
        List<LineDataSet> sets = ((LineChart) host.front().findViewById(R.id.chart)).getData().getDataSets();
        // Each dataset has one entry per sample, 21 here, the same count that gives the 21 sample
        // rows of the shared sheet. Dataset 1 holds speeds, so its last entry lands within 1 of
        // 60, the top of the 0-60km/h range.
        assertEquals(21, sets.get(0).getEntries().size());
        assertEquals(21, sets.get(1).getEntries().size());
        assertEquals(60f, sets.get(1).getEntries().get(20).getY(), 1f);

        host.back();
        // The mode is changed on the device while Main is in front. Reading before Main shows the
        // red dot could still fetch the mode-0 result.
        device.getStatus().mode = 2;
        device.getStatus().newRecord = 1; // the red dot tells that Main has read the new mode
        assertTrue(host.runUntil(() -> host.front() instanceof MainActivity && host.shows("red_point_new_msg_iv"), 20000));
        openFromMain("1250m");
        // Against the mode-0 request on 63, only byte 2 and the body bytes differ.
        assertArrayEquals(new byte[]{0x0F, 4, 0x04, 0, 2, 7, -1, -1}, device.getLastFrame());
        assertEquals("Road mode", text("item_rl1_body"));
        // Mode 2 shows whole seconds with no hundredths, the same format timeFormats checks.
        assertEquals(" 1'46''", text("item_rl3_body"));
        assertEquals("43km/h", text("item_rl4_body"));
        assertEquals("71km/h", text("fly_tv"));
        assertEquals("3.25", text("item_rl6_body"));
    }

    /**
     * Share opens a dialog whose cancel_btn is Excel and whose confirm_btn is Screenshot in modes
     * 0 and 1. Each choice sends one ACTION_SEND intent, and host.outside grows by one per choice.
     */
    @Test
    public void shareSendsAnExcelFileAndAScreenshot() throws Exception {
        startConnected();
        host.tap("cancel_btn");
        openFromMain("0-60km/h");
        host.tap("llRight");
        host.tap("cancel_btn");
        // Writing the file happens off the main thread, so the test waits for the intent instead
        // of expecting it right after the tap.
        assertTrue(host.runUntil(() -> host.outside.size() == 1, 20000));
        File excel = sent(host.outside.get(0), "application/vnd.ms-excel", "csv");
        // Four lines before the samples (header, summary, blank line, column titles), 21 sample
        // rows and one closing line, the same layout excelRowsAndTheirLastLine checks row by row.
        assertEquals(4 + 21 + 1, Workbook.getWorkbook(excel).getSheet(0).getRows());

        host.tap("llRight");
        host.tap("confirm_btn");
        assertTrue(host.runUntil(() -> host.outside.size() == 2, 20000));
        sent(host.outside.get(1), "image/*", "share");
    }

    /**
     * With bit 15 clear, the end is in the unit that the mode's plain values use. With bit 15 set,
     * it is in mph or ft, so unit 0 converts it back: 37 mph shows as 60 km/h, and the start 10
     * shows as 16. 0xFFFF gives 32767 (0x7FFF) in unit 1, 0-0km/h in mode 0 unit 0, and 9987m in
     * mode 1 unit 0.
     */
    @Test
    public void endValueBit15AndThe65535CaseInBothUnits() {
        // {mode, start, end, unit, shown}: bit 15 marks an end in mph or ft.
        Object[][] cases = {
                {0, 0, 60, 0, "0-60km/h"}, {0, 0, 60, 1, "0-37mph"},
                {0, 10, 0x8000 | 37, 0, "16-60km/h"}, {0, 10, 0x8000 | 37, 1, "10-37mph"},
                {0, 10, 0xFFFF, 0, "0-0km/h"}, {0, 10, 0xFFFF, 1, "10-32767mph"},
                {1, 0, 100, 1, "0-328ft"}, {1, 0, 0x8000 | 328, 0, "0-100m"}, {1, 0, 0x8000 | 328, 1, "0-328ft"},
                {1, 0, 0xFFFF, 0, "0-9987m"}, {1, 0, 0xFFFF, 1, "0-32767ft"}};
        for (Object[] c : cases) {
            int end = (int) c[2];
            // Record bytes after the unit are mode, start, end high byte, end low byte, then
            // minutes, seconds and hundredths (0' 5.00''). For example, 0x8000 | 37 = 0x8025
            // splits into 0x80 and 0x25.
            Activity activity = open((int) c[3], (int) c[0], (int) c[1], end >> 8, end & 0xFF, 0, 5, 0);
            assertEquals(c[4], text(activity, R.id.item_rl2_body));
        }
    }

    @Test
    public void distanceModeSpeedsInMph() {
        // Unit 1, mode 1, range 0-100, time 0' 5.00'', then two samples of 100.
        Activity activity = open(1, 1, 0, 0, 100, 0, 5, 0, 100, 100);
        // Shows 62, and the chart point below is 62.1: 100 × 0.621, the factor that also turns 60
        // into 37 in the range cases.
        assertEquals("62mph", text(activity, R.id.height_tv));
        LineChart chart = activity.findViewById(R.id.chart);
        assertEquals(62.1f, chart.getData().getDataSets().get(1).getEntries().get(1).getY(), 0.1f);
    }

    @Test
    public void timeFormats() {
        // Modes 0 and 1: minutes, seconds and hundredths.
        assertEquals("1' 5.07''", text(open(0, 0, 0, 0, 60, 1, 5, 7), R.id.fly_tv));
        // Modes 2 and 3: whole seconds; flight in ft with a height below the start.
        Activity road = open(0, 2, 0x10, 0x74, 0x04, 0xE2, 2, 5, 0x1B, 0xD9, 0x01, 0x45);
        // Mode 2 reads minutes and seconds from the two bytes after the four range bytes (2 and 5
        // here), with no hundredths. A single-digit value is padded with a space.
        assertEquals(" 2' 5''", text(road, R.id.item_rl3_body));
        Activity fly = open(1, 3, 0x10, 0x74, 0x04, 0xE2, 0, 59, 0x1B, 0xD9, 0xFF, 0xF6);
        assertEquals(" 0'59''", text(fly, R.id.item_rl3_body));
        // Bytes 0x04 0xE2 are 1250 (the 1250m of mode 2's range). With unit 1, 1250 × 3.2808 ≈
        // 4101 ft.
        assertEquals("4101ft", text(fly, R.id.item_rl2_body));
        assertEquals("26mph", text(fly, R.id.item_rl4_body));
        // The last two bytes 0xFF 0xF6, read as a signed 16-bit value, are -10, and -10 × 3.2808 =
        // -32.8, shown as -33ft.
        assertEquals("-33ft", text(fly, R.id.fly_tv));
    }

    /**
     * Unit 1, mode 0, range 0-30 (19 mph), time 1' 4.05'' and three samples 0, 10 and 20. This
     * gives 4 + 3 + 1 = 8 rows.
     */
    @Test
    public void excelRowsAndTheirLastLine() throws Exception {
        Activity activity = open(1, 0, 0, 0, 30, 1, 4, 5, 0, 10, 20);
        // In modes 0 and 1, the dialog's cancel_btn is the Excel button.
        Intent intent = share(activity, R.id.cancel_btn);
        Sheet sheet = Workbook.getWorkbook(sent(intent, "application/vnd.ms-excel", "csv")).getSheet(0);
        assertEquals(8, sheet.getRows());
        assertRow(sheet, 0, "Test mode", "Test speed", "Time", "Acceleration", "Max speed");
        assertRow(sheet, 1, "Speed mode", "0-19mph", "1' 4.05''", "1.06g", "19mph");
        assertRow(sheet, 2, "");
        assertRow(sheet, 3, "Time(s)", "Acceleration (g)", "Speed mph");
        // Sample rows step by 0.2 s starting at 0.2. Acceleration and speed are written with two
        // decimals.
        assertRow(sheet, 4, "0.2", "0.00", "0.00");
        assertRow(sheet, 5, "0.4", "0.53", "3.11");
        assertRow(sheet, 6, "0.6", "1.06", "9.32");
        // The closing line holds the total time in seconds (1' 4.05'' = 64.05), an empty
        // acceleration cell and the max speed with one decimal.
        assertRow(sheet, 7, "64.05", "", "19.0");
    }

    @Test
    public void shareDialogButtonsPerMode() {
        // One record per mode 0 to 3. Modes 2 and 3 use the longer layout from timeFormats.
        int[][] records = {{0, 0, 0, 60, 0, 5, 0}, {1, 0, 0, 100, 0, 5, 0},
                {2, 0, 1, 0, 1, 0, 5, 0, 1, 0, 1}, {3, 0, 1, 0, 1, 0, 5, 0, 1, 0, 1}};
        for (int[] record : records) {
            Activity activity = open(0, record);
            activity.findViewById(R.id.llRight).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView excel = dialog.findViewById(R.id.cancel_btn);
            TextView screenshot = dialog.findViewById(R.id.confirm_btn);
            assertEquals("Screenshot", screenshot.getText().toString());
            // Only modes 0 and 1 record samples. There cancel_btn reads Excel and Screenshot is
            // drawn in btn_gray; in modes 2 and 3 it reads Cancel.
            boolean samples = record[0] < 2;
            assertEquals(samples ? "Excel" : "Cancel", excel.getText().toString());
            assertEquals(samples, screenshot.getCurrentTextColor() == activity.getColor(R.color.btn_gray));
            if (!samples) {
                excel.performClick();
                // Runs the main looper so the dismissal posted by the click has happened before
                // isShowing is checked.
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(dialog.isShowing());
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
        }
    }

    /** A test that recorded nothing (mode 4) still offers Excel: it writes and sends nothing, and nothing fails. */
    @Test
    public void excelOfANoDataRecordSendsNothing() throws Exception {
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide handler so that an exception escaping the background write on
        // any thread is collected. The handler in place before is put back in finally, so later
        // tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            Activity activity = open(0, 4, 0);
            activity.findViewById(R.id.llRight).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
            // Gives the background work a second to finish or fail before thrown is checked.
            // Without the wait, an empty list would prove nothing.
            Thread.sleep(1000);
            assertEquals(new ArrayList<>(), thrown);
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * The range text doubles as proof that the wanted record has loaded. The wait also requires
     * the loading dialog to be gone, for up to 10000.
     */
    private void openFromMain(String shown) {
        host.tap("read_data_rl");
        assertTrue(host.runUntil(() -> host.front() instanceof TestDetailActivity && host.dialog() == null
                && host.shows("item_rl2_body") && text("item_rl2_body").equals(shown), 10000));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A record opened from History: the device's record frame from [4], read by ParseData. */
    private static Activity open(int unit, int... record) {
        Application app = RuntimeEnvironment.getApplication();
        // The unit is stored before the activity is built, so the screen reads it when it is
        // created.
        SharedPreferencesUtils.setParam(app, "device_unit", unit);
        // Four head bytes, the record, three tail bytes. Byte 1 is the frame length minus 4: seven
        // record bytes make a 14-byte frame with byte 1 = 10. Byte 3 and the tail stay 0.
        byte[] frame = new byte[record.length + 7];
        frame[0] = 0x0F;
        frame[1] = (byte) (record.length + 3);
        frame[2] = 0x07;
        for (int i = 0; i < record.length; i++) {
            // The cast keeps the low 8 bits, so values above 127 such as 0xE2 are stored as
            // negative bytes and parse back to their unsigned meaning.
            frame[4 + i] = (byte) record[i];
        }
        HistoryData data = ParseData.parseHistoryDetail(frame, new HistoryData());
        Intent intent = new Intent(app, TestDetailActivity.class).putExtra("which", "history").putExtra("history_data", data);
        Activity activity = Robolectric.buildActivity(TestDetailActivity.class, intent).setup().get();
        // Moves the main looper 300 ms ahead so that work the activity posts or delays at start is
        // done before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /** Taps Share, then the button, and waits for the intent the background thread sends. */
    private static Intent share(Activity activity, int button) throws InterruptedException {
        activity.findViewById(R.id.llRight).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Polls up to 500 times with 20 ms sleeps, about 10 s, because the intent is started from
        // a background thread.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing shared");
    }

    /** Checks the send intent and returns the file its FileProvider URI names. */
    private static File sent(Intent intent, String type, String folder) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(type, intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dratara.dorbero.fileprovider", uri.getAuthority());
        // The provider path name is taken as the folder name under getExternalFilesDir, so "csv"
        // resolves to the folder the sheet was written to.
        assertEquals(folder, uri.getPathSegments().get(0));
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(folder), uri.getLastPathSegment());
        assertTrue(file.length() > 0);
        return file;
    }

    private static void assertRow(Sheet sheet, int row, String... cells) {
        for (int col = 0; col < cells.length; col++) {
            // Only the given columns are compared; further cells on the row are not checked. A row
            // given as "" checks column 0 only.
            assertEquals("row " + row + " col " + col, cells[col], sheet.getCell(col, row).getContents());
        }
    }
}
