/*
 * Parses a small presence document with a SAX handler that keeps the open element names in one
 * shared path list and passes each event to three SaxElementPath matchers. One looks for basic
 * under status, one for contact under tuple together with its priority attribute, and one for a
 * note element the document lacks, which must therefore report not found. Each start event pushes
 * the element name before the matchers see it, and each end event pops it before they are told, so
 * every matcher compares against the path as it stands at that event.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SaxElementPathTest {

    private static final String DOC = "<?xml version=\"1.0\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:a@b\">"
            + "<tuple id=\"t1\"><status><basic>open</basic></status><contact priority=\"0.8\">sip:a@127.0.0.1</contact></tuple></presence>";

    @Test
    public void picksValueAndAttributeOutOfPresenceDocument() throws Exception {
        final SaxElementPath basic = new SaxElementPath(new String[] {"status", "basic"});
        final SaxElementPath contact = new SaxElementPath(new String[] {"tuple", "contact"}, "priority");
        final SaxElementPath note = new SaxElementPath(new String[] {"note"});
        final List<String> path = new ArrayList<String>();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(DOC.getBytes("UTF-8")), new DefaultHandler() {
            @Override
            public void startElement(String uri, String local, String qName, Attributes atts) {
                SaxElementPath.pushCurrentPath(path, qName);
                basic.startElement(path, atts);
                contact.startElement(path, atts);
                // The note matcher only gets start events, since isFound is all the test reads
                // from it.
                note.startElement(path, atts);
            }

            @Override
            public void endElement(String uri, String local, String qName) {
                SaxElementPath.popCurrentPath(path);
                basic.endElement();
                contact.endElement();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                basic.characters(ch, start, length);
                contact.characters(ch, start, length);
            }
        });
        assertEquals("open", basic.getValue());
        assertEquals("sip:a@127.0.0.1", contact.getValue());
        assertEquals("0.8", contact.getAttr());
        assertFalse(note.isFound());
    }
}
