/*
 * Base for the app's activities with a fixed startup order in onCreate. The subclass sets its
 * layout, ButterKnife binds its views, and then the title bar and the remaining setup run. Event
 * bus registration follows only when a subclass opts in, and onDestroy undoes it and the binding.
 * The start helpers build an explicit or implicit Intent with at most one extra, then play
 * LogoutUtils's enter animation.
 */
package com.dratara.dorbero.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dratara.dorbero.tool.EventBusUtils;
import com.dratara.dorbero.tool.LogoutUtils;
import com.dratara.dorbero.tool.SystemBarTintManager;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Set to this only after getLayout() returns, so getLayout() must not read it.
     */
    public Activity mContext;

    private Unbinder mUnbinder;

    /**
     * @description 初始化View的代码写在这个方法中。（基本初始化）
     **/
    protected abstract void init();

    /**
     * @description 初始化TitleBar
     **/
    protected abstract void setTitleBar();

    /**
     * Must call setContentView(); onCreate runs it first so that views are bound before
     * setTitleBar() and init() use them.
     */
    protected abstract void getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayout();
        mContext = this;
        //与Activity进行绑定此方法必须在setContentView()之后才调用
        mUnbinder = ButterKnife.bind(this);
        setTitleBar();
        init();
        if (isRegisterEventBus()) {
            EventBusUtils.register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegisterEventBus()) {
            EventBusUtils.unregister(this);
        }
        mUnbinder.unbind();//解绑
    }

    /**
     * Subclasses return true to be registered in onCreate and unregistered in onDestroy; both
     * calls check it separately, so the value should stay the same for the activity's whole life.
     */
    protected boolean isRegisterEventBus() {
        return false;
    }

    protected void startActivity(Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        startActivity(intent);
        LogoutUtils.enterAnimation(this);
    }

    /**
     * Calls the framework finish() directly, skipping any override of finish() and playing no
     * transition animation.
     */
    protected void defaultFinish() {
        super.finish();
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, cls);
        startActivity(intent);
        LogoutUtils.enterAnimation(this);
    }

    //隐式启动
    protected void startActivity(String action, String data) {
        Uri uri = Uri.parse(data);
        Intent intent = new Intent(action, uri);
        this.startActivity(intent);
        LogoutUtils.enterAnimation(this);
    }

    //携带一个参数
    protected void startActivity(Class<?> cls, int id) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.setClass(this, cls);
        startActivity(intent);
        LogoutUtils.enterAnimation(this);
    }

    //携带一个参数
    protected void startActivity(Class<?> cls, boolean flag) {
        Intent intent = new Intent();
        intent.putExtra("flag", flag);
        intent.setClass(this, cls);
        startActivity(intent);
        LogoutUtils.enterAnimation(this);
    }

    protected void startActivity(Class<?> cls, String string) {
        Intent intent = new Intent();
        intent.putExtra("string", string);
        intent.setClass(this, cls);
        startActivity(intent);
        LogoutUtils.enterAnimation(this);
    }

    /**
     * 沉浸式状态栏  version >= 19
     *
     * @param act
     */
    protected void setTint(Activity act, int colorPrimaryDark) {
        // Below API 19 (KitKat) the status bar is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 设置状态栏颜色
        SystemBarTintManager tintManager = new SystemBarTintManager(act);
        // colorPrimaryDark is a colour resource id resolved here; the translucent flag set above
        // lets the tint drawn by SystemBarTintManager show through.
        tintManager.setStatusBarTintColor(act.getResources().getColor(colorPrimaryDark));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onDefaultFinish();
    }

    public void onDefaultFinish() {
        onDefaultFinish(0);
    }

    /**
     * @param type: 0:exit 1:enter
     */
    public void onDefaultFinish(int type) {
        finish();
        if (type == 0) {
            LogoutUtils.exitAnimation(this);
        } else {
            LogoutUtils.enterAnimation(this);
        }
    }
}
