/*
 * Single-method interface; implementers answer onBackButton with a boolean.
 */
package com.taldavel.mobile.util;

public interface HostedActivityHooks {
	public boolean onBackButton();
}
