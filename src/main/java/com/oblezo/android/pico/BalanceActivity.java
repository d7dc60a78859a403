package com.oblezo.android.pico;

/**
 * Placeholder
 */
public class BalanceActivity extends BaseActivity {
}
