/*
 * Drives the module as a portal would. Requests packed by Portale are accepted, refused, reloaded,
 * answered and queried. Their notifications then go to Portale's loopback server, whose Commit
 * reply moves the stored notification state. The tests share the in-memory database, the
 * framework's stored orders and Portale's static s_sCommit and s_oNotifiche. So each test sets
 * s_sCommit before notifying, uses fresh operation numbers, and compares counts with a reading
 * taken first instead of fixed totals.
 */
package it.obrelor.servizi.pagamentoesterno.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.obrelor.framework.frameworkinterface.Framework;
import it.obrelor.framework.frameworkinterface.OrderComponentData;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PayServer, PayServerCb and PayServerNotifier, as the module joins them. */
class PayServerTest {

	/** A new request of a portal, accepted by POST. */
	private static PayServer accettata(String sRichiesta) {
		// The request is packed as PORTALE1 with CHIAVE1, and the test fails unless it is
		// accepted, so callers always start from a stored request with a session and an order.
		PayServer oPS = new PayServer();
		assertEquals(PayServer.SUCCESS, oPS.gestioneRichiesta(Portale.impacchetta(sRichiesta), "POST"));
		return oPS;
	}

	private static String risposta(PayServer oPS) {
		// The response buffer arrives URL-encoded, so it is decoded first and then opened with
		// PORTALE1's key into the plain XML the tests search.
		return Portale.spacchetta(URLDecoder.decode(oPS.getBufferDatiRisposta(), StandardCharsets.UTF_8), Portale.CHIAVE1);
	}

	private static void impostaStato(String sOrdine, int iStato) {
		// The order's state is written straight into the framework's stored order, outside
		// PayServer; an error source of 0 from updateOrder means the write succeeded.
		Framework oFWK = new Framework();
		OrderComponentData oOCD = oFWK.readOrder(sOrdine);
		oOCD.setStato(iStato);
		assertEquals(0, oFWK.updateOrder(oOCD).getErrorSource());
	}

	/** Builds the order's notification and sends it to the portal. */
	private static void notifica(String sOrdine) {
		// The buffer built by gestioneNotifica is read back from the same instance and posted, and
		// the tests show it reaching Portale's notification server.
		PayServer oPS = new PayServer();
		assertEquals(PayServer.SUCCESS, oPS.gestioneNotifica(sOrdine));
		assertEquals(PayServer.SUCCESS, oPS.gestioneInvioNotifica(oPS.getBufferDatiNotifica()));
	}

	@Test
	void nuovaRichiestaPostEGet() throws Exception {
		// The log is counted before any request, so the final check holds whatever earlier tests
		// logged.
		int iLog = Integer.parseInt(Portale.leggi("SELECT COUNT(*) FROM LogAccessi", null));
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		assertFalse(oPS.getSessionIDFWK().isEmpty());
		assertEquals("POST", Portale.leggi("SELECT Metodo FROM PaySrv_Richiesta WHERE NumOrdFWK=?", oPS.getOrderIDFWK()));
		assertNotNull(oPS.getOrdine());
		assertTrue(oPS.getModalitaPagamento().isEmpty());

		PayServerSC oSC = new PayServerSC("PAYSRVDB.properties");
		// For GET, the portal first trades its packed request for a request identifier through the
		// channel, then sends that identifier, packed again, in place of the request.
		assertEquals(0, oSC.PS2S_PS_Request2RID(Portale.impacchetta(Portale.richiesta(Portale.nuovaOperazione())), "PORTALE1", 10));
		PayServer oGet = new PayServer();
		assertEquals(PayServer.SUCCESS, oGet.gestioneRichiesta(Portale.impacchetta(oSC.PS2S_DataBuffer()), "GET"));
		assertEquals("GET", Portale.leggi("SELECT Metodo FROM PaySrv_Richiesta WHERE NumOrdFWK=?", oGet.getOrderIDFWK()));
		// The log is expected to gain one row for each of the two accepted requests.
		assertEquals(iLog + 2, Integer.parseInt(Portale.leggi("SELECT COUNT(*) FROM LogAccessi", null)));
	}

