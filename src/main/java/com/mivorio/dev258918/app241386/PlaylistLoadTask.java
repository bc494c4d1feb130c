/*
 * Holds a task state that one thread writes and another reads. The field is volatile, so the
 * worker's isRunning checks see a cancel promptly. cancel sets CANCELLED unconditionally, while
 * setState never moves a task out of CANCELLED.
 */
package com.mivorio.dev258918.app241386;

/**
 * The state that a playlist load, save or build shares with Radio73219_PlaylistManager, which runs
 * it on its worker thread and may cancel it from the main thread.
 */
public abstract class PlaylistLoadTask {
	public volatile PlaylistFileState state = PlaylistFileState.PENDING;

	public boolean isPending() {
		return state == PlaylistFileState.PENDING;
	}

	public boolean isRunning() {
		return state == PlaylistFileState.RUNNING;
	}

	public boolean isCancelled() {
		return state == PlaylistFileState.CANCELLED;
	}

	public boolean hasFailed() {
		return state == PlaylistFileState.FAILED;
	}

	public void cancel() {
		state = PlaylistFileState.CANCELLED;
	}

	// A cancelled task stays cancelled
	final void setState(PlaylistFileState newState) {
		if (!isCancelled()) {
			state = newState;
		}
	}
}
