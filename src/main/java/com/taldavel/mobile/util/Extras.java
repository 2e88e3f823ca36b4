/*
 * Holds named values in eight separate string-keyed maps, one per value type: strings, string
 * lists, UUIDs, UUID lists, booleans, dates, ints and doubles. Each typed put touches only its own
 * map, so one key can live in several maps at once. toJson writes one JSON sub-object per type,
 * and the String constructor reads whichever sub-objects exist. As a result, new
 * Extras(x.toJson()) rebuilds the entries of x, with UUIDs and dates passing through their text
 * forms. The static helpers walk a JSONObject's keys to feed the constructor.
 */
package com.taldavel.mobile.util;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A container of other basic values.
 */
public class Extras {
	/**
	 * Section names in the JSON form; toJson always writes all eight, and the String constructor
	 * reads each only if present.
	 */
	public static final String Strings = "Strings";
	public static final String StringLists = "StringLists";
	public static final String Guids = "Guids";
	public static final String GuidLists = "GuidLists";
	public static final String Bools = "Bools";
	public static final String DateTimes = "DateTimes";
	public static final String Ints = "Ints";
	public static final String Doubles = "Doubles";
	
	/**
	 * Each factory returns a new instance with one entry in the map for the value's type, so
	 * create("n", 5) fills only the ints map.
	 */
	public static Extras create(String key, boolean value) {
		Extras extras = new Extras();
		extras.putBool(key, value);
		return extras;
	}
	
	public static Extras create(String key, Date value) {
		Extras extras = new Extras();
		extras.putDate(key, value);
		return extras;
	}
	
	public static Extras create(String key, double value) {
		Extras extras = new Extras();
		extras.putDouble(key, value);
		return extras;
	}
	
	public static Extras create(String key, int value) {
		Extras extras = new Extras();
		extras.putInt(key, value);
		return extras;
	}
	
	public static Extras create(String key, String value) {
		Extras extras = new Extras();
		extras.putString(key, value);
		return extras;
	}
	
	public static Extras create(String key, UUID value) {
		Extras extras = new Extras();
		extras.putGuid(key, value);
		return extras;
	}
	
	public static Extras create(String key, List<String> value) {
		Extras extras = new Extras();
		extras.putStringList(key, value);
		return extras;
	}
	
	public static Extras createFromGuids(String key, List<UUID> value) {
		Extras extras = new Extras();
		extras.putGuidList(key, value);
		return extras;
	}
	
	public static <T extends Enum<T>> Extras createWithEnum(String key, T value) {
		Extras extras = new Extras();
		extras.putEnum(key, value);
		return extras;
	}
	
	/**
	 * Callback for enumerateValues, called with each key and the raw object org.json returns for
	 * it.
	 */
	interface IEnumerateValues {
		public void onValue(String key, Object value);
	}
	
	public static void enumerateValues(JSONObject json, IEnumerateValues hndlr) {
		if (json == null) {
			throw new InvalidParameterException("json was null");
		}
		
		Iterator<String> keys = json.keys();
		
		while (keys.hasNext()) {
			String key = keys.next();
			// A key whose get throws JSONException is skipped without calling the handler.
			try {
				Object value = json.get(key);
				hndlr.onValue(key, value);
			}
			catch (JSONException err) { }
		}
		
		return;
	}
	
	/**
	 * Collects each enumerated key and value into a list in key-iteration order; an empty object
	 * gives an empty list, and null throws through enumerateValues.
	 */
	public static List<ValuePair> getValuePairs(JSONObject json) {
		// final so the anonymous handler below can add to it
		final List<ValuePair> list = new ArrayList<Extras.ValuePair>();
		
		enumerateValues(json, new IEnumerateValues() {
			@Override
			public void onValue(String key, Object value) {
				ValuePair pair = new ValuePair(key, value);
				list.add(pair);
			}
		});
		
		return list;
	}
	
