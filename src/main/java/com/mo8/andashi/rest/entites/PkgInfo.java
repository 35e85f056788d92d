/*
 * Entity for the PkgInfo table: a CoreApp row extended with a version name and code plus uninstall
 * and auto-start suggestions. A unique index, created right after the table, makes pkgName and
 * versionCode unique together. equals and hashCode use the same pair on top of the CoreApp
 * comparison.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 软件包信息及对该软件的管理建议
 */
@Table(name = "PkgInfo", execAfterTableCreated = "CREATE UNIQUE INDEX index_pkg_name_vsn ON PkgInfo(pkgName,versionCode)")
public class PkgInfo extends CoreApp {

	/**
	 * 版本号
	 */
	@Column(column = "versionName")
	private String versionName;
	/**
	 * 版本序号
	 */
	@Column(column = "versionCode")
	private int versionCode;

	/**
	 * 建议卸载
	 */
	@Column(column = "suggestUninstall")
	private int suggestUninstall;

	/**
	 * 建议禁止自启动
	 */
	@Column(column = "suggestDisableAutoBoot")
	private boolean suggestDisableAutoBoot;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * Returns the int written by the PkgInfo import; it stays 0 when that column is absent or
	 * holds non-numeric text.
	 */
	public int isSuggestUninstall() {
		return suggestUninstall;
	}

	public void setSuggestUninstall(int suggestUninstall) {
		this.suggestUninstall = suggestUninstall;
	}

	public boolean isSuggestDisableAutoBoot() {
		return suggestDisableAutoBoot;
	}

	public void setSuggestDisableAutoBoot(boolean suggestDisableAutoBoot) {
		this.suggestDisableAutoBoot = suggestDisableAutoBoot;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		PkgInfo pkgInfo = (PkgInfo) o;

		// Both objects must first match under CoreApp's equals, and only then are versionCode and
		// pkgName compared, so equal names with codes 3 and 4 are unequal.
		boolean result = super.equals(o);
		if (result) {
			if (versionCode != pkgInfo.versionCode) {
				result = false;
			} else if (pkgName != null ? !pkgName.equals(pkgInfo.pkgName)
					: pkgInfo.pkgName != null) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Mixes the CoreApp hash with pkgName and versionCode, so objects equal under equals hash
		// alike.
		int result = super.hashCode();
		result = 31 * result + (pkgName != null ? pkgName.hashCode() : 0);
		result = 31 * result + versionCode;
		return result;
	}

}
