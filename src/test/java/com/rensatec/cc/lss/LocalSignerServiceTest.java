/*
 * Drives the service as a separate process over its stdin and stdout, writing length-prefixed JSON
 * frames and reading the replies back, with a fresh process for each test. The tests cover
 * VERSION, PING with echoed customData, SIGNAVG, an unknown action, STOP, a zero-length frame, the
 * REPOSITORY listing and SIGN with its per-digest notifications. ask pairs one send with one
 * reply, so it only suits actions that answer with a single frame; the SIGN test reads its
 * notifications through reply one at a time.
 */
package com.rensatec.cc.lss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.NativeMessagingBrowser;

/**
 * Runs the service as its own process, as the browser does, through real frames.
 */
class LocalSignerServiceTest {

	/**
	 * Started before each test and killed forcibly after it, so a test that leaves the service
	 * blocked on a read cannot carry that process into the next test.
	 */
	private Process service;

	@BeforeEach
	void start() throws Exception {
		service = NativeMessagingBrowser.start(List.of());
	}

	@AfterEach
	void stop() {
		service.destroyForcibly();
	}

	private void send(String json) throws Exception {
		NativeMessagingBrowser.send(service.getOutputStream(), json);
	}

	private JSONObject reply() throws Exception {
		// Replies are decoded as US-ASCII because the service escapes non-ASCII characters, as the
		// PING test with an accented name checks.
		return new JSONObject(new String(NativeMessagingBrowser.read(service.getInputStream()), StandardCharsets.US_ASCII));
	}

	private JSONObject ask(String json) throws Exception {
		send(json);
		return reply();
	}

	@Test
	void answersTheMessageLoopAndStops() throws Exception {
		assertEquals("1.1.1", ask("{\"action\":\"VERSION\"}").getString("version"));

		// The lower-case action still gives PONG, and customData comes back as the same nested
		// object, so the echo keeps its structure.
		JSONObject pong = ask("{\"action\":\"ping\",\"customData\":{\"tab\":7}}");
		assertEquals("PONG", pong.getString("message"));
		assertEquals(7, pong.getJSONObject("customData").getInt("tab"));

		// This process has done no signing yet, and SIGNAVG then reports 0.
		assertEquals(0, ask("{\"action\":\"SIGNAVG\"}").getLong("avg"));

		JSONObject invalid = ask("{\"action\":\"SALUDAR\"}");
		assertEquals("INVALID", invalid.getString("action"));
		assertFalse(invalid.getBoolean("success"));

		// The reply is escaped to ASCII, so its length prefix counts its bytes.
		send("{\"action\":\"PING\",\"customData\":\"Pe\u00f1a\"}");
		// Read as raw bytes instead of through reply, so the escaped form can be checked before
		// JSON parsing turns the escape back into the original character.
		byte[] body = NativeMessagingBrowser.read(service.getInputStream());
		String text = new String(body, StandardCharsets.UTF_8);
		assertTrue(text.contains("Pe\\u00f1a"), text);
		assertEquals("Pe\u00f1a", new JSONObject(text).getString("customData"));

		// STOP answers success first, and the process must then exit on its own within ten
		// seconds.
		assertTrue(ask("{\"action\":\"STOP\"}").getBoolean("success"));
		assertTrue(service.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void zeroLengthFrameEndsTheProcess() throws Exception {
		// Four zero bytes give a frame length of 0 in either byte order, and the service must end
		// on that.
		service.getOutputStream().write(new byte[4]);
		service.getOutputStream().flush();
		assertTrue(service.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void listsTheWindowsStoreCertificate() throws Exception {
		// Certificates are keyed by store name and alias joined with a pipe, here
		// Windows-MY|firma1.
		JSONObject certificate = ask("{\"action\":\"REPOSITORY\"}").getJSONObject("certificates")
				.getJSONObject("Windows-MY|" + CmsAssert.ALIAS);
		assertEquals("Firmante de Prueba", certificate.getJSONObject("subject").getString("CN"));
		assertEquals("Rensatec Pruebas", certificate.getJSONObject("issuer").getString("O"));
		// validToMills must equal the notAfter date in epoch milliseconds, taken here from the
		// same PKCS#12 file read directly by CmsAssert.
		assertEquals(CmsAssert.storeCertificate().getNotAfter().getTime(), certificate.getLong("validToMills"));
		assertTrue(certificate.getLong("validFromMills") < certificate.getLong("validToMills"));
		assertTrue(certificate.has("validFrom") && certificate.has("validTo"));
	}

	@Test
	void signsEachDigestInRequestOrder() throws Exception {
		byte[][] contents = { "primer documento".getBytes(), "segundo documento".getBytes() };
		JSONArray requests = new JSONArray();
		for (int i = 0; i < contents.length; i++)
			requests.put(new JSONObject().put("hashCustomData", "doc" + i).put("contentDigestB64",
					Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(contents[i]))));
		// One SIGN carries two digests, and the reads below expect one NOTIFY_SIGN per request in
		// request order, then a single final reply.
		send(new JSONObject().put("action", "SIGN").put("certificateAlias", "Windows-MY|" + CmsAssert.ALIAS)
				.put("customData", "lote").put("signRequests", requests).toString());

		for (int i = 0; i < contents.length; i++) {
			JSONObject notification = reply();
			assertEquals("NOTIFY_SIGN", notification.getString("action"));
			assertEquals("doc" + i, notification.getString("hashCustomData"));
		}
		JSONObject result = reply();
		assertTrue(result.getBoolean("success"));
		assertEquals("lote", result.getString("customData"));
		JSONArray signatures = result.getJSONArray("encodedSignaturesB64");
		assertEquals(contents.length, signatures.length());
		X509Certificate certificate = CmsAssert.storeCertificate();
		for (int i = 0; i < contents.length; i++) {
			assertEquals("doc" + i, signatures.getJSONObject(i).getString("hashCustomData"));
			// Signature i must verify against contents[i], which shows the service kept the
			// request order in its result array.
			CmsAssert.assertVerifies(Base64.getDecoder().decode(signatures.getJSONObject(i).getString("encodedSignatureB64")),
					contents[i], certificate);
		}
	}

	@Test
	void answersSignErrors() throws Exception {
		// An alias missing from the store gives success false with this exact error text.
		JSONObject unknown = ask("{\"action\":\"SIGN\",\"certificateAlias\":\"Windows-MY|otro\",\"signRequests\":[]}");
		assertFalse(unknown.getBoolean("success"));
		assertEquals("No se encontr\u00c3\u00b3 el certificado", unknown.getString("error"));

		// A known alias with no signRequests field still fails, and the reply carries this error
		// text.
		JSONObject noRequests = ask("{\"action\":\"SIGN\",\"certificateAlias\":\"Windows-MY|" + CmsAssert.ALIAS + "\"}");
		assertFalse(noRequests.getBoolean("success"));
		assertEquals("La clave puede ser incorrecta.", noRequests.getString("error"));
	}
}