	public static List<String> keyList(JSONObject json) {
		if (json == null) {
			throw new InvalidParameterException("json was null");
		}
		
		List<String> retVal = new ArrayList<String>();
		Iterator<String> keys = json.keys();
		
		while (keys.hasNext()) {
			String key = keys.next();
			retVal.add(key);
		}
		
		return retVal;
	}
	
	/**
	 * Nothing stops one key from appearing in several maps; each getter below looks only in the
	 * map for its own type.
	 */
	private Map<String, String> _strings = new HashMap<String, String>();
	private Map<String, List<String>> _stringLists = new HashMap<String, List<String>>();
	private Map<String, UUID> _guids = new HashMap<String, UUID>();
	private Map<String, List<UUID>> _guidLists = new HashMap<String, List<UUID>>();
	private Map<String, Boolean> _bools = new HashMap<String, Boolean>();
	private Map<String, Date> _dateTimes = new HashMap<String, Date>();
	private Map<String, Integer> _ints = new HashMap<String, Integer>();
	private Map<String, Double> _doubles = new HashMap<String, Double>();
	
	public Extras() {
		
	}
	
	/**
	 * Parses the form toJson produces; missing sections are skipped, so "{}" gives an empty
	 * instance. JSON syntax errors, and sections that are not objects (e.g. {"Ints":5}), raise
	 * JSONException, which is reported as InvalidParameterException.
	 */
	public Extras(String json) {
		if (json == null) {
			throw new InvalidParameterException("json cannot be null");
		}
		
		try {
			JSONObject root = new JSONObject(json);
			
			JSONObject strings = root.has(Strings) ? root.getJSONObject(Strings) : null;
			JSONObject guids = root.has(Guids) ? root.getJSONObject(Guids) : null;
			JSONObject bools = root.has(Bools) ? root.getJSONObject(Bools) : null;
			JSONObject dateTimes = root.has(DateTimes) ? root.getJSONObject(DateTimes) : null;
			JSONObject ints = root.has(Ints) ? root.getJSONObject(Ints) : null;
			JSONObject doubles = root.has(Doubles) ? root.getJSONObject(Doubles) : null;
			JSONObject stringLists = root.has(StringLists) ? root.getJSONObject(StringLists) : null;
			JSONObject guidLists = root.has(GuidLists) ? root.getJSONObject(GuidLists) : null;
			
			// Values are cast to their expected Java type; a value of another JSON type throws
			// ClassCastException, which neither catch below converts.
			if (strings != null) {
				for (ValuePair pair : getValuePairs(strings)) {
					putString(pair.key, (String)pair.value);
				}
			}
			
			if (guids != null) {
				for (ValuePair pair : getValuePairs(guids)) {
					// Malformed UUID text makes UUID.fromString throw IllegalArgumentException,
					// which also leaves the constructor unconverted.
					putGuid(pair.key, UUID.fromString((String)pair.value));
				}
			}
			
			if (bools != null) {
				for (ValuePair pair : getValuePairs(bools)) {
					putBool(pair.key, (Boolean)pair.value);
				}
			}
			
			if (dateTimes != null) {
				for (ValuePair pair : getValuePairs(dateTimes)) {
					// Dates arrive as ISO 8601 text; a ParseException from the conversion becomes
					// InvalidParameterException in the first catch.
					putDate(pair.key, ISO8601.from8601((String)pair.value));
				}
			}
			
			if (ints != null) {
				for (ValuePair pair : getValuePairs(ints)) {
					putInt(pair.key, (Integer)pair.value);
				}
			}
			
			if (doubles != null) {
				for (ValuePair pair : getValuePairs(doubles)) {
					// Casting to Number accepts integer-valued JSON too: {"Doubles":{"w":3}}
					// stores 3.0 under w.
					putDouble(pair.key, ((Number)pair.value).doubleValue());
				}
			}
			
			if (strings != null) {
				for (ValuePair pair : getValuePairs(strings)) {
					putString(pair.key, (String)pair.value);
				}
			}
			
			if (stringLists != null) {
				for (ValuePair pair : getValuePairs(stringLists)) {
					// Each array is copied into a new ArrayList, so the stored list can be changed
					// without touching the parsed JSON.
					List<String> values = new ArrayList<String>();
					JSONArray value = (JSONArray)pair.value;
					for (int i = 0; i < value.length(); i++) {
						String str = value.getString(i);
						values.add(str);
					}
					putStringList(pair.key, values);
				}
			}
			
			if (guidLists != null) {
				for (ValuePair pair : getValuePairs(guidLists)) {
					List<UUID> values = new ArrayList<UUID>();
					JSONArray value = (JSONArray)pair.value;
					for (int i = 0; i < value.length(); i++) {
						String str = value.getString(i);
						// One malformed element throws IllegalArgumentException out of the
						// constructor.
						UUID guid = UUID.fromString(str);
						values.add(guid);
					}
					putGuidList(pair.key, values);
				}
			}
		}
		catch (ParseException ex) {
			throw new InvalidParameterException("json (invalid date?)");
		}
		catch (JSONException ex) {
			throw new InvalidParameterException("json");
		}
	}
	
