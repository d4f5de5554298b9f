/*
 * Small working replacement of the maker's SQL helpers (it.obrelor.osa.util), written for this
 * module: only the members the module calls. createParam writes a value as an SQL literal.
 */
package it.obrelor.osa.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBUtil {

	public static String createParam(String sValue) {
		return sValue == null ? "NULL" : "'" + sValue.replace("'", "''") + "'";
	}

	public static String createParam(int iValue) {
		return Integer.toString(iValue);
	}

	public static String createParam(Date oValue) {
		return oValue == null ? "NULL" : "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(oValue) + "'";
	}

	public static Date now() {
		return new Date();
	}

	/** The date as yyyy-MM-ddTHH:mm:ss, empty for null. */
	public static String ISOvalueOfDate(Date oValue) {
		return oValue == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(oValue);
	}

	public static String valueOfString(String sValue) {
		return sValue == null ? "" : sValue;
	}
}
