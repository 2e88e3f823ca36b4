/*
 * Reads weather alerts from an XML file. The static parse method opens the file, runs a SAX reader
 * with a new handler, and returns the list that handler collected. Each element whose local name
 * is "Alert" becomes one SiteHubWeatherAlert built from its Type and Bulletin attributes, and all
 * other elements are ignored. The result is null when the file holds no Alert elements or when
 * opening or parsing fails.
 */
package com.taldavel.mobile.sitehub;

import android.content.Context;

import com.taldavel.mobile.util.LogFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler class to parse weather alerts from an XML file.
 */
public class SiteHubWeatherAlertXmlHandler extends DefaultHandler {

    /**
     * Created lazily on the first Alert element, so it stays null for a document without any.
     */
    private List<SiteHubWeatherAlert> _alerts;

    public static List<SiteHubWeatherAlert> parse(Context context, String absoluteAppFileName) {
        List<SiteHubWeatherAlert> alerts = null;

        BufferedInputStream bufferedInputStream = null;
        try {
            SiteHubWeatherAlertXmlHandler saxHandler = new SiteHubWeatherAlertXmlHandler();
            bufferedInputStream = new BufferedInputStream(new FileInputStream(absoluteAppFileName));
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // Do not resolve external entities
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // If the reader does not support either feature, the error is logged and parsing
                // goes on.
                LogFile.e(e);
            }
            xmlReader.setContentHandler(saxHandler);
            xmlReader.parse(new InputSource(bufferedInputStream));
            bufferedInputStream.close();
            // Alerts are taken only after a complete parse, so a failure partway through discards
            // alerts already read and returns null.
            alerts = saxHandler.getAlerts();
        } catch (Exception ex) {
            LogFile.e(ex);
        } finally {
            // This closes the stream on the failure path as well; after the close above, closing
            // again has no effect.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    // Nothing to do here
                }
            }
        }

        return alerts;
    }

    public List<SiteHubWeatherAlert> getAlerts() {
        return _alerts;
    }

    @Override
    public void startDocument() {
    }


    @Override
    public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes atts) {
        if (localName.equals("Alert")) {
            if (_alerts == null) {
                _alerts = new ArrayList<>();
            }

            // A missing attribute gives null, which is stored as is.
            String alertType = atts.getValue("Type");
            String alertBulletin = atts.getValue("Bulletin");

            SiteHubWeatherAlert item = new SiteHubWeatherAlert();
            item.setType(alertType);
            item.setBulletin(alertBulletin);
            _alerts.add(item);
        }
    }

    @Override
    public void endElement(String namespaceUri, String localName, String qualifiedName) {
    }

    @Override
    public void endDocument() {
    }

}
