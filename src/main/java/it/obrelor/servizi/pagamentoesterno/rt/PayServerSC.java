package it.obrelor.servizi.pagamentoesterno.rt;

import it.obrelor.osa.secretcode.SCBase;
import it.obrelor.osa.stringgen.StringGen;
import it.obrelor.osa.util.DBUtil;
import it.obrelor.util.SegmentedString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
* Classe che implementa la comunicazione tra il Client e Server.
*/
public class PayServerSC extends SCBase {

	/**
	 * Costruttore.
	 * Crea l'oggetto.
	 *
	 * @param DBConfigFile Il file di properties con i dati di connessione al DB.
	 *
	 */
	public PayServerSC(String DBConfigFile){
		super(DBConfigFile);
	}

	/**
	 * Costruttore.
	 * Crea l'oggetto usando il file di properties "RglsCIGDB.properties".
	 *
	 * @param dirFile non usato.
	 * @param bFlag non usato.
	 *
	 */
	public PayServerSC(String dirFile,boolean bFlag){
		// Both arguments are ignored; the connection always comes from RglsCIGDB.properties.
		this("RglsCIGDB.properties");
	}

	public PayServerSC(String sChiave,int iType){
		super(sChiave,iType);
	}

	public String ComponenteDefault(){
		return super.ComponenteDefault();
	}

	public String PS2S_NetBuffer(){
		return super.PS2S_NetBuffer();
	}

	public String PS2S_DataBuffer(){
		return super.PS2S_DataBuffer();
	}

	public String PS2S_Componente(){
		return super.PS2S_Componente();
	}

	public int PS2S_Net2DataBuffer(String sNetBuffer,String sCompDefault,int lFinestraTemporale){
		return super.PS2S_Net2DataBuffer(sNetBuffer,sCompDefault,lFinestraTemporale);
	}

	public int PS2S_Data2NetBuffer(String sDataBuffer,String sComp,Date dt,int iProtocolVersion){
		return super.PS2S_Data2NetBuffer(sDataBuffer,sComp,dt,iProtocolVersion);
	}

	public int PS2S_PS_Request2RID(String sRequestBuffer,String sCompDefault,int lFinestraTemporale){
		// Request identifiers are generated with prefix character 'P', ticket identifiers with 'D'
		// (see PS2S_PS_Ticket2TID).
		return pPS2S_Server_Request2RID(sRequestBuffer,sCompDefault,lFinestraTemporale,'P');
	}

	public int PS2S_PS_TID2Ticket(String sTIDBuffer,String sCompDefault , int lFinestraTemporale){
		return pPS2S_Server_TID2Ticket(sTIDBuffer,sCompDefault,lFinestraTemporale);
	}

	public int PS2S_PS_RID2Request(String sRIDBuffer,String sCompDefault , int lFinestraTemporale){
		return pPS2S_Server_RID2Request(sRIDBuffer,sCompDefault,lFinestraTemporale);
	}

	public int PS2S_PS_Ticket2TID(String sTicketBuffer){
		return pPS2S_Server_Ticket2TID(sTicketBuffer,'D');
	}

