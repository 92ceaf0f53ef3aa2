/*
 * Shows history records as rows with a mode label, a formatted timestamp and a valid or invalid
 * mark. In selection mode each row shows a checkbox. A tap on the row or the box updates a
 * position-to-boolean map supplied by the caller, which is changed in place and handed back
 * through onMoreItemClick. Outside that mode, a tap passes the row's record to onSingleItemClick.
 * setDatas must supply both the list and the map before any row binds, and setIsShow switches the
 * mode.
 */
package com.dratara.dorbero.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratara.dorbero.R;
import com.dratara.dorbero.bean.HistoryData;
import com.dratara.dorbero.tool.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder> {

    private List<HistoryData> mList;

    public CallBack mCallBack;

    private Context mContext;

    private boolean isShow = false;
    /**
     * Map owned by the caller and keyed by adapter position; it needs an entry for every bound
     * position, because its Boolean is unboxed into setChecked.
     */
    private HashMap<Integer, Boolean> mcheckStatue;

    public HistoryListAdapter(Context context) {
        this.mContext = context;
    }

    public void setCallBackListener(CallBack callBackListener) {
        this.mCallBack = callBackListener;
    }

    public interface CallBack {
        // 单击条目回调
        void onSingleItemClick(HistoryData data);

        // 选中删除的条目
        void onMoreItemClick(HashMap<Integer, Boolean> map);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = View.inflate(mContext, R.layout.history_list_item, null);
        return new HistoryViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        HistoryData data = mList.get(position);

        // Modes 0, 1 and 2 pick the speed, distance and track labels; any other value, such as 3
        // or -1, falls through to the fly label.
        if (data.getMode() == 0) {
            holder.mModeTv.setText(mContext.getString(R.string.speed_mode));
        } else if (data.getMode() == 1) {
            holder.mModeTv.setText(mContext.getString(R.string.distance_mode));
        } else if (data.getMode() == 2) {
            holder.mModeTv.setText(mContext.getString(R.string.track_mode));
        } else {
            holder.mModeTv.setText(mContext.getString(R.string.fly_mode));
        }

        holder.mTimeTv.setText(StaticUtils.timesDate(data.getTimestamp(), "yyyy.MM.dd HH:mm:ss"));

        holder.mDataValid.setText(data.isValid() ? mContext.getString(R.string.valid_data) : mContext.getString(R.string.invalid_data));

        // 是否需要展示checkbox
        if (isShow) holder.mButton.setVisibility(View.VISIBLE);
        else holder.mButton.setVisibility(View.GONE);

        // This setChecked can fire a listener left from an earlier binding of this recycled
        // holder; that listener ignores the call because the box is not pressed.
        holder.mButton.setChecked(mcheckStatue.get(position));
        holder.mButton.setOnCheckedChangeListener((v, isCheck) -> {
            // 防止初始重新赋值
            if (v.isPressed()) {
                mcheckStatue.put(position, isCheck);
            }
        });

        holder.mItems.setOnClickListener(v -> {
            if (isShow) {
                // 显示选择框时 点击条目同样切换选择框状态
                if (holder.mButton.isChecked()) {
                    holder.mButton.setChecked(false);
                    mcheckStatue.put(position, false);
                } else {
                    holder.mButton.setChecked(true);
                    mcheckStatue.put(position, true);
                }
                if (mCallBack != null) mCallBack.onMoreItemClick(mcheckStatue);
            } else {
                // 正常状态下 回调数据到上一层
                if (mCallBack != null) mCallBack.onSingleItemClick(data);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setDatas has run, so no row binds before the map exists.
        return mList == null ? 0 : mList.size();
    }

    public void setDatas(ArrayList<HistoryData> list, HashMap<Integer, Boolean> map) {
        this.mList = list;
        this.mcheckStatue = map;
        notifyDataSetChanged();
    }

    // 是否展示复选框
    public void setIsShow(boolean show) {
        // notifyDataSetChanged rebinds all rows so each checkbox's visibility follows the new
        // mode; the check states in the map are kept.
        this.isShow = show;
        notifyDataSetChanged();
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout mItems;

        private final TextView mModeTv;

        private final TextView mTimeTv;

        private final TextView mDataValid;

        private final CheckBox mButton;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            mItems = itemView.findViewById(R.id.items_rl);

            mModeTv = itemView.findViewById(R.id.mode_tv);

            mTimeTv = itemView.findViewById(R.id.times_tv);

            mButton = itemView.findViewById(R.id.img_button);

            mDataValid = itemView.findViewById(R.id.data_valid);
        }
    }
}