	/**
	 * Copies every entry of other into this instance, type by type, overwriting a same-typed entry
	 * with the same key. List values are stored as the same list objects, so later changes to a
	 * list show in both instances.
	 */
	public void addAll(Extras other) {

		for (Map.Entry<String, String> curr : other.getStrings().entrySet()) {
			putString(curr.getKey(), curr.getValue());
		}

		for (Map.Entry<String, List<String>> curr : other.getStringLists().entrySet()) {
			putStringList(curr.getKey(), curr.getValue());
		}

		for (Map.Entry<String, UUID> curr : other.getGuids().entrySet()) {
			putGuid(curr.getKey(), curr.getValue());
		}

		for (Map.Entry<String, List<UUID>> curr : other.getGuidLists().entrySet()) {
			putGuidList(curr.getKey(), curr.getValue());
		}

		for (Map.Entry<String, Boolean> curr : other.getBools().entrySet()) {
			putBool(curr.getKey(), curr.getValue());
		}

		for (Map.Entry<String, Date> curr : other.getDateTimes().entrySet()) {
			putDate(curr.getKey(), curr.getValue());
		}

		for (Map.Entry<String, Integer> curr : other.getInts().entrySet()) {
			putInt(curr.getKey(), curr.getValue());
		}

		for (Map.Entry<String, Double> curr : other.getDoubles().entrySet()) {
			putDouble(curr.getKey(), curr.getValue());
		}
	}

	/**
	 * For each listed key, copies it from every typed map that holds it. A key stored as both a
	 * string and an int arrives as both, and a key found in no map is ignored. Lists are shared,
	 * as in addAll.
	 */
	public void copyTo(Extras other, List<String> keys) {
		for (String key : keys) {
			if (getStrings().containsKey(key)) {
				other.putString(key, getStrings().get(key));
			}
			
			if (getStringLists().containsKey(key)) {
				other.putStringList(key, getStringLists().get(key));
			}
			
			if (getGuids().containsKey(key)) {
				other.putGuid(key, getGuids().get(key));
			}
			
			if (getGuidLists().containsKey(key)) {
				other.putGuidList(key, getGuidLists().get(key));
			}
			
			if (getBools().containsKey(key)) {
				other.putBool(key, getBools().get(key));
			}
			
			if (getDateTimes().containsKey(key)) {
				other.putDate(key, getDateTimes().get(key));
			}
			
			if (getInts().containsKey(key)) {
				other.putInt(key, getInts().get(key));
			}
			
			if (getDoubles().containsKey(key)) {
				other.putDouble(key, getDoubles().get(key));
			}
		}
	}
	
