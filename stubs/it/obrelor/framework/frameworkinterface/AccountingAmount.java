/*
 * Plain stand-in of the payment framework (it.obrelor.framework), the host program that runs
 * this module: only the members the module calls, so that its code runs here. See Framework.
 */
package it.obrelor.framework.frameworkinterface;

import java.io.Serializable;

public class AccountingAmount implements Serializable {

	final String sIdentificativo;
	final String sDescrizione;
	final int iValore;

	public AccountingAmount(String sIdentificativo, String sDescrizione, int iValore) {
		this.sIdentificativo = sIdentificativo;
		this.sDescrizione = sDescrizione;
		this.iValore = iValore;
	}
}
