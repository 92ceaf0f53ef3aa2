/*
 * Runs the splash flow: it loads the stored DeviceInfo records, then checks Bluetooth before it
 * checks location permission. With no adapter it only shows a toast. If Bluetooth is off, it asks
 * the system to turn it on, and onActivityResult continues only on RESULT_OK. Once Bluetooth is
 * on, SplashActivityPermissionsDispatcher checks the location permissions and calls back into
 * showLocation or one of the toast methods. showLocation opens MainActivity after 3 seconds. Every
 * refusal path leaves the splash on screen with a toast.
 */
package com.dratara.dorbero.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;

import com.dratara.dorbero.R;
import com.dratara.dorbero.activity.base.BaseActivity;
import com.dratara.dorbero.bean.DeviceInfo;
import com.dratara.dorbero.tool.SharedPreferencesUtils;
import com.dratara.dorbero.tool.Tip;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import org.litepal.LitePal;

import permissions.dispatcher.PermissionRequest;

/**
 * 引导界面
 */
public class SplashActivity extends BaseActivity {

    private List<DeviceInfo> mDeviceInfos;
    @Override
    protected void getLayout() {
        setContentView(R.layout.splash_activity);
    }

    @Override
    protected void init() {
        mDeviceInfos = LitePal.findAll(DeviceInfo.class);
        String lastMac= (String) SharedPreferencesUtils.getParam(mContext,SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC,"");
        // checkPermission returns at once, because the enable dialog, the permission prompt and
        // the 3-second delay all finish later, so crash reporting is set up before any of them.
        checkPermission();
        // 崩溃上报初始化
        CrashReport.initCrashReport(getApplication(), "YOUR_BUGLY_APP_ID", false);
    }

    private void checkPermission() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No Bluetooth on this device: the toast, as when it is not turned on.
        if (bluetoothAdapter == null) {
            Tip.showToast(mContext, R.string.open_ble);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 must match the check in onActivityResult; the dispatcher also uses 1,
            // but its answer arrives through onRequestPermissionsResult, so the two do not
            // collide.
            startActivityForResult(enableBtIntent, 1);
        } else {
            //判断权限
            SplashActivityPermissionsDispatcher.showLocationWithPermissionCheck(SplashActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The user just turned Bluetooth on, so the flow takes the same path as when
                    // it was already enabled.
                    SplashActivityPermissionsDispatcher.showLocationWithPermissionCheck(SplashActivity.this);
                    break;
                case Activity.RESULT_CANCELED:
                    // The activity never asks again after a cancel, so the user must leave and
                    // reopen the splash to retry.
                    Tip.showToast(mContext, R.string.open_ble);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void setTitleBar() {

    }

    /**
     * The dispatcher reaches this only when both location permissions are held, either at once or
     * after a grant; the Handler is bound to the calling thread's looper.
     */
    void showLocation() {
        new Handler().postDelayed(() -> {
            // Left within the delay: Main does not open.
            if (isFinishing()) {
                return;
            }
            startActivity(MainActivity.class);
            defaultFinish();
        }, 3000);
    }

    /**
     * proceed is called right after the toast, so the system prompt follows without waiting for
     * the user.
     */
    void showRationaleForExternal(final PermissionRequest request) {
        Tip.showToast(mContext, R.string.permission_rationale);
        request.proceed();
    }


    /**
     * Reached when the user denies the request but can still be asked again.
     */
    void showDeniedForExternal() {
        Tip.showToast(this, R.string.permission_rationale);
    }

    /**
     * Reached when a denial comes back and the system no longer offers a rationale, which the
     * dispatcher treats as "never ask again".
     */
    void showNeverAskForExternal() {
        Tip.showToast(this, R.string.permission_never_ask_again);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher routes only request code 1; any other code is ignored there.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
