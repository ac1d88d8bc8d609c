package edu.stanford.hci.dtools.serial;

import com.illposed.osc.OSCMarshalIn;
import com.illposed.osc.OSCPacket;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.io.IOException;

/**
 * This module handles OSC communication over serial ports. This basically means parsing
 * incoming streams of bytes to OSC packets via the byte array converter
 * 
 *
 */
public class OSCSerialPort extends DtoolsSerialPort implements OSCMarshalIn {
	
	private int oscRxNextOp;
	private int oscRxMsgSize;
	private int oscRxReadBytes;
	private byte[] oscRxData;
	
	static final int OSC_RXOP_WAITFORSTART = 0;
	static final int OSC_RXOP_READSIZE = 1;
	static final int OSC_RXOP_READDATA = 2;
	static final int OSC_RXOP_READCHKSUM = 3;
	
	public OSCSerialPort(String port) {
		super();
		if (openCommPort(port,115200,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE)) {
			readThread = new Thread(this);
			readThread.start();
		}
	}

	public OSCSerialPort(String port, int baud) {
		super();
		if (openCommPort(port,baud,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE)) {
			readThread = new Thread(this);
			readThread.start();
		}
	}

	public OSCSerialPort(String port, int baud,
			int nrOfDataBits, int nrOfStopBits, int typeOfParity) {
		super();
		if (openCommPort(port,baud,nrOfDataBits,nrOfStopBits,typeOfParity)) {
			readThread = new Thread(this);
			readThread.start();
		}
	}

	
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
	 * OSCSerialPort version of an OSC byte stream parser
	 * 
	 * It uses the following packet format:
	 * \xbe size oscdata[0] ... oscdata[size-1] checksum
	 * 
	 * This method relies on the variables:
	 * 	oscRxData: OSC Receive Data Buffer
	 * 	oscRxNextOp: OSC Receive Next Operation
	 * 	oscRxMsgSize: OSC Receive Message: size of the expected message
	 * 	oscRxReadBytes: OSC Receive Read Bytes: numbers of bytes of data read
	 *
	 * @param c incoming byte from serial data stream
	 */
	protected void buildOSCByteBuffer(int c) {
		// Byte-at-a-time state machine; the state persists between serialEvent calls, so a packet
		// may span several events.
		switch (oscRxNextOp) {
		case OSC_RXOP_WAITFORSTART:
			if (c==0xbe) {
				oscRxNextOp = OSC_RXOP_READSIZE;
			}
			break;
		case OSC_RXOP_READSIZE:
			// The size comes from a single byte, so the payload is 0 to 255 bytes; the buffer has
			// one extra slot for a terminating zero.
			oscRxMsgSize = c;
			oscRxReadBytes = 0;
			// With a size of zero the count passes zero before it is compared, so the second data
			// byte overflows the buffer and parsing restarts.
			oscRxData = new byte[oscRxMsgSize+1];
			oscRxNextOp = OSC_RXOP_READDATA;
			break;
		case OSC_RXOP_READDATA:
			try {
				oscRxData[oscRxReadBytes++] = (byte) c;
				if (oscRxReadBytes == oscRxMsgSize) {
					// Zero written after the payload, in the spare slot.
					oscRxData[oscRxReadBytes] = 0;
					oscRxNextOp = OSC_RXOP_READCHKSUM;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// An overlong packet drops back to waiting for 0xbe, discarding the partial data.
				oscRxNextOp = OSC_RXOP_WAITFORSTART;
			}
			break;
		case OSC_RXOP_READCHKSUM:
			short oscRxChecksum = 0;
			for (int i=0; i<oscRxMsgSize; i++) {
				// The checksum is the sum of unsigned payload bytes mod 256, for example 0xF0 +
				// 0x20 = 0x110, giving 16.
				oscRxChecksum = (short) ((oscRxChecksum+(0xff & oscRxData[i]))%256);
			}
			if (oscRxChecksum==c) {
				// here c is the reported checksum. If they don't match then the transmission was somehow corrupted
				// create a new OSC message
				OSCPacket oscPacket = converter.convert(oscRxData,oscRxMsgSize);
				dispatcher.dispatchPacket(oscPacket);
				oscRxNextOp = OSC_RXOP_WAITFORSTART;
			} else {
				System.err.println("Rcv corrupted OSC msg: calculated checksum "+oscRxChecksum+" should have been: "+c+". Skipping.");
				// Good or bad, the parser returns to waiting for 0xbe, so a corrupted packet loses
				// only itself.
				oscRxNextOp = OSC_RXOP_WAITFORSTART;
			}
			break;
		default:
			break;
		}
	}

	
	void initParser() {
		oscRxNextOp = OSC_RXOP_WAITFORSTART;
	}
	
}
