/*
 * Receives the confirmation or failure text that performMove produces for display.
 */
package com.taldavel.mobile.jobclockreader;

public interface IConfirmMessage {
	public void setConfirmMessage(String message);
}
