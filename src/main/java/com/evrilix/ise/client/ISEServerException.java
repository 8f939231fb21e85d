/*
 * Checked exception that carries the error text from a server reply.
 */
package com.evrilix.ise.client;

public class ISEServerException extends Exception {

	public ISEServerException(String message) {
		super(message);
	}
}
