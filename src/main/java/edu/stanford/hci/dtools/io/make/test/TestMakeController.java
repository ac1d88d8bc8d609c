package edu.stanford.hci.dtools.io.make.test;

import edu.stanford.hci.dtools.io.make.MakeControllerOSCPort;
import edu.stanford.hci.dtools.serial.test.TestListener;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TestMakeController {
	
	public static void main(String[] args) {
		try {
			MakeControllerOSCPort makePort = new MakeControllerOSCPort(10000,
					InetAddress.getByName("192.168.0.200"), 10000, 100);
			
			
			TestListener test = new TestListener();
			// Readings arrive as "/adc0" after the port renames "/analogin/0/value"; the
			// non-daemon poll timer keeps the program running after main returns.
			makePort.addListener("/adc0",test);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}
}
