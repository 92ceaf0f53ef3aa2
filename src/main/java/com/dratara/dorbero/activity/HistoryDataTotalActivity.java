/*
 * Shows the saved test history for the last connected device and, when opened with offLine set to
 * 1, first pulls the device's history over BLE. init either lists the stored HistoryData rows for
 * the saved MAC or sends an index request. Each EVENT_BUS_HISTORY_LIST reply adds one entry and
 * asks for the next index until the reported total is reached. showMsg then sorts, deduplicates
 * and saves the list, and walks EVENT_BUS_READ_DATA replies to fill in each entry's detail. mList
 * and mCheckStatue are shared by position with HistoryListAdapter, and the title bar switches on a
 * manage mode that deletes the checked rows.
 */
package com.dratara.dorbero.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;
import com.dratara.dorbero.api.Config;
import com.dratara.dorbero.api.EventBusCode;
import com.dratara.dorbero.R;
import com.dratara.dorbero.activity.base.BaseActivity;
import com.dratara.dorbero.adapter.HistoryListAdapter;
import com.dratara.dorbero.bean.EventBusMessage;
import com.dratara.dorbero.bean.HistoryData;
import com.dratara.dorbero.data.ParseData;
import com.dratara.dorbero.tool.LogUtil;
import com.dratara.dorbero.tool.MyTitleBar;
import com.dratara.dorbero.tool.SharedPreferencesUtils;
import com.dratara.dorbero.tool.Tip;
import com.dratara.dorbero.tool.TwoChooseDialog;
import com.dratara.dorbero.tool.logger.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class HistoryDataTotalActivity extends BaseActivity implements HistoryListAdapter.CallBack {

    @BindView(R.id.history_total_title)
    MyTitleBar mTitleBar;

    @BindView(R.id.recycle_history_list)
    RecyclerView mRecyclerView;

    @BindView(R.id.history_null_rl)
    RelativeLayout mNullRl;

    /**
     * Rows on screen, newest first after each sort. A row's position here is its key in
     * mCheckStatue and the index used for its detail request.
     */
    private ArrayList<HistoryData> mList;
    /**
     * Checked state for each mList position. It must hold an entry for every position before
     * deleteMsg runs, because each lookup is unboxed. The adapter can replace the whole map
     * through onMoreItemClick.
     */
    private HashMap<Integer, Boolean> mCheckStatue;
    private HistoryListAdapter mAdapter;
    private String mMac;
    /**
     * 1 means history is read from the device over BLE; any other value shows only stored rows.
     */
    private int mOffLine;
    private BleDevice mBleDevice;
    /**
     * Stored rows whose mac column matches mMac, loaded once in init.
     */
    private List<HistoryData> mHistoryData;
    /**
     * Next device index to request. In the stored-rows path it also counts the new entries
     * received.
     */
    private int range = 0;
    /**
     * True while the title bar is in manage (check and delete) mode.
     */
    private boolean isHook = false;
    /**
     * Total entry count reported by the device; it stays 0 until a list reply arrives.
     */
    private int mSize;
    /**
     * Position in mList whose detail reply is awaited.
     */
    private int mRequestTime;
    /**
     * Message code for the 30 second load timeout posted in init.
     */
    private static final int time_out = 10001;

    @Override
    protected void getLayout() {
        setContentView(R.layout.activity_history_total);
    }

    @Override
    protected void setTitleBar() {
        mTitleBar.initViewsVisible(true, true, true, true, true, true);
        mTitleBar.setAppTitle(getResources().getString(R.string.history_result));
        mTitleBar.setRightTitle(getResources().getString(R.string.management));
        // The left button first leaves manage mode, and goes back only when manage mode is off.
        mTitleBar.setOnLeftButtonClickListener(btn -> {
            if (isHook) {
                isHook = false;
                mTitleBar.setRightTitle(getResources().getString(R.string.management));
                mAdapter.setIsShow(isHook);
            } else {
                onBackPressed();
            }

        });
        mTitleBar.setOnRightButtonClickListener(btn -> {
            if (!isHook) {
                isHook = true;
                mTitleBar.setRightTitle(getResources().getString(R.string.delete));
                mAdapter.setIsShow(isHook);
            } else {
                // Delete asks for confirmation only when at least one row is checked, and manage
                // mode is left before the dialog opens.
                if (mCheckStatue.containsValue(true)) {
                    isHook = false;
                    mTitleBar.setRightTitle(getResources().getString(R.string.management));
                    mAdapter.setIsShow(isHook);
                    deleteHint();
                } else {
                    Tip.showToast(mContext, R.string.please_choose_one);
                }

            }
        });

    }

    private void deleteHint() {
        TwoChooseDialog twoChooseDialog = new TwoChooseDialog(mContext, getResources().getString(R.string.delete_hint), getResources().getString(R.string.delete));
        twoChooseDialog.show();
        twoChooseDialog.setClickListener(new TwoChooseDialog.TwoClickListener() {
            @Override
            public void confirm() {
                deleteMsg();
                twoChooseDialog.dismiss();
            }

            @Override
            public void cancel() {
                twoChooseDialog.dismiss();
            }
        });
    }

    /**
     * Deletes checked rows from the database and keeps the rest in order. The check map is then
     * rebuilt so its keys 0..n-1 match the shorter list; for example, 4 rows with position 1
     * checked leave 3 rows, all unchecked.
     */
    private void deleteMsg() {
        ArrayList<HistoryData> saveData = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            if (mCheckStatue.get(i)) {
                mList.get(i).delete();
            } else {
                saveData.add(mList.get(i));
            }
        }
        Collections.sort(mList, new Comparator<HistoryData>() {
            @Override
            public int compare(HistoryData historyStart, HistoryData historyEnd) {
                return (int) (historyEnd.getTimestamp() - historyStart.getTimestamp());
            }
        });
        mCheckStatue.clear();
        for (int i = 0; i < saveData.size(); i++) {
            mCheckStatue.put(i, false);
        }
        mList.clear();
        mList.addAll(saveData);
        mAdapter.setDatas(mList, mCheckStatue);
    }

    @Override
    protected void init() {
        mList = new ArrayList<>();
        mCheckStatue = new HashMap<>();
        // MAC of the last connected device, used both for the database query and for the
        // per-device sync mark key.
        mMac = (String) SharedPreferencesUtils.getParam(mContext, SharedPreferencesUtils.PreKey.LAST_DEVICE_MAC, "");
        mOffLine = getIntent().getIntExtra("offLine", 0);
        mHistoryData = LitePal.where("mac=?", mMac).find(HistoryData.class);
        mAdapter = new HistoryListAdapter(mContext);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);

        // In device mode one loading dialog with a 30 second timeout covers the whole index walk,
        // which starts at index 0 because range starts at 0.
        if (mOffLine == 1) {
            mBleDevice = getIntent().getParcelableExtra(Config.BLE_SEND_BLEDEVICE);
            Tip.showLoadDialog(mContext);
            mHandler.sendEmptyMessageDelayed(time_out, 30000);
            getHistoryForCache(range);
        } else {
            if (mHistoryData.size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mNullRl.setVisibility(View.VISIBLE);
                mTitleBar.setRightTvVisibility(false);
            } else {
                // Rows are filtered again by mac, sorted newest first, and each gets an unchecked
                // entry.
                for (int i = 0; i < mHistoryData.size(); i++) {
                    if (mHistoryData.get(i).getMac().equals(mMac)) {
                        mList.add(mHistoryData.get(i));
                    }
                }
                Collections.sort(mList, new Comparator<HistoryData>() {
                    @Override
                    public int compare(HistoryData historyStart, HistoryData historyEnd) {
                        return (int) (historyEnd.getTimestamp() - historyStart.getTimestamp());
                    }
                });
                for (int i = 0; i < mList.size(); i++) {
                    mCheckStatue.put(i, false);
                }
                mAdapter.setDatas(mList, mCheckStatue);
            }

        }

        mAdapter.setCallBackListener(HistoryDataTotalActivity.this);
    }


    /*请求设备上指定序号的历史记录*/
    private void getHistoryForCache(int num) {
        // Bytes 4-5 carry num big-endian, byte 7 gets the low 8 bits of 1 plus bytes 2 to 6, and
        // the other bytes are fixed. For num 300 that gives bytes 1 and 44, and a sum of
        // 1+6+0+1+44+0 = 52.
        byte[] buf = new byte[10];
        buf[0] = 15;
        buf[1] = 6;
        buf[2] = 6;
        buf[3] = 0;
        buf[4] = (byte) (num / 256);
        buf[5] = (byte) (num % 256);
        buf[6] = 0x00;
        buf[7] = 0x00;
        buf[8] = -1;
        buf[9] = -1;
        // Signed bytes give the same result after the mask: num 200 stores -56, the sum is -49,
        // and -49 & 0xFF is 207, the same as 1+6+200.
        int sum = 1;
        for (int i = 2; i < 7; i++) {
            sum += buf[i];
        }
        buf[7] = (byte) (sum & 0xFF);

        LogUtil.error("HistoryDataTotalActivity", "getHistoryForCache\t242:\n");
        // The reply arrives as EVENT_BUS_HISTORY_LIST. A failed write shows nothing, so only the
        // timeout posted in init ends the wait.
        BleManager.getInstance().write(mBleDevice, Config.UUID_SERVICE, Config.UUID_WRITE, buf, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int i, int i1, byte[] bytes) {
                ILogger.d("获取历史条数成功:" + num);
            }

            @Override
            public void onWriteFailure(BleException e) {

            }
        });
    }

    /**
     * Only the low byte of the row's history detail id is sent, in byte 4, and byte 6 gets the low
     * 8 bits of 1 plus bytes 2 to 5; id 3 gives 1+7+0+3+0 = 11. The reply arrives as
     * EVENT_BUS_READ_DATA.
     */
    private void getDetailMsg(int index) {
        try {
            byte[] buf = new byte[9];
            buf[0] = 15;
            buf[1] = 5;
            buf[2] = 7;
            buf[3] = 0x00;
            buf[4] = 0;
            buf[5] = 0;
            buf[6] = 0;
            buf[7] = -1;
            buf[8] = -1;
            buf[4] = (byte) (mList.get(index).getHistoryDetailId() & 0xff);
            int sum1 = 1;

            for (int i = 2; i < 6; i++) {
                sum1 += buf[i];
            }
            buf[6] = (byte) (sum1 & 0xFF);

            BleManager.getInstance().write(mBleDevice, Config.UUID_SERVICE, Config.UUID_WRITE, buf, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int i, int i1, byte[] bytes) {
                    ILogger.d("请求成功");
                }

                @Override
                public void onWriteFailure(BleException e) {
                    Tip.closeLoadDialog();
                    Tip.showToast(mContext, R.string.send_error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Tip.closeLoadDialog();
        }
    }

    /**
     * Created on the main thread, so timeout messages run there. showMsg, adapterShow,
     * showLocalNoDeleteMsg and onDestroy each remove a pending one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == time_out) {
                Tip.closeLoadDialog();
                Tip.showToast(mContext, R.string.time_out);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A time_out still queued goes with the screen.
        mHandler.removeMessages(time_out);
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Runs on the main thread. EVENT_BUS_HISTORY_LIST carries one list entry plus the total count;
     * EVENT_BUS_READ_DATA carries one record's detail.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubEventBus(EventBusMessage message) {
        int code = message.getCode();
        byte[] result = (byte[]) message.getData();
        if (code == EventBusCode.EVENT_BUS_HISTORY_LIST) {
            //获取总的 历史数据条数
            LogUtil.error(new Gson().toJson(result));
            // Total count from bytes 4-5 big-endian and unsigned, e.g. 0, 5 gives 5 and 0, 200
            // gives 200.
            mSize = (result[4] & 0xFF) * 256 + (result[5] & 0xFF);
            // A device that reports no entries falls back to the stored rows.
            if (mSize == 0) {
                //有本地数据并且无需删除
                showLocalNoDeleteMsg();
            } else {
                mNullRl.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                HistoryData historyData = ParseData.parsehistoryList(result, mMac);
                LogUtil.error("Storm", "HistoryData: " + new Gson().toJson(historyData));
                // isFree is true when this device's last sync mark is later than the entry's
                // timestamp, meaning the entry was already read in an earlier sync. Such an entry
                // ends the walk.
                boolean isFree = (Long) SharedPreferencesUtils.getParam(mContext, mMac + SharedPreferencesUtils.PreKey.GET_SUCCESS_DATA_TOTAL_TIMESTAMP, 0L) > historyData.getTimestamp();
                // With no stored rows, entries are collected until the total is reached or an
                // already synced entry arrives.
                if (mHistoryData.size() == 0) {
                    if (isFree) {
                        Tip.closeLoadDialog();
                        showMsg();

                    } else {
                        mList.add(historyData);
                        check(mSize);
                    }
                } else {
                    // On the first reply the stored rows seed mList.
                    if (mList.size() == 0) {
                        for (int i = 0; i < mHistoryData.size(); i++) {
                            if (mHistoryData.get(i).getMac().equals(mMac)) {
                                mList.add(mList.size(), mHistoryData.get(i));
                            }
                        }
                    }
                    if (mList.size() != 0) {
                        if (isFree) {
                            for (int i = 0; i < mList.size(); i++) {
                                mCheckStatue.put(i, false);
                            }
                            showMsg();
                        } else {
                            // New entries are inserted at position range, so they stay ahead of
                            // the stored rows in arrival order. With mSize 2 the entries go to
                            // positions 0 and 1, and the second reply calls showMsg.
                            mList.add(range, historyData);
                            range++;
                            if (mSize == range) {
                                showMsg();
                            } else {
                                getHistoryForCache(range);
                            }

                        }
                    } else {
                        if (isFree) {
                            mList.add(0, historyData);
                            range++;
                            if (mSize == range) {
                                showMsg();
                            } else {
                                getHistoryForCache(range);
                            }
                        }
                    }
                }
            }

        } else if (code == EventBusCode.EVENT_BUS_READ_DATA) {
            // Fills in the awaited row's detail in place. The next request goes out only while the
            // index is below the device total, inside the list, and that row's time is still 0.
            // For example, with mSize 3 and row 2 already holding a time, the walk stops after row
            // 1 and every row is saved.
            ParseData.parseHistoryDetail(result, mList.get(mRequestTime));
            mRequestTime++;
            if (mRequestTime < mSize && mList.size() > mRequestTime && mList.get(mRequestTime).getTime() == 0) {
                getDetailMsg(mRequestTime);
            } else {
                Tip.closeLoadDialog();
                LitePal.saveAll(mList);
            }
        }
    }


    /**
     * Sorts newest first, resets every check to false, ends the timeout and hands the list to
     * adapterShow. When the device reported entries, it then starts the detail walk at row 0; on
     * the showLocalNoDeleteMsg path mSize is 0, so no detail is requested.
     */
    private void showMsg() {
        Collections.sort(mList, new Comparator<HistoryData>() {
            @Override
            public int compare(HistoryData historyStart, HistoryData historyEnd) {
                return (int) (historyEnd.getTimestamp() - historyStart.getTimestamp());
            }
        });
        for (int i = 0; i < mList.size(); i++) {
            mCheckStatue.put(i, false);
        }
        mHandler.removeMessages(time_out);
        adapterShow();
        ILogger.d("have" + mList.size());
        if (mSize != 0) {
            Tip.showLoadDialog(mContext);
            mRequestTime = 0;
            getDetailMsg(mRequestTime);
        }
    }


    /**
     * Shows the stored rows for mMac, or the empty view with the manage button hidden when there
     * are none.
     */
    private void showLocalNoDeleteMsg() {
        for (int i = 0; i < mHistoryData.size(); i++) {
            if (mHistoryData.get(i).getMac().equals(mMac)) {
                mList.add(mList.size(), mHistoryData.get(i));
            }
        }
        if (mList.size() != 0) {
            showMsg();
        } else {
            Tip.closeLoadDialog();
            mHandler.removeMessages(time_out);
            mRecyclerView.setVisibility(View.GONE);
            mNullRl.setVisibility(View.VISIBLE);
            mTitleBar.setRightTvVisibility(false);
        }
    }

    /**
     * Drops later rows whose timestamp equals an earlier row's, with their saved copies, then
     * saves. It stores the current time in seconds as the sync mark read by onSubEventBus.
     */
    private void adapterShow() {
        ArrayList<HistoryData> list = mList;
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(i).getTimestamp() == list.get(j).getTimestamp()) {
                    // remove returns the duplicate, which is then also deleted from the database.
                    // j-- re-checks the row that shifted into position j, so timestamps 5, 5, 5
                    // end up as one row.
                    list.remove(j).delete();
                    j--;
                }
            }

        }
        // List.sort is available only from API 24; below that, the order set by showMsg stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            list.sort(new Comparator<HistoryData>() {
                @Override
                public int compare(HistoryData historyStart, HistoryData historyEnd) {
                    return (int) (historyEnd.getTimestamp() - historyStart.getTimestamp());
                }
            });
        mHandler.removeMessages(time_out);
        Tip.closeLoadDialog();
        LitePal.saveAll(list);
        mAdapter.setDatas(list, mCheckStatue);
        // Seconds since the epoch, stored under mMac plus the preference key so each device keeps
        // its own mark.
        SharedPreferencesUtils.setParam(mContext, mMac + SharedPreferencesUtils.PreKey.GET_SUCCESS_DATA_TOTAL_TIMESTAMP, System.currentTimeMillis() / 1000);
    }

    /**
     * 循环查询历史记录
     */

    private void check(int size) {
        // Called after entry range has been added, so size equal to range + 1 means the last index
        // has arrived. For size 3, the replies for 0 and 1 request indexes 1 and 2, and the reply
        // for 2 calls showMsg.
        if (size == range + 1) {
            showMsg();
        } else {
            range++;
            ILogger.d("range:" + range);
            getHistoryForCache(range);
        }
    }

    @Override
    public void onMoreItemClick(HashMap<Integer, Boolean> map) {
        // Adopts the adapter's map as the shared check state, so later deletes read the adapter's
        // selections.
        mCheckStatue = map;
    }

    @Override
    public void onSingleItemClick(HistoryData data) {
        // The detail screen gets the mode flag, the "history" source tag and the record, and also
        // the device in BLE mode.
        Bundle data1 = new Bundle();
        data1.putInt("isOnOff", mOffLine);
        data1.putString("which", "history");
        if (mOffLine == 1) {
            data1.putParcelable(Config.BLE_SEND_BLEDEVICE, mBleDevice);
        }
        data1.putParcelable(Config.HISTORY_SINGLE_DATA, data);
        startActivity(TestDetailActivity.class, data1);
    }
}