	/**
	 * Salva la richiesta e ne genera l'identificativo.
	 *
	 * @param RequestBuffer
	 * @param CompDefault
	 * @param FinestraTemporale
	 * @param cId
	 * @return 0 se ok, altrimenti un codice di errore
	 */
	private int pPS2S_Server_Request2RID(String RequestBuffer,String CompDefault,int FinestraTemporale,char cId){
		//0. Trace
		p_oTracer.traceInfo("Entr PS2S_CS_Request2RID, RequestBuffer=" + RequestBuffer);
		//1. Unpacking
		int res = PS2S_Net2DataBuffer(RequestBuffer,CompDefault,FinestraTemporale);
		// The request is stored only if it unpacks, which also runs the time-window check passed
		// in lFinestraTemporale.
		if (res != 0) {
			p_oTracer.traceError("Exit PS2S_CS_Request2RID - NET2DATA, ret=" + res);
			return res;
		}
		//2. Genera Identificativo
		StringGen oSG = new StringGen();
		// The identifier is made before the transaction, so a failed insert simply discards it.
		String Identificatore = oSG.Identificativo(cId);
		//3. Insert
		Statement oStmt = null;
		try {
			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			// Only the root segment goes into TabellaIdentificativo; any further segments go to
			// TabellaIdentificativoData under the same identifier.
			SegmentedString sSSRequestBuffer = new SegmentedString(RequestBuffer);
			//3. Begin Transaction
			p_oDBConnection.BeginTransaction();
			String sSqlStmt; //Prepate the sql statement (1st part)
			sSqlStmt = "INSERT INTO " + p_oDBOwner + "TabellaIdentificativo (Identificativo, DataOra, Stato, Buffer) VALUES (";
			// Stato 0 marks the row as not yet read; the retrieval methods accept only this state
			// and then set it to 1.
			sSqlStmt = sSqlStmt + DBUtil.createParam(Identificatore)+ ", " + DBUtil.createParam(DBUtil.now()) + ", " + DBUtil.createParam(0) + ", " + DBUtil.createParam(sSSRequestBuffer.getRootSegment()) + ")";
			int ret = oStmt.executeUpdate(sSqlStmt);
			// Exactly one inserted row is expected; any other count is rolled back and reported as
			// 83886086.
			if (1!=ret ) {
				p_oDBConnection.RollbackTransaction();
				oStmt.close();
				p_oTracer.traceError("Exit PS2S_CS_Request2RID - SQL: "+ret);
				return 83886086;
			}
			// 3.1 Second Segmented String Insert
			if (sSSRequestBuffer.getSegmentNumber()>0) {
				// The extra segments join the same transaction as the root row, so on failure the
				// rollback also drops the root row.
				if (!SegmentedString.insertSegmentedString(this.getClass().getName(),oStmt,"TabellaIdentificativoData",RequestBuffer,Identificatore,"Buffer")) {
					p_oDBConnection.RollbackTransaction();
					oStmt.close();
					p_oTracer.traceError("Exit PS2S_CS_Request2RID - Errore in insertSegmentedString");
					return 83886086;
				}
			}
			//4. Commit
			p_oDBConnection.CommitTransaction();
			oStmt.close();
		}
		catch (SQLException ex) { p_oTracer.traceException(ex,"Exit PS2S_CS_Request2RID"); pRollbackClose(oStmt); return 83886086; }
			//5. Setting properties
			super.sPS2S_DataBuffer = Identificatore;
			//6. Trace and return
			p_oTracer.traceInfo("Exit PS2S_CS_Request2RID, sPS2S_DataBuffer=" + sPS2S_DataBuffer);
			return 0;
	}

