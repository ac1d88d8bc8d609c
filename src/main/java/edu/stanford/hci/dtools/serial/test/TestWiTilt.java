/*
 * Console test that opens a WiTilt port on COM16, registers one printing listener for two OSC
 * addresses, then waits for Enter before calling the initialization step.
 */
package edu.stanford.hci.dtools.serial.test;

import com.illposed.osc.OSCListener;

import edu.stanford.hci.dtools.serial.WiTiltSerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TestWiTilt {
  
  public static void main(String[] args) throws InterruptedException, IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    
    // Create the object
    System.out.println("Opening WiTilt port");
    WiTiltSerialPort witilt = new WiTiltSerialPort("COM16");
    
    OSCListener listener = new TestListener();
    
    // Subscribe to the inputs
    witilt.addListener("/adc0", listener);
    witilt.addListener("/reset", listener);
    System.out.println("Press Enter to initialize WiTilt.");
    // Blocks until a line is entered, so initWiTilt runs only after the user confirms.
    in.readLine();
    System.out.println("Initializing WiTilt");
    witilt.initWiTilt();
  }
  
}
