package com.mivorio.dev258918.app241386;

/**
 * When a playlist that is built from fetched entries is built again
 */
public enum PlaylistRefreshPolicy {
	// Expanded again when its saved copy is older than the manager's maximum age
	AUTOMATIC
}
