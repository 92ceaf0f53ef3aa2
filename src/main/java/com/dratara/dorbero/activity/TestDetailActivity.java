/*
 * Shows the details of one test result in one of four modes (0 and 1 with an acceleration and
 * speed chart, 2 and 3 as plain figures), and lets the user share it as a screenshot or an .xls
 * sheet. Data comes either from a HistoryData parcel in the intent (the "history" path) or from
 * the connected BLE device (the "main" path), where a request packet is written and the reply
 * arrives through EventBus, is parsed into mHistoryData and handed to toShow. toShow fills the
 * views after a 200 ms delay, converting values by the stored unit setting mUnit. For modes 0 and
 * 1 it also stores the text rows that shareInfo later writes and draws the chart through showImg
 * and setData. The share dialog reads mHistoryData and those rows, so an Excel export has content
 * only after toShow has handled mode 0 or 1.
 */
package com.dratara.dorbero.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.Gson;
import com.dratara.dorbero.api.Config;
import com.dratara.dorbero.api.EventBusCode;
import com.dratara.dorbero.R;
import com.dratara.dorbero.activity.base.BaseActivity;
import com.dratara.dorbero.bean.DeviceInfo;
import com.dratara.dorbero.bean.EventBusMessage;
import com.dratara.dorbero.bean.HistoryData;
import com.dratara.dorbero.data.ParseData;
import com.dratara.dorbero.tool.ArrayUtil;
import com.dratara.dorbero.tool.CustomDialog;
import com.dratara.dorbero.tool.DataUtil;
import com.dratara.dorbero.tool.ExcelUtil;
import com.clj.fastble.utils.HexUtil;
import com.dratara.dorbero.tool.LogUtil;
import com.dratara.dorbero.tool.MyTitleBar;
import com.dratara.dorbero.tool.SharedPreferencesUtils;
import com.dratara.dorbero.tool.Tip;
import com.dratara.dorbero.tool.logger.ILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * View fields are bound by ButterKnife from activity_test_detail; the rows item_rl1 to item_rl6
 * are retitled, filled and hidden per mode by toShow, so the same row can mean different values in
 * different modes.
 */
public class TestDetailActivity extends BaseActivity {
    @BindView(R.id.detail_title)
    MyTitleBar mDetailTitle;
    @BindView(R.id.item_rl1_body)
    TextView itemRl1Body;
    @BindView(R.id.item_rl2_title)
    TextView itemRl2Title;
    @BindView(R.id.item_rl2_body)
    TextView itemRl2Body;
    @BindView(R.id.item_rl3_title)
    TextView itemRl3Title;
    @BindView(R.id.item_rl3_body)
    TextView itemRl3Body;
    @BindView(R.id.item_rl4_title)
    TextView itemRl4Title;
    @BindView(R.id.item_rl4_body)
    TextView itemRl4Body;
    @BindView(R.id.speed_title_hint)
    TextView speedTitleHint;
    @BindView(R.id.chart_title_ll)
    LinearLayout mChartTitlell;
    @BindView(R.id.fly_tv)
    TextView flyTv;
    @BindView(R.id.fly_hint)
    TextView flyHintTv;
    @BindView(R.id.fly_unit_tv)
    TextView flyUnitTv;
    @BindView(R.id.height_tv)
    TextView heightTv;
    @BindView(R.id.height_hint)
    TextView heightHintTv;
    @BindView(R.id.height_unit_tv)
    TextView heightUnitTv;
    @BindView(R.id.lay_fly)
    LinearLayout layFly;
    @BindView(R.id.lay_height)
    LinearLayout layHeight;
    @BindView(R.id.item_rl2)
    RelativeLayout itemRl2;
    @BindView(R.id.item_rl3)
    RelativeLayout itemRl3;
    @BindView(R.id.item_rl5)
    RelativeLayout itemRl5;
    @BindView(R.id.item_rl5_title)
    TextView itemRl5Title;
    @BindView(R.id.item_rl5_body)
    TextView itemRl5Body;
    @BindView(R.id.item_rl6)
    RelativeLayout itemRl6;
    @BindView(R.id.item_rl6_title)
    TextView itemRl6Title;
    @BindView(R.id.item_rl6_body)
    TextView itemRl6Body;
    @BindView(R.id.item_rl4)
    RelativeLayout itemRl4;
    @BindView(R.id.acc_title_hint)
    TextView accTitleHint;
    /**
     * Dual-axis chart: acceleration is drawn against the left axis and speed against the right
     * one; it is made visible only in modes 0 and 1.
     */
    @BindView(R.id.chart)
    LineChart mChart;

