package com.oblezo.android.pico.imoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

public class ImojiUtils {
    
    private static final String PRE_SIGN = "PRE_IMOHI";
    private static final String POST_SIGN = "POST_IMOHI";

    public static String fixMessageToDB(String msg) {
        for(Imoji imoji : Imoji.values()) {
            // For SMILE, ":-)" becomes "PRE_IMOHISMILEPOST_IMOHI".
            String newSign = PRE_SIGN + imoji.toString() + POST_SIGN;
            msg = msg.replace(imoji.getSign(), newSign);
        }
        return msg;
    }
    
    
    public static void fixMessageToTextView(Context context,String msg,TextView tv) {
        // The view's text keeps its spans (links) when it already shows this message.
        SpannableStringBuilder ss = new SpannableStringBuilder(msg.contentEquals(tv.getText()) ? tv.getText() : msg);
        // Each pass handles the first marker pair, and the loop repeats until no PRE_SIGN is left
        // in the builder.
        do {
            msg = ss.toString();
            int preIndex = msg.indexOf(PRE_SIGN);
            if (preIndex != -1) {
                // The first POST_SIGN in the whole text is taken, so it must come after preIndex.
                int postIndex = msg.indexOf(POST_SIGN);
                String sign = msg.substring(preIndex+PRE_SIGN.length(), postIndex);
                // A name that is not an Imoji constant makes valueOf throw
                // IllegalArgumentException.
                Imoji imoji = Imoji.valueOf(sign);
                // The later marker is deleted first so preIndex still points at the same place;
                // deleting PRE_SIGN first would move POST_SIGN left by its 9 characters.
                ss.delete(postIndex, postIndex+POST_SIGN.length());
                ss.delete(preIndex, preIndex+PRE_SIGN.length());
                Drawable d = context.getResources().getDrawable(imoji.getImage());
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);  
                // The image span covers the constant name left in the text; the spans of earlier
                // passes stay on the same text.
                ss.setSpan(span, preIndex, preIndex+sign.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);  
                // The view text is replaced on every pass, not only once at the end.
                tv.setText(ss);   
            }
       } while( ss.toString().indexOf(PRE_SIGN) != -1 );    
    }
}