	@Test
	void richiesteRifiutate() {
		String sNumOp = Portale.nuovaOperazione();
		String sRichiesta = Portale.richiesta(sNumOp);
		accettata(sRichiesta);
		PayServer oPS = new PayServer();
		// Resending an operation number that was already accepted is refused as a repeat.
		assertEquals(PayServer.NUMOPERAZIONE_ERROR, oPS.gestioneRichiesta(Portale.impacchetta(sRichiesta), "POST"));
		assertEquals(PayServer.REQ_ERROR, oPS.gestioneRichiesta(Portale.impacchetta(Portale.richiesta(Portale.nuovaOperazione())
				.replace("utente@example.org", "")), "POST"));
		// Each of these calls changes one field of a fresh request: function STATO gives
		// FN_INVALID, an unknown IDServizio gives IDSERVIZIO_INVALID, and a non-numeric Importo
		// gives VALIDATION_ERROR.
		assertEquals(PayServer.FN_INVALID, oPS.gestioneRichiesta(Portale.impacchetta(Portale.richiesta(Portale.nuovaOperazione())
				.replace(">PAGAMENTO<", ">STATO<")), "POST"));
		assertEquals(PayServer.IDSERVIZIO_INVALID, oPS.gestioneRichiesta(Portale.impacchetta(Portale.richiesta(Portale.nuovaOperazione())
				.replace("SERVIZIODEMO", "IGNOTO")), "POST"));
		assertEquals(PayServer.VALIDATION_ERROR, oPS.gestioneRichiesta(Portale.impacchetta(Portale.richiesta(Portale.nuovaOperazione())
				.replace("<Importo>1000", "<Importo>mille")), "POST"));
		// The same request packed with a key other than CHIAVE1 gives PROT_ERROR.
		assertEquals(PayServer.PROT_ERROR, oPS.gestioneRichiesta(Portale.impacchetta(sRichiesta, "PORTALE1", "altra", new java.util.Date()), "POST"));
	}

	@Test
	void caricaRichiesta() throws Exception {
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		PayServer oNuovo = new PayServer();
		// Reloading with true starts a new order for the session; afterwards gestioneRisposta
		// refuses the old order and accepts the new one.
		assertEquals(PayServer.SUCCESS, oNuovo.caricaRichiesta(oPS.getSessionIDFWK(), true));
		assertNotEquals(oPS.getOrderIDFWK(), oNuovo.getOrderIDFWK());
		assertEquals(PayServer.IDORDINE_INVALID, new PayServer().gestioneRisposta(oPS.getOrderIDFWK()));
		assertEquals(PayServer.SUCCESS, new PayServer().gestioneRisposta(oNuovo.getOrderIDFWK()));

		PayServer oURL = new PayServer();
		// A reload with false is checked only for the back URL and for the framework application
		// taken from the stored request.
		assertEquals(PayServer.SUCCESS, oURL.caricaRichiesta(oPS.getSessionIDFWK(), false));
		assertEquals("http://portale.example/back", oURL.getUrlBackPortale());
		assertEquals("APPDEMO", oURL.ApplicazioneFWK());

		// a reload that fails keeps the stored request for the next one
		Portale.esegui("MERGE INTO paysrv_servizi KEY (IDSERVIZIO) VALUES ('SERVIZIOSOSPESO', 'APPDEMO', 'SRVDEMO', 'ENTEDEMO')");
		PayServer oSospeso = accettata(Portale.richiesta(Portale.nuovaOperazione()).replace("SERVIZIODEMO", "SERVIZIOSOSPESO"));
		// Deleting the service after acceptance makes the reload fail with the same code as an
		// unknown service.
		Portale.esegui("DELETE FROM paysrv_servizi WHERE IDSERVIZIO='SERVIZIOSOSPESO'");
		assertEquals(PayServer.IDSERVIZIO_INVALID, new PayServer().caricaRichiesta(oSospeso.getSessionIDFWK(), true));
		Portale.esegui("MERGE INTO paysrv_servizi KEY (IDSERVIZIO) VALUES ('SERVIZIOSOSPESO', 'APPDEMO', 'SRVDEMO', 'ENTEDEMO')");
		assertEquals(PayServer.SUCCESS, new PayServer().caricaRichiesta(oSospeso.getSessionIDFWK(), true));
	}

	@Test
	void caricaURL() {
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		PayServer oURL = new PayServer();
		// The home and style URLs and the framework session come from the session's stored
		// request; an unknown session gives SESSION_ERROR.
		assertEquals(PayServer.SUCCESS, oURL.caricaURL(oPS.getSessionIDFWK()));
		assertEquals("http://portale.example/home", oURL.getUrlHomePortale());
		assertEquals("http://portale.example/css", oURL.getURLCSS());
		assertEquals(oPS.getSessionIDFWK(), oURL.getSCD().getIdSessione());
		assertEquals(PayServer.SESSION_ERROR, new PayServer().caricaURL("SIGNOTA"));
	}

