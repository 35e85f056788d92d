/*
 * Shared by the table entities so each carries the int primary key through getId and setId.
 */
package com.mo8.andashi.rest.entites;

/**
 * Base of the database entities. The field "id" is the primary key; 0 means not yet saved.
 */
public abstract class EntityBase {

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
