/*
 * Callback for connectivity changes: a connected flag plus a level number.
 */
package cc.alnerex.connectivity;

public interface ConnectivityListener {
	
	public abstract void onConnectivityChanged(boolean connected, int level);
	
}
