/*
 * Maps one row of the CoreApp table through the xUtils annotations, each field a column of the
 * same name, with the row id taken from EntityBase. Equality and hash use only pkgName, so two
 * rows for one package match in sets and maps even when their texts or ids differ. A null package
 * equals only another null one and hashes to 0.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A package that is never cleaned, with the texts shown for it. Two entries are equal when they
 * are of the same class and name the same package.
 */
@Table(name = "CoreApp")
public class CoreApp extends EntityBase {

	@Column(column = "pkgName")
	protected String pkgName;

	@Column(column = "label")
	private String label;

	@Column(column = "description")
	private String description;

	@Column(column = "disableDescription")
	private String disableDescription;

	@Column(column = "deleteDescription")
	private String deleteDescription;

	@Column(column = "serverId")
	private Integer serverId;

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisableDescription(String disableDescription) {
		this.disableDescription = disableDescription;
	}

	public void setDeleteDescription(String deleteDescription) {
		this.deleteDescription = deleteDescription;
	}

	public void setServerId(Integer serverId) {
		this.serverId = serverId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing classes rather than using instanceof keeps a subclass entry from equaling a
		// plain CoreApp with the same package.
		if (o == null || getClass() != o.getClass())
			return false;
		String other = ((CoreApp) o).pkgName;
		return pkgName != null ? pkgName.equals(other) : other == null;
	}

	@Override
	public int hashCode() {
		return pkgName != null ? pkgName.hashCode() : 0;
	}
}
