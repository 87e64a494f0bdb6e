package com.melsatra.infrastructure.vcenter;

public class ControllerInfo {
	String name;
	Pair <String, String> vNic_Info[];		//Interface <Port Name, Portgroup Name>
}
