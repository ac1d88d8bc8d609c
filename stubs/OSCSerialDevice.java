// Stand-in for a device that sends OSC packets on a serial line, for running TestOSCSerialPort
// where none is at hand. It makes a pseudo-terminal pair with socat, the program's end linked under
// the name given first, and sends each line "address arg..." read from the file given second, else
// from standard input, as one OSC message (ints, floats, else strings) framed as 0xbe, size, data,
// checksum (the sum of the data bytes mod 256).
//
//   java -cp "target/dependency/*" stubs/OSCSerialDevice.java ttyOSC [file]
import com.illposed.osc.OSCMessage;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class OSCSerialDevice {

	public static void main(String[] args) throws Exception {
		Path device = Files.createTempDirectory("oscserial").resolve("device");
		Process socat = new ProcessBuilder("socat", "pty,rawer,link=" + args[0], "pty,rawer,link=" + device).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while (!Files.exists(device) || !Files.exists(Path.of(args[0]))) {
			Thread.sleep(20);
		}
		OutputStream toProgram = new FileOutputStream(device.toFile());
		BufferedReader lines = new BufferedReader(args.length > 1 ? new FileReader(args[1]) : new InputStreamReader(System.in));
		for (String line; (line = lines.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			OSCMessage message = new OSCMessage(words[0]);
			for (int i = 1; i < words.length; i++) {
				message.addArgument(parse(words[i]));
			}
			byte[] data = message.getByteArray();
			int sum = 0;
			for (byte b : data) {
				sum += b & 0xff;
			}
			toProgram.write(0xbe);
			toProgram.write(data.length);
			toProgram.write(data);
			toProgram.write(sum % 256);
		}
	}

	private static Object parse(String word) {
		try {
			return Integer.valueOf(word);
		} catch (NumberFormatException e) {
			try {
				return Float.valueOf(word);
			} catch (NumberFormatException notFloat) {
				return word;
			}
		}
	}
}
