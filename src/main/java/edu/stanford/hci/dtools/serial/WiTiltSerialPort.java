package edu.stanford.hci.dtools.serial;

import com.illposed.osc.OSCMarshalIn;
import com.illposed.osc.OSCMessage;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.io.IOException;

public class WiTiltSerialPort extends DtoolsSerialPort implements OSCMarshalIn {

	private int oscRxNextOp;
	private int oscRxMsgSize;
	private int oscRxReadBytes;
	private byte[] oscRxData;
	private int resetMode;

	private static final int RESET_TIMEOUT = 2000;
	private static final int RESET_CHAR = 224;
	
	private static final int WITILT_RXOP_WAITFORSTART = 0;
	private static final int WITILT_RXOP_READMODE = 1;
	private static final int WITILT_RXOP_READBUFFER = 2;
	private static final int WITILT_RXOP_READEND = 3;
	
	private static final int RESET_NONE = 100;
	private static final int RESET_1 = 101;
	private static final int RESET_2 = 102;

		
	public WiTiltSerialPort(String port) {
		super();
		if (openCommPort(port,57600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE)) {
			readThread = new Thread(this);
			readThread.start();
		}
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE: 
			try {
				while(inputStream.available()>0) {
					buildOSCByteBuffer(inputStream.read());
				}
			} catch (IOException e) {
				System.err.println("IOException in serialEvent!\n");
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * WiTilt byte stream parser
	 * 
	 * It uses the following packet format:
	 * '#' '@' data[0] ... data[7] end
	 * Two consecutive reset characters (224) trigger a reset of the device.
	 * 
	 * This method relies on the variables:
	 * 	oscRxData: OSC Receive Data Buffer
	 * 	oscRxNextOp: OSC Receive Next Operation
	 * 	oscRxMsgSize: OSC Receive Message: size of the expected message
	 * 	oscRxReadBytes: OSC Receive Read Bytes: numbers of bytes of data read
	 * @param c incoming byte from the serial data stream
	 */
	private void buildOSCByteBuffer(int c) {
		if (c>256) {
			System.err.println("WiTilt::buildOSCByteBuffer received too big argument: "+c);
		}
		// Reset detection runs before the packet parser, so two consecutive 224 bytes trigger a
		// reset even in the middle of a packet. The second of them never reaches the parser.
		if (c==RESET_CHAR) {
			switch (resetMode) {
			case RESET_NONE:
				resetMode = RESET_1;
				break;
			case RESET_1:
				resetMode = RESET_2;
				handleReset();
				// initParser inside handleReset has already cleared this, and returning skips
				// parsing of this byte.
				resetMode = RESET_NONE;
				return;
			}
		} else {
			resetMode = RESET_NONE;
		}
		switch (oscRxNextOp) {
		case WITILT_RXOP_WAITFORSTART:
			if (c=='#') {
				oscRxNextOp = WITILT_RXOP_READMODE;
			} // Ignoring data until the start character arrives.
			break;
		case WITILT_RXOP_READMODE:
			if (c=='@') {
				// A packet always carries 8 data bytes after "#@", plus a spare slot for a
				// terminating zero.
				oscRxMsgSize = 8;
				oscRxReadBytes = 0;
				oscRxData = new byte[oscRxMsgSize+1];
				oscRxNextOp = WITILT_RXOP_READBUFFER;
			} else if (c=='R') {
				// wait for the next start character
				oscRxNextOp = WITILT_RXOP_WAITFORSTART;
			}
			break;
		case WITILT_RXOP_READBUFFER:
			try {
				oscRxData[oscRxReadBytes++] = (byte) c;
				if (oscRxReadBytes==oscRxMsgSize) {
					oscRxData[oscRxReadBytes] = 0;
					oscRxNextOp = WITILT_RXOP_READEND;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				oscRxNextOp = WITILT_RXOP_WAITFORSTART;
			}
			break;
		// The value of the end byte is never checked; any byte completes the packet.
		case WITILT_RXOP_READEND:
			// /adc0 = x
			// /adc1 = y
			// /adc2 = z
			// /adc3 = x again
			OSCMessage msg0 = new OSCMessage();
			msg0.setAddress("/adc0");
			// A signed high byte times 256 plus an unsigned low byte; for example 0x01,0x2C gives
			// 300, and 0xFF,0x00 gives -256. Data bytes 0 and 1 are unused.
			msg0.addArgument(new Integer(oscRxData[2]*256+(0xff & oscRxData[3])));
			OSCMessage msg1 = new OSCMessage();
			msg1.setAddress("/adc1");
			msg1.addArgument(new Integer(oscRxData[4]*256+(0xff & oscRxData[5])));
			OSCMessage msg2 = new OSCMessage();
			msg2.setAddress("/adc2");
			msg2.addArgument(new Integer(oscRxData[6]*256+(0xff & oscRxData[7])));
			OSCMessage msg3 = new OSCMessage();
			msg3.setAddress("/adc3");
			// "/adc3" repeats the x axis from bytes 2 and 3.
			msg3.addArgument(new Integer(oscRxData[2]*256+(0xff & oscRxData[3])));
	
			dispatcher.dispatchPacket(msg0);
			dispatcher.dispatchPacket(msg1);
			dispatcher.dispatchPacket(msg2);
			dispatcher.dispatchPacket(msg3);
			oscRxNextOp = WITILT_RXOP_WAITFORSTART;
			break;
		default:
			break;
		}
	}
	
	private void handleReset() {
		OSCMessage msg = new OSCMessage();
		msg.setAddress("/reset");
		msg.addArgument(new Integer(1));
		dispatcher.dispatchPacket(msg);
		
		// This sleep blocks the event thread for two seconds; bytes arriving meanwhile are read
		// afterwards, once the parser waits for '#' again.
		try { Thread.sleep(RESET_TIMEOUT); } catch (Exception e) { e.printStackTrace(); }
		// having slept the desired amount we re-initialize the device and the parser
		initWiTilt();
		initParser();		
	}

	
	void initParser() {
		oscRxNextOp = WITILT_RXOP_WAITFORSTART;
		resetMode = RESET_NONE;
	}


	public void initWiTilt() {
		// The device is sent '1' and then, 50 ms later, 'S'.
		byte[] initSequence = {'1'};
		byte[] initSequence2 = {'S'};
		try {
			outputStream.write(initSequence);
			Thread.sleep(50);
			outputStream.write(initSequence2);
		} catch (Exception e) {
			System.err.println("Could not initialize WiTilt.");
		}
	}
	
}
