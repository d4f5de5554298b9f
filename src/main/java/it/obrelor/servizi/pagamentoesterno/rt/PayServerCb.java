package it.obrelor.servizi.pagamentoesterno.rt;

import it.obrelor.framework.core.paymentcomponent.IServiceCallBack;

/**
 * Classe che implementa l'interfaccia di callback tra DP e PP.
 * Furnisce il metodo per l'invio del RT da parte dei dati di Pagamento.
 * Ancora non gestito.
 */
public class PayServerCb implements IServiceCallBack {

        /**
         * Shared between the two legacy-message calls: PrepareLegacyMsg always replaces it, and
         * SendLegacyMsg reuses it when present, so a send that follows a prepare talks to the same
         * PayServer.
         */
        private PayServer p_oPS;
        /**
	 * Metodo invocato dal componente Data Provider per inviare il Recepit Ticket
	 *
	 * @param sIdOrdine Identificativo dell'ordine
	 *
	 * @return sempre true.
	 */
	public boolean SendReceipt(String sIdOrdine){
	   // No receipt is sent from here; callers always get true.
	   return true;
	}

        /**
	 * Metodo invocato dal componente Payment Provider per avere
         * la notifica del pagamento completato.
	 *
         * @param idMsg identificativo del messaggio (3 non produce alcun buffer)
         * @param sIdOrdine identificativo dell'ordine
	 *
	 * @return la stringa del buffer del ricevuto di pagamento
	 */
        public String PrepareLegacyMsg(int idMsg, String sIdOrdine){
           String ret = "";
           // For message 3 no PayServer is built and the empty string is returned, matching
           // SendLegacyMsg, which treats 3 as already sent.
           if(idMsg!=3){
           p_oPS = new PayServer("PAYSRVDB.properties");
           // A nonzero result from gestioneNotifica leaves ret empty, so callers cannot tell a
           // failed notification from message 3.
           if(p_oPS.gestioneNotifica(sIdOrdine)==0)
               ret = p_oPS.getBufferDatiNotifica();
           }
	   return ret;
        }

        /**
	 * Metodo invocato dal componente Payment Provider per inviare
         * la notifica del pagamento completato.
	 *
         * @param idMsg identificativo del messaggio (3 non viene inviato)
         * @param Message buffer della notifica da inviare
	 *
	 * @return true se l'invio e' andato a buon fine o non era richiesto
	 */
        public boolean SendLegacyMsg(int idMsg, String Message){
            boolean ret = false;
           if(idMsg!=3){
           // Builds its own PayServer only when no prepare ran first on this callback.
           if(p_oPS==null)
           p_oPS = new PayServer("PAYSRVDB.properties");
           if(p_oPS.gestioneInvioNotifica(Message)==0)
               ret = true;
           }else{
            // Message 3 counts as successful without any sending.
            ret = true;
           }
           return ret;
        }
}
