/*
 * Finds the three views of HistoryDataTotalActivity by id and stores them in its fields, searching
 * the window's decor view unless another root is given. unbind sets them back to null, and a
 * second unbind throws.
 */
package com.dratara.dorbero.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dratara.dorbero.R;
import com.dratara.dorbero.tool.MyTitleBar;

public class HistoryDataTotalActivity_ViewBinding implements Unbinder {
  private HistoryDataTotalActivity target;

  public HistoryDataTotalActivity_ViewBinding(HistoryDataTotalActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HistoryDataTotalActivity_ViewBinding(HistoryDataTotalActivity target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing from the layout or the view has a different type.
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.history_total_title, "field 'mTitleBar'", MyTitleBar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_history_list, "field 'mRecyclerView'", RecyclerView.class);
    target.mNullRl = Utils.findRequiredViewAsType(source, R.id.history_null_rl, "field 'mNullRl'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    HistoryDataTotalActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mRecyclerView = null;
    target.mNullRl = null;
  }
}
