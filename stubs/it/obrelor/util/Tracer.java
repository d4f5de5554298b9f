/*
 * Small working replacement of the maker's tracing library (it.obrelor.util), written for this
 * module: only the members the module calls. Each line goes to standard error as
 * "level [source] text"; exceptions add their stack trace.
 */
package it.obrelor.util;

public class Tracer {

	private final String m_sSource;
	private final boolean m_bDebug;

	/**
	 * @param sSource the source printed on each line
	 * @param bDebug whether debug lines are printed
	 */
	public Tracer(String sSource, boolean bDebug) {
		m_sSource = sSource;
		m_bDebug = bDebug;
	}

	public void traceDebug(String sText) {
		if (m_bDebug) write("DEBUG", m_sSource, sText, null);
	}

	public void traceInfo(String sText) {
		write("INFO", m_sSource, sText, null);
	}

	public void traceInfo(String sSource, String sText) {
		write("INFO", sSource, sText, null);
	}

	public void traceWarning(String sText) {
		write("WARNING", m_sSource, sText, null);
	}

	public void traceWarning(String sSource, String sText) {
		write("WARNING", sSource, sText, null);
	}

	public void traceError(String sText) {
		write("ERROR", m_sSource, sText, null);
	}

	public void traceError(String sSource, String sText) {
		write("ERROR", sSource, sText, null);
	}

	public void traceException(Exception oExc, String sText) {
		write("EXCEPTION", m_sSource, sText, oExc);
	}

	public void traceException(String sText, Exception oExc) {
		write("EXCEPTION", m_sSource, sText, oExc);
	}

	/**
	 * @param oSource the source: a name, or the object whose class names it
	 */
	public void traceException(Object oSource, String sText, Exception oExc) {
		write("EXCEPTION", oSource instanceof String ? (String) oSource : oSource.getClass().getName(), sText, oExc);
	}

	private void write(String sLevel, String sSource, String sText, Exception oExc) {
		synchronized (System.err) {
			System.err.println(sLevel + " [" + sSource + "] " + sText);
			if (oExc != null) oExc.printStackTrace(System.err);
		}
	}
}
