/*
 * Stand-in for the utility's SOAP gateway, which takes a reconnection request and creates a
 * reconnection note. The real gateway can't be had here; this one lets TesteSolicitarReligacao and
 * TesteSolicitarReligacao2 run against their fixed URL (with -Djdk.net.hosts.file=stubs/hosts).
 * It answers from what each request holds: a new note number from a counter of this run, the
 * X_PROTOCOLO and X_PARTNER received, and the number of XT_FATURAS items received.
 * Run: java stubs/SoapGateway.java [port]   (port 50200 when none is given)
 * The request line is read here from a plain socket, since the programs' query holds '^'.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapGateway {

	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static int notes = 0;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 50200;
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("SOAP gateway stand-in listening on port " + port);
			while (true) {
				try (Socket socket = server.accept()) {
					handle(socket);
				} catch (Exception e) {
					System.err.println("request failed: " + e);
				}
			}
		}
	}

	static void handle(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String requestLine = readLine(in);
		boolean basicAuth = false;
		int length = 0;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			String name = colon < 0 ? "" : line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Authorization") && value.startsWith("Basic ")) basicAuth = true;
			if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
		}
		byte[] body = new byte[length];
		in.readFully(body);
		System.out.println(requestLine);

		if (!basicAuth) {
			reply(socket, "401 Unauthorized", "text/plain", "Basic authentication required");
			return;
		}
		Element request;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element envelope = doc.getDocumentElement();
			request = (Element) doc.getElementsByTagNameNS("*", "Z_MT_GERA_NOTA_RELIGACAO_REQUEST").item(0);
			if (!SOAP_NS.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName()) || request == null) {
				throw new IllegalArgumentException("no Z_MT_GERA_NOTA_RELIGACAO_REQUEST in a SOAP envelope");
			}
		} catch (Exception e) {
			reply(socket, "500 Internal Server Error", "text/xml; charset=utf-8", envelope(
					"<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
					+ escape(e.getMessage()) + "</faultstring></soapenv:Fault>"));
			return;
		}
		int note = ++notes;
		Element faturas = first(request, "XT_FATURAS");
		int items = faturas == null ? 0 : faturas.getElementsByTagName("item").getLength();
		reply(socket, "200 OK", "text/xml; charset=utf-8", envelope(
				"<Z_MT_GERA_NOTA_RELIGACAO_RESPONSE>"
				+ "<NOTA>" + note + "</NOTA>"
				+ "<X_PROTOCOLO>" + escape(text(request, "X_PROTOCOLO")) + "</X_PROTOCOLO>"
				+ "<X_PARTNER>" + escape(text(request, "X_PARTNER")) + "</X_PARTNER>"
				+ "<QTD_FATURAS>" + items + "</QTD_FATURAS>"
				+ "</Z_MT_GERA_NOTA_RELIGACAO_RESPONSE>"));
	}

	static Element first(Element parent, String tag) {
		return (Element) parent.getElementsByTagName(tag).item(0);
	}

	static String text(Element parent, String tag) {
		Element element = first(parent, tag);
		return element == null ? "" : element.getTextContent();
	}

	static String envelope(String body) {
		return "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String readLine(DataInputStream in) throws Exception {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}

	static void reply(Socket socket, String status, String type, String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}
}
