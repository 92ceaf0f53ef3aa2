/*
 * Settings screen for a Bluetooth device: shows the app and firmware versions and the device name,
 * and offers history, units, cache clearing, renaming and firmware upgrade. mOffLine comes from
 * the launching intent and is flipped by connect and disconnect events; it decides whether actions
 * talk to the device (value 1) or fall back to the locally stored record. Commands go out as
 * fixed-size byte frames through BleManager writes, and the device's confirmations come back as
 * EventBus messages handled in onSubEventBus. The server version lookup runs on a worker thread
 * and feeds haveNewVersion, which enables the upgrade row that showUpgrade acts on.
 */
package com.dratara.dorbero.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;
import com.dratara.dorbero.api.Config;
import com.dratara.dorbero.api.EventBusCode;
import com.dratara.dorbero.R;
import com.dratara.dorbero.activity.base.BaseActivity;
import com.dratara.dorbero.bean.DeviceInfo;
import com.dratara.dorbero.bean.EventBusMessage;
import com.dratara.dorbero.data.ParseData;
import com.dratara.dorbero.tool.CustomDialog;
import com.clj.fastble.utils.HexUtil;
import com.dratara.dorbero.tool.LogUtil;
import com.dratara.dorbero.tool.MyTitleBar;
import com.dratara.dorbero.tool.PromptDialog;
import com.dratara.dorbero.tool.RenameDialog;
import com.dratara.dorbero.tool.SharedPreferencesUtils;
import com.dratara.dorbero.tool.StaticUtils;
import com.dratara.dorbero.tool.Tip;
import com.dratara.dorbero.tool.TwoChooseDialog;
import com.dratara.dorbero.tool.logger.ILogger;
import com.dorbero.ble.BleUtil;
import com.dorbero.ble.listener.VersionListener;
import com.dorbero.ble.version.VersionBean;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * 设置页面
 */
public class AppSettingActivity extends BaseActivity implements View.OnClickListener, RenameDialog.onRenameOnclickListener {
    /**
     * These fields are filled by AppSettingActivity_ViewBinding, which throws if an id is missing
     * from the layout.
     */
    @BindView(R.id.setting_title)
    MyTitleBar mTitleBar;
    @BindView(R.id.history_rl)
    RelativeLayout mHitoryRl;//查看历史数据页面
    @BindView(R.id.unit_rl)
    RelativeLayout mUnitRl;//单位设置页面
    @BindView(R.id.cleanCache_rl)
    RelativeLayout mCleanCacheRl;//清除缓存
    @BindView(R.id.version_rl)
    RelativeLayout versionRl;//固件版本更新
    @BindView(R.id.version_tv)
    TextView mVersionTv;//设备系统版本
    @BindView(R.id.version_app_tv)
    TextView mVersionAppTv;//本app版本
    @BindView(R.id.name_rl)
    RelativeLayout mNameRl;//重命名蓝牙
    @BindView(R.id.name_tv)
    TextView mName;//设置后的名称

    /**
     * The record shown on this screen. It comes from the intent when online, or from the database
     * row matching the last MAC otherwise. It later carries the new-version flag and the upgrade
     * JSON handed to UpgradeActivity.
     */
    private DeviceInfo mDevice;
    private TwoChooseDialog mDialog;
    /**
     * Battery level passed in by the caller, defaulting to 0; the version row refuses to start an
     * upgrade at 15 or below.
     */
    private int mVoltagePercent;

    /**
     * MAC of the last connected device, read from SharedPreferences; it picks the database record
     * and builds the fallback name.
     */
    private String mLastMac;
    /**
     * Assigned only after a rename write succeeds; the name-modify event then copies it into
     * mDevice and the label.
     */
    private String mNewName; // 待修改的名称

    /**
     * Latest version parsed from the server reply in getServerVer, shown when the
     * upgrade-succeeded event arrives.
     */
    private float mNewVersion;//新版本号

    /**
     * Also updated at runtime by DEVICE_CONNECT (1) and DEVICE_DISCONNECT (0) events, so later
     * clicks see the current link state.
     */
    private int mOffLine; //判断是否是离线浏览，1为在线
    private BleDevice mBleDevice;//蓝牙设备对象

