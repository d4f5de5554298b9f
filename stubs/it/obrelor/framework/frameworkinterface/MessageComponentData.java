/*
 * Plain stand-in of the payment framework (it.obrelor.framework), the host program that runs
 * this module: only the members the module calls, so that its code runs here. See Framework.
 */
package it.obrelor.framework.frameworkinterface;

public class MessageComponentData extends ComponentData {

	String sSoggetto;
	String sTesto;
	String sMittente;
	String[] aDestinatari;

	public void setSoggetto(String sSoggetto) { this.sSoggetto = sSoggetto; }
	public void setTesto(String sTesto) { this.sTesto = sTesto; }
	public void setMittente(String sMittente) { this.sMittente = sMittente; }
	public void setDestinatari(String[] aDestinatari) { this.aDestinatari = aDestinatari; }
}
