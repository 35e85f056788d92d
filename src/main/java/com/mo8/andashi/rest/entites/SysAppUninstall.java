/*
 * Entity for the SysAppUninstall table, recording when a package listed in PkgInfo was uninstalled
 * together with a file path stored beside it.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;

import java.util.Date;

/**
 * 系统自带软件的卸载记录
 */
@Table(name = "SysAppUninstall")
public class SysAppUninstall extends EntityBase {

	/**
	 * Stored as pkgInfoId referencing PkgInfo's id; the unique constraint allows only one
	 * uninstall record per PkgInfo row, so a second save for the same package fails in the
	 * database.
	 */
	@Foreign(column = "pkgInfoId", foreign = "id")
	@Unique
	private PkgInfo pkgInfo;

	/**
	 * 卸载时间
	 */
	@Column(column = "uninstallTime")
	private Date uninstallTime;

	@Column(column = "filePath")
	private String filePath;

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

	public Date getUninstallTime() {
		return uninstallTime;
	}

	public void setUninstallTime(Date uninstallTime) {
		this.uninstallTime = uninstallTime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
