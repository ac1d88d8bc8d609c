package edu.stanford.hci.dtools.io.make;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMarshalIn;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;
import com.illposed.osc.OSCPortOut;
import com.illposed.osc.utility.OSCPacketDispatcher;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.Timer;

public class MakeControllerOSCPort implements OSCMarshalIn, OSCListener {

	private OSCPortIn in;
	private OSCPortOut out;
	private OSCPacketDispatcher dispatch;

	private MakeControllerPollAnalogInTask pollTask;
	private Timer timer;

	public MakeControllerOSCPort(int localInNetworkPort, InetAddress remoteOutNetworkAddress, int remoteOutNetworkPort, int pollPeriodInMs) throws SocketException {
		try {
			dispatch = new OSCPacketDispatcher();
			
			in = new OSCPortIn(localInNetworkPort);
			in.addListener("/analogin/.*/value",this);
			in.startListening();
			
			out = new OSCPortOut(remoteOutNetworkAddress, remoteOutNetworkPort);

			pollTask = new MakeControllerPollAnalogInTask(out);
			timer = new Timer();
			// The first poll runs 5 ms after scheduling and then every pollPeriodInMs; the Timer
			// thread keeps polling until close cancels it.
			timer.scheduleAtFixedRate(pollTask,5,pollPeriodInMs);
			
		} catch (SocketException e) {
			System.err.println("Caught Socket Exception while trying to connect to Make Controller.");
			// Rethrown after logging so the caller still sees the failure.
			throw e;
		}
	}
	
	
	public void addListener(String address, OSCListener listener) {
		dispatch.addListener(address,listener);
	}

	public boolean changeListenerAddress(String oldAddress, String newAddress) {
		return dispatch.changeListenerAddress(oldAddress, newAddress);
	}

	public void close() {
		timer.cancel();
		in.stopListening();
		in.close();
		out.close();
	}

	public OSCListener getListener(String address) {
		return dispatch.getListener(address);
	}

	public void removeAllListeners() {
		dispatch.removeAllListeners();
	}

	public boolean removeListener(String anAddress) {
		return dispatch.removeListener(anAddress);
	}

	public void acceptMessage(Date time, OSCMessage message) {
		// matches requires the whole address to fit the pattern, the same one registered with the
		// inbound port.
		if (message.getAddress().matches("/analogin/.*/value")) {
			// Takes the one character at index 10, right after "/analogin/", so /analogin/3/value
			// becomes /adc3; a channel 12 would give /adc1.
			String num = message.getAddress().substring(10,11);
			message.setAddress("/adc"+num);
			dispatch.dispatchPacket(message);
		}
	}

	
}