	@Test
	void rispostaPostConDatiSpecificiAccentati() {
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		PayServer oRisp = new PayServer();
		assertEquals(PayServer.SUCCESS, oRisp.gestioneRisposta(oPS.getOrderIDFWK()));
		// For POST, the action URL keeps URLDiRitorno whole, query included, and the escaped &amp;
		// is read back as &.
		assertEquals("http://portale.example/ritorno?a=1&b", oRisp.getActionURL());
		String sDati = risposta(oRisp);
		assertTrue(sDati.contains("<IDOrdine>" + oPS.getOrderIDFWK() + "</IDOrdine>"), sDati);
		// 1150 is the request's Importo 1000 plus its ImportoCommissioni 150, with
		// CalcoloCommissioni N.
		assertTrue(sDati.contains("<ImportoTransato>1150</ImportoTransato>"), sDati);
		// RitornaDatiSpecifici S returns the DatiSpecifici, and the accented letter survives
		// packing, URL encoding and unpacking.
		assertTrue(sDati.contains("caff\u00e8</Pratica>"), sDati);
		assertTrue(oRisp.getDatiRispostaHTML().startsWith("<input type=\"hidden\" id=\"buffer\""));
	}

	@Test
	void rispostaGetConTicketECampiNascosti() {
		PayServerSC oSC = new PayServerSC("PAYSRVDB.properties");
		assertEquals(0, oSC.PS2S_PS_Request2RID(Portale.impacchetta(Portale.richiesta(Portale.nuovaOperazione())), "PORTALE1", 10));
		PayServer oPS = new PayServer();
		assertEquals(PayServer.SUCCESS, oPS.gestioneRichiesta(Portale.impacchetta(oSC.PS2S_DataBuffer()), "GET"));

		PayServer oRisp = new PayServer();
		assertEquals(PayServer.SUCCESS, oRisp.gestioneRisposta(oPS.getOrderIDFWK()));
		// For GET, the action URL drops its query, and each query pair becomes a hidden field
		// instead; b gets an empty value.
		assertEquals("http://portale.example/ritorno", oRisp.getActionURL());
		assertTrue(oRisp.getDatiRispostaHTML().startsWith("<input type=\"hidden\" id=\"a\" name=\"a\" value=\"1\" />"
				+ "<input type=\"hidden\" id=\"b\" name=\"b\" value=\"\" />"));
		PayServerSC oTicket = new PayServerSC("PAYSRVDB.properties");
		// Here the response buffer is a ticket identifier; packed as PORTALE1, it is traded
		// through the channel for the sealed response, which opens with CHIAVE1.
		assertEquals(0, oTicket.PS2S_PS_TID2Ticket(Portale.impacchetta(oRisp.getBufferDatiRisposta()), "PORTALE1", 10));
		assertTrue(Portale.spacchetta(oTicket.PS2S_NetBuffer(), Portale.CHIAVE1).contains("<IDOrdine>" + oPS.getOrderIDFWK() + "</IDOrdine>"));
	}

	@Test
	void navigazione() {
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		PayServer oErr = new PayServer();
		// OP_BACK sends the user to URLBack with IDOperazione BACK.
		assertEquals(PayServer.SUCCESS, oErr.gestioneErrore(oPS.getSessionIDFWK(), PayServer.OP_BACK, 0));
		assertEquals("http://portale.example/back", oErr.getActionURL());
		assertTrue(risposta(oErr).contains("<IDOperazione>BACK</IDOperazione>"));
		// OP_ERROR goes to URLDiErrore, and with code 7 the answer carries CodiceErrore "-".
		assertEquals(PayServer.SUCCESS, oErr.gestioneErrore(oPS.getSessionIDFWK(), PayServer.OP_ERROR, 7));
		assertEquals("http://portale.example/errore", oErr.getActionURL());
		assertTrue(risposta(oErr).contains("<IDOperazione>ERROR</IDOperazione><CodiceErrore>-</CodiceErrore>"));
		// Operation 4 is refused with WRONG_PARAM, and an unknown session with ORDERR_ERROR.
		assertEquals(PayServer.WRONG_PARAM, oErr.gestioneErrore(oPS.getSessionIDFWK(), 4, 0));
		assertEquals(PayServer.ORDERR_ERROR, oErr.gestioneErrore("SIGNOTA", PayServer.OP_HOME, 0));
	}

