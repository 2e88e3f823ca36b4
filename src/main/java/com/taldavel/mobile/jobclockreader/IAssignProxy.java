/*
 * Lets assignClock read a JobClock serial and report the assignment result.
 */
package com.taldavel.mobile.jobclockreader;

public interface IAssignProxy {
    String getJobClockSerial();
    void setIdentifyMessage(String value);
    void setIsAssignVisible(boolean value);
}
