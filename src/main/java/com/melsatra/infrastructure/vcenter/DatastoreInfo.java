/*
 * Holds a datastore name, its mor string and a public hosts array. The setters store values as
 * given.
 */
package com.melsatra.infrastructure.vcenter;

public class DatastoreInfo {
	private String name;
	private String mor;
	public String[] hosts;
	
	public void setName(String name) {
		this.name = name;
	}

	public void setMor(String mor) {
		this.mor = mor;
	}

	public String getName() {
		return this.name;
	}

	public String getmor() {
		return this.mor;
	}
}
