/*
 * Builds and posts a SOAP reconnection request whose XT_FATURAS list always holds exactly two
 * invoice items, then turns the XML reply into a JSONObject. Apart from the second set of invoice
 * arguments and the extra item, the flow matches the single-invoice SolicitarReligacao.
 * Credentials go into a Basic header, the values are escaped and joined into the envelope, and the
 * body is sent as UTF-8. The reply is accepted only on status 200, and exceptions caught during
 * the request come back as a JSONObject instead of being thrown.
 */
package sap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class SolicitarReligacao2 {

	public static JSONObject executeSolicitarReligacao(String clientIdUra,String clientSecretUra,String x_discno,String x_partner,String x_anlage,
			String x_texto,String x_uname,String x_vkont,String invoiceUra,String billing_periodUra,String dtvencUra, String betrwUra,String dtpagto_alegUra,
			String autentic_alegUra,String invoiceUra2,String billing_periodUra2,String dtvencUra2, String betrwUra2,String dtpagto_alegUra2,
			String autentic_alegUra2, String x_protocolo,String x_category,String urlUra,String timeoutUra) throws JSONException{
		
		JSONObject retorno = null;
        
    	try {    		
    		String clientId         = clientIdUra;
    		String clientSecret     = clientSecretUra;
    		
            // Credentials are joined as "id:secret" and Base64-encoded, so "a:b" becomes "YTpi".
            // The bytes come from the platform default charset.
            String auth = clientId + ":" + clientSecret;
            String authentication = Base64.getEncoder().encodeToString(auth.getBytes());
            // Values are escaped because they are spliced into the XML text, so "A&B" is sent as
            // "A&amp;B". A null argument is sent as the text null.
            String discno           = xmlValue(x_discno);
        	String partner          = xmlValue(x_partner);
        	String anlage           = xmlValue(x_anlage);
        	String texto            = xmlValue(x_texto);
        	String uname            = xmlValue(x_uname);
           	String vkont            = xmlValue(x_vkont);      	
           	// first invoice
        	String faturas 			= "";
        	String invoice          = xmlValue(invoiceUra);
        	String billing_period   = xmlValue(billing_periodUra);
        	String dtvenc           = xmlValue(dtvencUra);
        	String betrw            = xmlValue(betrwUra);
        	String dtpagto_aleg     = xmlValue(dtpagto_alegUra);
        	String autentic_aleg    = xmlValue(autentic_alegUra);
           	// second invoice
        	String invoice2         = xmlValue(invoiceUra2);
        	// These six values fill the second item. When they are empty strings, that item is
        	// still sent, with empty elements such as <INVOICE></INVOICE>.
        	String billing_period2  = xmlValue(billing_periodUra2);
        	String dtvenc2          = xmlValue(dtvencUra2);
        	String betrw2           = xmlValue(betrwUra2);
        	String dtpagto_aleg2    = xmlValue(dtpagto_alegUra2);
        	String autentic_aleg2   = xmlValue(autentic_alegUra2);
        	String protocolo        = xmlValue(x_protocolo);
           	String category         = xmlValue(x_category);
        	// The timeout is in milliseconds. A null or non-numeric string throws
        	// NumberFormatException before connecting, and the generic catch handles it.
        	int timeout             = Integer.parseInt(timeoutUra);
        	String url              = urlUra;
            	
            // A malformed URL raises MalformedURLException, an IOException, which the first catch
            // handles.
            URL obj = new URL(url);
            HttpURLConnection con     = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
        
            // Connect and read share one value, and 0 would mean waiting with no limit.
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            // add request header
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("Authorization","Basic "+authentication);

            // Both items use the same fixed child order. The first item's fields always come
            // before the second's, and TDFORMAT is always empty.
            String xml ="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:gera=\"http://www.utility.example/ura/gera_nota_religacao\">"
            		+ "<soapenv:Header/>"
            		+ "<soapenv:Body>"
            		+ "<gera:Z_MT_GERA_NOTA_RELIGACAO_REQUEST>"
            		+ "<XT_FATURAS>"
            		+ "<item>"
            		+ "<INVOICE>"
            		+ invoice
            		+ "</INVOICE>"
            		+ "<BILLING_PERIOD>" 
            		+ billing_period 
            		+ "</BILLING_PERIOD>"
            		+ "<DTVENC>" 
            		+ dtvenc 
            		+ "</DTVENC>"
            		+ "<BETRW>"
            		+ betrw 
            		+ "</BETRW>"
            		+ "<DTPAGTO_ALEG>" 
            		+ dtpagto_aleg 
            		+ "</DTPAGTO_ALEG>"
            		+ "<AUTENTIC_ALEG>"
            		+ autentic_aleg
            		+ "</AUTENTIC_ALEG>"
            		+ " </item>"
            		+ "<item>"
            		+ "<INVOICE>"
            		+ invoice2
            		+ "</INVOICE>"
            		+ "<BILLING_PERIOD>" 
            		+ billing_period2 
            		+ "</BILLING_PERIOD>"
            		+ "<DTVENC>" 
            		+ dtvenc2 
            		+ "</DTVENC>"
            		+ "<BETRW>"
            		+ betrw2 
            		+ "</BETRW>"
            		+ "<DTPAGTO_ALEG>" 
            		+ dtpagto_aleg2 
            		+ "</DTPAGTO_ALEG>"
            		+ "<AUTENTIC_ALEG>"
            		+ autentic_aleg2
            		+ "</AUTENTIC_ALEG>"
            		+ " </item>"
            		+ "</XT_FATURAS>"
            		+ "<X_ANLAGE>"
            		+ anlage
            		+ "</X_ANLAGE>"
            		+ "<X_CATEGORY>"
            		+ category
            		+ "</X_CATEGORY>"
            		+ "<X_DISCNO>"
            		+ discno
            		+ "</X_DISCNO>"
            		+ "<X_PARTNER>"
            		+ partner
            		+ "</X_PARTNER>"
            		+ "<X_PROTOCOLO>"
            		+ protocolo
            		+ "</X_PROTOCOLO>"
            		+ "<X_TEXTO>"
            		+ "<TDFORMAT></TDFORMAT>"
            		+ "<TDLINE>"
            		+ texto
            		+ "</TDLINE>"
            		+ "</X_TEXTO>"
            		+ "<X_UNAME>"
            		+ uname
            		+ "</X_UNAME>"
            		+ "<X_VKONT>"
            		+ vkont
            		+ "</X_VKONT>"
            		+ "</gera:Z_MT_GERA_NOTA_RELIGACAO_REQUEST>"
            		+ "</soapenv:Body>"
            		+ "</soapenv:Envelope>";
            
            // Send post request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // UTF-8 bytes match the declared Content-Type charset. Closing the stream ends the
            // body before the response is read.
            wr.write(xml.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            String responseStatus = con.getResponseMessage();
            // Only status 200 continues. Any other code, including other 2xx codes, is thrown as
            // an IOException and converted to JSON by the catch below.
            int responseError = con.getResponseCode();
            if (responseError==HttpURLConnection.HTTP_OK) {

            }else{
            	throw new IOException("Error HTTP Status: " + con.getResponseCode() + " " + con.getResponseMessage());  
            	
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            String inputLine;

            StringBuffer response = new StringBuffer();
           
            // readLine removes line terminators, so the reply lines are joined with no separator.
            while ((inputLine = in.readLine()) != null) {
            	response.append(inputLine); 
            } 
            in.close();
        	// Elements become keys with their prefixes kept, for example "soapenv:Envelope".
        	retorno = XML.toJSONObject(response.toString());
            	
        } catch (IOException er) {
        	// The exception text goes through the XML parser, and its message is then added under
        	// "Erro:". JSONObject.append wraps it in a JSONArray.
        	retorno = XML.toJSONObject(er.toString());
        	retorno = retorno.append("Erro:",er.toString());
        } catch (Exception e) {
            e.getMessage();
        	// Same handling for non-I/O exceptions such as the timeout's NumberFormatException.
        	retorno = XML.toJSONObject(e.toString());
        	retorno = retorno.append("Erro:",e.toString());
        }
		return retorno;
	}

	// escapes a value for use as XML element text; null stays null
	private static String xmlValue(String value) {
		// XML.escape turns &, <, >, " and ' into entities.
		return value == null ? null : XML.escape(value);
	}
}
