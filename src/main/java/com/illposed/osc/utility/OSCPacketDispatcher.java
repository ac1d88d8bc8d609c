/*
 * Keeps one ConcurrentHashMap from regex pattern to listener, which the registry methods edit
 * while dispatchPacket reads it. dispatchPacket unwraps bundles recursively and tests each
 * message's address against every key, so one message can reach several listeners. Iteration over
 * the map is weakly consistent, so a change made during a dispatch may or may not be seen by it.
 */
package com.illposed.osc.utility;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each OSC message to the listener whose address pattern (a Java regex) matches the
 * message's address; one listener per pattern. This class takes the place of the one in
 * javaosc-core 0.2, which can only add listeners, and its OSCPortIn uses this one too.
 */
public class OSCPacketDispatcher {

	// Listeners are added from the caller's thread while a port's own thread dispatches.
	private final Map<String, OSCListener> addressToListener = new ConcurrentHashMap<String, OSCListener>();

	public void addListener(String address, OSCListener listener) {
		// ConcurrentHashMap rejects null keys and values, so a null address or listener throws
		// NullPointerException. A repeated address replaces the earlier listener.
		addressToListener.put(address, listener);
	}

	public boolean removeListener(String address) {
		return addressToListener.remove(address) != null;
	}

	public OSCListener getListener(String address) {
		return addressToListener.get(address);
	}

	public boolean changeListenerAddress(String oldAddress, String newAddress) {
		// Returns false and leaves the map unchanged when oldAddress has no listener. A listener
		// already under newAddress is replaced.
		OSCListener listener = addressToListener.remove(oldAddress);
		if (listener == null) {
			return false;
		}
		addressToListener.put(newAddress, listener);
		return true;
	}

	public void removeAllListeners() {
		addressToListener.clear();
	}

	public void dispatchPacket(OSCPacket packet) {
		dispatchPacket(packet, null);
	}

	public void dispatchPacket(OSCPacket packet, Date time) {
		if (packet instanceof OSCBundle) {
			OSCBundle bundle = (OSCBundle) packet;
			for (OSCPacket inner : bundle.getPackets()) {
				// A nested bundle recurses with its own timestamp, so messages get the innermost
				// bundle's time. A bare message dispatched at top level gets null.
				dispatchPacket(inner, bundle.getTimestamp());
			}
		} else {
			OSCMessage message = (OSCMessage) packet;
			for (Map.Entry<String, OSCListener> entry : addressToListener.entrySet()) {
				// String.matches needs the whole address to match: "/sensor/.*" accepts
				// "/sensor/1" but not "/sensor".
				if (message.getAddress().matches(entry.getKey())) {
					entry.getValue().acceptMessage(time, message);
				}
			}
		}
	}
}
