/*
 * Lifecycle of a PlaylistLoadTask: it starts at PENDING, and CANCELLED is final.
 */
package com.mivorio.dev258918.app241386;

/**
 * The state of a playlist load, save or build (see PlaylistLoadTask)
 */
public enum PlaylistFileState {
	PENDING,
	RUNNING,
	DONE,
	FAILED,
	CANCELLED
}
