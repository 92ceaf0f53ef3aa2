/*
 * A rename dialog whose edit field is filled with the current name and whose heading shows a
 * caller-supplied title. A clear icon empties the field, and the cancel and confirm buttons only
 * report to the listener. The listener is checked at click time, so it may be set before or after
 * the dialog is shown. The dialog never dismisses itself.
 */
package com.dratara.dorbero.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.dorbero.R;

/**
 * 重命名对话框
 */

public class RenameDialog extends Dialog {

    /**
     * Initial text for the edit field; later edits are read from the field, not written back here.
     */
    private String mName;
    private String titleName;
    private EditText mNameEdit;
    private ImageView mCleanIv;
    private TextView mQuxiao;
    private TextView mQueren;
    private TextView mTitleName;
    private onRenameOnclickListener mOnRenameOnclickLlistener;

    public RenameDialog(Context context,String name,String title) {
        super(context);
        mName = name;
        titleName = title;
    }

    public void setRenameOnclickListener(onRenameOnclickListener onRenameOnclickLlistener) {
        mOnRenameOnclickLlistener = onRenameOnclickLlistener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.rename_dialog);
        setCanceledOnTouchOutside(false);
        //初始化View
        initView();
        //初始化数据
        initData();
        //初始化事件
        initEvent();
    }

    /**
     * Ids come from rename_dialog; the view fields must be bound before initData and initEvent use
     * them.
     */
    private void initView() {
        mNameEdit = (EditText) findViewById(R.id.name_edit);
        mCleanIv = (ImageView) findViewById(R.id.clean_iv);
        mQuxiao = (TextView) findViewById(R.id.quxiao_tv);
        mQueren = (TextView) findViewById(R.id.queren_tv);
        mTitleName = (TextView) findViewById(R.id.name_tv);
    }

    private void initData() {
        mNameEdit.setText(mName);
        mTitleName.setText(titleName);
    }

    private void initEvent() {
        /**
         * 清除名称数据
         */
        mCleanIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empties the field; no listener is notified.
                mNameEdit.setText("");//清空文本数据
            }
        });
        /**
         *取消
         */
        mQuxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnRenameOnclickLlistener){
                    mOnRenameOnclickLlistener.onRenamecancelClick(v);
                }
            }
        });
        /**
         *确定
         */
        mQueren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnRenameOnclickLlistener){
                    // The text is trimmed before delivery, so "  abc " arrives as "abc" and input
                    // made only of spaces arrives as an empty string, which the listener must
                    // handle.
                    mOnRenameOnclickLlistener.onRenameconfirmClick(mNameEdit.getText().toString().trim());
                }
            }
        });
    }


    /**
     * Receives both button outcomes; cancel gets the tapped view, while confirm gets only the
     * trimmed text.
     */
    public interface onRenameOnclickListener {
        /**
         * 取消按钮
         *
         * @param view 被点击的取消按钮
         */
        void onRenamecancelClick(View view);

        /**
         * 确认按钮
         *
         * @param string 获取编辑框内容
         */
        void onRenameconfirmClick(String string);


    }
}
