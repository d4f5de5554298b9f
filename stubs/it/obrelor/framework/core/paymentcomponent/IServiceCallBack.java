/*
 * Plain stand-in of the payment framework (it.obrelor.framework), the host program that runs
 * this module: the callback that the framework calls on a payment service.
 */
package it.obrelor.framework.core.paymentcomponent;

public interface IServiceCallBack {

	/** Sends the receipt of order sIdOrdine. */
	boolean SendReceipt(String sIdOrdine);

	/** The notification buffer of message idMsg for order sIdOrdine. */
	String PrepareLegacyMsg(int idMsg, String sIdOrdine);

	/** Sends the notification buffer of message idMsg. */
	boolean SendLegacyMsg(int idMsg, String Message);
}
