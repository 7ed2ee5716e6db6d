/*
 * Checks NetworkUtilities against Robolectric's connectivity and Wi-Fi shadows: how a network type
 * is classified, how the HTTP client it builds picks timeouts and a proxy, and that the radio
 * toggles run. setNetwork installs a NetworkInfo of a given type, state and extra info, and each
 * assertion then reads the result against those installed values. The HTTP test starts a local JDK
 * HttpServer and names it as the system proxy too, so one server sees both direct and proxied
 * requests.
 */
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
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;
import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.NetworkUtilities.Network;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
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

	private NetworkInfo setNetwork(int type, State state, String extra) {
		// Each State used here has a DetailedState of the same name, so valueOf on the name maps
		// one to the other.
		NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.valueOf(state.name()), type, 0, true, state);
		shadowOf(info).setExtraInfo(extra);
		shadowOf(cm).setNetworkInfo(type, info);
		return info;
	}

	@Test
	public void networkStateFollowsWifiThenMobileExtraInfo() {
		setNetwork(ConnectivityManager.TYPE_WIFI, State.CONNECTING, null);
		// Wi-Fi that is only connecting already counts as Wi-Fi.
		assertEquals(Network.WIFI, NetworkUtilities.checkNetwork(context));
		setNetwork(ConnectivityManager.TYPE_WIFI, State.CONNECTED, null);
		assertEquals(Network.WIFI, NetworkUtilities.checkNetwork(context));

		setNetwork(ConnectivityManager.TYPE_WIFI, State.DISCONNECTED, null);
		// With Wi-Fi down, the mobile extra info picks the type: "cmwap" gives CMWAP and "cmnet"
		// gives CMNET.
		setNetwork(ConnectivityManager.TYPE_MOBILE, State.CONNECTED, "cmwap");
		assertEquals(Network.CMWAP, NetworkUtilities.checkNetwork(context));
		setNetwork(ConnectivityManager.TYPE_MOBILE, State.CONNECTED, "cmnet");
		assertEquals(Network.CMNET, NetworkUtilities.checkNetwork(context));
		// No Wi-Fi and no mobile radio at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With neither network present, the answer falls back to CMNET.
		assertEquals(Network.CMNET, NetworkUtilities.checkNetwork(context));

		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetworkUtilities.isNetworkConnected(context));
		shadowOf(cm).setActiveNetworkInfo(setNetwork(ConnectivityManager.TYPE_MOBILE, State.CONNECTING, null));
		// Any active network, even one still connecting, counts as connected; only a null active
		// network gives false.
		assertTrue(NetworkUtilities.isNetworkConnected(context));
	}

	@Test
	public void httpClientFetchesAndUsesTheProxyOnlyOnCmwap() throws Exception {
		final AtomicReference<URI> seen = new AtomicReference<URI>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen.set(exchange.getRequestURI());
			byte[] body = "hello".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		// android.net.Proxy's default host and port come from these properties, so the proxy
		// setting points at the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		try {
			setNetwork(ConnectivityManager.TYPE_WIFI, State.CONNECTED, null);
			DefaultHttpClient client = NetworkUtilities.createBetterHttpClient(0);
			assertNull(client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
			String body = EntityUtils.toString(client.execute(new HttpGet("http://127.0.0.1:" + port + "/a")).getEntity());
			assertEquals("hello", body);
			// On Wi-Fi no proxy is set, so the request line holds only the path.
			assertEquals("/a", seen.get().toString());

			setNetwork(ConnectivityManager.TYPE_WIFI, State.DISCONNECTED, null);
			setNetwork(ConnectivityManager.TYPE_MOBILE, State.CONNECTED, "cmwap");
			client = NetworkUtilities.createBetterHttpClient(0);
			// This host cannot be reached directly; the request arrives only through the proxy,
			// and a proxied request line carries the full URI, which is what seen holds.
			client.execute(new HttpGet("http://wap.example.invalid/b")).getEntity().consumeContent();
			assertEquals("http://wap.example.invalid/b", seen.get().toString());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void httpClientTimeoutsFollowTheNetworkUnlessGivenAndHttpsIsRegistered() {
		setNetwork(ConnectivityManager.TYPE_WIFI, State.CONNECTED, null);
		DefaultHttpClient client = NetworkUtilities.createBetterHttpClient(0);
		// Passing 0 leaves the timeouts to the network: 10000 ms for both on Wi-Fi and 30000 ms
		// off it, while 5000 is used as given for both.
		assertEquals(10000, HttpConnectionParams.getConnectionTimeout(client.getParams()));
		assertEquals(10000, HttpConnectionParams.getSoTimeout(client.getParams()));
		// The client's scheme registry has "https" on port 443.
		assertEquals(443, client.getConnectionManager().getSchemeRegistry().getScheme("https").getDefaultPort());

		client = NetworkUtilities.createBetterHttpClient(5000);
		assertEquals(5000, HttpConnectionParams.getConnectionTimeout(client.getParams()));
		assertEquals(5000, HttpConnectionParams.getSoTimeout(client.getParams()));

		setNetwork(ConnectivityManager.TYPE_WIFI, State.DISCONNECTED, null);
		client = NetworkUtilities.createBetterHttpClient(0);
		assertEquals(30000, HttpConnectionParams.getConnectionTimeout(client.getParams()));
		assertEquals(30000, HttpConnectionParams.getSoTimeout(client.getParams()));
	}

	private static void waitFor(WifiManager wm, boolean enabled) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, about two seconds in all, because the Wi-Fi change
		// may not show up at once.
		for (int i = 0; i < 100 && wm.isWifiEnabled() != enabled; i++) {
			Thread.sleep(20);
		}
		assertEquals(enabled, wm.isWifiEnabled());
	}

	@Test
	public void wifiToggleTurnsWifiOnThenOff() throws Exception {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		NetworkUtilities.changeWifiState(context, true);
		waitFor(wm, true);
		NetworkUtilities.changeWifiState(context, false);
		waitFor(wm, false);
	}

	@Test
	public void mobileDataToggleIsSilentWhereThePlatformLacksIt() {
		NetworkUtilities.setMobileDataEnabled(context, true);
		// Nothing is asserted; the test passes as long as neither call throws.
		NetworkUtilities.changeMobileState(context, false);
	}
}
