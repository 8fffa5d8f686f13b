/*
 * Stand-in for the browser's side of native messaging: no browser runs on these machines.
 * It starts the service as its own process with an origin argument, as a browser starts a
 * native-messaging host, sends each JSON message of its command line as one frame (a 4-byte
 * length in native byte order, then the UTF-8 bytes), prints every reply frame up to the final
 * reply to that message, then closes the service's stdin and waits for it to end.
 * Leading arguments that start with "-" are passed on to the service's JVM.
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class NativeMessagingBrowser {

	public static final String ORIGIN = "chrome-extension://lssstandinextension/";

	/**
	 * Starts the service with this JVM's class path, the Windows-MY stand-in store and jvmOptions.
	 */
	public static Process start(List<String> jvmOptions) throws IOException {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.security.properties=stubs/windows-my.security",
				"-Dstubs.windowsMy.file=" + System.getProperty("stubs.windowsMy.file", "stubs/windows-my.p12"),
				"-Dstubs.windowsMy.password=" + System.getProperty("stubs.windowsMy.password", "changeit")));
		command.addAll(jvmOptions);
		command.addAll(List.of("-cp", System.getProperty("java.class.path"),
				"com.rensatec.cc.lss.LocalSignerService", ORIGIN));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	public static void send(OutputStream out, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(body.length).array());
		out.write(body);
		out.flush();
	}

	/**
	 * Reads one frame's body as raw bytes, or returns null when the service closed its stdout.
	 */
	public static byte[] read(InputStream in) throws IOException {
		byte[] length = new byte[4];
		DataInputStream data = new DataInputStream(in);
		try {
			data.readFully(length);
		} catch (EOFException e) {
			return null;
		}
		byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.nativeOrder()).getInt()];
		data.readFully(body);
		return body;
	}

	public static void main(String[] args) throws Exception {
		int firstMessage = 0;
		while (firstMessage < args.length && args[firstMessage].startsWith("-"))
			firstMessage++;
		Process service = start(Arrays.asList(args).subList(0, firstMessage));
		for (String message : Arrays.asList(args).subList(firstMessage, args.length)) {
			send(service.getOutputStream(), message);
			byte[] reply;
			do {
				reply = read(service.getInputStream());
				if (reply == null)
					break;
				System.out.println(new String(reply, StandardCharsets.US_ASCII));
			} while ("NOTIFY_SIGN".equals(new JSONObject(new String(reply, StandardCharsets.US_ASCII)).optString("action")));
		}
		service.getOutputStream().close();
		System.exit(service.waitFor());
	}
}