	/**
	 * Each typed getter throws InvalidParameterException when its own map lacks the key, even if
	 * another type holds it. For example, after putInt("n", 5), getString("n") throws.
	 */
	public boolean getBool(String key) {
		if (!getBools().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key " + key + " of type Boolean");
		}
		return getBools().get(key);
	}

	public Date getDateTime(String key) {
		if (!getDateTimes().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key " + key + " of type Date");
		}
		return getDateTimes().get(key);
	}
	
	public double getDouble(String key) {
		if (!getDoubles().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key " + key + " of type double");
		}
		return getDoubles().get(key);
	}
	
	/**
	 * Enums live in the strings map as text, so this reads that map and converts the text back
	 * with Enum.valueOf.
	 */
	public <T extends Enum<T>> T getEnum(Class<T> type, String key) {
		if (!getStrings().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key " + key + " of type " + type.getSimpleName());
		}
		
		String value = getStrings().get(key);
		T retVal;
		
		// Any valueOf failure, such as text that names no constant, becomes
		// InvalidParameterException. putEnum's text round-trips only when the enum's toString
		// returns its constant name, as it does by default.
		try {
			retVal = Enum.valueOf(type, value);
		}
		catch (Exception ex) {
			throw new InvalidParameterException("Extras " + value + " is not a value for " + type.getSimpleName());
		}
		
		return retVal;
	}
	
	public UUID getGuid(String key) {
		if (!getGuids().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key " + key + " of type UUID");
		}
		return getGuids().get(key);
	}
	
	/**
	 * Returns the stored list itself, so changes made through it alter this instance;
	 * getStringList does the same.
	 */
	public List<UUID> getGuidList(String key) {
		if (!getGuidLists().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key: " + key + " of type List<UUID>");
		}
		return getGuidLists().get(key);
	}
	
	public int getInt(String key) {
		if (!getInts().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key " + key + " of type int");
		}
		return getInts().get(key);
	}
	
	public String getString(String key) {
		if (!getStrings().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key " + key + " of type String");
		}
		return getStrings().get(key);
	}
	
	public List<String> getStringList(String key) {
		if (!getStringLists().containsKey(key)) {
			throw new InvalidParameterException("Extras does not have a value for key: " + key + " of type List<String>");
		}
		return getStringLists().get(key);
	}
	
	/**
	 * True when any of the eight maps holds the key, whatever its type.
	 */
	public boolean hasExtra(String key) {
		return	getStrings().containsKey(key) ||
				getStringLists().containsKey(key) ||
				
				getGuids().containsKey(key) ||
				getGuidLists().containsKey(key) ||
				
				getBools().containsKey(key) ||
				
				getDateTimes().containsKey(key) ||
				
				getInts().containsKey(key) ||
				
				getDoubles().containsKey(key);
	}

	/**
	 * Each put returns this so calls can chain, e.g. new Extras().putInt("a", 1).putBool("b",
	 * true), and replaces an earlier value only in the same typed map.
	 */
	public Extras putBool(String key, boolean value) {
		getBools().put(key, value);
		return this;
	}
	
	public Extras putDate(String key, Date value) {
		getDateTimes().put(key, value);
		return this;
	}
	
	public Extras putDouble(String key, double value) {
		getDoubles().put(key, value);
		return this;
	}
	
	/**
	 * Stores value.toString() in the strings map, so getString sees it too; a null value throws
	 * NullPointerException.
	 */
	public <T extends Enum<T>> Extras putEnum(String key, T value) {
		getStrings().put(key, value.toString());
		return this;
	}
	
	public Extras putGuid(String key, UUID value) {
		getGuids().put(key, value);
		return this;
	}
	
	/**
	 * Parses before storing, so malformed text throws and leaves the map unchanged.
	 */
	public Extras putGuid(String key, String value) {
		getGuids().put(key, UUID.fromString(value));
		return this;
	}

