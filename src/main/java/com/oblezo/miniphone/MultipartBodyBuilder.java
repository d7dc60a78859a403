/*
 * Serializes a list of BodyPart objects into one multipart byte body. Each part gets a
 * dash-boundary line, its headers as name: value lines, a blank line and then its payload, and a
 * closing boundary ends the whole body.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class MultipartBodyBuilder {

	byte[] boundary;
	List<BodyPart> parts;
	
	public MultipartBodyBuilder(String boundary, List<BodyPart> parts) {
		this.boundary = boundary.getBytes();
		this.parts = parts;
	}

	static final byte[] HEADER_SEP = ": ".getBytes();
	static final byte[] CR_LF = "\r\n".getBytes();
	static final byte[] TWO_DASHES = "--".getBytes();
	
	public byte[] getBody() {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for(BodyPart bp: parts) {
				out.write(TWO_DASHES);
				out.write(boundary);
				out.write(CR_LF);
				for(SipHeader h: bp.getHeaders()) {
					out.write(h.getName().getBytes());
					out.write(HEADER_SEP);
					out.write(h.getBody().getBytes());
					out.write(CR_LF);
				}
				out.write(CR_LF);
				out.write(bp.getBody());
				out.write(CR_LF);
			}
			out.write(TWO_DASHES);
			out.write(boundary);
			// The closing delimiter has dashes on both sides of the boundary, so boundary abc
			// gives --abc-- and each part opener gives --abc.
			out.write(TWO_DASHES);
			out.write(CR_LF);
		} catch (IOException e) {
			return e.toString().getBytes();
		}
		return out.toByteArray();
	}
}
