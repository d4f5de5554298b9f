/*
 * Plays the portal in the tests. It seals and opens envelopes through PayServerSC with a portal
 * key, and builds fresh requests from one template. It reads and changes the shared in-memory
 * database, and runs one loopback HTTP server that answers the module's notifications. Each reply
 * carries whatever s_sCommit holds at that moment, so tests steer the commit outcome through that
 * field and count deliveries with s_oNotifiche.
 */
package it.obrelor.servizi.pagamentoesterno.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A portal as the tests play it: it packs and unpacks envelopes with its own key, sends requests
 * and answers the module's notifications on a loopback HTTP server.
 */
class Portale {

	/**
	 * CHIAVE1 belongs to PORTALE1, the template's portal; CHIAVE2 seals envelopes sent as
	 * PORTALE2.
	 */
	static final String CHIAVE1 = "chiave-portale-1";
	static final String CHIAVE2 = "chiave-portale-2";

	/**
	 * NUMOP and NOTIFICA are placeholders that richiesta replaces; &amp; is the XML escape of & in
	 * the return URL's query.
	 */
	static final String RICHIESTA = "<PaymentRequest><PortaleID>PORTALE1</PortaleID><Funzione>PAGAMENTO</Funzione>"
			+ "<URLDiRitorno>http://portale.example/ritorno?a=1&amp;b</URLDiRitorno><URLDiErrore>http://portale.example/errore</URLDiErrore>"
			+ "<URLDiNotifica>NOTIFICA</URLDiNotifica><CommitNotifica>S</CommitNotifica>"
			+ "<URLBack>http://portale.example/back</URLBack><URLHome>http://portale.example/home</URLHome>"
			+ "<EmailPortale>portale@example.org</EmailPortale><RitornaDatiSpecifici>S</RitornaDatiSpecifici>"
			+ "<NotificaEsitiNegativi>N</NotificaEsitiNegativi>"
			+ "<PaymentData><NumeroOperazione>NUMOP</NumeroOperazione><Valuta>EUR</Valuta><Importo>1000</Importo>"
			+ "<ImportoCommissioni>150</ImportoCommissioni><CalcoloCommissioni>N</CalcoloCommissioni></PaymentData>"
			+ "<UserData><EmailUtente>utente@example.org</EmailUtente><IdentificativoUtente>RSSMRA80A01H501U</IdentificativoUtente></UserData>"
			+ "<ServiceData><IDServizio>SERVIZIODEMO</IDServizio><URLCSS>http://portale.example/css</URLCSS>"
			+ "<DatiSpecifici><Pratica>caff\u00e8</Pratica></DatiSpecifici></ServiceData>"
			+ "<AccountingData><ImportoContabile><Identificativo>C1</Identificativo><Valore>1000</Valore></ImportoContabile></AccountingData>"
			+ "</PaymentRequest>";

	/**
	 * Appended to each operation number, this counter keeps two numbers made in the same
	 * millisecond distinct.
	 */
	private static final AtomicInteger s_oContatore = new AtomicInteger();
	private static HttpServer s_oServer;
	/** The Commit value of the next replies. */
	static volatile String s_sCommit = "OK";
	/** Notifications received so far. */
	static final AtomicInteger s_oNotifiche = new AtomicInteger();

	/**
	 * The envelope's date is a parameter so tests can make stale envelopes; packing must return 0.
	 */
	static String impacchetta(String sDati, String sComp, String sChiave, Date dt) {
		PayServerSC oSC = new PayServerSC(sChiave, 1);
		assertEquals(0, oSC.PS2S_Data2NetBuffer(sDati, sComp, dt, 1));
		return oSC.PS2S_NetBuffer();
	}

	static String impacchetta(String sDati) {
		return impacchetta(sDati, "PORTALE1", CHIAVE1, new Date());
	}

	static String spacchetta(String sNet, String sChiave) {
		PayServerSC oSC = new PayServerSC(sChiave, 1);
		// Every unpacking here passes an empty component and a window of 10, and the test fails
		// unless the channel returns 0.
		assertEquals(0, oSC.PS2S_Net2DataBuffer(sNet, "", 10));
		return oSC.PS2S_DataBuffer();
	}

	static String nuovaOperazione() {
		return "OP" + System.currentTimeMillis() + "-" + s_oContatore.incrementAndGet();
	}

	/** The request of a new operation, notified to this portal's server. */
	static String richiesta(String sNumOp) {
		// Building a request calls urlNotifica, which starts the server on first use.
		return RICHIESTA.replace("NUMOP", sNumOp).replace("NOTIFICA", urlNotifica());
	}

	/**
	 * Synchronized so that only one server is created; port 0 lets the system pick a free port,
	 * which is read back into the URL.
	 */
	static synchronized String urlNotifica() {
		if (s_oServer == null) {
			try {
				s_oServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
			s_oServer.createContext("/notifica", oExchange -> {
				String sForm = new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// The body is a form starting with buffer= followed by the URL-encoded envelope,
				// which is opened with CHIAVE1.
				String sDati = spacchetta(URLDecoder.decode(sForm.substring("buffer=".length()), StandardCharsets.UTF_8), CHIAVE1);
				s_oNotifiche.incrementAndGet();
				// The reply echoes PortaleID, NumeroOperazione and IDOrdine, so the notification
				// must hold all three.
				String sRisposta = "<CommitMsg>" + tag(sDati, "PortaleID") + tag(sDati, "NumeroOperazione") + tag(sDati, "IDOrdine")
						+ "<Commit>" + s_sCommit + "</Commit></CommitMsg>";
				byte[] aRisposta = sRisposta.getBytes(StandardCharsets.UTF_8);
				// The length sent is the byte count of the UTF-8 reply, not its character count.
				oExchange.sendResponseHeaders(200, aRisposta.length);
				try (OutputStream oOut = oExchange.getResponseBody()) {
					oOut.write(aRisposta);
				}
			});
			s_oServer.start();
		}
		return "http://localhost:" + s_oServer.getAddress().getPort() + "/notifica";
	}

	private static String tag(String sXml, String sTag) {
		// The cut ends after the closing tag, which is "</", the name and ">", hence the 3. For
		// IDOrdine with "</" at index 40, the cut ends at 51.
		return sXml.substring(sXml.indexOf("<" + sTag + ">"), sXml.indexOf("</" + sTag + ">") + sTag.length() + 3);
	}

	/** One value of the test database. */
	static String leggi(String sSql, String sParam) throws SQLException {
		try (Connection oConn = DriverManager.getConnection("jdbc:h2:mem:paysrv", "sa", "");
			 PreparedStatement oPS = oConn.prepareStatement(sSql)) {
			if (sParam != null) oPS.setString(1, sParam);
			try (ResultSet oRslt = oPS.executeQuery()) {
				// Only the first column of the first row is returned, or null when no row matches.
				return oRslt.next() ? oRslt.getString(1) : null;
			}
		}
	}

	/** Changes the test database, as an administrator would. */
	static void esegui(String sSql) throws SQLException {
		try (Connection oConn = DriverManager.getConnection("jdbc:h2:mem:paysrv", "sa", "");
			 Statement oStmt = oConn.createStatement()) {
			oStmt.executeUpdate(sSql);
		}
	}

	static int statoNotifica(String sOrdine) throws SQLException {
		// When the order has no request row, leggi returns null and parseInt throws
		// NumberFormatException.
		return Integer.parseInt(leggi("SELECT StatoNotifica FROM PaySrv_Richiesta WHERE NumOrdFWK=?", sOrdine));
	}
}
