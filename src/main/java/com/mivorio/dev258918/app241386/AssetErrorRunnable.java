/*
 * Reports a failed asset through the shared no-item message, with the item's location as the
 * detail after it.
 */
package com.mivorio.dev258918.app241386;

/**
 * Closes the track info progress dialog and tells the user which asset could not be opened
 */
final class AssetErrorRunnable extends NullItemRunnable {
	AssetErrorRunnable(Radio73219 radio, AudioItem item) {
		super(radio, item.getLocation());
	}
}
