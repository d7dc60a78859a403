package com.oblezo.android.pico;

/**
 * Placeholder
 */
public class AuthenticateUserActivity extends BaseActivity {
}
