// Stand-in for the XMLParser of the com.alsutton.xmlparser library, which no registry serves. It
// hands the parsing on to the JDK's SAX parser and reports each event to the listener.
package com.alsutton.xmlparser;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler {

    private final XMLEventListener listener;
    private final StringBuffer text = new StringBuffer();

    public XMLParser(XMLEventListener listener) {
        this.listener = listener;
    }

    public void parse(Reader reader) throws IOException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), this);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        flushText();
        Hashtable table = new Hashtable();
        for (int i = 0; i < attributes.getLength(); i++) {
            table.put(attributes.getQName(i), attributes.getValue(i));
        }
        listener.tagStarted(qName, table);
    }

    public void endElement(String uri, String localName, String qName) {
        flushText();
        listener.tagEnded(qName);
    }

    // SAX may split one text into several calls: it is gathered here and passed on once, at the
    // next tag.
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    private void flushText() {
        if (text.length() > 0) {
            listener.plaintextEncountered(text.toString().trim());
            text.setLength(0);
        }
    }
}
