/*
 * Opens the serial port named by args[0] and attaches a TestListener for the regex in args[1];
 * with fewer than two arguments main throws ArrayIndexOutOfBoundsException.
 */
package edu.stanford.hci.dtools.serial.test;

import edu.stanford.hci.dtools.serial.OSCSerialPort;

public class TestOSCSerialPort {
  
  /** Arguments: the serial port's name and the address pattern (a regex) to print. */
  public static void main(String[] args) {
    System.out.println("Opening OSC serial port " + args[0]);
    OSCSerialPort port = new OSCSerialPort(args[0]);
    
    // Subscribe to the inputs; the port's read thread keeps the program running
    port.addListener(args[1], new TestListener());
  }
  
}
