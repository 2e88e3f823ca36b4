/*
 * Immutable record of one forecast day: weekday name, icon code and high temperature, each kept as
 * the raw attribute string from the XML.
 */
package com.taldavel.mobile.sitehub;

public class SiteHubWeatherForecastDay {
    private String _day;
    private String _code;
    private String _hiTemp;

    public SiteHubWeatherForecastDay(String day, String code, String hiTemp) {
        _day = day;
        _code = code;
        _hiTemp = hiTemp;
    }

    public String getDay() { return _day; }
    public String getCode() { return _code; }
    public String getHighTemperature() {
        return _hiTemp;
    }

}
