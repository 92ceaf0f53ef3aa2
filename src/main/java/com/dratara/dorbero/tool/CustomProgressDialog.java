/*
 * A loading dialog with no title bar, showing a spinning icon. Its views are built in onCreate, so
 * they first exist when show is called. A touch outside the dialog does not dismiss it.
 */
package com.dratara.dorbero.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dratara.dorbero.R;

import java.util.Objects;

/**
 * 加载中对话框：旋转的图标和提示文字
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, otherwise the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        // An empty BitmapDrawable draws nothing, so the window's default frame goes away and only
        // the layout shows.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.custom_progress_dialog);
        // The back key still closes it.
        setCanceledOnTouchOutside(false);
        ImageView loadingImg = (ImageView) findViewById(R.id.loading_img);
        loadingImg.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
    }
}
