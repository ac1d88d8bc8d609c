/*
 * Declares a listener registry for incoming OSC traffic: listeners keyed by address pattern, plus
 * close to shut down the source.
 */
package com.illposed.osc;

public interface OSCMarshalIn {

	public void addListener (String oscAddressPattern, OSCListener listener);
	public void removeAllListeners();
	public boolean removeListener(String oscAddressPattern);
	public OSCListener getListener(String oscAddressPattern);
	public boolean changeListenerAddress(String oldPattern, String newPattern);
	public void close();

}
