package com.evrilix.ise.client;

/**
 * ISE client library exception.
 * client에서 발생한 exception을 호출자에게만 전파한다.
 * 따라서 호출자는 IOException과 본 exception를 handling하면 된다.
 */
public class ISEClientException extends Exception {
	public ISEClientException(String message) {
		super(message);
	}
}
