/*
 * Serializable holder for three GUIDs, one each for a jobsite, a cost code and an employee, with
 * plain getters and setters.
 */
package com.taldavel.mobile.pocketclock;

import java.io.Serializable;

/**
 * Each field is null until its setter is called.
 */
public class PocketClockDataModelItem implements Serializable {

	private String _jobsiteGuid;
	private String _costCodeGuid;
	private String _employeeGuid;


	public String getCostCodeGuid() {
		return _costCodeGuid;
	}


	public String getEmployeeGuid() {
		return _employeeGuid;
	}


	public String getJobsiteGuid() {
		return _jobsiteGuid;
	}


	public void setCostCodeGuid(String value) {
		_costCodeGuid = value;
	}


	public void setEmployeeGuid(String value) {
		_employeeGuid = value;
	}


	public void setJobsiteGuid(String value) {
		_jobsiteGuid = value;
	}


}
