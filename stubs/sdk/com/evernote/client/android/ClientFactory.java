// Stand-in for the Evernote Android SDK 1.x (com.evernote).
package com.evernote.client.android;

import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {

	public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
		if (EvernoteSession.getInstance() == null || !EvernoteSession.getInstance().isLoggedIn())
			throw new TTransportException("not logged in");
		// Unlike the SDK's client, this one has no token or note store address.
		return new AsyncNoteStoreClient();
	}
}
