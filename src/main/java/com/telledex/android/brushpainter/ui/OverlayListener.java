/*
 * A one-method callback interface; implementers supply onChildClose.
 */
package com.telledex.android.brushpainter.ui;

public interface OverlayListener {

	public void onChildClose();
}
