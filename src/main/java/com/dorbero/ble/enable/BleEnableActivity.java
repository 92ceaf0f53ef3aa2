/*
 * Shows the system prompt to turn Bluetooth on as soon as it is created. When the answer comes
 * back, it passes the answer to the listener parked in EnbleUtil and then closes itself, so it
 * lives only as long as the prompt does.
 */
package com.dorbero.ble.enable;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.dorbero.ble.listener.BleEnableListener;

/**
 * 显示系统开启蓝牙提示，把结果告诉EnbleUtil中的监听器后关闭
 */
public class BleEnableActivity extends Activity {
    private static final int REQUEST_ENABLE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE) {
            BleEnableListener bleEnableListener = EnbleUtil.getEnableListener();
            // The listener is cleared before it is called, so it fires at most once, and a new
            // listener set from inside the callback is not wiped out.
            EnbleUtil.setEnableListener(null);
            if (bleEnableListener != null) {
                // The system prompt gives RESULT_OK only when Bluetooth was turned on, so a
                // refusal or the back key ends in fail.
                if (resultCode == RESULT_OK) {
                    bleEnableListener.success();
                } else {
                    bleEnableListener.fail();
                }
            }
            // Finishes only for its own request code and leaves other results open.
            finish();
        }
    }
}
