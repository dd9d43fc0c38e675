/*
 * Callback receiving each completed ServerManager request, on its worker thread.
 */
package com.belberex.bebops.core;

public interface ServerListener {

	public void ServerEvent(ServerManager.QueueEntry qe);

}
