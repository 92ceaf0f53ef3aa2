/*
 * A one-button notice dialog that shows a message given at construction and reports taps on its
 * confirm button. The view is built in onCreate, so the message is fixed from the constructor
 * argument. The dialog does not dismiss itself on confirm; the listener has to do that.
 */
package com.dratara.dorbero.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dratara.dorbero.R;

import java.util.Objects;

/**
 * 确认提示对话框
 */

public class PromptDialog extends Dialog {

    private String info;
    private TextView mHintTv;//提示文字
    private TextView mConfirmTv;//确认按钮
    private OnConfirmClickListener mOnConfirmClickListener;

    public PromptDialog(Context context, String info) {
        super(context);
        this.info = info;
    }

    public void setConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
        mOnConfirmClickListener = onConfirmClickListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which Android enforces by throwing if window features
        // are requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        // An empty BitmapDrawable replaces the default window background, so only the layout's own
        // drawing is visible.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.prompt_dialog);
        // Only touches outside are blocked; the back key still cancels, since cancelability is
        // left unchanged.
        setCanceledOnTouchOutside(false);
        //初始化View
        initView();
        //初始化数据
        initData();
        //初始化事件
        initEvent();
    }

    private void initView() {
        mHintTv = (TextView) findViewById(R.id.hint);
        mConfirmTv = (TextView) findViewById(R.id.confirm);
    }

    /**
     * Depends on initView having already bound mHintTv; the order in onCreate matters.
     */
    private void initData() {
        mHintTv.setText(info);
    }

    private void initEvent() {
        mConfirmTv.setOnClickListener(view -> {
            if (mOnConfirmClickListener != null){
                mOnConfirmClickListener.confirm();
            }
        });
    }

    public interface OnConfirmClickListener{
        void confirm();
    }
}
