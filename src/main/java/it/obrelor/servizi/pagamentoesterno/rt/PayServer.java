/*
 * Decodes a portal's protected request buffer, parses it into a PaymentRequest, checks it and
 * turns it into a framework session and order, then stores its XML in PaySrv_Richiesta keyed by
 * the framework order id. Later calls reload that row by order id, by session, or by portal id
 * plus operation number. They use it to build PaymentData or ErrorData replies, answer status
 * queries and send notifications. Results land in instance fields read through the getters, so a
 * handling method runs before its getters. Polling retries notifications whose row stays in
 * ST_NOTIFIED.
 */
package it.obrelor.servizi.pagamentoesterno.rt;

import it.obrelor.framework.frameworkinterface.AccountingAmount;
import it.obrelor.framework.frameworkinterface.FinalInstitute;
import it.obrelor.framework.frameworkinterface.Framework;
import it.obrelor.framework.frameworkinterface.MessageComponentData;
import it.obrelor.framework.frameworkinterface.OrderComponentData;
import it.obrelor.framework.frameworkinterface.PaymentMode;
import it.obrelor.framework.frameworkinterface.SessionComponentData;
import it.obrelor.osa.logaccessi.LogAccessi;
import it.obrelor.osa.util.BaseOSAObject;
import it.obrelor.osa.util.CostantiJDBC;
import it.obrelor.osa.util.DBUtil;
import it.obrelor.osa.util.GetProfile;
import it.obrelor.osa.util.URLWorker;
import it.obrelor.servizi.common.rt.ordineServizio;
import it.obrelor.servizi.common.rt.utilities;
import it.obrelor.util.SegmentedString;
import it.obrelor.util.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * p_oTracer, p_oDBConnection, p_oProfiler, getTAGValue and setTAGValue are not declared here and
 * come from BaseOSAObject. Every handler writes its results into instance fields, so the getters
 * return what the last handling call left.
 */
public class PayServer extends BaseOSAObject
{
	
	private static final String CONFIGFILE_DB = "PAYSRVDB.properties";
	private static final String SECTIONFILE_DB = "PaySrv";
	/**
	 * Each key is read from the profile with the section prefix, for example PaySrv.ProxyServer
	 * for this one.
	 */
	private static final String CONFIGKEY_PROXYSERVER = "ProxyServer";
	private static final String CONFIGKEY_PROXYPORT = "ProxyPort";
	private static final String CONFIGKEY_MAXNUMRETRY = "MaxNumRetry";
	private static final String CONFIGKEY_MAXNUMOPERATIONS = "MaxNumOperations";
	private static final String CONFIGKEY_SENDEREMAIL = "SenderEmail";
	private static final String CONFIGKEY_INPUTVALIDATION = "InputStreamValidation";
	private static final String CONFIGKEY_SCHEMALOCATION = "SchemaLocation";
	
	/**
	 * Starting value of p_iFinestraTemporale, the window that elaboraRichiesta passes to the
	 * decoder; setFinestraTemporale replaces it.
	 */
	private static final int WINDOW_MINUTES = 10;
	
	/**
	 * Set only by elaboraRisposta: the wrapped reply, URL-encoded as UTF-8, or an empty string
	 * when wrapping failed. It is sent as the buffer parameter of notifications and placed in the
	 * hidden form field of reply pages.
	 */
	private String p_sBufferDatiRisposta 		= ""; // codificato per URL
	/**
	 * Plain PaymentData XML built by the private gestioneNotifica, which
	 * verificaNotificheEffettuate then hands to gestioneInvioNotifica; it is null after a
	 * preparaPaymentData failure.
	 */
	private String p_sBufferDatiNotifica 		= ""; // vero buffer, non codificato
	
	/**
	 * Portal URLs copied from the last parsed PaymentRequest; caricaURL and caricaRichiesta can
	 * also restore back, home and CSS URLs from the session's URLS block.
	 */
	private String p_sURLDiRitornoPortale 		= "";
	private String p_sURLDiErrorePortale 		= "";
	private String p_sURLBackPortale 			= "";
	private String p_sURLCSS 					= "";
	private String p_sURLHomePortale 			= "";
	private String p_sURLDiNotificaPortale		= "";
	/**
	 * Either trimmed from the caller's argument or read back from the stored row. The value GET
	 * selects the ticket-style protocol calls and query-string handling; any other value selects
	 * the buffer-based calls.
	 */
	private String p_sMetodo 					= "";
	/**
	 * Request XML: the decoded buffer after elaboraRichiesta, or a stored DatiRichiesta column
	 * with its extension segments appended. Both elaboraRichiesta and elaboraRisposta reset it to
	 * empty first.
	 */
	private String p_sBufferDatiXML 			= "";
	/**
	 * Component reported by the decoder in elaboraRichiesta or read from a stored row.
	 * elaboraRisposta passes it back when wrapping a reply, so it must be loaded before any reply
	 * is built.
	 */
	private String p_sComponente 				= "";
	private int p_iFinestraTemporale;
	
	/**
	 * Framework ids of the current session and order; gestioneRichiesta and caricaRichiesta point
	 * the order id at the order they have just created.
	 */
	private String p_sSessionIDFWK 				= "";
	private String p_sOrderIDFWK 				= "";
	/**
	 * Framework application, service and institute ids resolved from paysrv_servizi by the
	 * portal's IDSERVIZIO.
	 */
	private String p_sApplicazioneFWK			= "";
	private String p_sServizioFWK 				= "";
	private String p_sEnteFWK 					= "";
	
	/**
	 * Proxy settings read from the profile and handed to URLWorker for notifications; no default
	 * is applied when they are missing.
	 */
	private String p_sProxyServer;
	private String p_sProxyPort;
	/**
	 * The constructor overwrites these from the profile, falling back to 10 and 100 when a setting
	 * is missing or not an integer.
	 */
	private int p_iNumeroMassimoTentativi 		= 10;
	private int p_iNumeroMassimoRecord 			= 100;
	/**
	 * Sender of the failure e-mail; it is replaced only when the SenderEmail setting passes
	 * utilities.isValidString.
	 */
	private String p_sEmailMittente 			= "noreply@mittente.example";
	
	/**
	 * True only when InputStreamValidation is exactly "1". In that case p_sSchemaPath must be the
	 * prefix, ending in a separator, of the PagamentoEsterno.xsd file.
	 */
	private boolean p_bValidateRequest;
	private String p_sSchemaPath;
	
	/**
	 * Target of the reply form. gestioneRisposta and gestioneErrore set it; getActionURL and
	 * convertQuerystringInFields read it.
	 */
	private String p_sActionURL 				= "";
	
	/**
	 * Order loaded by caricaRichiesta or gestioneRichiesta and exposed through getOrdine.
	 */
	private ordineServizio p_oOrdine 			= null;
	/**
	 * PaymentMode entries for the current order; the list is refilled only when the framework
	 * reports no error in the first array element.
	 */
	private ArrayList p_lstModalitaPagamento 	= new ArrayList();
	/**
	 * Session data refreshed by caricaURL or created by gestioneRichiesta and its later framework
	 * calls; getSCD returns it.
	 */
	private SessionComponentData p_oSCD 		= null;
	
	// operazione ...
	public static final int OP_BACK 			= 1;
	/**
	 * Operation codes for gestioneErrore. Values outside the range OP_BACK to OP_ERROR, that is
	 * outside 1 to 3, give WRONG_PARAM.
	 */
	public static final int OP_HOME 			= 2;
	public static final int OP_ERROR 			= 3;
	
	// stati di notifica
	public static final int ST_UNDEFINED	 	= -1;
	/**
	 * Values of the StatoNotifica column. A new row gets ST_CURRENT when CommitNotifica is S and
	 * ST_IGNORED otherwise. gestioneInvioNotifica writes the later states, and polling selects
	 * only rows in ST_NOTIFIED.
	 */
	public static final int ST_IGNORED	 		= 0;
	public static final int ST_CURRENT	 		= 1;
	public static final int ST_NOTIFIED	 		= 2;
	public static final int ST_COMMITED	 		= 3;
	public static final int ST_FAILED	 		= 4;
	public static final int ST_NEGATIVENOTREQUIRED	 		= 5;
	
	// esiti di notifica
	public static final int NONOTIFY           = 1;
	
	// codici di errore ...
	public static final int SUCCESS 			= 0;
	/**
	 * Result codes of the public handlers: SUCCESS is 0 and every failure is negative, so callers
	 * can test for a non-zero result; NONOTIFY is the one positive value a handler returns.
	 */
	public static final int WRONG_PARAM 		= -1;
	public static final int PROT_ERROR 			= -2;
	public static final int SESSION_ERROR 		= -3;
	public static final int DB_ERROR 			= -4;
	public static final int REQ_ERROR   		= -5;
	public static final int IDSERVIZIO_INVALID  = -6;
	public static final int IDENTE_INVALID 	 	= -7;
	public static final int ORDERU_ERROR 	 	= -8;
	public static final int ORDERC_ERROR   	 	= -9;
	public static final int FN_INVALID         	= -10;
	public static final int IDORDINE_INVALID   	= -11;
	public static final int ORDERR_ERROR       	= -12;
	public static final int NUMOPERAZIONE_ERROR = -13;
	public static final int VALIDATION_ERROR	= -14;	
	public static final int SERVER_ERROR		= -15;	
	/**
	 * Maps a result code to an Italian description. ORDERU_ERROR and ORDERR_ERROR share the same
	 * text; any unlisted value, NONOTIFY included, gives the unknown-error text.
	 */
	public static String GetResultMessage(int iResult)
	{
		String sResult = "";
		switch(iResult)
		{
		case WRONG_PARAM:
			sResult = "parametro errato";
			break;
		case PROT_ERROR:
			sResult = "errore nel protocollo";
			break;
		case SESSION_ERROR:
			sResult = "errore di sessione";
			break;
		case DB_ERROR:
			sResult = "errore nell'accesso al database";
			break;
		case REQ_ERROR:
			sResult = "errore nella richiesta";
			break;
		case IDSERVIZIO_INVALID:
			sResult = "identificativo servizio non valido";
			break;
		case IDENTE_INVALID:
			sResult = "identificativo ente non valido";
			break;
		case ORDERU_ERROR:
			sResult = "errore nel caricamento dell'ordine di pagamento";
			break;
		case ORDERC_ERROR:
			sResult = "errore nella creazione dell'ordine di pagamento";
			break;
		case FN_INVALID:
			sResult = "parametro Funzione non valido";
			break;
		case IDORDINE_INVALID:
			sResult = "identificativo ordine non valido";
			break;
		case ORDERR_ERROR:
			sResult = "errore nel caricamento dell'ordine di pagamento";
			break;
		case NUMOPERAZIONE_ERROR:
			sResult = "richiesta ripetuta";
			break;
		case VALIDATION_ERROR:
			sResult = "richiesta non valida";
			break;
		case SERVER_ERROR:
			sResult = "errore interno al modulo di pagamento";
			break;
		case SUCCESS:
			sResult = "ok";
			break;
		default:
			sResult = "errore sconosciuto";
			break;
		}
		return sResult;
	}
	
	/**
	 * Maps a result code to a message-resource key; ORDERU_ERROR and ORDERR_ERROR share one key.
	 * SUCCESS has no case here, so 0 falls to the default key like any unlisted value.
	 */
	public static String GetResultMessageID(int iResult)
	{
		String sResult = "";
		switch(iResult)
		{
		case WRONG_PARAM:
			sResult = "error.portale.pagamento.parametro";
			break;
		case PROT_ERROR:
			sResult = "error.portale.pagamento.protocollo";
			break;
		case SESSION_ERROR:
			sResult = "error.portale.pagamento.sessione";
			break;
		case DB_ERROR:
			sResult = "error.portale.pagamento.accessodb";
			break;
		case REQ_ERROR:
			sResult = "error.portale.pagamento.richiesta";
			break;
		case IDSERVIZIO_INVALID:
			sResult = "error.portale.pagamento.idservizio";
			break;
		case IDENTE_INVALID:
			sResult = "error.portale.pagamento.idente";
			break;
		case ORDERU_ERROR:
		case ORDERR_ERROR:
			sResult = "error.portale.pagamento.caricamentoordine";
			break;
		case ORDERC_ERROR:
			sResult = "error.portale.pagamento.creazioneordine";
			break;
		case FN_INVALID:
			sResult = "error.portale.pagamento.parametrofunzione";
			break;
		case IDORDINE_INVALID:
			sResult = "error.portale.pagamento.idordine";
			break;
		case SERVER_ERROR:
			sResult = "error.portale.pagamento.interno";
			break;
		case NUMOPERAZIONE_ERROR:
			sResult = "error.portale.pagamento.richiestaripetuta";
			break;
		case VALIDATION_ERROR:
			sResult = "error.portale.pagamento.richiestanonvalida";
			break;
		default:
			sResult = "error.portale.pagamento.sconosciuto";
			break;
		}
		return sResult;
	}
	
	/**
	 * Both order-creating paths write this value into every new order through setIdInvioQuietanza.
	 */
	private static final String IDINVIOQUIETANZA 	= "NOQ"; // non inviare
	/**
	 * gestioneRichiesta accepts a request only when its Funzione equals this text, ignoring case.
	 */
	private static final String IDFUNZIONE          = "PAGAMENTO";

	// esiti ...
	private static final String RISPOSTA_TEMPLATE 	= 
		"<PaymentData>"+
			"<PortaleID></PortaleID>"+
			"<NumeroOperazione></NumeroOperazione>"+
			"<IDOrdine></IDOrdine>"+
			"<DataOraOrdine></DataOraOrdine>"+
			"<IDTransazione></IDTransazione>"+
			"<DataOraTransazione></DataOraTransazione>"+
			"<SistemaPagamento></SistemaPagamento>"+
			"<SistemaPagamentoD></SistemaPagamentoD>"+
			"<CircuitoAutorizzativo></CircuitoAutorizzativo>"+
			"<CircuitoAutorizzativoD></CircuitoAutorizzativoD>"+
			"<CircuitoSelezionato></CircuitoSelezionato>"+
			"<CircuitoSelezionatoD></CircuitoSelezionatoD>"+
			"<ImportoTransato></ImportoTransato>"+
			"<ImportoAutorizzato></ImportoAutorizzato>"+
			"<ImportoCommissioni></ImportoCommissioni>"+
			"<Esito></Esito>"+
			"<EsitoD></EsitoD>"+
			"<DataOra></DataOra>"+
			"<Autorizzazione></Autorizzazione>"+
			"<URLCSS></URLCSS>"+
			"<DatiSpecifici></DatiSpecifici>"+
		"</PaymentData>";
	/**
	 * Both templates are filled tag by tag with setTAGValue, and tags that are never set stay
	 * empty. Examples are DataOraTransazione in PaymentData and, outside the OP_ERROR case,
	 * CodiceErrore and ErroreD here.
	 */
	private static final String ERROR_TEMPLATE 	= 
		"<ErrorData>"+
			"<NumeroOperazione></NumeroOperazione>"+
			"<IDOperazione></IDOperazione>"+
			"<CodiceErrore></CodiceErrore>"+
			"<ErroreD></ErroreD>"+
		"</ErrorData>";  

	/**
	 * Carries a result code and a text out of PaymentRequest's constructor. Callers trace
	 * Descrizione and return Codice unchanged, so Codice must be one of the public result codes.
	 */
	private static class PaymentException extends Exception
	{
		public int Codice;
		public String Sorgente;
		public String Descrizione;
		
		public PaymentException(int iCodice, String sClassName, String sDescr)
		{
			super();
			Codice = iCodice;
			Sorgente = sClassName;
			Descrizione = sDescr;
		}
	}

	/**
	 * Parses a PaymentRequest XML document into public fields, optionally validating it against
	 * the schema. It acts as its own SAX error handler, so validation errors abort the parse.
	 * Callers then run verificaObbligatori, which checks the required fields and fills the numeric
	 * amounts.
	 */
	private class PaymentRequest implements ErrorHandler
	{
	
		/**
		 * Namespace bound to the schema through external-schemaLocation; a request that lacks it
		 * gets it inserted before validation.
		 */
		private static final String MSG_URN              = "urn:it.obrelor.mip.pagamenti";

		private Tracer m_oTracer;
		
		public String PortaleID;
		public String Funzione;
		public String URLDiRitorno;
		public String URLDiErrore;
		public String URLDiNotifica;
		public String CommitNotifica;
		public String URLBack;
		public String URLHome;
		public String EmailPortale;
		
		public String NumeroOperazione;
		public String Valuta;
		public String Importo;
		public int iImporto;
		public String ImportoCommissioni;
		public int iImportoCommissioni;
		public String CalcoloCommissioni;
		
		public String EmailUtente;
		public String IdentificativoUtente;
		public String UserID;
		public String TokenID;
		
		public String IDServizio;
		public String URLCSS;
		public String NumeroDocumento;
		public String AnnoDocumento;
		public String DatiSpecifici;
		
		public String RitornaDatiSpecifici;
		public String NotificaEsitiNegativi;

		
		public boolean DatiContabiliPresenti;
		public AccountingAmount[] ImportiContabili;
		public FinalInstitute[] EntiDestinatari;

