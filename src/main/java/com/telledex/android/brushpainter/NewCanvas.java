/*
 * Lets the user pick the size and name of a new canvas and hands them back to the calling activity
 * as a result. onCreate builds one tappable preview for each entry of CANVAS_SIZES, three to a row
 * and scaled to the screen, and preselects the preview equal to Config's default size. onClick
 * keeps the tapped preview's size in canvasSize. On the OK button it puts either that size or the
 * typed custom size, plus the name, into the result intent under the KEY_ constants and then
 * finishes.
 */
package com.telledex.android.brushpainter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.telteno.tabpaint.R;

public class NewCanvas extends Activity implements View.OnClickListener {
	public static final String LOG_TAG = "NewCanvas";
	/**
	 * Extra keys the caller reads from the result intent: width and height are stored as ints, the
	 * name as a String.
	 */
	public static final String KEY_CANVAS_NAME = "key.canvas.name";
	public static final String KEY_CANVAS_WIDTH = "key.canvas.width";
	public static final String KEY_CANVAS_HEIGHT = "key.canvas.height";
	// Values of the display sizes : 240x320, 320x240, 320x320, 480x640, 640x480,
	// 640x640, 600x800, 800x600, 800x800, 768x1024, 1024x768, 1024x1024
	private static final int[][] CANVAS_SIZES = { { 240, 320 }, { 320, 240 }, { 320, 320 }, { 480, 640 }, { 640, 480 },
			{ 640, 640 }, { 600, 800 }, { 800, 600 }, { 800, 800 }, { 768, 1024 }, { 1024, 768 }, { 1024, 1024 } };
	/**
	 * Width/height pair of the selected preview, the very array stored as that preview's tag;
	 * stays null until a preview matching Config's default is built or the user taps one.
	 */
	private int[] canvasSize = null;
	private LinearLayout[] canvasItems;
	private CheckBox customCheck;
	private EditText customWidth;
	private EditText customHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (Config.DEBUG)
			Log.d(LOG_TAG, "density = " + metrics.density);
		if (Config.DEBUG)
			Log.d(LOG_TAG, "pixels = " + metrics.widthPixels + " x " + metrics.heightPixels);
		setContentView(R.layout.new_canvas);
		customCheck = (CheckBox) findViewById(R.id.custom);
		customWidth = (EditText) findViewById(R.id.customWidth);
		customHeight = (EditText) findViewById(R.id.customHeight);
		LayoutInflater inflater = getLayoutInflater();
		// Preview scale comes from the shorter screen side in dp. A portrait screen 320 dp wide
		// gives 320 / 6000 ≈ 0.053, so the 1024 X 1024 preview gets (int)(1024 * 0.053) = 54
		// pixels a side. Landscape divides the height by 7500 instead.
		float scale;
		if (metrics.widthPixels < metrics.heightPixels)
			scale = (metrics.widthPixels / metrics.density) / 6000;
		else
			scale = (metrics.heightPixels / metrics.density) / 7500;
		if (Config.DEBUG)
			Log.d(LOG_TAG, "scale=" + scale);
		canvasItems = new LinearLayout[CANVAS_SIZES.length];
		LinearLayout canvasLayout = (LinearLayout) findViewById(R.id.canvas);
		LinearLayout.LayoutParams canvasParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		canvasParams.weight = 1;
		LinearLayout.LayoutParams canvasItemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		canvasItemParams.gravity = Gravity.CENTER;
		canvasItemParams.weight = 1;
		// A new horizontal row is opened whenever layoutRow is null, and it is reset after every
		// third item, so the twelve sizes fill four rows.
		LinearLayout layoutRow = null;
		for (int i = 0; i < CANVAS_SIZES.length; i++) {
			int[] canvas = CANVAS_SIZES[i];
			if (layoutRow == null) {
				layoutRow = new LinearLayout(this);
				layoutRow.setOrientation(LinearLayout.HORIZONTAL);
				canvasLayout.addView(layoutRow, canvasParams);
			}
			canvasItems[i] = (LinearLayout) inflater.inflate(R.layout.canvas_item, null);
			// The tag carries the size array so onClick can recover it from the tapped view alone.
			canvasItems[i].setTag(canvas);
			View v = canvasItems[i].findViewById(R.id.canvasImage);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (canvas[0] * scale),
					(int) (canvas[1] * scale));
			lp.gravity = Gravity.CENTER;
			v.setLayoutParams(lp);

			TextView tv = (TextView) canvasItems[i].findViewById(R.id.canvasText);
			tv.setText(Integer.toString(canvas[0]) + " X " + Integer.toString(canvas[1]));
			layoutRow.addView(canvasItems[i], canvasItemParams);
			if (canvas[0] == Config.CANVAS_WIDTH && canvas[1] == Config.CANVAS_HEIGHT) {
				canvasItems[i].setSelected(true);
				canvasSize = canvas;
			}
			canvasItems[i].setOnClickListener(this);

			if ((i + 1) % 3 == 0)
				layoutRow = null;
		}
		if (Config.DEBUG)
			Log.d(LOG_TAG, "canvas size=" + canvasLayout.getMeasuredWidth() + " " + canvasLayout.getMeasuredHeight());
	}

	@Override
	public void onClick(View v) {
		// Previews are inflated LinearLayouts; selection is exclusive, so every item is cleared
		// before the tapped one is marked.
		if (v instanceof LinearLayout) {
			for (LinearLayout item : canvasItems) {
				item.setSelected(false);
			}
			canvasSize = (int[]) v.getTag();
			v.setSelected(true);
			if (Config.DEBUG)
				Log.d(LOG_TAG, "selected: " + canvasSize[0] + " " + canvasSize[1]);
		}
		if (v instanceof Button) {
			int id = v.getId();
			boolean ok = false;
			Bundle bundle;
			Intent intent = new Intent();
			// The cases have no break between them. OK sets RESULT_OK, skips the cancel result
			// because ok is true, and reaches finish(); Cancel sets RESULT_CANCELED and finishes;
			// any other button only finishes.
			switch (id) {
			case R.id.okButton:
				bundle = new Bundle();
				if (customCheck.isChecked()) {
					int w = 0;
					int h = 0;
					// A blank or non-numeric field throws here and leaves that value at 0, which
					// the check below rejects; e.g. width 800 with an empty height gives w 800, h
					// 0 and the alert.
					try {
						w = Integer.parseInt(customWidth.getText().toString());
						h = Integer.parseInt(customHeight.getText().toString());
					} catch (Exception e) {
						if (Config.DEBUG)
							e.printStackTrace();
					}
					if (w != 0 && h != 0 && w <= Config.CANVAS_MAX_SIZE && h <= Config.CANVAS_MAX_SIZE) {
						bundle.putInt(KEY_CANVAS_WIDTH, w);
						bundle.putInt(KEY_CANVAS_HEIGHT, h);
						ok = true;
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.custom_out_size);
						builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						builder.show();
						// Leaves the switch without reaching finish(), so the activity stays open
						// behind the alert for the user to correct the size.
						break;
					}
				} else {
					bundle.putInt(KEY_CANVAS_WIDTH, canvasSize[0]);
					bundle.putInt(KEY_CANVAS_HEIGHT, canvasSize[1]);
					ok = true;
				}
				EditText name = (EditText) findViewById(R.id.canvasName);
				bundle.putString(KEY_CANVAS_NAME, name.getText().toString());
				intent.putExtras(bundle);
				if (ok)
					setResult(RESULT_OK, intent);
			case R.id.cancelButton:
				if (!ok)
					setResult(RESULT_CANCELED, intent);
			default:
				finish();
				break;
			}
		}
	}
}
