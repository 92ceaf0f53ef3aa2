/*
 * Butter Knife binding for AppSettingActivity. The constructor looks up each layout id in a source
 * view and assigns the view to the matching activity field. unbind nulls those fields again and
 * can run only once.
 */
package com.dratara.dorbero.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dratara.dorbero.R;
import com.dratara.dorbero.tool.MyTitleBar;

public class AppSettingActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind sets it to null, which marks the binding as cleared.
   */
  private AppSettingActivity target;

  /**
   * Uses the window's decor view as the search root, so the layout must already be set when this
   * runs.
   */
  public AppSettingActivity_ViewBinding(AppSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AppSettingActivity_ViewBinding(AppSettingActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing or the view has
    // another type, so the layout and these fields must stay in step.
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.setting_title, "field 'mTitleBar'", MyTitleBar.class);
    target.mHitoryRl = Utils.findRequiredViewAsType(source, R.id.history_rl, "field 'mHitoryRl'", RelativeLayout.class);
    target.mUnitRl = Utils.findRequiredViewAsType(source, R.id.unit_rl, "field 'mUnitRl'", RelativeLayout.class);
    target.mCleanCacheRl = Utils.findRequiredViewAsType(source, R.id.cleanCache_rl, "field 'mCleanCacheRl'", RelativeLayout.class);
    target.versionRl = Utils.findRequiredViewAsType(source, R.id.version_rl, "field 'versionRl'", RelativeLayout.class);
    target.mVersionTv = Utils.findRequiredViewAsType(source, R.id.version_tv, "field 'mVersionTv'", TextView.class);
    target.mVersionAppTv = Utils.findRequiredViewAsType(source, R.id.version_app_tv, "field 'mVersionAppTv'", TextView.class);
    target.mNameRl = Utils.findRequiredViewAsType(source, R.id.name_rl, "field 'mNameRl'", RelativeLayout.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.name_tv, "field 'mName'", TextView.class);
  }

  @Override
  public void unbind() {
    AppSettingActivity target = this.target;
    // A second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to the bound views.
    target.mTitleBar = null;
    target.mHitoryRl = null;
    target.mUnitRl = null;
    target.mCleanCacheRl = null;
    target.versionRl = null;
    target.mVersionTv = null;
    target.mVersionAppTv = null;
    target.mNameRl = null;
    target.mName = null;
  }
}
