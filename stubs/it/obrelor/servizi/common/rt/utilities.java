/*
 * Small working replacement of the maker's common service helpers (it.obrelor.servizi.common.rt),
 * written for this module: only the members the module calls.
 */
package it.obrelor.servizi.common.rt;

public class utilities {

	/** True for a text that is neither null nor blank. */
	public static boolean isValidString(String sValue) {
		return sValue != null && !sValue.trim().isEmpty();
	}

	/** The number written in sValue, 0 when it is not one. */
	public static int StringToInt(String sValue) {
		try {
			return Integer.parseInt(sValue.trim());
		} catch (RuntimeException ex) {
			return 0;
		}
	}
}
