package com.oblezo.android.pico;

/**
 * Placeholder
 */
public class ChooseLanguageActivity extends BaseActivity {
}
