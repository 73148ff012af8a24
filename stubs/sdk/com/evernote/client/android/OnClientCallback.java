// Stand-in for the Evernote Android SDK 1.x (com.evernote).
package com.evernote.client.android;

public abstract class OnClientCallback<T> {

	public abstract void onSuccess(T data);

	public abstract void onException(Exception exception);
}
