/*
 * Small working replacement of the maker's secure channel library (it.obrelor.osa.secretcode),
 * written for this module: only the members the module calls. An envelope is the text
 * <PS2S><Componente/><DataOra/><Versione/><Dati/><Hash/></PS2S>: the data travel in Base64 and
 * the hash is an HMAC-SHA256, keyed with the component's shared key, over the other four fields.
 * The keys are in the configuration file as PS2S.Chiave.<component>, the default component as
 * PS2S.ComponenteDefault.
 */
package it.obrelor.osa.secretcode;

import it.obrelor.osa.util.BaseOSAObject;
import it.obrelor.osa.util.CostantiJDBC;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SCBase extends BaseOSAObject {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	protected String p_oDBOwner = CostantiJDBC.DBOWNER;
	protected String sPS2S_DataBuffer = "";
	protected String sPS2S_NetBuffer = "";
	protected String sPS2S_Componente = "";

	/** The key of every component, for a channel built on one key; null when they come from the configuration. */
	private String m_sChiave;

	/** A channel whose keys and database come from the configuration file. */
	public SCBase(String DBConfigFile) {
		super(DBConfigFile, "PS2S", false);
	}

	/**
	 * A channel on one shared key, with no database.
	 *
	 * @param iType the kind of key; this replacement knows only shared keys
	 */
	public SCBase(String sChiave, int iType) {
		super("PS2S");
		m_sChiave = sChiave;
	}

	public String ComponenteDefault() {
		String sComp = m_sChiave == null ? p_oProfiler.readParameter("PS2S.ComponenteDefault") : null;
		return sComp == null ? "" : sComp;
	}

	public int ProtocolVersion() {
		return 1;
	}

	public String PS2S_NetBuffer() {
		return sPS2S_NetBuffer;
	}

	public String PS2S_DataBuffer() {
		return sPS2S_DataBuffer;
	}

	public String PS2S_Componente() {
		return sPS2S_Componente;
	}

	/**
	 * Unpacks an envelope into PS2S_DataBuffer and PS2S_Componente.
	 *
	 * @return 0, or -6 not an envelope, -2 no hash, -3 no key for the component, -1 wrong hash,
	 *         -5 date unreadable, -4 outside lFinestraTemporale minutes around now
	 */
	public int PS2S_Net2DataBuffer(String sNetBuffer, String sCompDefault, int lFinestraTemporale) {
		String sEnvelope = sNetBuffer == null ? null : getTAGValue(sNetBuffer, "PS2S");
		String sData = sEnvelope == null ? null : getTAGValue(sEnvelope, "Dati");
		if (sData == null) return -6;
		String sComp = getTAGValue(sEnvelope, "Componente");
		sPS2S_Componente = sComp == null || sComp.isEmpty() ? sCompDefault : sComp;
		String sDate = getTAGValue(sEnvelope, "DataOra");
		String sVersion = getTAGValue(sEnvelope, "Versione");
		String sHash = getTAGValue(sEnvelope, "Hash");
		if (sHash == null) return -2;
		String sKey = chiave(sPS2S_Componente);
		if (sKey == null) return -3;
		if (!MessageDigest.isEqual(sHash.getBytes(StandardCharsets.UTF_8),
				hash(sKey, sComp, sDate, sVersion, sData).getBytes(StandardCharsets.UTF_8))) return -1;
		Date oDate;
		try {
			SimpleDateFormat oFormat = new SimpleDateFormat(DATE_FORMAT);
			oFormat.setLenient(false);
			oDate = oFormat.parse(sDate == null ? "" : sDate);
		} catch (ParseException ex) {
			return -5;
		}
		if (Math.abs(System.currentTimeMillis() - oDate.getTime()) > lFinestraTemporale * 60000L) return -4;
		sPS2S_DataBuffer = new String(Base64.getDecoder().decode(sData), StandardCharsets.UTF_8);
		return 0;
	}

	/**
	 * Packs sDataBuffer for sComp (the default component when empty) into PS2S_NetBuffer.
	 *
	 * @return 0, or -3 when there is no key for the component
	 */
	public int PS2S_Data2NetBuffer(String sDataBuffer, String sComp, Date dt, int iProtocolVersion) {
		if (sComp == null || sComp.isEmpty()) sComp = ComponenteDefault();
		String sKey = chiave(sComp);
		if (sKey == null) return -3;
		String sDate = new SimpleDateFormat(DATE_FORMAT).format(dt);
		String sVersion = Integer.toString(iProtocolVersion);
		String sData = Base64.getEncoder().encodeToString(sDataBuffer.getBytes(StandardCharsets.UTF_8));
		sPS2S_NetBuffer = "<PS2S><Componente>" + sComp + "</Componente><DataOra>" + sDate + "</DataOra><Versione>" + sVersion
				+ "</Versione><Dati>" + sData + "</Dati><Hash>" + hash(sKey, sComp, sDate, sVersion, sData) + "</Hash></PS2S>";
		return 0;
	}

	private String chiave(String sComp) {
		return m_sChiave != null ? m_sChiave : p_oProfiler.readParameter("PS2S.Chiave." + sComp);
	}

	private static String hash(String sKey, String... aFields) {
		try {
			Mac oMac = Mac.getInstance("HmacSHA256");
			oMac.init(new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexFormat.of().formatHex(oMac.doFinal(String.join("|", aFields).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