		/**
		 * Any failure becomes a PaymentException: a SAXParseException gives VALIDATION_ERROR,
		 * while an IOException, including a missing schema file, and every other exception give
		 * SERVER_ERROR.
		 */
		public PaymentRequest(Tracer oTracer, String sMSG, boolean bValidateRequest, String sSchemaPath) throws PaymentException
		{
			String sXmlMsg = "";
			
			this.m_oTracer = oTracer;
			
			try
			{
				Element oRoot;
				Element oChild;
			
				DOMParser parser = new DOMParser();
				// Namespace awareness is needed to match the schema by its URN; the two entity
				// features keep external entities from being loaded.
				parser.setFeature("http://xml.org/sax/features/namespaces", true);
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				if (!sMSG.startsWith("<?xml")) sMSG = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + sMSG;
				
				if ( bValidateRequest ) 
				{
					int iPos;
					// The index 15 is the length of "<PaymentRequest", so the xmlns attribute
					// lands right after the tag name: "<PaymentRequest><PortaleID>" becomes
					// "<PaymentRequest xmlns='...'><PortaleID>". The text must contain that root
					// tag. A message that already contains the URN anywhere is left as it is.
					if ( (iPos = sMSG.indexOf(MSG_URN)) == -1 )
					{
						// la richiesta non dichiara l'URN del namespace: lo inserisco
						// per poterla validare rispetto allo schema (xsd)
						sXmlMsg = sMSG.substring(0, sMSG.indexOf("<PaymentRequest") + 15) + " xmlns='" + MSG_URN + "'" + 
								  sMSG.substring(sMSG.indexOf("<PaymentRequest") + 15); 
						 
					}
					else sXmlMsg = sMSG;
				
					
					String sSchemaFullPath = "";
					// The schema name is appended to the configured path with no separator, so the
					// setting must end with one. A setting of "conf/" gives
					// "conf/PagamentoEsterno.xsd", while "conf" gives "confPagamentoEsterno.xsd",
					// which then fails the existence check.
					File oSchema = new File(sSchemaPath + "PagamentoEsterno.xsd");
					if (oSchema.exists()==false) {
						m_oTracer.traceError("Schema file ["+oSchema.getAbsolutePath()+"] not found");
						throw new FileNotFoundException(oSchema.getAbsolutePath());
					}
					else
					{
						// toURI().getPath() gives a URI-style path for the schemaLocation
						// property.
						sSchemaFullPath = oSchema.toURI().getPath();
						m_oTracer.traceInfo(this.getClass().getName(), "Schema full path["+sSchemaFullPath+"]");
					}
					
					// external-schemaLocation takes namespace and location pairs separated by
					// whitespace, here one pair.
					String sSchema = MSG_URN+" "+sSchemaFullPath;
					m_oTracer.traceInfo(this.getClass().getName(), "XSD path["+sSchema+"]");
					// Turns on grammar and schema validation with full checking; turning off
					// defer-node-expansion makes the parser build the whole DOM during the parse.
					parser.setFeature("http://xml.org/sax/features/validation", true);
					parser.setFeature("http://apache.org/xml/features/validation/schema", true);
					parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
					parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
					parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", sSchema);
		        	// With this object installed, warnings are only traced, while error and
		        	// fatalError rethrow, so the first violation ends the parse.
		        	parser.setErrorHandler(this);
				}
				else
				{
					// Every internal call that re-reads a stored request passes false, so stored
					// requests are parsed without validation.
					parser.setFeature("http://xml.org/sax/features/validation", false);
					sXmlMsg = sMSG;
				}
				
				parser.parse(new InputSource(new StringReader(sXmlMsg)));
				oRoot = parser.getDocument().getDocumentElement();
				
				// ReadNodeValue searches all descendants, so each tag here matches its first
				// occurrence anywhere in the document, not only a direct child of the root.
				PortaleID = ReadNodeValue(oRoot, "PortaleID");
				Funzione = ReadNodeValue(oRoot, "Funzione");
				URLDiRitorno = ReadNodeValue(oRoot, "URLDiRitorno");
				URLDiErrore = ReadNodeValue(oRoot, "URLDiErrore");
				URLDiNotifica = ReadNodeValue(oRoot, "URLDiNotifica");
				// These flags are optional and get a default when absent or empty: CommitNotifica
				// is N, RitornaDatiSpecifici is N and NotificaEsitiNegativi is S.
				CommitNotifica = ReadNodeValue(oRoot, "CommitNotifica","N");
				URLBack = ReadNodeValue(oRoot, "URLBack");
				URLHome = ReadNodeValue(oRoot, "URLHome");
				EmailPortale = ReadNodeValue(oRoot, "EmailPortale");
				RitornaDatiSpecifici = ReadNodeValue(oRoot, "RitornaDatiSpecifici","N");
				NotificaEsitiNegativi = ReadNodeValue(oRoot, "NotificaEsitiNegativi","S");
				
				//------------------------------------------------------------
				oChild = ReadNode(oRoot, "PaymentData");
				// ReadNode returns null when PaymentData is missing. The reads then throw a
				// NullPointerException, which the outer catch reports as SERVER_ERROR; the same
				// happens for UserData and ServiceData.
				NumeroOperazione = ReadNodeValue(oChild, "NumeroOperazione");
				Valuta = ReadNodeValue(oChild, "Valuta");
				Importo = ReadNodeValue(oChild, "Importo");
				ImportoCommissioni = ReadNodeValue(oChild, "ImportoCommissioni");
				CalcoloCommissioni = ReadNodeValue(oChild, "CalcoloCommissioni");
				
				//------------------------------------------------------------
				oChild = ReadNode(oRoot, "UserData");
				EmailUtente = ReadNodeValue(oChild, "EmailUtente");
				IdentificativoUtente = ReadNodeValue(oChild, "IdentificativoUtente");
				UserID = ReadNodeValue(oChild, "UserID");
				TokenID = ReadNodeValue(oChild, "TokenID");

				//------------------------------------------------------------
				oChild = ReadNode(oRoot, "ServiceData");
				IDServizio = ReadNodeValue(oChild, "IDServizio");
				URLCSS = ReadNodeValue(oChild, "URLCSS");
				NumeroDocumento = ReadNodeValue(oChild, "NumeroDocumento");
				AnnoDocumento = ReadNodeValue(oChild, "AnnoDocumento");
				DatiSpecifici = ReadNodeValue(oChild, "DatiSpecifici");
				
				//-------------------------------------------------------------
				oChild = ReadNode(oRoot, "AccountingData");
				// AccountingData is optional. When it is absent both arrays stay null, and callers
				// skip them by testing DatiContabiliPresenti.
				DatiContabiliPresenti = oChild != null;
				if ( DatiContabiliPresenti)
				{
					AccountingAmount oContabile;
					FinalInstitute oDestinatario;
					
					ArrayList lstItems;
					Element oItem;
					NodeList oNodes;
					
					int iInd;
					
					
					lstItems = new ArrayList();
					// getElementsByTagName collects every ImportoContabile below AccountingData,
					// at any depth.
					oNodes = oChild.getElementsByTagName("ImportoContabile");
					for(iInd = 0; iInd < oNodes.getLength(); iInd++)
					{
					    oItem = (Element)oNodes.item(iInd);
					    
					    String sId = ReadNodeValue(oItem, "Identificativo");
					    // Entries whose Identificativo fails utilities.isValidString are dropped,
					    // so ImportiContabili can be shorter than the number of elements found.
					    if ( utilities.isValidString(sId))
					    {
						    oContabile = new AccountingAmount(sId,
						    		"",
						    		utilities.StringToInt(ReadNodeValue(oItem, "Valore")));
						    lstItems.add(oContabile);
					    }
					}
					ImportiContabili = new AccountingAmount[lstItems.size()];
					for(iInd = 0; iInd < lstItems.size(); iInd++) ImportiContabili[iInd] = (AccountingAmount)lstItems.get(iInd);
					
					oNodes = oChild.getElementsByTagName("EnteDestinatario");
					// EntiDestinatari gets one slot per element with no filtering, so the two
					// arrays can differ in length.
					EntiDestinatari = new FinalInstitute[oNodes.getLength()];
					for(iInd = 0; iInd < oNodes.getLength(); iInd++)
					{
					    oItem = (Element)oNodes.item(iInd);
					    oDestinatario = new FinalInstitute(
					    		ReadNodeValue(oItem, "Identificativo"),
					    		ReadNodeValue(oItem, "Causale"),
					    		utilities.StringToInt(ReadNodeValue(oItem, "Valore")), 
					    		ReadNodeValue(oItem, "ImportoContabileIngresso"),
					    		"",
					    		ReadNodeValue(oItem, "ImportoContabileUscita"),
					    		"");
					    EntiDestinatari[iInd] = oDestinatario;
					}
				}
			}
			catch (SAXParseException exc)
			{
				// The exception comes either from a schema violation rethrown by the handler or
				// from malformed XML. The whole message is traced, while only the cause's text
				// goes back to the caller.
				m_oTracer.traceException(this.getClass().getName(), "BaseRequest() SAXError[" + sXmlMsg + "]", exc);
				throw new PaymentException(VALIDATION_ERROR, this.getClass().getName(), "BaseRequest() SAXError[" + exc.getMessage() + "]");
			}
			catch (IOException exc)
			{
				m_oTracer.traceException(this.getClass().getName(), "BaseRequest() IOError[" + exc.getMessage() + "]", exc);
				throw new PaymentException(SERVER_ERROR, this.getClass().getName(), "BaseRequest() IOError[" + exc.getMessage() + "]");
			}
			catch (Exception exc)
			{
				m_oTracer.traceException(this.getClass().getName(), "BaseRequest() Error[" + exc.getMessage() + "]", exc);
				throw new PaymentException(SERVER_ERROR, this.getClass().getName(), "BaseRequest() Error[" + exc.getMessage() + "]");
			}
		}
		
		/**
		 * Returns true only when all nine required fields pass utilities.isValidString and the
		 * amounts parse as integers. It also fills iImporto and iImportoCommissioni, so it must
		 * run before those fields are read.
		 */
		public boolean verificaObbligatori()
		{
			if ( utilities.isValidString(PortaleID) &&
				 utilities.isValidString(Funzione) &&
				 utilities.isValidString(URLDiRitorno) &&
				 utilities.isValidString(NumeroOperazione) &&
				 utilities.isValidString(Valuta) &&
				 utilities.isValidString(Importo) &&
				 utilities.isValidString(CalcoloCommissioni) &&
				 utilities.isValidString(EmailUtente) &&
				 utilities.isValidString(IDServizio) )
			{
				try
				{
					// Amounts must be plain integers: "1250" gives 1250, while "12.50" throws and
					// makes the method return false.
					iImporto = Integer.parseInt(Importo);
					// ImportoCommissioni is optional: when absent, iImportoCommissioni stays 0;
					// when present but not numeric, the request is rejected.
					if (utilities.isValidString(ImportoCommissioni)) iImportoCommissioni = Integer.parseInt(ImportoCommissioni);
					return true;
				}
				catch(Exception e)
				{
					return false;
				}
			}
			
			return false;
		}

		/**
		 * A missing tag gives an empty string.
		 */
		private String ReadNodeValue(Element oElem, String tagXml) throws Exception
		{
			return ReadNodeValue(oElem, tagXml, "");
		}
		
		/**
		 * Finds the first element with the tag anywhere below oElem and looks only at its first
		 * child. Text comes back as is, CDATA comes back wrapped in its markers again, and an
		 * element child is serialized. With no matching element or no child, sDefaultValue is
		 * returned. Only the first child counts, so "<DatiSpecifici> <x/></DatiSpecifici>" returns
		 * the single space.
		 */
		private String ReadNodeValue(Element oElem, String tagXml, String sDefaultValue) throws Exception
		{ 
			String sNodeValue=sDefaultValue; 
			try
			{
				NodeList nodeList = oElem.getElementsByTagName(tagXml);
				if (nodeList.getLength()!=0)
				{
					Node node = nodeList.item(0).getFirstChild(); 
					if (node!=null)
					{
						if ( node.getNodeType() == Node.TEXT_NODE )
							sNodeValue=node.getNodeValue();
						else if (node.getNodeType() == Node.CDATA_SECTION_NODE )
							sNodeValue=  "<![CDATA[" + node.getNodeValue() + "]]>";
						else
						{
							//Node is an Element containg an XML subtree
							sNodeValue = getXMLString((Element)node);
							// Cuts everything up to the first '>' and a following newline, which
							// removes the declaration the serializer writes before the element.
							// Only that first child element is serialized, so its later siblings
							// are not included.
							int iPos = sNodeValue.indexOf(">");
							if ( iPos > -1 ) {
								sNodeValue = sNodeValue.substring(iPos + 1);
								if ( sNodeValue.startsWith("\n")) sNodeValue = sNodeValue.substring(1);
							}
						}
					}
				}
				return sNodeValue;
			}
			catch(DOMException exc)
			{
				// DOM errors are traced and rethrown; the constructor turns them into
				// SERVER_ERROR.
				m_oTracer.traceException(this, "ReadNodeValue: DOMException " + exc.getMessage(),exc); 
				throw exc;
			}
		}
		
		/**
		 * Serializes as ISO-8859-1 bytes and decodes them with the same charset; on failure it
		 * logs and returns an empty string.
		 */
		private String getXMLString(Element oElement)
		{
			String sXMLString = "";
			if ( null != oElement)
			{
				// Non-indenting output in ISO-8859-1, the same charset used below to turn the
				// bytes back into a string.
				OutputFormat outForm = new OutputFormat(oElement.getOwnerDocument(), "ISO-8859-1", false);
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				XMLSerializer XMLSer = new XMLSerializer(outForm);
				XMLSer.setOutputByteStream(outStream);
				try 
				{
					XMLSer.serialize(oElement);
					sXMLString= outStream.toString("ISO-8859-1");
				} 
				catch (Exception exc) 
				{
					m_oTracer.traceException("getXMLString(): Generic Exception - serializing error: ", exc);
				}
			}
			else
			{
				m_oTracer.traceError("getXMLString(): Element is NULL");
			}
			
			return sXMLString;
		}
		
		/**
		 * Returns the first descendant element with the tag, or null when there is none or a
		 * DOMException occurs.
		 */
		private Element ReadNode(Element oParent, String tagXml)
		{ 
			Element oElement=null; 
			try
			{
				NodeList nodeList = oParent.getElementsByTagName(tagXml);
				if (nodeList.getLength()!=0)
				{
					oElement = (Element)nodeList.item(0); 
				}
			}
			catch(DOMException exc)
			{
				m_oTracer.traceException(this, "ReadNodeValue: DOMException " + exc.getMessage(),exc);
			}
			return oElement;
		}

		@Override
		public void warning(SAXParseException exc) {
			m_oTracer.traceWarning(this.getClass().getName(), "SAXParseException[" + exc.getMessage() + "]");
		}

		/**
		 * Rethrowing makes a recoverable validation error end this parse.
		 */
		@Override
		public void error(SAXParseException exc) throws SAXException {
			m_oTracer.traceError(this.getClass().getName(), "SAXParseException[" + exc.getMessage() + "]");
			throw exc;
		}

		@Override
		public void fatalError(SAXParseException exc) throws SAXException {
			m_oTracer.traceError(this.getClass().getName(), "SAXParseException[" + exc.getMessage() + "]");
			throw exc;
		}
	}
	
	/**
	 * String-level view of a PaymentData reply, filled with getTAGValue. gestioneRichiestaStato
	 * reads Esito from the stored reply. gestioneInvioNotifica reads PortaleID, NumeroOperazione,
	 * IDOrdine and Esito from the notification text.
	 */
	private class PaymentData
	{
		public String PortaleID;
		public String NumeroOperazione;
		public String IDOrdine;
		public String IDTransazione;
		public String SistemaPagamento;
		public String SistemaPagamentoD;
		public String CircuitoAutorizzativo;
		public String CircuitoAutorizzativoD;
		public String ImportoTransato;
		public int iImportoTransato;
		public String ImportoAutorizzato;
		public int iImportoAutorizzato;
		public String ImportoCommissioni;
		public int iImportoCommissioni;
		public String Esito;
		public String EsitoD;
		public String DataOra;
		public String Autorizzazione;
		
		public PaymentData(String sMSG)
		{
			PortaleID = getTAGValue(sMSG, "PortaleID");
			NumeroOperazione= getTAGValue(sMSG, "NumeroOperazione");
			IDOrdine = getTAGValue(sMSG, "IDOrdine");
			IDTransazione = getTAGValue(sMSG, "IDTransazione");
			SistemaPagamento = getTAGValue(sMSG, "SistemaPagamento");
			SistemaPagamentoD = getTAGValue(sMSG, "SistemaPagamentoD");
			CircuitoAutorizzativo = getTAGValue(sMSG, "CircuitoAutorizzativo");
			CircuitoAutorizzativoD = getTAGValue(sMSG, "CircuitoAutorizzativoD");
			ImportoTransato = getTAGValue(sMSG, "ImportoTransato");
			ImportoAutorizzato = getTAGValue(sMSG, "ImportoAutorizzato");
			ImportoCommissioni = getTAGValue(sMSG, "ImportoCommissioni");
			Esito = getTAGValue(sMSG, "Esito");
			EsitoD = getTAGValue(sMSG, "EsitoD");
			DataOra = getTAGValue(sMSG, "DataOra");
			Autorizzazione = getTAGValue(sMSG, "Autorizzazione");
		}
		
