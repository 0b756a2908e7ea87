/*
 * Keeps one WebSocketClient per account, keyed by account id, and passes connection events on to
 * one registered IWebSocket callback. init connects the active account at once, then after 500 ms
 * on the main thread connects every other loaded account into the same map. destroyConnections or
 * reset in that window swaps in a new map, so the delayed setup stops. Each client's
 * EVOStreamHandler is given this manager. Locking on this guards iterating and replacing the map.
 */
package io.garvilin.android.utility;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bravotec.android_websockets.WebSocketClient;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.handler.EVOStreamHandler;
import io.garvilin.android.interf.IWebSocket;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class WebSocketManager implements IWebSocket {
	
	/**
	 * Replaced with a new instance rather than cleared, because the delayed setup detects a reset
	 * by comparing map identity.
	 */
	private HashMap<Long, WebSocketClient> mWebSocketClientHash;
	private IWebSocket mCallbacks;
    private boolean mIsConnected = false;
    /**
     * Set only once the active account's client exists; destroyConnections clears it.
     */
    private boolean mIsInit = false;

    public boolean isInit() {
        return mIsInit;
    }

    public EVOActivity getActivity() {
        return EVOActivity.getActivity();
    }
	
	public WebSocketManager() {
		mWebSocketClientHash = new HashMap<Long, WebSocketClient>();
	}
	
	public void setWebSocketInterface(IWebSocket callbacks) {
		mCallbacks = callbacks;
	}

    /**
     * Returns false for an unknown id; the cast holds because every client created here uses an
     * EVOStreamHandler listener.
     */
    public boolean isLoading(Long evoAccountId) {

        WebSocketClient client = mWebSocketClientHash.get(evoAccountId);

        if(client != null) {
            EVOStreamHandler handler = (EVOStreamHandler) client.getListener();
            return handler.isLoading();
        }

        return false;
    }

    /**
     * Bound to the main looper; post and postDelayed run their Runnables there directly, and
     * handleMessage also runs a Runnable sent as a message's obj.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			Object object = message.obj;
			
			if(object instanceof Runnable) {
				((Runnable) object).run();
			}
		}
	};
	
	public TrustManager[] getDefaultTrustManagers() {
                
        // Use the platform's default trust managers, which validate certificate chains
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the platform's default trust store; any setup failure is
            // rethrown unchecked as IllegalStateException.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        }
        catch(GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
	}
	
	public void reset() {
		// Destroying first disconnects the old clients and replaces the map, which also stops any
		// pending delayed setup.
		destroyConnections();
		init();
	}
	
	public boolean isWebSocketsConnected() {
		return mIsConnected;
	}
	
	public void destroyConnections() {

        // Cleared before the null check, so isInit reports false even when there is nothing to
        // disconnect.
        mIsInit = false;

		if(mWebSocketClientHash != null) {

			synchronized(this){
				for(WebSocketClient websocket : mWebSocketClientHash.values()) {
					websocket.disconnect();
				}
				
				mWebSocketClientHash = new HashMap<Long, WebSocketClient>();
			}
		}
	}
	
	public void init() {

		mWebSocketClientHash = new HashMap<Long, WebSocketClient>();
		
		// Initialize the active account.
		final EVOAccount account = getActivity().getActiveAccount();

        // With no active account, nothing connects and no delayed setup is scheduled.
        if(account != null) {

            WebSocketClient websocket = new WebSocketClient(URI.create(account.getStreamUrl()), new EVOStreamHandler(this, account), null);

            websocket.connect();

            mWebSocketClientHash.put(account.getId(), websocket);

            mIsInit = true;

            /* Set up websockets for the remaining accounts after a short delay, unless reset or destroyed meanwhile. */
            final HashMap<Long, WebSocketClient> clients = mWebSocketClientHash;
		    mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					synchronized(WebSocketManager.this){
						// Identity, not equals: if reset runs 300 ms after init, the map differs
						// by 500 ms and no other account is connected.
						if(clients != mWebSocketClientHash) {
							return;
						}
						
						for(EVOAccount ac : EVOAccount.loadAll()) {
							
							// Skips the active account, which is already connected; ids are
							// compared with equals because they are Long objects.
							if(ac.getId().equals(account.getId())){
								continue;
							}
							
							WebSocketClient ws = new WebSocketClient(URI.create(ac.getStreamUrl()), new EVOStreamHandler(WebSocketManager.this, ac), null);
							ws.connect();
							
							mWebSocketClientHash.put(ac.getId(), ws);
						}
					}
				}
		    }, 500);
		}
	}
	
	public void reconnectWebSockets() {

		if(mWebSocketClientHash != null){
			synchronized(this){
				// Reconnects only clients already in the map; it creates none for accounts that
				// are missing.
				for(WebSocketClient ws : mWebSocketClientHash.values()) {
					if(!ws.isConnected()){
						ws.connect();
					}
				}
			}
		}
	}

    
    @Override
    public void webSocketsConnected() {
    	
    	// Reflects the latest connect or disconnect event from any client, not the state of all of
    	// them.
    	mIsConnected = true;
    	
    	if(mCallbacks != null){
    		mCallbacks.webSocketsConnected();
    	}
    }
    
    @Override
    public void webSocketsDisconnected() {
    	
    	mIsConnected = false;
    	
    	if(mCallbacks != null){
    		mCallbacks.webSocketsDisconnected();
    	}
    }

    @Override
    public void webSocketErrored() {

        if(mCallbacks != null){
            mCallbacks.webSocketErrored();
        }
    }

    @Override
    public void webSocketLoading() {

        if(mCallbacks != null){
            mCallbacks.webSocketLoading();
        }
    }

    @Override
    public void webSocketDoneLoading() {

        if(mCallbacks != null){
            mCallbacks.webSocketDoneLoading();
        }
    }
    
    @Override
    public void webSocketsRefresh(Cursor cursor) {
    	
    	if(mCallbacks != null) {
    		// The callback is checked again on the main thread, since it may be changed or cleared
    		// between posting and running.
    		refresh(cursor);
    	}
    }
    
    private void refresh(final Cursor cursor) {
    	
    	// Posting delivers the refresh on the main thread, whichever thread raised it.
    	mHandler.post(new Runnable(){

			@Override
			public void run() {
				if(mCallbacks != null){
	        		mCallbacks.webSocketsRefresh(cursor);
	        	}
			}
    	});
    }
}
