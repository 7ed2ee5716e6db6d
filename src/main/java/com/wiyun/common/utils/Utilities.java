package com.wiyun.common.utils;

import android.net.Proxy;
import android.text.TextUtils;

import org.apache.http.HttpHost;

public class Utilities {

	/**
	 * The platform's proxy setting, or null when none is set.
	 */
	@SuppressWarnings("deprecation")
	public static HttpHost getProxy() {
		String host = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		// A negative port means no proxy is set, as does an empty host.
		if (TextUtils.isEmpty(host) || port < 0) {
			return null;
		}
		return new HttpHost(host, port);
	}
}
