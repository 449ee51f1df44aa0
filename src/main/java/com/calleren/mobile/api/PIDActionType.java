/*
 * Enumerates three actions, approve, deny and block, each paired with a lowercase name.
 */
package com.calleren.mobile.api;

public enum PIDActionType {
	APPROVE("approve"),
	DENY("deny"),
	BLOCK("block");

	private String name;

	PIDActionType(String name) {
		this.name = name;
	}
}