	/**
	 * Builds the complete list before touching the map, so one malformed string throws and stores
	 * nothing for the key.
	 */
	public Extras putGuidsAsStrings(String key, String... values) {
		List<UUID> list = new ArrayList<UUID>();
		
		for (String value : values) {
			UUID guid = UUID.fromString(value);
			list.add(guid);
		}
		
		getGuidLists().put(key, list);
		return this;
	}

	public Extras putGuidsAsStrings(String key, List<String> values) {
		List<UUID> list = new ArrayList<UUID>();

		for (String value : values) {
			UUID guid = UUID.fromString(value);
			list.add(guid);
		}

		getGuidLists().put(key, list);
		return this;
	}
	
	public Extras putGuidsAsStrings(String key, Set<String> values) {
		List<UUID> list = new ArrayList<UUID>();

		for (String value : values) {
			UUID guid = UUID.fromString(value);
			list.add(guid);
		}

		getGuidLists().put(key, list);
		return this;
	}
	
	public Extras putGuidList(String key, List<UUID> value) {
		getGuidLists().put(key, value);
		return this;
	}
	
	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so add or remove on the stored
	 * list throws UnsupportedOperationException; the varargs putStringList behaves the same way.
	 */
	public Extras putGuidList(String key, UUID... values) {
		getGuidLists().put(key, Arrays.asList(values));
		return this;
	}
	
	public Extras putGuidList(String key, Set<UUID> values) {
		// Snapshots the set in its iteration order; later changes to the set are not reflected.
		getGuidLists().put(key, Arrays.asList(values.toArray(new UUID[0])));
		return this;
	}

	public Extras putInt(String key, int value) {
		getInts().put(key, value);
		return this;
	}

	public Extras putString(String key, String value) {
		getStrings().put(key, value);
		return this;
	}
	
	public Extras putStringList(String key, List<String> value) {
		getStringLists().put(key, value);
		return this;
	}
	
	public Extras putStringList(String key, String... value) {
		getStringLists().put(key, Arrays.asList(value));
		return this;
	}
	
	public Extras putStringList(String key, Set<String> values) {
		getStringLists().put(key, Arrays.asList(values.toArray(new String[0])));
		return this;
	}
	
	/**
	 * Removes the key only from the first map that holds it, checked in the order strings, string
	 * lists, UUIDs, UUID lists, booleans, dates, ints, doubles. A key held under two types
	 * therefore needs two calls, and a key found nowhere throws.
	 */
	public void removeExtra(String key) {
		if (getStrings().containsKey(key)) {
			getStrings().remove(key);
		}
		else if (getStringLists().containsKey(key)) {
			getStringLists().remove(key);
		}
		else if (getGuids().containsKey(key)) {
			getGuids().remove(key);
		}
		else if (getGuidLists().containsKey(key)) {
			getGuidLists().remove(key);
		}
		else if (getBools().containsKey(key)) {
			getBools().remove(key);
		}
		else if (getDateTimes().containsKey(key)) {
			getDateTimes().remove(key);
		}
		else if (getInts().containsKey(key)) {
			getInts().remove(key);
		}
		else if (getDoubles().containsKey(key)) {
			getDoubles().remove(key);
		}
		else {
			throw new InvalidParameterException("Extras has no value to remove for key " + key);
		}
	}
	
	/**
	 * Returns a new instance on each call, so a caller may modify it freely.
	 */
	public static Extras getEmpty() {
		return new Extras();
	}
	
	/**
	 * Getters hand out the live backing maps and setters replace them outright; the other members
	 * read these same maps, so a replaced map is what puts, gets and toJson then use.
	 */
	public Map<String, Boolean> getBools() {
		return _bools;
	}
	public void setBools(Map<String, Boolean> value) {
		_bools = value;
	}
	
	public Map<String, Date> getDateTimes() {
		return _dateTimes;
	}
	public void setDateTimes(Map<String, Date> value) {
		_dateTimes = value;
	}
	
	public Map<String, Double> getDoubles() {
		return _doubles;
	}
	public void setDoubles(Map<String, Double> value) {
		_doubles = value;
	}
	
