/*
 * Manual check that connects to a board at the given or default address and port, polls every 100
 * ms, and attaches a TestListener to /adc0 so replies from analog channel 0 reach it.
 */
package edu.stanford.hci.dtools.io.make.test;

import edu.stanford.hci.dtools.io.make.MakeControllerOSCPort;
import edu.stanford.hci.dtools.serial.test.TestListener;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TestMakeController {
	
	/**
	 * Arguments: the board's address and port, 192.168.0.200 and 10000 when not given. The board
	 * answers on local port 10000.
	 */
	public static void main(String[] args) throws SocketException {
		try {
			String boardAddress = args.length > 0 ? args[0] : "192.168.0.200";
			// A non-numeric second argument throws NumberFormatException, which the catch below
			// does not handle.
			int boardPort = args.length > 1 ? Integer.parseInt(args[1]) : 10000;
			MakeControllerOSCPort makePort = new MakeControllerOSCPort(10000,
					InetAddress.getByName(boardAddress), boardPort, 100);
			
			
			TestListener test = new TestListener();
			// main returns after this line; the non-daemon Timer thread keeps the process running.
			makePort.addListener("/adc0",test);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}
}
