package com.oblezo.miniphone;

import java.util.List;

import org.xml.sax.Attributes;

/** collect data from SAX parse. This class must be used from
 * the ContentHandler.
 * 
 */
class SaxElementPath {

    /**
     * Looked-for path in local names, outermost first; it matches the innermost elements of the
     * current path.
     */
    private final String[] lookforPath;
    private StringBuffer sb;
    private boolean inField;
    private String attrQName;
    private String attrValue;
    
    SaxElementPath(String[] lookforPath) {
        this.lookforPath = lookforPath;
    }
    
    SaxElementPath(String[] lookforPath, String attrQName) {
        this.lookforPath = lookforPath;
        this.attrQName = attrQName;
    }
    
    /** To be used in startElement.
     * Strips the namespace to not stand in the way.
     */
    static void pushCurrentPath(List<String> currentPath, String qName) {
        // Only the part after the last colon is kept, so "ns:tuple" and "tuple" compare equal.
        int sep = qName.lastIndexOf(':');
        currentPath.add(sep != -1 ? qName.substring(sep+1) : qName);
    }
    
    /** To be used in endElement.
     */
    static void popCurrentPath(List<String> currentPath) {
        // Popping an empty path does nothing, so unbalanced end events don't throw.
        if(currentPath.size() > 0)
            currentPath.remove(currentPath.size()-1);
    }
    
    /** Appends the characters if inside the proper element.
     */
    public void characters(char[] ch, int start, int length) {
        if(inField) {
            sb.append(ch, start, length);
        }
    }
    
    /** To be called in endElement.
     * 
     */
    public void endElement() {
        // Collection stops at any end element, so text after a nested child of the matched element
        // is not appended.
        inField = false;
    }
    
    /** Returns the attribute value in the element that was requested in the constructor.
     */
    public String getAttr() {
        return attrValue;
    }
    
    /** Returns the collected value. Note that if the element was matched but
     * had no characters, the returned value is not null but the empty string "".
     */
    public String getValue() {
        return sb != null ? sb.toString() : null;
    }
    
    /** Returns true if the matching element was found.
     */
    public boolean isFound() {
        return sb != null;
    }

    /** To be called in startElement.
     * The qName has to be asserted for ns already. Only the local name is considered here.
     * 
     *
     * @param currentPath is the current path of the XML document.
     * @param atts are the attributes that come with the element.
     */
    public void startElement(List<String> currentPath, Attributes atts) {
        // Compares from the innermost element outward; e.g. looking for [tuple, status] matches
        // current path [presence, tuple, status].
        int psize = currentPath.size();
        if(lookforPath.length <= psize) {
            int i = lookforPath.length-1;
            int k = psize-1;
            
            for(; i >= 0; i--) {
                if(! lookforPath[i].equals(currentPath.get(k))) // we only care about local name - namespace stripped already
                    return; // current path does not match the path for which we look for
                k--;
            }
            // Only the first match is captured; later matching elements neither reset the text nor
            // the attribute.
            if(sb == null) {
            	sb = new StringBuffer();
            	inField = true;
            	if(attrQName != null) {
            		// The attribute is read only from the first matching element; it stays null if
            		// absent.
            		attrValue = atts.getValue(attrQName);
            	}
            }
        }
    }
}
