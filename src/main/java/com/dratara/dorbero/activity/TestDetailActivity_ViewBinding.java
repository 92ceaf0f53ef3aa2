/*
 * Connects TestDetailActivity's fields to the views in its layout. The constructor looks up each
 * view by id under a root view and stores it in the field of the same role. unbind later sets all
 * those fields back to null. Both methods write the fields directly, so the fields must stay
 * reachable from this package.
 */
package com.dratara.dorbero.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.LineChart;
import com.dratara.dorbero.R;
import com.dratara.dorbero.tool.MyTitleBar;

/**
 * One instance serves one activity, and its target is cleared on the first unbind.
 */
public class TestDetailActivity_ViewBinding implements Unbinder {
  private TestDetailActivity target;

  /**
   * This uses the window's decor view as the root, so the activity's content must be set before
   * construction or the lookups fail.
   */
  public TestDetailActivity_ViewBinding(TestDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws if the id is missing or the view has another type, and the quoted field
   * name goes into that error.
   */
  public TestDetailActivity_ViewBinding(TestDetailActivity target, View source) {
    this.target = target;

    // The title bar must be a MyTitleBar in the layout, not just any view.
    target.mDetailTitle = Utils.findRequiredViewAsType(source, R.id.detail_title, "field 'mDetailTitle'", MyTitleBar.class);
    target.mChartTitlell = Utils.findRequiredViewAsType(source, R.id.chart_title_ll, "field 'mChartTitlell'", LinearLayout.class);
    // The chart view must be a LineChart, since the activity's field has that type.
    target.mChart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'mChart'", LineChart.class);
    // Row 1 binds only its body text, while rows 2 to 6 each bind a title, a body and the row
    // container.
    target.itemRl1Body = Utils.findRequiredViewAsType(source, R.id.item_rl1_body, "field 'itemRl1Body'", TextView.class);
    target.itemRl2Title = Utils.findRequiredViewAsType(source, R.id.item_rl2_title, "field 'itemRl2Title'", TextView.class);
    target.itemRl2Body = Utils.findRequiredViewAsType(source, R.id.item_rl2_body, "field 'itemRl2Body'", TextView.class);
    // The row containers are bound as RelativeLayout, so changing their layout type in the XML
    // makes this lookup throw.
    target.itemRl2 = Utils.findRequiredViewAsType(source, R.id.item_rl2, "field 'itemRl2'", RelativeLayout.class);
    target.itemRl3Title = Utils.findRequiredViewAsType(source, R.id.item_rl3_title, "field 'itemRl3Title'", TextView.class);
    target.itemRl3Body = Utils.findRequiredViewAsType(source, R.id.item_rl3_body, "field 'itemRl3Body'", TextView.class);
    target.itemRl3 = Utils.findRequiredViewAsType(source, R.id.item_rl3, "field 'itemRl3'", RelativeLayout.class);
    target.itemRl4Title = Utils.findRequiredViewAsType(source, R.id.item_rl4_title, "field 'itemRl4Title'", TextView.class);
    target.itemRl4Body = Utils.findRequiredViewAsType(source, R.id.item_rl4_body, "field 'itemRl4Body'", TextView.class);
    target.itemRl4 = Utils.findRequiredViewAsType(source, R.id.item_rl4, "field 'itemRl4'", RelativeLayout.class);
    target.itemRl5Title = Utils.findRequiredViewAsType(source, R.id.item_rl5_title, "field 'itemRl5Title'", TextView.class);
    target.itemRl5Body = Utils.findRequiredViewAsType(source, R.id.item_rl5_body, "field 'itemRl5Body'", TextView.class);
    target.itemRl5 = Utils.findRequiredViewAsType(source, R.id.item_rl5, "field 'itemRl5'", RelativeLayout.class);
    target.itemRl6Title = Utils.findRequiredViewAsType(source, R.id.item_rl6_title, "field 'itemRl6Title'", TextView.class);
    target.itemRl6Body = Utils.findRequiredViewAsType(source, R.id.item_rl6_body, "field 'itemRl6Body'", TextView.class);
    target.itemRl6 = Utils.findRequiredViewAsType(source, R.id.item_rl6, "field 'itemRl6'", RelativeLayout.class);
    // The two hint labels are plain TextViews placed beside the row blocks.
    target.speedTitleHint = Utils.findRequiredViewAsType(source, R.id.speed_title_hint, "field 'speedTitleHint'", TextView.class);
    target.accTitleHint = Utils.findRequiredViewAsType(source, R.id.acc_title_hint, "field 'accTitleHint'", TextView.class);
    // The fly block has a container, a value, a unit and a hint, in the same shape as the height
    // block below.
    target.layFly = Utils.findRequiredViewAsType(source, R.id.lay_fly, "field 'layFly'", LinearLayout.class);
    target.flyTv = Utils.findRequiredViewAsType(source, R.id.fly_tv, "field 'flyTv'", TextView.class);
    target.flyUnitTv = Utils.findRequiredViewAsType(source, R.id.fly_unit_tv, "field 'flyUnitTv'", TextView.class);
    // Here the id fly_hint differs from the field name flyHintTv, so a rename must follow the id,
    // not the field.
    target.flyHintTv = Utils.findRequiredViewAsType(source, R.id.fly_hint, "field 'flyHintTv'", TextView.class);
    target.layHeight = Utils.findRequiredViewAsType(source, R.id.lay_height, "field 'layHeight'", LinearLayout.class);
    target.heightTv = Utils.findRequiredViewAsType(source, R.id.height_tv, "field 'heightTv'", TextView.class);
    target.heightUnitTv = Utils.findRequiredViewAsType(source, R.id.height_unit_tv, "field 'heightUnitTv'", TextView.class);
    target.heightHintTv = Utils.findRequiredViewAsType(source, R.id.height_hint, "field 'heightHintTv'", TextView.class);
  }

  @Override
  public void unbind() {
    // A local copy is read first so the field can be cleared before the views are released.
    TestDetailActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the views be collected even while the activity object lives on.
    target.mDetailTitle = null;
    target.mChartTitlell = null;
    target.mChart = null;
    target.itemRl1Body = null;
    target.itemRl2Title = null;
    target.itemRl2Body = null;
    target.itemRl2 = null;
    target.itemRl3Title = null;
    target.itemRl3Body = null;
    target.itemRl3 = null;
    target.itemRl4Title = null;
    target.itemRl4Body = null;
    target.itemRl4 = null;
    target.itemRl5Title = null;
    target.itemRl5Body = null;
    target.itemRl5 = null;
    target.itemRl6Title = null;
    target.itemRl6Body = null;
    target.itemRl6 = null;
    target.speedTitleHint = null;
    target.accTitleHint = null;
    target.layFly = null;
    target.flyTv = null;
    target.flyUnitTv = null;
    target.flyHintTv = null;
    target.layHeight = null;
    target.heightTv = null;
    target.heightUnitTv = null;
    target.heightHintTv = null;
  }
}
