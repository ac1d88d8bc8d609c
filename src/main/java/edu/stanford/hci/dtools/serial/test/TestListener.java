/*
 * Prints each incoming OSC message to standard output as its address, then every argument tagged
 * with its index, all on one line.
 */
package edu.stanford.hci.dtools.serial.test;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMessage;

import java.util.Date;

public class TestListener implements OSCListener {
	
	public void acceptMessage(Date time, OSCMessage message) {
		System.out.print("RCV OSC msg for " + message.getAddress() + ", args: ");
		for(int i=0;i<message.getArguments().length;i++){
			System.out.print("[" + i + ": " + message.getArguments()[i] + "] ");
		}
		System.out.println("");
	}
}
