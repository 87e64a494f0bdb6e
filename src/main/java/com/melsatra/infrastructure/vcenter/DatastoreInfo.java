package com.melsatra.infrastructure.vcenter;

public class DatastoreInfo {
	private String name;
	private String mor;
	public String[] hosts;
	
	public void setName(String subfolder) {
		this.name = subfolder;
	}

	public void setMor(String subfolder_mor) {
		this.mor = subfolder_mor;
	}

	public String getName() {
		return this.name;
	}

	public String getmor() {
		return this.mor;
	}
}