	public Map<String, List<UUID>> getGuidLists() {
		return _guidLists;
	}
	public void setGuidLists(Map<String, List<UUID>> value) {
		_guidLists = value;
	}
	
	public Map<String, UUID> getGuids() {
		return _guids;
	}
	public void setGuids(Map<String, UUID> value) {
		_guids = value;
	}
	
	public Map<String, Integer> getInts() {
		return _ints;
	}
	public void setInts(Map<String, Integer> value) {
		_ints = value;
	}
	
	public Map<String, List<String>> getStringLists() {
		return _stringLists;
	}
	public void setStringLists(Map<String, List<String>> value) {
		_stringLists = value;
	}
	
	public Map<String, String> getStrings() {
		return _strings;
	}
	public void setStrings(Map<String, String> value) {
		_strings = value;
	}
	
	/**
	 * Always writes all eight sections, even empty ones, so new Extras().toJson() yields eight
	 * empty sub-objects. Returns null instead of throwing if org.json rejects a value.
	 */
	public String toJson() {
		try {
			JSONObject root = new JSONObject();
			
			JSONObject strings = new JSONObject();
			JSONObject guids = new JSONObject();
			JSONObject bools = new JSONObject();
			JSONObject dateTimes = new JSONObject();
			JSONObject ints = new JSONObject();
			JSONObject doubles = new JSONObject();
			
			JSONObject stringLists = new JSONObject();
			JSONObject guidLists = new JSONObject();
			
			// Sections are attached before they are filled; root holds these same objects, so the
			// later puts still reach the output.
			root.put(Strings, strings);
			root.put(StringLists, stringLists);
			
			root.put(Guids, guids);
			root.put(GuidLists, guidLists);
			
			root.put(Bools, bools);
			root.put(Ints, ints);
			root.put(DateTimes, dateTimes);
			root.put(Doubles, doubles);
			
			for (Map.Entry<String, String> curr : _strings.entrySet()) {
				strings.put(curr.getKey(), curr.getValue());
			}
			
			for (Map.Entry<String, UUID> curr : _guids.entrySet()) {
				guids.put(curr.getKey(), curr.getValue().toString());
			}
			
			for (Map.Entry<String, Boolean> curr : _bools.entrySet()) {
				bools.put(curr.getKey(), curr.getValue());
			}
			
			for (Map.Entry<String, Date> curr : _dateTimes.entrySet()) {
				// Written as ISO 8601 text, the form the String constructor parses back.
				dateTimes.put(curr.getKey(), ISO8601.fromDate(curr.getValue()));
			}
			
			for (Map.Entry<String, Integer> curr : _ints.entrySet()) {
				ints.put(curr.getKey(), curr.getValue());
			}
			
			for (Map.Entry<String, Double> curr : _doubles.entrySet()) {
				// org.json rejects NaN and infinite doubles with JSONException, so such a value
				// makes toJson return null.
				doubles.put(curr.getKey(), curr.getValue());
			}
			
			for (Map.Entry<String, List<String>> curr : _stringLists.entrySet()) {
				JSONArray arr = new JSONArray();
				
				for (String part : curr.getValue()) {
					arr.put(part);
				}
				
				stringLists.put(curr.getKey(), arr);
			}
			
			for (Map.Entry<String, List<UUID>> curr : _guidLists.entrySet()) {
				JSONArray arr = new JSONArray();
				
				for (UUID part : curr.getValue()) {
					// UUIDs are written in the hyphenated toString form that UUID.fromString reads
					// back.
					arr.put(part.toString());
				}
				
				guidLists.put(curr.getKey(), arr);
			}
			
			return root.toString();
		}
		catch (JSONException ex) {
			return null;
		}
	}
	
	/**
	 * Key and raw org.json value collected by getValuePairs.
	 */
	static class ValuePair {
		public String key;
		public Object value;
		
		public ValuePair(String key, Object value) {
			this.key = key;
			this.value = value;
		}
	}
}
