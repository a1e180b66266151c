package com.telledex.android.brushpainter.engine;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;

/**
 * The drawing colour, the secondary (gradient) colour and the user colour slots of the colour
 * picker. A user slot of 0 is empty.
 */
public class DrawingColor {
	private static final String LOG_TAG = "DrawingColor";

	private static final String STATE_CURRENT = "DrawingColor.current";
	private static final String STATE_SECONDARY = "DrawingColor.secondary";
	private static final String STATE_USER = "DrawingColor.user";

	// one row of the colour picker grid
	private static final int NUM_USER_COLORS = 7;

	private BrushPainterActivity mActivity;

	public int currentColor = Color.BLACK;
	public int secondaryColor = Color.WHITE;
	public int[] userColors = new int[NUM_USER_COLORS];

	// Built on the init task's background thread, so only the defaults are set here.
	public DrawingColor(BrushPainterActivity activity) {
		mActivity = activity;
	}

	// Back to the defaults; the "init colour" button.
	public void initState() {
		currentColor = Color.BLACK;
		secondaryColor = Color.WHITE;
		for (int i = 0; i < userColors.length; i++) {
			userColors[i] = 0;
		}
		updateToolBox();
	}

	public void setColor(int color) {
		currentColor = color;
		updateToolBox();
	}

	public void setARGB(int a, int r, int g, int b) {
		setColor(Color.argb(a, r, g, b));
	}

	// Exchanges the drawing colour and the secondary colour.
	public void swapColor() {
		int color = currentColor;
		currentColor = secondaryColor;
		secondaryColor = color;
		updateToolBox();
	}

	public void updateToolBox() {
		mActivity.mToolbox.setColor2(currentColor, secondaryColor);
	}

	public void saveState(SharedPreferences.Editor edit) {
		// The user colours are saved as one comma-joined string, for example "-65536,0,0,...".
		String user = Integer.toString(userColors[0]);
		for (int i = 1; i < userColors.length; i++) {
			user += "," + Integer.toString(userColors[i]);
		}
		if (Config.DEBUG)
			Log.d(LOG_TAG, "saveState: " + Integer.toHexString(currentColor) + ", " + Integer.toHexString(secondaryColor) + ", " + user);
		edit.putInt(STATE_CURRENT, currentColor);
		edit.putInt(STATE_SECONDARY, secondaryColor);
		edit.putString(STATE_USER, user);
	}

	public void restoreState(SharedPreferences pref) {
		// Everything is read first and applied only when all of it parsed, so a bad value keeps
		// the defaults. Extra user colours are ignored and missing ones stay empty.
		try {
			int current = pref.getInt(STATE_CURRENT, currentColor);
			int secondary = pref.getInt(STATE_SECONDARY, secondaryColor);
			int user[] = new int[userColors.length];
			String savedUser = pref.getString(STATE_USER, null);
			if (savedUser != null) {
				String arr[] = savedUser.split(",");
				for (int i = 0; i < arr.length && i < user.length; i++) {
					user[i] = Integer.parseInt(arr[i]);
				}
			}
			currentColor = current;
			secondaryColor = secondary;
			System.arraycopy(user, 0, userColors, 0, user.length);
			if (Config.DEBUG)
				Log.d(LOG_TAG, "restoreState: " + Integer.toHexString(currentColor) + ", " + Integer.toHexString(secondaryColor) + ", " + savedUser);
		} catch (Exception e) {
			if (Config.DEBUG)
				e.printStackTrace();
		}
	}
}
