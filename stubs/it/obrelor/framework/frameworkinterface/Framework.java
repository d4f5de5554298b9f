/*
 * Plain stand-in of the payment framework (it.obrelor.framework), the host program that runs
 * this module and its payment providers: only the members the module calls, so that its code
 * runs here. Sessions and orders are kept as files in the folder that the system property
 * framework.dir names (data/fwk by default), so that separate processes share them. No payment
 * provider and no mail server run here.
 */
package it.obrelor.framework.frameworkinterface;

import it.obrelor.util.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class Framework {

	/** Error codes: the storage failed, unknown order, unknown session, no payment mode. */
	private static final int ERR_STORAGE = 2000;
	private static final int ERR_ORDER = 2001;
	private static final int ERR_SESSION = 2002;
	private static final int ERR_NOPAYMENTMODE = 2003;

	private final Tracer m_oTracer = new Tracer("Framework", false);
	private final File m_oDir = new File(System.getProperty("framework.dir", "data/fwk"));

	public SessionComponentData createSession(String sIdCanale, String sDatiServizio) {
		SessionComponentData oSCD = new SessionComponentData();
		oSCD.sIdSessione = "S" + UUID.randomUUID().toString().replace("-", "");
		oSCD.sIdCanale = sIdCanale;
		if (sDatiServizio != null) oSCD.sDatiServizio = sDatiServizio;
		return updateSession(oSCD);
	}

	/** The stored session, or one with error code 2002 when it is unknown. */
	public SessionComponentData refreshSession(String sIdSessione) {
		return load(sIdSessione + ".session", new SessionComponentData(), ERR_SESSION);
	}

	public SessionComponentData updateSession(SessionComponentData oSCD) {
		return store(oSCD.sIdSessione + ".session", oSCD);
	}

	public SessionComponentData addInstituteToSession(String sIdSessione, String sIdEnte) {
		SessionComponentData oSCD = refreshSession(sIdSessione);
		if (oSCD.getErrorSource() != 0) return oSCD;
		oSCD.lstEnti.add(sIdEnte);
		return updateSession(oSCD);
	}

	public SessionComponentData addServiceToSession(String sIdSessione, String sIdServizio) {
		SessionComponentData oSCD = refreshSession(sIdSessione);
		if (oSCD.getErrorSource() != 0) return oSCD;
		oSCD.lstServizi.add(sIdServizio);
		return updateSession(oSCD);
	}

	/** A new pending order, which becomes the session's current order. */
	public OrderComponentData createOrder(String sIdSessione) {
		OrderComponentData oOCD = new OrderComponentData();
		SessionComponentData oSCD = refreshSession(sIdSessione);
		if (oSCD.getErrorSource() != 0) {
			oOCD.setError(oSCD.getErrorSource(), oSCD.getErrorCode());
			return oOCD;
		}
		oOCD.sOrderID = "O" + UUID.randomUUID().toString().replace("-", "");
		oOCD.oCreazione = new Date();
		oSCD.sIdOrdine = oOCD.sOrderID;
		oSCD = updateSession(oSCD);
		if (oSCD.getErrorSource() != 0) {
			oOCD.setError(oSCD.getErrorSource(), oSCD.getErrorCode());
			return oOCD;
		}
		return updateOrder(oOCD);
	}

	public OrderComponentData readOrderFromSession(String sIdSessione) {
		SessionComponentData oSCD = refreshSession(sIdSessione);
		if (oSCD.getErrorSource() != 0 || oSCD.sIdOrdine == null) {
			OrderComponentData oOCD = new OrderComponentData();
			oOCD.setError(1, oSCD.getErrorSource() != 0 ? oSCD.getErrorCode() : ERR_ORDER);
			return oOCD;
		}
		return readOrder(oSCD.sIdOrdine);
	}

	public OrderComponentData readOrder(String sOrderID) {
		return load(sOrderID + ".order", new OrderComponentData(), ERR_ORDER);
	}

	public OrderComponentData updateOrder(OrderComponentData oOCD) {
		return store(oOCD.sOrderID + ".order", oOCD);
	}

	/** The order's payment modes: no payment provider runs here, so none, error code 2003. */
	public PaymentMode[] getPaymentList(OrderComponentData oOCD) {
		PaymentMode oPM = new PaymentMode();
		oPM.setError(1, ERR_NOPAYMENTMODE);
		return new PaymentMode[] { oPM };
	}

	/** No mail server runs here: the message goes to the trace. */
	public MessageComponentData sendMessage(MessageComponentData oMCD, String sCanale) {
		m_oTracer.traceInfo("Framework: messaggio " + sCanale + " da " + oMCD.sMittente + " a " + Arrays.toString(oMCD.aDestinatari)
				+ " - " + oMCD.sSoggetto + ": " + oMCD.sTesto);
		return oMCD;
	}

	private <T extends ComponentData> T store(String sFile, T oData) {
		m_oDir.mkdirs();
		try (ObjectOutputStream oOut = new ObjectOutputStream(new FileOutputStream(new File(m_oDir, sFile)))) {
			oOut.writeObject(oData);
		} catch (IOException ex) {
			m_oTracer.traceException(ex, "Framework: scrittura di " + sFile);
			oData.setError(1, ERR_STORAGE);
		}
		return oData;
	}

	@SuppressWarnings("unchecked")
	private <T extends ComponentData> T load(String sFile, T oUnknown, int iErrorCode) {
		File oFile = new File(m_oDir, sFile);
		if (!oFile.isFile()) {
			oUnknown.setError(1, iErrorCode);
			return oUnknown;
		}
		try (ObjectInputStream oIn = new ObjectInputStream(new FileInputStream(oFile))) {
			return (T) oIn.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			m_oTracer.traceException(ex, "Framework: lettura di " + sFile);
			oUnknown.setError(1, ERR_STORAGE);
			return oUnknown;
		}
	}
}
