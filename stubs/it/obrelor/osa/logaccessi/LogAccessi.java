/*
 * Small working replacement of the maker's access log (it.obrelor.osa.logaccessi), written for
 * this module: only the members the module calls. Each call is a row of table LogAccessi.
 */
package it.obrelor.osa.logaccessi;

import it.obrelor.osa.util.BaseOSAObject;
import it.obrelor.osa.util.CostantiJDBC;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class LogAccessi extends BaseOSAObject {

	public LogAccessi(String sConfigFile) {
		super(sConfigFile, "LogAccessi", false);
	}

	/**
	 * @param iLivello the outcome of the access, 0 when accepted
	 * @param sBuffer what the caller sent
	 * @param sNote a remark, may be null
	 */
	public void Sql_Insert(String sComponente, int iLivello, String sBuffer, String sNote) {
		try (PreparedStatement oPS = p_oDBConnection.getConnection().prepareStatement(
				"INSERT INTO " + CostantiJDBC.DBOWNER + "LogAccessi (DataOra, Componente, Livello, Buffer, Note) VALUES (?, ?, ?, ?, ?)")) {
			oPS.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			oPS.setString(2, sComponente);
			oPS.setInt(3, iLivello);
			oPS.setString(4, sBuffer);
			oPS.setString(5, sNote);
			oPS.executeUpdate();
		} catch (SQLException ex) {
			p_oTracer.traceException(ex, "LogAccessi: inserimento");
		}
	}
}
