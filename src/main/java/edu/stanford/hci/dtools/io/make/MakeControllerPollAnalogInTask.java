package edu.stanford.hci.dtools.io.make;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

import java.io.IOException;
import java.util.TimerTask;

public class MakeControllerPollAnalogInTask extends TimerTask {

	final OSCPortOut out;
	final OSCMessage msg;

	public MakeControllerPollAnalogInTask(OSCPortOut out) {
		this.out = out;
		// Wildcard request for every analog input, built once and resent on each timer run.
		msg = new OSCMessage("/analogin/*/value");
	}

	public void run() {
		try {
			out.send(msg);
		} catch (IOException e) {
			System.err.println("Caught IO Exception while trying to poll Make Controller.");
			e.printStackTrace();
		}
	}

}
