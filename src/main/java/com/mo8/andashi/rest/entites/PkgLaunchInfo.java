/*
 * Entity for the PkgLaunchInfo table, holding the latest launch and exit times of one package and
 * linked to its PkgInfo row.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

/**
 * 软件的启动与退出记录
 */
@Table(name = "PkgLaunchInfo")
public class PkgLaunchInfo extends EntityBase {

	/**
	 * 最后一次启动时间
	 */
	@Column(column = "lastLaunchTime")
	private Date lastLaunchTime;

	/**
	 * 最后退出时间
	 */
	@Column(column = "lastExitTime")
	private Date lastExitTime;

	/**
	 * Stored as the pkgInfoId column pointing at PkgInfo's id. Unlike the links in SysAppUninstall
	 * and WhiteProcess it has no unique constraint, so several records may share one package.
	 */
	@Foreign(column = "pkgInfoId", foreign = "id")
	private PkgInfo pkgInfo;

	public Date getLastLaunchTime() {
		return lastLaunchTime;
	}

	public void setLastLaunchTime(Date lastLaunchTime) {
		this.lastLaunchTime = lastLaunchTime;
	}

	public Date getLastExitTime() {
		return lastExitTime;
	}

	public void setLastExitTime(Date lastExitTime) {
		this.lastExitTime = lastExitTime;
	}

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

}
