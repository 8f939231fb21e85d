/*
 * Names four socket settings with the same strings as ISENativeClient's option constants; parse
 * returns the matching constant, or null for any other name.
 */
package com.evrilix.ise.client;

public enum ISESocketOption {
	TIMEOUT_RECEIVE("TIMEOUT_RECEIVE"),
	TIMEOUT_LINGER("TIMEOUT_LINGER"),
	REUSE_ADDRESS("REUSE_ADDRESS"),
	TCP_NODELAY("TCP_NODELAY");
	
	private String optionName;
	
	private ISESocketOption(String optionName) {
		this.optionName = optionName;
	}
	
	public static ISESocketOption parse(String optionName) {
		for (ISESocketOption one : values()) {
			if (one.optionName.equals(optionName)) return one;
		}
		
		return null;
	}
}