	@Test
	void statoDiOperazioneDefinitivaEIgnota() throws Exception {
		String sNumOp = Portale.nuovaOperazione();
		PayServer oPS = accettata(Portale.richiesta(sNumOp));
		// With state 1 forced and the response built, the status query for the operation number
		// reports Esito 1 and its description.
		impostaStato(oPS.getOrderIDFWK(), 1);
		assertEquals(PayServer.SUCCESS, new PayServer().gestioneRisposta(oPS.getOrderIDFWK()));

		PayServer oStato = new PayServer();
		String sDomanda = "<PaymentStatus><PortaleID>PORTALE1</PortaleID><NumeroOperazione>" + sNumOp + "</NumeroOperazione></PaymentStatus>";
		assertEquals(PayServer.SUCCESS, oStato.gestioneRichiestaStato(Portale.impacchetta(sDomanda), "POST"));
		assertTrue(risposta(oStato).contains("<IDOrdine>" + oPS.getOrderIDFWK() + "</IDOrdine>"));
		assertTrue(risposta(oStato).contains("<Esito>1</Esito><EsitoD>pagamento eseguito</EsitoD>"));

		// a portal code that is not the framework's numeric state
		Portale.esegui("MERGE INTO paysrv_StatePag KEY (StatePagID) VALUES (3, 'ANNULLATO', 'pagamento annullato', 2)");
		// With a state row 3 added, an order in that state is still found by its operation number;
		// only its order ID is checked.
		String sNumOpAnnullata = Portale.nuovaOperazione();
		PayServer oAnnullato = accettata(Portale.richiesta(sNumOpAnnullata));
		impostaStato(oAnnullato.getOrderIDFWK(), 3);
		assertEquals(PayServer.SUCCESS, new PayServer().gestioneRisposta(oAnnullato.getOrderIDFWK()));
		assertEquals(PayServer.SUCCESS, oStato.gestioneRichiestaStato(Portale.impacchetta(sDomanda.replace(sNumOp, sNumOpAnnullata)), "POST"));
		assertTrue(risposta(oStato).contains("<IDOrdine>" + oAnnullato.getOrderIDFWK() + "</IDOrdine>"), risposta(oStato));

		// An unknown operation number does not fail the call; it returns SUCCESS with Esito -1 in
		// the answer.
		assertEquals(PayServer.SUCCESS, oStato.gestioneRichiestaStato(Portale.impacchetta(sDomanda.replace(sNumOp, "IGNOTA")), "POST"));
		assertTrue(risposta(oStato).contains("<Esito>-1</Esito><EsitoD>operazione sconosciuta</EsitoD>"));
	}

	@Test
	void notificaConfermata() throws Exception {
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		Portale.s_sCommit = "OK";
		notifica(oPS.getOrderIDFWK());
		assertEquals(PayServer.ST_COMMITED, Portale.statoNotifica(oPS.getOrderIDFWK()));
	}

	@Test
	void statiDiNotifica() throws Exception {
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		PayServer oNotifica = new PayServer();
		assertEquals(PayServer.SUCCESS, oNotifica.gestioneNotifica(oPS.getOrderIDFWK()));
		String sMessaggio = oNotifica.getBufferDatiNotifica();
		// With the portal replying KO, the same buffer is sent three times; after the first two
		// sends the state stays ST_NOTIFIED, and after the third it becomes ST_FAILED.
		Portale.s_sCommit = "KO";
		for (int iTentativo = 0; iTentativo < 2; iTentativo++) {
			assertEquals(PayServer.SUCCESS, oNotifica.gestioneInvioNotifica(sMessaggio));
			assertEquals(PayServer.ST_NOTIFIED, Portale.statoNotifica(oPS.getOrderIDFWK()));
		}
		assertEquals(PayServer.SUCCESS, oNotifica.gestioneInvioNotifica(sMessaggio));
		assertEquals(PayServer.ST_FAILED, Portale.statoNotifica(oPS.getOrderIDFWK()));

		PayServer oNegativo = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		// The request says NotificaEsitiNegativi N and the order is forced to state 2, so
		// notifying ends in ST_NEGATIVENOTREQUIRED. The unchanged counter shows that nothing
		// reached the portal server.
		impostaStato(oNegativo.getOrderIDFWK(), 2);
		int iNotifiche = Portale.s_oNotifiche.get();
		notifica(oNegativo.getOrderIDFWK());
		assertEquals(PayServer.ST_NEGATIVENOTREQUIRED, Portale.statoNotifica(oNegativo.getOrderIDFWK()));
		assertEquals(iNotifiche, Portale.s_oNotifiche.get());

		// With the URLDiNotifica value removed, gestioneNotifica returns NONOTIFY and the state
		// stays ST_CURRENT.
		PayServer oSenzaURL = accettata(Portale.richiesta(Portale.nuovaOperazione()).replace(Portale.urlNotifica(), ""));
		assertEquals(PayServer.NONOTIFY, oNotifica.gestioneNotifica(oSenzaURL.getOrderIDFWK()));
		assertEquals(PayServer.ST_CURRENT, Portale.statoNotifica(oSenzaURL.getOrderIDFWK()));
	}

