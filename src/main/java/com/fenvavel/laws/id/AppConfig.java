/*
 * Holds static constants used elsewhere: four integer request codes, one broadcast channel string,
 * and integer codes for results and for the kinds of event sent on that channel.
 */
package com.fenvavel.laws.id;

public final class AppConfig {
    public static final int RC_SIGN_IN = 0x5;
    public static final int RC_PLUS_ONE = 0xA;
    public static final int RC_GPS_INSTALL_UPDATE = 0x14;
    public static final int RC_PURCHASE = 0x64;

    public static final String BROADCAST_CHANNEL = "com.fenvavel.gudanghukum.event";
    public static final int BROADCAST_ERROR = 0;
    public static final int BROADCAST_SUCCESS = 0;
    public static final int BROADCAST_EVENT_PURCHASE_CHECKED = 1;
    public static final int BROADCAST_EVENT_LAW_DOWNLOADED = 2;
    public static final int BROADCAST_EVENT_CATALOG_DOWNLOADED = 4;
}
