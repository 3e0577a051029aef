/*
 * Sends one reconnection request with two invoice items through SolicitarReligacao2 to a fixed
 * endpoint and prints the JSONObject it returns.
 */
package sap;

import org.json.JSONException;
import org.json.JSONObject;

public class TesteSolicitarReligacao2 {
	
	public static void main(String args[]) throws JSONException {
		
		String clientId;
		String clientSecret;
		String discno;
		String partner;
		String anlage;
		String texto;
		String uname;
		String vkont;
		String faturas;
		String invoice;
		String billing_period;
		String dtvenc;
		String betrw;
		String dtpagto_aleg;
		String autentic_aleg;
		String invoice2;
		String billing_period2;
		String dtvenc2;
		String betrw2;
		String dtpagto_aleg2;
		String autentic_aleg2;
		String protocolo;
		String category;
		String timeout;
		String url;


		JSONObject retorno = null;
		// The called method is static, so this instance is only a way to reach it.
		SolicitarReligacao2 sol = new SolicitarReligacao2();

    	
		clientId         = "CLIENT_ID";
		clientSecret     = "CLIENT_SECRET";
		discno           = "";
		partner          = "0033000011";
		anlage           = "0420923752";
		texto            = "";
		uname            = "";
	    vkont            = "";
	    faturas          = "";
		invoice          = "";
		billing_period   = "";
		dtvenc           = "";
		betrw            = "";
		dtpagto_aleg     = "";
		autentic_aleg    = "";
		// The second invoice's fields are empty, yet SolicitarReligacao2 always sends a second
		// item, made of empty elements.
		invoice2         = "";
		billing_period2  = "";
		dtvenc2          = "";
		betrw2           = "";
		dtpagto_aleg2    = "";
		autentic_aleg2   = "";
		protocolo        = "2094841641";
		category         = "Z02";
		// Connect and read timeout in milliseconds, read with Integer.parseInt, so it must stay a
		// plain integer string.
		timeout          = "5000";
		url              =  "http://soap-gateway.utility.example:50200/XISOAPAdapter/MessageServlet?channel=:BS_URA_VV_QUA:Z_CC_URA_VV_GERA_NOTA_RELIGACAO_SOAP_SENDER"
				+ "&version=3.0&Sender.Service=BS_URA_VV_QUA&Interface=http://www.utility.example/ura/gera_nota_religacao^Z_MI_GERA_NOTA_RELIGACAO_OUTBD_SYNC";
		
		// All twenty-four arguments are positional Strings. The first invoice's six values come
		// before the second's, and url comes before timeout at the end. A swapped pair still
		// compiles, but the request carries the values in the wrong elements or fails at parseInt
		// or URL construction.
		retorno =  sol.executeSolicitarReligacao(clientId,
				 clientSecret,
				 discno,
				 partner,
				 anlage,
				texto,
				uname,
				vkont,
				invoice,
				 billing_period,
				 dtvenc,
				 betrw,
				 dtpagto_aleg,
				 autentic_aleg,
				 invoice2         ,  
				 billing_period2  ,
				 dtvenc2          ,
				 betrw2           ,
				 dtpagto_aleg2    ,
				 autentic_aleg2   ,
				 protocolo,
				 category,
				 url,
				 timeout);
		// Errors also print here as a JSONObject, because the called method catches them.
		System.out.println ("Retorno : "+retorno);
	
	}
	
}
