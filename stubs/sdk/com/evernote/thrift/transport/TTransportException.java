// Stand-in for the Evernote Android SDK 1.x (com.evernote).
package com.evernote.thrift.transport;

public class TTransportException extends Exception {

	public TTransportException(String message) {
		super(message);
	}
}
