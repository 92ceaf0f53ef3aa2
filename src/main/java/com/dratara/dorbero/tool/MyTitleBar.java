/*
 * A reusable title bar that inflates the title_bar layout into itself, keeps its child views in a
 * holder and sends taps on the left and right areas to optional listeners. All three constructors
 * end in init, so the holder exists before any setter runs. Callers then use the setters to choose
 * which parts show, text or icon on each side, and colors. The click lambdas read the listener
 * fields at tap time, so listeners may be set or replaced at any point after construction.
 */
package com.dratara.dorbero.tool;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratara.dorbero.R;

/**
 * 自定义标题栏
 */
public class MyTitleBar extends RelativeLayout {

    private OnLeftButtonClickListener mLeftButtonClickListener;
    private OnRightButtonClickListener mRightButtonClickListener;
    /**
     * Filled once in init; every setter goes through it, so no setter may be called before
     * construction finishes.
     */
    private MyViewHolder mViewHolder;
    /**
     * The inflated layout root; the background setters act on this view, not on the title bar
     * itself.
     */
    private View viewAppTitle;

    public MyTitleBar(Context context) {
        this(context, null);
    }

    public MyTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so init runs exactly once per instance, after the
     * RelativeLayout is set up.
     */
    public MyTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // With a null parent the XML root's own layout params are dropped, so the params built
        // above supply full width and content height.
        viewAppTitle = inflater.inflate(R.layout.title_bar, null);
        addView(viewAppTitle, params);

        // The holder looks up ids from this view, so it must be built after addView has attached
        // the inflated layout.
        mViewHolder = new MyViewHolder(this);
        mViewHolder.leftRl.setOnClickListener(view -> {
            if (mLeftButtonClickListener != null) {
                mLeftButtonClickListener.onLeftButtonClick(view);
            }
        });

