package com.taldavel.mobile.datamodel;

import android.content.Context;

import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/// <summary>
/// A simple store for named string values.
/// 
/// We use an xml file for storing this data.  Each time a value is saved to disk we re-write the entire file.
/// The values are read in on first use and kept in a cache after that.
/// </summary>
public class SavedState
{
    /**
     * Null until restoreState() runs. Every public method calls it first.
     */
    private Hashtable<String, StateItem> _cache;

    /// <summary>
    /// Save the cache of values for the entire program to the file system.
    /// </summary>
    /// <param name="context"></param>
    private void saveState(Context context)
    {
        // Xml format, each item looks like this: <item name="xxx" modifiedDate="yyy" >xyz</item>
        
        StringBuilder sb = new StringBuilder();
        sb.append("<items>");
        String itemClose = "</item>";
        String itemFormat = "<item name=\"%s\" modifiedDate=\"%s\" >%s" + itemClose;

        // Hashtable order is not fixed, so the item order in the file can change between saves.
        Iterator<String> iterator = _cache.keySet().iterator();
        while(iterator.hasNext())
        {
            String key = iterator.next();
            StateItem item = _cache.get(key);
            // Keys and values are encoded so that markup characters in them cannot break the file
            // structure.
            sb.append(String.format(Locale.US, itemFormat, Misc.encodeForXml(key), Misc.formatDateForXml(item.modifiedDate), Misc.encodeForXml(item.value)));
        }
        sb.append("</items>");

        final String filename = "saved_state.xml";
        FileOutputStream fos = null; 
        try
        {
            // MODE_PRIVATE truncates any existing file, so each save replaces the whole content.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            if (fos != null)
            {
                fos.write(sb.toString().getBytes());
                fos.flush();
                fos.close();
            }
        }
        catch (Exception e)
        {
            // Eat the exception.
            LogFile.e(e);
        }
        finally
        {
            // Closing again here covers a write or flush that failed before the close in the try
            // block.
            if (fos != null)
                try { fos.close(); } catch (IOException e) {}
        }
    }
    
    public String getValue(Context context, String key)
    {
        restoreState(context);
        String result = null;
        StateItem item = _cache.get(key);
        if (item != null)
            result = item.value;
        return result;
    }
    
    public void removeValue(Context context, String key)
    {
        restoreState(context);
        StateItem item = _cache.get(key);
        if (item != null)
        {
            _cache.remove(key);
            saveState(context);
        }
        
    }

    public void removeWithPrefix(Context context, String prefix)
    {
        restoreState(context);
        
        ArrayList<String> matches = new ArrayList<String>();
        Iterator<String> iterator = _cache.keySet().iterator();
        while(iterator.hasNext())
        {
            String key = iterator.next();
            // An empty prefix matches and removes every key.
            if (key.startsWith(prefix))
                matches.add(key);
        }
        
        for(String match : matches)
            _cache.remove(match);
        
        // The file is rewritten even when nothing matched.
        saveState(context);
    }

    public void setValue(Context context, String key, String value)
    {
        setValue(context, key, value, true);
    }
    
    /**
     * With writeToDisk false the change lives only in memory until some later call saves the
     * cache.
     */
    public void setValue(Context context, String key, String value, Boolean writeToDisk)
    {
        restoreState(context);
        StateItem item = _cache.get(key);
        if (item == null)
            item = new StateItem();
        item.value = value;
        item.modifiedDate = new Date();
        _cache.put(key, item);
        
        if (writeToDisk)
            saveState(context);
    }
    
    /// <summary>
    /// Loads the cache from the saved state file on first use.
    /// </summary>
    private void restoreState(Context context)
    {
        // The file is read once per instance. Later changes to the file by other instances are not
        // seen.
        if (_cache != null)
            return;

        InputStream inputStream = null;
        try
        {
            SavedStateXmlHandler xmlHandler = new SavedStateXmlHandler();
            inputStream = context.openFileInput("saved_state.xml");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities; ignore parsers that don't support these features
            try
            {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException ignored) {}
            xr.setContentHandler(xmlHandler);
            xr.parse(new InputSource(inputStream));
            inputStream.close();
            
            // Items older than 30 days were already dropped by the handler, so they vanish from
            // disk at the next save.
            _cache = xmlHandler.getCache();
        }
        catch (Exception e)
        {
            // File may not exist, or other exceptions
            if (!(e instanceof FileNotFoundException))
                LogFile.e(e);
            // After any failure the cache starts empty, and the next save rewrites the file from
            // it, dropping entries that could not be parsed.
            _cache = new Hashtable<String, StateItem>();
        }
        finally
        {
            if (inputStream != null)
                try { inputStream.close(); } catch (IOException e) {}
        }
    }
}
