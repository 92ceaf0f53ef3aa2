/*
 * A device picker dialog that lists DeviceInfo entries in a vertical RecyclerView through
 * ShowNameAdapter, with a cancel button. A tap on an item goes from the adapter to mListener, and
 * then to the caller's listener with the item and its position. Cancel goes to onCancel. Outside
 * touches are ignored and the back key press is consumed, so the dialog stays open until the
 * listener's code closes it.
 */
package com.dratara.dorbero.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.dratara.dorbero.R;
import com.dratara.dorbero.adapter.ShowNameAdapter;
import com.dratara.dorbero.bean.DeviceInfo;
import com.dratara.dorbero.port.OnlyClickListener;

import java.util.List;
import java.util.Objects;

/**
 * 选择设备的对话框
 */

public class ShowNameDialog extends Dialog {

    /**
     * Kept for the adapter and layout manager created later in onCreate.
     */
    private Context mContext;
    /**
     * Passed as-is to the adapter, which receives this same list reference.
     */
    private List<DeviceInfo> mInfos;

    private TextView mCancel;
    private RecyclerView mRecycle;

    private ShowNameAdapter mShowNameAdapter;

    private onDeviceChooseClickListener mOnDeviceChooseClickListener;

    public ShowNameDialog(Context context, List<DeviceInfo> deviceInfos) {
        super(context);
        this.mContext = context;
        mInfos = deviceInfos;
    }

    public void setDeviceChooseClickListener(onDeviceChooseClickListener deviceChooseClickListener) {
        mOnDeviceChooseClickListener = deviceChooseClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.showname_dialog);
        setCanceledOnTouchOutside(false);
        //初始化View
        initView();
        //初始化数据
        initData();
        //初始化事件
        initEvent();
    }

    private void initView() {
        mCancel = (TextView) findViewById(R.id.cancel);
        mRecycle = (RecyclerView) findViewById(R.id.recycle);
    }

    private void initData() {

        // mListener is a field initializer, so it is set during construction and is already
        // non-null when onCreate reaches here.
        mShowNameAdapter = new ShowNameAdapter(mContext, mInfos, mListener);
        mRecycle.setLayoutManager(new LinearLayoutManager(mContext));
        mRecycle.setAdapter(mShowNameAdapter);
    }

    private void initEvent() {
        mCancel.setOnClickListener(view -> {
            if (mOnDeviceChooseClickListener != null) {
                mOnDeviceChooseClickListener.onCancel();
            }
        });
    }

    /**
     * Connects the adapter's item callback to the dialog's listener; the null check allows a tap
     * to arrive before any listener is set.
     */
    OnlyClickListener mListener = new OnlyClickListener() {
        @Override
        public void onItemClick(DeviceInfo deviceInfo, int positioin) {
            if (mOnDeviceChooseClickListener != null) {
                mOnDeviceChooseClickListener.onItemClick(deviceInfo, positioin);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key press, so the default cancel behaviour does not
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;// 屏蔽返回键
        }
        return super.onKeyDown(keyCode, event);
    }


    public interface onDeviceChooseClickListener {

        void onCancel();

        void onItemClick(DeviceInfo deviceInfo, int posiioin);

    }
}
