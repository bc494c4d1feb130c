/*
 * Lets the activity cancel a track info fetch without knowing its type.
 */
package com.mivorio.dev258918.app241386;

/**
 * A running track info fetch, as the activity holds it to cancel it
 */
interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
