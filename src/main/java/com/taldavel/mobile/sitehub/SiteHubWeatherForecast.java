/*
 * Holds one parsed weather forecast: the place's city, state and location id, an availability
 * flag, and five day entries. It is a plain mutable holder: SiteHubWeatherForecastXmlHandler fills
 * it through the setters and SiteHubWeatherFragment reads it through the getters.
 */
package com.taldavel.mobile.sitehub;

public class SiteHubWeatherForecast {
    private String _city;
    private String _state;
    private String _locationId;
    /**
     * Defaults to false; while false the handler sets no other field, so city, state, id and all
     * days stay null and readers must check this flag before using them.
     */
    private boolean _isAvailable;

    public String getCity() {
        return _city;
    }
    public String getState() {
        return _state;
    }
    public String getLocationId() {
        return _locationId;
    }
    public boolean getIsAvailable() {
        return _isAvailable;
    }

    /**
     * Today is shown as the current conditions, and _day0 to _day3 are the four following days in
     * forecast order.
     */
    private SiteHubWeatherForecastDay _today;
    private SiteHubWeatherForecastDay _day0;
    private SiteHubWeatherForecastDay _day1;
    private SiteHubWeatherForecastDay _day2;
    private SiteHubWeatherForecastDay _day3;

    public SiteHubWeatherForecastDay getDay0() {
        return _day0;
    }
    public SiteHubWeatherForecastDay getDay1() {
        return _day1;
    }
    public SiteHubWeatherForecastDay getDay2() {
        return _day2;
    }
    public SiteHubWeatherForecastDay getDay3() {
        return _day3;
    }
    public SiteHubWeatherForecastDay getToday() {return _today; }

    public void setCity(String value) {
        _city = value;
    }
    public void setState(String value) {
        _state = value;
    }
    public void setLocationId(String value) {
        _locationId = value;
    }
    public void setDay0(SiteHubWeatherForecastDay value) {
        _day0 = value;
    }
    public void setDay1(SiteHubWeatherForecastDay value) {
        _day1 = value;
    }
    public void setDay2(SiteHubWeatherForecastDay value) {
        _day2 = value;
    }
    public void setDay3(SiteHubWeatherForecastDay value) {
        _day3 = value;
    }
    public void setToday(SiteHubWeatherForecastDay value) {
        _today = value;
    }
    public void setIsAvailable(boolean value) {
        _isAvailable = value;
    }
}