    private boolean getAgain=false;
    @Override
    protected void getLayout() {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void setTitleBar() {
        mTitleBar.initViewsVisible(true, true, false, true, false, true);
        mTitleBar.setAppTitle(getResources().getString(R.string.settings));
        mTitleBar.setOnLeftButtonClickListener(view -> onBackPressed());
    }
    @Override
    protected void init() {
        Intent intent = getIntent();
        mOffLine = intent.getIntExtra("offLine",0);//接收前页面传过来的在线/离线状态
        mVoltagePercent=getIntent().getIntExtra("mVoltagePercent",0);
        // The online path (1) takes the BleDevice and DeviceInfo from the intent and starts the
        // server lookup with the device's sixteen code. Any other value loads the saved record
        // instead and hides the firmware row.
        if(mOffLine==1){
            mBleDevice = getIntent().getParcelableExtra(Config.BLE_SEND_BLEDEVICE);
            mDevice = getIntent().getParcelableExtra("deviceInfo");
            getServerVer(mDevice.getSixteenCode());
        }else{
            // Every stored DeviceInfo is scanned; if several rows share the MAC, the last one
            // wins.
            List<DeviceInfo> todoRecords = LitePal.findAll(DeviceInfo.class);
            versionRl.setVisibility(View.GONE);
            mLastMac = (String) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC, "");
            for(int i=0;i<todoRecords.size();i++){

                if(todoRecords.get(i).getMac().equals(mLastMac)){
                    mDevice = todoRecords.get(i);
                    mVersionTv.setText("V"+todoRecords.get(i).getVersion());
                }
            }
            // The fallback name is Config.BLE_FIRST_CONNECT followed by the MAC from index 12 with
            // colons removed; for AA:BB:CC:DD:EE:FF this appends EEFF.
            mName.setText(Config.BLE_FIRST_CONNECT+mLastMac.substring(12).replace(":",""));
        }
        //当前系统版本
        mVersionAppTv.setText("V" + StaticUtils.getVersion(mContext));
        // Both branches above must leave mDevice set, since it is dereferenced from here on. A
        // non-empty stored name replaces the fallback label.
        if(!mDevice.getName().equals("")){
            mName.setText(mDevice.getName());
        }
        mVersionTv.setText("V" + StaticUtils.stringFormat("%.2f", mDevice.getCurrentVersion()));
        // A current version of 0 counts as unknown and never offers an upgrade. Otherwise current
        // 1.05 with new 1.10 enables the row, while equal versions leave it disabled.
        if(mDevice.getCurrentVersion()!=0&&mDevice.getCurrentVersion()<mDevice.getNewVersion()){
            haveNewVersion();
        }else{
            versionRl.setEnabled(false);
        }
        mHitoryRl.setOnClickListener(this);
        mUnitRl.setOnClickListener(this);
        versionRl.setOnClickListener(this);
        mCleanCacheRl.setOnClickListener(this);
        mNameRl.setOnClickListener(this);
    }


