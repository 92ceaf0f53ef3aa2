/*
 * Lets the user pick kilometres or miles and stores the choice in shared preferences under
 * LAST_DEVICE_MAC_UNIT, with 0 for km and 1 for miles. init reads the stored value, where any
 * nonzero counts as miles, and shows the matching check mark. Each tap stores the new value at
 * once through chooseSwitch. The title bar's back button writes choose once more before leaving.
 */
package com.dratara.dorbero.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.dratara.dorbero.R;
import com.dratara.dorbero.activity.base.BaseActivity;
import com.dratara.dorbero.tool.MyTitleBar;
import com.dratara.dorbero.tool.SharedPreferencesUtils;

public class UnitActivity extends BaseActivity implements View.OnClickListener {


    @BindView(R.id.unit_title)
    MyTitleBar mUnitTitle;
    @BindView(R.id.km_rl)
    RelativeLayout mKmRl;
    @BindView(R.id.mile_rl)
    RelativeLayout mMileRl;
    @BindView(R.id.km_choose_iv)
    ImageView mKmChooseIv;
    @BindView(R.id.mile_choose_iv)
    ImageView mMileChooseIv;
    private int mUnit;
    /**
     * Holds 0 for km or 1 for miles and follows the last tap.
     */
    private int choose = 0;

    @Override
    protected void getLayout() {
        setContentView(R.layout.activity_unit);
    }

    @Override
    protected void setTitleBar() {
        mUnitTitle.initViewsVisible(true, true, false, true, false, true);
        mUnitTitle.setOnLeftButtonClickListener(view -> {
            // This repeats the value chooseSwitch already stored, so a choice is saved even when
            // the user leaves by the system back key.
            SharedPreferencesUtils.setParam(mContext,SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC_UNIT,choose);
            onBackPressed();
        });
        mUnitTitle.setAppTitle(getResources().getString(R.string.unit_switch));
    }

    @Override
    protected void init() {
        // The default is 0 (km) when nothing is stored; for example, a stored 2 gives choose 1
        // (miles).
        mUnit= (int) SharedPreferencesUtils.getParam(mContext,SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC_UNIT,0);
        if (mUnit==0){
            choose=0;
        }else {
            choose=1;
        }
        // Calling chooseSwitch here also writes the normalized value back, so a stored 2 becomes
        // 1.
        if (choose == 0) {
            chooseSwitch(true);
        } else {
            chooseSwitch(false);
        }
        mKmRl.setOnClickListener(this);
        mMileRl.setOnClickListener(this);
    }

    private void chooseSwitch(boolean choose) {
        // INVISIBLE keeps the hidden mark's space, so the rows do not shift when the choice
        // changes.
        mKmChooseIv.setVisibility(choose ? View.VISIBLE : View.INVISIBLE);
        mMileChooseIv.setVisibility(choose?View.INVISIBLE:View.VISIBLE);
        // true is stored as 0 (km) and false as 1 (miles).
        SharedPreferencesUtils.setParam(mContext,SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC_UNIT,choose?0:1);
    }

    @Override
    public void onClick(View v) {
        // Both ids belong to the rows given this listener in init; clicks on other views fall
        // through.
        switch (v.getId()) {
            // 公里
            case R.id.km_rl:
                chooseSwitch(true);
                choose = 0;
                break;
            // 英里
            case R.id.mile_rl:
                chooseSwitch(false);
                choose = 1;
                break;
        }
    }
}
