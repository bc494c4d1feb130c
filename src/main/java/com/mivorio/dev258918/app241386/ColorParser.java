/*
 * Turns a colour string into a packed ARGB int by passing it to Color.parseColor.
 */
package com.mivorio.dev258918.app241386;

import android.graphics.Color;

/**
 * Reads colours such as "#bebebe"
 */
final class ColorParser {
	private ColorParser() {
	}

	// Throws IllegalArgumentException for a string that is no colour
	static int parse(String color) {
		return Color.parseColor(color);
	}
}
