package com.oblezo.android.pico.imoji;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImojiUtilsTest {

    @Test
    public void emoticonIsStoredWithMarkersAndShownAsImage() {
        String stored = ImojiUtils.fixMessageToDB("hi :-)");
        assertEquals("hi PRE_IMOHISMILEPOST_IMOHI", stored);

        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        ImojiUtils.fixMessageToTextView(RuntimeEnvironment.getApplication(), stored, tv);
        assertEquals("hi SMILE", tv.getText().toString());
        Spanned text = (Spanned) tv.getText();
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The span runs from 3 to 8 in "hi SMILE", which is exactly the five letters of the name
        // after "hi ".
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(8, text.getSpanEnd(spans[0]));
    }
}
