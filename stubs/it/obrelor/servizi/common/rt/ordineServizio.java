/*
 * Small working replacement of the maker's common service order (it.obrelor.servizi.common.rt),
 * written for this module: only the members the module calls.
 */
package it.obrelor.servizi.common.rt;

import it.obrelor.framework.frameworkinterface.ComponentData;
import it.obrelor.framework.frameworkinterface.OrderComponentData;

/** The framework order that a payment page shows. */
public class ordineServizio {

	private OrderComponentData m_oOrdine;

	/** Keeps the order; the result's error source is not 0 when the order is not a valid one. */
	public ComponentData load(OrderComponentData oOCD) {
		if (oOCD.getErrorSource() == 0) m_oOrdine = oOCD;
		return oOCD;
	}
}
