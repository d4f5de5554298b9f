/*
 * Small working replacement of the maker's segmented-text library (it.obrelor.util), written for
 * this module: only the members the module calls. A text longer than one column is split into a
 * root segment, kept by the caller in its main table, and numbered segments kept in a "...Data"
 * table (MasterId, NumSegmento and one column a kind of text).
 */
package it.obrelor.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SegmentedString {

	/** Width of the text columns in the database schema. */
	public static final int SEGMENT_LENGTH = 1000;

	private final String m_sText;

	public SegmentedString(String sText) {
		m_sText = sText == null ? "" : sText;
	}

	public String getRootSegment() {
		return m_sText.substring(0, Math.min(SEGMENT_LENGTH, m_sText.length()));
	}

	/** The number of segments beyond the root one. */
	public int getSegmentNumber() {
		return Math.max(0, (m_sText.length() - 1) / SEGMENT_LENGTH);
	}

	private String getSegment(int iSegment) {
		int iStart = iSegment * SEGMENT_LENGTH;
		return m_sText.substring(iStart, Math.min(iStart + SEGMENT_LENGTH, m_sText.length()));
	}

	/** Writes the segments of sText beyond the root one under sMasterId in column sColumn. */
	public static boolean insertSegmentedString(String sCaller, Statement oStmt, String sTable, String sText, String sMasterId, String sColumn) {
		return updateSegmentedString(sCaller, oStmt, sTable, sText, sMasterId, sColumn);
	}

	/** Reads the segments beyond the root one of column sColumn under sMasterId, in order. */
	public static String readSegmentedString(String sCaller, Statement oStmt, String sTable, String sColumn, String sMasterId) throws SQLException {
		StringBuilder oText = new StringBuilder();
		try (PreparedStatement oPS = oStmt.getConnection().prepareStatement(
				"SELECT " + sColumn + " FROM " + sTable + " WHERE MasterId=? AND " + sColumn + " IS NOT NULL ORDER BY NumSegmento")) {
			oPS.setString(1, sMasterId);
			try (ResultSet oRslt = oPS.executeQuery()) {
				while (oRslt.next()) oText.append(oRslt.getString(1));
			}
		}
		return oText.toString();
	}

	/** Replaces the segments beyond the root one of column sColumn under sMasterId with those of sText. */
	public static boolean updateSegmentedString(String sCaller, Statement oStmt, String sTable, String sText, String sMasterId, String sColumn) {
		SegmentedString oSS = new SegmentedString(sText);
		try {
			Connection oConn = oStmt.getConnection();
			try (PreparedStatement oClear = oConn.prepareStatement("UPDATE " + sTable + " SET " + sColumn + "=NULL WHERE MasterId=?");
				 PreparedStatement oUpdate = oConn.prepareStatement("UPDATE " + sTable + " SET " + sColumn + "=? WHERE MasterId=? AND NumSegmento=?");
				 PreparedStatement oInsert = oConn.prepareStatement("INSERT INTO " + sTable + " (MasterId, NumSegmento, " + sColumn + ") VALUES (?, ?, ?)")) {
				oClear.setString(1, sMasterId);
				oClear.executeUpdate();
				for (int iSegment = 1; iSegment <= oSS.getSegmentNumber(); iSegment++) {
					oUpdate.setString(1, oSS.getSegment(iSegment));
					oUpdate.setString(2, sMasterId);
					oUpdate.setInt(3, iSegment);
					if (oUpdate.executeUpdate() == 0) {
						oInsert.setString(1, sMasterId);
						oInsert.setInt(2, iSegment);
						oInsert.setString(3, oSS.getSegment(iSegment));
						oInsert.executeUpdate();
					}
				}
			}
			return true;
		} catch (SQLException ex) {
			new Tracer(sCaller, false).traceException(ex, "SegmentedString: " + sTable + "." + sColumn + " di " + sMasterId);
			return false;
		}
	}
}
