/*
 * Entity for the WhiteProcess table, with one row per PkgInfo because pkgInfoId is unique,
 * flagging whether the user added the entry by hand; the bulk import always writes userAdd as
 * false.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;

/**
 * 白名单
 */
@Table(name = "WhiteProcess")
public class WhiteProcess extends EntityBase {

	/**
	 * 用户手动添加到白名单
	 */
	@Column(column = "userAdd")
	private boolean userAdd;

	@Foreign(column = "pkgInfoId", foreign = "id")
	@Unique
	private PkgInfo pkgInfo;

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

	public boolean isUserAdd() {
		return userAdd;
	}

	public void setUserAdd(boolean isUserAdd) {
		this.userAdd = isUserAdd;
	}

}