    /**
     * Set only on the "main" path; its test mode chooses the request packet in getFromMainMsg.
     */
    private DeviceInfo mDeviceInfo;
    /**
     * On the "history" path this comes from the intent; on the "main" path it is an empty object
     * that parseHistoryDetail fills from the device reply. showShare, shareInfo, getRecordData and
     * setNoData all read this field.
     */
    private HistoryData mHistoryData;
    /**
     * Target of the BLE writes; it is taken from the intent only on the "main" path.
     */
    private BleDevice mBleDevice;
    /**
     * Either "history" or "main", from the intent extra "which"; the extra must be present,
     * because equals is called on it directly.
     */
    private String mWhich;
    private String mLastMac;
    private LineData mLineData;
    /**
     * Reassigned from mHistoryData in setNoData and in showShare before it is used.
     */
    private int mode = 0;
    /**
     * 0 selects metric output (m, km/h), 1 selects imperial output (ft, mph), as the branches in
     * toShow show.
     */
    private int mUnit;
    private MediaProjectionManager mediaManage;
    private YAxis mAxisLeft;

    //share
    private ArrayList<String> textDatas;
    /**
     * Column headers for the per-sample rows of the export: time, acceleration, and speed with its
     * unit.
     */
    private ArrayList<String> textLists;
    /**
     * Header row passed to ExcelUtil.initExcel.
     */
    private String[] textTitles;

    /**
     * The first argument is the value, drawn large, and the second the unit, drawn small; results
     * go through Html.fromHtml, and an empty unit is passed when the value is a time.
     */
    public static final String SPEED_VELOCITY = "<big>%s</big><small>%s</small>";

