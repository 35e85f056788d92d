/*
 * Merges CSV rows into the PkgInfo table much like the CoreApp import, but every row is kept.
 * There is no enabled column, so each row either updates the first PkgInfo with the same pkgName
 * or is inserted. Version name and code are never read, so new rows get versionCode 0.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.phonespeedup.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportPkgInfo implements ImportData {

	@Override
	public void import2db(Context context, BufferedReader br)
			throws IOException, DbException, CSVParseException {

		DbUtils du = DbHelper.getDbUtils(context);

		CSVParser parser = new CSVParser();
		String line = br.readLine();
		// The header names fix the column positions; absent names give -1, and those fields keep
		// their defaults for every row.
		List<String> titles = parser.parse(line);

		int indexLabel = titles.indexOf("label");
		int indexPkgName = titles.indexOf("pkgName");
		int indexDescription = titles.indexOf("description");
		int indexDisableDescription = titles.indexOf("disableDescription");
		int indexDeleteDescription = titles.indexOf("deleteDescription");
		int indexSuggestUninstall = titles.indexOf("suggestUninstall");
		int indexSuggestDisableAutoBoot = titles
				.indexOf("suggestDisableAutoBoot");
		int indexServerId = titles.indexOf("serverId");

		while ((line = br.readLine()) != null) {
			List<String> values = parser.parse(line);
			int size = values.size();
			PkgInfo pkgInfo = new PkgInfo();

			if (indexLabel >= 0 && indexLabel < size) {

				pkgInfo.setLabel(values.get(indexLabel));
			}
			if (indexPkgName >= 0 && indexPkgName < size) {

				pkgInfo.setPkgName(values.get(indexPkgName));
			}

			if (indexDescription >= 0 && indexDescription < size) {

				pkgInfo.setDescription(values.get(indexDescription));
			}

			if (indexDisableDescription >= 0
					&& indexDisableDescription < size) {

				pkgInfo.setDisableDescription(values
						.get(indexDisableDescription));
			}

			if (indexDeleteDescription >= 0 && indexDeleteDescription < size) {

				pkgInfo.setDeleteDescription(values.get(indexDeleteDescription));
			}

			// For example, abc leaves suggestUninstall at 0, and the update below still writes
			// that 0 over the stored value.
			if (indexSuggestUninstall >= 0 && indexSuggestUninstall < size) {
				try {
					pkgInfo.setSuggestUninstall(Integer.valueOf(values
							.get(indexSuggestUninstall)));
				} catch (Throwable e) {
					// 非数字的值忽略
				}
			}

			if (indexSuggestDisableAutoBoot >= 0
					&& indexSuggestDisableAutoBoot < size) {
				String value = values.get(indexSuggestDisableAutoBoot);
				// Only the exact text 1 yields true; 0, blank or any other value stores false.
				pkgInfo.setSuggestDisableAutoBoot("1".equals(value));
			}

			if (indexServerId >= 0 && indexServerId < size) {
				try {
					pkgInfo.setServerId(Integer
							.valueOf(values.get(indexServerId)));
				} catch (Throwable e) {
					// 非数字的serverId忽略
				}
			}

			// The lookup ignores versionCode, so when a package has several versions only the
			// first one found is updated. All the listed columns are written, including default
			// values for columns missing from the file.
			PkgInfo temp = du.findFirst(Selector.from(PkgInfo.class).where(
					"pkgName", "=", pkgInfo.getPkgName()));
			if (temp != null) {

				pkgInfo.setId(temp.getId());
				du.update(
						pkgInfo,
						new String[] { "label", "description",
								"disableDescription", "deleteDescription",
								"suggestUninstall", "suggestDisableAutoBoot",
								"serverId" });

			} else {
				du.save(pkgInfo);
			}

		}

	}
}
