/*
 * Reads a CSV stream whose first line names the columns and merges each following row into the
 * CoreApp table, keyed by pkgName. Depending on the enabled column, each row updates a stored row
 * in place, inserts a new one, or deletes one.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.phonespeedup.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportCoreApp implements ImportData {

	@Override
	public void import2db(Context context, BufferedReader br)
			throws IOException, DbException, CSVParseException {

		DbUtils du = DbHelper.getDbUtils(context);

		CSVParser parser = new CSVParser();
		String line = br.readLine();
		// Column positions come from the header names, so the column order in the file does not
		// matter; a missing header gives -1 and that field is never set.
		List<String> titles = parser.parse(line);
		int indexLabel = titles.indexOf("label");
		int indexPkgName = titles.indexOf("pkgName");
		int indexDescription = titles.indexOf("description");
		int indexDisableDescription = titles.indexOf("disableDescription");
		int indexDeleteDescription = titles.indexOf("deleteDescription");
		int indexServerId = titles.indexOf("serverId");
		int indexEnabled = titles.indexOf("enabled");

		while ((line = br.readLine()) != null) {
			List<String> values = parser.parse(line);
			int size = values.size();
			CoreApp coreApp = new CoreApp();

			// Each field is set only when its column exists and the row is long enough, so short
			// rows leave the remaining fields unset.
			if (indexLabel >= 0 && indexLabel < size) {
				coreApp.setLabel(values.get(indexLabel));
			}
			if (indexPkgName >= 0 && indexPkgName < size) {
				coreApp.setPkgName(values.get(indexPkgName));
			}

			if (indexDescription >= 0 && indexDescription < size) {
				coreApp.setDescription(values.get(indexDescription));
			}
			if (indexDisableDescription >= 0
					&& indexDisableDescription < size) {
				coreApp.setDisableDescription(values
						.get(indexDisableDescription));
			}
			if (indexDeleteDescription >= 0 && indexDeleteDescription < size) {
				coreApp.setDeleteDescription(values.get(indexDeleteDescription));
			}
			if (indexServerId >= 0 && indexServerId < size) {
				try {
					coreApp.setServerId(Integer
							.valueOf(values.get(indexServerId)));
				} catch (Throwable e) {
					// 非数字的serverId忽略
				}
			}

			// Rows default to enabled, and only the exact text 0 disables one, so blank or other
			// values keep the row.
			boolean enabled = true;
			if (indexEnabled >= 0 && indexEnabled < size) {
				String value = values.get(indexEnabled);
				if ("0".equals(value)) {
					enabled = false;
				}
			}
			// Matches on pkgName alone and takes the first hit. An update copies the found id and
			// writes only the listed columns, leaving pkgName untouched. A disabled row deletes
			// the stored match: with header pkgName,enabled, the row a.b,0 removes a.b, and it is
			// simply dropped when nothing matches.
			CoreApp temp = du.findFirst(Selector.from(CoreApp.class).where(
					"pkgName", "=", coreApp.getPkgName()));
			if (temp != null) {
				if (enabled) {
					coreApp.setId(temp.getId());
					du.update(
							coreApp,
							new String[] { "label", "description",
									"disableDescription", "deleteDescription",
									"serverId" });
				} else {
					du.delete(temp);
				}
			} else if (enabled) {
				du.save(coreApp);
			}
		}

	}

}
