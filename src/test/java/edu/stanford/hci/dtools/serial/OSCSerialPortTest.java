/*
 * Tests OSCSerialPort end to end through a socat pseudo-terminal. send writes framed OSC messages
 * on the device end, a regex listener queues whatever the port dispatches, and next waits up to 5
 * s for each message. Every test gets a fresh pty and port, and the port is closed before the pty.
 */
package edu.stanford.hci.dtools.serial;

import static org.junit.Assert.*;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OSCSerialPortTest {

	private final BlockingQueue<OSCMessage> received = new LinkedBlockingQueue<OSCMessage>();
	private final OSCListener listener = (time, message) -> received.add(message);
	private PtyPair pty;
	private OSCSerialPort port;

	@Before
	public void open() throws Exception {
		pty = new PtyPair();
		// The port must open after PtyPair returns, because its path exists only once socat has
		// made the link.
		port = new OSCSerialPort(PtyPair.PORT);
	}

	@After
	public void close() throws Exception {
		port.close();
		pty.close();
	}

	/** Writes one frame: 0xbe, size, data, checksum plus checksumError. */
	private void send(String address, Object argument, int checksumError) throws Exception {
		byte[] data = new OSCMessage(address, new Object[] {argument}).getByteArray();
		int sum = 0;
		for (byte b : data) {
			sum += b & 0xff;
		}
		// The size takes one byte, so this helper suits only messages of at most 255 bytes.
		pty.toPort.write(new byte[] {(byte) 0xbe, (byte) data.length});
		pty.toPort.write(data);
		// Example: data bytes summing to 1000 give 1000 % 256 = 232. With a checksumError of 1 the
		// frame carries 233, which the port must reject.
		pty.toPort.write((sum + checksumError) % 256);
	}

	private OSCMessage next() throws InterruptedException {
		OSCMessage message = received.poll(5, TimeUnit.SECONDS);
		assertNotNull("no message arrived", message);
		return message;
	}

	@Test
	public void framedMessagesReachRegexListener() throws Exception {
		port.addListener("/sensor/.*", listener);
		send("/sensor/1", 42, 0);
		send("/sensor/2", "on", 0);
		OSCMessage first = next();
		assertEquals("/sensor/1", first.getAddress());
		assertEquals(42, first.getArguments()[0]);
		assertEquals("on", next().getArguments()[0]);
	}

	@Test
	public void frameWithWrongChecksumIsSkipped() throws Exception {
		port.addListener("/.*", listener);
		send("/corrupted", 1, 1);
		send("/next", 2, 0);
		// Only /next is queued, so the port drops the bad frame and still parses the one after it.
		assertEquals("/next", next().getAddress());
	}

	@Test
	public void listenerRegistry() throws Exception {
		port.addListener("/a", listener);
		assertSame(listener, port.getListener("/a"));

		assertTrue(port.changeListenerAddress("/a", "/b"));
		assertFalse(port.changeListenerAddress("/a", "/c"));
		assertNull(port.getListener("/a"));
		send("/a", 1, 0);
		send("/b", 2, 0);
		// /a is sent first but has no listener after the move, so the first queued message must be
		// /b.
		assertEquals("/b", next().getAddress());

		assertTrue(port.removeListener("/b"));
		assertFalse(port.removeListener("/b"));
		port.addListener("/c", listener);
		port.removeAllListeners();
		assertNull(port.getListener("/c"));
		port.addListener("/d", listener);
		send("/b", 3, 0);
		send("/c", 4, 0);
		send("/d", 5, 0);
		// /b and /c no longer have listeners, so /d must be the first message delivered.
		assertEquals("/d", next().getAddress());
	}
}