	@Test
	void notificatorePollingRispedisceLeNotificate() throws Exception {
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		PayServerCb oCb = new PayServerCb();
		Portale.s_sCommit = "KO";
		// Through the framework callback, message 0 is prepared and sent, and the portal's KO
		// leaves the order ST_NOTIFIED.
		assertTrue(oCb.SendLegacyMsg(0, oCb.PrepareLegacyMsg(0, oPS.getOrderIDFWK())));
		assertEquals(PayServer.ST_NOTIFIED, Portale.statoNotifica(oPS.getOrderIDFWK()));
		Portale.s_sCommit = "OK";
		// One notifier run, with the portal now replying OK, resends the notified order and
		// commits it.
		PayServerNotifier.main(new String[0]);
		assertEquals(PayServer.ST_COMMITED, Portale.statoNotifica(oPS.getOrderIDFWK()));
	}

	@Test
	void pollingAlPiuMaxNumOperations(@TempDir Path oDir) throws Exception {
		// A copy of the test properties in a temporary folder limits one polling run to a single
		// operation.
		Files.writeString(oDir.resolve("PAYSRVDB.properties"), Files.readString(Paths.get("src/test/resources/PAYSRVDB.properties"))
				.replace("MaxNumOperations=100", "MaxNumOperations=1"));
		Portale.s_sCommit = "KO";
		// Two orders are left notified but uncommitted, so at least two are waiting when polling
		// starts.
		for (int iOrdine = 0; iOrdine < 2; iOrdine++) {
			notifica(accettata(Portale.richiesta(Portale.nuovaOperazione())).getOrderIDFWK());
		}
		int iNotifiche = Portale.s_oNotifiche.get();
		// A single poll on that folder's settings is expected to add exactly one delivery,
		// whatever earlier tests left waiting.
		assertEquals(PayServer.SUCCESS, new PayServer(oDir.toString(), true).gestionePollingNotifiche());
		assertEquals(iNotifiche + 1, Portale.s_oNotifiche.get());
	}

	@Test
	void callbackDelFramework() throws Exception {
		PayServer oPS = accettata(Portale.richiesta(Portale.nuovaOperazione()));
		PayServerCb oCb = new PayServerCb();
		// Message 1's buffer names the order it was prepared for.
		String sMessaggio = oCb.PrepareLegacyMsg(1, oPS.getOrderIDFWK());
		assertTrue(sMessaggio.contains("<IDOrdine>" + oPS.getOrderIDFWK() + "</IDOrdine>"));
		Portale.s_sCommit = "OK";
		assertTrue(oCb.SendLegacyMsg(1, sMessaggio));
		assertEquals(PayServer.ST_COMMITED, Portale.statoNotifica(oPS.getOrderIDFWK()));
		// Message 3 gives an empty buffer for the same order.
		assertEquals("", oCb.PrepareLegacyMsg(3, oPS.getOrderIDFWK()));
		assertTrue(oCb.SendReceipt(oPS.getOrderIDFWK()));
	}

	@Test
	void codificaFWK() {
		PayServer oPS = new PayServer();
		// The service maps to the framework's application, service and entity, which the three
		// getters read back; an unknown service gives IDSERVIZIO_INVALID.
		assertEquals(PayServer.SUCCESS, oPS.codificaFWK("SERVIZIODEMO"));
		assertEquals("APPDEMO", oPS.ApplicazioneFWK());
		assertEquals("SRVDEMO", oPS.ServizioFWK());
		assertEquals("ENTEDEMO", oPS.EnteFWK());
		assertEquals(PayServer.IDSERVIZIO_INVALID, oPS.codificaFWK("IGNOTO"));
	}

	@Test
	void messaggiDeiCodici() {
		assertEquals("richiesta ripetuta", PayServer.GetResultMessage(PayServer.NUMOPERAZIONE_ERROR));
		assertEquals("error.portale.pagamento.richiestaripetuta", PayServer.GetResultMessageID(PayServer.NUMOPERAZIONE_ERROR));
	}
}
