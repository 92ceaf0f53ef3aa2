/*
 * A two-button dialog that shows a message, a cancel button and a confirm button whose label the
 * caller supplies. Both texts come from the constructor and are applied in onCreate. Button taps
 * only call the matching TwoClickListener method, which is looked up at click time; the dialog
 * never dismisses itself, and outside touches do not close it.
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
 *
 * 两种选择对话框（取消 和 确认 ）
 */
public class TwoChooseDialog extends Dialog {
    private String info;
    /**
     * Used as the confirm button's label, replacing any text set in the layout.
     */
    private String mPromptHint;
    private TextView mHintTv;//提示文字
    private TextView mCancel;
    private TextView mConfirmTv;//确认按钮
    private TwoClickListener mOnClickListener;

    public TwoChooseDialog(Context context,String info,String PromptHint) {
        super(context);
        this.info = info;
        this.mPromptHint=PromptHint;
    }

    public void setClickListener(TwoClickListener promptDialog) {
        mOnClickListener = promptDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which Android enforces by throwing if window features are
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.two_choose_dialog);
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
        mCancel = (TextView) findViewById(R.id.cancel);
        mConfirmTv = (TextView) findViewById(R.id.confirm);
    }

    private void initData() {
        mHintTv.setText(info);
        mConfirmTv.setText(mPromptHint);
    }

    /**
     * Both handlers check for a listener, so taps made before setClickListener is called do
     * nothing.
     */
    private void initEvent() {

        mCancel.setOnClickListener(view -> {
            if (mOnClickListener != null){
                mOnClickListener.cancel();
            }
        });

        mConfirmTv.setOnClickListener(view -> {
            if (mOnClickListener != null){
                mOnClickListener.confirm();
            }
        });
    }



    public interface TwoClickListener{
        void cancel();
        void confirm();
    }
}
