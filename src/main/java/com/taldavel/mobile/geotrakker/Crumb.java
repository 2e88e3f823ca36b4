/*
 * Converts between numeric crumb kinds and their two-letter codes, and renders one crumb as an XML
 * element. toXml reads the date, kind, creator and location through the getters and turns the kind
 * into its code with nameForKind, so the two lookup methods must stay in step.
 */
package com.taldavel.mobile.geotrakker;

import com.taldavel.mobile.util.Misc;

import java.util.Date;
import java.util.Locale;

public class Crumb
{
	/**
	 * Unknown codes give 0, which nameForKind writes back as "Unknown". For example "CO" gives 3,
	 * and 3 gives "CO". Matching is case-sensitive, and a null name throws NullPointerException.
	 */
	public static int kindForName(String name)
	{
		if (name.equals("PS"))
			return 1;
		if (name.equals("CI"))
			return 2;
		if (name.equals("CO"))
			return 3;
		if (name.equals("LI"))
			return 4;
		if (name.equals("LO"))
			return 5;
		if (name.equals("SB"))
			return 6;
		if (name.equals("SK"))
			return 7;
		return 0;
	}

	public static String toXml(Crumb crumb)
	{
	    StringBuilder sb = new StringBuilder("<crumb");

	    sb.append(String.format(Locale.US, " createdDate=\"%s\"", Misc.formatDateForXml(crumb.getCreatedDate())));

		sb.append(String.format(Locale.US, " kind=\"%s\"", Crumb.nameForKind(crumb.getKind())));
	    
		// The employeeGuid attribute is left out when no creator is set, and the location XML is
		// appended unchanged as the element body.
		if (crumb.getCreatedByGuid() != null)
			sb.append(String.format(Locale.US, " employeeGuid=\"%s\"", crumb.getCreatedByGuid()));
		sb.append(">");

		if (crumb.getLocationXml() != null)
			sb.append(crumb.getLocationXml());
		sb.append("</crumb>");
				
		return sb.toString();
	}
	
	private String getLocationXml()
	{
		return _locationXml;
	}
	
	public static String nameForKind(int kind)
	{
		switch (kind) {
			case 1:
				return "PS";
			case 2:
				return "CI";
			case 3:
				return "CO";
			case 4:
				return "LI";
			case 5:
				return "LO";
			case 6:
				return "SB";
			case 7:
				return "SK";
			default:
				return "Unknown";
		}
	}
	
	
	private String _guid;
	private Date _createdDate;
	private String _createdByGuid;
	private int _kind;
	private String _locationXml;
	
	Crumb(String guid, Date createdDate, String createdByGuid, int kind, String locationXml)
	{
		_guid = guid;
		_createdDate = createdDate;
		_createdByGuid = createdByGuid;
		_kind = kind;
		_locationXml = locationXml;
	}

	public String getCreatedByGuid() {
		return _createdByGuid;
	}

	public Date getCreatedDate() {
		return _createdDate;
	}
	
	public String getGuid() {
		return _guid;
	}
	
	public int getKind() {
		return _kind;
	}
	
}
