/*
 * Runs the main screen of a BLE device client. It scans for devices, connects to the remembered
 * MAC or to one the user picks, and then drives that device through a write characteristic, a
 * notify characteristic and several read characteristics. After a connection, control runs through
 * connect, openNotify, setTime, readDeviceName and getVersion, and then a 250 ms RxTimerUtil poll
 * of readHdop feeds toShow, which redraws the status icons, speed, distance and mode buttons.
 * Notifications are reassembled into whole frames in the shared fields datalength, lastPos and
 * procmd, and each frame type is passed to other screens through EventBus. Each outgoing command
 * starts with 0x0F and a length byte, ends with two 0xFF bytes and carries a checksum third from
 * the end, and the static isSendRun flag pauses polling while a start or stop write is pending.
 */
package com.dratara.dorbero.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.google.gson.Gson;
import com.dratara.dorbero.api.Config;
import com.dratara.dorbero.api.EventBusCode;
import com.dratara.dorbero.R;
import com.dratara.dorbero.activity.base.BaseActivity;
import com.dratara.dorbero.api.Dev;
import com.dratara.dorbero.bean.DeviceInfo;
import com.dratara.dorbero.bean.EventBusMessage;
import com.dratara.dorbero.data.ParseData;
import com.dratara.dorbero.tool.AppUtil;
import com.dratara.dorbero.tool.CustomDialog;
import com.dratara.dorbero.tool.DataUtil;
import com.dratara.dorbero.tool.EventBusUtils;
import com.dratara.dorbero.tool.LogUtil;
import com.dratara.dorbero.tool.MyTitleBar;
import com.dratara.dorbero.tool.PromptDialog;
import com.dratara.dorbero.tool.RxTimerUtil;
import com.dratara.dorbero.tool.SharedPreferencesUtils;
import com.dratara.dorbero.tool.ShowNameDialog;
import com.dratara.dorbero.tool.StaticUtils;
import com.dratara.dorbero.tool.Tip;
import com.dratara.dorbero.tool.logger.ILogger;
import com.dorbero.ble.BleUtil;
import com.dorbero.ble.listener.VersionListener;
import com.dorbero.ble.version.VersionBean;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.main_titleBar)
    MyTitleBar mMyTitleBar;
    @BindView(R.id.bluetooth_iv)
    ImageView mBluetoothIv;
    @BindView(R.id.bluetooth_point_iv)
    ImageView mBluetoothPointIv;
    @BindView(R.id.dhop_iv)
    ImageView mDhopIv;
    @BindView(R.id.dhop_tv)
    TextView mDhopYv;
    @BindView(R.id.dhop_point_iv)
    ImageView mDhopPointIv;
    @BindView(R.id.distance_tv)
    TextView mDistanceTv;
    @BindView(R.id.velocity_tv)
    TextView mVelocityTv;
    @BindView(R.id.beeline_mode_iv)
    ImageView mBeelineModeIv;
    @BindView(R.id.beeline_mode_ing_tv)
    TextView mBeelineModeingTv;
    @BindView(R.id.track_mode_iv)
    ImageView mTrackModeIv;
    @BindView(R.id.track_mode_ing_tv)
    TextView mTrackModeingTv;
    @BindView(R.id.fly_mode_iv)
    ImageView mFlyModeIv;
    @BindView(R.id.fly_mode_ing_tv)
    TextView mFlyModeingTv;
    @BindView(R.id.start_btn_tv)
    TextView mStartBtnTv;
    @BindView(R.id.start_btn_ll)
    LinearLayout mStartBtn;
    @BindView(R.id.read_data_rl)
    RelativeLayout mReadBtn;
    @BindView(R.id.read_result_tv)
    TextView mReadResultTv;
    @BindView(R.id.red_point_new_msg_iv)
    ImageView mRedPointIv;
    @BindView(R.id.device_switch_iv)
    ImageView mDeviceSwitchIv;
    @BindView(R.id.device_switch_tv)
    TextView mDeviceSwitchtv;
    @BindView(R.id.test_dhop)
    TextView mTestDhop;
    @BindView(R.id.electricity_num_tv)
    TextView melectricityNumTv;
    @BindView(R.id.electricity_iv)
    ImageView mElectricityIv;
    // 判断有没有结束运行
    public static boolean isSendRun;
    /**
     * True from startScan until onScanFinished or the Bluetooth-off early return; connect returns
     * at once while it is set, so no connection attempt overlaps a scan.
     */
    private boolean isScan;
    // 定义当前发送指令的所选模式, 默认为0 ,1为行路，2为飞行
    private int chooseMode = 0;
    /**
     * Latest state of the selected device. It is set to the chosen DeviceInfo on connect success
     * and then replaced by each parsed readHdop result, so toShow, the start checks and the
     * settings bundle see the newest battery, satellite and test values. It is null until the
     * first connection succeeds.
     */
    private DeviceInfo mShowInfo;
    // 速度显示格式
    public static final String SPEED_VELOCITY = "<big>%s</big><small>%s</small>";
    // 设置界面的请求码
    public static final int CHANGE_DEVICE_NAME = 0;
    // 单位
    private int mUnit;
    // 写入失败重试次数
    int errorCount = 0;
    /**
     * Holds one DeviceInfo per MAC found in the current scan, with only the MAC set. It is created
     * in showLocation, emptied by startScan and listed by the device chooser.
     */
    private ArrayList<DeviceInfo> mDeviceInfos;
    /**
     * GATT handle of the current connection, set on connect success and set to null on connect
     * failure.
     */
    private BluetoothGatt mShowGatt;

    /**
     * Device that all writes, reads and notifications target. The chooser's onItemClick sets it
     * before connecting, connect success sets it again, and a failure or an unexpected disconnect
     * clears it; null marks the screen as offline.
     */
    BleDevice mSendBleDevice;
    private ShowNameDialog mShowNameDialog;
    /**
     * Kept in a field so a new low-battery prompt replaces the old one and the 8-second timer in
     * showLowHintDialog can close it.
     */
    private PromptDialog mLowHintDialog;
    // 蓝牙通知分包拼接用
    private int datalength, lastPos;
    /**
     * Buffer for the notification frame being reassembled. datalength is the expected total size
     * taken from the header, lastPos is the number of bytes copied so far, and both return to 0
     * once the frame is complete.
     */
    private byte[] procmd;
    // 是否清除了缓存标记。
    public static boolean isClearCache = false;
    Gson mGson = new Gson();
    /**
     * Name read from the device as UTF-8. When the settings screen returns OK, onActivityResult
     * applies this static value to the title and to mShowInfo rather than reading the result
     * intent.
     */
    public static String deviceName;
    /**
     * MAC to auto-connect to after a scan. It is loaded from preferences and replaced on each
     * successful connection.
     */
    private String mLastMac;

    @Override
    protected void getLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void setTitleBar() {
        mMyTitleBar.initViewsVisible(false, true, true,
                false, false, true);
        mMyTitleBar.setOnRightButtonClickListener(mView -> {
            // 跳转到设置界面
            Bundle bundle = new Bundle();
            // Persists the current device, but only if its MAC is among the scanned devices;
            // offline Settings reads it back.
            save();
            // With a device held, the bundle carries offLine=1, the device info, its battery level
            // and the BleDevice; otherwise it carries only offLine=0.
            if (mSendBleDevice != null) {
                // 蓝牙未断开
                bundle.putInt("offLine", 1);
                // 设备bean
                bundle.putParcelable("deviceInfo", mShowInfo);
                // 设备的电量百分比
                bundle.putInt("mVoltagePercent", mShowInfo.getVoltagePercent());
                bundle.putParcelable(Config.BLE_SEND_BLEDEVICE, mSendBleDevice);
            } else {
                // 蓝牙是断开状态
                bundle.putInt("offLine", 0);
            }
            // Polling stops before leaving; onResume starts it again when this screen returns with
            // both a device and its info.
            RxTimerUtil.cancel();
            Intent intent = new Intent(mContext, AppSettingActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, CHANGE_DEVICE_NAME);
        });
        // The device-switch icon asks for confirmation and then runs the same shutdown path as the
        // back key.
        mDeviceSwitchIv.setOnClickListener(view -> {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(getString(R.string.prompt));
            builder.setMessage(R.string.more_quit_app);
            builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
                dialog.dismiss();
                setGpsClose();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.create().show();

        });
    }

    // 关闭gps
    private void setGpsClose() {
        // Shutdown path for the back key and the switch icon. Without device info it disconnects
        // and finishes at once. Otherwise it sends the 0x0A command after 50 ms and finishes
        // either on a write failure here or when openNotify receives a frame of type 0x0A.
        Tip.showLoadDialog(mContext);
        if (mShowInfo == null) {
            RxTimerUtil.cancel();
            Tip.closeLoadDialog();
            BleManager.getInstance().disconnectAllDevice();
            onDefaultFinish();
            return;
        }
        new Handler().postDelayed(() -> {
            try {
                // 关闭 gps 开关
                byte[] gpscmd = {0x0F, 0x05, 0x0A, 0, 0x01, 0x00, 0, -1, -1};
                // Byte 3 is the low byte of the device id.
                gpscmd[3] = (byte) mShowInfo.getId();

                // The checksum starts at 1 and adds bytes 2 to 5 as signed values, keeping the low
                // 8 bits. These bits match those of an unsigned sum, because a negative byte
                // differs by exactly 256. With id 3 the sum is 1 + 10 + 3 + 1 + 0 = 15, so byte 6
                // becomes 15.
                int checkSum = 1;
                for (int i = 2; i < gpscmd.length - 3; i++) {
                    checkSum += gpscmd[i];
                }
                gpscmd[6] = (byte) (checkSum & 0xFF);
                //写入的指令
                ILogger.e("storm\t write：" + Arrays.toString(gpscmd) + "\tid:" + mShowInfo.getId());
                // With no device, or with a device that is not connected, the write is skipped and
                // the screen closes at once rather than waiting for a reply.
                if (mSendBleDevice == null || BleManager.getInstance().getConnectState(mSendBleDevice) != BluetoothProfile.STATE_CONNECTED) {
                    Log.e("storm","onWriteFailure: exception");
                    RxTimerUtil.cancel();
                    Tip.closeLoadDialog();
                    //发送失败就结束
                    if (mSendBleDevice != null) {
                        BleManager.getInstance().disconnectAllDevice();
                    }
                    onDefaultFinish();
                    return;
                }
                // A successful write does nothing here. The loading dialog stays up until the
                // device's type 0x0A notification closes the screen.
                BleManager.getInstance().write(mSendBleDevice,
                        Config.UUID_SERVICE,
                        Config.UUID_WRITE,
                        gpscmd,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int i, int i1, byte[] bytes) {
                            }

                            @Override
                            public void onWriteFailure(BleException e) {
                                Log.e("storm","onWriteFailure: exception");
                                RxTimerUtil.cancel();
                                Tip.closeLoadDialog();
                                //发送失败就结束
                                if (mSendBleDevice != null) {
                                    BleManager.getInstance().disconnectAllDevice();
                                }
                                onDefaultFinish();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 50);
    }

    @Override
    protected void init() {
        // Read before the first scan so that onScanFinished can auto-connect to the last device.
        mLastMac = (String) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC, "");
        // This loading dialog is closed by the scan or connection callbacks.
        Tip.showLoadDialog(mContext);
        //禁用蓝牙图标
        mBluetoothIv.setEnabled(false);
        // Either asks the user to enable Bluetooth or goes straight to the permission check that
        // starts the scan.
        checkPermission();
        mStartBtn.setOnClickListener(this);
        mReadBtn.setOnClickListener(this);
        mBeelineModeIv.setOnClickListener(this);
        mTrackModeIv.setOnClickListener(this);
        mFlyModeIv.setOnClickListener(this);
        mBluetoothIv.setOnClickListener(this);
        // Settings stay unreachable until a connection succeeds, or until the chooser is cancelled
        // while a MAC is remembered.
        mMyTitleBar.setRightClickable(false);
        // 初始化速度显示
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonnts/ENTSANI.TTF");
        mVelocityTv.setTypeface(mTypeface);
        // Starts at 0.0 km/h; toShow later rewrites it in the saved unit.
        mVelocityTv.setText(Html.fromHtml(String.format(SPEED_VELOCITY, "0.0", "km/h")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.beeline_mode_iv:// 直线模式
                // Beeline mode opens its own screen, so any pending track or fly choice is cleared
                // first and the start button is disabled.
                if (mShowInfo == null) {
                    return;
                }
                // 取消已选的行路或飞行模式
                if (chooseMode == 1) {
                    chooseMode = 0;
                    mTrackModeIv.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
                    mStartBtn.setEnabled(false);
                } else if (chooseMode == 2) {
                    chooseMode = 0;
                    mFlyModeIv.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
                    mStartBtn.setEnabled(false);
                }
                save();
                Bundle bundle = new Bundle();
                bundle.putInt("satellites_num", mShowInfo.getSatelliteNum());
                bundle.putInt("mVoltagePercent", mShowInfo.getVoltagePercent());
                bundle.putParcelable(Config.BLE_SEND_BLEDEVICE, mSendBleDevice);
                startActivity(BeelineModeActivity.class, bundle);
                break;
            case R.id.track_mode_iv:// 行路模式
                if (chooseMode == 1) {// 如果前一次模式是行路模式的话，再点击就标记关闭
                    chooseMode = 0;
                    mTrackModeIv.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
                    mStartBtn.setEnabled(false);
                } else {
                    // Choosing a mode does not enable the start button here. On the next poll,
                    // setEnable enables it and turns it blue while chooseMode is 1 or 2.
                    chooseMode = 1;
                    mTrackModeIv.setBackground(getResources().getDrawable(R.drawable.circle_blue_bg));
                    mFlyModeIv.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
                }
                break;
            case R.id.fly_mode_iv:// 飞行模式
                if (chooseMode == 2) {// 如果前一次模式是飞行模式的话，再点击就标记关闭
                    chooseMode = 0;
                    mFlyModeIv.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
                    mStartBtn.setEnabled(false);
                } else {
                    chooseMode = 2;
                    mFlyModeIv.setBackground(getResources().getDrawable(R.drawable.circle_blue_bg));
                    mTrackModeIv.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
                }
                break;
            case R.id.read_data_rl:// 查看数据
                // Polling stops, and the data screen opens 1 s later with the device, its info and
                // which=main.
                save();
                RxTimerUtil.cancel();
                Tip.showLoadDialog(mContext);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Tip.closeLoadDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("which", "main");
                        bundle.putParcelable(Config.BLE_SEND_BLEDEVICE, mSendBleDevice);
                        bundle.putParcelable("deviceInfo", mShowInfo);
                        startActivity(TestDetailActivity.class, bundle);
                    }
                }, 1000);
                break;
            case R.id.bluetooth_iv:// 搜索蓝牙
                // A manual rescan clears the device list and ends in auto-connect or in the
                // chooser, like the first scan.
                Tip.showLoadDialog(mContext);
                startScan();
                break;
            case R.id.start_btn_ll:// 开始、结束按钮
                // The button text, set by toShow from the device's testing flag, decides between
                // start and end.
                if (mStartBtnTv.getText().toString().trim().equals(getResources().getString(R.string.start))) {
                    // Start needs chooseMode 1 or 2, more than 5% battery and at least 4
                    // satellites. At 5% or below the low-battery prompt shows instead, and with
                    // fewer satellites a weak-signal prompt shows.
                    if (chooseMode != 1 && chooseMode != 2) {
                        return;
                    }
                    if (mShowInfo.getVoltagePercent() <= 5) {
                        showLowHintDialog();
                        return;
                    }
                    if (mShowInfo.getSatelliteNum() >= 4) {
                        startBtn();
                    } else {
                        PromptDialog mRestartDialog = new PromptDialog(mContext, getResources().getString(R.string.satellite_signal_weak));
                        mRestartDialog.show();
                        mRestartDialog.setConfirmClickListener(() -> {
                            mRestartDialog.dismiss();
                        });
                    }

                } else if (mStartBtnTv.getText().toString().trim().equals(getResources().getString(R.string.end))) {// 结束
                    stopBtn();
                }
                break;
        }
    }

    // 开始按钮
    final void startBtn() {
        // isSendRun is raised before the 250 ms delay so that readHdop skips polls until the write
        // ends. It is cleared on success or after the final failure.
        isSendRun = true;
        Tip.showLoadDialog(mContext);
        new Handler().postDelayed(() -> {
            // Byte 4 carries the device mode: chooseMode 1 sends 2 and chooseMode 2 sends 3, the
            // same values chooseModeing maps to the track and fly buttons. For mode 1 the checksum
            // is 1 + 3 + 0 + 2 + 0 = 6, which overwrites the 0x12 in byte 6.
            byte[] cmd = {0x0F, 0x05, (byte) 0x03, 0, 0, 0, 0x12, -1, -1};
            if (chooseMode == 1) {
                cmd[4] = (byte) 2;
            } else if (chooseMode == 2) {
                cmd[4] = (byte) 3;
            }
            // 校验
            int checkSum = 1;
            for (int i = 2; i < cmd.length - 3; i++) {
                checkSum += cmd[i];
            }
            cmd[6] = (byte) (checkSum & 0xFF);
            LogUtil.error("MainActivity", "startBtn\t321:\n");
            BleManager.getInstance().write(mSendBleDevice,
                    Config.UUID_SERVICE,
                    Config.UUID_WRITE,
                    cmd,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int i, int i1, byte[] bytes) {
                            errorCount = 0;
                            Tip.closeLoadDialog();
                            ILogger.d("发送" + cmd[4] + "成功");
                            isSendRun = false;
                        }

                        @Override
                        public void onWriteFailure(BleException e) {
                            // Because of the post-increment, checks of 0 to 10 retry and the check
                            // of 11 gives up. That allows up to 11 retries, each after another 250
                            // ms delay. errorCount is shared with stopBtn and reset by any
                            // successful write.
                            if (errorCount++ > 10) {
                                isSendRun = false;
                                Tip.closeLoadDialog();
                                ILogger.e(e.toString());
                                Tip.showToast(mContext, R.string.send_error);
                                errorCount = 0;
                            } else {
                                startBtn();
                            }
                        }
                    });
        }, 250);
    }

    // 结束
    private void stopBtn() {
        // Same pause, delay and retry scheme as startBtn, but it sends command 0x09 with the
        // device's current test mode.
        isSendRun = true;
        Tip.showLoadDialog(mContext);
        new Handler().postDelayed(() -> {
            byte[] cmd = {0x0F, 0x05, (byte) 0x09, 0, 0, 0, -1, -1, -1};
            cmd[4] = (byte) mShowInfo.getTestMode();// 结束应该发送当前手表模式
            // 校验
            int checkSum = 1;
            for (int i = 2; i < cmd.length - 3; i++) {
                checkSum += cmd[i];
            }
            // For test mode 2 the checksum is 1 + 9 + 0 + 2 + 0 = 12, stored in byte 6.
            cmd[6] = (byte) (checkSum & 0xFF);
            LogUtil.error("MainActivity", "stopBtn\t350:\n");
            BleManager.getInstance().write(mSendBleDevice,
                    Config.UUID_SERVICE,
                    Config.UUID_WRITE,
                    cmd,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int i, int i1, byte[] bytes) {
                            errorCount = 0;
                            Tip.closeLoadDialog();
                            ILogger.d("停止成功");
                            isSendRun = false;
                        }

                        @Override
                        public void onWriteFailure(BleException e) {
                            if (errorCount++ > 10) {
                                Tip.closeLoadDialog();
                                ILogger.e(e.toString());
                                Tip.showToast(mContext, R.string.send_error);
                                errorCount = 0;
                                isSendRun = false;
                            } else {
                                stopBtn();
                            }
                        }
                    });
        }, 250);
    }

    /**
     * 检查权限
     */
    private void checkPermission() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is matched in onActivityResult, which runs the location permission
            // check once the user enables Bluetooth.
            startActivityForResult(enableBtIntent, 1);
        } else {
            MainActivityPermissionsDispatcher.showLocationWithPermissionCheck(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the Bluetooth enable prompt.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                MainActivityPermissionsDispatcher.showLocationWithPermissionCheck(this); //再次检查权限
            } else if (resultCode == RESULT_CANCELED) {
                Tip.showToast(mContext, R.string.open_ble);
            }
        }
        // CHANGE_DEVICE_NAME is 0, which keeps it apart from the Bluetooth prompt's 1. On OK, the
        // title and mShowInfo take the static deviceName.
        if (requestCode == CHANGE_DEVICE_NAME && resultCode == RESULT_OK) {
            mMyTitleBar.setAppTitle(deviceName);
            mShowInfo.setName(deviceName);

        }

    }

    /**
     * Runs through the generated dispatcher once location permission is granted. The list is
     * created here, before startScan clears it.
     */
    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showLocation() {
        mDeviceInfos = new ArrayList<>();
        setScanRule();
        startScan();
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubEventBus(EventBusMessage message) {
        switch (message.getCode()) {
        }
    }


    /**
     * 设置搜索条件
     */
    private void setScanRule() {
        // Only devices advertising Config.BLE_DEVICE_NAME are reported. A scan ends after 8 s, and
        // at that point onScanFinished chooses between auto-connect and the chooser.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, Config.BLE_DEVICE_NAME)   // 只扫描指定广播名的设备，可选
                .setScanTimeOut(8000L)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * 开始搜索
     */
    private void startScan() {
        // Cleared so the chooser shows only devices from this scan.
        mDeviceInfos.clear();
        isScan = true;
        // With Bluetooth off, the scan flag and dialog are reset and nothing is scanned.
        if (!BleManager.getInstance().isBlueEnable()) {
            isScan = false;
            Tip.closeLoadDialog();
            Tip.showToast(mContext, getString(R.string.open_ble));
            return;
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                ILogger.d("start scan boolean:" + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                ILogger.d("find a new one :" + bleDevice.toString());
                // A MAC already in the list is ignored, so repeated advertisements add one entry
                // per device.
                if (mDeviceInfos != null) {
                    Iterator iterator = mDeviceInfos.iterator();
                    while (iterator.hasNext()) {
                        DeviceInfo mDeviceInfo = (DeviceInfo) iterator.next();
                        if (mDeviceInfo.getMac().equals(bleDevice.getMac())) {
                            return;
                        }
                    }
                }
                DeviceInfo mDeviceInfo = new DeviceInfo();
                mDeviceInfo.setMac(bleDevice.getMac());
                mDeviceInfos.add(mDeviceInfo);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Tip.closeLoadDialog();
                isScan = false;
                ILogger.d("finish" + scanResultList.size());
                for (int i = 0; i < scanResultList.size(); i++) {
                    // Auto-connect happens only when the remembered MAC appears both in the
                    // library's result list and in mDeviceInfos; otherwise the user picks from the
                    // chooser.
                    if (scanResultList.get(i).getMac().equals(mLastMac)) {
                        for (int j = 0; j < mDeviceInfos.size(); j++) {
                            if (mDeviceInfos.get(j).getMac().equals(mLastMac)) {
                                connect(mDeviceInfos.get(j), scanResultList.get(i));
                                return;
                            }
                        }
                    }
                }
                showChoose(scanResultList);
            }
        });
    }

    // 建立连接
    private void connect(DeviceInfo deviceInfo, BleDevice bleDevice) {
        LogUtil.error("MainActivity", "onNext\t8611:\n");
        // Attempts are ignored while a scan runs. A held device is dropped with
        // disconnectAllDevice before the new connect starts.
        if (isScan) {
            return;
        }
        if (mSendBleDevice != null) {
            BleManager.getInstance().disconnectAllDevice();
        }
        Log.d("storm", "connect");
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                LogUtil.error("MainActivity", "onStartConnect\t468:\n" + bleDevice.getDevice().getAddress());
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                try {
                    LogUtil.error("MainActivity", "onConnectFail\t473:\n" + bleDevice.getDevice().getAddress());
                    if (!isScan) {
                        Tip.closeLoadDialog();
                    }
                    // A reconnect is scheduled only when no device is held or the failing device
                    // is the held one; it retries the same device every 2 s with no retry count.
                    // Dev's device is set to null on every failure.
                    if (mSendBleDevice == null || mSendBleDevice.getDevice() == null || mSendBleDevice.getDevice().getAddress().equals(bleDevice.getDevice().getAddress())) {
                        Tip.closeLoadDialog();
                        RxTimerUtil.cancel();
                        deviceInfo.setLine(false);
                        mSendBleDevice = null;
                        mShowGatt = null;
                        mBluetoothIv.setEnabled(true);
                        setOffline();
                        new Handler().postDelayed(() -> {
                            connect(deviceInfo, bleDevice);//失败了也重连
                        }, 2000);
                    }
                    Dev.getInstance().setBleDevice(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                LogUtil.error("MainActivity", "onConnectSuccess\t489:\n" + bleDevice.getDevice().getAddress());
                Tip.closeLoadDialog();
                //连接成功就生效蓝牙图标
                mBluetoothIv.setEnabled(true);
                // Connection state is committed here, and the MAC is saved as the next
                // auto-connect target.
                mShowInfo = deviceInfo;
                mSendBleDevice = bleDevice;
                mShowGatt = gatt;
                mMyTitleBar.setRightClickable(true);
                mLastMac = deviceInfo.getMac();
                // Notifications open first; the rest of the setup chain starts from
                // onNotifySuccess.
                openNotify(bleDevice);
                LogUtil.error("MainActivity", "onConnectSuccess\t501:\n" + deviceInfo.getMac());
                SharedPreferencesUtils.setParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC, deviceInfo.getMac());
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                LogUtil.error("MainActivity", "onDisConnected\t508:\n" + bleDevice.getDevice().getAddress());
                Tip.closeLoadDialog();
                // Disconnects flagged as active are skipped. Any other disconnect takes the screen
                // offline, reconnects at once and posts DEVICE_DISCONNECT.
                if (!isActiveDisConnected) {
                    LogUtil.error("Storm", "onDisConnected\t505:\n");
                    deviceInfo.setLine(false);
                    RxTimerUtil.cancel();
                    mSendBleDevice = null;
                    setOffline();
                    connect(deviceInfo, device);//断开了也重连
                    EventBusUtils.post(new EventBusMessage<>(EventBusCode.DEVICE_DISCONNECT, ""));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 获取单位
        mUnit = (int) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC_UNIT, 0);
        if (mSendBleDevice == null || mShowInfo == null) {
            return;
        }
        RxTimerUtil.cancel();
        // Polling restarts when this screen returns, and each tick is skipped while the upgrade
        // screen is in the foreground.
        RxTimerUtil.interval(250, new RxTimerUtil.IRxNext() {
            @Override
            public void doNext(long number) {
                if (!StaticUtils.isForeground(mContext, "com.dratara.dorbero.activity.UpgradeActivity")) {
                    readHdop(mShowInfo, mSendBleDevice);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops and the connection is dropped when the screen is destroyed.
        RxTimerUtil.cancel();
        if (mSendBleDevice != null) {
            BleManager.getInstance().disconnectAllDevice();
        }
    }

    // 离线
    private void setOffline() {
        // Greys out every status icon and disables the mode, start and read buttons. toShow
        // restores them on the next successful poll.
        mBluetoothIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_bluetooth_offline));
        mBluetoothPointIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_ble_circle4));
        mDhopIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_gps_offline));
        mDhopPointIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_ble_circle4));
        mElectricityIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_electricity_off));
        melectricityNumTv.setVisibility(View.INVISIBLE);
        mBeelineModeIv.setEnabled(false);
        mTrackModeIv.setEnabled(false);
        mFlyModeIv.setEnabled(false);
        mStartBtn.setEnabled(false);
        mReadBtn.setEnabled(false);
        mReadBtn.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
        mRedPointIv.setVisibility(View.INVISIBLE);
        mStartBtn.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
    }

    /***
     * 建立连接并打开蓝牙通知，点击开始，结束，数据会由此蓝牙回复
     * @param bleDevice
     */
    private void openNotify(BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                Config.UUID_SERVICE,
                Config.UUID_NOTIFY,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        ILogger.d("打开通知操作成功");
                        // The time write starts the rest of the setup chain. Dev and
                        // DEVICE_CONNECT tell other screens that a device is ready.
                        setTime(bleDevice);
                        Dev.getInstance().setBleDevice(bleDevice);
                        EventBusUtils.post(new EventBusMessage<>(EventBusCode.DEVICE_CONNECT, ""));
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        ILogger.d("打开通知操作失败");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Packets are handled on the UI thread, so the shared reassembly fields
                        // change only there.
                        runOnUiThread(() -> {
                            try {
                                ILogger.e("storm:\trepce： " + HexUtil.formatHexString(data, true));
                                // A new frame starts only when none is pending and the packet
                                // begins with 0x0F. Types 0x02 and 0x07 add byte 3 as a high
                                // length byte, so 0F 10 02 01 gives 1*256 + 16 + 4 = 276 bytes.
                                // Other types use byte 1 alone, so 0F 05 gives 5 + 4 = 9.
                                if ((lastPos == 0) && (data[0] == 0x0F)) {
                                    if (data[2] == 0x02 || data[2] == 0x07) {
                                        datalength = ((data[3] & 0xFF) * 256) + (data[1] & 0xFF) + 4;
                                    } else {
                                        datalength = (data[1] & 0xFF) + 4;
                                    }
                                    procmd = new byte[datalength];
                                    // The first packet fills procmd from index 0, and later
                                    // packets are appended at lastPos until the count equals
                                    // datalength.
                                    System.arraycopy(data, 0, procmd, 0, data.length);
                                } else if (lastPos != 0) {
                                    System.arraycopy(data, 0, procmd, lastPos, data.length);
                                } else {
                                    // No frame pending and no head byte: the packet is dropped.
                                    return;
                                }
                                lastPos += data.length;
                                if (datalength != 0 && datalength == lastPos) {
                                    // Both counters reset before dispatch, so the next packet can
                                    // start a new frame.
                                    datalength = lastPos = 0;
                                    ILogger.d("da:" + Arrays.toString(procmd));
                                    // Byte 2 of a complete frame selects the EventBus code. Types
                                    // 0x02, 0x04 and 0x07 all post EVENT_BUS_READ_DATA, and
                                    // subscribers receive the whole frame, header included.
                                    switch (procmd[2]) {
                                        case (byte) 0x02:
                                            EventBusUtils.post(new EventBusMessage<>(EventBusCode.EVENT_BUS_READ_DATA, procmd));
                                            break;
                                        case (byte) 0x06:
                                            EventBusUtils.post(new EventBusMessage<>(EventBusCode.EVENT_BUS_HISTORY_LIST, procmd));
                                            break;
                                        case (byte) 0x08:
                                            EventBusUtils.post(new EventBusMessage<>(EventBusCode.EVENT_BUS_CLEAN_CACHE_RESPONE, procmd));
                                            break;
                                        case (byte) 0xFF:
                                            // 去掉包头和包尾
                                            byte[] realCmd = new byte[procmd.length - 7];
                                            // A 9-byte frame leaves 9 - 7 = 2 bytes, indices 4 and
                                            // 5, which go to the upgrade screen.
                                            System.arraycopy(procmd, 4, realCmd, 0, procmd.length - 7);
                                            LogUtil.error("MainActivity", "onCharacteristicChanged\t659:\n" + realCmd[0]);
                                            EventBusUtils.post(new EventBusMessage<>(EventBusCode.UPGRADE, realCmd));
                                            break;
                                        case (byte) 0x04:
                                            EventBusUtils.post(new EventBusMessage<>(EventBusCode.EVENT_BUS_READ_DATA, procmd));
                                            break;
                                        case (byte) 0x05:
                                            EventBusUtils.post(new EventBusMessage<>(EventBusCode.EVENT_BUS_NAME_MODIFY, procmd));
                                            break;
                                        case (byte) 0x07:
                                            EventBusUtils.post(new EventBusMessage<>(EventBusCode.EVENT_BUS_READ_DATA, procmd));
                                            break;
                                        case (byte) 0x0A://退出app
                                            // The reply closes the screen only when it arrives on
                                            // the current device object. A reply through an older
                                            // device's notify only drops all connections.
                                            if (mSendBleDevice == bleDevice) {
                                                RxTimerUtil.cancel();
                                                //发送成功就结束
                                                if (mSendBleDevice != null) {
                                                    BleManager.getInstance().disconnectAllDevice();
                                                }
                                                Tip.closeLoadDialog();
                                                onDefaultFinish();
                                            } else if (bleDevice != null) {
                                                BleManager.getInstance().disconnectAllDevice();
                                            }
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                });
    }

    private void readHdop(DeviceInfo deviceInfo, BleDevice bleDevice) {
        // Polling pauses while a start or stop command is pending.
        if (isSendRun) {
            return;
        }
        BleManager.getInstance().read(bleDevice,
                Config.UUID_SERVICE,
                Config.UUID_READ_HDOP,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        ILogger.d(Arrays.toString(data));
                        // Each successful read replaces mShowInfo with the parsed result and marks
                        // it online before the screen is redrawn.
                        DeviceInfo info = ParseData.parsehdop(deviceInfo, data);
                        info.setLine(true);
                        mShowInfo = info;
                        toShow(info);
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        ILogger.e(exception.toString());
                    }
                });
    }

    private void toShow(DeviceInfo mDeviceInfo) {
        mBluetoothIv.setImageDrawable(mDeviceInfo.isLine() ? getResources().getDrawable(R.mipmap.img_bluetooth_online) : getResources().getDrawable(R.mipmap.img_bluetooth_offline));
        mDhopIv.setImageDrawable(mDeviceInfo.isLine() ? getResources().getDrawable(R.mipmap.img_gps_online) : getResources().getDrawable(R.mipmap.img_gps_offline));
        mElectricityIv.setImageDrawable(mDeviceInfo.isLine() ? getResources().getDrawable(R.mipmap.img_gps_online) : getResources().getDrawable(R.mipmap.img_gps_offline));
        mBluetoothPointIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_ble_circle1));
        // HDOP 0 shows the same ring as offline, up to 2 shows ring 1, up to 5 shows ring 2, and
        // anything above 5 shows ring 3. For example, HDOP 3 gets ring 2.
        if (mDeviceInfo.getHdop() == 0) {
            mDhopPointIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_ble_circle4));
        } else if (mDeviceInfo.getHdop() <= 2) {
            mDhopPointIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_ble_circle1));
        } else if (mDeviceInfo.getHdop() <= 5) {
            mDhopPointIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_ble_circle2));
        } else {
            mDhopPointIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_ble_circle3));
        }
        melectricityNumTv.setVisibility(View.VISIBLE);
        //电池
        if (mDeviceInfo.getVoltagePercent() < 15) {
            mElectricityIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_electricity_low));
        } else if (mDeviceInfo.getVoltagePercent() <= 80) {
            mElectricityIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_electricity_50));
        } else {
            mElectricityIv.setImageDrawable(getResources().getDrawable(R.mipmap.img_electricity_max));
        }
        melectricityNumTv.setText(mDeviceInfo.getVoltagePercent() + "%");
        // With isTesting 0 the modes are selectable, the button reads start, and the read button
        // stays grey while isClearCache is set. With 1 the modes lock to the device's test mode,
        // the button reads end and isClearCache is cleared. Other values change neither part.
        if (mDeviceInfo.getIsTesting() == 0) {// 显示停止状态，模式可选可点击
            setEnable(true);
            mBeelineModeingTv.setVisibility(View.INVISIBLE);
            mTrackModeingTv.setVisibility(View.INVISIBLE);
            mFlyModeingTv.setVisibility(View.INVISIBLE);
            mStartBtnTv.setText(getString(R.string.start));
            if (isClearCache) {
                mReadBtn.setEnabled(false);
                mReadBtn.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
            } else {
                mReadBtn.setEnabled(true);
                mReadBtn.setBackground(getResources().getDrawable(R.drawable.circle_blue_bg));
            }
            mBeelineModeIv.setBackgroundResource(R.drawable.circle_gray_bg);
        } else if (mDeviceInfo.getIsTesting() == 1) {// 正在进行设备中
            isClearCache = false;
            setEnable(false);
            chooseModeing(mDeviceInfo.getTestMode());
            mStartBtnTv.setText(getString(R.string.end));
            mReadBtn.setEnabled(false);
            mReadBtn.setBackground(getResources().getDrawable(R.drawable.circle_gray_bg));
        }
        if (mDeviceInfo.getIsHaveNewMsg() == 0) {
            mRedPointIv.setVisibility(View.INVISIBLE);
        } else {
            mRedPointIv.setVisibility(View.VISIBLE);
        }
        //卫星数量，hdop
        if (mDeviceInfo.getSatelliteNum() > 100) {
            mDhopYv.setText("0");
        } else {
            mDhopYv.setText(mDeviceInfo.getSatelliteNum() + "");
        }
        // 当前数据显示
        String velocity = String.format("%1.1f", DataUtil.getUnitKm(mUnit) * mDeviceInfo.getVelocity() / 100);
        String velocityUnit = DataUtil.getVelocityUnit(mUnit);
        mVelocityTv.setText(Html.fromHtml(String.format(SPEED_VELOCITY, velocity, velocityUnit)));
        mDistanceTv.setText(Math.round(mDeviceInfo.getDistance() * DataUtil.getUnitM(mUnit) / 10) + DataUtil.getDistanceUnit(mUnit));
        // At 5% or below the prompt reappears at most once every 30 s. lowHint starts at 0, so the
        // first low reading shows it at once.
        if (mShowInfo.getVoltagePercent() <= 5 && (lowHint + 30 * 1000) < System.currentTimeMillis()) {
            lowHint = System.currentTimeMillis();
            showLowHintDialog();// 低电弹框
        }
        mTestDhop.setText("Current DHOP:  " + mDeviceInfo.getHdop());// 测试hdop使用
    }

    private void showLowHintDialog() {
        // Skipped when the screen is not in front. An older prompt is closed first, and each
        // prompt closes itself after 8 s.
        if (!AppUtil.isForeground(this)) {
            return;
        }
        if (mLowHintDialog != null) {
            mLowHintDialog.dismiss();
            mLowHintDialog = null;
        }
        mLowHintDialog = new PromptDialog(mContext, getResources().getString(R.string.battery_signal_weak));
        mLowHintDialog.show();
        mLowHintDialog.setConfirmClickListener(mLowHintDialog::dismiss);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLowHintDialog != null) {
                    mLowHintDialog.dismiss();
                    mLowHintDialog = null;
                }
            }
        }, 8000);
    }

    private void chooseModeing(int chooseMode) {
        // Maps the device's test mode to the buttons: 0 and 1 light beeline, 2 lights track and 3
        // lights fly.
        mBeelineModeingTv.setVisibility(chooseMode == 0 || chooseMode == 1 ? View.VISIBLE : View.INVISIBLE);
        mTrackModeingTv.setVisibility(chooseMode == 2 ? View.VISIBLE : View.INVISIBLE);
        mFlyModeingTv.setVisibility(chooseMode == 3 ? View.VISIBLE : View.INVISIBLE);
        mBeelineModeIv.setBackgroundResource(chooseMode == 0 || chooseMode == 1 ? R.drawable.circle_blue_bg : R.drawable.circle_gray_bg);
        mTrackModeIv.setBackgroundResource(chooseMode == 2 ? R.drawable.circle_blue_bg : R.drawable.circle_gray_bg);
        mFlyModeIv.setBackgroundResource(chooseMode == 3 ? R.drawable.circle_blue_bg : R.drawable.circle_gray_bg);
    }

    /**
     * 设置模式按钮是否可点击
     */
    private void setEnable(boolean is) {
        // Start is always enabled. It is blue when a track or fly mode is chosen or when the modes
        // are locked during a test, and grey otherwise.
        mBeelineModeIv.setEnabled(is);
        mTrackModeIv.setEnabled(is);
        mFlyModeIv.setEnabled(is);
        mStartBtn.setEnabled(true);
        if (chooseMode == 1 || chooseMode == 2) {
            mStartBtn.setBackground(getResources().getDrawable(R.drawable.circle_blue_bg));
        } else {
            mStartBtn.setBackground(is ? getResources().getDrawable(R.drawable.circle_gray_bg) : getResources().getDrawable(R.drawable.circle_blue_bg));
        }
    }

    private void readDeviceName(DeviceInfo deviceInfo, BleDevice bleDevice) {
        // Second step of the setup chain after setTime. A successful read sets the title and the
        // static deviceName and then reads the version. A failure ends the chain with a toast,
        // before getVersion starts polling.
        BleManager.getInstance().read(bleDevice,
                Config.UUID_SERVICE,
                Config.UUID_READ_NAME,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        ILogger.d("basic:" + Arrays.toString(data));
                        try {
                            deviceName = new String(data, "UTF-8");
                            deviceInfo.setName(deviceName);
                            mMyTitleBar.setAppTitle(deviceName);
                            ILogger.d("basic name:" + deviceName);
                            getVersion(deviceInfo, bleDevice);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        ILogger.e(exception.toString());
                        Tip.showToast(mContext, R.string.get_error);
                    }
                });
    }

    /**
     * 显示选择配对器件列表
     */
    private void showChoose(List<BleDevice> scanResultList) {
        Tip.closeLoadDialog();
        // The chooser lists mDeviceInfos, and onItemClick takes the BleDevice at the same position
        // from scanResultList.
        mShowNameDialog = new ShowNameDialog(mContext, mDeviceInfos);
        mShowNameDialog.show();
        mShowNameDialog.setDeviceChooseClickListener(new ShowNameDialog.onDeviceChooseClickListener() {
            @Override
            public void onCancel() {
                mShowNameDialog.dismiss();
                // Cancelling keeps any held connection and re-enables settings when a MAC was
                // remembered.
                if (mSendBleDevice == null) {
                    setOffline();
                }
                mBluetoothIv.setEnabled(true);
                if (!mLastMac.equals("")) {
                    mMyTitleBar.setRightClickable(true);
                }
            }

            @Override
            public void onItemClick(DeviceInfo deviceInfo, int pos) {// 点击item连接
                mShowNameDialog.dismiss();
                Tip.showLoadDialog(mContext);
                // onSubscribe runs at subscription, before the 300 ms timer fires. It swaps in the
                // picked device and drops any old connection, so onComplete connects with
                // mSendBleDevice already holding the pick.
                Observable.timer(300, TimeUnit.MILLISECONDS).subscribe(new Observer<Long>() {
                    @Override
                    public void onComplete() {
                        // Timer callbacks arrive on an RxJava scheduler thread, so the connect
                        // call is posted back to the UI thread.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connect(deviceInfo, mSendBleDevice);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        LogUtil.error("MainActivity", "onNext\t860:\n");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        BleDevice mLastDevice = mSendBleDevice;
                        mSendBleDevice = scanResultList.get(pos);
                        if (mLastDevice != null) {
                            BleManager.getInstance().disconnectAllDevice();
                        }
                    }
                });
            }
        });
    }

    private void save() {
        // mDeviceInfos holds one entry per MAC, so mShowInfo.save() runs at most once per call. It
        // does not run at all when no device is selected.
        for (DeviceInfo mDeviceInfo : mDeviceInfos) {
            if (mShowInfo != null && mShowInfo.getMac().equals(mDeviceInfo.getMac())) {
                mShowInfo.save();// 仅仅保存当前的蓝牙
            }
        }
    }


    // 获取版本
    private void getVersion(DeviceInfo info, BleDevice bleDevice) {
        // Final step of the setup chain. It records the firmware version, asks the server for a
        // newer one and starts the 250 ms readHdop poll.
        BleManager.getInstance().read(bleDevice,
                Config.UUID_SERVICE,
                Config.UUID_VERSION_UPGRADE,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        Float value = ParseData.parseVersion(data);
                        String sixteenCode = HexUtil.formatHexString(data);
                        LogUtil.error("AppSettingActivity.java", "onReadSuccess 143\t: " + sixteenCode);
                        // The version comes from hex digits 22 to 25, which are bytes 11 and 12.
                        // Bytes 0x01 and 0x05 give (1*100 + 5)/100 = 1.05.
                        float currentVersion = (Integer.parseInt(TextUtils.substring(sixteenCode, 22, 24), 16) * 100
                                + Integer.parseInt(TextUtils.substring(sixteenCode, 24, 26), 16)) / 100f;
                        mShowInfo.setCurrentVersion(currentVersion);
                        mShowInfo.setSixteenCode(sixteenCode);
                        mShowInfo.setHaveNewVersion(true);
                        getServerVer(sixteenCode);
                        ILogger.d("version code:" + Arrays.toString(data) + "/ " + value + "");
                        // Any earlier timer is cancelled first, so only one poll runs.
                        RxTimerUtil.cancel();
                        RxTimerUtil.interval(250, new RxTimerUtil.IRxNext() {
                            @Override
                            public void doNext(long number) {
                                readHdop(info, bleDevice);
                            }
                        });
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Tip.showToast(mContext, R.string.get_version_error);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation and runs setGpsClose instead of closing the screen; returning
        // true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage(R.string.quit_app);
            builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
                dialog.dismiss();
                setGpsClose();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time of the last low-battery prompt from toShow, used for the 30 s limit.
     */
    private long lowHint = 0;

    // 设置时间
    private void setTime(BleDevice bleDevice) {
        // localToGTM returns year, month, day, hour, minute and second in that order.
        int[] utcTime = localToGTM();
        byte[] writeTime = new byte[18];
        //headid "0f"
        writeTime[0] = (byte) 0x0F;
        //cmd length byte
        writeTime[1] = (byte) 14;
        //写入的指令
        writeTime[2] = (byte) 0x0B;
        //不管
        writeTime[3] = (byte) 0;
        //second
        writeTime[4] = (byte) utcTime[5];
        //minute
        writeTime[5] = (byte) utcTime[4];
        //hour
        writeTime[6] = (byte) utcTime[3];
        //day
        writeTime[7] = (byte) utcTime[2];
        //month
        writeTime[8] = (byte) utcTime[1];
        //year
        writeTime[9] = (byte) (utcTime[0] / 256);
        // The year is split high byte first: 2024 gives 7 and 232, because 7*256 + 232 = 2024.
        writeTime[10] = (byte) (utcTime[0] % 256);
        //不管
        writeTime[11] = 0;
        writeTime[12] = 0;
        writeTime[13] = 0;
        writeTime[14] = 0;
        writeTime[15] = 0;
        writeTime[16] = -1;
        writeTime[17] = -1;
        // Unlike the 9-byte commands, this sum masks each byte to 0 to 255, which leaves the same
        // low 8 bits. Bytes 2 to 14 are added, and the result goes to byte 15, three from the end
        // as in the other commands.
        int checkSum = 1;
        for (int i = 2; i < writeTime.length - 3; i++) {
            checkSum += writeTime[i] & 0xFF;
        }
        writeTime[15] = (byte) (checkSum & 0xFF);
        LogUtil.error("Storm: " + mGson.toJson(writeTime) + "\t" + mGson.toJson(utcTime));

        BleManager.getInstance().write(bleDevice,
                Config.UUID_SERVICE,
                Config.UUID_WRITE,
                writeTime,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int i, int i1, byte[] bytes) {
                        // Success continues the chain with the name read, using the mShowInfo set
                        // on connect success.
                        readDeviceName(mShowInfo, bleDevice);
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        // A failed time write is retried every 100 ms while this device is still
                        // the current one and the screen lives. The device name read, and
                        // everything after it, waits for a success.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bleDevice == mSendBleDevice && !isDestroyed()) {
                                    setTime(bleDevice);
                                }
                            }
                        }, 100);
                    }
                });

    }

    // 将本地时间转为世界时
    private int[] localToGTM() {
        /**当地时区时间*/
        int[] time = null;
        // Formats the current time as local text, parses it back in the default zone, reformats it
        // in GMT and splits it on '-' into six ints. The month stays 1-based, as the MM pattern
        // gives it.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat bjsdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        String locatime = bjsdf.format(cal.getTime());

        SimpleDateFormat gtmsdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        try {
            if (!TextUtils.isEmpty(locatime)) {
                time = new int[6];
                /**locatime为需要转换的当地时间*/
                gtmsdf.setTimeZone(TimeZone.getDefault());
                long z = gtmsdf.parse(locatime).getTime();
                // TimeZone.getTimeZone returns GMT for an ID it cannot parse, so the output is in
                // GMT either way.
                gtmsdf.setTimeZone(TimeZone.getTimeZone("GMT00:00"));
                String s = gtmsdf.format(z);
                String[] s1 = s.split("-");
                for (int i = 0; i < s1.length; i++) {
                    time[i] = Integer.valueOf(s1[i]);
                }
                LogUtil.error(z + mGson.toJson(s1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    // ================================================================首次权限=============================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the generated dispatcher, which calls showLocation or one of the
        // handlers below.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showRationaleForExternal(PermissionRequest request) {
        Tip.showToast(mContext, R.string.permission_rationale);
        // Proceeds right after the toast, so the system prompt follows without waiting for the
        // user.
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showDeniedForExternal() {
        Tip.showToast(this, R.string.permission_rationale);
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showNeverAskForExternal() {
        Tip.showToast(this, R.string.permission_never_ask_again);
    }

    // 获取服务器版本
    private void getServerVer(final String sixteenCode) {
        // The server query runs on its own thread. A success with a newer version that has not
        // been shown yet stores the bean as JSON in the device info and shows the prompt.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BleUtil.getInstance().questVersion(sixteenCode, new VersionListener() {
                    @Override
                    public void success(VersionBean versionBean) {// 成功
                        LogUtil.error("MainActivity.java", "success 1342\t: " + sixteenCode + mGson.toJson(versionBean));
                        // showUpgrade sets the shown flag, so a second success on the same
                        // DeviceInfo does not prompt again.
                        if (versionBean != null && Float.parseFloat(versionBean.getVersion()) > mShowInfo.getCurrentVersion()
                                && !mShowInfo.isShowUpgrade()) {
                            mShowInfo.setUpgradeUrl(mGson.toJson(versionBean));
                            showUpgrade(versionBean.getForce() == 1);
                        }
                    }

                    @Override
                    public void fail() {
                        LogUtil.error("MainActivity.java", "fail 1364\t: ");
                    }
                });
            }
        }).start();
    }

    /**
     * 显示升级提示框
     *
     * @param force true：强制更新
     *              false：非强制更新
     */
    public void showUpgrade(boolean force) {
        // Marks the prompt as shown and then builds the dialog on the UI thread. Back and outside
        // touches cannot cancel the dialog.
        mShowInfo.setShowUpgrade(true);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                builder.setTitle(getString(R.string.upgradealert));
                builder.setMessage(R.string.upgradecontent_force);
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    // At 15% or below the upgrade screen is not opened; the low-battery prompt
                    // shows instead.
                    if (mShowInfo.getVoltagePercent() <= 15) {
                        PromptDialog LowHintDialog = new PromptDialog(mContext, getResources().getString(R.string.battery_signal_weak));
                        LowHintDialog.show();
                        LowHintDialog.setConfirmClickListener(() -> {
                            LowHintDialog.dismiss();
                        });
                        return;
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Config.BLE_SEND_BLEDEVICE, mSendBleDevice);
                    bundle.putParcelable(Config.DEVICE_INFO, mShowInfo);
                    intent.putExtras(bundle);
                    intent.setClass(mContext, UpgradeActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                });
                // A forced prompt keeps the forced message and offers no way to decline. Otherwise
                // the message is swapped and a not-now button is added.
                if (!force) {
                    builder.setMessage(R.string.upgradecontent);
                    builder.setNegativeButton(R.string.not_now, (dialog, which) -> {
                        dialog.dismiss();
                    });
                }
                CustomDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        });

    }

}
