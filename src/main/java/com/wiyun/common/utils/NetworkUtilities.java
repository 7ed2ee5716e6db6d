/*
 * Reports the connectivity state and builds an HTTP client tuned to it. It also switches Wi-Fi and
 * mobile data on background threads and passes per-SIM queries and SMS sending to the
 * SimInfoReflector singleton. checkNetwork classifies the link, and createBetterHttpClient uses
 * that class to choose default timeouts and, for CMWAP, a proxy. Mobile-data switching reaches a
 * hidden ConnectivityManager service method by reflection and swallows any failure, so callers get
 * no sign of whether it worked.
 */
package com.wiyun.common.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.wiyun.common.WiCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class NetworkUtilities {

	/**
	 * Returns at once, because setMobileDataEnabled runs on a new thread, so the caller never sees
	 * the outcome.
	 */
	public static void changeMobileState(final Context context, final boolean enabled) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				NetworkUtilities.setMobileDataEnabled(context, enabled);
			}
		};
		t.start();
	}

	/**
	 * The WifiManager is fetched on the caller's thread, and only setWifiEnabled runs on the new
	 * thread; its boolean result is discarded.
	 */
	public static void changeWifiState(Context context, final boolean enabled) {
		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final Thread thread = new Thread() {
			@Override
			public void run() {
				wm.setWifiEnabled(enabled);
			}
		};
		thread.start();
	}

	/**
	 * NONE comes back only when no ConnectivityManager is available. Otherwise a Wi-Fi link that
	 * is connected or connecting wins, then mobile extra info equal to "cmwap" gives CMWAP, and
	 * every other case, including a null mobile NetworkInfo, gives CMNET. UNCHECKED is never
	 * returned here.
	 */
	public static Network checkNetwork(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network;
		if (cm == null) {
			network = Network.NONE;
		} else {
			final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			final boolean isWifi = wifi != null && wifi.isConnectedOrConnecting();
			if (isWifi) {
				network = Network.WIFI;
			} else {
				final NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				final String extra = mobile != null ? mobile.getExtraInfo() : null;
				if ("cmwap".equals(extra)) {
					network = Network.CMWAP;
				} else {
					network = Network.CMNET;
				}
			}

		}
		return network;
	}

	/**
	 * soTimeOut is in milliseconds and sets both the connect and the read timeout. A value of 0
	 * picks defaults from checkNetwork: for example 10000 ms on WIFI, and 30000 ms on CMWAP, CMNET
	 * or NONE.
	 */
	public static DefaultHttpClient createBetterHttpClient(int soTimeOut) {
		Network network = checkNetwork(WiCommon.getContext());
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory // HTTP
				.getSocketFactory(), 80));
		// If building the SslSocketFactory throws, the client still handles http but has no https
		// scheme registered.
		try {
			// HTTPS
			schemeRegistry.register(new Scheme("https",
					new SslSocketFactory(), 443));
		} catch (Exception e) {
			// ignore
		}

		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		if (soTimeOut != 0) {
			HttpConnectionParams.setConnectionTimeout(params, soTimeOut);
			HttpConnectionParams.setSoTimeout(params, soTimeOut);
		} else {
			HttpConnectionParams.setConnectionTimeout(params, network == Network.WIFI ? 10000 : 30000);
			HttpConnectionParams.setSoTimeout(params, network == Network.WIFI ? 10000 : 30000); // socket时延
		}
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(manager, params);

		// Only CMWAP routes through a proxy, and only when Utilities.getProxy returns one;
		// otherwise connections go direct.
		if (network == Network.CMWAP) {
			HttpHost proxy = Utilities.getProxy();
			if (proxy != null) {
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxy);
			}
		}
		return client;
	}

	public static String getIccid(int simId) {
		return SimInfoReflector.getInstance().getIccSerialNumber(simId);
	}

	public static String getLineNumber(int simId) {
		return SimInfoReflector.getInstance().getLine1Number(simId);
	}

	public static int getNumberOfSims() {
		return SimInfoReflector.getInstance().getSimCount();
	}

	/**
	 * Returns the first five characters of the subscriber ID, so "123456789" gives "12345". A null
	 * or empty ID, or one of five or fewer characters, gives "".
	 */
	public static String getOpeartorCode(int simId) {
		String imsi = getSubscriberId(simId);
		if (!TextUtils.isEmpty(imsi) && imsi.length() > 5) {
			return imsi.substring(0, 5);
		} else {
			return "";
		}
	}

	public static String getSubscriberId(int simId) {
		return SimInfoReflector.getInstance().getSubscriberId(simId);
	}

	/**
	 * Unlike checkNetwork, this looks only at the active network and returns false when there is
	 * none or no ConnectivityManager.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				return false;
			} else {
				return info.isConnectedOrConnecting();
			}
		}
	}

	public static boolean isSimReady(int simId) {
		return SimInfoReflector.getInstance().isSimReady(simId);
	}

	public static void sendTextMessage(int simId, String phoneNumber,
			String sms, PendingIntent intent) {
		SimInfoReflector.getInstance().sendTextMessage2(simId, phoneNumber, sms,
				intent);
	}

	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The lookup finds only a field declared on the manager's exact runtime class. The
			// service object read from it must itself declare setMobileDataEnabled(boolean).
			Field field = Class.forName(manager.getClass().getName())
					.getDeclaredField("mService");
			field.setAccessible(true);
			Object object = field.get(manager);
			Method method = Class.forName(object.getClass().getName())
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			method.setAccessible(true);
			// Any exception from the lookup, the access or the call is swallowed, so where this
			// method is absent nothing happens.
			method.invoke(object, enabled);
		} catch (Exception e) {
			// ignore
		}
	}

	public enum Network {
		UNCHECKED, NONE, WIFI, CMWAP, CMNET
	}
}