	/**
	 * Recupera il ticket associato all'identificativo e lo marca come usato.
	 *
	 * @param TIDBuffer
	 * @param CompDefault
	 * @param FinestraTemporale
	 * @return 0 se ok, altrimenti un codice di errore
	 */
	private int pPS2S_Server_TID2Ticket(String TIDBuffer, String CompDefault, int FinestraTemporale){
		String Ticket = "";
		//0. Trace
		p_oTracer.traceInfo("Entr PS2S_CS_TID2Ticket, TIDBuffer=" + TIDBuffer);
		//1. Unpacking
		int res = PS2S_Net2DataBuffer(TIDBuffer,CompDefault,FinestraTemporale);
		if (res!=0) return res;
		// PS2S_Net2DataBuffer leaves the unpacked identifier and the requesting component in the
		// base fields; they are copied here before later calls overwrite them.
		String Identificatore = sPS2S_DataBuffer;
		String ComponenteRichiesta = sPS2S_Componente;
		//2. Retrieving Ticket
		Statement oStmt = null;
		try {
			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			String ssql = "SELECT Identificativo, DataOra, Stato, Buffer FROM "+p_oDBOwner+"TabellaIdentificativo TabellaIdentificativo WHERE Identificativo=" + DBUtil.createParam(Identificatore);
			ResultSet oRslt = oStmt.executeQuery(ssql);
			// -12 means the identifier is unknown, -13 means the ticket was already read (Stato
			// not 0).
			if (!oRslt.next()) { //Error
				oRslt.close(); oStmt.close();
				p_oTracer.traceError("Exit PS2S_CS_TID2Ticket, Error on ExecuteQuery");
				return -12;
			}
			if (oRslt.getInt("Stato")!=0) { //Error
				p_oTracer.traceError("Exit PS2S_CS_TID2Ticket, Ticket " + Identificatore + " in stato " + oRslt.getInt("Stato"));
				oRslt.close(); oStmt.close();
				return -13;
			}
			Ticket = oRslt.getString("Buffer");
			oRslt.close();
			// The full ticket is the root column plus the segments from TabellaIdentificativoData,
			// in that order.
			Ticket += SegmentedString.readSegmentedString(this.getClass().getName(),oStmt,"TabellaIdentificativoData","Buffer",Identificatore);
			//3. Update Stato
			String sSqlStmt;
			// Setting Stato to 1 makes the ticket single-use, so a second call for the same
			// identifier returns -13. These statements run without BeginTransaction, unlike the
			// inserts.
			sSqlStmt = "UPDATE " + p_oDBOwner + "TabellaIdentificativo SET Stato=" + DBUtil.createParam(1) + " WHERE Identificativo=" + DBUtil.createParam(Identificatore);
			int ret = oStmt.executeUpdate(sSqlStmt);
			if (1!=ret) { //Error
				oStmt.close();
				p_oTracer.traceError("Exit PS2S_CS_TID2Ticket, ret=" + ret);
				return 83886084;
			}
			oStmt.close();
			//4. Packing
			res = PS2S_Data2NetBuffer(Ticket,ComponenteRichiesta,new Date(),ProtocolVersion());
			if (res!=0) {
				p_oTracer.traceError("Exit PS2S_CS_TID2Ticket - DATA2NET, ret=" + res);
				return res;
			}
		}
		catch (SQLException ex) { p_oTracer.traceException(ex,"Exit PS2S_CS_TID2Ticket"); pClose(oStmt); return 15728640; }
		p_oTracer.traceInfo("Exit PS2S_CS_TID2Ticket");
		return 0;
	}

	/**
	 * Salva il ticket e ne genera l'identificativo.
	 *
	 * @param TicketBuffer
	 * @param cId
	 * @return 0 se ok, altrimenti un codice di errore
	 */
	private int pPS2S_Server_Ticket2TID(String TicketBuffer, char cId){
		//0. Trace
		p_oTracer.traceInfo("Entr PS2S_CS_Ticket2TID, TicketBuffer=" + TicketBuffer);
		//1. Genera Identificativo
		StringGen oSG = new StringGen();
		String Identificatore = oSG.Identificativo(cId);
		//2. Insert
		Statement oStmt = null;
		try {
			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			SegmentedString sSSTicketBuffer = new SegmentedString(TicketBuffer);
			//2. Begin Transaction
			p_oDBConnection.BeginTransaction();
			String sSqlStmt; //Prepate the sql statement (1st part)
			sSqlStmt = "INSERT INTO " + p_oDBOwner + "TabellaIdentificativo (Identificativo, DataOra, Stato, Buffer) VALUES (";
                        sSqlStmt = sSqlStmt + DBUtil.createParam(Identificatore)+ ", " + DBUtil.createParam(DBUtil.now()) + ", " + DBUtil.createParam(0) + ", " + DBUtil.createParam(sSSTicketBuffer.getRootSegment()) + ")";
			int ret = oStmt.executeUpdate(sSqlStmt);
			// Unlike Request2RID, this path closes the statement without calling
			// RollbackTransaction.
			if (1!=ret ) {
				oStmt.close();
				p_oTracer.traceError("Exit PS2S_CS_Ticket2TID - SQL, ret=" + ret);
				return 83886086;
			}
			// 2.1 Second Segmented String Insert
			if (sSSTicketBuffer.getSegmentNumber()>0) {
				if (!SegmentedString.insertSegmentedString(this.getClass().getName(),oStmt,"TabellaIdentificativoData",TicketBuffer,Identificatore,"Buffer")) {
					p_oDBConnection.RollbackTransaction();
					oStmt.close();
					p_oTracer.traceError("Exit PS2S_CS_Ticket2TID - Errore in insertSegmentedString");
					return 83886086;
				}
			}
			//3. Commit
			p_oDBConnection.CommitTransaction();
			oStmt.close();
		}
		catch (SQLException ex) { p_oTracer.traceException(ex,"Exit PS2S_CS_Ticket2TID"); pRollbackClose(oStmt); return 83886086; }
		//4. Updating output parameter
		super.sPS2S_NetBuffer = Identificatore;
		//5. Trace and return
		p_oTracer.traceInfo("Exit PS2S_CS_Ticket2TID, PS2S_NetBuffer=" + sPS2S_NetBuffer);
		return 0;
	}

