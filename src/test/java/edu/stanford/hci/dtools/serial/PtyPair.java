/*
 * Starts socat linking two raw pseudo-terminals under target/, waits for both links, then opens
 * streams on the device end; close stops socat and waits for it to exit.
 */
package edu.stanford.hci.dtools.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** A pseudo-terminal pair made with socat: a port opens PORT, the test plays the device on the other end. */
class PtyPair implements AutoCloseable {

	// The serial library opens a pseudo-terminal only when this property names it.
	static final String PORT = new File("target/pty-port").getAbsolutePath();
	static {
		// This runs when the class is first used, which the tests do before opening any port.
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
	}

	final FileInputStream fromPort;
	final FileOutputStream toPort;
	private final Process socat;

	PtyPair() throws Exception {
		File device = new File("target/pty-device");
		socat = new ProcessBuilder("socat", "pty,rawer,link=" + PORT, "pty,rawer,link=" + device).inheritIO().start();
		// Polls every 20 ms with no time limit, so if socat never makes its links, the constructor
		// hangs.
		while (!device.exists() || !new File(PORT).exists()) {
			Thread.sleep(20);
		}
		fromPort = new FileInputStream(device);
		toPort = new FileOutputStream(device);
	}

	public void close() throws Exception {
		socat.destroy();
		socat.waitFor();
	}
}
