/*
 * Plain holder pairing a company name with a serial key in public mutable fields.
 */
package com.torrovel.confluence.plugins.mockups;

public class MockupsKeyInfoDescriptor {
	public String serialKey;
	public String companyName;
	
	public MockupsKeyInfoDescriptor(String companyName, String key) {
		this.companyName = companyName;
		this.serialKey = key;
	}
}