	/**
	 * Recupera la richiesta associata all'identificativo e la marca come usata.
	 *
	 * @param RIDBuffer
	 * @param CompDefault
	 * @param FinestraTemporale
	 * @return 0 se ok, altrimenti un codice di errore
	 */
	private int pPS2S_Server_RID2Request(String RIDBuffer, String CompDefault, int FinestraTemporale){
		String Request = "";
		//0. Trace
		p_oTracer.traceInfo("Entr PS2S_CS_RID2Request, RIDBuffer=" + RIDBuffer);
		//1. Unpacking
		int res = PS2S_Net2DataBuffer(RIDBuffer,CompDefault,FinestraTemporale);
		// The first unpack yields only the identifier; the stored request is unpacked again
		// further down.
		if (res!=0) return res;
		String Identificatore = sPS2S_DataBuffer;
		//2. Retrieving Request
		Statement oStmt = null;
		try {
			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			String ssql = "SELECT Identificativo, DataOra, Stato, Buffer FROM "+p_oDBOwner+"TabellaIdentificativo TabellaIdentificativo WHERE Identificativo=" + DBUtil.createParam(Identificatore);
			ResultSet oRslt = oStmt.executeQuery(ssql);
			if (!oRslt.next()) { //Error
				oRslt.close(); oStmt.close();
				p_oTracer.traceError("Exit PS2S_CS_RID2Request, Error on ExecuteQuery");
				// -10 means unknown identifier, -11 means already read; these are the request-side
				// counterparts of -12 and -13.
				return -10;
			}
			if (oRslt.getInt("Stato")!=0) { //Error
				p_oTracer.traceError("Exit PS2S_CS_RID2Request, Request " + Identificatore + " in stato " + oRslt.getInt("Stato"));
				oRslt.close(); oStmt.close();
				return -11;
			}
			Request = oRslt.getString("Buffer");
			oRslt.close();
			Request += SegmentedString.readSegmentedString(this.getClass().getName(),oStmt,"TabellaIdentificativoData","Buffer",Identificatore);
			//3. Update Stato
			String sSqlStmt;
			// The request is marked as used before it is unpacked, so a stored request that fails
			// to unpack below still cannot be read again.
			sSqlStmt = "UPDATE " + p_oDBOwner + "TabellaIdentificativo SET Stato=" + DBUtil.createParam(1) + " WHERE Identificativo=" + DBUtil.createParam(Identificatore);
			int ret = oStmt.executeUpdate(sSqlStmt);
			if (1!=ret) { //Error
				oStmt.close();
				p_oTracer.traceError("Exit PS2S_CS_RID2Request - SQL, ret=" + ret);
				return 83886084;
			}
			oStmt.close();
			//4. Unpacking
			res = PS2S_Net2DataBuffer(Request,CompDefault,FinestraTemporale);
			if (res!=0) {
				p_oTracer.traceError("Exit PS2S_CS_RID2Request - NET2DATA, ret=" + res);
				return res;
			}
		}
		catch (SQLException ex) { p_oTracer.traceException(ex,"Exit PS2S_CS_RID2Request"); pClose(oStmt); return 15728640; }
		p_oTracer.traceInfo("Exit PS2S_CS_RID2Request");
		return 0;
	}

	/** Chiude lo statement (e il suo ResultSet) dopo un errore SQL. */
	private void pClose(Statement oStmt){
		try { if (oStmt != null) oStmt.close(); } catch (SQLException ex) {}
	}

	/** Annulla la transazione aperta e chiude lo statement dopo un errore SQL. */
	private void pRollbackClose(Statement oStmt){
		try { p_oDBConnection.RollbackTransaction(); } catch (SQLException ex) {}
		pClose(oStmt);
	}
}
