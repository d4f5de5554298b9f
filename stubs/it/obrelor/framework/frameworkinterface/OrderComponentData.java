/*
 * Plain stand-in of the payment framework (it.obrelor.framework), the host program that runs
 * this module: only the members the module calls, so that its code runs here. See Framework.
 */
package it.obrelor.framework.frameworkinterface;

import java.util.Date;

/**
 * An order. No payment provider runs in this stand-in, so an order stays pending (state 0) and
 * carries no payment system, transaction or authorization; only a test sets another state.
 */
public class OrderComponentData extends ComponentData {

	String sOrderID;
	Date oCreazione;
	int iStato;
	String sIdInvioQuietanza;
	String sEmail;
	String sValuta;
	int iImportoBollo;
	int iImportoInvioQuietanza;
	int iImportoSpeseVarie;
	int iImportoNominale;
	int iImportoCommissioni;
	int iTipoUtenteLogin;
	String sIdUtenteLogin;
	String sRiferimentoPratica;
	String sAnnoPratica;
	String sDatiSpecifici;
	int iTipoUtenteOp;
	String sIdUtenteOp;
	int iTipoUtenteMan;
	String sIdUtenteMan;
	AccountingAmount[] aAccountingAmounts;
	FinalInstitute[] aFinalInstitutes;

	public String getOrderID() { return sOrderID; }
	public Date getCreazione() { return oCreazione; }
	public int getStato() { return iStato; }
	public void setStato(int iStato) { this.iStato = iStato; }
	public String getIdSistemaPagamento() { return ""; }
	public String getIdTipoPagamento() { return ""; }
	public String getSubTipoPagamento() { return ""; }
	public String getIdTransazione() { return ""; }
	public Date getDataAut() { return null; }
	public String getNumeroAut() { return ""; }
	public int getImportoCommissioni() { return iImportoCommissioni; }

	/** The sum of the amounts set on the order. */
	public int getImportoTotale() {
		return iImportoNominale + iImportoCommissioni + iImportoBollo + iImportoInvioQuietanza + iImportoSpeseVarie;
	}

	public void setIdInvioQuietanza(String sIdInvioQuietanza) { this.sIdInvioQuietanza = sIdInvioQuietanza; }
	public void setEmail(String sEmail) { this.sEmail = sEmail; }
	public void setValuta(String sValuta) { this.sValuta = sValuta; }
	public void setImportoBollo(int iImportoBollo) { this.iImportoBollo = iImportoBollo; }
	public void setImportoInvioQuietanza(int iImportoInvioQuietanza) { this.iImportoInvioQuietanza = iImportoInvioQuietanza; }
	public void setImportoSpeseVarie(int iImportoSpeseVarie) { this.iImportoSpeseVarie = iImportoSpeseVarie; }
	public void setImportoNominale(int iImportoNominale) { this.iImportoNominale = iImportoNominale; }
	public void setImportoCommissioni(int iImportoCommissioni) { this.iImportoCommissioni = iImportoCommissioni; }
	public void setTipoUtenteLogin(int iTipoUtenteLogin) { this.iTipoUtenteLogin = iTipoUtenteLogin; }
	public void setIdUtenteLogin(String sIdUtenteLogin) { this.sIdUtenteLogin = sIdUtenteLogin; }
	public void setRiferimentoPratica(String sRiferimentoPratica) { this.sRiferimentoPratica = sRiferimentoPratica; }
	public void setAnnoPratica(String sAnnoPratica) { this.sAnnoPratica = sAnnoPratica; }
	public void setDatiSpecifici(String sDatiSpecifici) { this.sDatiSpecifici = sDatiSpecifici; }
	public void setTipoUtenteOp(int iTipoUtenteOp) { this.iTipoUtenteOp = iTipoUtenteOp; }
	public void setIdUtenteOp(String sIdUtenteOp) { this.sIdUtenteOp = sIdUtenteOp; }
	public void setTipoUtenteMan(int iTipoUtenteMan) { this.iTipoUtenteMan = iTipoUtenteMan; }
	public void setIdUtenteMan(String sIdUtenteMan) { this.sIdUtenteMan = sIdUtenteMan; }
	public void setAccountingAmounts(AccountingAmount[] aAccountingAmounts) { this.aAccountingAmounts = aAccountingAmounts; }
	public void setFinalInstitutes(FinalInstitute[] aFinalInstitutes) { this.aFinalInstitutes = aFinalInstitutes; }
}
