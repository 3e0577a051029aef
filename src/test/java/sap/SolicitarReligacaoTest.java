/*
 * Tests SolicitarReligacao and SolicitarReligacao2 against an in-process HTTP server that records
 * the method, headers and body of the last request and answers with the status and XML held in
 * fields. A fresh server on a free port is started before each test and stopped after it, so
 * captured values never leak between tests. Each test checks the SOAP body built from the
 * arguments, the Basic auth header, XML escaping of text, turning the XML reply into JSON, and
 * that failures come back as a JSON object with an "Erro:" array instead of being thrown.
 */
package sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

class SolicitarReligacaoTest {

	HttpServer server;
	String url;
	/**
	 * The handler reads status and reply at each request, so a test can change them before
	 * calling; by default it answers 200 with NOTA 77.
	 */
	int status = 200;
	String reply = "<RESPONSE><NOTA>77</NOTA></RESPONSE>";
	/**
	 * These hold what the last request sent, and they stay as they were when no request arrives.
	 */
	String method;
	Headers headers;
	String body;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			headers = exchange.getRequestHeaders();
			// The body is read in full before the reply is sent, so the asserts see the whole
			// envelope.
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// The length passed is the UTF-8 byte count, which matches the bytes written next.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/soap";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void oneInvoiceIsPostedAsSoapWithBasicAuthAndTheReplyComesBackAsJson() {
		// "A&B" and "religar <hoje>" hold XML special characters, so the asserts below can check
		// that they are escaped in the body.
		JSONObject result = SolicitarReligacao.executeSolicitarReligacao("id", "secret", "D1", "A&B", "AN1", "religar <hoje>",
				"U1", "VK1", "INV1", "BP1", "DV1", "10.5", "DP1", "AU1", "PR1", "Z02", url, "5000");

		assertEquals("POST", method);
		assertEquals("text/xml; charset=utf-8", headers.getFirst("Content-Type"));
		// The expected header is "Basic " followed by the Base64 of "id:secret".
		assertEquals("Basic " + Base64.getEncoder().encodeToString("id:secret".getBytes()), headers.getFirst("Authorization"));
		assertTrue(body.contains("<gera:Z_MT_GERA_NOTA_RELIGACAO_REQUEST><XT_FATURAS><item><INVOICE>INV1</INVOICE>"
				+ "<BILLING_PERIOD>BP1</BILLING_PERIOD><DTVENC>DV1</DTVENC><BETRW>10.5</BETRW>"
				+ "<DTPAGTO_ALEG>DP1</DTPAGTO_ALEG><AUTENTIC_ALEG>AU1</AUTENTIC_ALEG> </item></XT_FATURAS>"), body);
		assertTrue(body.contains("<X_ANLAGE>AN1</X_ANLAGE><X_CATEGORY>Z02</X_CATEGORY><X_DISCNO>D1</X_DISCNO>"
				+ "<X_PARTNER>A&amp;B</X_PARTNER><X_PROTOCOLO>PR1</X_PROTOCOLO>"), body);
		assertTrue(body.contains("<TDLINE>religar &lt;hoje&gt;</TDLINE>"), body);
		assertTrue(body.contains("<X_UNAME>U1</X_UNAME><X_VKONT>VK1</X_VKONT>"), body);
		// The reply's root element RESPONSE becomes a JSON object and its NOTA text becomes the
		// int 77.
		assertEquals(77, result.getJSONObject("RESPONSE").getInt("NOTA"));
	}

	@Test
	void twoInvoicesAreSentAsTwoItemsInArgumentOrder() {
		SolicitarReligacao2.executeSolicitarReligacao("id", "secret", "D1", "P1", "AN1", "T2", "U1", "VK1",
				"INV1", "BP1", "DV1", "1", "DP1", "AU1", "INV2", "BP2", "DV2", "2", "DP2", "AU2", "PR1", "Z02", url, "5000");

		assertTrue(body.contains("<XT_FATURAS><item><INVOICE>INV1</INVOICE><BILLING_PERIOD>BP1</BILLING_PERIOD>"
				+ "<DTVENC>DV1</DTVENC><BETRW>1</BETRW><DTPAGTO_ALEG>DP1</DTPAGTO_ALEG><AUTENTIC_ALEG>AU1</AUTENTIC_ALEG> </item>"
				+ "<item><INVOICE>INV2</INVOICE><BILLING_PERIOD>BP2</BILLING_PERIOD><DTVENC>DV2</DTVENC><BETRW>2</BETRW>"
				+ "<DTPAGTO_ALEG>DP2</DTPAGTO_ALEG><AUTENTIC_ALEG>AU2</AUTENTIC_ALEG> </item></XT_FATURAS>"), body);
		assertTrue(body.contains("<X_PROTOCOLO>PR1</X_PROTOCOLO>"), body);
		assertTrue(body.contains("<TDLINE>T2</TDLINE>"), body);
	}

	@Test
	void failuresComeBackAsErrorResults() throws Exception {
		// From here on the handler answers 500, which should be reported as "Error HTTP Status:
		// 500".
		status = 500;
		JSONObject httpError = SolicitarReligacao.executeSolicitarReligacao("id", "secret", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", url, "5000");
		assertTrue(httpError.getJSONArray("Erro:").getString(0).contains("Error HTTP Status: 500"), httpError.toString());

		body = null;
		JSONObject badTimeout = SolicitarReligacao2.executeSolicitarReligacao("id", "secret", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", url, "cinco");
		assertTrue(badTimeout.getJSONArray("Erro:").getString(0).contains("NumberFormatException"), badTimeout.toString());
		assertNull(body);

		// The socket is opened and closed only to learn a port with nothing listening, so
		// connecting to it is refused unless another process takes that port meanwhile.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		JSONObject refused = SolicitarReligacao.executeSolicitarReligacao("id", "secret", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "http://127.0.0.1:" + closedPort + "/soap", "5000");
		assertTrue(refused.getJSONArray("Erro:").getString(0).contains("ConnectException"), refused.toString());

		// This socket never accepts, but the system still completes the connection into its
		// backlog of 1 and no reply ever comes, so only the 300 ms timeout ends the call.
		// assertTimeoutPreemptively stops the test after 10 seconds if that timeout were not
		// applied.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String silentUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/soap";
			JSONObject stalled = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> SolicitarReligacao2.executeSolicitarReligacao(
					"id", "secret", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", silentUrl, "300"));
			assertTrue(stalled.getJSONArray("Erro:").getString(0).contains("SocketTimeoutException"), stalled.toString());
		}
	}
}
