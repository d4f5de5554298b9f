/*
 * Example: one payment request from the configured portal, played here together with the payment
 * framework around the module, on the shipped configuration. Run it from the repository root.
 */
package it.obrelor.servizi.pagamentoesterno.esempio;

import it.obrelor.osa.util.GetProfile;
import it.obrelor.servizi.pagamentoesterno.rt.PayServer;
import it.obrelor.servizi.pagamentoesterno.rt.PayServerCb;
import it.obrelor.servizi.pagamentoesterno.rt.PayServerSC;

import java.util.Date;

public class EsempioPagamento {

	public static void main(String[] args) {
		GetProfile oConfig = new GetProfile();
		oConfig.setFilename("PAYSRVDB.properties");
		String sPortale = oConfig.readParameter("PS2S.ComponenteDefault");

		// the portal packs its request with its shared key
		String sRichiesta = "<PaymentRequest><PortaleID>" + sPortale + "</PortaleID><Funzione>PAGAMENTO</Funzione>"
				+ "<URLDiRitorno>http://portale.example/esito</URLDiRitorno><URLDiNotifica>http://portale.example/notifica</URLDiNotifica>"
				+ "<PaymentData><NumeroOperazione>" + System.currentTimeMillis() + "</NumeroOperazione><Valuta>EUR</Valuta>"
				+ "<Importo>2500</Importo><CalcoloCommissioni>S</CalcoloCommissioni></PaymentData>"
				+ "<UserData><EmailUtente>utente@example.org</EmailUtente></UserData>"
				+ "<ServiceData><IDServizio>SERVIZIODEMO</IDServizio></ServiceData></PaymentRequest>";
		// The operation number is the current time, so each run is a new operation; sending the
		// same number again is refused with NUMOPERAZIONE_ERROR.
		PayServerSC oPortale = new PayServerSC(oConfig.readParameter("PS2S.Chiave." + sPortale), 1);
		oPortale.PS2S_Data2NetBuffer(sRichiesta, sPortale, new Date(), 1);

		// the module takes it: a framework session and order
		PayServer oRichiesta = new PayServer();
		// The method is stored with the request and shapes the later answer: after POST it goes
		// back as one buffer field, after GET as a ticket plus the return URL's query as hidden
		// fields.
		int iEsito = oRichiesta.gestioneRichiesta(oPortale.PS2S_NetBuffer(), "POST");
		if (iEsito != PayServer.SUCCESS) {
			System.out.println("richiesta rifiutata: " + PayServer.GetResultMessage(iEsito));
			// Exit code 1 tells a refused request apart from a run that got through.
			System.exit(1);
		}
		System.out.println("ordine: " + oRichiesta.getOrderIDFWK());

		// the framework, at the end of the payment, has the notification prepared
		System.out.println("notifica: " + new PayServerCb().PrepareLegacyMsg(1, oRichiesta.getOrderIDFWK()));

		// the module gives the portal the outcome on its return URL
		PayServer oRisposta = new PayServer();
		// A fresh PayServer is enough here: the request is found again from the framework order id
		// alone.
		iEsito = oRisposta.gestioneRisposta(oRichiesta.getOrderIDFWK());
		System.out.println("risposta: " + PayServer.GetResultMessage(iEsito));
		System.out.println("action: " + oRisposta.getActionURL());
		System.out.println("campi: " + oRisposta.getDatiRispostaHTML());
	}
}
