package com.wiyun.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.NetworkUtilities.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilitiesTest {
	private Context context;
	private ConnectivityManager cm;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		WiCommon.initialize(context);
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private NetworkInfo setNetwork(int type, DetailedState state, String extra) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, state == DetailedState.CONNECTED
				? NetworkInfo.State.CONNECTED : state == DetailedState.CONNECTING ? NetworkInfo.State.CONNECTING
						: NetworkInfo.State.DISCONNECTED);
		shadowOf(info).setExtraInfo(extra);
		shadowOf(cm).setNetworkInfo(type, info);
		return info;
	}

	@Test
	public void networkStateFollowsWifiThenMobileExtraInfo() {
		setNetwork(ConnectivityManager.TYPE_WIFI, DetailedState.CONNECTING, null);
		assertEquals(Network.WIFI, NetworkUtilities.checkNetwork(context));
		setNetwork(ConnectivityManager.TYPE_WIFI, DetailedState.CONNECTED, null);
		assertEquals(Network.WIFI, NetworkUtilities.checkNetwork(context));

		setNetwork(ConnectivityManager.TYPE_WIFI, DetailedState.DISCONNECTED, null);
		setNetwork(ConnectivityManager.TYPE_MOBILE, DetailedState.CONNECTED, "cmwap");
		assertEquals(Network.CMWAP, NetworkUtilities.checkNetwork(context));
		setNetwork(ConnectivityManager.TYPE_MOBILE, DetailedState.CONNECTED, "cmnet");
		assertEquals(Network.CMNET, NetworkUtilities.checkNetwork(context));

		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetworkUtilities.isNetworkConnected(context));
		shadowOf(cm).setActiveNetworkInfo(setNetwork(ConnectivityManager.TYPE_MOBILE, DetailedState.CONNECTING, null));
		assertTrue(NetworkUtilities.isNetworkConnected(context));
	}
}
