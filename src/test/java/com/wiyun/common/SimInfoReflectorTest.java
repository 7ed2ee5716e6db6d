/*
 * Checks how the SIM getters in NetworkUtilities choose their source after WiCommon.initialize:
 * TelephonyManager when no phone service is registered, a slot-taking "iphonesubinfo" for both
 * slots, a second "iphonesubinfo2" for slot 1, system properties for readiness, and "isms" or
 * SmsManager for texts. Each test registers its binder services with ShadowServiceManager before
 * calling initialize, because initialize runs the SIM search. setUp swaps in a new
 * SimInfoReflector and removeServices unregisters the services, so every test starts with no
 * cached methods and no services.
 */
package com.wiyun.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.wiyun.common.utils.NetworkUtilities;
import com.wiyun.common.utils.SimInfoReflector;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/*
 * Stand-in phone services. They are kept out of the library's package, so that, as on a phone,
 * their proxies' methods are reached only through setAccessible.
 */

/** A phone service with no slot argument, as on "iphonesubinfo" and "iphonesubinfo2". */
interface ISubInfo extends IInterface {
	String getSubscriberId();

	class Stub {
		/**
		 * Hands back the object registered for this binder under the interface's canonical name,
		 * so the proxy is the anonymous implementation given to addBinderService.
		 */
		static IInterface asInterface(IBinder binder) {
			return binder.queryLocalInterface(ISubInfo.class.getCanonicalName());
		}
	}
}

/** Phone and SMS services that take the slot last. */
interface ISlotService extends IInterface {
	String getSubscriberId(int slot);

	/**
	 * The slot is the last parameter, after all the message arguments.
	 */
	void sendText(String destination, String scAddress, String text, PendingIntent sent, PendingIntent delivered, int slot);

	class Stub {
		static IInterface asInterface(IBinder binder) {
			return binder.queryLocalInterface(ISlotService.class.getCanonicalName());
		}
	}
}

@RunWith(RobolectricTestRunner.class)
public class SimInfoReflectorTest {
	private Application app;
	/**
	 * Holds destination, text and slot, in that order, from the last sendText call; it is filled
	 * only when a text is routed through the "isms" service.
	 */
	private final String[] sent = new String[3];

	@Before
	public void setUp() {
		// One static instance: start each test from a fresh one, so no test sees another's methods.
		ReflectionHelpers.setStaticField(SimInfoReflector.class, "instance",
				ReflectionHelpers.callConstructor(SimInfoReflector.class));
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void removeServices() {
		// Robolectric keeps added binder services from test to test.
		Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
		// Without this, a later test's initialize would find this test's services and take a
		// different path.
		services.keySet().removeAll(Arrays.asList("iphonesubinfo", "iphonesubinfo2", "isms"));
	}

	private ISubInfo subInfo(final String imsi) {
		return new ISubInfo() {
			public String getSubscriberId() {
				return imsi;
			}

			public IBinder asBinder() {
				return null;
			}
		};
	}

	private ISlotService slotService() {
		return new ISlotService() {
			public String getSubscriberId(int slot) {
				// The result ends in the slot it was given: slot 0 gives "460001230" and slot 1
				// gives "460001231", so the assertions show which slot number reached the service.
				return "46000123" + slot;
			}

			public void sendText(String destination, String scAddress, String text, PendingIntent s,
					PendingIntent d, int slot) {
				sent[0] = destination;
				sent[1] = text;
				sent[2] = String.valueOf(slot);
			}

			public IBinder asBinder() {
				return null;
			}
		};
	}

	@Test
	public void defaultSimIsAnsweredByTelephonyManager() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setSimSerialNumber("8986001");
		shadowOf(tm).setLine1Number("13800138000");
		// No binder service is registered here, so the answers below come from TelephonyManager
		// and one SIM is reported.
		WiCommon.initialize(app);

		assertEquals(1, NetworkUtilities.getNumberOfSims());
		assertEquals("460001234567890", NetworkUtilities.getSubscriberId(0));
		assertEquals("8986001", NetworkUtilities.getIccid(0));
		assertEquals("13800138000", NetworkUtilities.getLineNumber(0));
		// The operator code is the first five characters of the subscriber id: "460001234567890"
		// gives "46000". An id of only "46000" gives "", and because that change was made after
		// initialize, the getter reads TelephonyManager again on each call.
		assertEquals("46000", NetworkUtilities.getOpeartorCode(0));
		shadowOf(tm).setSubscriberId("46000");
		assertEquals("", NetworkUtilities.getOpeartorCode(0));
	}

	@Test
	public void slotTakingServiceAnswersEachSlot() {
		ShadowServiceManager.addBinderService("iphonesubinfo", ISlotService.class, slotService());
		WiCommon.initialize(app);

		// One slot-taking service is enough for two SIMs to be reported.
		assertEquals(2, NetworkUtilities.getNumberOfSims());
		assertEquals("460001230", NetworkUtilities.getSubscriberId(0));
		assertEquals("460001231", NetworkUtilities.getSubscriberId(1));
	}

	@Test
	public void secondServiceAnswersSecondSlot() {
		ShadowServiceManager.addBinderService("iphonesubinfo", ISubInfo.class, subInfo("first"));
		ShadowServiceManager.addBinderService("iphonesubinfo2", ISubInfo.class, subInfo("second"));
		WiCommon.initialize(app);

		assertEquals("first", NetworkUtilities.getSubscriberId(0));
		assertEquals("second", NetworkUtilities.getSubscriberId(1));
	}

	@Test
	public void simReadinessReadsSlotPropertiesThenTheCommaList() {
		WiCommon.initialize(app);
		// With no "gsm.sim.state" properties set, both slots read as ready.
		assertTrue(NetworkUtilities.isSimReady(0));
		assertTrue(NetworkUtilities.isSimReady(1));

		// In the comma list, the entry at the slot's index decides that slot: "ABSENT" for 0 and
		// "READY" for 1.
		ShadowSystemProperties.override("gsm.sim.state", "ABSENT,READY");
		assertFalse(NetworkUtilities.isSimReady(0));
		assertTrue(NetworkUtilities.isSimReady(1));

		// The per-slot properties, "_1" for slot 0 and "_2" for slot 1, win over the comma list,
		// which still says the opposite.
		ShadowSystemProperties.override("gsm.sim.state_1", "READY");
		ShadowSystemProperties.override("gsm.sim.state_2", "ABSENT");
		assertTrue(NetworkUtilities.isSimReady(0));
		assertFalse(NetworkUtilities.isSimReady(1));
	}

	@Test
	public void smsGoesToSmsManagerWithoutAnIsmsService() {
		WiCommon.initialize(app);
		// With no "isms" service found, the text goes through SmsManager, whose shadow records its
		// parameters.
		NetworkUtilities.sendTextMessage(0, "10086", "hello", null);

		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void smsGoesToTheIsmsServiceWithItsSlot() {
		ShadowServiceManager.addBinderService("isms", ISlotService.class, slotService());
		WiCommon.initialize(app);
		// Slot 1 reaches the service as its last argument, so sent[2] is "1".
		NetworkUtilities.sendTextMessage(1, "10086", "hello", null);

		assertEquals("10086", sent[0]);
		assertEquals("hello", sent[1]);
		assertEquals("1", sent[2]);
	}
}
