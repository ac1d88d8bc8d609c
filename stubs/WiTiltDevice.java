// Stand-in for a WiTilt accelerometer on a serial line, for running TestWiTilt where no device is
// at hand. It makes a pseudo-terminal pair with socat, the program's end linked under the name
// given first (COM16 for TestWiTilt), and plays the device on the other end: it waits for '1' and
// then 'S', then sends a frame for each line "x y z" read from the file given second, else from
// standard input, 50 ms apart: '#', '@', two unused bytes, x, y and z as signed 16-bit big-endian,
// an end byte. A line "reset" sends two 224 bytes and waits for '1', 'S' again.
//
//   java stubs/WiTiltDevice.java COM16 [file]
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class WiTiltDevice {

	public static void main(String[] args) throws Exception {
		Path device = Files.createTempDirectory("witilt").resolve("device");
		Process socat = new ProcessBuilder("socat", "pty,rawer,link=" + args[0], "pty,rawer,link=" + device).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while (!Files.exists(device) || !Files.exists(Path.of(args[0]))) {
			Thread.sleep(20);
		}
		InputStream fromProgram = new FileInputStream(device.toFile());
		OutputStream toProgram = new FileOutputStream(device.toFile());
		BufferedReader lines = new BufferedReader(args.length > 1 ? new FileReader(args[1]) : new InputStreamReader(System.in));
		waitForInit(fromProgram);
		for (String line; (line = lines.readLine()) != null;) {
			String[] xyz = line.trim().split("\\s+");
			if (xyz[0].equals("reset")) {
				toProgram.write(new byte[] {(byte) 224, (byte) 224});
				waitForInit(fromProgram);
			} else if (xyz.length == 3) {
				byte[] frame = {'#', '@', 0, 0, 0, 0, 0, 0, 0, 0, '\n'};
				for (int i = 0; i < 3; i++) {
					int value = Integer.parseInt(xyz[i]);
					frame[4 + 2 * i] = (byte) (value >> 8);
					frame[5 + 2 * i] = (byte) value;
				}
				toProgram.write(frame);
				Thread.sleep(50);
			}
		}
	}

	private static void waitForInit(InputStream fromProgram) throws IOException {
		System.err.println("WiTilt stand-in: waiting for '1', 'S'");
		for (char expected : new char[] {'1', 'S'}) {
			for (int c; (c = fromProgram.read()) != expected;) {
				if (c < 0) {
					throw new EOFException();
				}
			}
		}
	}
}
