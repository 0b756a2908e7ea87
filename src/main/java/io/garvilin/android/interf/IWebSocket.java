/*
 * Listener for web socket events: connect and disconnect, loading start and end, errors, and
 * refreshed data as a Cursor.
 */
package io.garvilin.android.interf;

import android.database.Cursor;

public interface IWebSocket {
	public void webSocketsRefresh(Cursor data);

	public void webSocketDoneLoading();

	public void webSocketLoading();

	public void webSocketErrored();

	public void webSocketsConnected();

	public void webSocketsDisconnected();

}