    /**
     * 读取GPS版本数据
     */
    private void getVersion() {
        // Reads the upgrade characteristic and shows the parsed version, then chains into the name
        // read so both labels refresh from the device. A failed read only shows a toast.
        BleManager.getInstance()
                .read(mBleDevice, Config.UUID_SERVICE, Config.UUID_VERSION_UPGRADE, new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        //当前版本
                        Float version = ParseData.parseVersion(data);
                        mVersionTv.setText("V" + version);
                        checkHaveName();//返回版本号检查name有无更新
                        String hex = HexUtil.formatHexString(data);
                        LogUtil.error("AppSettingActivity.java", "onReadSuccess 143\t: " + hex);
                        Integer.parseInt(TextUtils.substring(hex, 22, 24), 16);
                        Integer.parseInt(TextUtils.substring(hex, 24, 26), 16);
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Tip.showToast(mContext, R.string.get_version_error);
                    }
                });
    }

    /**
     * 从GPS返回版本后，检查mac对应名称是否有更新
     */
    private void checkHaveName() {
        getDeviceName();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.history_rl://查看历史数据页面
                Bundle bundle = new Bundle();
                // The history page always receives the link state; the BleDevice is added only
                // when online, because offline there is no device to hand over.
                bundle.putInt("offLine",mOffLine);
                if (mOffLine == 1){
                    bundle.putParcelable(Config.BLE_SEND_BLEDEVICE,mBleDevice);
                }
                startActivity(HistoryDataTotalActivity.class,bundle);
                break;
            case R.id.unit_rl://单位设置
                startActivity(UnitActivity.class);
                break;
            case R.id.cleanCache_rl: //清除缓存
                // Clearing the cache needs the device link, so offline taps do nothing. The
                // confirm dialog's listener is attached right after it is shown.
                if(mOffLine==1){
                    mDialog = new TwoChooseDialog(mContext, getString(R.string.clean_cache_prompt), getString(R.string.confirm));
                    mDialog.show();
                    CleanCacheListener();
                }
                break;
            case R.id.version_rl://版本号更新
                // Upgrades are blocked at a battery level of 15 or below with a warning dialog.
                // The default of 0, used when no level was passed, also blocks.
                if(mVoltagePercent<=15){
                    PromptDialog dialog=new PromptDialog(mContext,getResources().getString(R.string.battery_signal_weak));
                    dialog.show();
                    dialog.setConfirmClickListener(dialog::dismiss);
                    return;
                }
                showUpgrade();
                break;
            case R.id.name_rl://重命名蓝牙
                    // Renaming is only offered while online; the dialog reports back through
                    // onRenamecancelClick and onRenameconfirmClick on this activity.
                    if (mOffLine == 1) {
                        // 重命名Dialog
                        mRenameDialog = new RenameDialog(mContext,mDevice.getName(), getString(R.string.app_name));
                        mRenameDialog.setRenameOnclickListener(this);
                        mRenameDialog.show();
                    } else {
                        Tip.showToast(mContext,R.string.device_offline);
                    }
            default:
                break;

        }
    }

    /**
     * 清除缓存监听
     */
    private void CleanCacheListener() {
        // Confirm shows the loading dialog before sending, and both cleanCache write callbacks
        // close it again.
        mDialog.setClickListener(new TwoChooseDialog.TwoClickListener() {
            @Override
            public void confirm() {
                mDialog.dismiss();
                Tip.showLoadDialog(mContext);
                cleanCache();
            }
            @Override
            public void cancel() {
                mDialog.dismiss();
            }
        });
    }
    /**
     * 发送清除缓存指令，第7个字节为校验和
     */
    private void cleanCache() {
        // Nine-byte frame. The checksum in data[6] is a starting value of 1 plus bytes 2 to 5: 1 +
        // 0x08 + 0 + 0 + 0 = 9.
        byte[] data = new byte[]{(byte)0xF,0x05,0x08,0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFF};
        int num = 1;
        for(int i=2;i<6;i++){
            num+=data[i];
        }
        // Only the low 8 bits are kept, so sums above 255 wrap around.
        data[6] = (byte)(num&0xFF);
        ILogger.d("test:"+Arrays.toString(data));
        BleManager.getInstance().write(mBleDevice, Config.UUID_SERVICE, Config.UUID_WRITE, data, new BleWriteCallback() {

            @Override
            public void onWriteSuccess(int current, int total, final byte[] justWrite) {
                // A successful write only means the frame was sent; the device's result arrives
                // later as EVENT_BUS_CLEAN_CACHE_RESPONE. The static MainActivity.isClearCache
                // flag is set here.
                MainActivity.isClearCache = true;
                Tip.closeLoadDialog();
                ILogger.d("发送成功");
            }

            @Override
            public void onWriteFailure(final BleException exception) {
                Tip.closeLoadDialog();
                Tip.showToast(mContext, R.string.send_error);
            }
        });
    }

    /**
     * 读取设备名称
     */
    private void getDeviceName() {
        Log.d("storm", "getDeviceName: ");
        // Reads the name characteristic and shows its bytes decoded as UTF-8. Read failures are
        // ignored and leave the current label.
        BleManager.getInstance().read(
                mBleDevice,
                Config.UUID_SERVICE,
                Config.UUID_READ_NAME,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            String deviceName = new String(data, "UTF-8");
                            Log.d("storm", "onReadSuccess: "+deviceName);
                            mName.setText(deviceName);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {

                    }
                });
    }

    /**
     * Messages are delivered on the main thread, so views are updated directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubEventBus(EventBusMessage msg) {
        int code = msg.getCode();
        if (code == EventBusCode.EVENT_BUS_CLEAN_CACHE_RESPONE) {//清除缓存
            byte[] data = (byte[]) msg.getData();
            ILogger.d(Arrays.toString(data));
            // A result of 0 means cleared and 1 means failed; any other result shows nothing.
            int clean = ParseData.parseCleanCache(data);
            if (clean == 0) {
                Tip.showToast(mContext, R.string.clean_cache_success);
            } else if (clean == 1) {
                Tip.showToast(mContext, R.string.clean_cache_error);
            }
        } else if (code == EventBusCode.EVENT_BUS_NAME_MODIFY) {//重命名
            byte[] data = (byte[]) msg.getData();
                // Applies the name cached by the successful rename write; the payload bytes are
                // not inspected.
                mDevice.setName(mNewName);
            mName.setText(mNewName);

        } else if (code == EventBusCode.UPGRADE_SUCCEED) {//获取最新版本号
            LogUtil.error("AppSettingActivity", "onSubEventBus\t291:\n获取版本号:"+mOffLine);
            // Only an online screen shows the server version and disables the row once an upgrade
            // reports success.
            if(mOffLine==1){
                mVersionTv.setText("V" + mNewVersion);
                versionRl.setEnabled(false);
            }
        } else if(code == EventBusCode.DEVICE_DISCONNECT){
            // Link events keep mOffLine current, so the online-only branches in onClick re-check
            // it on each tap.
            mOffLine = 0;
        } else if (code == EventBusCode.DEVICE_CONNECT) {
            mOffLine = 1;
        }
    }


    @Override
    protected boolean isRegisterEventBus(){
        return true;
    }

    /**
     * 取消重命名
     */
    @Override
    public void onRenamecancelClick(View v) {
        mRenameDialog.dismiss();
    }

    /**
     * 确认重命名
     */
    @Override
    public void onRenameconfirmClick(String name) {
        // 修改蓝牙名称
        rename(name);
    }

    /**
     * Created on each rename tap while online; both write callbacks in rename dismiss it.
     */
    private RenameDialog mRenameDialog;

    /**
     * 修改名称
     */
    private void rename(final String name) {
        // 27-byte frame: the name starts at data[4], the checksum sits at data[24] (length - 3),
        // and the last two bytes stay 0xFF.
        byte[] data = new byte[]{(byte)0xF,0x17
                ,0x05,0x00,0x00,0x00,0x00,0x00,0x00
                ,0x00,0x00,0x00,0x00,0x00,0x00,0x00
                ,0x00,0x00,0x00,0x00,0x00,0x00,0x00
                ,0x00,0x00
                ,(byte)0xFF,(byte)0xFF,
        };
        // 设置蓝牙名称
        byte[] bytes = name.getBytes();
        // Name bytes use the platform default charset. Indexes 4 to 23 leave room for 20 bytes
        // before the checksum position.
        for (int i = 0; i < bytes.length; i++) {
            data[i + 4] = bytes[i];
        }
        // The checksum starts at 1 and adds the signed bytes at indexes 2 to 23. For the name
        // "AB": 1 + 0x05 + 0x41 + 0x42 = 137, stored as 0x89 at data[24].
        int num = 1;
        for (int i = 2; i < data.length - 3; i++) {
            num += data[i];
        }
        // Non-ASCII name bytes are negative as Java bytes; masking keeps the low 8 bits of the
        // sum.
        data[data.length - 3] = (byte)(num&0xFF);
        LogUtil.error("AppSettingActivity", "rename\t328:\n");
        BleManager.getInstance().write(
                mBleDevice,
                Config.UUID_SERVICE,
                Config.UUID_WRITE,
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        // The new name is kept only once the device accepted the write. It is also
                        // copied to MainActivity.deviceName, and RESULT_OK is set for the
                        // launching activity.
                        mNewName = name;
                        mRenameDialog.dismiss();
                        MainActivity.deviceName=name;
                        setResult(RESULT_OK,null);
                        mName.setText(name);
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Tip.showToast(mContext, getString(R.string.send_error));
                        mRenameDialog.dismiss();
                    }
                });
    }

    /**
     * 获取服务器最新版本号
     */
    private void getServerVer(String sixteenCode) {
        // questVersion runs on a new thread. haveNewVersion touches views, so it is posted with
        // runOnUiThread rather than called from the listener directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BleUtil.getInstance().questVersion(sixteenCode, new VersionListener() {
                    @Override
                    public void success(VersionBean versionBean) {
                        // The server version string is parsed as a float and compared with the
                        // device's current version. For example 1.2 against 1.1 triggers
                        // haveNewVersion, while equal or lower versions change nothing.
                        mNewVersion = Float.parseFloat(versionBean.getVersion());
                        if (mNewVersion > mDevice.getCurrentVersion()) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    haveNewVersion();
                                }
                            });
                        }
                        // The whole VersionBean is stored as JSON in the device's upgrade URL
                        // field, even when no upgrade is needed. showUpgrade later passes mDevice
                        // to UpgradeActivity.
                        Gson gson = new Gson();
                        mDevice.setUpgradeUrl(gson.toJson(versionBean));
                    }

                    // A failed lookup is ignored, and the row keeps the state init gave it.
                    @Override
                    public void fail() {
                    }
                });
            }
        }).start();
    }


    /**
     * 检查到新版本处理
     */
    private void haveNewVersion() {
        // Flags the device record, swaps the version label for the new-version prompt and makes
        // the row clickable.
        mDevice.setHaveNewVersion(true);
        mVersionTv.setText(getString(R.string.discover_new_version));
        versionRl.setEnabled(true);
        versionRl.setBackgroundResource(R.drawable.item_pressed);
    }
    public void showUpgrade(){

        // Only the positive button opens UpgradeActivity, handing over the BleDevice and
        // DeviceInfo parcelables; the negative button just closes the dialog.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.discover_new_version));
        builder.setMessage(R.string.upgradecontent);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(Config.BLE_SEND_BLEDEVICE, mBleDevice);
            bundle.putParcelable(Config.DEVICE_INFO, mDevice);
            intent.putExtras(bundle);
            intent.setClass(mContext, UpgradeActivity.class);
            startActivity(intent);
        });
        builder.setNegativeButton(R.string.not_now, (dialog, which) -> dialog.dismiss());
        builder.create().show();

    }
}
