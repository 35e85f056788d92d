/*
 * Merges CSV rows into WhiteProcess by resolving each pkgName to a PkgInfo row and linking to it.
 * Packages not yet in PkgInfo are skipped, so the PkgInfo data must be imported first for their
 * rows to take effect.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.WhiteProcess;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.phonespeedup.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportWhiteProcess implements ImportData {

	@Override
	public void import2db(Context context, BufferedReader br)
			throws IOException, DbException, CSVParseException {

		DbUtils du = DbHelper.getDbUtils(context);

		CSVParser parser = new CSVParser();
		String line = br.readLine();
		List<String> titles = parser.parse(line);

		int indexPkgName = titles.indexOf("pkgName");
		// The header name here is enable, not enabled as in the CoreApp import.
		int indexEnabled = titles.indexOf("enable");

		while ((line = br.readLine()) != null) {
			List<String> values = parser.parse(line);
			int size = values.size();
			final WhiteProcess whiteProcess = new WhiteProcess();
			// Imported entries are always marked as not user-added.
			whiteProcess.setUserAdd(false);
			if (indexPkgName < size) {
				final String pkgName = values.get(indexPkgName);
				boolean enabled = true;
				if (indexEnabled >= 0 && indexEnabled < size) {
					String value = values.get(indexEnabled);
					if ("0".equals(value)) {
						enabled = false;
					}
				}

				final PkgInfo pkgInfo = du.findFirst(Selector
						.from(PkgInfo.class).where("pkgName", "=", pkgName));
				if (pkgInfo != null) {
					whiteProcess.setPkgInfo(pkgInfo);

					// At most one WhiteProcess exists per pkgInfoId. An enabled row rewrites only
					// userAdd, so an entry the user added becomes false, while a row with 0
					// deletes the entry.
					WhiteProcess temp = du.findFirst(Selector.from(WhiteProcess.class)
							.where("pkgInfoId", "=", pkgInfo.getId()));
					
					if (temp != null) {

						if (enabled) {
							whiteProcess.setId(temp.getId());
							du.update(whiteProcess, new String[] { "userAdd" });
						} else {
							du.delete(temp);
						}

					} else if (enabled) {
						// New entries are created only for enabled rows; a row with 0 and no
						// stored entry does nothing.
						du.save(whiteProcess);
					}

				}
			}

		}
	}

}
