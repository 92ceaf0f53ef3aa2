/*
 * Lists devices by name and forwards a row tap, with the device and its position, to an optional
 * OnlyClickListener; with no listener the rows get no click handler. A device whose name is null
 * or empty is shown under a name built from a fixed prefix and the tail of its MAC address.
 */
package com.dratara.dorbero.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratara.dorbero.api.Config;
import com.dratara.dorbero.R;
import com.dratara.dorbero.bean.DeviceInfo;
import com.dratara.dorbero.port.OnlyClickListener;

import java.util.List;

public class ShowNameAdapter extends RecyclerView.Adapter<ShowNameAdapter.ShowNameViewHolder> {

    private Context mContext;
    private List<DeviceInfo> mInfos;
    private OnlyClickListener mListener;

    public ShowNameAdapter(Context context, List<DeviceInfo> infoList, OnlyClickListener listener) {
        this.mContext = context;
        // The list is kept by reference, not copied.
        this.mInfos = infoList;
        this.mListener = listener;
    }

    @Override
    public ShowNameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = View.inflate(mContext, R.layout.name_item, null);
        return new ShowNameViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(ShowNameViewHolder holder, int position) {
        DeviceInfo info = mInfos.get(position);

        // Example: for MAC "AA:BB:CC:DD:EE:FF", substring(12) is "EE:FF", removing colons gives
        // "EEFF", and the label becomes "GNSSEEFF"; the MAC must be at least 12 characters long.
        if (info.getName() == null || info.getName().equals("")) {
            String substring = info.getMac().substring(12);
            substring = substring.replace(":", "");
            holder.mNameTv.setText(Config.BLE_FIRST_CONNECT + substring);
        } else {
            holder.mNameTv.setText(info.getName());
        }

        if (mListener != null) {
            holder.mItemRl.setOnClickListener(v -> {
                mListener.onItemClick(info, position);
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return mInfos == null ? 0 : mInfos.size();
    }

    class ShowNameViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout mItemRl;
        private final TextView mNameTv;

        public ShowNameViewHolder(View view) {
            super(view);
            mNameTv = view.findViewById(R.id.name_tv);
            mItemRl = view.findViewById(R.id.item_rl);
        }
    }
}
