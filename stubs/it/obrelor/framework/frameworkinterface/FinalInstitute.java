/*
 * Plain stand-in of the payment framework (it.obrelor.framework), the host program that runs
 * this module: only the members the module calls, so that its code runs here. See Framework.
 */
package it.obrelor.framework.frameworkinterface;

import java.io.Serializable;

public class FinalInstitute implements Serializable {

	final String sIdentificativo;
	final String sCausale;
	final int iValore;
	final String sImportoContabileIngresso;
	final String sDescrizioneIngresso;
	final String sImportoContabileUscita;
	final String sDescrizioneUscita;

	public FinalInstitute(String sIdentificativo, String sCausale, int iValore, String sImportoContabileIngresso,
			String sDescrizioneIngresso, String sImportoContabileUscita, String sDescrizioneUscita) {
		this.sIdentificativo = sIdentificativo;
		this.sCausale = sCausale;
		this.iValore = iValore;
		this.sImportoContabileIngresso = sImportoContabileIngresso;
		this.sDescrizioneIngresso = sDescrizioneIngresso;
		this.sImportoContabileUscita = sImportoContabileUscita;
		this.sDescrizioneUscita = sDescrizioneUscita;
	}
}
