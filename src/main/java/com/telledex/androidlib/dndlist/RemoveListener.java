/*
 * Callback for removing the list item at one position.
 */
package com.telledex.androidlib.dndlist;

public interface RemoveListener {
	void onRemove(int which);
}