        mViewHolder.rightRl.setOnClickListener(view -> {
            if (mRightButtonClickListener != null) {
                mRightButtonClickListener.OnRightButtonClick(view);
            }
        });
    }

    /**
     * Outer containers use INVISIBLE so they keep their layout space, while inner views use GONE.
     * When isLeftBtnTxt is true the left image shows and the left text is hidden; on the right,
     * isRightBtnTxt true shows the text and hides the image.
     */
    public void initViewsVisible(boolean leftBtnVisble, boolean titleBarvisble, boolean rightBtnVisble, boolean isLeftBtnTxt, boolean isRightBtnTxt, boolean isShowLine) {
        mViewHolder.line.setVisibility(isShowLine ? View.VISIBLE : View.GONE);
        mViewHolder.leftRl.setVisibility(leftBtnVisble ? View.VISIBLE : View.INVISIBLE);
        mViewHolder.leftIv.setVisibility(isLeftBtnTxt ? View.VISIBLE : View.GONE);
        mViewHolder.leftTv.setVisibility(isLeftBtnTxt ? View.GONE : View.VISIBLE);
        mViewHolder.centerTv.setVisibility(titleBarvisble ? View.VISIBLE : View.INVISIBLE);
        mViewHolder.rightRl.setVisibility(rightBtnVisble ? View.VISIBLE : View.INVISIBLE);

        //右侧是否显示文字或者图片
        mViewHolder.rightTv.setVisibility(isRightBtnTxt ? View.VISIBLE : View.GONE);
        mViewHolder.rightIv.setVisibility(isRightBtnTxt ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts the right side in text mode: the image is always GONE, and the text and its container
     * follow the flag together.
     */
    public void setRightTvVisibility(boolean visibility) {
        mViewHolder.rightRl.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        mViewHolder.rightTv.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        mViewHolder.rightIv.setVisibility(View.GONE);
    }

    /**
     * Puts the right side in image mode: the text is always GONE, and the image and its container
     * follow the flag.
     */
    public void setRightIvVisibility(boolean visibility) {
        mViewHolder.rightRl.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        mViewHolder.rightTv.setVisibility(View.GONE);
        mViewHolder.rightIv.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A disabled container does not run its click listener, so the right callback stops firing
     * while this is false.
     */
    public void setRightClickable(boolean isEnabled) {
        mViewHolder.rightRl.setEnabled(isEnabled);
    }

    /**
     * Null or empty titles are ignored and the previous text stays; a String argument picks the
     * String overload below, which has the same rule.
     */
    public void setAppTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            mViewHolder.centerTv.setText(title);
        }
    }

    public void setAppTitle(String titleStr) {
        if (!TextUtils.isEmpty(titleStr)) {
            mViewHolder.centerTv.setText(titleStr);
        }
    }

    public void setRightTitle(String titleStr) {
        if (!TextUtils.isEmpty(titleStr)) {
            mViewHolder.rightTv.setText(titleStr);
        }
    }
    /**
     * Unlike the other text setters there is no empty check, so null or an empty string clears the
     * left text.
     */
    public void setLeftTitle(String titleStr) {
        mViewHolder.leftTv.setText(titleStr);
    }

    public void setRightIcon(int resId) {
        mViewHolder.rightIv.setImageResource(resId);
    }

    public void setAppTitleTextSize(float size) {
        mViewHolder.centerTv.setTextSize(size);
    }

    /**
     * The argument is a color resource id, resolved through getResources, not a packed ARGB value;
     * the two other color setters below work the same way.
     */
    public void setAppTitleTextColor(int color) {
        mViewHolder.centerTv.setTextColor(getResources().getColor(color));
    }

    public void setLeftIcon(int resId) {
        mViewHolder.leftIv.setImageResource(resId);
    }

    public void setAppBackgroundColor(int color) {
        viewAppTitle.setBackgroundColor(getResources().getColor(color));
    }

    public void setRightTvTextColor(int color) {
        mViewHolder.rightTv.setTextColor(getResources().getColor(color));
    }

    public void setAppBackgroundDrawable(int res) {
        viewAppTitle.setBackgroundColor(res);
    }

    /**
     * Takes a drawable or color resource id and applies it to the inflated root.
     */
    public void setAppBackgroundResources(int backgroundId) {
        viewAppTitle.setBackgroundResource(backgroundId);
    }

    public void setOnLeftButtonClickListener(OnLeftButtonClickListener buttonClickListener) {
        mLeftButtonClickListener = buttonClickListener;
    }

    public void setOnRightButtonClickListener(OnRightButtonClickListener buttonClickListener) {
        mRightButtonClickListener = buttonClickListener;
    }

    /**
     * Caches the title_bar child views; an id that is missing from the layout leaves its field
     * null, and the setters that use it would then throw.
     */
    private static class MyViewHolder {
        TextView leftTv;
        ImageView leftIv;
        TextView rightTv;
        ImageView rightIv;
        TextView centerTv;
        RelativeLayout leftRl;
        RelativeLayout mTitleBarLl;
        RelativeLayout rightRl;
        View line;

        private MyViewHolder(View view) {
            leftRl = view.findViewById(R.id.llLeftGoBack);
            centerTv = view.findViewById(R.id.tvCenterTitle);
            rightRl = view.findViewById(R.id.llRight);
            rightIv = view.findViewById(R.id.ivRightComplete);
            rightTv = view.findViewById(R.id.tvRightComplete);
            leftIv = view.findViewById(R.id.ivlLeftGoBack);
            leftTv = view.findViewById(R.id.tvLeftCancel);
            line = view.findViewById(R.id.divider);
            mTitleBarLl = view.findViewById(R.id.title_bar_rl);
        }
    }

    /** 左侧按钮点击回调事件  */
    public interface OnLeftButtonClickListener {
        /**
         * param  view 左侧按钮
         */
        void onLeftButtonClick(View view);
    }

    /** 右边按钮点击回调事件  */
    public interface OnRightButtonClickListener {
        /**
         * param  view 右边按钮
         */
        void OnRightButtonClick(View view);
    }
}
