package com.prirovio.language;

import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.internal.RemoteDebugObject;

import java.util.List;
import java.util.Map;

/**
 * A device with its debuggable pages, keyed by DevTools socket or device id.
 */
public class RemoteDebugObjectUI {

	private Mobile mobile;

	private Map<String, List<RemoteDebugObject>> remoteDebugObjects;

	public RemoteDebugObjectUI(Mobile mobile, Map<String, List<RemoteDebugObject>> remoteDebugObjects) {
		this.mobile = mobile;
		this.remoteDebugObjects = remoteDebugObjects;
	}
}
