/*
 * Standalone entry point that builds a no-argument PayServer and starts notification polling.
 */
package it.obrelor.servizi.pagamentoesterno.rt;

public class PayServerNotifier {

    public static void main(String argv[])
    {
        PayServer oPayServer = new PayServer();
        oPayServer.gestionePollingNotifiche();
    }
}
