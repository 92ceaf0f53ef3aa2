/*
 * Routes every call to EventBus's default instance, so all callers share one bus; post accepts
 * only EventBusMessage.
 */
package com.dratara.dorbero.tool;

import com.dratara.dorbero.bean.EventBusMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus 默认总线的注册、注销与发送
 */
public class EventBusUtils {

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(EventBusMessage message) {
        EventBus.getDefault().post(message);
    }
}
