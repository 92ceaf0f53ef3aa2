/*
 * ButterKnife view binding for BeelineModeActivity. The constructors look up the title bar, start
 * button and two group rows by id in the given view (the window's decor view by default) and
 * assign them to the activity's fields; unbind clears them.
 */
package com.dratara.dorbero.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dratara.dorbero.R;
import com.dratara.dorbero.tool.MyTitleBar;

public class BeelineModeActivity_ViewBinding implements Unbinder {
  private BeelineModeActivity target;

  public BeelineModeActivity_ViewBinding(BeelineModeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BeelineModeActivity_ViewBinding(BeelineModeActivity target, View source) {
    this.target = target;

    // Each lookup fails when the view is missing or of another type, naming the field in the
    // message.
    target.beelineTitle = Utils.findRequiredViewAsType(source, R.id.beeline_title, "field 'beelineTitle'", MyTitleBar.class);
    target.btn = Utils.findRequiredViewAsType(source, R.id.btn, "field 'btn'", Button.class);
    target.speedLl = Utils.findRequiredViewAsType(source, R.id.speed_ll, "field 'speedLl'", LinearLayout.class);
    target.distanceLl = Utils.findRequiredViewAsType(source, R.id.distance_ll, "field 'distanceLl'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BeelineModeActivity target = this.target;
    // A second unbind finds target null and throws, so a binding is released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.beelineTitle = null;
    target.btn = null;
    target.speedLl = null;
    target.distanceLl = null;
  }
}
