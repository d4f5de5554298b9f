/*
 * Small working replacement of the maker's HTTP client (it.obrelor.osa.util), written for this
 * module on java.net: only the members the module calls.
 */
package it.obrelor.osa.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class URLWorker {

	private String m_sURL;
	private String m_sProxyServer;
	private String m_sProxyPort;
	private String m_sBufferIn = "";
	private String m_sBufferOut = "";

	public void setURL(String sURL) {
		m_sURL = sURL;
	}

	public void setProxyServer(String sProxyServer) {
		m_sProxyServer = sProxyServer;
	}

	public void setProxyPort(String sProxyPort) {
		m_sProxyPort = sProxyPort;
	}

	public void setBufferIn(String sBufferIn) {
		m_sBufferIn = sBufferIn;
	}

	/** The body of the last reply. */
	public String getBufferOut() {
		return m_sBufferOut;
	}

	/** Sends the buffer as the query string; false when the call fails. */
	public boolean doGet() {
		return send(m_sURL + (m_sURL.indexOf('?') < 0 ? "?" : "&") + m_sBufferIn, null);
	}

	/** Sends the buffer as a form body; false when the call fails. */
	public boolean doPost() {
		return send(m_sURL, m_sBufferIn);
	}

	private boolean send(String sURL, String sBody) {
		m_sBufferOut = "";
		try {
			Proxy oProxy = m_sProxyServer == null || m_sProxyServer.isEmpty() ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_sProxyServer, Integer.parseInt(m_sProxyPort)));
			HttpURLConnection oConn = (HttpURLConnection) new URL(sURL).openConnection(oProxy);
			if (sBody != null) {
				oConn.setRequestMethod("POST");
				oConn.setDoOutput(true);
				oConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream oOut = oConn.getOutputStream()) {
					oOut.write(sBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream oIn = oConn.getInputStream()) {
				m_sBufferOut = new String(oIn.readAllBytes(), StandardCharsets.UTF_8);
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
