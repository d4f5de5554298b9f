/*
 * Small working replacement of the maker's configuration reader (it.obrelor.osa.util), written
 * for this module: only the members the module calls. The file is a properties file, taken by
 * path, else by name from the classpath.
 */
package it.obrelor.osa.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class GetProfile {

	private final Properties m_oProperties = new Properties();

	public void setFilename(String sFilename) {
		m_oProperties.clear();
		try (InputStream oIn = Files.isRegularFile(Paths.get(sFilename))
				? new FileInputStream(sFilename)
				: GetProfile.class.getClassLoader().getResourceAsStream(sFilename)) {
			if (oIn != null) m_oProperties.load(oIn);
		} catch (IOException ex) {
			m_oProperties.clear();
		}
	}

	/** The value of sKey, or null when it is absent. */
	public String readParameter(String sKey) {
		return m_oProperties.getProperty(sKey);
	}
}
