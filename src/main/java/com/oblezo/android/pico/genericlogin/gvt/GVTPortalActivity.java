package com.oblezo.android.pico.genericlogin.gvt;

import com.oblezo.android.pico.BaseActivity;

/**
 * The GVT portal page.
 */
public class GVTPortalActivity extends BaseActivity {
}
