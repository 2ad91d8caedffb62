/*
 * A JNA mapping of native device functions, plus the structures they fill as out-parameters. A
 * handle that one call writes is read back and passed to later calls. AMDeviceStartService fills
 * an afc_connection, and its handle goes to AFCConnectionOpen or to the transfer and install
 * calls. AFCDirectoryOpen fills an afc_directory for AFCDirectoryRead and AFCDirectoryClose.
 * AFCFileRefOpen leaves a number in afc_file_ref._cnt, and that number is the long ref that the
 * file read, write and close calls take.
 */
package com.prirovio.launcher.core.iphone.jna.md;

import com.prirovio.launcher.core.iphone.jna.cf.CFDictionary;
import com.prirovio.launcher.core.iphone.jna.cf.CFString;
import com.prirovio.launcher.core.iphone.jna.cf.CFType;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * Apple's MobileDevice library: device notifications and sessions, installation, and AFC file
 * access. Functions return 0 on success unless said otherwise.
 */
public interface MDLibrary extends Library {

	/**
	 * JNA lays the fields out in this order, so it must match the native layout; reordering the
	 * fields would make device_id and product_id read the wrong bytes.
	 */
	@FieldOrder({ "unknown0", "device_id", "product_id" })
	class am_device extends Structure {
		// The array's fixed length of 16 sets the offset of the two int fields after it, so
		// changing the length moves them.
		public byte[] unknown0 = new byte[16];
		public int device_id;
		public int product_id;

		public static class ByReference extends am_device implements Structure.ByReference {

			public boolean isUSBConnection() {
				// Any other value, such as 2 for Wi-Fi, gives false; the call needs the library
				// from LibraryInstance to load.
				return LibraryInstance.getMDLibrary().AMDeviceGetInterfaceType(this) == 1;
			}
		}
	}

	@FieldOrder({ "handle" })
	class am_device_notification extends Structure {
		public Pointer handle;

		public static class ByReference extends am_device_notification implements Structure.ByReference {
		}
	}

	/** msg is 1 when the device connected, 2 or 3 when it went away. */
	@FieldOrder({ "dev", "msg" })
	class am_device_notification_callback_info extends Structure {
		// As a ByReference field, this holds a pointer that JNA follows to read the device
		// structure.
		public am_device.ByReference dev;
		public int msg;
	}

	@FieldOrder({ "handle" })
	class am_recovery_device extends Structure {
		public Pointer handle;
	}

	/** key receives the dictionary. */
	@FieldOrder({ "key" })
	class CFDictionaryRef extends Structure {
		public CFDictionary key;

		public static class ByReference extends CFDictionaryRef implements Structure.ByReference {
		}
	}

	/** handle receives the service or AFC connection. */
	@FieldOrder({ "handle" })
	class afc_connection extends Structure {
		public CFType handle;

		public static class ByReference extends afc_connection implements Structure.ByReference {
		}
	}

	@FieldOrder({ "handle" })
	class afc_directory extends Structure {
		public Pointer handle;

		public static class ByReference extends afc_directory implements Structure.ByReference {
		}
	}

	/** A name read from a directory or an AFC key/value list, ending with a zero byte. */
	@FieldOrder({ "paths" })
	class afc_directorys extends Structure {
		public byte[] paths = new byte[256];

		public static class ByReference extends afc_directorys implements Structure.ByReference {
		}
	}

	/** An open file, or the length of a read. */
	@FieldOrder({ "_cnt" })
	class afc_file_ref extends Structure {
		// A 64-bit field, matching the long ref parameters of the AFCFileRef calls.
		public long _cnt;

		public static class ByReference extends afc_file_ref implements Structure.ByReference {
		}
	}

	interface am_device_notification_callback extends Callback {
		/**
		 * Native code calls this through JNA, so the callback object must stay strongly referenced
		 * while subscribed; otherwise the garbage collector can free the stub that native code
		 * still calls.
		 */
		void invoke(am_device_notification_callback_info info, Pointer arg);
	}

	interface am_restore_device_notification_callback extends Callback {
		void invoke(am_recovery_device rdev);
	}

	interface install_callback extends Callback {
		void invoke(CFDictionary info, int arg);
	}

	interface transfer_callback extends Callback {
		void invoke(CFDictionary info, int arg);
	}

	/**
	 * The notification array is the out slot that receives the subscription handle.
	 */
	int AMDeviceNotificationSubscribe(am_device_notification_callback callback, int unused0, int unused1,
			int cookie, am_device_notification.ByReference[] notification);

	int AMDeviceConnect(am_device device);

	int AMDeviceIsPaired(am_device device);

	int AMDevicePair(am_device device);

	int AMDeviceValidatePairing(am_device device);

	int AMDeviceStartSession(am_device device);

	int AMDeviceDisconnect(am_device device);

	/** 1 for USB, 2 for Wi-Fi. */
	int AMDeviceGetInterfaceType(am_device device);

	/** Returns the value, or null. */
	CFType AMDeviceCopyValue(am_device device, CFString domain, CFString key);

	int AMDeviceLookupApplications(am_device device, int options, CFDictionaryRef.ByReference apps);

	/**
	 * On success, service.handle holds the connection to pass on as the CFType argument.
	 */
	int AMDeviceStartService(am_device device, CFString serviceName, afc_connection.ByReference service,
			int unknown);

	int AMDeviceTransferApplication(CFType service, CFString path, int options, transfer_callback callback,
			int cookie);

	int AMDeviceInstallApplication(CFType service, CFString path, CFDictionary options,
			install_callback callback, int cookie);

	int AMDeviceUninstallApplication(CFType service, CFString bundleId, CFDictionary options,
			install_callback callback, int cookie);

	/**
	 * connection[0] receives the AFC connection that the AFC calls below take.
	 */
	int AFCConnectionOpen(CFType service, int timeout, afc_connection.ByReference[] connection);

	/**
	 * JNA passes a byte[] as it is, without adding a terminator, so every path array here must end
	 * with a zero byte.
	 */
	int AFCDirectoryCreate(afc_connection connection, byte[] path);

	int AFCRemovePath(afc_connection connection, byte[] path);

	int AFCDirectoryOpen(afc_connection connection, byte[] path, afc_directory.ByReference[] dir);

	int AFCDirectoryRead(afc_connection connection, afc_directory dir, afc_directorys.ByReference[] entry);

	int AFCDirectoryClose(afc_connection connection, afc_directory dir);

	/**
	 * info[0] receives a dictionary for AFCKeyValueRead, which AFCKeyValueClose releases.
	 */
	int AFCFileInfoOpen(afc_connection connection, byte[] path, CFDictionary[] info);

	int AFCKeyValueRead(CFDictionary info, afc_directorys.ByReference[] key, afc_directorys.ByReference[] value);

	int AFCKeyValueClose(CFDictionary info);

	/**
	 * After success, ref._cnt is the file number that the read, write and close calls take as ref.
	 */
	int AFCFileRefOpen(afc_connection connection, byte[] path, long mode, afc_file_ref.ByReference ref);

	int AFCFileRefRead(afc_connection connection, long ref, byte[] buffer, afc_file_ref.ByReference length);

	/**
	 * length is the count of bytes of data to send.
	 */
	int AFCFileRefWrite(afc_connection connection, long ref, byte[] data, int length);

	int AFCFileRefClose(afc_connection connection, long ref);
}
