/*
 * Each table importer takes br at its table's CSV, header first; read, database and CSV-line
 * failures leave through the declared exceptions.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.utils.CSVParseException;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Imports one CSV table of the data zip (header line first) into the app database.
 */
public interface ImportData {

	void import2db(Context context, BufferedReader br) throws IOException,
			DbException, CSVParseException;
}
