/*
 * Fixed at construction: an int code and a payload of any type, sent through EventBusUtils.post.
 */
package com.dratara.dorbero.bean;

/**
 * EventBus 消息：code 区分消息类型，data 为携带的数据
 */
public class EventBusMessage<T> {
    private int code;
    private T data;

    public EventBusMessage(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
