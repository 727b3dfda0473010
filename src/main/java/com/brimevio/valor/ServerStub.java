/*
 * A fixed two-row table of building names and costs is returned as a cursor, and the column names
 * are exposed for callers that map columns to views.
 */
package com.brimevio.valor;

import android.database.Cursor;
import android.database.MatrixCursor;

public class ServerStub {
	private final static String FIRST_COL_NAME = "BuildingName";
	private final static String SECOND_COL_NAME = "Cost";
	/**
	 * Cursor adapters require a column named _id, so it is included first.
	 */
	private final static String ID_COL = "_id";
	
	public static Cursor getDataFromServer(){
		String[] columnNames = {ID_COL, FIRST_COL_NAME, SECOND_COL_NAME};
		MatrixCursor myCursor = new MatrixCursor(columnNames);
		myCursor.addRow(new String[]{"1", "City Hall", "500"});
		myCursor.addRow(new String[]{"2", "Barraks", "250"});
		
		return myCursor;
	}

	public static String getFirstColName() {
		return FIRST_COL_NAME;
	}

	public static String getSecondColName() {
		return SECOND_COL_NAME;
	}
}
