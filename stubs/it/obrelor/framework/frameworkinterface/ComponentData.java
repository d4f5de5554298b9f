/*
 * Plain stand-in of the payment framework (it.obrelor.framework), the host program that runs
 * this module: only the members the module calls, so that its code runs here. See Framework.
 */
package it.obrelor.framework.frameworkinterface;

import java.io.Serializable;

/** What every answer of the framework carries: the error source (0 when none) and code. */
public class ComponentData implements Serializable {

	private int m_iErrorSource;
	private int m_iErrorCode;

	public int getErrorSource() {
		return m_iErrorSource;
	}

	public int getErrorCode() {
		return m_iErrorCode;
	}

	void setError(int iErrorSource, int iErrorCode) {
		m_iErrorSource = iErrorSource;
		m_iErrorCode = iErrorCode;
	}
}
