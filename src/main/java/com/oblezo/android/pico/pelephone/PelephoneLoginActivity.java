package com.oblezo.android.pico.pelephone;

import com.oblezo.android.pico.BaseActivity;

/**
 * The Pelephone login.
 */
public class PelephoneLoginActivity extends BaseActivity {
}
