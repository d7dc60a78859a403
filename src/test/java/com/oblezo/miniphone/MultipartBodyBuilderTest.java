/*
 * Checks the multipart body MultipartBodyBuilder writes: each part opens with --boundary and CRLF,
 * then its headers, a blank line, its bytes and CRLF, and the body ends with --boundary--; a part
 * with no headers gets only the blank line.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.oblezo.sip.stack.message.SipHeader;

public class MultipartBodyBuilderTest {

    @Test
    public void writesPartsBetweenBoundaries() throws Exception {
        BodyPart sdp = new BodyPart(new SipHeader("Content-Type", "application/sdp"), "v=0".getBytes("UTF-8"));
        BodyPart bare = new BodyPart("xml".getBytes("UTF-8"));
        byte[] body = new MultipartBodyBuilder("b1", Arrays.asList(sdp, bare)).getBody();
        assertEquals("--b1\r\nContent-Type: application/sdp\r\n\r\nv=0\r\n"
                + "--b1\r\n\r\nxml\r\n"
                + "--b1--\r\n", new String(body, "UTF-8"));
    }
}
