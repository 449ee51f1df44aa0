/*
 * Answers a user can give to the pairing questions; each carries the string sent as the pairing
 * answer.
 */
package com.calleren.mobile.emulator;

public enum DeviceTrustLevel {
	PRIMARY("IS_PRIMARY"),TRUSTED("IS_TRUSTED"), IGNORED("IGNORE");
	private String name;

	private DeviceTrustLevel (String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

}
