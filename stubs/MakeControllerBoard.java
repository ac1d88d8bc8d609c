// Stand-in for a Make Controller board, for running TestMakeController where no board is at hand.
// Listens on the UDP port given first and answers each "/analogin/*/value" query with one OSC
// bundle holding "/analogin/N/value" with the Nth int given after the port (input 0 first), sent to
// the querying host at port 10000, where the program listens.
//
//   java -cp "target/dependency/*" stubs/MakeControllerBoard.java <port> <value0> [<value1> ...]
import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class MakeControllerBoard {

	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
		OSCByteArrayToJavaConverter converter = new OSCByteArrayToJavaConverter();
		DatagramPacket query = new DatagramPacket(new byte[1536], 1536);
		while (true) {
			socket.receive(query);
			OSCPacket packet = converter.convert(query.getData(), query.getLength());
			if (!(packet instanceof OSCMessage) || !((OSCMessage) packet).getAddress().equals("/analogin/*/value")) {
				continue;
			}
			OSCBundle reply = new OSCBundle();
			for (int i = 1; i < args.length; i++) {
				OSCMessage input = new OSCMessage("/analogin/" + (i - 1) + "/value");
				input.addArgument(Integer.valueOf(args[i]));
				reply.addPacket(input);
			}
			byte[] data = reply.getByteArray();
			socket.send(new DatagramPacket(data, data.length, query.getAddress(), 10000));
		}
	}
}
