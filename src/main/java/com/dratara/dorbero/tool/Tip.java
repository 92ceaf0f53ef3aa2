/*
 * Static helpers for one shared Toast and one shared loading dialog. showToast reuses a single
 * Toast, changing its text when the message changes. showLoadDialog and closeLoadDialog manage a
 * single CustomProgressDialog held in a static field. All of this state is static, so every caller
 * in the process shares it.
 */
package com.dratara.dorbero.tool;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dratara.dorbero.tool.logger.ILogger;

public class Tip {
    private static long oneTime;
    private static long twoTime;
    /**
     * Created on the first showToast call with that call's context, then reused for every later
     * message.
     */
    protected static Toast toast = null;
    private static String oldMsg;
    private static final String TAG = "Tip";

    private Handler dialogHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * The first call creates and shows the toast. A message that differs from oldMsg replaces the
     * text and shows it. Because the first call never sets oldMsg, a repeat of the first text also
     * takes that branch. A message equal to oldMsg is shown again only when twoTime is greater
     * than oneTime. On the first call twoTime is still 0, so the final assignment resets oneTime
     * to 0.
     */
    public static void showToast(Context mContext, String msg) {
        if (toast == null) {
            toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
            toast.show();
            oneTime = System.currentTimeMillis();
        } else {
            twoTime = System.currentTimeMillis();
            if (msg.equals(oldMsg)) {
                if (twoTime - oneTime > 0) {
                    toast.show();
                }
            } else {
                oldMsg = msg;
                toast.setText(msg);
                toast.show();
            }
        }
        oneTime = twoTime;
    }
    public static void showToast(Context mContext, int resId) {
        showToast(mContext, mContext.getString(resId));
    }

    static CustomProgressDialog mLoadDialog;

    /**
     * A null context, or a loading dialog that is already showing, makes this a no-op, so repeated
     * calls keep a single dialog on screen.
     */
    public  static void showLoadDialog(Context mContext){
        if(mContext==null) {
            return;
        }
        if(mLoadDialog!=null && mLoadDialog.isShowing()){
            return;
        }

        mLoadDialog=new CustomProgressDialog(mContext);
        mLoadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        // Any exception thrown by show is logged and swallowed rather than passed to the caller.
        try {
            mLoadDialog.show();
        }catch (Exception e){
            ILogger.d(e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * The field is cleared only when the dialog was showing; any exception from dismiss is printed
     * and swallowed.
     */
    public static void closeLoadDialog(){

        try {
            if(mLoadDialog!=null && mLoadDialog.isShowing()){
                mLoadDialog.dismiss();
                mLoadDialog=null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
