/*
 * Exercises the PKCS#11 path of LocalSignerService inside this JVM, against a SoftHSM2 token built
 * once before all cases, with the PIN dialog answered from the test thread. makeToken creates a
 * fresh token, imports the PKCS#12 key and certificate into it with keytool, writes the library
 * list under a new home folder, and changes os.name and user.home; restore puts those two
 * properties back. ask runs processMessage on another thread with System.out captured, while
 * answer finds the showing JDialog, fills its password field and clicks a button. The cases rely
 * on their order: cancel, a wrong PIN then the right one, a sign with the token still logged in,
 * then a sign after logout.
 */
package com.rensatec.cc.lss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.NativeMessagingBrowser;

/**
 * The macOS branch with a SoftHSM2 token, answering the PIN dialog as a person would. Needs a
 * display. The token stays logged in after the first right PIN, so the cases run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Pkcs11TokenTest {

	/**
	 * Used both in the SunPKCS11 config that keytool loads and in the library list written for the
	 * service.
	 */
	private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
	private static final String PIN = "1234";
	/**
	 * System properties changed by makeToken; their previous values are kept in saved at the same
	 * index.
	 */
	private static final String[] SAVED = { "os.name", "user.home" };
	private static final String[] saved = new String[SAVED.length];

	@BeforeAll
	static void makeToken() throws Exception {
		// The folder holding SOFTHSM2_CONF is deleted and rebuilt on each run, so no token from an
		// earlier run remains, and the config points the token directory inside it.
		Path folder = Path.of(System.getenv("SOFTHSM2_CONF")).getParent();
		FileUtils.deleteDirectory(folder.toFile());
		Files.createDirectories(folder.resolve("tokens"));
		Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + folder.resolve("tokens") + "\n");
		// --free puts the new token in the first free slot, labelled lss, with PIN as the user
		// PIN.
		run("softhsm2-util", "--init-token", "--free", "--label", "lss", "--pin", PIN, "--so-pin", "5678");
		Path config = Files.writeString(folder.resolve("pkcs11.cfg"), "name = SoftHSM\nlibrary = " + LIBRARY + "\n");
		// keytool copies the PKCS#12 entries into the token through SunPKCS11; the destination
		// keystore is NONE because a PKCS#11 store has no file, and the token PIN serves as its
		// password.
		run(System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-srckeystore",
				System.getProperty("stubs.windowsMy.file"), "-srcstoretype", "PKCS12", "-srcstorepass",
				System.getProperty("stubs.windowsMy.password"), "-destkeystore", "NONE", "-deststoretype", "PKCS11",
				"-addprovider", "SunPKCS11", "-providerArg", config.toString(), "-deststorepass", PIN);

		Path home = folder.resolve("home");
		Files.createDirectories(home.resolve("Servicio de Firma Local"));
		// One library path per line, in the folder under the new user.home that the service is
		// given.
		Files.writeString(home.resolve("Servicio de Firma Local/Bibliotecas PKCS11.txt"), LIBRARY + "\n");
		for (int i = 0; i < SAVED.length; i++)
			saved[i] = System.getProperty(SAVED[i]);
		// Changed only after the external commands have run, and seen by processMessage because
		// ask runs it in this same JVM.
		System.setProperty("user.home", home.toString());
		System.setProperty("os.name", "Linux-Mac");
	}

	@AfterAll
	static void restore() {
		for (int i = 0; i < SAVED.length; i++)
			System.setProperty(SAVED[i], saved[i]);
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// A nonzero exit fails the setup, with the command line as the message; stdout is dropped
		// and stderr goes to the test log.
		assertEquals(0, process.waitFor(), String.join(" ", command));
	}

	/**
	 * Runs processMessage while the test answers each PIN dialog: a PIN then "Aceptar", or null
	 * for "Cancelar". Adds the labels of each dialog to dialogLabels and returns the last reply.
	 */
	private static JSONObject ask(String json, List<List<String>> dialogLabels, String... answers) throws Exception {
		// The service writes its frames to System.out, so it is swapped for a buffer during the
		// call and restored in finally, even when waiting for a dialog fails.
		PrintStream stdout = System.out;
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		System.setOut(new PrintStream(frames));
		try {
			// processMessage runs off the test thread because it blocks while the PIN dialog is
			// open, and the test thread has to answer that dialog.
			CompletableFuture<Void> processing = CompletableFuture.runAsync(() -> {
				try {
					LocalSignerService.processMessage(json);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// Answers are given in order, one per dialog; if fewer answers are given than dialogs
			// are shown, processMessage stays blocked until the 60-second get times out.
			for (String answer : answers)
				dialogLabels.add(answer(answer));
			processing.get(60, TimeUnit.SECONDS);
		} finally {
			System.setOut(stdout);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(frames.toByteArray());
		byte[] body, last = null;
		// SIGN writes NOTIFY_SIGN frames before its final reply, so frames are read until the
		// buffer ends and only the last one is kept.
		while ((body = NativeMessagingBrowser.read(in)) != null)
			last = body;
		return new JSONObject(new String(last, StandardCharsets.US_ASCII));
	}

	private static List<String> answer(String pin) throws Exception {
		JDialog dialog = null;
		// Polls up to 300 times, 100 ms apart, which is about 30 seconds; if several dialogs are
		// showing, the last one in getWindows order is taken.
		for (int tries = 0; dialog == null && tries < 300; tries++) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					dialog = (JDialog) window;
			Thread.sleep(100);
		}
		if (dialog == null)
			fail("No PIN dialog showed");
		// A click before the dialog has handled its own "shown" event is reset by JOptionPane. That
		// event is posted under the tree lock that also makes the dialog visible, so taking the lock
		// puts the click after it.
		synchronized (dialog.getTreeLock()) {
		}
		List<String> labels = new ArrayList<>();
		// The components are collected on the test thread, then read and changed on the event
		// thread inside invokeAndWait.
		List<Component> components = components(dialog, new ArrayList<>());
		SwingUtilities.invokeAndWait(() -> {
			for (Component component : components) {
				if (component instanceof JLabel)
					labels.add(((JLabel) component).getText());
				if (component instanceof JPasswordField && pin != null)
					((JPasswordField) component).setText(pin);
			}
			// Buttons are matched by their text, Cancelar for a null answer and Aceptar otherwise,
			// and are clicked only after the PIN is in the field.
			for (Component component : components)
				if (component instanceof AbstractButton
						&& ((AbstractButton) component).getText().equals(pin == null ? "Cancelar" : "Aceptar"))
					((AbstractButton) component).doClick();
		});
		// Waiting until the dialog closes keeps the next answer from finding this same dialog
		// again.
		while (dialog.isShowing())
			Thread.sleep(50);
		return labels;
	}

	private static List<Component> components(Container container, List<Component> found) {
		// Depth-first walk that adds each container before its children, so nested labels and
		// fields are also found.
		for (Component component : container.getComponents()) {
			found.add(component);
			if (component instanceof Container)
				components((Container) component, found);
		}
		return found;
	}

	@Test
	@Order(1)
	void cancelGivesNothingFromTheToken() throws Exception {
		// Cancelling the only dialog still gives success, but with no PKCS11 entry in the listing.
		JSONObject reply = ask("{\"action\":\"REPOSITORY\"}", new ArrayList<>(), (String) null);
		assertTrue(reply.getBoolean("success"));
		assertFalse(reply.getJSONObject("certificates").has("PKCS11|" + CmsAssert.ALIAS));
	}

	@Test
	@Order(2)
	void wrongPinAsksAgainWithTheWarning() throws Exception {
		List<List<String>> dialogLabels = new ArrayList<>();
		// The first dialog carries no warning; after 0000 the second one shows the wrong-PIN text,
		// and the right PIN then lists the token certificate under PKCS11|firma1.
		JSONObject reply = ask("{\"action\":\"REPOSITORY\"}", dialogLabels, "0000", PIN);
		assertFalse(dialogLabels.get(0).stream().anyMatch(text -> text.startsWith("La clave ingresada es incorrecta")));
		assertTrue(dialogLabels.get(1).stream().anyMatch(text -> text.startsWith("La clave ingresada es incorrecta")));
		assertEquals("Firmante de Prueba", reply.getJSONObject("certificates").getJSONObject("PKCS11|" + CmsAssert.ALIAS)
				.getJSONObject("subject").getString("CN"));
	}

	private static final byte[] CONTENT = "documento en el token".getBytes();

	private static JSONObject sign(String... answers) throws Exception {
		String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(CONTENT));
		// hashCustomData is sent as a number here, while the process tests send it as a string.
		return ask("{\"action\":\"SIGN\",\"certificateAlias\":\"PKCS11|" + CmsAssert.ALIAS
				+ "\",\"signRequests\":[{\"contentDigestB64\":\"" + digest + "\",\"hashCustomData\":1}]}", new ArrayList<>(), answers);
	}

	private static void assertSigned(JSONObject reply) throws Exception {
		byte[] signature = Base64.getDecoder()
				.decode(reply.getJSONArray("encodedSignaturesB64").getJSONObject(0).getString("encodedSignatureB64"));
		CmsAssert.assertVerifies(signature, CONTENT, CmsAssert.storeCertificate());
	}

	@Test
	@Order(3)
	void signsWithTheTokenKey() throws Exception {
		// No answers are given, so the token must still be logged in from the previous case and no
		// dialog may show.
		assertSigned(sign());
	}

	/**
	 * A token that locks again, as when it is pulled out and put back, fails the cached key. The
	 * next SIGN looks the certificate up again and asks for the PIN.
	 */
	@Test
	@Order(4)
	void signsAgainAfterTheTokenLocks() throws Exception {
		((AuthProvider) Security.getProvider("SunPKCS11-OpenSC1")).logout();
		// The provider instance is the one already present in this JVM under that name; after
		// logout, the first SIGN shows no dialog and fails with this text, and only the second one
		// is answered with the PIN.
		assertEquals("La clave puede ser incorrecta.", sign().getString("error"));
		assertSigned(sign(PIN));
	}
}
