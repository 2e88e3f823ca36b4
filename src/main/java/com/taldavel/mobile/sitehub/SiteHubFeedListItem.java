/*
 * Plain holder for one feed row's display values, filled by the feed list model's builders and
 * read back through getters, with no checks or derived values.
 */
package com.taldavel.mobile.sitehub;

public class SiteHubFeedListItem
{
	private String _dateString;
	private String _employeeInitials;
	private String _employeeName;
	private String _eventType;
	/**
	 * Stays null unless a field-note thumbnail decoded successfully.
	 */
	private byte[] _imageBytes;
	/**
	 * Colour name as text; the feed builders use "blue", "red" or "green".
	 */
	private String _initialsColor;
	private String _message;
	/**
	 * Only expense rows set this, to the jobsite name.
	 */
	private String _rightSideText;
	/**
	 * Copied unchanged from the source feed record.
	 */
	private int _version;
	
	public String getDateString()
	{
		return _dateString;
	}
	
	public String getEmployeeInitials()
	{
		return _employeeInitials;
	}

	public String getEmployeeName()
	{
		return _employeeName;
	}
	
	public String getEventType()
	{
		return _eventType;
	}
	
	public byte[] getImageBytes()
	{
		return _imageBytes;
	}
	
	public String getInitialsColor()
	{
		return _initialsColor;
	}
	
	public String getMessage()
	{
		return _message;
	}
	
	public String getRightSideText()
	{
		return _rightSideText;
	}
	
	public int getVersion()
	{
		return _version;
	}

	public void setDateString(String dateString)
	{
		_dateString = dateString;
	}

	public void setEmployeeInitials(String employeeInitials)
	{
		_employeeInitials = employeeInitials;
	}

	public void setEmployeeName(String employeeName)
	{
		_employeeName = employeeName;
	}
	
	public void setEventType(String eventType)
	{
		_eventType = eventType;
	}
	
	public void setImageBytes(byte[] imageBytes)
	{
		_imageBytes = imageBytes;
	}
	
	public void setInitialsColor(String initialsColor)
	{
		_initialsColor = initialsColor;
	}
	
	public void setMessage(String message)
	{
		_message = message;
	}
	
	public void setRightSideText(String rightSideText)
	{
		_rightSideText = rightSideText;
	}
	
	public void setVersion(int version)
	{
		_version = version;
	}
}
