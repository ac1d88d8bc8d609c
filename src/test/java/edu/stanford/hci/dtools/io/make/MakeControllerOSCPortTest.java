/*
 * Tests MakeControllerOSCPort over loopback UDP, with the test's socket playing the board. The
 * first test catches the port's poll, answers it with a bundle, checks that the reading reaches a
 * listener, then checks that the poll timer ends on close. The second test checks that an already
 * bound local port makes the constructor throw.
 */
package edu.stanford.hci.dtools.io.make;

import static org.junit.Assert.*;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MakeControllerOSCPortTest {

	@Test
	public void pollIsAnsweredAndStopsOnClose() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		DatagramSocket board = new DatagramSocket(0, loopback);
		board.setSoTimeout(5000);
		// Binding port 0 and then closing the socket yields a free port number for the port under
		// test to bind. Another process could take that number in between.
		DatagramSocket free = new DatagramSocket(0, loopback);
		int localPort = free.getLocalPort();
		free.close();
		BlockingQueue<OSCMessage> received = new LinkedBlockingQueue<OSCMessage>();

		MakeControllerOSCPort port = new MakeControllerOSCPort(localPort, loopback, board.getLocalPort(), 50);
		// The reply carries /analogin/3/value, which must arrive here as /adc3, so the test also
		// checks that mapping.
		port.addListener("/adc3", (time, message) -> received.add(message));

		DatagramPacket poll = new DatagramPacket(new byte[1024], 1024);
		board.receive(poll);
		OSCMessage query = (OSCMessage) new OSCByteArrayToJavaConverter().convert(poll.getData(), poll.getLength());
		assertEquals("/analogin/*/value", query.getAddress());
		byte[] reply = new OSCBundle(new OSCPacket[] {new OSCMessage("/analogin/3/value", new Object[] {512})}).getByteArray();
		board.send(new DatagramPacket(reply, reply.length, loopback, localPort));

		OSCMessage reading = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(reading);
		assertEquals(512, reading.getArguments()[0]);

		// The poll socket is closed with the port, so the sign of a running poll is its timer thread.
		port.close();
		// java.util.Timer names its threads "Timer-" plus a number, so this waits up to 2 s on
		// every such thread in the JVM and fails if any still runs.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) {
				thread.join(2000);
				assertFalse("poll timer still runs", thread.isAlive());
			}
		}
		board.close();
	}

	@Test(expected = SocketException.class)
	public void localPortInUseFailsTheConstructor() throws Exception {
		try (DatagramSocket taken = new DatagramSocket(0)) {
			new MakeControllerOSCPort(taken.getLocalPort(), InetAddress.getLoopbackAddress(), 9, 50);
		}
	}
}
