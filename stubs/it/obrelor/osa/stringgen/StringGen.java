/*
 * Small working replacement of the maker's identifier generator (it.obrelor.osa.stringgen),
 * written for this module: only the members the module calls.
 */
package it.obrelor.osa.stringgen;

import java.util.UUID;

public class StringGen {

	/** An identifier unique across processes: cPrefix and 32 hexadecimal digits. */
	public String Identificativo(char cPrefix) {
		return cPrefix + UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
