/*
 * Checks the channel as a portal meets it. A long payload with an accented character is traded for
 * a request or ticket identifier and later traded back whole. Each identifier redeems once.
 * Tampered, stale, unknown-sender or unwrapped envelopes each get their own negative code. rid()
 * and tid() each return an identifier packed again, ready to send.
 */
package it.obrelor.servizi.pagamentoesterno.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** The secure channel, server side, as a portal uses it. */
class PayServerSCTest {

	/** Long enough to need segments beyond the root one. */
	private static final String LUNGO = "<Richiesta>" + "x".repeat(2500) + "\u00e8</Richiesta>";

	/**
	 * Each call gives a new channel, yet a redeemed identifier is refused by a later instance too,
	 * so that record lives outside the object.
	 */
	private static PayServerSC server() {
		return new PayServerSC("PAYSRVDB.properties");
	}

	private static String rid() {
		PayServerSC oServer = server();
		// The window of 10 is used throughout these tests; 0 means accepted, and the data buffer
		// then holds the request identifier.
		assertEquals(0, oServer.PS2S_PS_Request2RID(Portale.impacchetta(LUNGO), oServer.ComponenteDefault(), 10));
		return Portale.impacchetta(oServer.PS2S_DataBuffer());
	}

	private static String tid() {
		PayServerSC oServer = server();
		assertEquals(0, oServer.PS2S_PS_Ticket2TID(LUNGO));
		// Because it is sent as PORTALE2, the ticket comes back sealed with CHIAVE2, the key the
		// check in the first test opens it with.
		return Portale.impacchetta(oServer.PS2S_NetBuffer(), "PORTALE2", Portale.CHIAVE2, new Date());
	}

	@Test
	void richiestaETicketTornanoInteri() {
		PayServerSC oLettore = server();
		assertEquals(0, oLettore.PS2S_PS_RID2Request(rid(), "PORTALE1", 10));
		assertEquals(LUNGO, oLettore.PS2S_DataBuffer());
		assertEquals("PORTALE1", oLettore.PS2S_Componente());

		PayServerSC oRichiedente = server();
		assertEquals(0, oRichiedente.PS2S_PS_TID2Ticket(tid(), "PORTALE1", 10));
		assertEquals(LUNGO, Portale.spacchetta(oRichiedente.PS2S_NetBuffer(), Portale.CHIAVE2));
	}

	@Test
	void identificativiUsatiOIgnoti() {
		String sRID = rid();
		assertEquals(0, server().PS2S_PS_RID2Request(sRID, "PORTALE1", 10));
		// A second redeem of the same identifier gives -11 and an unknown one -10; for tickets the
		// matching codes are -13 and -12.
		assertEquals(-11, server().PS2S_PS_RID2Request(sRID, "PORTALE1", 10));
		assertEquals(-10, server().PS2S_PS_RID2Request(Portale.impacchetta("PIGNOTO"), "PORTALE1", 10));

		String sTID = tid();
		assertEquals(0, server().PS2S_PS_TID2Ticket(sTID, "PORTALE1", 10));
		assertEquals(-13, server().PS2S_PS_TID2Ticket(sTID, "PORTALE1", 10));
		assertEquals(-12, server().PS2S_PS_TID2Ticket(Portale.impacchetta("DIGNOTO"), "PORTALE1", 10));
	}

	@Test
	void bustaRifiutata() {
		String sBusta = Portale.impacchetta("<Dati>uno</Dati>");
		// The regex lifts the data section out of a second envelope, so splicing it into the first
		// breaks that envelope's seal and gives -1.
		String sDatiAltrui = Portale.impacchetta("<Dati>due</Dati>").replaceAll("^.*(<Dati>.*</Dati>).*$", "$1");
		assertEquals(-1, server().PS2S_Net2DataBuffer(sBusta.replaceAll("<Dati>.*</Dati>", sDatiAltrui), "PORTALE1", 10));
		// An envelope eleven minutes old against a window of 10 gives -4; an unknown sender gives
		// -3, and bare XML with no envelope -6.
		assertEquals(-4, server().PS2S_Net2DataBuffer(
				Portale.impacchetta("<Dati/>", "PORTALE1", Portale.CHIAVE1, new Date(System.currentTimeMillis() - 11 * 60000L)), "PORTALE1", 10));
		assertEquals(-3, server().PS2S_Net2DataBuffer(Portale.impacchetta("<Dati/>", "IGNOTO", "k", new Date()), "PORTALE1", 10));
		assertEquals(-6, server().PS2S_Net2DataBuffer("<Dati>uno</Dati>", "PORTALE1", 10));
	}
}