		/**
		 * Parses the three amount strings; any missing or non-numeric one makes it return false.
		 */
		public boolean verificaObbligatori()
		{
			try
			{
				iImportoTransato = Integer.parseInt(ImportoTransato);
				iImportoAutorizzato = Integer.parseInt(ImportoAutorizzato);
				iImportoCommissioni = Integer.parseInt(ImportoCommissioni);
			}
			catch(Exception e)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Body of a status query: PortaleID and NumeroOperazione identify the stored row, and
	 * RitornaDatiSpecifici defaults to N when the tag yields null.
	 */
	private class PaymentStatus
	{
		public String PortaleID;
		public String NumeroOperazione;
		public String RitornaDatiSpecifici;
		
		public PaymentStatus(String sMSG)
		{
			PortaleID = getTAGValue(sMSG, "PortaleID");
			NumeroOperazione= getTAGValue(sMSG, "NumeroOperazione");
			RitornaDatiSpecifici = getTAGValueNotNull(sMSG, "RitornaDatiSpecifici", "N");
		}
		
		public boolean verificaObbligatori()
		{
			if ( utilities.isValidString(PortaleID) &&
				 utilities.isValidString(NumeroOperazione) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}

	}
	
	/**
	 * The portal's reply to a notification. isCommitOK is true only when Commit is OK in any case,
	 * so "ok" counts and "KO" does not.
	 */
	private class CommitMsg
	{
		public String PortaleID;
		public String NumeroOperazione;
		public String IDOrdine;
		public String Commit;
		
		public boolean isCommitOK;
		
		public CommitMsg(String sMSG)
		{
			PortaleID = getTAGValue(sMSG, "PortaleID");
			NumeroOperazione= getTAGValue(sMSG, "NumeroOperazione");
			IDOrdine= getTAGValue(sMSG, "IDOrdine");
			Commit = getTAGValue(sMSG, "Commit");
			
			isCommitOK = "OK".equalsIgnoreCase(Commit);
		}
		
		/**
		 * All four fields must be present. gestioneInvioNotifica then compares three of them with
		 * the notification it sent.
		 */
		public boolean verificaObbligatori()
		{
			if ( utilities.isValidString(PortaleID) &&
				 utilities.isValidString(NumeroOperazione) && 
				 utilities.isValidString(IDOrdine) &&
				 utilities.isValidString(Commit))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

	}

	/**
	 * Decodes a framework payment-system id into a code and a description from paysrv_syspag. When
	 * there is no row or an SQL error occurs, leggiDB returns false, both fields stay empty, and
	 * callers write those empty values into the reply.
	 */
	private class SistemaPagamento
	{
		public String SysPagID = "";
		public String SysPagDesc = "";
		
		private String p_sSysPagIDFWK;
		
		public SistemaPagamento(String sSysPagIDFWK)
		{
			p_sSysPagIDFWK = sSysPagIDFWK;
		}
		
		/**
		 * Uses the caller's Statement. Running a query on it closes any ResultSet the caller still
		 * has open on that Statement, so callers finish reading their own results first.
		 */
		public boolean leggiDB(Statement oStmt)
		{
			try
			{
				ResultSet oRslt = oStmt.executeQuery(
					"SELECT SysPag, SysPagDesc FROM " + CostantiJDBC.DBOWNER + "paysrv_syspag paysrv_syspag " +
					"WHERE SysPagID=" + DBUtil.createParam(p_sSysPagIDFWK));
				if ( oRslt.next() )
				{
					SysPagID = oRslt.getString("SysPag");
					SysPagDesc = oRslt.getString("SysPagDesc");
				}
				else
				{
					oRslt.close();
					return false;
				}
				oRslt.close();
			}
			catch (SQLException ex)
			{
				p_oTracer.traceException(ex, "Pay: " + "SistemaPagamento" + " - lettura dati: " + p_sSysPagIDFWK);
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Same lookup against paysrv_TypePag; preparaPaymentData uses it for both the authorizing
	 * circuit and the selected sub-type.
	 */
	private class TipoPagamento
	{
		public String TypePagID = "";
		public String TypePagDesc = "";
		
		private String p_sTypePagIDFWK;
		
		public TipoPagamento(String sTypePagIDFWK)
		{
			p_sTypePagIDFWK = sTypePagIDFWK;
		}
		
		public boolean leggiDB(Statement oStmt)
		{
			try
			{
				ResultSet oRslt = oStmt.executeQuery(
					"SELECT TypePag, TypePagDesc FROM " + CostantiJDBC.DBOWNER + "paysrv_TypePag paysrv_TypePag " +
					"WHERE TypePagID=" + DBUtil.createParam(p_sTypePagIDFWK));
				if ( oRslt.next() )
				{
					TypePagID = oRslt.getString("TypePag");
					TypePagDesc = oRslt.getString("TypePagDesc");
				}
				else
				{
					oRslt.close();
					return false;
				}
				oRslt.close();
			}
			catch (SQLException ex)
			{
				p_oTracer.traceException(ex, "Pay: " + "TipoPagamento" + " - lettura dati: " + p_sTypePagIDFWK);
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Decodes an order state from paysrv_StatePag, either by framework id (int constructor) or by
	 * its code StatePag (String constructor). StateDef tells whether the state is not final, final
	 * positive or final negative.
	 */
	private class EsitoPagamento
	{
		public String StatePagID = "";
		public String StatePagDesc = "";
		/**
		 * Stays 0, i.e. STATONONDEFINITIVO, when leggiDB finds no row, so an undecoded state
		 * counts as not final.
		 */
		public int StateDef;
		
		private int p_iStatePagIDFWK;
		private String p_sStatePagID;
		/**
		 * Chooses the WHERE column in leggiDB: StatePagID for the framework id, StatePag for the
		 * code.
		 */
		private boolean p_fFWK;
		
		public static final int STATONONDEFINITIVO 		= 0;
		public static final int STATODEFINITIVOPOSITIVO = 1;
		public static final int STATODEFINITIVONEGATIVO = 2;
	
		public EsitoPagamento(int iStatePagIDFWK)
		{
			p_iStatePagIDFWK = iStatePagIDFWK;
			p_fFWK = true;
		}
	
		public EsitoPagamento(String sStatePagID)
		{
			p_sStatePagID = sStatePagID;
			p_fFWK = false;
		}
	
		public boolean leggiDB(Statement oStmt)
		{
			try
			{
				ResultSet oRslt;
				if ( p_fFWK )
				{
					oRslt = oStmt.executeQuery(
						"SELECT StatePag, StatePagDesc, StateDef FROM " + CostantiJDBC.DBOWNER + "paysrv_StatePag paysrv_StatePag " +
						"WHERE StatePagID=" + DBUtil.createParam(p_iStatePagIDFWK));
				}
				else
				{
					oRslt = oStmt.executeQuery(
							"SELECT StatePag, StatePagDesc, StateDef FROM " + CostantiJDBC.DBOWNER + "paysrv_StatePag paysrv_StatePag " +
							"WHERE StatePag=" + DBUtil.createParam(p_sStatePagID));
				}
				
				if ( oRslt.next() )
				{
					StatePagID = oRslt.getString("StatePag");
					StatePagDesc = oRslt.getString("StatePagDesc");
					StateDef =  oRslt.getInt("StateDef");
				}
				else
				{
					oRslt.close();
					return false;
				}
				oRslt.close();
			}
			catch (SQLException ex)
			{
				p_oTracer.traceException(ex, "Pay: " + "EsitoPagamento" + " - lettura dati: " + p_iStatePagIDFWK);
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Uses PAYSRVDB.properties both as the database configuration and as the parameter file.
	 */
	public PayServer()
	{
		this(CONFIGFILE_DB);
	}
	
	/**
	 * The superclass receives the same file and the PaySrv section. Parameters are then read
	 * through the superclass's profiler when it has one, otherwise through a new GetProfile on
	 * that file.
	 */
	public PayServer(String DBConfigFile)
	{
		super(DBConfigFile, SECTIONFILE_DB, false);
		String sComodo;

		p_sDBConfigFile = DBConfigFile;
		
		p_iFinestraTemporale = WINDOW_MINUTES;
		
		GetProfile oPrf;
		if ( p_oProfiler == null )
		{
			oPrf = new GetProfile(); 
			oPrf.setFilename(p_sDBConfigFile);
			
		}
		else
		{
			oPrf = p_oProfiler; 
		}
		
		p_sProxyServer = oPrf.readParameter(SECTIONFILE_DB + "." + CONFIGKEY_PROXYSERVER);
		p_sProxyPort = oPrf.readParameter(SECTIONFILE_DB + "." + CONFIGKEY_PROXYPORT);
		
		sComodo = oPrf.readParameter(SECTIONFILE_DB + "." + CONFIGKEY_MAXNUMRETRY);
		try
		{
			// Integer.parseInt throws on a null or non-numeric setting, so a missing MaxNumRetry
			// keeps 10 attempts; MaxNumOperations falls back to 100 the same way.
			p_iNumeroMassimoTentativi = Integer.parseInt(sComodo);
		}
		catch(Exception e)
		{
			p_iNumeroMassimoTentativi = 10; // default
		}
		
		sComodo = oPrf.readParameter(SECTIONFILE_DB + "." + CONFIGKEY_MAXNUMOPERATIONS);
		try
		{
			p_iNumeroMassimoRecord = Integer.parseInt(sComodo);
		}
		catch(Exception e)
		{
			p_iNumeroMassimoRecord = 100; // default
		}
		
		sComodo = oPrf.readParameter(SECTIONFILE_DB + "." + CONFIGKEY_SENDEREMAIL);
		if ( utilities.isValidString(sComodo) )
		{
			p_sEmailMittente = sComodo;
		}
		
		// Any value other than exactly "1", such as "true" or an absent key, leaves validation off
		// and the schema path empty.
		p_bValidateRequest = "1".equals(oPrf.readParameter(SECTIONFILE_DB + "." + CONFIGKEY_INPUTVALIDATION));
		if(p_bValidateRequest)
		{
			p_sSchemaPath = oPrf.readParameter(SECTIONFILE_DB + "." + CONFIGKEY_SCHEMALOCATION);
		}else
		{
			p_sSchemaPath = "";
		}
         
	}
	
	/**
	 * Joins the directory and the file name with "/"; f is not read and only selects this
	 * overload. For example ("conf", true) opens "conf/PAYSRVDB.properties".
	 */
	public PayServer(String dirFile, boolean f)
	{
		this(dirFile + "/" + CONFIGFILE_DB);
	}
	
	public String ApplicazioneFWK()
	{
		return p_sApplicazioneFWK;
	}
	
	public String ServizioFWK()
	{
		return p_sServizioFWK;
	}
	
	public String EnteFWK()
	{
		return p_sEnteFWK;
	}
	
	/**
	 * Resolves a portal service id into the framework application, service and institute ids,
	 * stored for ApplicazioneFWK, ServizioFWK and EnteFWK. It returns 0, IDSERVIZIO_INVALID when
	 * no row matches (the fields then keep their earlier values), or DB_ERROR. The finally block
	 * closes the statement on every path.
	 */
	public int codificaFWK(String sIDServizio)
	{
		ResultSet oRslt;
		Statement oStmt = null;
		String sSqlStmt = "";
		int iResult = 0;
		
		p_oTracer.traceDebug("Pay: " + "codificaFWK" + " - invocato con (" + sIDServizio + ")");
		
		try
		{
			try
			{
				oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				sSqlStmt = "SELECT IDApplicazioneFWK, IDServizioFWK, IDEnteFWK FROM " + CostantiJDBC.DBOWNER + "paysrv_servizi paysrv_servizi " +
						   "WHERE IDSERVIZIO=" + DBUtil.createParam(sIDServizio);
				oRslt = oStmt.executeQuery(sSqlStmt);
				if ( oRslt.next() )
				{
					p_sApplicazioneFWK = oRslt.getString("IDApplicazioneFWK");
					p_sServizioFWK = oRslt.getString("IDServizioFWK");
					p_sEnteFWK = oRslt.getString("IDEnteFWK");
				}
				else
				{
					p_oTracer.traceError("Pay: " + "codificaFWK" + " - IDSERVIZIO non valido: " + sIDServizio);
					iResult = IDSERVIZIO_INVALID;
				}
				oRslt.close();
			}
			catch (SQLException ex)
			{
				p_oTracer.traceException(ex, "Pay: " + "codificaFWK" + " - lettura dati: " + sSqlStmt);
				iResult = DB_ERROR;
			}
		}
        finally
        {
        	try
			{
				if (oStmt != null) oStmt.close();
			}
			catch (SQLException ex) {}
        }
        p_oTracer.traceDebug("Pay: " + "codificaFWK" + " - uscita con " + iResult);
		
    	return iResult;
	}
	
	/**
	 * Reloads state for an existing framework session. With fCreateNewOrder false it only restores
	 * the order, the payment modes and the URLs kept in the session. With true it moves the stored
	 * request from the session's current order to a newly created one: it reads and deletes the
	 * old row, checks the service again, creates and fills the new order, and inserts a new row
	 * under the new order id.
	 */
	public int caricaRichiesta(String sSessionID, boolean fCreateNewOrder)
	{
		ResultSet oRslt;
		Statement oStmt = null;
		Framework oFWK = new Framework();
		OrderComponentData oOCD;
		PaymentRequest oMA = null;
		String sOrderIDFWK = "";
		String sSqlStmt = "";
		String sDatiServizio = "";
		String sURL = "";
		
		p_oTracer.traceDebug("Pay: " + "caricaRichiesta" + " - invocato con (" + sSessionID + ")");
		
		if  ( sSessionID==null )
		{
			p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - parametro sessione nullo");
			return WRONG_PARAM;
		}
		else
		{
    		p_sSessionIDFWK=sSessionID;
    		// Framework calls report failure through a non-zero getErrorSource on the returned
    		// object.
    		SessionComponentData oSCD = oFWK.refreshSession(p_sSessionIDFWK);
    		if ( 0 != oSCD.getErrorSource() ) 
    		{
                p_oTracer.traceError("Pay: caricaRichiesta - errore nella refreshSession FWK, session id:"+p_sSessionIDFWK);
                return SESSION_ERROR;
            }
    		
    		// recupero dei dati dell'ordine ...
    		oOCD = oFWK.readOrderFromSession(p_sSessionIDFWK);
            if ( 0 != oOCD.getErrorSource() ) 
            {
                p_oTracer.traceError("Pay: "+ "caricaRichiesta" +" - errore nel caricamento ordine FWK, session id: " + p_sSessionIDFWK);
                return SESSION_ERROR;
            }
            else
            {
            	// This is the session's current order; in the new-order path it is also the key of
            	// the row that gets moved.
            	sOrderIDFWK = oOCD.getOrderID(); 
            
		    	// caricamento ordine
				p_oOrdine = new ordineServizio();
				if ( 0 != p_oOrdine.load(oOCD).getErrorSource() )
				{
					p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - caricamento ordineServizio: " + sOrderIDFWK);
					return ORDERU_ERROR;
				}
				
				// caricamento lista modalita' di pagamento
			    int iId = 0;
			    PaymentMode[] alPaymentMode = oFWK.getPaymentList(oOCD);
			    // The framework reports the list's error through the first array element. On the
			    // tolerated code the list is not cleared, so it keeps whatever an earlier call
			    // loaded.
			    if ( 0 == alPaymentMode[0].getErrorSource() ) 
			    {
			    	p_lstModalitaPagamento.clear();
			    	for(iId = 0; iId < alPaymentMode.length; iId++){
			    		p_lstModalitaPagamento.add(alPaymentMode[iId]);
			    	}
			    }
			    else
			    {
			    	// Gestione solo errore 2003 (Nessuna modalita' di pagamento disponibile per la tipologia di ordine specificata)
			    	// Tutti gli altri errori devono comportare la ripresa ordine in errore
			    	if (2003 != alPaymentMode[0].getErrorCode())
			    	{
    					p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - caricamento lista modalita' pagamento, errore:" + alPaymentMode[0].getErrorSource());
    					return ORDERU_ERROR;
    				}
			    	// 2003 (Nessuna modalita' di pagamento disponibile per la tipologia di ordine specificata)
			    	else
			    	{
			    		p_oTracer.traceInfo("Pay: " + "Nessuna modalita' di pagamento disponibile per questo ordine");
			    	}
			    }
            }

            // Without a new order, only the URLs held in the session are restored; the return,
            // error and notification URLs keep their previous values.
            if ( !fCreateNewOrder )
            {
            	// The URLS block read here is the one gestioneRichiesta writes into the session's
            	// service data.
            	sDatiServizio = oSCD.getDatiServizio();
            	sURL = getTAGValue(sDatiServizio, "URLS");
        		
            	p_sURLBackPortale = getTAGValue(sURL, "URLBACK");
        		p_sURLHomePortale = getTAGValue(sURL, "URLHOME");
        		p_sURLCSS = getTAGValue(sURL, "URLCSS");
        		
        		// In this path the application id comes from oSCD.getIdCanale() rather than from
        		// paysrv_servizi.
        		p_sApplicazioneFWK = oSCD.getIdCanale();
            }
            else
            {
			    // caricamento richiesta applicativa
        		try
        		{
        			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        			sSqlStmt = "SELECT Componente, NumeroOperazione, Metodo, DatiRichiesta FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta PaySrv_Richiesta " +
        					   "WHERE NumOrdFWK=" + DBUtil.createParam(sOrderIDFWK);
        			oRslt = oStmt.executeQuery(sSqlStmt);
        			if ( oRslt.next() )
        			{
        				p_sComponente =oRslt.getString("Componente");
        				p_sMetodo = oRslt.getString("Metodo");
        				p_sBufferDatiXML = oRslt.getString("DatiRichiesta");
        				oRslt.close();
        				// The DatiRichiesta column holds only the first segment;
        				// readSegmentedString appends the rest, stored in PaySrv_RichiestaData
        				// under the same order id.
        				p_sBufferDatiXML += SegmentedString.readSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", "DatiRichiesta", sOrderIDFWK);
        				oStmt.close();
        			}
        			else
        			{
        				oRslt.close();
        				oStmt.close();
        				
        				p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - IDORDINEFWK non valido: " + sOrderIDFWK);
        				return IDORDINE_INVALID;
            		}
        		}
        		catch (SQLException ex)
        		{
        			p_oTracer.traceException(ex, "Pay: " + "caricaRichiesta" + " - lettura dati: " + sSqlStmt);
        			try
        			{
        				oStmt.close();
        			}
        			catch (SQLException oEx) {}
        			return DB_ERROR;
        		}
        		try
        		{
        			oMA = new PaymentRequest(p_oTracer, p_sBufferDatiXML, false, ""); 
        		}
        		catch(PaymentException exc)
        		{
        			p_oTracer.traceError(exc.Descrizione);
        			return exc.Codice;
        		}
        		// Required fields are checked on the stored copy before anything is deleted.
        		if( !oMA.verificaObbligatori() )
            	{
            		p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - richiesta applicativa non valida, dati:" + p_sBufferDatiXML);
            		return REQ_ERROR;
            	}
        		
        		// qui si inizia a trattare la richiesta ...
        		
            	// lettura delle URL 
        		p_sURLDiRitornoPortale = oMA.URLDiRitorno;
        		p_sURLDiNotificaPortale = oMA.URLDiNotifica;
        		p_sURLBackPortale = oMA.URLBack;
        		p_sURLHomePortale = oMA.URLHome;
        		p_sURLCSS = oMA.URLCSS;
        		p_sURLDiErrorePortale = oMA.URLDiErrore;
            	
            	// cancellazione richiesta dall'archivio
            	// The deletion is committed with the new row's insert; any failure before rolls it back.
        		try
        		{
        			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        			p_oDBConnection.BeginTransaction();
        			sSqlStmt = "DELETE FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta " + 
        					   "WHERE NumOrdFWK=" + DBUtil.createParam(sOrderIDFWK);
        			
        			// A zero count on either delete is only traced, and the flow continues.
        			if ( oStmt.executeUpdate(sSqlStmt) == 0 )
        			{
        				p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - Cancellazione ordine " + sOrderIDFWK + " NON avvenuta");
        			}
        			sSqlStmt = "DELETE FROM " + CostantiJDBC.DBOWNER + "PaySrv_RichiestaData " + 
     					   	   "WHERE MasterId=" + DBUtil.createParam(sOrderIDFWK);
        			if ( oStmt.executeUpdate(sSqlStmt) == 0 )
        			{
        				p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - Cancellazione estensioni ordine " + sOrderIDFWK + " NON avvenuta");
        			}
        			oStmt.close();
        		}
        		catch (SQLException ex)
        		{
        			p_oTracer.traceException(ex, "Pay: " + "caricaRichiesta" + " - Cancellazione ordine " + sOrderIDFWK + " NON avvenuta");
        			try
        			{
        				p_oDBConnection.RollbackTransaction();
        				oStmt.close();
        			}
        			catch (SQLException oEx) {}
        			return DB_ERROR;
        		}
        		
        		// verifica esistenza servizio
				try
				{
    				oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    				// The service is looked up again from the stored request's IDServizio, which
    				// refreshes the framework ids.
    				sSqlStmt = "SELECT IDApplicazioneFWK, IDServizioFWK, IDEnteFWK FROM " + CostantiJDBC.DBOWNER + "paysrv_servizi paysrv_servizi " +
    						   "WHERE IDSERVIZIO=" + DBUtil.createParam(oMA.IDServizio);
    				oRslt = oStmt.executeQuery(sSqlStmt);
    				if ( oRslt.next() )
    				{
    					p_sApplicazioneFWK = oRslt.getString("IDApplicazioneFWK");
    					p_sServizioFWK = oRslt.getString("IDServizioFWK");
    					p_sEnteFWK = oRslt.getString("IDEnteFWK");
    				}
    				else
    				{
    					oRslt.close();
    					oStmt.close();
    					// Rolling back here undoes the deletes, so the request stays under the old
    					// order.
    					p_oDBConnection.RollbackTransaction();
    					
    					p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - IDSERVIZIO non valido: " + oMA.IDServizio);
    					return IDSERVIZIO_INVALID;
                	}
    				oRslt.close();
    				oStmt.close();
    			}
				catch (SQLException ex)
    			{
    				p_oTracer.traceException(ex, "Pay: " + "caricaRichiesta" + " - lettura dati: " + sSqlStmt);
        			try
        			{
        				p_oDBConnection.RollbackTransaction();
        				oStmt.close();
        			}
        			catch (SQLException oEx) {}
    				return DB_ERROR;
    			}
        		
				// creo il nuovo ordine ...
        		oOCD = oFWK.createOrder(p_sSessionIDFWK);
                if ( 0 != oOCD.getErrorSource() ) 
                {
                	p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - creazione ordine - id sessione: " + p_sSessionIDFWK);
                	try
                	{
                		p_oDBConnection.RollbackTransaction();
                	}
                	catch (SQLException oEx) {}
                	return ORDERC_ERROR;
                } 
                else 
                {
                    // lettura dell'OrderID dell'ordine appena creato ...
                	p_sOrderIDFWK = oOCD.getOrderID();
                    
                    // aggiorno i dati sull'ordine ...
                	oOCD.setIdInvioQuietanza(IDINVIOQUIETANZA);
                	oOCD.setEmail(oMA.EmailUtente);
                	oOCD.setValuta(oMA.Valuta);
                	oOCD.setImportoBollo(0);
                	oOCD.setImportoInvioQuietanza(0);
                	oOCD.setImportoSpeseVarie(0);
                	oOCD.setImportoNominale(oMA.iImporto);
                	
                	// non devo chiedere le commissioni
                	if ( "N".compareToIgnoreCase(oMA.CalcoloCommissioni) == 0)
                	{
                		oOCD.setImportoCommissioni(oMA.iImportoCommissioni);
                	}
                	else
                	{
                		oOCD.setImportoCommissioni(0);
                	}
                	
                	oOCD.setTipoUtenteLogin(0); 
                	oOCD.setIdUtenteLogin(oMA.IdentificativoUtente);
                	
                	oOCD.setRiferimentoPratica(oMA.NumeroDocumento);
                	oOCD.setAnnoPratica(oMA.AnnoDocumento);
                	
                	// The new order's specific data is the session's whole service data XML, as
                	// read when the session was refreshed at the start.
                	oOCD.setDatiSpecifici(oSCD.getDatiServizio());
                	
                	oOCD.setTipoUtenteOp(0);
                	oOCD.setIdUtenteOp(oMA.IdentificativoUtente);
                	oOCD.setTipoUtenteMan(0);
                	oOCD.setIdUtenteMan(oMA.IdentificativoUtente);
                	
                	// Accounting amounts and recipients are copied only when the request had an
                	// AccountingData element.
                	if ( oMA.DatiContabiliPresenti )
                	{
                		oOCD.setAccountingAmounts(oMA.ImportiContabili);
                		oOCD.setFinalInstitutes(oMA.EntiDestinatari);
                	}

                	// aggiorno i dati dell'ordine ...
                    if ( 0 != oFWK.updateOrder(oOCD).getErrorSource() ) 
                    {
                    	p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - aggiornamento ordine: " + p_sOrderIDFWK);
                    	try
                    	{
                    		p_oDBConnection.RollbackTransaction();
                    	}
                    	catch (SQLException oEx) {}
                        return ORDERU_ERROR;
                    }

			        // persistenza DB
			        try
			        {
			        	SegmentedString sSSBufferDatiXML = new SegmentedString(p_sBufferDatiXML);
			        	
			        	// The initial notification state depends on CommitNotifica: S in any case
			        	// gives ST_CURRENT, and anything else gives ST_IGNORED.
			        	int iStatoNotifica=ST_IGNORED;
			        	if ("S".equalsIgnoreCase(oMA.CommitNotifica)) iStatoNotifica=ST_CURRENT;
			        	
			        	// The new row keeps the portal id and operation number for duplicate
			        	// checks and status lookups. It stores "-" in DatiPagamento until
			        	// preparaPaymentData writes a reply, and it starts with zero attempts.
			        	sSqlStmt = "INSERT INTO " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta " + 
			        	   "(" +
			        	   		"NumOrdFWK" +
			        	   		", DataOra" +
			        	   		", Componente" +
			        	   		", IDPortale" +
			        	   		", NumeroOperazione" +
			        	   		", Metodo" +
			        	   		", DatiRichiesta" +
			        	   		", DatiPagamento" +
			        	   		", RitornaDatiSpecifici" +
			        	   		", CommitNotifica" +
			        	   		", StatoNotifica" +
			        	   		", NumeroTentativi" +
			        	   		", DataOraUltimoTentativo" +
			        	   ") " + 
			        	   "VALUES (" +
			        	   		DBUtil.createParam(oOCD.getOrderID()) +
			        	   		", " + DBUtil.createParam(DBUtil.now()) +
			        	   		", " + DBUtil.createParam(p_sComponente) +
			        	   		", " + DBUtil.createParam(oMA.PortaleID) +
			        	   		", " + DBUtil.createParam(oMA.NumeroOperazione) +
			        	   		", " + DBUtil.createParam(p_sMetodo) +
			        	   		", " + DBUtil.createParam(sSSBufferDatiXML.getRootSegment()) +
			        	   		", " + DBUtil.createParam("-") +
			        	   		", " + DBUtil.createParam(oMA.RitornaDatiSpecifici) +
			        	   		", " + DBUtil.createParam(oMA.CommitNotifica) +
			        	   		", " + DBUtil.createParam(iStatoNotifica) +
			        	   		", " + DBUtil.createParam(0) +
			        	   		", " + DBUtil.createParam(DBUtil.now()) +
			        	   ")";
			        	p_oDBConnection.BeginTransaction();
				        oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			        	if ( oStmt.executeUpdate(sSqlStmt) == 0 )
			        	{
			        		p_oDBConnection.RollbackTransaction();
			        		oStmt.close();
			        		p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - inserimento richiesta su DB: " + sSqlStmt);
			        		return DB_ERROR;
			        	}
			        	// Inserisco la richiesta del servizio
			        	if (sSSBufferDatiXML.getSegmentNumber() > 0 )
        				{
        					// Only the root segment goes into the main row. When
        					// getSegmentNumber() is above 0, insertSegmentedString also stores the
        					// text in PaySrv_RichiestaData, and a failure there rolls back the
        					// insert.
        					if ( ! SegmentedString.insertSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", p_sBufferDatiXML, oOCD.getOrderID(), "DatiRichiesta") )
        					{ 
				        		p_oDBConnection.RollbackTransaction();
        						oStmt.close();
				        		p_oTracer.traceError("Pay: " + "caricaRichiesta" + " - Errore in insertSegmentedString"); 
        						return DB_ERROR;
        					}
        				}
			        	p_oDBConnection.CommitTransaction();
			        	oStmt.close();
			        }
			        catch(SQLException ex)
			        {
			        	p_oTracer.traceException(ex, "Pay: " + "caricaRichiesta" + " - inserimento richiesta: " + sSqlStmt);
			        	try
	        			{
	        				p_oDBConnection.RollbackTransaction();
	        				oStmt.close();
	        			}
	        			catch (SQLException oEx) {}
			        	return DB_ERROR;
			        }
                }
            }
		}
    	
    	p_oTracer.traceDebug("Pay: " + "caricaRichiesta" + " - uscita SUCCESS");
		return SUCCESS;
	}
	
	/**
	 * Refreshes the session and keeps it in p_oSCD, then restores the back, home and CSS URLs from
	 * the URLS block of its service data; the return, error and notification URLs are left
	 * untouched.
	 */
	public int caricaURL(String sSessionID)
	{
		Framework oFWK = new Framework();
		String sDatiServizio = "";
		String sURL = "";
		
		p_oTracer.traceDebug("Pay: " + "caricaURL" + " - invocato con (" + sSessionID + ")");
		
		if  ( sSessionID==null )
		{
			p_oTracer.traceError("Pay: " + "caricaURL" + " - parametro nullo");
			return WRONG_PARAM;
		}
		else
		{
    		p_sSessionIDFWK=sSessionID;
    		p_oSCD = oFWK.refreshSession(p_sSessionIDFWK);
    		if ( 0 != p_oSCD.getErrorSource() ) 
    		{
                p_oTracer.traceError("Pay: caricaURL - errore nella refreshSession FWK, session id:"+p_sSessionIDFWK);
                return SESSION_ERROR;
            }
            else
            {
            	sDatiServizio = p_oSCD.getDatiServizio();
            	sURL = getTAGValue(sDatiServizio, "URLS");
        		
            	p_sURLBackPortale = getTAGValue(sURL, "URLBACK");
        		p_sURLHomePortale = getTAGValue(sURL, "URLHOME");
        		p_sURLCSS = getTAGValue(sURL, "URLCSS");
            }
		}
    	
    	p_oTracer.traceDebug("Pay: " + "caricaURL" + " - uscita SUCCESS");
		return SUCCESS;
	}
	
	/**
	 * Handles a new payment request from a portal. It decodes the protected buffer, parses and
	 * checks the request, rejects a repeated operation number and resolves the service. It then
	 * builds a framework session with identity and service data, creates and fills the order,
	 * loads the order and its payment modes, and stores the request row. On SUCCESS,
	 * p_sSessionIDFWK and p_sOrderIDFWK hold the new ids; each failure returns its own code.
	 */
	public int gestioneRichiesta(String sBuffer, String sMetodo)
	{
    	ResultSet oRslt;
		Statement oStmt = null;
		Framework oFWK = new Framework();
		OrderComponentData oOCD;
		String sSqlStmt = "";
		
		int iResult;
		
		p_oTracer.traceDebug("Pay: " + "gestioneRichiesta" + " - invocato con (" + sBuffer + ", " + sMetodo + ")");
		
		if  ( sBuffer==null )
		{
			p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - parametro buffer nullo");
			return WRONG_PARAM;
		}
		else
		{
			// caricamento richiesta
			p_sMetodo = sMetodo.trim();
			// Any non-zero decoder result is reported as PROT_ERROR; elaboraRichiesta has already
			// traced and logged the specific cause.
			iResult = elaboraRichiesta(sBuffer, p_sMetodo);
			if ( iResult != 0 )
			{
				p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - richiesta non valida - metodo [" + p_sMetodo + "] - buffer [" + sBuffer + "]");
				return PROT_ERROR;
			}
			
			PaymentRequest oMA;
			try
			{
				// This is the only parse that can run with schema validation, following the
				// InputStreamValidation setting.
				oMA = new PaymentRequest(p_oTracer, p_sBufferDatiXML, p_bValidateRequest, p_sSchemaPath);
			}
			catch(PaymentException exc)
			{
				p_oTracer.traceError(exc.Descrizione);
				return exc.Codice;
			}
			if( !oMA.verificaObbligatori() )
        	{
        		p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - richiesta applicativa non valida, dati:" + p_sBufferDatiXML);
        		return REQ_ERROR;
        	}
			
			// qui si inizia a trattare la richiesta ...
			
        	// lettura delle URL 
    		p_sURLDiRitornoPortale = oMA.URLDiRitorno;
    		p_sURLDiNotificaPortale = oMA.URLDiNotifica;
    		p_sURLBackPortale = oMA.URLBack;
    		p_sURLHomePortale = oMA.URLHome;
    		p_sURLCSS = oMA.URLCSS;
    		p_sURLDiErrorePortale = oMA.URLDiErrore;
    		
    		// verifica della funzione
    		if ( PayServer.IDFUNZIONE.compareToIgnoreCase(oMA.Funzione) != 0 )
    		{
    			p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - parametro Funzione non valido: " + oMA.Funzione);
    			return FN_INVALID; 
    		}
    		
    		// verifica NumeroOperazione
    		try
    		{
    			// Duplicate check: an existing row with the same portal id and operation number,
    			// whatever its state, rejects the request with NUMOPERAZIONE_ERROR.
    			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    			sSqlStmt = "SELECT NumOrdFWK FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta PaySrv_Richiesta " +
    					   "WHERE IDPortale=" + DBUtil.createParam(oMA.PortaleID) +
    					   " AND NumeroOperazione=" + DBUtil.createParam(oMA.NumeroOperazione); 
    			oRslt = oStmt.executeQuery(sSqlStmt);
    			if ( oRslt.next() )
    			{
    				oRslt.close();
    				oStmt.close();
    				p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - Richiesta ripetuta, numero operazione:" + oMA.NumeroOperazione);
    				return NUMOPERAZIONE_ERROR;
    			}
    			oRslt.close();
				oStmt.close();
    		}
    		catch (SQLException ex)
    		{
    			p_oTracer.traceException(ex, "Pay: " + "gestioneRichiesta" + " - lettura dati: " + sSqlStmt);
    			try
    			{
    				oStmt.close();
    			}
    			catch (SQLException oEx) {}
    			return DB_ERROR;
    		}
    		
    		// verifica esistenza servizio
			try
			{
				oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				sSqlStmt = "SELECT IDApplicazioneFWK, IDServizioFWK, IDEnteFWK FROM " + CostantiJDBC.DBOWNER + "paysrv_servizi paysrv_servizi " +
						   "WHERE IDSERVIZIO=" + DBUtil.createParam(oMA.IDServizio);
				oRslt = oStmt.executeQuery(sSqlStmt);
				if ( oRslt.next() )
				{
					p_sApplicazioneFWK = oRslt.getString("IDApplicazioneFWK");
					p_sServizioFWK = oRslt.getString("IDServizioFWK");
					p_sEnteFWK = oRslt.getString("IDEnteFWK");
				}
				else
				{
					oRslt.close();
					oStmt.close();
					
					p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - IDSERVIZIO non valido: " + oMA.IDServizio);
					return IDSERVIZIO_INVALID;
            	}
				oRslt.close();
				oStmt.close();
			}
			catch (SQLException ex)
			{
				p_oTracer.traceException(ex, "Pay: " + "gestioneRichiesta" + " - lettura dati: " + sSqlStmt);
    			try
    			{
    				oStmt.close();
    			}
    			catch (SQLException oEx) {}
				return DB_ERROR;
			}
    		
    		// inizializzazione sessione
			
    		String sIdentDataFWK;
    		
    		// The session is opened for the application id just read from paysrv_servizi.
    		p_oSCD = oFWK.createSession(p_sApplicazioneFWK, null);
	        if ( 0 != p_oSCD.getErrorSource() ) 
	        {
	        	p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - sessione non creata:" + p_oSCD.getErrorSource());
	        	return SESSION_ERROR;
	        }
	        else
	        {
	            p_sSessionIDFWK = p_oSCD.getIdSessione();
	            
	    		// busta paga XML
	
	            sIdentDataFWK = "<IDENTDATA><TIPOLOGIA></TIPOLOGIA>"+
						"<CODICEFISCALE>"        + oMA.IdentificativoUtente + "</CODICEFISCALE>"+
						"<NOME></NOME>"+
						"<COGNOME></COGNOME>"+
						"<LUOGONASCITA></LUOGONASCITA>"+
						"<CITTADINANZA></CITTADINANZA>"+
						"<STATONASCITA></STATONASCITA>"+
						"<RAGIONESOCIALE></RAGIONESOCIALE>"+
						"<PIVA></PIVA>"+
						"<INDVIA></INDVIA>"+
						"<INDCOMUNE></INDCOMUNE>"+
						"<INDPROV></INDPROV>"+
						"<INDCAP></INDCAP>"+
						"<EMAIL>"      + oMA.EmailUtente + "</EMAIL>"+
						"<DATANASCITA></DATANASCITA>"+
						"<SESSO></SESSO>"+
						"<TELEFONO></TELEFONO>"+
						"<TELEFONO2></TELEFONO2>"+
						"<CELLULARE></CELLULARE>"+
						"<CELLULARE2></CELLULARE2>"+
						"<NUMEROCNS>"    + oMA.TokenID + "</NUMEROCNS>"+
						"<USERID>"       + oMA.UserID + "</USERID>"+
						"</IDENTDATA>";
	            
	            // The same identity XML, carrying the tax code, e-mail, token and user id from the
	            // request, is set as the login, manager and operator identity.
	            p_oSCD.setDatiIdentita(sIdentDataFWK);
	            p_oSCD.setDatiIdentitaMan(sIdentDataFWK);
				p_oSCD.setDatiIdentitaOp(sIdentDataFWK);
				
		        if ( 0 != oFWK.updateSession(p_oSCD).getErrorSource() ) 
		        {
		        	p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - errore aggiornando sessione " + p_oSCD.getIdSessione());
		        	return SESSION_ERROR;
		        }
		        else
		        {
		            // aggiunta modulo di pagamento come ente ...
		        	p_oSCD = oFWK.addInstituteToSession(p_sSessionIDFWK, p_sEnteFWK);
	
		            // Each of these framework calls returns a new SessionComponentData that
		            // replaces p_oSCD; its error source decides whether to go on.
		            if ( 0 != p_oSCD.getErrorSource() ) 
		            { 
		                p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - aggiunto ente [" + p_sEnteFWK + "] a sessione " + p_sSessionIDFWK);
		                return IDENTE_INVALID;
		            } 
		            else
		            {
			    		// aggiunta servizio all'ordine corrente ...
		                p_oSCD = oFWK.addServiceToSession(p_sSessionIDFWK, p_sServizioFWK);
	
		                if ( 0 != p_oSCD.getErrorSource() ) 
		                {
		                    p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - aggiunto SERVIZIO [" + p_sServizioFWK + "] a sessione " + p_sSessionIDFWK);
		                    return IDENTE_INVALID;
		                }
		                else
		                {	                
		                    // busta paga XML - dati servizio
		                	p_oSCD.setDatiServizio(
		                		"<ServiceData>" + 
		                		"<DatiSpecifici>" + oMA.DatiSpecifici + "</DatiSpecifici>" +
		                		"<URLS>" + 
		                		"<URLBACK>" + NormalizeXmlValue(oMA.URLBack) + "</URLBACK>" + 
		                		"<URLHOME>" + NormalizeXmlValue(oMA.URLHome) + "</URLHOME>" +
		                		"<URLCSS>" + NormalizeXmlValue(oMA.URLCSS) + "</URLCSS>" +
		                		"</URLS>" + 
		                		"</ServiceData>");
	                		
		                    // The service data just set holds DatiSpecifici unescaped, so markup
		                    // or a CDATA section returned by ReadNodeValue stays markup, while the
		                    // three URLs are escaped by NormalizeXmlValue. caricaURL and
		                    // caricaRichiesta later read the URLS block back.
		                    if ( 0 != oFWK.updateSession(p_oSCD).getErrorSource() ) 
		                    {
		                    	p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - aggiunti DATI SPECIFICI a sessione " + p_sSessionIDFWK);
		                        return DB_ERROR;
		                    }
		                    else
		                    {
		                        // creo il nuovo ordine ...
		                    	oOCD = oFWK.createOrder(p_sSessionIDFWK);
	
		                        if ( 0 != oOCD.getErrorSource() ) 
		                        {
		                        	p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - creazione ordine: " + oOCD.getOrderID());
		                            return ORDERC_ERROR;
		                        } 
		                        else 
		                        {
		                            // lettura dell'OrderID dell'ordine appena creato ...
		                        	p_sOrderIDFWK = oOCD.getOrderID();
		                            
		                            // aggiorno i dati sull'ordine ...
		                        	oOCD.setIdInvioQuietanza(IDINVIOQUIETANZA);
		                        	oOCD.setEmail(oMA.EmailUtente);
		                        	oOCD.setValuta(oMA.Valuta);
		                        	oOCD.setImportoBollo(0);
		                        	oOCD.setImportoInvioQuietanza(0);
		                        	oOCD.setImportoSpeseVarie(0);
		                        	oOCD.setImportoNominale(oMA.iImporto);
		                        	
		                        	// non devo chiedere le commissioni
		                    		if ( "N".compareToIgnoreCase(oMA.CalcoloCommissioni) == 0)
		                    		{
		                    			oOCD.setImportoCommissioni(oMA.iImportoCommissioni);
		                    		}
		                    		else
		                    		{
		                    			oOCD.setImportoCommissioni(0);
		                    		}
		                    		
		                    		oOCD.setTipoUtenteLogin(0);
		                    		oOCD.setIdUtenteLogin(oMA.IdentificativoUtente);
		                    		
		                    		oOCD.setRiferimentoPratica(oMA.NumeroDocumento);
		                    		oOCD.setAnnoPratica(oMA.AnnoDocumento);
		                    		
		                    		// The order's specific data is the service data just stored in
		                    		// the session.
		                    		oOCD.setDatiSpecifici(p_oSCD.getDatiServizio());
		                    		
		                    		oOCD.setTipoUtenteOp(0);
		                    		oOCD.setIdUtenteOp(oMA.IdentificativoUtente);
		                    		oOCD.setTipoUtenteMan(0);
		                    		oOCD.setIdUtenteMan(oMA.IdentificativoUtente);
		                    		
		                    		if ( oMA.DatiContabiliPresenti )
		                    		{
		                    			oOCD.setAccountingAmounts(oMA.ImportiContabili);
		                    			oOCD.setFinalInstitutes(oMA.EntiDestinatari);
		                    		}
		        	            	
		        	            	// aggiorno i dati dell'ordine ...
		                            if ( 0 != oFWK.updateOrder(oOCD).getErrorSource() ) 
		                            {
		                            	p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - aggiornamento ordine: " + oOCD.getOrderID());
		                                return ORDERU_ERROR;
		                            } 
		                            
		                            // caricamento ordine
		                			p_oOrdine = new ordineServizio();
		                			// The order is loaded only after updateOrder, so
		                			// ordineServizio sees the amounts and data set above.
		                			if ( 0 != p_oOrdine.load(oOCD).getErrorSource() )
		                			{
		                				p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - caricamento ordineServizio: " + oOCD.getOrderID());
		                				return ORDERU_ERROR;
		                			}
		                			
		            			    // caricamento lista modalita' di pagamento
		            			    int iId = 0;
		            			    PaymentMode[] alPaymentMode = oFWK.getPaymentList(oOCD);
		            			    // The payment-mode list is handled the same way as in
		            			    // caricaRichiesta.
		            			    if ( 0 == alPaymentMode[0].getErrorSource() ) 
		            			    {
		            			    	p_lstModalitaPagamento.clear();
		            			    	for(iId = 0; iId < alPaymentMode.length; iId++){
		            			    		p_lstModalitaPagamento.add(alPaymentMode[iId]);
		            			    	}
		            			    }
		            			    else
		            			    {
		            			    	// Gestione solo errore 2003 (Nessuna modalita' di pagamento disponibile per la tipologia di ordine specificata)
		            			    	// Tutti gli altri errori devono comportare la ripresa come ordine in errore
		            			    	if (2003 != alPaymentMode[0].getErrorCode())
		            			    	{
			            					p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - caricamento lista modalita' pagamento: " + oOCD.getOrderID());
			            					return ORDERU_ERROR;
		            			    	}
		            			    	// 2003 (Nessuna modalita' di pagamento disponibile per la tipologia di ordine specificata)
		            			    	else
		            			    	{
		            			    		p_oTracer.traceInfo("Pay: " + "gestioneRichiesta" + " - Nessuna modalita' di pagamento disponibile per questo ordine: " + oOCD.getOrderID());
		            			    	}
		            			    }
		                            
		            		        // persistenza DB - richiesta
		            		        try
		            		        {
		            		        	// The same segment split and initial notification state as
		            		        	// in caricaRichiesta apply here.
		            		        	SegmentedString sSSBufferDatiXML = new SegmentedString(p_sBufferDatiXML);
		            		        	
		            		        	
		            		        	int iStatoNotifica=ST_IGNORED;
		            		        	if ("S".equalsIgnoreCase(oMA.CommitNotifica)) iStatoNotifica=ST_CURRENT;
		            		        	
		            		        	oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		            		        	sSqlStmt = "INSERT INTO " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta " + 
		            		        	   "(" +
		            		        	   		"NumOrdFWK" +
		            		        	   		", DataOra" +
		            		        	   		", Componente" +
		            		        	   		", IDPortale" +
		            		        	   		", NumeroOperazione" +
		            		        	   		", Metodo" +
		            		        	   		", DatiRichiesta" +
		            		        	   		", DatiPagamento" +
		            		        	   		", RitornaDatiSpecifici" +
		            		        	   		", CommitNotifica" +
		            		        	   		", StatoNotifica" +
		            		        	   		", NumeroTentativi" +
		            		        	   		", DataOraUltimoTentativo" +
		            		        	   ") " + 
		            		        	   "VALUES (" +
		            		        	   		DBUtil.createParam(oOCD.getOrderID()) +
		            		        	   		", " + DBUtil.createParam(DBUtil.now()) +
		            		        	   		", " + DBUtil.createParam(p_sComponente) +
		            		        	   		", " + DBUtil.createParam(oMA.PortaleID) +
		            		        	   		", " + DBUtil.createParam(oMA.NumeroOperazione) +
		            		        	   		", " + DBUtil.createParam(p_sMetodo) +
		            		        	   		", " + DBUtil.createParam(sSSBufferDatiXML.getRootSegment()) +
		            		        	   		", " + DBUtil.createParam("-") +
		            		        	   		", " + DBUtil.createParam(oMA.RitornaDatiSpecifici) +
		            		        	   		", " + DBUtil.createParam(oMA.CommitNotifica) +
		            		        	   		", " + DBUtil.createParam(iStatoNotifica) +
		            		        	   		", " + DBUtil.createParam(0) +
		            		        	   		", " + DBUtil.createParam(DBUtil.now()) +
		            		        	   ")";
		            		        	p_oDBConnection.BeginTransaction();
		            		        	if ( oStmt.executeUpdate(sSqlStmt) == 0 )
		            		        	{
		            		        		p_oDBConnection.RollbackTransaction();
		            		        		oStmt.close();
		            		        		p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - inserimento richiesta su DB: " + sSqlStmt);
		            		        		return DB_ERROR;
		            		        	}
		            		        	// Inserisco la richiesta del servizio
		            		        	if (sSSBufferDatiXML.getSegmentNumber() > 0 )
		                				{
		                					if ( ! SegmentedString.insertSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", p_sBufferDatiXML, oOCD.getOrderID(), "DatiRichiesta") )
		                					{ 
		            			        		p_oDBConnection.RollbackTransaction();
		                						oStmt.close();
		            			        		p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - Errore in insertSegmentedString"); 
		                						return DB_ERROR;
		                					}
		                				}
		        			        	p_oDBConnection.CommitTransaction();
		            		        	oStmt.close();
		            		        }
		            		        catch(SQLException ex)
		            		        {
		            		        	p_oTracer.traceException(ex, "Pay: " + "gestioneRichiesta" + " - inserimento richiesta: " + sSqlStmt);
		            		        	try
		                    			{
		                    				p_oDBConnection.RollbackTransaction();
		                    				oStmt.close();
		                    			}
		                    			catch (SQLException oEx) {}
		            		        	return DB_ERROR;
		            		        }
		                        }
		                    }
		                }
		            }
		        }
	        }
        }
		
		p_oTracer.traceDebug("Pay: " + "gestioneRichiesta" + " - uscita SUCCESS");
		return SUCCESS;
	}
	
	/**
	 * Prepares the reply shown to the user on return. It reloads the stored request by framework
	 * order id, reads the order, builds and stores PaymentData, and wraps it with elaboraRisposta.
	 * The caller then submits getDatiRispostaHTML to getActionURL, which here is the return URL.
	 */
	public int gestioneRisposta(String sOrderIDFWK)
	{
		ResultSet oRslt;
		Statement oStmt = null;
		Framework oFWK = new Framework();
		OrderComponentData oOCD;
		String sSqlStmt = ""; 
		String sNumeroOperazione = "";
		String sBufferRisposta = "";
		String sRitornaDatiSpecifici;
		
		p_oTracer.traceDebug("Pay: " + "gestioneRisposta" + " - invocato con (" + sOrderIDFWK + ")");
		
		PaymentRequest oMA;
		
		if  ( sOrderIDFWK==null )
		{
			p_oTracer.traceError("Pay: " + "gestioneRisposta" + " - parametro nullo");
			return WRONG_PARAM;
		}
		else
		{
			try
			{
				oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				sSqlStmt = "SELECT Componente, NumeroOperazione, Metodo, DatiRichiesta, RitornaDatiSpecifici FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta PaySrv_Richiesta " +
						   "WHERE NumOrdFWK=" + DBUtil.createParam(sOrderIDFWK);
				oRslt = oStmt.executeQuery(sSqlStmt);
				if ( oRslt.next() )
				{
					p_sComponente = oRslt.getString("Componente");
					sNumeroOperazione = oRslt.getString("NumeroOperazione");
					p_sMetodo = oRslt.getString("Metodo");
					p_sBufferDatiXML = oRslt.getString("DatiRichiesta");
					sRitornaDatiSpecifici = oRslt.getString("RitornaDatiSpecifici");
					oRslt.close();
					// The statement stays open after this read because preparaPaymentData reuses
					// it; each later exit closes it.
					p_sBufferDatiXML += SegmentedString.readSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", "DatiRichiesta", sOrderIDFWK);
				}
				else
				{
					oRslt.close();
					oStmt.close();
					p_oTracer.traceError("Pay: " + "gestioneRisposta" + " - IDORDINEFWK non valido: " + sOrderIDFWK);
					return IDORDINE_INVALID;
				}
			}
			catch (SQLException ex)
			{
				p_oTracer.traceException(ex, "Pay: " + "gestioneRisposta" + " - lettura dati: " + sSqlStmt);
    			try
    			{
    				oStmt.close();
    			}
    			catch (SQLException oEx) {}
				return DB_ERROR;
			}
    		
			try
			{
				oMA = new PaymentRequest(p_oTracer, p_sBufferDatiXML, false, ""); 
			}
			catch(PaymentException exc)
			{
				p_oTracer.traceError(exc.Descrizione);
				try
				{
					oStmt.close();
				}
				catch (SQLException ex) {}
				return exc.Codice;
			}
			
			// qui si inizia a trattare la richiesta ...
			
        	// lettura delle URL 
    		p_sURLDiRitornoPortale = oMA.URLDiRitorno;
    		p_sURLDiNotificaPortale = oMA.URLDiNotifica;
    		p_sURLBackPortale = oMA.URLBack;
    		p_sURLHomePortale = oMA.URLHome;
    		p_sURLCSS = oMA.URLCSS;
    		
    		// getActionURL reads this value when the reply page is built.
    		p_sActionURL = p_sURLDiRitornoPortale;
			
		    // carico i dati dell'ordine ...
			oOCD = oFWK.readOrder(sOrderIDFWK);
			if ( 0 != oOCD.getErrorSource() )
			{
				p_oTracer.traceError("Pay: " + "gestioneRisposta" + " - lettura ordine:"+sOrderIDFWK);
				try
				{
					oStmt.close(); 
				}
				catch (SQLException ex) {}
                return ORDERR_ERROR;
            }
			
		    // The check flag is false, so a reply is built whatever the order state; DatiSpecifici
		    // is included only when the stored RitornaDatiSpecifici is S.
		    sBufferRisposta = preparaPaymentData(oStmt, oOCD, oOCD.getOrderID(), oMA.PortaleID, sNumeroOperazione, p_sURLCSS, "S".equalsIgnoreCase(sRitornaDatiSpecifici), oMA.DatiSpecifici, false);
			try
			{
				oStmt.close(); 
			}
			catch (SQLException ex) {}
    		// A null from preparaPaymentData means the reply could not be stored.
    		if ( sBufferRisposta == null) return DB_ERROR;
			
			// incapsulo la risposta nel protocollo di comunicazione ...
			int iResult = elaboraRisposta(sBufferRisposta, p_sMetodo);
			
			// se è andato tutto a buon fine ...
			if ( iResult != 0 )
			{
				p_oTracer.traceError("Pay: " + "gestioneRisposta" + " - protocollo di risposta, buffer:" + sBufferRisposta);
				return PROT_ERROR;
			}
		}
		
		p_oTracer.traceDebug("Pay: " + "gestioneRisposta" + " - uscita SUCCESS");
		return SUCCESS;
	}
	
	/**
	 * Builds an ErrorData reply for a user who leaves the payment. The session's order leads to
	 * the stored request, which supplies NumeroOperazione and the target URL. iCodiceErrore only
	 * appears in the trace.
	 */
	public int gestioneErrore(String sSessionIDFWK, int iCodiceOperazione, int iCodiceErrore)
	{
		ResultSet oRslt = null;
		Statement oStmt = null;
		Framework oFWK = new Framework();
		OrderComponentData oOCD = null;
		PaymentRequest oMA = null;
		int iResult;
		String sSqlStmt = "";
		String sNumeroOperazione = "";
		String sBufferRisposta = "";
		
		p_oTracer.traceDebug("Pay: " + "gestioneErrore" + " - invocato con (" + 
				sSessionIDFWK + ", " + iCodiceOperazione + ", " + iCodiceErrore + ")");
		
		if  ( sSessionIDFWK==null )
		{
			p_oTracer.traceError("Pay: " + "gestioneErrore" + " - parametro id sessione nullo");
			return WRONG_PARAM;
		}
		
		// recupero dei dati dell'ordine ...
		oOCD = oFWK.readOrderFromSession(sSessionIDFWK);
        if ( 0 != oOCD.getErrorSource() )
		{
			// Framework error code 2002 is traced as an expired session; both branches return
			// ORDERR_ERROR.
			if ( 2002 == oOCD.getErrorCode() )
			{
				p_oTracer.traceError("Pay: " + "gestioneErrore" + " - sessione scaduta, id sessione=" + sSessionIDFWK);
			}
			else
			{
				p_oTracer.traceError("Pay: " + "gestioneErrore" + " - impossibile recuperare l'ordine, id sessione=" + sSessionIDFWK);
			}
            return ORDERR_ERROR;
        }
        	
        // Only 1 to 3 are accepted; 0 or 4, for example, gives WRONG_PARAM.
        if ( iCodiceOperazione < OP_BACK || iCodiceOperazione > OP_ERROR )
        {
            p_oTracer.traceError("Pay: " + "gestioneErrore" + " - parametro CodiceOperazione errato:" + iCodiceOperazione);
            return WRONG_PARAM;
        }
        else
        {
			try
			{
				oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// The row is found through the order id that the framework returns for the
				// session.
				sSqlStmt = "SELECT Componente, NumeroOperazione, Metodo, DatiRichiesta FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta PaySrv_Richiesta " +
						   "WHERE NumOrdFWK=" + DBUtil.createParam(oOCD.getOrderID());
				oRslt = oStmt.executeQuery(sSqlStmt);
				if ( oRslt.next() )
				{
					p_sComponente = oRslt.getString("Componente");
					sNumeroOperazione = oRslt.getString("NumeroOperazione");
					p_sMetodo = oRslt.getString("Metodo");
					p_sBufferDatiXML = oRslt.getString("DatiRichiesta");
					oRslt.close();
					
					p_sBufferDatiXML += SegmentedString.readSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", "DatiRichiesta", oOCD.getOrderID());
					
					oStmt.close();
				}
				else
				{
					oRslt.close();
					oStmt.close();
					
					p_oTracer.traceError("Pay: " + "gestioneErrore" + " - IDORDINEFWK non valido:" + oOCD.getOrderID());
					return IDORDINE_INVALID;
				}
			}
			catch (SQLException ex)
			{
				p_oTracer.traceException(ex, "Pay: " + "gestioneErrore" + " - lettura dati: " + sSqlStmt);
    			try
    			{
    				oStmt.close();
    			}
    			catch (SQLException oEx) {}
				return DB_ERROR;
				
			}
			
			// qui si inizia a trattare la richiesta ...
			try
			{
				oMA = new PaymentRequest(p_oTracer, p_sBufferDatiXML, false, ""); 
			}
			catch(PaymentException exc)
			{
				p_oTracer.traceError(exc.Descrizione);
				return exc.Codice;
			}
			
        	// lettura delle URL 
    		p_sURLDiRitornoPortale = oMA.URLDiRitorno;
    		p_sURLDiNotificaPortale = oMA.URLDiNotifica;
    		p_sURLBackPortale = oMA.URLBack;
    		p_sURLHomePortale = oMA.URLHome;
    		p_sURLCSS = oMA.URLCSS;
    		p_sURLDiErrorePortale = oMA.URLDiErrore;
    		
        	// With OP_HOME, for example, IDOperazione becomes HOME, CodiceErrore and ErroreD stay
        	// empty and the action URL becomes URLHome. With OP_ERROR, "-" goes into both error
        	// fields and the target is URLDiErrore.
        	sBufferRisposta = ERROR_TEMPLATE;
			sBufferRisposta = setTAGValue(sBufferRisposta, "NumeroOperazione", sNumeroOperazione);
			if ( iCodiceOperazione == OP_BACK )
			{
				sBufferRisposta = setTAGValue(sBufferRisposta, "IDOperazione", "BACK");
				p_sActionURL = p_sURLBackPortale;
			}
			if ( iCodiceOperazione == OP_HOME )
			{
				sBufferRisposta = setTAGValue(sBufferRisposta, "IDOperazione", "HOME");
				p_sActionURL = p_sURLHomePortale;
			}
			if ( iCodiceOperazione == OP_ERROR )
			{
				sBufferRisposta = setTAGValue(sBufferRisposta, "IDOperazione", "ERROR");
				sBufferRisposta = setTAGValue(sBufferRisposta, "CodiceErrore", "-");
				sBufferRisposta = setTAGValue(sBufferRisposta, "ErroreD", "-");
				p_sActionURL = p_sURLDiErrorePortale;
			}
			
		    // incapsulo la risposta nel protocollo di comunicazione ...
			iResult = elaboraRisposta(sBufferRisposta, p_sMetodo);
			
			// se è andato tutto a buon fine ...
			if ( iResult != 0 )
			{
				p_oTracer.traceError("Pay: " + "gestioneErrore" + " - protocollo di risposta, buffer:" + sBufferRisposta);
				return PROT_ERROR;
			}
        }
		
		p_oTracer.traceDebug("Pay: " + "gestioneErrore" + " - uscita SUCCESS");
		return SUCCESS;
	}
	
	/**
	 * Answers a portal's status query for a portal id and operation number. When the row exists
	 * and its stored outcome decodes to a final state, the order is read from the framework again
	 * and a fresh PaymentData is built and stored. When no row exists, a short PaymentData carries
	 * only the operation number and the state whose framework id is -1. In every other case the
	 * reply buffer stays empty.
	 */
	public int gestioneRichiestaStato(String sBuffer, String sMetodo)
	{
		ResultSet oRslt;
		Statement oStmt = null;
		Framework oFWK = new Framework();
		
		int iResult;
		boolean fOperazioneTrovata = false;
		boolean fVerificaFWK = true;
		String sDatiPagamento = "";
		String sBufferRisposta = "";
		String sSqlStmt = "";
		
		p_oTracer.traceDebug("Pay: " + "gestioneRichiestaStato" + " - invocato con (" + sBuffer + ", " + sMetodo + ")");
		
		if  ( sBuffer == null )
		{
			p_oTracer.traceError("Pay: " + "gestioneRichiestaStato" + " - parametro buffer nullo");
			return WRONG_PARAM;
		}
		
		// caricamento richiesta
		p_sMetodo = sMetodo.trim();
		// The status query arrives in the same protected format as a payment request.
		iResult = elaboraRichiesta(sBuffer, p_sMetodo);
		if ( iResult != 0 )
		{
			p_oTracer.traceError("Pay: gestioneRichiestaStato - richiesta non valida, buffer:" + sBuffer);
			return PROT_ERROR;
		}
		
		// creo un oggetto PaymentStatus dal messaggio XML ricevuto ...
		PaymentStatus oMA = new PaymentStatus(p_sBufferDatiXML);
		if( !oMA.verificaObbligatori() )
    	{
    		p_oTracer.traceError("Pay: " + "gestioneRichiestaStato" + " - richiesta applicativa non valida, dati:" + p_sBufferDatiXML);
    		return REQ_ERROR;
    	}
		
		// qui si inizia a trattare la richiesta ...
		
		// carico i dati dell'ordine ...
    	PaymentRequest oPayReq = null;
    	try
    	{
    		String sDatiRichiesta = "";
    		
    		oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    		
    		sSqlStmt = "SELECT NumOrdFWK, DatiPagamento, DatiRichiesta FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta PaySrv_Richiesta " +
    				   "WHERE IDPortale=" + DBUtil.createParam(oMA.PortaleID) + 
    				   " AND NumeroOperazione=" + DBUtil.createParam(oMA.NumeroOperazione);
			oRslt = oStmt.executeQuery(sSqlStmt);

            if ( oRslt.next() )
    		{
    			// p_sOrderIDFWK becomes the found order, so getOrderIDFWK reports it after the
    			// call.
    			p_sOrderIDFWK = oRslt.getString("NumOrdFWK");
    			sDatiPagamento= oRslt.getString("DatiPagamento");
    			sDatiRichiesta= oRslt.getString("DatiRichiesta");
    			
    			fOperazioneTrovata = true;
    		}
            oRslt.close();
            	
			if ( fOperazioneTrovata)
			{
    			// Both stored XML texts are rebuilt from their first segment plus the extension
    			// rows of the same order.
    			sDatiPagamento += SegmentedString.readSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", "DatiPagamento", p_sOrderIDFWK);
    			sDatiRichiesta += SegmentedString.readSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", "DatiRichiesta", p_sOrderIDFWK);
			}
			
			if ( fOperazioneTrovata )
			{
				try
				{
					// The stored request supplies URLCSS and DatiSpecifici for the rebuilt reply,
					// while RitornaDatiSpecifici comes from the status query.
					oPayReq = new PaymentRequest(p_oTracer, sDatiRichiesta, false, ""); 
				}
				catch(PaymentException exc)
				{
					p_oTracer.traceError(exc.Descrizione);
					oStmt.close();
					return exc.Codice;
				}
			}
    	}
    	catch (SQLException ex)
    	{
    		p_oTracer.traceException(ex, "Pay: " + "gestioneRichiestaStato" + " - lettura dati: " + sSqlStmt);
			try
			{
				oStmt.close();
			}
			catch (SQLException oEx) {}
    		return DB_ERROR;
    	}
		
    	if ( fOperazioneTrovata )
		{
			// recupero lo stato dell'ordine richiesto dal portale ...
			PaymentData oPaymentData = new PaymentData(sDatiPagamento);
			
			// leggo lo STATO ...
			EsitoPagamento oEP = new EsitoPagamento(oPaymentData.Esito);
			// The stored Esito code is looked up by StatePag; when it has no row, the framework is
			// not consulted.
			if ( !oEP.leggiDB(oStmt) )
			{
				p_oTracer.traceError("Pay: " + "gestioneRichiestaStato" + " - decodifica Stato Ordine [" + oPaymentData.Esito + "]");
				fVerificaFWK = false;
			}
			else
			{
				// Only StateDef 1 or 2 triggers a fresh read. A stored state that is not final
				// leaves sBufferRisposta empty, and that empty text is what gets wrapped and
				// returned.
				fVerificaFWK = (oEP.StateDef == EsitoPagamento.STATODEFINITIVOPOSITIVO) || 
							   (oEP.StateDef == EsitoPagamento.STATODEFINITIVONEGATIVO);
			}
			
			if  ( fVerificaFWK )
			{
				OrderComponentData oOCD = oFWK.readOrder(p_sOrderIDFWK);
				if ( 0 != oOCD.getErrorSource() )
				{
					p_oTracer.traceError("Pay: " + "gestioneRichiestaStato" + " - lettura ordine:" + p_sOrderIDFWK + "-errore:" + oOCD.getErrorSource());
					try
					{
						oStmt.close();
					}
					catch (SQLException ex) {}
                    return ORDERR_ERROR;
                }
                else
                {
					sBufferRisposta = preparaPaymentData(
						oStmt, oOCD, p_sOrderIDFWK, oMA.PortaleID, oMA.NumeroOperazione, oPayReq.URLCSS, "S".equalsIgnoreCase(oMA.RitornaDatiSpecifici), oPayReq.DatiSpecifici, false);
					try
					{
						oStmt.close(); 
					}
					catch (SQLException ex) {}
            		if ( sBufferRisposta == null) return DB_ERROR;
				}
			}
			else
			{
				try
				{
					oStmt.close();
				}
				catch (SQLException ex) {}
			}
		}
		else // ... non ho trovato l'ID operazione
		{
			try
			{
				// The result of leggiDB is ignored; without a row for -1, Esito and EsitoD stay
				// empty.
				EsitoPagamento oEP = new EsitoPagamento(-1);
				oEP.leggiDB(oStmt);
				
				sBufferRisposta = PayServer.RISPOSTA_TEMPLATE;
				sBufferRisposta = setTAGValue(sBufferRisposta, "NumeroOperazione", oMA.NumeroOperazione);
				sBufferRisposta = setTAGValue(sBufferRisposta, "Esito", oEP.StatePagID);
				sBufferRisposta = setTAGValue(sBufferRisposta, "EsitoD", oEP.StatePagDesc);
				oStmt.close();
			}
            catch (SQLException ex)
            {
        		p_oTracer.traceException(ex, "Pay: " + "gestioneRichiestaStato" + " - decodifica stato UK");
				try
				{
					oStmt.close();
				}
				catch (SQLException oEx) {}
	    		return DB_ERROR;
            }
		}
		
		// incapsulo la risposta nel protocollo di comunicazione ...
		iResult = elaboraRisposta(sBufferRisposta, p_sMetodo);
	
		// se è andato tutto a buon fine ...
		if ( iResult != 0 )
		{
			p_oTracer.traceError("Pay: " + "gestioneRichiesta" + " - protocollo di risposta, buffer:" + sBufferRisposta);
			return PROT_ERROR;
		}
		
		p_oTracer.traceDebug("Pay: " + "gestioneRichiestaStato" + " - uscita SUCCESS");
		return SUCCESS;
	}
	
	/**
	 * Entry point for periodic runs: it traces the notification settings and returns the result of
	 * verificaNotificheEffettuate.
	 */
	public int gestionePollingNotifiche()
	{
		int ret = 0;
		
		p_oTracer.traceInfo("Pay: gestionePollingNotifiche - inizio");
		p_oTracer.traceInfo("Pay: gestionePollingNotifiche - ProxyServer [" + p_sProxyServer + "] ProxyPort[" + p_sProxyPort + "] MaxNumRetry["+p_iNumeroMassimoTentativi+"] MaxNumOperations["+p_iNumeroMassimoRecord+"]");
		
		ret = verificaNotificheEffettuate();
		
		p_oTracer.traceInfo("Pay: gestionePollingNotifiche - fine");
		return ret;
	}
	
	/**
	 * Builds the notification buffer for one order into p_sBufferDatiNotifica, without checking
	 * whether the order state is final.
	 */
	public int gestioneNotifica(String sOrderIDFWK)
	{
		p_oTracer.traceDebug("Pay: " + "gestioneNotifica" + " - invocato con (" + sOrderIDFWK + ")");

		return gestioneNotifica(sOrderIDFWK, false);
	}
	
	/**
	 * Sends one notification and records the outcome on the row found by the message's portal id
	 * and operation number. Without a notification URL it returns NONOTIFY and leaves the row
	 * untouched. Negative outcomes the portal declined are not sent. Otherwise the message is
	 * wrapped, sent as the buffer parameter and, when CommitNotifica is S, followed by a check of
	 * the portal's commit reply. The row's state, attempt count and last-attempt time are then
	 * updated.
	 */
	public int gestioneInvioNotifica(String sMessaggioDiNotifica)
	{
		ResultSet oRslt;
		Statement oStmt = null;
		String sSqlStmt = "";
		String sNumeroOperazione = "";
		String sPortaleID = "";
		String sCommitMsg = "";
		String sCommitNotifica = "";
		int iStatoNotificaAttuale = ST_UNDEFINED;
		int iStatoNotificaNuovo = ST_UNDEFINED;
		int iNumeroTentativi = 0;
		boolean fEsitoNegativo = false;
		
		p_oTracer.traceDebug("Pay: " + "gestioneInvioNotifica" + " - invocato con (" + sMessaggioDiNotifica + ")");
		
		// Null and empty messages are rejected before any parsing.
		if  ( sMessaggioDiNotifica == null )
		{
			p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - parametro MessaggioDiNotifica nullo");
			return WRONG_PARAM;
		}
		else if  ( "".equals(sMessaggioDiNotifica) )
		{
			p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - parametro MessaggioDiNotifica vuoto");
			return WRONG_PARAM;
		}
		
		// recupero dati da MessaggioDiNotifica
		
		PaymentData oMAD = new PaymentData(sMessaggioDiNotifica);
		// Only PortaleID, NumeroOperazione, IDOrdine and Esito of the parsed message are used.
		sNumeroOperazione = oMAD.NumeroOperazione;
		sPortaleID = oMAD.PortaleID;
		
		// recupero dati messaggio da DB
		
		try
		{
			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			sSqlStmt = "SELECT NumOrdFWK, Metodo, DatiRichiesta, CommitNotifica, StatoNotifica, NumeroTentativi FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta PaySrv_Richiesta " +
					   "WHERE NumeroOperazione=" + DBUtil.createParam(sNumeroOperazione)+
					   " AND IDPortale=" + DBUtil.createParam(sPortaleID);
			oRslt = oStmt.executeQuery(sSqlStmt);
			if ( oRslt.next() )
			{
				// The stored method decides how the notification is wrapped and sent.
				p_sOrderIDFWK= oRslt.getString("NumOrdFWK");
				p_sMetodo = oRslt.getString("Metodo");
				p_sBufferDatiXML = oRslt.getString("DatiRichiesta");
				sCommitNotifica = oRslt.getString("CommitNotifica");
				iStatoNotificaAttuale = oRslt.getInt("StatoNotifica");
				iNumeroTentativi = oRslt.getInt("NumeroTentativi");
				oRslt.close();
				
     		    p_sBufferDatiXML += SegmentedString.readSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", "DatiRichiesta", p_sOrderIDFWK);
				
				//--------------------------------------------------------------
				// legge lo stato ...
				EsitoPagamento oEP = new EsitoPagamento(oMAD.Esito);
				// An undecodable outcome is only traced; fEsitoNegativo then stays false, so the
				// notification is sent.
				if ( !oEP.leggiDB(oStmt) )
				{
					p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - caricamento stato [" + oMAD.Esito + "]");
					// genero l'errore, ma vado avanti ...
				}
				else
				{
					fEsitoNegativo = oEP.StateDef == EsitoPagamento.STATODEFINITIVONEGATIVO;
				}
				//--------------------------------------------------------------
				
				oStmt.close();
			}
			else
			{
				oRslt.close();
				oStmt.close();
				
				p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - IDORDINEFWK non trovato, NumeroOperazione:" + sNumeroOperazione+"-IDPortale:"+sPortaleID);
				return IDORDINE_INVALID;
			}
		}
		catch (SQLException ex)
		{
			p_oTracer.traceException(ex, "Pay: " + "gestioneInvioNotifica" + " - lettura dati: " + sSqlStmt);
			try
			{
				oStmt.close();
			}
			catch (SQLException oEx) {}
			return DB_ERROR;
		}
		
		PaymentRequest oMA;
		try
		{
			// The stored request supplies URLDiNotifica, NotificaEsitiNegativi and EmailPortale.
			oMA = new PaymentRequest(p_oTracer, p_sBufferDatiXML, false, ""); 
		}
		catch(PaymentException exc)
		{
			p_oTracer.traceError(exc.Descrizione);
			return exc.Codice;
		}
		
		// URL di notifica ...
		p_sURLDiNotificaPortale = oMA.URLDiNotifica;
		
		if ( ! utilities.isValidString(p_sURLDiNotificaPortale) )
		{
			// se non ho l'URL di notifica smetto di provare a riprocessare l'ordine
			p_oTracer.traceDebug("Pay: " + "gestioneInvioNotifica" + " - URL vuota - NESSUNA NOTIFICA");
			// Returns before the row update, so the state and the attempt count stay as they were.
			return NONOTIFY;
		}
		else
		{
			
			// Negative outcomes are skipped only when the request set NotificaEsitiNegativi to N,
			// whose default is S.
			if ( "N".equalsIgnoreCase(oMA.NotificaEsitiNegativi) && fEsitoNegativo )
			{
				p_oTracer.traceDebug("Pay: " + "gestioneInvioNotifica" + " - notifica NON inviata a " + p_sURLDiNotificaPortale + " perche' esito negativo (NotificaEsitiNegativi=N)");
				
				iStatoNotificaNuovo = ST_NEGATIVENOTREQUIRED;
			
			}
			else
			{
				// richiedo il commit
				
				p_oTracer.traceDebug("Pay: " + "gestioneInvioNotifica" + " - invio notifica a " + p_sURLDiNotificaPortale);
				
				// incapsulo la risposta nel protocollo di comunicazione ...
				int iResult = elaboraRisposta(sMessaggioDiNotifica, p_sMetodo);
				
				// se è andato tutto a buon fine ...
				if ( iResult != 0 )
				{
					p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - protocollo di risposta, messaggio:" + sMessaggioDiNotifica);
					return PROT_ERROR;
				}
				
				// dati di risposta
				
				URLWorker oURLWorker = new URLWorker();
				oURLWorker.setURL(p_sURLDiNotificaPortale);
				oURLWorker.setProxyServer(p_sProxyServer);
				oURLWorker.setProxyPort(p_sProxyPort);
				// The wrapped, URL-encoded reply from elaboraRisposta is the single parameter
				// buffer.
				oURLWorker.setBufferIn("buffer=" + p_sBufferDatiRisposta);
				
				// "GET" in any case sends with GET, as elaboraRisposta wraps it; any other value
				// with POST.
				if ( p_sMetodo.equalsIgnoreCase("GET") )
				{
					// A failed send is only traced; the commit check below still decides the state
					// that gets stored.
					if ( oURLWorker.doGet() ) 
					{
						p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - effettuato invio GET");
					}
					else 
					{
						p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - fallito invio GET a " + p_sURLDiNotificaPortale + " - Buffer:" +p_sBufferDatiRisposta);
					}
				}
				else
				{
					if ( oURLWorker.doPost() ) 
					{
						p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - effettuato invio POST");
					}
					else 
					{
						p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - fallito invio POST a " + p_sURLDiNotificaPortale + " - Buffer:" +p_sBufferDatiRisposta);
					}
				}
					
				// verifica il messaggio di commit
				
				if ( "S".equalsIgnoreCase(sCommitNotifica) )
				{
					// The portal's response body is parsed as a CommitMsg.
					sCommitMsg = oURLWorker.getBufferOut();
					p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - messaggio commit: " + sCommitMsg);
					
					
					// ST_NOTIFIED is the state after a send. Only a reply that passes
					// verificaObbligatori, matches the portal id, operation number and order id,
					// and has Commit OK raises it to ST_COMMITED.
					iStatoNotificaNuovo = ST_NOTIFIED;
					
					CommitMsg oCommitMsg = new CommitMsg(sCommitMsg);
					if( !oCommitMsg.verificaObbligatori() )
	            	{
	            		p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - messaggio commit errato da " + p_sURLDiNotificaPortale + " - Messaggio:"+sCommitMsg);
	            	}
					else
					{
						if ( ! oCommitMsg.PortaleID.equals(oMAD.PortaleID) )
						{
		            		p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - messaggio di commit: PortaleID non corrispondente");
						}
						else if ( ! oCommitMsg.NumeroOperazione.equals(oMAD.NumeroOperazione) )
						{
		            		p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - messaggio di commit: NumeroOperazione non corrispondente");
						}
						else if ( ! oCommitMsg.IDOrdine.equals(oMAD.IDOrdine) )
						{
		            		p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - messaggio di commit: IDOrdine non corrispondente");
						}
						else if ( ! oCommitMsg.isCommitOK )
						{
		            		p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - messaggio di commit: non OK");
						}
						else
						{
							iStatoNotificaNuovo = ST_COMMITED;
						}
					}
						
        			// numero di tentativi ...
        			
        			if ( iStatoNotificaNuovo == ST_NOTIFIED && ( iNumeroTentativi >= p_iNumeroMassimoTentativi) ) 
					{
        				// The count read is the number of attempts before this one. With
        				// MaxNumRetry at 10, a row read with NumeroTentativi 10 that is still not
        				// committed becomes ST_FAILED and is stored with 11. A row read with 9
        				// stays ST_NOTIFIED for the next poll.
        				iStatoNotificaNuovo = ST_FAILED;
        				
        				// EmailPortale defaults to an empty string when absent, which skips the
        				// e-mail.
        				if ( !"".equals(oMA.EmailPortale) )
        				{
		    				Framework oFWK = new Framework();
		    				MessageComponentData oMCD = new MessageComponentData();
		    				
		    				oMCD.setSoggetto("PayServer: errore di notifica"); 
		    				oMCD.setTesto
		    					(
		    						"E' stato raggiunto il numero di " + iNumeroTentativi +
		    						" tentativi nella notifica al portale " + sPortaleID + " [" + p_sURLDiNotificaPortale + "]" +
		    						", relativamente all'operazione " + sNumeroOperazione + "."
		    					);
		    				oMCD.setMittente(p_sEmailMittente);
		    				
		    				String[] sDestinatari = new String[1];
		    				sDestinatari[0] = oMA.EmailPortale;
		    				oMCD.setDestinatari(sDestinatari);
		    				
		    				if ( oFWK.sendMessage(oMCD, "EMAIL").getErrorSource() == 0 ) 
    		    				p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - inviata email a : " + oMA.EmailPortale);
		    				else
    		    				p_oTracer.traceWarning("Pay: " + "gestioneInvioNotifica" + " - errore invio email a : " + oMA.EmailPortale);
        				}
        				else
        				{
        					p_oTracer.traceWarning("Pay: " + "gestioneInvioNotifica" + " - impossibile inviare email; campo EmailPortale della PaymentRequest non vaido");
        				}
        				
        			}
				}
			}
		}
		
		// When a message was sent but CommitNotifica is not S, iStatoNotificaNuovo is still
		// ST_UNDEFINED and is written as -1.
		p_oTracer.traceInfo("Pay: " + "gestioneInvioNotifica" + " - nuovo stato notifica: " + iStatoNotificaNuovo);
		
		// persistenza DB ... dati di commit ...
		
		try
		{
			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Every path that reaches this update adds one to NumeroTentativi and stamps
			// DataOraUltimoTentativo, the ST_NEGATIVENOTREQUIRED case included.
			sSqlStmt = "UPDATE " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta " + 
					   "SET DataOraUltimoTentativo=" + DBUtil.createParam(DBUtil.now()) +
					   	   ", StatoNotifica=" + DBUtil.createParam(iStatoNotificaNuovo) +
					   	   ", NumeroTentativi=" + DBUtil.createParam(iNumeroTentativi+1) +
					   " WHERE NumeroOperazione=" + DBUtil.createParam(sNumeroOperazione)+
					   " AND IDPortale=" + DBUtil.createParam(sPortaleID);
					 
			if ( oStmt.executeUpdate(sSqlStmt) == 0 )
			{
				p_oTracer.traceError("Pay: " + "gestioneInvioNotifica" + " - scrittura dati di commit - informazioni non aggiornate, NumeroOperazione:" + sNumeroOperazione+"-IDPortale:"+sPortaleID);
			}
			
			oStmt.close();
		}
		catch (SQLException ex)
		{
			p_oTracer.traceException(ex, "Pay: " + "gestioneInvioNotifica" + " - scrittura dati di commit: " + sSqlStmt);
			try
			{
				oStmt.close();
			}
			catch (SQLException oEx) {}
			return DB_ERROR;
		}
		
		p_oTracer.traceDebug("Pay: " + "gestioneInvioNotifica" + " - uscita");
		return SUCCESS;
	}
	
	/**
	 * Reloads the stored request for an order and returns NONOTIFY when it has no notification
	 * URL; otherwise it reads the order and builds the PaymentData into p_sBufferDatiNotifica.
	 * With fCheckFWKDefState true, an order state that is not final makes preparaPaymentData
	 * return null, which is reported as DB_ERROR.
	 */
	private int gestioneNotifica(String sOrderIDFWK, boolean fCheckFWKDefState)
	{
		ResultSet oRslt;
		Statement oStmt = null;
		Framework oFWK = new Framework();
		String sSqlStmt = ""; 
		String sNumeroOperazione = "";
		String sBufferRisposta = "";
		String sRitornaDatiSpecifici;
		
		p_oTracer.traceDebug("Pay: " + "gestioneNotifica" + " - invocato con (" + sOrderIDFWK + "," + fCheckFWKDefState +")");
		
		PaymentRequest oMA;
		
		if  ( sOrderIDFWK==null )
		{
			p_oTracer.traceError("Pay: " + "gestioneNotifica" + " - parametro id ordine nullo");
			return WRONG_PARAM;
		}
		else
		{
			try
			{
				oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				sSqlStmt = "SELECT Componente, NumeroOperazione, Metodo, DatiRichiesta, RitornaDatiSpecifici FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta PaySrv_Richiesta " +
						   "WHERE NumOrdFWK=" + DBUtil.createParam(sOrderIDFWK);
				oRslt = oStmt.executeQuery(sSqlStmt);
				if ( oRslt.next() )
				{
					p_sComponente = oRslt.getString("Componente");
					sNumeroOperazione = oRslt.getString("NumeroOperazione");
					p_sMetodo = oRslt.getString("Metodo");
					p_sBufferDatiXML = oRslt.getString("DatiRichiesta");
					sRitornaDatiSpecifici = oRslt.getString("RitornaDatiSpecifici");
					oRslt.close();
					p_sBufferDatiXML += SegmentedString.readSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", "DatiRichiesta", sOrderIDFWK);
				}
				else
				{
					oRslt.close();
					oStmt.close();
					p_oTracer.traceError("Pay: " + "gestioneNotifica" + " - IDORDINEFWK non valido:" + sOrderIDFWK);
					return IDORDINE_INVALID;
				}
			}
			catch (SQLException ex)
			{
				p_oTracer.traceException(ex, "Pay: " + "gestioneNotifica" + " - lettura dati: " + sSqlStmt);
    			try
    			{
    				oStmt.close();
    			}
    			catch (SQLException oEx) {}
				return DB_ERROR;
			}
			
			// qui si inizia a trattare la richiesta ...
			try
			{
				oMA = new PaymentRequest(p_oTracer, p_sBufferDatiXML, false, ""); 
			}
			catch(PaymentException exc)
			{
				p_oTracer.traceError(exc.Descrizione);
				try
				{
					oStmt.close();
				}
				catch (SQLException ex) {}
				return exc.Codice;
			}
			
        	// lettura delle URL 
    		p_sURLDiRitornoPortale = oMA.URLDiRitorno;
    		p_sURLDiNotificaPortale = oMA.URLDiNotifica;
    		p_sURLBackPortale = oMA.URLBack;
    		p_sURLHomePortale = oMA.URLHome;
    		p_sURLCSS = oMA.URLCSS;
    		
    		// This is checked before the order is read, so orders without a notification URL skip
    		// the framework call.
    		if ( !utilities.isValidString(p_sURLDiNotificaPortale) )
    		{
    			// se non ho l'URL di notifica smetto di provare a riprocessare l'ordine
    			p_oTracer.traceInfo("Pay: " + "gestioneNotifica" + " - URL vuota - NESSUNA NOTIFICA");
    			try
    			{
    				oStmt.close(); 
    			}
    			catch (SQLException ex) {}
    			return NONOTIFY;
    		}
    		
		    OrderComponentData oOCD = oFWK.readOrder(sOrderIDFWK);
			if ( 0 != oOCD.getErrorSource() )
			{
				p_oTracer.traceError("Pay: " + "gestioneNotifica" + " - lettura ordine:" + sOrderIDFWK);
				try
				{
					oStmt.close(); 
				}
				catch (SQLException ex) {}
                return ORDERR_ERROR;
            }
			
		    p_sBufferDatiNotifica = preparaPaymentData(oStmt, oOCD, sOrderIDFWK, oMA.PortaleID, sNumeroOperazione, p_sURLCSS, "S".equalsIgnoreCase(sRitornaDatiSpecifici), oMA.DatiSpecifici, fCheckFWKDefState);
			try
			{
				oStmt.close(); 
			}
			catch (SQLException ex) {}
    		if ( p_sBufferDatiNotifica == null) return DB_ERROR;
		}
			
    	p_oTracer.traceDebug("Pay: " + "gestioneNotifica" + " - uscita SUCCESS");
    	return SUCCESS;
	}

	/**
	 * Builds a PaymentData reply from the framework order and four table lookups, stores it as the
	 * row's DatiPagamento together with DataOraRisposta, and returns it. It returns null when
	 * fCheckFWKDefState is set and the state is not final, or when storing fails; callers map null
	 * to DB_ERROR. Lookup failures only produce warnings and leave empty codes and descriptions in
	 * the reply.
	 */
	private String preparaPaymentData(Statement oStmt, OrderComponentData oOCD, String sFwkIdOrdine, String sIdPortale, String sNumOperazione, String sURLCSS, boolean bRitornaDatiSpecifici, String sDatiSpecifici, boolean fCheckFWKDefState)
	{
		String sBufferRisposta = null;
		boolean fCreaRisposta = true;
		
		p_oTracer.traceDebug("Pay: " + "preparaPaymentData" + " - inizio");
		
		// All lookups and the update share oStmt, which the caller keeps open and closes
		// afterwards.
		SistemaPagamento oSP = new SistemaPagamento(oOCD.getIdSistemaPagamento());
		if ( !oSP.leggiDB(oStmt) )
		{
			p_oTracer.traceWarning("Pay: " + "preparaPaymentData" + " - decodifica IdSistemaPagamento [" + oOCD.getIdSistemaPagamento() + "]");
		}
		TipoPagamento oTP = new TipoPagamento(oOCD.getIdTipoPagamento());
		if ( !oTP.leggiDB(oStmt) )
		{
			p_oTracer.traceWarning("Pay: " + "preparaPaymentData" + " - decodifica IdTipoPagamento [" + oOCD.getIdTipoPagamento() + "]");
		}
		TipoPagamento oTPSel = new TipoPagamento(oOCD.getSubTipoPagamento());
		if ( !oTPSel.leggiDB(oStmt) )
		{
			p_oTracer.traceWarning("Pay: " + "preparaPaymentData" + " - decodifica SubTipoPagamento [" + oOCD.getSubTipoPagamento() + "]");
		}
		EsitoPagamento oEP = new EsitoPagamento(oOCD.getStato());
		if ( !oEP.leggiDB(oStmt) )
		{
			p_oTracer.traceWarning("Pay: " + "preparaPaymentData" + " - decodifica Stato Ordine [" + oOCD.getStato() + "]");
		}
	        		    
		// StateDef stays 0 when the state cannot be decoded, so with the check on, an unknown
		// state also yields no reply.
		if ( fCheckFWKDefState && oEP.StateDef == EsitoPagamento.STATONONDEFINITIVO )
		{
			fCreaRisposta = false;
		}
			
	    if ( fCreaRisposta)
		{
			p_oTracer.traceInfo("Pay: " + "preparaPaymentData" + " - creo la risposta (" + oOCD.getStato() + ", " + oEP.StatePagID + ")");
		
    	    sBufferRisposta = PayServer.RISPOSTA_TEMPLATE;
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "PortaleID", sIdPortale);
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "NumeroOperazione", sNumOperazione);
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "IDOrdine", oOCD.getOrderID());
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "DataOraOrdine", DBUtil.ISOvalueOfDate(oOCD.getCreazione()));
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "IDTransazione", oOCD.getIdTransazione());
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "DataOraTransazione", "");
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "SistemaPagamento", oSP.SysPagID);
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "SistemaPagamentoD", oSP.SysPagDesc);
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "CircuitoAutorizzativo", oTP.TypePagID);
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "CircuitoAutorizzativoD", oTP.TypePagDesc);
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "CircuitoSelezionato", oTPSel.TypePagID);
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "CircuitoSelezionatoD", oTPSel.TypePagDesc);
    	    // ImportoTransato and ImportoAutorizzato both carry the order total;
    	    // ImportoCommissioni carries the order's fee.
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "ImportoTransato", Integer.toString(oOCD.getImportoTotale()));
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "ImportoAutorizzato", Integer.toString(oOCD.getImportoTotale()));
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "ImportoCommissioni", Integer.toString(oOCD.getImportoCommissioni()));
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "Esito", oEP.StatePagID);
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "EsitoD", oEP.StatePagDesc);
    	    
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "DataOra", DBUtil.ISOvalueOfDate(oOCD.getDataAut()));
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "Autorizzazione", oOCD.getNumeroAut());
    	    sBufferRisposta = setTAGValue(sBufferRisposta, "URLCSS", sURLCSS);
    	    // DatiSpecifici stays an empty element unless the request asked for it.
    	    if ( bRitornaDatiSpecifici ) sBufferRisposta = setTAGValue(sBufferRisposta, "DatiSpecifici", sDatiSpecifici);
    	    
			// persistenza DB
			String sSqlStmt = "";
			try
			{
				SegmentedString sSSBufferRisposta = new SegmentedString(sBufferRisposta);
				
    			p_oDBConnection.BeginTransaction();
				sSqlStmt = "UPDATE " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta " + 
						   "SET DataOraRisposta=" + DBUtil.createParam(DBUtil.now()) +
						   	   ", DatiPagamento=" + DBUtil.createParam(sSSBufferRisposta.getRootSegment()) +
						   " WHERE NumOrdFWK=" + DBUtil.createParam(sFwkIdOrdine);
				// No updated row means there is no stored request for sFwkIdOrdine, so the reply
				// is discarded by returning null.
				if ( oStmt.executeUpdate(sSqlStmt) == 0 )
				{
					p_oDBConnection.RollbackTransaction();
					p_oTracer.traceError("Pay: " + "preparaPaymentData" + " - aggiorno risposta su DB - informazione non aggiornata, id ordine:" + sFwkIdOrdine);
					sBufferRisposta = null;
				}
				else
				{
    				// Extension segments are rewritten with updateSegmentedString only when the
    				// reply does not fit in the root segment.
    				if ( sSSBufferRisposta.getSegmentNumber() > 0 )
    				{
						if ( ! SegmentedString.updateSegmentedString(this.getClass().getName(), oStmt, "PaySrv_RichiestaData", sBufferRisposta, sFwkIdOrdine, "DatiPagamento") )
	        			{ 
		        			p_oDBConnection.RollbackTransaction();
							p_oTracer.traceError("Pay: " + "preparaPaymentData" + " - Errore in updateSegmentedString");
							sBufferRisposta = null;
	    				}
    				}
    				p_oDBConnection.CommitTransaction();
				}
	        }
	        catch(SQLException ex)
	        {
	        	p_oTracer.traceException(ex, "Pay: " + "preparaPaymentData" + " - aggiorno risposta: " + sSqlStmt);
	        	try
	        	{
	        		p_oDBConnection.RollbackTransaction();
	        	}
	        	catch (SQLException oEx) {}
	        	sBufferRisposta = null;
	        }
		}
		else
		{
			p_oTracer.traceInfo("Pay: " + "preparaPaymentData" + " - NON creo la risposta (" + oOCD.getStato() + ", " + oEP.StatePagID + ")");
		}
        		    	
		
		p_oTracer.traceDebug("Pay: " + "preparaPaymentData" + " - fine");
    	return sBufferRisposta;
	}
	
	/**
	 * Decodes a protected request buffer with PayServerSC and records the attempt in the access
	 * log. GET goes through PS2S_PS_RID2Request and any other method through PS2S_Net2DataBuffer,
	 * both with the current window. On 0 the decoded XML goes into p_sBufferDatiXML; on any other
	 * result it stays empty. The decoder's code is returned unchanged.
	 */
	private int elaboraRichiesta(String sBuffer, String sMetodo)
	{
		LogAccessi oLogAccessi = new LogAccessi(p_sDBConfigFile);
		PayServerSC oPayServerSC = new PayServerSC(p_sDBConfigFile);
		
		// Starts at 1, the level kept for result codes that have no case below; success sets 0.
		int livello = 1; // livello registrato nel log di accesso
		int ret;
		
		p_sBufferDatiXML="";
		
		if ( sMetodo.compareToIgnoreCase("GET") == 0 )
		{
			ret = oPayServerSC.PS2S_PS_RID2Request(sBuffer, oPayServerSC.ComponenteDefault(), p_iFinestraTemporale);
		}
		else
		{
			ret = oPayServerSC.PS2S_Net2DataBuffer(sBuffer, oPayServerSC.ComponenteDefault(), p_iFinestraTemporale);
		}
		
		// a seconda di cosa restituisce PS2S_ ... decidiamo il livello
		switch(ret)
		{
		// Each failure code gets its own trace text and an access-log level, and several codes
		// share a level; -6 and -7, for example, both give 2.
		case -13:
			livello=54;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - TID GIA' USATO");
			break;
		case -12:
			livello=53;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - TID NON TROVATO");
			break;
		case -11:
			livello=52;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - RID GIA' USATO");
			break;
		case -10:
			livello=51;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - RID NON TROVATO");
			break;
		case -9:
			livello=50;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE HTTP");
			break;
		case -8:
			livello=3;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE DI HASH");
			break;
		case -7:
			livello=2;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE DI FIRMA TEMPORALE");
			break;
		case -6:
			livello=2;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE DI XML");
			break;
		case -5:
			livello=4;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE DI DATA MAL FORMATA");
			break;
		case -4:
			livello=4;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE DI FINESTRA TEMPORALE");
			break;
		case -3:
			livello=3;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE DI FIRMA");
			break;
		case -2:
			livello=2;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE DI HASH NON TROVATO");
			break;
		case -1:
			livello=3;
			p_oTracer.traceError("Pay: " + "elaboraRichiesta" + " - ERRORE DI HASH SBAGLIATO");
			break;
		case 0:
			p_sBufferDatiXML = oPayServerSC.PS2S_DataBuffer();
			livello=0;
			break;
		default:
			break;
		}
		
		// LOG DI ACCESSO
		p_sComponente=oPayServerSC.PS2S_Componente();
		// The component reported by the decoder is kept in p_sComponente, later stored with the
		// request and reused to wrap replies; the raw buffer is logged whatever the result.
		oLogAccessi.Sql_Insert(p_sComponente, livello, sBuffer, null);
		// Both helpers hold their own connections, which are closed here on every path.
		oLogAccessi.closeDBConnection();
		oPayServerSC.closeDBConnection();
		
		return ret;
	}
	
	/**
	 * Turns the query string of p_sActionURL into hidden inputs, so a GET reply form keeps those
	 * parameters when it targets the bare path from getActionURL. Names and values are XML-escaped
	 * but not URL-decoded: "ret?a=1&b" gives an input a with value 1 and an input b with an empty
	 * value. A URL without "?" gives an empty string.
	 */
	private String convertQuerystringInFields()
	{
    	String sResult = "";
    	
    	int iPos;
    	int iInd;
    	
		if ( ( iPos = p_sActionURL.indexOf("?") ) >= 0 )
		{
			// split drops trailing empty tokens, so "ret?a=1&" yields only the input a.
			String[] aTokens = p_sActionURL.substring(iPos+1).split("&");
			for(iInd = 0; iInd < aTokens.length; iInd++)
			{
				// Only the first "=" separates name from value, so "k=a=b" gives the value "a=b".
				if ( ( iPos = aTokens[iInd].indexOf("=") ) >= 0 )
				{
					String sName = NormalizeXmlValue(aTokens[iInd].substring(0, iPos));
					String sValue = NormalizeXmlValue(aTokens[iInd].substring(iPos+1));
			    	sResult += "<input type=\"hidden\" id=\"" + sName + "\" name=\"" + sName + "\" value=\"" + sValue + "\" />";
				}
				else
				{
					String sName = NormalizeXmlValue(aTokens[iInd]);
					sResult += "<input type=\"hidden\" id=\"" + sName + "\" name=\"" + sName + "\" value=\"\" />";
				}
			}
		}
		
		return sResult;
	}
	
	/**
	 * Wraps a reply for the portal: GET goes through PS2S_PS_Ticket2TID and any other method
	 * through PS2S_Data2NetBuffer, with p_sComponente and the current time. On 0 the network
	 * buffer is URL-encoded as UTF-8 into p_sBufferDatiRisposta; otherwise that field is emptied.
	 * The wrapper's code is returned.
	 */
	private int elaboraRisposta(String sBuffer, String sMetodo)
	{
		PayServerSC oPayServerSC = new PayServerSC(p_sDBConfigFile);
		int ret;
		
		// The request buffer is cleared here too, so p_sBufferDatiXML is empty after any reply has
		// been wrapped.
		p_sBufferDatiXML="";
		
		if ( sMetodo.compareToIgnoreCase("GET") == 0 )
		{
			ret = oPayServerSC.PS2S_PS_Ticket2TID(sBuffer);
		}
		else
		{
    		ret = oPayServerSC.PS2S_Data2NetBuffer(sBuffer, p_sComponente, new Date(), 1);
		}
    	oPayServerSC.closeDBConnection();
		
    	if ( ret == 0 )
    	{
        	try
        	{
				// URLEncoder output contains only letters, digits, ".", "-", "*", "_", "+" and %XX
				// escapes, so it goes unchanged into the quoted value attribute and into the
				// buffer= body.
				p_sBufferDatiRisposta = URLEncoder.encode(oPayServerSC.PS2S_NetBuffer(), "utf-8");
			}
        	catch (UnsupportedEncodingException euns)
			{
        		p_sBufferDatiRisposta = "";
			}
    	}
    	else
    	{
    		p_sBufferDatiRisposta = "";
    	}
		
		return ret;
	}
	
	/**
	 * Collects up to p_iNumeroMassimoRecord orders whose row is in ST_NOTIFIED, then builds and
	 * sends the notification for each one. Once the list has been read it returns SUCCESS;
	 * failures for single orders only appear in the trace.
	 */
	private int verificaNotificheEffettuate()
	{
		ResultSet oRslt;
		Statement oStmt = null;
		String sSqlStmt = "";
		int iRighe = 0;	
		int i = 0;
		String[] sOrdiniFWK = null;
		
		p_oTracer.traceInfo("Pay: verificaNotificheEffettuate - inizio");
		
		try
		{
			oStmt = p_oDBConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			sSqlStmt = 	"SELECT NumOrdFWK FROM " + CostantiJDBC.DBOWNER + "PaySrv_Richiesta PaySrv_Richiesta " + 
						"WHERE StatoNotifica = " + DBUtil.createParam(ST_NOTIFIED);
			oRslt = oStmt.executeQuery(sSqlStmt);
			
			// The scroll-insensitive result set lets last() and getRow() count the rows; an empty
			// set gives 0.
			oRslt.last();
			iRighe = oRslt.getRow();
			// For example, 250 waiting rows with MaxNumOperations at 100 load the first 100 in
			// result order, and the rest wait for a later poll.
			if ( iRighe > p_iNumeroMassimoRecord) iRighe = p_iNumeroMassimoRecord;
			if ( iRighe > 0 )
			{
				// beforeFirst rewinds the cursor so the loop starts from the first row.
				oRslt.beforeFirst();
				
				sOrdiniFWK = new String[iRighe];
				while ( oRslt.next() && i < iRighe )
				{
					sOrdiniFWK[i]= DBUtil.valueOfString(oRslt.getString("NumOrdFWK"));
					i++;
				}
			}
			oRslt.close();
			oStmt.close();
		}
		catch (SQLException ex)
		{
			p_oTracer.traceException(ex, "Pay: verificaNotificheEffettuate - lettura dati: " + sSqlStmt);
			try
			{
				oStmt.close();
			}
			catch (SQLException oEx) {}
			return DB_ERROR;
		}
		
		p_oTracer.traceInfo("Pay: verificaNotificheEffettuate - caricati "+iRighe+" ordini");
		
		// gestioneNotifica leaves the reply in p_sBufferDatiNotifica. gestioneInvioNotifica parses
		// it to find the same row again by portal id and operation number. A result of NONOTIFY or
		// an error skips the send for that order.
		if ( sOrdiniFWK != null)
		{
			for(i = 0; i < iRighe; i++)
			{
				// se gestioneNotifica ritorna ok i dati sono in p_sBufferDatiNotifica
				if ( SUCCESS == gestioneNotifica(sOrdiniFWK[i]))
				{
					// --> invio la notifica al portale
					gestioneInvioNotifica(p_sBufferDatiNotifica);
				}
			}
		}
		
		p_oTracer.traceInfo("Pay: verificaNotificheEffettuate - fine");
		
		return SUCCESS;
	}
	
	/**
	 * Replaces the window passed to the decoder in later gestioneRichiesta and
	 * gestioneRichiestaStato calls.
	 */
	public void setFinestraTemporale( int iFinestraTemporale )
	{
		p_iFinestraTemporale = iFinestraTemporale;
	}
	
	public String getSessionIDFWK()
	{
		return p_sSessionIDFWK;
	}
	
	public String getOrderIDFWK()
	{
		return p_sOrderIDFWK;
	}
	
	public String getUrlDiRitornoPortale()
	{
		return p_sURLDiRitornoPortale;
	}
	
	public String getUrlDiNotificaPortale()
	{
		return p_sURLDiNotificaPortale;
	}
	
	public String getUrlBackPortale()
	{
		return p_sURLBackPortale;
	}
	
	public String getUrlHomePortale()
	{
		return p_sURLHomePortale;
	}
	
	public String getURLCSS() 
	{
		return p_sURLCSS;
	}
	
	public SessionComponentData getSCD() 
	{
		return p_oSCD;
	}
	
	/**
	 * Under GET the query string is cut off, because getDatiRispostaHTML turns it into hidden
	 * inputs; for other methods the URL is returned whole. Under GET, for example, "ret?a=1"
	 * becomes "ret".
	 */
	public String getActionURL()
	{
		String sResult;
		if ( p_sMetodo.equalsIgnoreCase("GET") )
		{
	    	int iPos;
			if ( ( iPos = p_sActionURL.indexOf("?") ) >= 0 )
			{
				sResult =  p_sActionURL.substring(0, iPos);
			}
			else
			{
				sResult = p_sActionURL;
			}
		}
		else
		{
			sResult = p_sActionURL;
		}
		
		return sResult;
	}
	
	public String getUrlDiErrorePortale()
	{
		return p_sURLDiErrorePortale;
	}
	
	public String getMetodo()
	{
		return p_sMetodo;
	}
	
	public String getBufferDatiRisposta()
	{
		return p_sBufferDatiRisposta;
	}
	
	/**
	 * Form fields for the reply page: under GET the action URL's parameters come first, then the
	 * buffer input holding p_sBufferDatiRisposta.
	 */
	public String getDatiRispostaHTML()
	{
		String sResult = "";
		if ( p_sMetodo.equalsIgnoreCase("GET") )
		{
			sResult += convertQuerystringInFields();
		}
		
		sResult += "<input type=\"hidden\" id=\"buffer\" name=\"buffer\" value=\"" + p_sBufferDatiRisposta + "\" />";
		return sResult;
	}
	
	public String getBufferDatiNotifica()
	{
		return p_sBufferDatiNotifica;
	}
	
	public ordineServizio getOrdine()
	{
		return p_oOrdine;
	}

	/**
	 * Returns the field itself, which the next successful load clears and refills.
	 */
	public ArrayList getModalitaPagamento() {
		return p_lstModalitaPagamento;
	}

	/**
	 * Escapes &, <, > and " for XML text and attributes. & goes first, so the entities added
	 * afterwards are not escaped again: a<b&" becomes a&lt;b&amp;&quot;. Values failing
	 * utilities.isValidString come back unchanged.
	 */
	private String NormalizeXmlValue(String sValue)
	{
		if ( utilities.isValidString(sValue) )
		{
			return sValue.replaceAll("&","&amp;").
				replaceAll("<","&lt;").
				replaceAll(">", "&gt;").
				replaceAll("\"", "&quot;");
		}
		else
		{
			return sValue;
		}
	}
	
	/**
	 * Same as getTAGValue, but a null result becomes an empty string.
	 */
	private String getTAGValueNotNull(String sXml, String sTag)
	{
		String sResult = getTAGValue(sXml,  sTag);
		if ( sResult == null )
		{
			return "";
		}
		else
		{
			return sResult;
		}
	}

	/**
	 * A null result becomes sDefault; PaymentStatus uses this to default RitornaDatiSpecifici to
	 * N.
	 */
	private String getTAGValueNotNull(String sXml, String sTag, String sDefault)
	{
		String sResult = getTAGValue(sXml,  sTag);
		if ( sResult == null )
		{
			return sDefault;
		}
		else
		{
			return sResult;
		}
	}
	
	/**
	 * Configuration file name, also given to the LogAccessi and PayServerSC helpers created in
	 * elaboraRichiesta and elaboraRisposta.
	 */
	private String p_sDBConfigFile;
}
