/*
 * Lets the user set up a straight-line test by speed range or by distance, checks the numbers, and
 * sends them to the connected BLE device. init restores the last setting that was sent
 * successfully from shared preferences. It also labels the fields in metric or imperial units and
 * attaches the click, focus and text listeners. The Watcher and isChooseSpeed keep the shared mode
 * field and the start button in step, so the button is enabled only while the active group holds a
 * valid value. Pressing the button checks battery and satellite counts from the intent.
 * startBeeline then builds a 12-byte frame, writes it, retries on failure, and on success saves
 * the values and leaves the screen.
 */
package com.dratara.dorbero.activity;

import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.dratara.dorbero.api.Config;
import com.dratara.dorbero.R;
import com.dratara.dorbero.activity.base.BaseActivity;
import com.dratara.dorbero.api.Dev;
import com.dratara.dorbero.tool.LogUtil;
import com.dratara.dorbero.tool.MyTitleBar;
import com.dratara.dorbero.tool.PromptDialog;
import com.dratara.dorbero.tool.SharedPreferencesUtils;
import com.dratara.dorbero.tool.Tip;
import com.dratara.dorbero.tool.logger.ILogger;

/**
 * Acts as the click listener for the start button and both group rows, and as the focus listener
 * for the three editable fields.
 */
public class BeelineModeActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {


    /**
     * 零、Butterknife绑定对象
     */
    @BindView(R.id.beeline_title)
    MyTitleBar beelineTitle;
    @BindView(R.id.btn)
    Button btn;
    @BindView(R.id.speed_ll)
    LinearLayout speedLl;
    @BindView(R.id.distance_ll)
    LinearLayout distanceLl;

    /**
     * 一、全局属性
     */
    private RelativeLayout mSpeedStartRl;
    private RelativeLayout mSpeedEndRl;
    private RelativeLayout mDistanceStartRl;
    private RelativeLayout mDistanceEndRl;

    private TextView mSpeedStartTv;
    private TextView mSpeedEndTv;
    private TextView mDistanceStartTv;
    private TextView mDistanceEndTv;

    /**
     * mDistanceStartEdit is set to "0" and made unfocusable in init, so only these three fields
     * take input and carry watchers.
     */
    EditText mSpeedStartEdit;
    EditText mSpeedEndEdit;
    EditText mDistanceEndEdit;
    private EditText mDistanceStartEdit;

    /**
     * Shared by init, the Watcher, isChooseSpeed and startBeeline. It holds 0 or 1 only once the
     * watcher or restored data found a valid value, otherwise 3, and it is sent as byte 4 of the
     * frame.
     */
    int mode = 3;   //0:速度，1:距离，3:无

    /**
     * Read once in init. It selects the unit labels, the distance length limit, the speed-start
     * ceiling and the high bit added to the sent end value.
     */
    private int mUnit;  //0:公制，1:英制
    /**
     * Both counts come from the launching intent and default to 0 when the extra is absent, so a
     * missing extra fails the checks in onClick.
     */
    private int mSatellites_num;
    private int mVoltagePercent;


    private String mLastMac;

    /**
     * 二、系统属性绑定
     * 1、获取布局页面
     * 2、初始化标题栏
     * 3、执行业务逻辑
     */
    @Override
    protected void getLayout() {
        this.setContentView(R.layout.activity_beeline_mode);
    }

    @Override
    protected void setTitleBar() {
        beelineTitle.initViewsVisible(true, true, false, true,
                false, true);
        beelineTitle.setAppTitle(getString(R.string.beeline_test));

        beelineTitle.setOnLeftButtonClickListener(view -> {
            this.onBackPressed();
        });
    }


