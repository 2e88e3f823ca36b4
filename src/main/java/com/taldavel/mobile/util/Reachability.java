package com.taldavel.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Network reachability checks: any connection, or the transport of the active network.
 */
public class Reachability {

	/**
	 * True when a network is connected (roaming included).
	 */
	public static boolean isConnected(Context context) {
		return Misc.haveInternet(context);
	}

	/**
	 * True when the active network goes over Wi-Fi.
	 */
	public static boolean isConnectedWifi(Context context) {
		return activeNetworkHasTransport(context, NetworkCapabilities.TRANSPORT_WIFI);
	}

	/**
	 * True when the active network goes over a cellular connection.
	 */
	public static boolean isConnectedMobile(Context context) {
		return activeNetworkHasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR);
	}

	private static boolean activeNetworkHasTransport(Context context, int transport) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm.getActiveNetwork();
		if (network == null) {
			return false;
		}
		NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
		return capabilities != null && capabilities.hasTransport(transport);
	}
}
