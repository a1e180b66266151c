/*
 * Callback for moving a list item between two positions.
 */
package com.telledex.androidlib.dndlist;

public interface DropListener {
	public void onDrop(int from, int to);
}
