/*
 * Tests WiTiltSerialPort through a socat pseudo-terminal. A catch-all listener queues every
 * message, and the test checks both the bytes the port writes to the device and the readings it
 * dispatches, in order.
 */
package edu.stanford.hci.dtools.serial;

import static org.junit.Assert.*;

import com.illposed.osc.OSCMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WiTiltSerialPortTest {

	private final BlockingQueue<OSCMessage> received = new LinkedBlockingQueue<OSCMessage>();
	private PtyPair pty;
	private WiTiltSerialPort port;

	@Before
	public void open() throws Exception {
		pty = new PtyPair();
		port = new WiTiltSerialPort(PtyPair.PORT);
		port.addListener("/.*", (time, message) -> received.add(message));
	}

	@After
	public void close() throws Exception {
		port.close();
		pty.close();
	}

	private void expect(String address, int value) throws InterruptedException {
		OSCMessage message = received.poll(5, TimeUnit.SECONDS);
		assertNotNull("no " + address, message);
		assertEquals(address, message.getAddress());
		assertEquals(value, message.getArguments()[0]);
	}

	private void expectInitSequence() throws Exception {
		assertEquals('1', pty.fromPort.read());
		assertEquals('S', pty.fromPort.read());
	}

	@Test
	public void initThenFrameGivesSignedReadings() throws Exception {
		port.initWiTilt();
		expectInitSequence();
		// two unused bytes, then x = 300, y = -256, z = -1, then the end byte
		pty.toPort.write(new byte[] {'#', '@', 0, 0, 0x01, 0x2c, (byte) 0xff, 0x00, (byte) 0xff, (byte) 0xff, 0});
		expect("/adc0", 300);
		expect("/adc1", -256);
		expect("/adc2", -1);
		// A fourth message, /adc3, must carry x's value again.
		expect("/adc3", 300);
	}

	@Test
	public void twoResetCharactersReinitializeTheDevice() throws Exception {
		// Two 224 bytes must produce /reset with the value 1 and make the port send '1', 'S'
		// again.
		pty.toPort.write(new byte[] {(byte) 224, (byte) 224});
		expect("/reset", 1);
		expectInitSequence();
	}
}
