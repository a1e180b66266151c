/*
 * Starts the painting activity through AppDriver and walks its toolbar, checking that each button
 * opens its panel or screen with the expected views and that a tap on the overlay closes it again.
 * everyScreenAndPanelOpensFromItsButton runs as one long sequence on one activity, so each step
 * relies on the previous panel having been closed. Screens that start as separate activities (new
 * canvas, preferences, help) are built by Robolectric from the intent the activity recorded, then
 * checked on their own. importPictureLandsOnCurrentLayer installs FrameworkGetBitmap so that a PNG
 * served by the shadow ContentResolver is really decoded and placed on the current layer.
 */
package com.telledex.android.brushpainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telledex.android.helpview.HelpView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.telteno.tabpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Resources: every screen and panel opens from its button, and File → Import picture. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Set by AppDriver.start at the start of each test and used by every helper.
	 */
	private AppDriver d;

	/** Opens the panel of a toolbar button and checks the given views are in it. */
	private void opens(int button, int... ids) {
		d.click(button);
		// A shown overlay is the sign that a panel is open.
		assertTrue(d.activity.mOverlay.isShown());
		// isShown needs the view and every ancestor visible, so a view hidden inside the panel
		// fails too.
		for (int id : ids) assertTrue("missing in panel", d.view(id).isShown());
	}

	private void closeByTapOutside() {
		d.click(R.id.overlay);
		assertFalse(d.activity.mOverlay.isShown());
	}

	/**
	 * Sends only ACTION_DOWN, then lets queued work run.
	 */
	private void touch(View v, float x, float y) {
		AppDriver.touch(v, MotionEvent.ACTION_DOWN, x, y);
		d.idle();
	}

	@Test
	public void everyScreenAndPanelOpensFromItsButton() throws Exception {
		d = AppDriver.start();
		BrushPainterActivity a = d.activity;
		// main screen: the painter under both bars, every tool shown, icons and colour swatches on
		assertTrue(a.mPainter.isShown() && a.mToolbox.mHMenu.isShown() && a.mToolbox.mVMenu.isShown());
		for (View tool : a.mToolbox.mTools) assertTrue(tool.isShown());
		for (int id : new int[] {R.id.toolAirbrush, R.id.toolBacket, R.id.toolBlur, R.id.toolSelect, R.id.toolShape,
				R.id.toolColor, R.id.toolColor2image})
			assertNotNull(((ImageView) d.view(id)).getDrawable());
		assertTrue(d.view(R.id.toolBrush).isSelected());
		// Undo's first child is disabled at start, with nothing done yet.
		assertFalse(((ViewGroup) d.view(R.id.toolUndo)).getChildAt(0).isEnabled());

		// pen picker: tap on the selected brush
		opens(R.id.toolBrush, R.id.penlist);
		assertTrue(((ListView) d.view(R.id.penlist)).getAdapter().getCount() > 0);
		closeByTapOutside();
		// pen options of every tool
		int[] tools = {R.id.toolPen, R.id.toolPencil, R.id.toolBrush, R.id.toolAirbrush, R.id.toolEraser,
				R.id.toolBacket, R.id.toolBlur, R.id.toolSelect, R.id.toolShape, R.id.toolSpoit};
		// Each tool is selected first; its detail panel must then show a non-empty title and
		// either option rows or the noItem view.
		for (int tool : tools) {
			d.click(tool);
			opens(R.id.toolDetail, R.id.windowTitle);
			assertFalse(((TextView) d.view(R.id.windowTitle)).getText().toString().isEmpty());
			assertTrue(((ViewGroup) d.view(R.id.optionTable)).getChildCount() > 0 || d.view(R.id.noItem).isShown());
			closeByTapOutside();
		}
		// sub-tool menu: re-tap on the selected shape tool
		d.click(R.id.toolShape);
		opens(R.id.toolShape, R.id.menuTable, R.id.menuImage, R.id.menuText);
		closeByTapOutside();

		// select menu after a selection, then the move panel and back
		d.click(R.id.toolSelect);
		// Four drag points trace a square from (100,100) to (200,200), which makes a selection and
		// brings up the select menu.
		d.drag(100, 100, 200, 100, 200, 200, 100, 200);
		assertTrue(a.mSelectMenu.isShown());
		d.click(R.id.selectMove);
		assertTrue(a.mSelectMove.isShown());
		assertTrue(d.view(R.id.slider).isShown() && d.view(R.id.value).isShown());
		d.click(R.id.cancelButton);
		assertFalse(a.mSelectMove.isShown());
		// Clearing the selection hides the select menu again.
		d.click(R.id.selectClear);
		assertFalse(a.mSelectMenu.isShown());

		// tool settings
		opens(R.id.toolSetting, R.id.lefthand_pallet, R.id.top_toolbar, R.id.antialias_display,
				R.id.protect_canvas, R.id.smooth_stroke, R.id.smooth_value, R.id.initColor, R.id.initOption);
		closeByTapOutside();

		// filters: the choice, then each filter, closed with its Cancel
		int[][] filters = {
				{R.id.filterChoiceLevelButton, R.id.filterLevelHistramView, R.id.filterLevelImageArea,
						R.id.filterLevelHistArrowGray, R.id.filterLevelBlack, R.id.filterLevelCancel},
				{R.id.filterChoiceColorButton, R.id.filterColorHueSlider, R.id.filterColorSatSlider,
						R.id.filterColorBriSlider, R.id.filterColorCancel},
				{R.id.filterChoiceBalanceButton, R.id.filterBalanceREDSlider, R.id.filterBalanceGREENSlider,
						R.id.filterBalanceBLUESlider, R.id.filterBalanceCancel}};
		// Each row lists the choice button first and that filter's Cancel last; the views between
		// must be shown, and Cancel must close the whole overlay.
		for (int[] f : filters) {
			opens(R.id.toolFilter, f[0]);
			d.click(f[0]);
			for (int i = 1; i < f.length; i++) assertTrue(d.view(f[i]).isShown());
			d.click(f[f.length - 1]);
			assertFalse(a.mOverlay.isShown());
		}

		// file menu: no server key, so Save is off; zoom menu closes on a choice
		opens(R.id.toolFile, R.id.file_login, R.id.file_menu_save_tmp, R.id.file_load_tmp,
				R.id.file_open_gallery, R.id.file_menu_new, R.id.file_menu_delete);
		assertFalse(d.view(R.id.file_menu_save).isEnabled());
		closeByTapOutside();
		d.click(R.id.layerZoom);
		// Zoom choices are found by tag; picking "200" must close the overlay.
		a.mOverlay.findViewWithTag("200").performClick();
		assertFalse(a.mOverlay.isShown());

		// colour picker: a preset, stored in user slot 0, then slot 0's colour menu
		opens(R.id.toolColor, R.id.colorView, R.id.defcolor, R.id.seekBarAlpha, R.id.valueAlphaPer);
		View palette = d.view(R.id.defcolor);
		float cell = palette.getWidth() / 7f;
		// cell * 1.5 hits row 1, column 0, the first preset; the next tap stores it in empty user
		// slot 0, and a third tap on the now-filled slot opens its menu.
		touch(palette, cell / 2, cell * 1.5f);
		touch(palette, cell / 2, cell / 2);
		touch(palette, cell / 2, cell / 2);
		assertTrue(d.view(R.id.delete_color).isShown());
		d.click(R.id.delete_color);
		// Delete closes the slot menu's sub-overlay.
		assertFalse(a.mSubOverlay.isShown());
		closeByTapOutside();

		// layer picker with its name and merge panels
		opens(R.id.toolLayer, R.id.layer_name, R.id.layer_alpha, R.id.layer_lock, R.id.new_layer,
				R.id.layer_list, R.id.bg_white);
		d.click(R.id.layer_name);
		d.click(R.id.layer_name_1);
		// A preset name used for the first time gets the number 1.
		assertEquals(a.getString(R.string.layer_name_1) + "1", a.mLayer.currentLayer.name);
		d.click(R.id.new_layer);
		// The adapter counts a footer row besides the two layers.
		assertEquals(2, ((ListView) d.view(R.id.layer_list)).getAdapter().getCount() - 1);
		d.click(R.id.merge_layer);
		assertTrue(d.view(R.id.merge_below).isShown() && d.view(R.id.merge_all).isShown());
		d.click(R.id.suboverlay);
		closeByTapOutside();

		// new canvas: File → New canvas → OK, 12 sizes with 600 x 800 chosen
		d.click(R.id.toolFile);
		d.click(R.id.file_menu_new);
		d.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// NewCanvas was started for a result; building it from the recorded intent lets the test
		// press OK and read the result it sets.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		NewCanvas nc = Robolectric.buildActivity(NewCanvas.class, pick.intent).setup().get();
		assertEquals(4, ((ViewGroup) nc.findViewById(R.id.canvas)).getChildCount());
		nc.findViewById(R.id.okButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(nc).getResultCode());
		assertEquals(800, shadowOf(nc).getResultIntent().getIntExtra(NewCanvas.KEY_CANVAS_HEIGHT, 0));

		// preferences: long press on Settings
		d.longClick(R.id.toolSetting);
		// Each listed key must exist on the preferences screen built from the intent that the long
		// press started.
		PreferenceActivity prefs = (PreferenceActivity) Robolectric
				.buildActivity(PrefsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		for (String key : new String[] {"pressure_control", "ignore_double_tap", "server_url",
				"enable_development", "process_history", "draw_dirty", "event_track"})
			assertNotNull(key, prefs.findPreference(key));

		// help: the manual page from the assets
		d.click(R.id.toolHelp);
		HelpView help = Robolectric.buildActivity(HelpView.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ShadowWebView web = shadowOf((android.webkit.WebView) help.findViewById(R.id.helpView));
		assertEquals(HelpView.HELP, web.getLastLoadedUrl());
		// Opening the manual page from the assets throws IOException if it is absent, which fails
		// the test.
		help.getAssets().open("manual/index.html").close();
		assertTrue(help.findViewById(R.id.close).isShown());
	}

	/**
	 * Robolectric's MediaStore shadow answers getBitmap with a blank 100 x 100 bitmap; this runs the
	 * framework's own getBitmap, which decodes what the ContentResolver serves.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class FrameworkGetBitmap {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
			// reflector with the Direct annotation calls the real framework method, skipping this
			// shadow.
			return reflector(Media.class).getBitmap(cr, uri);
		}

		/**
		 * Accessor for the framework's static getBitmap: Static marks a static call, Direct
		 * bypasses shadows.
		 */
		@ForType(MediaStore.Images.Media.class)
		interface Media {
			@Static @Direct Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException;
		}
	}

	@Test
	@Config(shadows = FrameworkGetBitmap.class)
	public void importPictureLandsOnCurrentLayer() throws Exception {
		d = AppDriver.start();
		BrushPainterActivity a = d.activity;
		d.click(R.id.toolFile);
		d.click(R.id.file_open_gallery);
		// Choosing the gallery closes the panel and starts a pick for a result, checked below.
		assertFalse(a.mOverlay.isShown());
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BrushPainterActivity.REQUEST_PICK_IMAGE, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		// the gallery answers with a 20 x 10 red picture
		Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		// A 20 x 10 picture, so its corners and the first pixel past them can be probed.
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The shadow ContentResolver serves these PNG bytes for the uri, which the framework
		// getBitmap then decodes.
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// Returning RESULT_OK with the uri as data feeds the activity's result handling; idle runs
		// its queued work.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		d.idle();

		// The picture lands at the canvas origin at its own size: (0,0) and (19,9) are red, and
		// (20,10), just outside, stays transparent.
		assertEquals(Color.RED, d.pixel(0, 0));
		assertEquals(Color.RED, d.pixel(19, 9));
		assertEquals(Color.TRANSPARENT, d.pixel(20, 10));
	}
}
