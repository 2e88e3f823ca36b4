/*
 * Builds the name-to-StateItem map that SavedState loads from saved_state.xml. startElement
 * creates an entry from an item's name and modifiedDate attributes, characters collects the item's
 * text, and endElement stores that text or drops a stale entry. SavedState reads getCache after
 * parse returns.
 */
package com.taldavel.mobile.datamodel;

import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class SavedStateXmlHandler extends DefaultHandler
{
    private Hashtable<String, StateItem> _cache = new Hashtable<String, StateItem>();
	private String _currentItemName;
	private StringBuilder _characters;
	
	public Hashtable<String, StateItem> getCache()
	{
		return _cache;
	}
	
	@Override
	public void startDocument()
	{
	}
	
	@Override
	public void endDocument()
	{
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		_characters.append(new String(ch, start, length));
	}
	
	@Override 
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals("item"))
		{
			try
			{
				// If the start tag left no entry for this name, item is null and the resulting
				// exception is logged.
				StateItem item = _cache.get(_currentItemName);
				// Items not modified within the last 30 days are dropped
				Date dropItemIfLowerThanThisDate = new Date(System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L);
				// The cutoff is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is above int's
				// maximum, so the arithmetic is done in long.
				if (item.modifiedDate.compareTo(dropItemIfLowerThanThisDate) < 0)
				{
					_cache.remove(_currentItemName);
				}
				else
				{
					item.value = _characters.toString();
				}
			}
			catch (Exception e)
			{
				LogFile.e(e);
			}
			_currentItemName = null;
		}
		_characters = null;
	}
	
	@Override
	public void startElement(String uri, String localName,String qName, Attributes attributes)
	{
		if (localName.equals("item"))
		{
			try
			{
				_currentItemName = attributes.getValue("name");
				StateItem stateItem = new StateItem();
				String modifiedDate = attributes.getValue("modifiedDate");
				stateItem.modifiedDate = Misc.parseDateTimeString(modifiedDate);
				_cache.put(_currentItemName, stateItem);
			}
			catch (Exception e)
			{
				LogFile.e(e);
			}
			_characters = new StringBuilder();
		}
	}	
}
