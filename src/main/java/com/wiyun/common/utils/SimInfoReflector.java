/*
 * Finds SIM-related methods on system binder services by reflection, so the subscriber ID, ICC
 * serial, line number and SMS sending can each be addressed by SIM slot. initialize probes for a
 * second phone service to set the SIM count. Each init* method then picks either one method that
 * takes a slot argument, or a pair of slot-less methods: one for slot 0 and a fallback for the
 * other slots. The getters and sendTextMessage2 call whichever was chosen, and use
 * TelephonyManager or SmsManager when nothing was found or a reflective call throws. initialize
 * must run first; before it, every getter takes that path and getSimCount reports one SIM.
 */
package com.wiyun.common.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.wiyun.common.WiCommon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SimInfoReflector {
	/**
	 * Created eagerly when the class loads. The private constructor leaves getInstance as the only
	 * way in, so every caller shares the methods found by initialize.
	 */
	static SimInfoReflector instance = new SimInfoReflector();

	private SimInfoReflector() {
	}

	/**
	 * Each feature keeps a primary method and a fallback. The fallback is set only when the
	 * primary takes no slot argument, and then it serves every slot other than 0.
	 */
	ReflectedMethod iccSerialFallback;
	ReflectedMethod iccSerialMethod;
	ReflectedMethod line1NumberFallback;
	ReflectedMethod line1NumberMethod;
	private boolean multiSim;
	ReflectedMethod smsSendFallback;
	ReflectedMethod smsSendMethod;
	ReflectedMethod subscriberIdFallback;
	ReflectedMethod subscriberIdMethod;

	/**
	 * @param service
	 *            the service to find in ServiceManager
	 * @param name
	 *            the method to find
	 * @param fixedArgSize
	 *            arg size without sim id
	 */
	private ReflectedMethod findServiceMethod(String service, String name,
			int fixedArgSize) {
		return findMethod(service, name, fixedArgSize, true, false);
	}

	/**
	 * With withSimIdArg, names match ignoring case, or by prefix when nameContain is true. A match
	 * with fixedArgSize + 1 parameters returns at once: with the slot last if that last parameter
	 * is int, otherwise with the slot first if the first parameter is int. When fixedArgSize is 0
	 * both checks read the same parameter, so the first one wins. A match with exactly
	 * fixedArgSize parameters is kept only as a guess without slotFound set; the first guess stays
	 * until a slotted match returns.
	 */
	private ReflectedMethod findMethod(String service, String name,
			int fixedArgSize, boolean withSimIdArg, boolean nameContain) {

		// try using service manager
		try {
			Object serviceProxy = getServiceProxy(service);
			if (serviceProxy == null)
				return null;

			ReflectedMethod alternative = null;
			for (Method method : serviceProxy.getClass().getMethods()) {
				if (withSimIdArg) {
					if (nameContain ? method.getName().startsWith(name) : method
							.getName().equalsIgnoreCase(name)) {
						if (method.getParameterTypes().length == fixedArgSize + 1) {
							// need double check the sim id argument
							if (method.getParameterTypes()[fixedArgSize]
									.equals(int.class)) {
								// guessed
								alternative = new ReflectedMethod(serviceProxy, method);
								alternative.slotFound = true;
								alternative.slotAfterArgs = true;
							} else if (method.getParameterTypes()[0].equals(int.class)) {
								alternative = new ReflectedMethod(serviceProxy, method);
								alternative.slotFound = true;
								alternative.slotAfterArgs = false;
							}

							if (alternative != null && alternative.slotFound) {
								// found without question
								return alternative;
							}
						} else if (method.getParameterTypes().length == fixedArgSize) {
							// just give a guess
							if (alternative == null) {
								alternative = new ReflectedMethod(serviceProxy, method);
							}
							continue;
						}
					}
				} else {
					// Without withSimIdArg, the first method whose name matches ignoring case and
					// that has exactly fixedArgSize parameters is taken. Neither slot flag is set
					// on it here.
					if (method.getName().equalsIgnoreCase(name)
							&& method.getParameterTypes().length == fixedArgSize) {
						alternative = new ReflectedMethod(serviceProxy, method);
						break;
					}
				}
			}
			return alternative;
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		}
		return null;
	}

	public static SimInfoReflector getInstance() {
		return instance;
	}

	/**
	 * Gets the raw binder through the hidden ServiceManager.getService. It then relies on the AIDL
	 * convention that the interface descriptor names a class with a nested Stub, whose asInterface
	 * wraps the binder in a callable proxy. A missing service, any listed reflective failure, or a
	 * RemoteException while reading the descriptor yields null.
	 */
	private Object getServiceProxy(String service) {
		try {
			Method method = Class.forName("android.os.ServiceManager")
					.getDeclaredMethod("getService", String.class);
			method.setAccessible(true);
			IBinder binder = (IBinder) method.invoke(null, service);
			if (binder != null) {
				method = Class.forName(binder.getInterfaceDescriptor() + "$Stub")
						.getDeclaredMethod("asInterface", IBinder.class);
				method.setAccessible(true);
				return method.invoke(null, binder);
			}
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (RemoteException e) {
		}
		return null;
	}

	/**
	 * Reads the property through the hidden SystemProperties.get(String); any Throwable gives
	 * null.
	 */
	private String getSystemProperty(String propertyName) {
		String value = null;
		try {
			Method method = Class.forName("android.os.SystemProperties")
					.getDeclaredMethod("get", new Class[] { String.class });
			method.setAccessible(true);
			value = (String) method.invoke(null, new Object[] { propertyName });
		} catch (Throwable e) {

		}
		return value;
	}

	/**
	 * The candidates for the second SIM are tried in a fixed order, and the first non-null one
	 * wins. If the primary service has only a slot-less method and no second one is found, neither
	 * field is set, and getSubscriberId then uses querySubscriberId for every slot.
	 */
	private void initSubscriberId() {
		// try multi sim ways first
		ReflectedMethod firstSim = findServiceMethod("iphonesubinfo", "getSubscriberId", 0);
		if (firstSim != null) {
			if (firstSim.slotFound) {
				// Class 1: found, has a slot arg
				subscriberIdMethod = firstSim;
				subscriberIdFallback = null;
			} else {
				// Class 2: found, but no slot arg
				// try to find implicit slot api (means only getSubscriberId()
				// is provided)
				ReflectedMethod secondSim = findServiceMethod(
						"iphonesubinfo_msim", "getSubscriberId", 0);
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo2",
							"getSubscriberId", 0);
				}
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo1",
							"getSubscriberId", 0);
				}
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo",
							"getSubscriberIdOnSubscription", 0);
				}
				if (secondSim == null) {
					secondSim = findMethod("iphonesubinfo", "getSubscriberId",
							0, true, true);
				}
				if (secondSim != null) {
					if (secondSim.slotFound) {
						// Class 3, found with slot arg
						subscriberIdMethod = secondSim;
						subscriberIdFallback = null;
					} else {
						// Class 4, found with no slot arg for both
						// first sim only covers slot 0
						subscriberIdMethod = firstSim;
						subscriberIdFallback = secondSim;
					}
				}
			}
		}
	}

	/**
	 * Runs the same search as initSubscriberId, for getIccSerialNumber and its variants.
	 */
	private void initIccSerialNumber() {
		// try multi sim ways first
		ReflectedMethod firstSim = findServiceMethod("iphonesubinfo", "getIccSerialNumber", 0);
		if (firstSim != null) {
			if (firstSim.slotFound) {
				// Class 1: found, has a slot arg
				iccSerialMethod = firstSim;
				iccSerialFallback = null;
			} else {
				// Class 2: found, but no slot arg
				// try to find implicit slot api (means only getIccSerialNumber()
				// is provided)
				ReflectedMethod secondSim = findServiceMethod(
						"iphonesubinfo_msim", "getIccSerialNumber", 0);
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo2",
							"getIccSerialNumber", 0);
				}
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo1",
							"getIccSerialNumber", 0);
				}
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo",
							"getIccSerialNumberOnSubscription", 0);
				}
				if (secondSim == null) {
					secondSim = findMethod("iphonesubinfo",
							"getIccSerialNumber", 0, true, true);
				}
				if (secondSim != null) {
					if (secondSim.slotFound) {
						// Class 3, found with slot arg
						iccSerialMethod = secondSim;
						iccSerialFallback = null;
					} else {
						// Class 4, found with no slot arg
						// first sim only covers slot 0
						iccSerialMethod = firstSim;
						iccSerialFallback = secondSim;
					}
				}
			}
		}
	}

	/**
	 * Runs the same search as initSubscriberId, for getLine1Number and its variants.
	 */
	private void initLine1Number() {
		// try multi sim ways first
		ReflectedMethod firstSim = findServiceMethod("iphonesubinfo", "getLine1Number", 0);
		if (firstSim != null) {
			if (firstSim.slotFound) {
				// Class 1: found, has a slot arg
				line1NumberMethod = firstSim;
				line1NumberFallback = null;
			} else {
				// Class 2: found, but no slot arg
				// try to find implicit slot api (means only getLine1Number()
				// is provided)
				ReflectedMethod secondSim = findServiceMethod(
						"iphonesubinfo_msim", "getLine1Number", 0);
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo2",
							"getLine1Number", 0);
				}
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo1",
							"getLine1Number", 0);
				}
				if (secondSim == null) {
					secondSim = findServiceMethod("iphonesubinfo",
							"getLine1NumberOnSubscription", 0);
				}
				if (secondSim == null) {
					secondSim = findMethod("iphonesubinfo", "getLine1Number", 0,
							true, true);
				}
				if (secondSim != null) {
					if (secondSim.slotFound) {
						// Class 3, found with slot arg
						line1NumberMethod = secondSim;
						line1NumberFallback = null;
					} else {
						// Class 4, found with no slot arg
						// first sim only covers slot 0
						line1NumberMethod = firstSim;
						line1NumberFallback = secondSim;
					}
				}
			}
		}
	}

	/**
	 * Runs the same search for sendText, with five fixed arguments to match the five values
	 * sendTextMessage2 passes besides the slot.
	 */
	private void initSmsSender() {
		// try multi sim ways first
		ReflectedMethod firstSim = findServiceMethod("isms", "sendText", 5);
		if (firstSim != null) {
			if (firstSim.slotFound) {
				smsSendMethod = firstSim;
				smsSendFallback = null;
			} else {
				ReflectedMethod secondSim = findServiceMethod("isms_msim",
						"sendText", 5);
				if (secondSim == null) {
					secondSim = findServiceMethod("isms2", "sendText", 5);
				}
				if (secondSim == null) {
					secondSim = findServiceMethod("isms1", "sendText", 5);
				}
				if (secondSim == null) {
					secondSim = findServiceMethod("isms",
							"sendTextOnSubscription", 5);
				}
				if (secondSim == null) {
					secondSim = findMethod("isms", "sendText", 5, true, true);
				}
				if (secondSim != null) {
					if (secondSim.slotFound) {
						// Class 3, found with slot arg
						smsSendMethod = secondSim;
						smsSendFallback = null;
					} else {
						// Class 4, found with no slot arg
						// first sim only covers slot 0
						smsSendMethod = firstSim;
						smsSendFallback = secondSim;
					}
				}
			}
		}
	}

	/**
	 * A slotted method gets the slot directly. With slot-less methods, slot 0 uses the primary,
	 * any other slot uses the fallback, and the result is null when there is no fallback. When no
	 * method was found, or any call throws, querySubscriberId runs instead, and it ignores the
	 * slot.
	 */
	public String getSubscriberId(int simslot) {
		String subscriberId;
		try {
			if (subscriberIdMethod != null) {
				if (subscriberIdMethod.slotFound) {
					subscriberId = (String) subscriberIdMethod
							.invoke(simslot);
				} else {
					if (simslot == 0) {
						subscriberId = (String) subscriberIdMethod.invoke();
					} else if (subscriberIdFallback != null) {
						subscriberId = (String) subscriberIdFallback.invoke();
					} else {
						subscriberId = null;
					}
				}
			} else {
				subscriberId = querySubscriberId();
			}
		} catch (Exception e) {
			subscriberId = querySubscriberId();
		}
		return subscriberId;
	}

	/**
	 * Passes the same PendingIntent as both the fourth and fifth argument and null as the second.
	 * slotAfterArgs decides whether simslot goes last or first. For a nonzero slot with slot-less
	 * methods and no fallback, nothing is sent and no error is raised. When no method was found,
	 * or any call throws, the message goes through SmsManager and the slot is ignored.
	 */
	public void sendTextMessage2(int simslot, String phoneNumber, String text,
			PendingIntent sentIntent) {
		try {
			if (smsSendMethod != null) {
				if (smsSendMethod.slotFound) {
					if (smsSendMethod.slotAfterArgs) {
						smsSendMethod.invoke(phoneNumber, null, text,
								sentIntent, sentIntent, simslot);
					} else {
						smsSendMethod.invoke(simslot, phoneNumber, null, text,
								sentIntent, sentIntent);
					}
				} else {
					if (simslot == 0) {
						smsSendMethod.invoke(phoneNumber, null, text,
								sentIntent, sentIntent);
					} else if (smsSendFallback != null) {
						smsSendFallback.invoke(phoneNumber, null, text,
								sentIntent, sentIntent);
					}
				}
			} else {
				sendTextMessageFallback(phoneNumber, text, sentIntent);
			}
		} catch (Exception e) {
			sendTextMessageFallback(phoneNumber, text, sentIntent);
		}
	}

	/**
	 * Uses the default SmsManager and passes no delivery intent.
	 */
	protected void sendTextMessageFallback(String phoneNumber, String text,
			PendingIntent sentIntent) {
		SmsManager.getDefault().sendTextMessage(phoneNumber, null, text,
				sentIntent, null);
	}

	/**
	 * Dispatches by slot as getSubscriberId does, and uses queryIccSerialNumber on the fallback
	 * path.
	 */
	public String getIccSerialNumber(int simslot) {
		String serialnumber;
		try {
			if (iccSerialMethod != null) {
				if (iccSerialMethod.slotFound) {
					serialnumber = (String) iccSerialMethod.invoke(simslot);
				} else {
					if (simslot == 0) {
						serialnumber = (String) iccSerialMethod.invoke();
					} else if (iccSerialFallback != null) {
						serialnumber = (String) iccSerialFallback.invoke();
					} else {
						serialnumber = null;
					}
				}
			} else {
				serialnumber = queryIccSerialNumber();
			}
		} catch (Exception e) {
			serialnumber = queryIccSerialNumber();
		}
		return serialnumber;
	}

	/**
	 * A service named phone2, phone1 or phone_msim marks the device as multi-SIM. Failing that, a
	 * prefix match for getSubscriberId with a slot argument is invoked for slot 0, and only a call
	 * that does not throw sets multiSim. The init* methods then run whatever the outcome.
	 */
	public void initialize() {
		Object serviceProxy = getServiceProxy("phone2");
		if (serviceProxy == null) {
			serviceProxy = getServiceProxy("phone1");
		}
		if (serviceProxy == null) {
			serviceProxy = getServiceProxy("phone_msim");
		}

		if (serviceProxy != null) {
			multiSim = true;
		} else {
			ReflectedMethod firstSim = findMethod("iphonesubinfo",
					"getSubscriberId", 0, true, true);
			if (firstSim != null && firstSim.slotFound) {
				try {
					// Class 1: found, has a slot arg
					firstSim.invoke(0);
					multiSim = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		initSubscriberId();
		initSmsSender();
		initLine1Number();
		initIccSerialNumber();
	}

	/**
	 * Reports only one or two SIMs, and stays at 1 until initialize sets multiSim.
	 */
	public int getSimCount() {
		return multiSim ? 2 : 1;
	}

	/**
	 * Dispatches by slot as getSubscriberId does, and uses queryLine1Number on the fallback path.
	 */
	public String getLine1Number(int simslot) {
		String number;
		try {
			if (line1NumberMethod != null) {
				if (line1NumberMethod.slotFound) {
					number = (String) line1NumberMethod.invoke(simslot);
				} else {
					if (simslot == 0) {
						number = (String) line1NumberMethod.invoke();
					} else if (line1NumberFallback != null) {
						number = (String) line1NumberFallback.invoke();
					} else {
						number = null;
					}
				}
			} else {
				number = queryLine1Number();
			}
		} catch (Exception e) {
			number = queryLine1Number();
		}
		return number;
	}

	/**
	 * Tries TelephonyManager first. If that gives null or empty, it calls a slot-less
	 * getSubscriberId on the iphonesubinfo service and reads the result through getValue.
	 */
	protected String querySubscriberId() {
		TelephonyManager manager = (TelephonyManager) WiCommon.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = manager != null ? manager.getSubscriberId()
				: null;
		if (TextUtils.isEmpty(subscriberId)) {
			ReflectedMethod method = findMethod("iphonesubinfo",
					"getSubscriberId", 0, false, false);
			if (method != null) {
				subscriberId = (String) method.getValue();
			}
		}
		return subscriberId;
	}

	/**
	 * Tries gsm.sim.state_1 for slot 0 and gsm.sim.state_2 for slot 1, reading the first
	 * comma-separated field of each, then the combined gsm.sim.state. With no usable property the
	 * result stays true. For example, slot 1 with an empty gsm.sim.state_2 and gsm.sim.state
	 * "READY,ABSENT" reads arrays[1], "ABSENT", and gives false. With a single combined value,
	 * slot 1 stays true.
	 */
	public boolean isSimReady(int simslot) {
		boolean result = true;

		String simState = getSystemProperty("gsm.sim.state_1");
		if (TextUtils.isEmpty(simState) || simslot != 0) {
			simState = getSystemProperty("gsm.sim.state_2");
			if (TextUtils.isEmpty(simState) || simslot != 1) {
				simState = getSystemProperty("gsm.sim.state");
				if (!TextUtils.isEmpty(simState)) {
					final String[] arrays = simState.split(",");
					if (arrays.length == 2) {
						result = arrays[simslot].equals("READY");
					} else {
						if (simslot == 0) {
							result = arrays[simslot].equals("READY");
						}
					}
				}
			} else {
				result = simState.split(",")[0].equals("READY");
			}
		} else {
			result = simState.split(",")[0].equals("READY");
		}
		return result;
	}

	/**
	 * Uses the same two-step lookup as querySubscriberId, for the SIM serial number.
	 */
	protected String queryIccSerialNumber() {
		TelephonyManager manager = (TelephonyManager) WiCommon.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String serialNumber = manager != null ? manager.getSimSerialNumber()
				: null;
		if (TextUtils.isEmpty(serialNumber)) {
			ReflectedMethod method = findMethod("iphonesubinfo",
					"getIccSerialNumber", 0, false, false);
			if (method != null) {
				serialNumber = (String) method.getValue();
			}
		}
		return serialNumber;
	}

	protected String queryLine1Number() {
		TelephonyManager manager = (TelephonyManager) WiCommon.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String number = manager != null ? manager.getLine1Number() : null;
		if (TextUtils.isEmpty(number)) {
			ReflectedMethod method = findMethod("iphonesubinfo",
					"getLine1Number", 0, false, false);
			if (method != null) {
				number = (String) method.getValue();
			}
		}
		return number;
	}

}
