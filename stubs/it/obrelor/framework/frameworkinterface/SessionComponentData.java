/*
 * Plain stand-in of the payment framework (it.obrelor.framework), the host program that runs
 * this module: only the members the module calls, so that its code runs here. See Framework.
 */
package it.obrelor.framework.frameworkinterface;

import java.util.ArrayList;
import java.util.List;

public class SessionComponentData extends ComponentData {

	String sIdSessione;
	String sIdCanale;
	String sDatiServizio = "";
	String sDatiIdentita;
	String sDatiIdentitaMan;
	String sDatiIdentitaOp;
	final List<String> lstEnti = new ArrayList<>();
	final List<String> lstServizi = new ArrayList<>();
	/** The session's current order. */
	String sIdOrdine;

	public String getIdSessione() { return sIdSessione; }
	public String getIdCanale() { return sIdCanale; }
	public String getDatiServizio() { return sDatiServizio; }
	public void setDatiServizio(String sDatiServizio) { this.sDatiServizio = sDatiServizio; }
	public void setDatiIdentita(String sDatiIdentita) { this.sDatiIdentita = sDatiIdentita; }
	public void setDatiIdentitaMan(String sDatiIdentitaMan) { this.sDatiIdentitaMan = sDatiIdentitaMan; }
	public void setDatiIdentitaOp(String sDatiIdentitaOp) { this.sDatiIdentitaOp = sDatiIdentitaOp; }
}
