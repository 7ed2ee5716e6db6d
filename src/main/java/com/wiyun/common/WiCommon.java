package com.wiyun.common;

import android.content.Context;

import com.wiyun.common.utils.SimInfoReflector;

public class WiCommon {
	/**
	 * Static for the process; it is null until initialize has run, so getContext returns null
	 * before that.
	 */
	private static Context sContext;

	/**
	 * The calling app hands in its Context once, before any other call. This also runs the SIM
	 * search, which must come before the SimInfoReflector getters.
	 */
	public static void initialize(Context context) {
		sContext = context;
		SimInfoReflector.getInstance().initialize();
	}

	public static Context getContext() {
		return sContext;
	}
}
