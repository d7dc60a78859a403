package com.oblezo.android.pico.policy;

/**
 * The numbers calls may always reach (LoginManager.whiteList; nothing fills it).
 */
public class WhiteList {
}
