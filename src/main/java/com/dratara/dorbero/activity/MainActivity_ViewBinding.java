/*
 * Finds the main screen's mode icons, status readouts, buttons and title bar by id and stores them
 * in MainActivity's fields. unbind sets each field back to null and leaves the binding unusable.
 */
package com.dratara.dorbero.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dratara.dorbero.R;
import com.dratara.dorbero.tool.MyTitleBar;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Searches the activity's decor view, so this must run after the content view is set.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each required lookup throws when the id is absent or the view's type differs from the
    // field's type, so a layout change and its field type must change together.
    target.mDeviceSwitchIv = Utils.findRequiredViewAsType(source, R.id.device_switch_iv, "field 'mDeviceSwitchIv'", ImageView.class);
    target.mDeviceSwitchtv = Utils.findRequiredViewAsType(source, R.id.device_switch_tv, "field 'mDeviceSwitchtv'", TextView.class);
    target.mMyTitleBar = Utils.findRequiredViewAsType(source, R.id.main_titleBar, "field 'mMyTitleBar'", MyTitleBar.class);
    target.mReadResultTv = Utils.findRequiredViewAsType(source, R.id.read_result_tv, "field 'mReadResultTv'", TextView.class);
    target.mBeelineModeIv = Utils.findRequiredViewAsType(source, R.id.beeline_mode_iv, "field 'mBeelineModeIv'", ImageView.class);
    target.mTrackModeIv = Utils.findRequiredViewAsType(source, R.id.track_mode_iv, "field 'mTrackModeIv'", ImageView.class);
    target.mFlyModeIv = Utils.findRequiredViewAsType(source, R.id.fly_mode_iv, "field 'mFlyModeIv'", ImageView.class);
    target.mBluetoothIv = Utils.findRequiredViewAsType(source, R.id.bluetooth_iv, "field 'mBluetoothIv'", ImageView.class);
    target.mBluetoothPointIv = Utils.findRequiredViewAsType(source, R.id.bluetooth_point_iv, "field 'mBluetoothPointIv'", ImageView.class);
    target.mDhopIv = Utils.findRequiredViewAsType(source, R.id.dhop_iv, "field 'mDhopIv'", ImageView.class);
    target.mDhopYv = Utils.findRequiredViewAsType(source, R.id.dhop_tv, "field 'mDhopYv'", TextView.class);
    target.mVelocityTv = Utils.findRequiredViewAsType(source, R.id.velocity_tv, "field 'mVelocityTv'", TextView.class);
    target.mDistanceTv = Utils.findRequiredViewAsType(source, R.id.distance_tv, "field 'mDistanceTv'", TextView.class);
    target.mTestDhop = Utils.findRequiredViewAsType(source, R.id.test_dhop, "field 'mTestDhop'", TextView.class);
    target.mDhopPointIv = Utils.findRequiredViewAsType(source, R.id.dhop_point_iv, "field 'mDhopPointIv'", ImageView.class);
    target.mElectricityIv = Utils.findRequiredViewAsType(source, R.id.electricity_iv, "field 'mElectricityIv'", ImageView.class);
    target.melectricityNumTv = Utils.findRequiredViewAsType(source, R.id.electricity_num_tv, "field 'melectricityNumTv'", TextView.class);
    target.mBeelineModeingTv = Utils.findRequiredViewAsType(source, R.id.beeline_mode_ing_tv, "field 'mBeelineModeingTv'", TextView.class);
    target.mTrackModeingTv = Utils.findRequiredViewAsType(source, R.id.track_mode_ing_tv, "field 'mTrackModeingTv'", TextView.class);
    target.mFlyModeingTv = Utils.findRequiredViewAsType(source, R.id.fly_mode_ing_tv, "field 'mFlyModeingTv'", TextView.class);
    target.mRedPointIv = Utils.findRequiredViewAsType(source, R.id.red_point_new_msg_iv, "field 'mRedPointIv'", ImageView.class);
    // The start and read buttons are bound as their container layouts, so start_btn_ll must stay a
    // LinearLayout and read_data_rl a RelativeLayout for these casts to hold.
    target.mStartBtn = Utils.findRequiredViewAsType(source, R.id.start_btn_ll, "field 'mStartBtn'", LinearLayout.class);
    target.mStartBtnTv = Utils.findRequiredViewAsType(source, R.id.start_btn_tv, "field 'mStartBtnTv'", TextView.class);
    target.mReadBtn = Utils.findRequiredViewAsType(source, R.id.read_data_rl, "field 'mReadBtn'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    // Clearing target first makes a second unbind throw instead of clearing fields again.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, every field listed reads null, and the binding no longer holds references to the
    // activity's views.
    target.mDeviceSwitchIv = null;
    target.mDeviceSwitchtv = null;
    target.mMyTitleBar = null;
    target.mReadResultTv = null;
    target.mBeelineModeIv = null;
    target.mTrackModeIv = null;
    target.mFlyModeIv = null;
    target.mBluetoothIv = null;
    target.mBluetoothPointIv = null;
    target.mDhopIv = null;
    target.mDhopYv = null;
    target.mVelocityTv = null;
    target.mDistanceTv = null;
    target.mTestDhop = null;
    target.mDhopPointIv = null;
    target.mElectricityIv = null;
    target.melectricityNumTv = null;
    target.mBeelineModeingTv = null;
    target.mTrackModeingTv = null;
    target.mFlyModeingTv = null;
    target.mRedPointIv = null;
    target.mStartBtn = null;
    target.mStartBtnTv = null;
    target.mReadBtn = null;
  }
}
