/*
 * Defines nine distinct int codes, 10001 to 10009, one for each event name, covering history, data
 * reading, cache clearing, renaming, upgrades and device connection changes.
 */
package com.dratara.dorbero.api;

public class EventBusCode {

    public final static int EVENT_BUS_HISTORY_LIST = 10001;

    public final static int EVENT_BUS_READ_DATA = 10002;

    public final static int EVENT_BUS_CLEAN_CACHE_RESPONE = 10003;

    public final static int EVENT_BUS_NAME_MODIFY = 10004;

    public final static int UPGRADE = 10005;

    public final static int UPGRADE_SUCCEED = 10006;

    public final static int HAVE_NEW_HOSTORY_DATA_NOTIFICATION = 10007;

    public final static int DEVICE_DISCONNECT = 10008;

    public final static int DEVICE_CONNECT = 10009;
}