    @Override
    protected void init() {
        //1、ID绑定
        mSpeedStartRl = (RelativeLayout) this.findViewById(R.id.speed_test_start);
        mSpeedEndRl = (RelativeLayout) this.findViewById(R.id.speed_test_end);

        mDistanceStartRl = (RelativeLayout) this.findViewById(R.id.distance_test_start);
        mDistanceEndRl = (RelativeLayout) this.findViewById(R.id.distance_test_end);

        mSpeedStartEdit = (EditText) mSpeedStartRl.findViewById(R.id.edit);
        mSpeedStartTv = (TextView) mSpeedStartRl.findViewById(R.id.hint_tv);

        mSpeedEndEdit = (EditText) mSpeedEndRl.findViewById(R.id.edit);
        mSpeedEndTv = (TextView) mSpeedEndRl.findViewById(R.id.hint_tv);

        mDistanceStartEdit = (EditText) mDistanceStartRl.findViewById(R.id.edit);
        mDistanceStartTv = (TextView) mDistanceStartRl.findViewById(R.id.hint_tv);

        mDistanceEndEdit = (EditText) mDistanceEndRl.findViewById(R.id.edit);
        mDistanceEndTv = (TextView) mDistanceEndRl.findViewById(R.id.hint_tv);

        //获取上一次记录的Mac地址
        mLastMac = (String) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC, "");
        mUnit = (int) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC_UNIT, 0);  //获取存储的公制、英制单位
        mSatellites_num = getIntent().getIntExtra("satellites_num", 0);    //获取搜星个数
        mVoltagePercent = getIntent().getIntExtra("mVoltagePercent", 0);   //获取电量

        //4、开始模式默认不可用
        btn.setBackground(getResources().getDrawable(R.drawable.unready_btn_bg));
        btn.setEnabled(false);
        btn.setOnClickListener(this);

        //5、公制、英制的设置
        if (mUnit == 0) {
            mSpeedStartTv.setText(getString(R.string.kmh));
            mSpeedEndTv.setText(getString(R.string.kmh));

            mDistanceStartTv.setText(getString(R.string.m));
            mDistanceEndTv.setText(getString(R.string.m));
        } else {
            mSpeedStartTv.setText(getString(R.string.mih));
            mSpeedEndTv.setText(getString(R.string.mih));

            mDistanceStartTv.setText(getString(R.string.ft));
            mDistanceEndTv.setText(getString(R.string.ft));
        }



        //6、读取上一次存储的参数，进而将参数回显到对应的地方
        String infoBeforeBeelineMode = (String) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.BEELINE_MODE_WRITE_DATA_BEFORE, "");
        LogUtil.error("init: " + infoBeforeBeelineMode);
        // The saved format is mode-start-end, for example "0-10-60" for speed or "1-0-500" for
        // distance. These texts are set before the watchers are attached below, so mode is
        // assigned here by hand.
        if (!infoBeforeBeelineMode.equals("")) {

            String[] infos = infoBeforeBeelineMode.split("-");

            if (infos[0].equals("0")) {
                mSpeedStartEdit.setText(infos[1]);
                mSpeedEndEdit.setText(infos[2]);
                mode = 0;
                isChooseSpeed(true, false);
            } else if (infos[0].equals("1")) {
                mDistanceEndEdit.setText(infos[2]);
                mode = 1;
                isChooseSpeed(false, false);
            }

        } else {   //第一次打开APP的默认样式

            // mode is still 3 here, so this only clears the distance field and leaves the button
            // closed.
            isChooseSpeed(true, true);
        }

        //7、初始距离起点为0
        mDistanceStartEdit.setText("0");
        // Being unfocusable, it never reaches onFocusChange, and the distance test always starts
        // from 0.
        mDistanceStartEdit.setFocusable(false);

        //8、限定距离终点的文本长度
        if (mUnit == 0) {
            // Three digits caps a metric distance at 999 m; the imperial limit below allows up to
            // 9999 ft.
            mDistanceEndEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        } else {
            mDistanceEndEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        }

        //9、速度和距离的监听事件
        speedLl.setOnClickListener(this);
        distanceLl.setOnClickListener(this);

        //10、添加文本监听事件
        mSpeedStartEdit.addTextChangedListener(new Watcher(mSpeedStartEdit));   //绑定速度起点文本框
        mSpeedEndEdit.addTextChangedListener(new Watcher(mSpeedEndEdit));   //绑定速度终点文本框
        mDistanceEndEdit.addTextChangedListener(new Watcher(mDistanceEndEdit));     //绑定距离终点文本框

        //11、设置EditText焦点改变监听事件
        mSpeedStartEdit.setOnFocusChangeListener(this);
        mSpeedEndEdit.setOnFocusChangeListener(this);
        mDistanceEndEdit.setOnFocusChangeListener(this);

        //12、开启按钮初始可用
        if (mode == 0 && !TextUtils.isEmpty(mSpeedStartEdit.getText().toString()) && !TextUtils.isEmpty(mSpeedEndEdit.getText().toString())) {
            openBtn();
        } else if (mode == 1 && !TextUtils.isEmpty(mDistanceEndEdit.getText().toString())) {
            openBtn();
        } else {

            closeBtn();
        }
    }


    @Override
    public void onClick(View view) {

        if (view == btn) {
            // A battery of 5 percent or less blocks the test with a warning. The satellite check
            // runs only when the battery passes, and it needs at least four satellites.
            if (mVoltagePercent <= 5) {
                PromptDialog promptDialog = new PromptDialog(mContext, this.getResources().getString(R.string.battery_signal_weak));
                promptDialog.show();
                promptDialog.setConfirmClickListener(promptDialog::dismiss);

            } else {
                if (mSatellites_num >= 4) {
                    startBeeline();
                } else {
                    PromptDialog promptDialog = new PromptDialog(mContext, this.getResources().getString(R.string.satellite_signal_weak));
                    promptDialog.show();
                    promptDialog.setConfirmClickListener(promptDialog::dismiss);
                }

            }
        } else if (view == speedLl) {

            // Tapping a group row selects that group and clears the other group's fields.
            isChooseSpeed(true, true);
        } else if (view == distanceLl) {

            isChooseSpeed(false, true);
        }
    }

    /**
     * Counts consecutive failed writes across retries; it is reset to 0 on success or when the
     * retries give up.
     */
    int errorCount = 0;

    /**
     * 7、开始蓝牙发送开始
     */
    final void startBeeline() {
        // Stays raised for the whole send, including retries, and is lowered on success, on final
        // failure, or when no device is connected.
        MainActivity.isSendRun = true;
        Tip.showLoadDialog(mContext);
        // The write runs 250 ms later on this thread's looper. Each retry re-enters startBeeline,
        // so every attempt rereads the fields and waits again.
        new Handler().postDelayed(() -> {
            // Without a connected device nothing is written, and the send is given up.
            if (Dev.getInstance().getBleDevice() == null) {
                Tip.closeLoadDialog();
                MainActivity.isSendRun = false;
                return;
            }
            // A snapshot of mode used for the frame; in mode 1 speedStart stays 0 and the distance
            // goes into speedEnd.
            final int MODE = mode;
            int speedStart = 0, speedEnd = 0;
            if (MODE == 0) {
                speedStart = Math.round(Integer.parseInt(mSpeedStartEdit.getText().toString().trim()));
                speedEnd = Math.round(Integer.parseInt(mSpeedEndEdit.getText().toString().trim()));
            } else if (MODE == 1) {
                speedEnd = Math.round(Integer.parseInt(mDistanceEndEdit.getText().toString().trim()));
            }

            // Imperial sets the top bit of the 16-bit end value; for example, 60 becomes 32828,
            // whose high byte is 128 (0x80) while the low byte stays 60.
            if (mUnit != 0) {
                speedEnd += 32768;//英制
            }
            // Bytes 6 and 7 carry speedEnd as high byte then low byte, since the byte cast keeps
            // only the low 8 bits. Byte 9 is filled with the checksum below.
            byte[] bytes = new byte[]{(byte) 0x0F, (byte) 0x08, (byte) 0x01, (byte) 0x00, (byte) MODE,
                    (byte) speedStart, (byte) (speedEnd / 256), (byte) (speedEnd | 0x100), (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF};
            // 校验和：初值1，累加第2~8字节
            int checkSum = 1;
            // Bytes are signed, so values over 127 add as negatives, and the & 0xFF below keeps
            // only the low byte. Example: mode 0 with 10 to 60 km/h gives bytes 2-8 of
            // 1,0,0,10,0,60,0, a sum of 71 and a checksum of 72 (0x48).
            for (int j = 2; j < bytes.length - 3; j++) {
                checkSum += bytes[j];
            }

            bytes[9] = (byte) (checkSum & 0xFF);
            LogUtil.error("BeelineModeActivity","startBeeline\t178:\n");
            // The service and characteristic UUIDs come from Config; the two callbacks handle
            // closing the dialog and lowering the flag.
            BleManager.getInstance().write(Dev.getInstance().getBleDevice(),
                    Config.UUID_SERVICE,
                    Config.UUID_WRITE,
                    bytes, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // Success saves the current field texts in the mode-start-end form
                            // that init reads, then closes the dialog and leaves the screen.
                            errorCount = 0;
                            ILogger.d("success set line mode");
                            String str = (mode == 0) ? (mode + "-" + mSpeedStartEdit.getText().toString().trim() + "-" + mSpeedEndEdit.getText().toString().trim()) : (mode + "-0-" + mDistanceEndEdit.getText().toString().trim());
                            SharedPreferencesUtils.setParam(mContext, SharedPreferencesUtils.PreKey.BEELINE_MODE_WRITE_DATA_BEFORE, str);
                            Tip.closeLoadDialog();
                            BeelineModeActivity.this.onBackPressed();
                            MainActivity.isSendRun = false;
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // This is a post-increment check. Failures with errorCount from 0 to 4
                            // each resend, so the sixth consecutive failure shows the error toast
                            // and stops.
                            if (errorCount++ > 4) {     //重发五次，停止重发
                                Tip.closeLoadDialog();
                                ILogger.e(exception.toString());
                                Tip.showToast(mContext, R.string.send_error);
                                errorCount = 0;
                                MainActivity.isSendRun = false;
                            } else {
                                startBeeline();
                            }
                        }
                    });
        }, 250);
    }

    /**
     * 8、选中速度或者距离
     *
     * @param isSpeed  判断是否选中速度
     * @param isUpdate 是否需要更新
     */
    private void isChooseSpeed(boolean isSpeed, boolean isUpdate) {
        // Full alpha marks the active group and 0.3 dims the other.
        if (isSpeed) {
            speedLl.setAlpha(1);
            distanceLl.setAlpha(0.3f);
            // Clearing the other group's fields fires the watcher with empty text, which closes
            // the button and returns early, so mode is not changed here.
            if (isUpdate)
                mDistanceEndEdit.setText("");

            // mode 0 means the watcher found the range valid.
            if (!TextUtils.isEmpty(mSpeedStartEdit.getText().toString()) &&
                    !TextUtils.isEmpty(mSpeedEndEdit.getText().toString()) && mode == 0) {
                openBtn();
            } else {
                closeBtn();
            }
        } else {
            speedLl.setAlpha(0.3f);
            distanceLl.setAlpha(1);
            if (isUpdate) {
                mSpeedStartEdit.setText("");
                mSpeedEndEdit.setText("");
            }
            // The button opens only when the watcher has already set mode to 1.
            if (TextUtils.isEmpty(mDistanceEndEdit.getText().toString()) || mode != 1) {
                closeBtn();
            } else {
                openBtn();
            }
        }
    }

    /**
     * 9、统一开启按钮点击事件
     * 10、统一开启按钮背景
     */
    private void openBtn() {
        btn.setEnabled(true);
        btn.setBackground(getResources().getDrawable(R.drawable.ready_btn_bg));
    }

    /**
     * 11、统一关闭按钮点击事件
     * 12、统一关闭按钮背景
     */
    private void closeBtn() {
        btn.setEnabled(false);
        btn.setBackground(getResources().getDrawable(R.drawable.unready_btn_bg));
    }

    /**
     * 6、焦点改变监听事件
     *
     * @param v:       要改变焦点的控件
     * @param hasFocus：是否存在焦点
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing any of the three fields selects its group and clears the other; losing focus
        // does nothing.
        if (v == mSpeedStartEdit){  //1、起步速度
            if (hasFocus) {
                isChooseSpeed(true, true);
            }
        } else if (v == mSpeedEndEdit) {  //2、停止速度

            if (hasFocus) {
                isChooseSpeed(true, true);
            }
        } else if (v == mDistanceEndEdit) { //3、距离终点
            if (hasFocus) {
                isChooseSpeed(false, true);
            }
        }
    }

    /**
     * Edit框改变
     */
    private class Watcher implements TextWatcher {

        private EditText mEditTextId = null;

        public Watcher(EditText editText) {
            this.mEditTextId = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String startOrEnd = s.toString();
            Log.e("Storm", "afterTextChanged: 1" + startOrEnd);
            if (TextUtils.isEmpty(startOrEnd)) {
                closeBtn();
                return;
            }
            Log.e("Storm", "afterTextChanged: 2");
            // Only digits are expected here; empty text closes the button above without touching
            // mode.
            int value = Integer.parseInt(startOrEnd);

            boolean isChange = false;
            //速度起步
            if (mEditTextId == mSpeedStartEdit) {
                Log.e("Storm", "afterTextChanged: 3");
                if (mUnit == 0) {
                    // Past the ceiling, the text is replaced, which re-enters this method with the
                    // clamped value; returning avoids a second pass. For example, typing 300 in
                    // metric becomes 255.
                    if (value > 255) {
                        mSpeedStartEdit.setText("255");
                        return;
                    }
                } else if (mUnit == 1) {
                    if (value > 158) {
                        mSpeedStartEdit.setText("158");
                        return;
                    }
                }

                Log.e("Storm", "afterTextChanged: 4");
                String res = mSpeedEndEdit.getText().toString();
                // With the end field empty, the start value alone never opens the button and mode
                // is left as it was.
                if (!TextUtils.isEmpty(res)) {
                    //大于等于终点值则不可用
                    int otherRes = Integer.parseInt(res);
                    isChange = isLess(value, otherRes);
                    mode = isChange ? 0 : 3;
                    Log.e("Storm", "afterTextChanged: 5");
                }


                //速度停止
            } else if (mEditTextId == mSpeedEndEdit) {
                //必须大于起步值
                String res = mSpeedStartEdit.getText().toString();
                if (!TextUtils.isEmpty(res)) {
                    int otherRes = Integer.parseInt(res);
                    // Start must be strictly less than end: 10 and 60 give mode 0, while 60 and 60
                    // give mode 3.
                    isChange = isLess(otherRes, value);  //小于则起作用
                    mode = isChange ? 0 : 3;
                }

                //距离终点
            } else if (mEditTextId == mDistanceEndEdit) {
                // Any distance above 0 selects mode 1; a distance of 0 gives mode 3.
                isChange = isLess(0, value); //大于0则起作用
                mode = isChange ? 1 : 3;
            }

            Log.e("Storm", "afterTextChanged: 6");
            //开启
            if (isChange) {
                openBtn();

                //关闭
            } else {
                closeBtn();
            }
        }
    }

    /**
     * 判断大小
     *
     * @param start：起点
     * @param end：终点
     * @return start小于end时为true
     */
    private boolean isLess(int start, int end) {
        // The comparison is strict, so equal values return false.
        if (start < end) return true;
        return false;
    }
}