    @Override
    protected void getLayout() {
        setContentView(R.layout.activity_test_detail);
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void setTitleBar() {
        mDetailTitle.initViewsVisible(true, true, true, true, true, true);
        mDetailTitle.setAppTitle(getString(R.string.test_result));
        mDetailTitle.setOnLeftButtonClickListener(v -> {
            onBackPressed();
        });
        mDetailTitle.setRightTitle(getString(R.string.share));
        // The right title button opens the share dialog, which offers a screenshot or an Excel
        // export.
        mDetailTitle.setOnRightButtonClickListener(v -> {
            showShare();
        });

    }

    @Override
    protected void init() {
        // The chart is configured before any data can arrive, so setData only has to attach data
        // sets.
        initChart();

        mWhich = getIntent().getStringExtra("which");
        if (mWhich.equals("history")) {//从历史记录来的
            int isOnOff = getIntent().getIntExtra("isOnOff", 0);
            mHistoryData = getIntent().getParcelableExtra(Config.HISTORY_SINGLE_DATA);
            setOffInfo();
        } else if (mWhich.equals("main")) {//从主页来的
            // The load dialog is closed by either write callback in getFromMainMsg, whether the
            // write succeeds or fails.
            Tip.showLoadDialog(mContext);
            mDeviceInfo = getIntent().getParcelableExtra("deviceInfo");
            mBleDevice = getIntent().getParcelableExtra(Config.BLE_SEND_BLEDEVICE);
            // A fresh object for parseHistoryDetail to fill when the device answers.
            mHistoryData = new HistoryData();
            // Only the request is sent here; the result reaches the screen later through
            // onSubEventBus.
            getFromMainMsg();
        }

        mLastMac = (String) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC, "");

        // mUnit is read after the history path has already called toShow, which still works
        // because toShow reads mUnit inside a runnable posted 200 ms later, after init has
        // returned.
        mUnit = (int) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC_UNIT, 0);//0代表米，1代表英尺
        LogUtil.error("Storm", mUnit + "  单位");
    }

    /**
     * Both branches call toShow, so only modes 0 to 3 are shown on the history path; any other
     * mode leaves the views as laid out.
     */
    private void setOffInfo() {

        if (mHistoryData.getMode() == 0 || mHistoryData.getMode() == 1) {
            toShow(mHistoryData);
        } else if (mHistoryData.getMode() == 2 || mHistoryData.getMode() == 3) {
            toShow(mHistoryData);
        }
    }

    /**
     * Fills the rows with zero placeholders and hides the chart and the fly block. The mode label
     * comes from the field mHistoryData, not from the object that toShow was given.
     */
    private void setNoData(){
        mode = mHistoryData.getMode();
        switch (mode){
            case 3:
                itemRl1Body.setText(getString(R.string.fly_mode));
                break;
            case 2:
                itemRl1Body.setText(getString(R.string.track_mode));
                break;
            case 0:
                itemRl1Body.setText(getString(R.string.speed_mode));
                break;
            case 1:
                itemRl1Body.setText(getString(R.string.distance_mode));
                break;
        }

        itemRl2Body.setText("0m");
        itemRl3Body.setText("0'0\"");
        itemRl4Body.setText("0km/h");
        itemRl5Body.setText("0km/h");
        itemRl6Body.setText("0");
        mChart.setVisibility(View.INVISIBLE);
        layFly.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the chart a static display: touch, drag, scaling and highlighting are all off. The
     * legend is disabled, so the placement settings after it take effect only if it is enabled
     * again.
     */
    private void initChart() {
        mChart.getDescription().setEnabled(false);
        mChart.setTouchEnabled(false);
        mChart.setDragDecelerationFrictionCoef(0.8f);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setPinchZoom(false);
        mChart.animateX(2000);
        Legend legend = mChart.getLegend();
        legend.setEnabled(false);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
    }

    /**
     * Builds a request packet that carries the history detail id at index 4, then writes it to the
     * device. Checksum example: id 5 gives 1 + 0x07 + 0x00 + 5 + 0x00 = 13, which is stored at
     * index 6; the byte sum wraps modulo 256.
     */
    private void getFromHistoryData() {
        byte[] data = new byte[]{0x0f, (byte) 0x05, 0x07, 0x00, (byte) mHistoryData.getHistoryDetailId(), (byte) 0x00, 0x00, (byte) 0xff, (byte) 0xff};
        //数据校验
        byte sumCheck = 0x01;
        // The sum covers indexes 2 to length-4; the first two bytes and the checksum byte and the
        // two trailing bytes are left out.
        for (int i = 2; i < data.length - 3; i++) {
            sumCheck += data[i];
        }
        data[data.length - 3] = (byte) (sumCheck & 0xFF);

        ILogger.d("history_data:" + HexUtil.formatHexString(data, true));
        // The callbacks report only whether the write went out; they carry no result data.
        BleManager.getInstance().write(
                mBleDevice,
                Config.UUID_SERVICE,
                Config.UUID_WRITE,
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Tip.closeLoadDialog();
                        ILogger.d("请求成功");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Tip.closeLoadDialog();
                        Tip.showToast(mContext, R.string.send_error);
                    }
                });
    }

    /**
     * Asks the device for the detail of the last test in the current mode; the reply is handled in
     * onSubEventBus under EVENT_BUS_READ_DATA.
     */
    private void getFromMainMsg() {
        int testMode = mDeviceInfo.getTestMode();
        byte[] data = new byte[]{0x0f, (byte) 0x04, 0x02, 0x00, (byte) testMode, 0x00, (byte) 0xff, (byte) 0xff};
        // Index 2 is rewritten by mode: 0x02 for modes 0 and 1, 0x04 for modes 2 and 3; any other
        // mode keeps the 0x02 from the initializer.
        switch (testMode) {
            case 0:
            case 1:
                data[2] = 0x02;
                break;
            case 2:
            case 3:
                data[2] = 0x04;
                break;

        }
        // Checksum over indexes 2 to 4, starting from 1. Mode 2 gives 1 + 0x04 + 0x00 + 0x02 = 7,
        // stored at index 5; the trailing 0xff bytes are not summed.
        byte sumCheck = 0x01;
        for (int i = 2; i < data.length - 3; i++) {
            sumCheck += data[i];
        }
        data[data.length - 3] = (byte) (sumCheck & 0xff);

        ILogger.d("from main history detail:" + Arrays.toString(data));
        // Success only means the write went out; the detail itself arrives later as
        // EVENT_BUS_READ_DATA.
        BleManager.getInstance().write(
                mBleDevice,
                Config.UUID_SERVICE,
                Config.UUID_WRITE,
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Tip.closeLoadDialog();
                        ILogger.d("请求成功");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Tip.closeLoadDialog();
                        Tip.showToast(mContext, R.string.send_error);
                    }
                });
    }

    /**
     * Renders one result by mode: 0 speed test, 1 distance test, 2 track, 3 fly, and 4 the empty
     * placeholder. All view work runs in the posted runnable.
     */
    private void toShow(HistoryData data) {
        // new Handler() binds to the looper of the calling thread, which is the main thread for
        // both callers (init and the MAIN-mode subscriber), so the runnable may touch views.
        new Handler().postDelayed(() -> {

            LogUtil.error("Storm", new Gson().toJson(data));

            int testMode = data.getMode();
            switch (testMode) {
                case 0:
                    layFly.setVisibility(View.GONE);
                    mChartTitlell.setVisibility(View.VISIBLE);
                    mChart.setVisibility(View.VISIBLE);
                    itemRl3.setVisibility(View.GONE);
                    itemRl1Body.setText(getString(R.string.speed_mode));
                    itemRl2Title.setText(getString(R.string.test_speed));
                    // A fixed factor from getUnitKm(1), used in both directions below regardless
                    // of mUnit.
                    float unitKm = DataUtil.getUnitKm(1);
                    int endSpeed = 0;
                    int startSpeed = 0;
                    // When the high bit is set, 32768 is subtracted first: endSpeed 32868 gives
                    // 100, shown as round(100 / unitKm) for mUnit 0 or as 100 for mUnit 1. Without
                    // the bit, 100 stays 100 for mUnit 0 and becomes round(100 * unitKm) for mUnit
                    // 1. startSpeed is never masked.
                    if (data.getEndSpeed() >= 32768) { //最高位为1时 实际值 = data.getEndSpeed() - 32768
                        if (mUnit == 0) {
                            // With mUnit 0, the value 65535 shows as "0-0".
                            if (data.getEndSpeed() == 65535) {
                                endSpeed = 0;
                                startSpeed = 0;
                            } else {
                                endSpeed = Math.round((data.getEndSpeed() - 32768)/unitKm);
                                startSpeed =  Math.round((data.getStartSpeed())/unitKm);
                            }
                        } else {
                            endSpeed = Math.round((data.getEndSpeed() - 32768));
                            startSpeed =  Math.round(data.getStartSpeed());
                        }
                    } else {//实际值 data.getEndSpeed
                        if (mUnit == 0) {//km/h
                            endSpeed = Math.round((data.getEndSpeed()));
                            startSpeed = Math.round((data.getStartSpeed()));
                        }else {//mile/h
                            endSpeed = Math.round((data.getEndSpeed()*unitKm));
                            startSpeed = Math.round((data.getStartSpeed()*unitKm));
                        }

                    }

                    itemRl2Body.setText(startSpeed + "-" + endSpeed + (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih)));
                    speedTitleHint.setText(String.format(getString(R.string.speed_unit), (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih))));
                    // getTime() is in milliseconds here: 75430 gives " 1'15.43''" (75430 / 60000 =
                    // 1, 15430 / 1000 = 15, 430 / 10 = 43); %2d pads to two characters.
                    itemRl3Body.setText(String.format("%2d'%2d.%02d''",
                            data.getTime() / 60000,
                            data.getTime() % 60000 / 1000,
                            data.getTime() % 60000 % 1000 / 10));

                    itemRl4Title.setText(getString(R.string.acceleration));
                    // Left unchanged when the list is missing or empty, so the row keeps whatever
                    // text it had before.
                    if (data.getAccelerationList() != null && data.getAccelerationList().size() != 0) {
                        itemRl4Body.setText(String.format(Locale.getDefault(), "%.2fg", Collections.max(data.getAccelerationList())));
                    }

                    itemRl5.setVisibility(View.GONE);
                    itemRl6.setVisibility(View.GONE);
                    // The fly block is shown again after being hidden at the top of the case and
                    // reused: flyTv holds the time and heightTv holds endSpeed as the max speed.
                    layFly.setVisibility(View.VISIBLE);
                    layHeight.setVisibility(View.GONE);
                    flyTv.setText(Html.fromHtml(String.format(SPEED_VELOCITY, String.format("%2d'%2d.%02d''",
                            data.getTime() / 60000,
                            data.getTime() % 60000 / 1000,
                            data.getTime() % 60000 % 1000 / 10), "")));
                    flyHintTv.setText(getString(R.string.time_cost));
                    heightHintTv.setText(getString(R.string.max_speed));
                    heightTv.setText(Html.fromHtml(String.format(SPEED_VELOCITY, endSpeed, mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih))));

                    // The export rows are read back from the views, so they carry the same numbers
                    // and unit text as the screen; toString drops the big/small markup from the
                    // Html text.
                    textTitles = new String[]{getString(R.string.test_mode), getString(R.string.test_speed), getString(R.string.time_cost), getString(R.string.acceleration), getString(R.string.max_speed)};
                    textDatas = new ArrayList<>(Arrays.asList(getString(R.string.speed_mode), itemRl2Body.getText().toString(), flyTv.getText().toString(), itemRl4Body.getText().toString(), heightTv.getText().toString()));
                    textLists = new ArrayList<>(Arrays.asList(getString(R.string.time) + "(s)", getString(R.string.acceleration_unit), getString(R.string.speed) + (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih))));
                    // Draws the chart; the casts in showImg need both lists to be ArrayList
                    // instances.
                    showImg(testMode, data);
                    break;
                case 1:
                    layFly.setVisibility(View.GONE);
                    mChartTitlell.setVisibility(View.VISIBLE);
                    mChart.setVisibility(View.VISIBLE);
                    itemRl3.setVisibility(View.GONE);
                    itemRl4.setVisibility(View.GONE);
                    itemRl1Body.setText(getString(R.string.distance_mode));
                    itemRl2Title.setText(getString(R.string.test_distance));
                    // Max speed comes from the largest speed sample, converted with kmh2mph when
                    // mUnit is not 0. With no samples heightTv keeps its previous text, and index
                    // 4 of textDatas takes that text.
                    if (data.getSpeedList() != null && data.getSpeedList().size() != 0) {
                        if (mUnit == 0) {
                            heightTv.setText(Html.fromHtml(
                                    String.format(SPEED_VELOCITY, Math.round(Collections.max(data.getSpeedList())), DataUtil.getVelocityUnit(mUnit))));
                        } else {
                            heightTv.setText(Html.fromHtml(
                                    String.format(SPEED_VELOCITY, Math.round(DataUtil.kmh2mph(Collections.max(data.getSpeedList()))), DataUtil.getVelocityUnit(mUnit))));
                        }

                    }

                    float unitM = DataUtil.getUnitM(1);
                    int endDistance;
                    int startDistance;
                    // Same high-bit handling as the speed case, with the fixed factor getUnitM(1):
                    // 32868 gives 100, divided by unitM for mUnit 0.
                    if (data.getEndDistance() >= 32768) {
                        if (mUnit == 0) {
                            endDistance = Math.round((data.getEndDistance() - 32768)/unitM);
                            startDistance =  Math.round((data.getStartDistance())/unitM);
                        } else {
                            endDistance = Math.round((data.getEndDistance() - 32768));
                            startDistance =  Math.round(data.getStartDistance());

                        }
                    } else {
                        if (mUnit == 0) {
                            endDistance = Math.round((data.getEndDistance()));
                            startDistance = Math.round((data.getStartDistance()));
                        }else {
                            endDistance = Math.round((data.getEndDistance()*unitM));
                            startDistance = Math.round((data.getStartDistance()*unitM));

                        }

                    }
                    itemRl2Body.setText(startDistance + "-" + endDistance + (mUnit == 0 ? getString(R.string.m) : getString(R.string.ft)));
                    speedTitleHint.setText(String.format(getString(R.string.speed_unit), (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih))));

                    itemRl4Title.setText(getString(R.string.max_speed));
                    itemRl5Title.setText(getString(R.string.acceleration));
                    if (data.getAccelerationList() != null && data.getAccelerationList().size() != 0) {
                        itemRl5Body.setText(String.format(Locale.getDefault(), "%.2fg", Collections.max(data.getAccelerationList())));
                    }else {
                        itemRl5Body.setText("----");
                    }
                    itemRl6.setVisibility(View.GONE);
                    layFly.setVisibility(View.VISIBLE);
                    layHeight.setVisibility(View.VISIBLE);
                    flyTv.setText(Html.fromHtml(String.format(SPEED_VELOCITY, String.format("%2d'%2d.%02d''",
                            data.getTime() / 60000,
                            data.getTime() % 60000 / 1000,
                            data.getTime() % 60000 % 1000 / 10), "")));
                    flyHintTv.setText(getString(R.string.time_cost));
                    heightHintTv.setText(getString(R.string.max_speed));

                    // Here the acceleration at index 3 comes from row 5, because row 4 is hidden
                    // in this mode.
                    textTitles = new String[]{getString(R.string.test_mode), getString(R.string.test_distance), getString(R.string.time_cost), getString(R.string.acceleration), getString(R.string.max_speed)};
                    textDatas = new ArrayList<>(Arrays.asList(getString(R.string.distance_mode), itemRl2Body.getText().toString(), flyTv.getText().toString(), itemRl5Body.getText().toString(), heightTv.getText().toString()));
                    textLists = new ArrayList<>(Arrays.asList(getString(R.string.time) + "(s)", getString(R.string.acceleration_unit), getString(R.string.speed) + (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih))));
                    showImg(testMode, data);
                    break;
                case 2:
                    // Track mode has no chart. These values are scaled by factors looked up with
                    // mUnit itself, unlike modes 0 and 1, which use the fixed factor for 1.
                    layFly.setVisibility(View.VISIBLE);
                    mChartTitlell.setVisibility(View.GONE);
                    mChart.setVisibility(View.GONE);
                    itemRl5.setVisibility(View.GONE);

                    itemRl1Body.setText(getString(R.string.track_mode));
                    itemRl2Title.setText(getString(R.string.distance));
                    itemRl2Body.setText(Math.round(data.getDistance() * DataUtil.getUnitM(mUnit)) + (mUnit == 0 ? getString(R.string.m) : getString(R.string.ft)));

                    // getTime() is in seconds here: 125 gives " 2' 5''".
                    itemRl3Body.setText(String.format("%2d'%2d''",
                            data.getTime() / 60,
                            data.getTime() % 60));
                    itemRl4Body.setText(Math.round(data.getAverageSpeed()* DataUtil.getUnitKm(mUnit)) + (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih)));
                    flyHintTv.setText(getString(R.string.max_speed));
                    flyTv.setText(Html.fromHtml(String.format(SPEED_VELOCITY, Math.round(data.getMaxSpeed() * DataUtil.getUnitKm(mUnit)), (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih)))));
                    itemRl4Title.setText(getString(R.string.average_speed));
                    itemRl6Title.setText(getString(R.string.slope));
                    // Slope with two decimals, in the default locale.
                    itemRl6Body.setText(String.format(Locale.getDefault(), "%.2f", data.getSlope()));
                    break;
                // Fly mode: flyTv shows max height and heightTv shows max speed; the rounded
                // height is reused for row 6 and for flyTv.
                case 3:
                    layFly.setVisibility(View.VISIBLE);
                    layHeight.setVisibility(View.VISIBLE);
                    mChartTitlell.setVisibility(View.GONE);
                    mChart.setVisibility(View.GONE);
                    itemRl5.setVisibility(View.GONE);
                    itemRl6.setVisibility(View.GONE);

                    itemRl1Body.setText(getString(R.string.fly_mode));
                    itemRl2Title.setText(getString(R.string.distance));
                    itemRl2Body.setText(Math.round(data.getDistance() * DataUtil.getUnitM(mUnit)) + (mUnit == 0 ? getString(R.string.m) : getString(R.string.ft)));
                    itemRl4Body.setText(Math.round(data.getAverageSpeed() * DataUtil.getUnitKm(mUnit)) + (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih)));
                    itemRl5Body.setText(Math.round(data.getMaxSpeed() * DataUtil.getUnitKm(mUnit)) + (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih)));
                    int heightUnit = Math.round(data.getMaxHeight() * DataUtil.getUnitM(mUnit));
                    itemRl6Body.setText(heightUnit + (mUnit == 0 ? getString(R.string.m) : getString(R.string.ft)));
                    flyTv.setText(Html.fromHtml(String.format(SPEED_VELOCITY, heightUnit, (mUnit == 0 ? getString(R.string.m) : getString(R.string.ft)))));
                    flyHintTv.setText(getString(R.string.max_height));
                    heightTv.setText(Html.fromHtml(String.format(SPEED_VELOCITY, Math.round(data.getMaxSpeed() * DataUtil.getUnitKm(mUnit)), (mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih)))));
                    heightHintTv.setText(getString(R.string.max_speed));
                    itemRl4Title.setText(getString(R.string.average_speed));
                    itemRl5Title.setText(getString(R.string.max_speed));
                    itemRl6Title.setText(getString(R.string.max_height));
                    itemRl3Body.setText(String.format("%2d'%2d''",
                            data.getTime() / 60,
                            data.getTime() % 60));
                    layFly.setVisibility(View.VISIBLE);
                    break;
                // Modes 2 to 4 never set textDatas, so the Excel export stays empty for them.
                case 4:
                    setNoData();
                    break;
                default:
                    break;
            }
        }, 200);

    }

    /**
     * Scales both y axes to the data. Acceleration from 0.12 to 0.87 gives a left axis from 0 to
     * 1. Speed from 3.4 to 98.6 gives a right axis from 2 to 100, since one is added on each side
     * after floor and ceil. The acceleration list is used here without a null check.
     */
    private void showImg(int testMode, HistoryData data) {
        double max = ArrayUtil.ArrayListMax((ArrayList<Float>) data.getAccelerationList());
        double min = ArrayUtil.ArrayListMin((ArrayList<Float>) data.getAccelerationList());

        mAxisLeft = mChart.getAxisLeft();
        mAxisLeft.setTextColor(getResources().getColor(R.color.hdop_orange));
        mAxisLeft.setAxisMaximum((float) Math.ceil(max));
        mAxisLeft.setAxisMinimum((float) Math.floor(min));
        mAxisLeft.setDrawGridLines(true);
        mAxisLeft.setGranularityEnabled(false);
        mAxisLeft.setDrawZeroLine(false);
        // The second argument forces exactly five evenly spaced labels between the bounds.
        mAxisLeft.setLabelCount(5, true);

        // Only modes 0 and 1 reach this method, so the condition always holds for the current
        // callers.
        if (testMode == 0 || testMode == 1) {
            XAxis xx = mChart.getXAxis();
            xx.setTextColor(getResources().getColor(R.color.blue_normal));
            xx.setDrawGridLines(true);
            xx.setDrawLabels(true);
            xx.setPosition(XAxis.XAxisPosition.BOTTOM);
            xx.setGranularityEnabled(false);
            xx.setAvoidFirstLastClipping(true);

            if (data.getSpeedList() != null && data.getSpeedList().size() != 0) {
                // Speed bounds are converted with kmh2mph when mUnit is not 0, matching the
                // converted values that setData plots.
                double minSpeed = mUnit == 0 ? ArrayUtil.ArrayListMin((ArrayList<Float>) data.getSpeedList()) : DataUtil.kmh2mph((float) ArrayUtil.ArrayListMin((ArrayList<Float>) data.getSpeedList()));
                double maxSpeed = mUnit == 0 ? ArrayUtil.ArrayListMax((ArrayList<Float>) data.getSpeedList()) : DataUtil.kmh2mph((float) ArrayUtil.ArrayListMax((ArrayList<Float>) data.getSpeedList()));
                YAxis rightAxis = mChart.getAxisRight();
                rightAxis.setTextColor(getResources().getColor(R.color.blue_normal));
                rightAxis.setAxisMinimum((float) Math.floor(minSpeed)-1f);
                rightAxis.setAxisMaximum((float) Math.ceil(maxSpeed)+1f);
                rightAxis.setDrawGridLines(false);
                rightAxis.setDrawZeroLine(false);
                rightAxis.setLabelCount(5, true);
                rightAxis.setGranularityEnabled(false);
            }
        }
        setData(data);
    }

    /**
     * Builds the two line data sets and the time labels. Both lists must be non-null here, since
     * they are iterated without checks.
     */
    private void setData(HistoryData data) {
        ArrayList<Entry> yVals1 = new ArrayList<>();
        // Acceleration is plotted raw, with the sample index as x.
        for (int i = 0; i < data.getAccelerationList().size(); i++) {
            float val = data.getAccelerationList().get(i);
            yVals1.add(new Entry(i, val));
        }

        //根据单位来矫正值的大小

        ArrayList<Entry> yVals2 = new ArrayList<>();
        // Each speed point after the first is the mean of itself and the previous raw sample: 10,
        // 20, 40 become 10, 15, 30.
        for (int i = 0; i < data.getSpeedList().size(); i++) {
            float val;
            if (i != 0) {
                val = (data.getSpeedList().get(i - 1) + data.getSpeedList().get(i)) / 2;
            } else {
                val = data.getSpeedList().get(i);
            }
            // The unit conversion is applied after averaging, so it scales the smoothed value.
            if (mUnit != 0) {
                val = DataUtil.kmh2mph(val);
            }
            yVals2.add(new Entry(i, val));
        }
        // One label per speed sample plus one, 0.2 s apart: three samples give "0.0", "0.2",
        // "0.4", "0.6".
        int count = yVals2.size();
        ArrayList<String> timeLabels = new ArrayList<>();
        float unit = 0.2f;
        for (int i = 0; i < count + 1; i++) {

            timeLabels.add(String.format("%.1f", i * unit));
        }
        LineDataSet set1;
        LineDataSet set2;

        set1 = new LineDataSet(yVals1, "acceleration");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(getResources().getColor(R.color.hdop_orange));
        set1.setCircleColor(Color.WHITE);
        set1.setLineWidth(2f);
        set1.setCircleRadius(3f);
        set1.setFillAlpha(65);

        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        set1.setDrawCircleHole(false);

        set2 = new LineDataSet(yVals2, "speed");
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setColor(getResources().getColor(R.color.blue_normal));
        set2.setCircleColor(Color.WHITE);
        set2.setLineWidth(2f);
        set2.setCircleRadius(3f);
        set2.setFillAlpha(65);
        set2.setFillColor(ColorTemplate.getHoloBlue());
        set2.setHighLightColor(Color.rgb(244, 117, 117));

        set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set2.setDrawValues(false);
        set2.setDrawCircles(false);
        set2.setDrawCircleHole(false);

        XAxis xAxis = mChart.getXAxis();
        // IndexAxisValueFormatter turns each integer x index into the label at that position in
        // timeLabels.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(timeLabels));
        xAxis.setLabelCount(6, true);
        xAxis.setAxisMaximum(timeLabels.size());

        // create a data object with the data sets
        if (data.getMode() == 0 || data.getMode() == 1) {
            mLineData = new LineData(set1, set2);
        }
        mLineData.setValueTextColor(Color.WHITE);
        mLineData.setValueTextSize(9f);

        // set data
        mChart.setData(mLineData);
    }

    /**
     * Runs on the main thread, so the Handler made in toShow uses the main looper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubEventBus(EventBusMessage msg) {
        switch (msg.getCode()) {
            // EVENT_BUS_READ_DATA carries the raw test detail; it is parsed into mHistoryData, the
            // object created in init for the "main" path.
            case EventBusCode.EVENT_BUS_READ_DATA:
                byte[] data = (byte[]) msg.getData();
                toShow(ParseData.parseHistoryDetail(data, mHistoryData));
                ILogger.d("read from main data:" + Arrays.toString(data));
                break;
        }
    }


    private void showShare() {
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        CustomDialog customDialog;
        builder.setMessage(R.string.share_hint);
        // The Excel file is built and shared on a new thread, so shareInfo and getRecordData do
        // file work off the main thread.
        builder.setNegativeButton(R.string.excel, (dialog, which) -> {
            dialog.dismiss();
            new Thread(()-> shareFile(shareInfo(), "application/vnd.ms-excel")).start();
        });
        builder.setPositiveButton(R.string.screenshot, (dialog, which) -> {
            dialog.dismiss();
            // The screen is captured here, on the main thread; only the share runs on the thread.
            File image = crop();
            new Thread(()-> shareFile(image, "image/*")).start();
        });

        // The mode is read from mHistoryData, so on the "main" path it reflects the parsed reply
        // once that has arrived.
        mode = mHistoryData.getMode();
        switch (mode) {
            case 0:
            case 1:
                // setNegativeButton is called again per mode: Excel for modes 0 and 1, a plain
                // cancel for modes 2 and 3.
                builder.setNegativeButton(R.string.excel, (dialog, which) -> {
                    dialog.dismiss();
                    new Thread(()-> shareFile(shareInfo(), "application/vnd.ms-excel")).start();
                });
                break;
            case 2:
            case 3:
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                });
                break;
            default:
                break;
        }
        customDialog = builder.create();
        customDialog.setCanceledOnTouchOutside(true);
        switch (mode) {
            case 0:
            case 1:
                // For modes 0 and 1 the view with id confirm_btn in the built dialog is recolored
                // gray.
                TextView tv = customDialog.findViewById(R.id.confirm_btn);
                tv.setTextColor(getColor(R.color.btn_gray));
                break;
        }
        customDialog.show();
    }

    /**
     * Sends the file to other apps through ACTION_SEND with the given MIME type. A null path, from
     * an empty export or a failed save, does nothing and shows no message.
     */
    final void shareFile(File path, String type) {
        if (path != null) {
            Intent intentstr = new Intent(Intent.ACTION_SEND);
            intentstr.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", path));

            intentstr.setType(type);
            startActivity(intentstr);
        }
    }

    /**
     * Writes the shown result as an .xls file in the app's "csv" folder. Rows: summary values, a
     * blank row, column headers, one row per sample, then a last row with total time and max
     * speed. The name has second precision, so two exports in the same second share one file.
     * Returns null, and writes nothing, while no result is shown (no data, or no reply yet).
     */
    final File shareInfo() {
        if (textDatas == null) {
            return null;
        }
        // The file name uses the time to the second and the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String name = "GNSS PA_" + simpleDateFormat.format(new Date()) + ".xls";
        File file = new File(getExternalFilesDir("csv"), name);
        String path = file.getAbsolutePath();

        // Creates the sheet with textTitles as its first row, before any data rows are written.
        ExcelUtil.initExcel(path, textTitles);
        ArrayList<ArrayList<String>> dataList = new ArrayList<>();
        dataList.add(textDatas);
        // The empty list becomes the blank separator row.
        dataList.add(new ArrayList<>());
        dataList.add(textLists);
        // Appends one row per speed sample after the header row.
        dataList = getRecordData(dataList);

        ArrayList<String> objArray = new ArrayList<>();
        // Seconds and hundredths of the total time: 75430 ms gives "75.43".
        objArray.add(String.format("%d.%02d", mHistoryData.getTime() / 1000, mHistoryData.getTime() % 1000 / 10));
        objArray.add("");
        // Index 4 is the max speed text; its unit suffix is replaced by ".0", so "100" followed by
        // the unit becomes "100.0".
        objArray.add(textDatas.get(4).replace((mUnit == 0 ? getString(R.string.kmh) : getString(R.string.mih)), ".0"));
        dataList.add(objArray);
        ExcelUtil.writeObjListToExcel(dataList, path, this);
        return file;
    }

    /**
     * Adds one row per speed sample: time, acceleration, speed. The acceleration list is read at
     * the same index, so it needs at least as many entries as the speed list. Times start at 0.2
     * (i = 0 gives "0.2"), unlike the chart labels that start at 0.0. Speeds here are raw samples,
     * not the averaged values that the chart draws.
     */
    private ArrayList<ArrayList<String>> getRecordData(ArrayList<ArrayList<String>> dataList) {
        HistoryData data = mHistoryData;

        //根据单位来矫正值的大小
        float unitKm = DataUtil.getUnitKm(mUnit);
        for (int i = 0; i < data.getSpeedList().size(); i++) {
            ArrayList<String> objArray = new ArrayList<>();
            objArray.add(String.format("%.1f", (i + 1) * 0.2));
            objArray.add(String.format("%.2f", data.getAccelerationList().get(i)));
            // Speed is scaled by getUnitKm(mUnit) here, not by kmh2mph as on the chart.
            objArray.add(String.format("%.2f", data.getSpeedList().get(i) * unitKm));
            dataList.add(objArray);
        }
        return dataList;
    }


    /**
     * Captures the whole window, title bar included, through the decor view's drawing cache.
     */
    final File crop() {//截取当前屏幕
        View v = getWindow().getDecorView().getRootView();
        v.setDrawingCacheEnabled(true);
        // The copy is taken before caching is turned off, since turning it off releases the cached
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return saveImage(bitmap);
    }

    /**
     * Writes the bitmap as a PNG named by the current time in milliseconds in the app's "share"
     * folder. Returns the file, or null when the bitmap is null or nothing was written.
     */
    private File saveImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        
        String file = mContext.getExternalFilesDir("share").getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png";

        FileOutputStream os = null;
        try {
            File temp = mContext.getExternalFilesDir("share");
            // The folder is created before the stream is opened; opening a file in a missing
            // folder throws.
            if (!temp.exists()) {
                temp.mkdirs();
            }
            os = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An exception is only printed, so this existence check is what turns a failed write into
        // a null return.
        File dir = new File(file);
        if (!dir.exists()) {
            return null;
        }
        return dir;
    }
}
