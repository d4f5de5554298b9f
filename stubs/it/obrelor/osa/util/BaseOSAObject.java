/*
 * Small working replacement of the maker's base class of the service objects
 * (it.obrelor.osa.util), written for this module: only the members the module calls. It reads the
 * configuration file and opens the database connection that it names.
 */
package it.obrelor.osa.util;

import it.obrelor.util.Tracer;

import java.sql.SQLException;

public class BaseOSAObject {

	protected Tracer p_oTracer;
	protected DBConnection p_oDBConnection;
	protected GetProfile p_oProfiler;

	/**
	 * @param sConfigFile the configuration file, by path or on the classpath
	 * @param sSection the name the trace lines carry
	 * @param bDebug whether debug lines are traced
	 */
	public BaseOSAObject(String sConfigFile, String sSection, boolean bDebug) {
		p_oTracer = new Tracer(sSection, bDebug);
		p_oProfiler = new GetProfile();
		p_oProfiler.setFilename(sConfigFile);
		try {
			p_oDBConnection = new DBConnection(p_oProfiler);
		} catch (SQLException | ClassNotFoundException ex) {
			p_oTracer.traceException(ex, "connessione al database da " + sConfigFile);
		}
	}

	/** An object with a tracer only: no configuration and no database. */
	protected BaseOSAObject(String sSection) {
		p_oTracer = new Tracer(sSection, false);
	}

	public void closeDBConnection() {
		try {
			if (p_oDBConnection != null) p_oDBConnection.close();
		} catch (SQLException ex) {
			p_oTracer.traceException(ex, "chiusura della connessione");
		}
	}

	/** The text between the first <sTag> and the next </sTag>, null when the tag is absent. */
	public String getTAGValue(String sXml, String sTag) {
		int iStart = sXml == null ? -1 : sXml.indexOf("<" + sTag + ">");
		if (iStart < 0) return null;
		iStart += sTag.length() + 2;
		int iEnd = sXml.indexOf("</" + sTag + ">", iStart);
		return iEnd < 0 ? null : sXml.substring(iStart, iEnd);
	}

	/** sXml with the text of the first <sTag> replaced by sValue (empty for null); unchanged when the tag is absent. */
	public String setTAGValue(String sXml, String sTag, String sValue) {
		int iStart = sXml.indexOf("<" + sTag + ">");
		if (iStart < 0) return sXml;
		iStart += sTag.length() + 2;
		int iEnd = sXml.indexOf("</" + sTag + ">", iStart);
		if (iEnd < 0) return sXml;
		return sXml.substring(0, iStart) + (sValue == null ? "" : sValue) + sXml.substring(iEnd);
	}
}
