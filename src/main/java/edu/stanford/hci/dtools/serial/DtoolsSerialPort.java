/*
 * Subclasses implement initParser and serialEvent. openCommPort configures the port, hands its
 * streams to the parser and only then subscribes this object to data events, and close undoes
 * that. close dereferences both serialPort and readThread, so openCommPort must have succeeded and
 * readThread must have been set first. This class never assigns readThread itself.
 */
package edu.stanford.hci.dtools.serial;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMarshalIn;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;
import com.illposed.osc.utility.OSCPacketDispatcher;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the serial inputs: opens the port, takes its streams and passes its data-available
 * events to the subclass's serialEvent, which parses bytes into OSC messages for the dispatcher.
 * The read thread only keeps the program alive until close().
 */
public abstract class DtoolsSerialPort implements OSCMarshalIn, SerialPortEventListener, Runnable {

	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected Thread readThread;
	protected OSCPacketDispatcher dispatcher = new OSCPacketDispatcher();
	protected OSCByteArrayToJavaConverter converter = new OSCByteArrayToJavaConverter();

	private SerialPort serialPort;

	abstract void initParser();

	/**
	 * dataBits, stopBits and parity take the values of gnu.io.SerialPort's constants, for
	 * example 8, 1 and 0 for 8N1.
	 */
	protected boolean openCommPort(String port, int baud, int dataBits, int stopBits, int parity) {
		try {
			// The owner name is the runtime class name. open waits up to 2000 ms for a port held
			// by another owner before throwing.
			serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(port).open(getClass().getName(), 2000);
			serialPort.setSerialPortParams(baud, dataBits, stopBits, parity);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			// The streams are set before initParser, and events are enabled after it, so the
			// parser is ready before serialEvent can first run.
			initParser();
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
			return true;
		} catch (Exception e) {
			// Any failure, such as an unknown port, a port in use or unsupported parameters, is
			// printed and returned as false. Fields after the failing step stay unset.
			System.err.println("Could not open serial port " + port + ": " + e);
			return false;
		}
	}

	public void run() {
		try {
			// Sleeping Long.MAX_VALUE ms lasts in effect forever, so the thread lives until close
			// interrupts it.
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
			// close() ends the read thread
		}
	}

	public void addListener(String address, OSCListener listener) {
		dispatcher.addListener(address, listener);
	}

	public boolean changeListenerAddress(String oldAddress, String newAddress) {
		return dispatcher.changeListenerAddress(oldAddress, newAddress);
	}

	public OSCListener getListener(String address) {
		return dispatcher.getListener(address);
	}

	public void removeAllListeners() {
		dispatcher.removeAllListeners();
	}

	public boolean removeListener(String address) {
		return dispatcher.removeListener(address);
	}

	public void close() {
		// The listener is detached before the port closes, so no further data event reaches
		// serialEvent.
		serialPort.removeEventListener();
		serialPort.close();
		readThread.interrupt();
	}
}
