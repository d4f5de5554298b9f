/*
 * Small working replacement of the maker's JDBC constants (it.obrelor.osa.util), written for this
 * module: only the members the module calls.
 */
package it.obrelor.osa.util;

public class CostantiJDBC {

	/** Prefix of the table names: the tables lie in the connection's own schema. */
	public static final String DBOWNER = "";
}
