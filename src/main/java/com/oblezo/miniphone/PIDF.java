package com.oblezo.miniphone;

/**
 * Presence Information Data Format (application/pidf+xml) documents: the entity with one tuple
 * whose status carries the basic value ("open" or "closed").
 */
public class PIDF {

	static final String TUPLE_ID = "miniphone";

	public static String generate(String entity, String basic) {
		// Entity and basic are escaped, and the tuple id is the constant. Lines end in CRLF.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + escape(entity) + "\">\r\n"
				+ "<tuple id=\"" + TUPLE_ID + "\"><status><basic>" + escape(basic) + "</basic></status></tuple>\r\n"
				+ "</presence>\r\n";
	}

	static String escape(String s) {
		// '&' is replaced first so the entities added after it are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
