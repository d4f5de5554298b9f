/*
 * Small working replacement of the maker's database connection (it.obrelor.osa.util), written for
 * this module: only the members the module calls. It opens the JDBC connection that the
 * configuration names (JDBC.Driver, JDBC.URL, JDBC.User, JDBC.Password).
 */
package it.obrelor.osa.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnection {

	private final Connection m_oConnection;

	public DBConnection(GetProfile oProfile) throws SQLException, ClassNotFoundException {
		String sDriver = oProfile.readParameter("JDBC.Driver");
		if (sDriver != null) Class.forName(sDriver);
		m_oConnection = DriverManager.getConnection(oProfile.readParameter("JDBC.URL"),
				oProfile.readParameter("JDBC.User"), oProfile.readParameter("JDBC.Password"));
	}

	public Connection getConnection() {
		return m_oConnection;
	}

	public Statement createStatement(int iType, int iConcurrency) throws SQLException {
		return m_oConnection.createStatement(iType, iConcurrency);
	}

	public void BeginTransaction() throws SQLException {
		m_oConnection.setAutoCommit(false);
	}

	public void CommitTransaction() throws SQLException {
		m_oConnection.commit();
		m_oConnection.setAutoCommit(true);
	}

	public void RollbackTransaction() throws SQLException {
		m_oConnection.rollback();
		m_oConnection.setAutoCommit(true);
	}

	public void close() throws SQLException {
		m_oConnection.close();
	}
}
