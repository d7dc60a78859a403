/*
 * Emoticons, each with its text sign and a drawable; ImojiUtils uses the constant names as storage
 * tokens.
 */
package com.oblezo.android.pico.imoji;

import com.oblezo.android.pico.R;

public enum Imoji {
    
    SMILE,
    WINK;

    public String getSign() {
        // Every constant has a case, so a new constant added without one returns null.
        String sign = null;
        switch(this) {
            case SMILE: sign = ":-)"; break;
            case WINK: sign = ";-)"; break;
        }
        return sign;
    }
    
    public int getImage() {
        int image = 0;
        switch(this) {
            case SMILE: image = R.drawable.hold; break;
            case WINK: image = R.drawable.mute; break;
        }
        return image;
    }
}
