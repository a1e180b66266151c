/*
 * Runs the painting screen. onCreate binds the views and starts InitTask, which builds the drawing
 * objects off the UI thread, reads the launch URI's query parameters and, when a browser key is
 * present, initialises the remote ClipInterface session. When InitTask finishes, loadContents
 * starts LoadBGTask, which fills the layers from the remote content or restores the local temp
 * image. File menu actions go through confirmation dialogs into LoginTask, PrepareSaveTask and
 * SaveBGTask. These tasks share mClip, mLayer, saveTask and saveOverride, and InitTask,
 * LoadBGTask, PrepareSaveTask and SaveBGTask each null their own field when done, which is how
 * onResume and the menu handlers tell whether work is still running.
 */
package com.telledex.android.brushpainter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.android.brushpainter.engine.BrushPainterView;
import com.telledex.android.brushpainter.engine.CanvasProtector;
import com.telledex.android.brushpainter.engine.ClipBoard;
import com.telledex.android.brushpainter.engine.DrawingColor;
import com.telledex.android.brushpainter.engine.DrawingLayer;
import com.telledex.android.brushpainter.engine.DrawingPen;
import com.telledex.android.brushpainter.net.ClipInterface;
import com.telledex.android.brushpainter.ui.Overlay;
import com.telledex.android.brushpainter.ui.SubOverlay;
import com.telledex.android.brushpainter.ui.ToolBox;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.telteno.tabpaint.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class BrushPainterActivity extends Activity {
	
	private static final String LOG_TAG = "BrushPainterActivity"; 
	/**
	 * Cipher name used by both encrypt and decrypt, so a stored password can only be read back
	 * with this same setting.
	 */
	private static final String ALGORITHM = "DES";
    /**
     * Request codes matched in onActivityResult; the new-canvas code is passed to
     * startActivityForResult in alertErase.
     */
    public static final int REQUEST_NEW_CANVAS = 100;
    public static final int REQUEST_PICK_IMAGE = 101;
    /**
     * Non-null from onCreate until InitTask.onPostExecute clears it; onResume skips its work while
     * this is set.
     */
    InitTask initTask;
    private LoadBGTask loadTask;
    /**
     * Selects the branch taken in SaveBGTask.doInBackground.
     */
    private static final int SAVE = 0, SAVE_NEW = 1, SAVE_TMP = 2;
    /**
     * Non-null while a save runs. Every place that starts a save checks it for null first, so at
     * most one SaveBGTask runs at a time and extra requests are dropped.
     */
    AsyncTask<String, Void, Integer> saveTask;
    PrepareSaveTask prepareTask;
    /**
     * Written by PrepareSaveTask from its argument and read later by SaveBGTask's SAVE branch, so
     * the choice made in the override dialog carries into the upload.
     */
    boolean saveOverride = false;
    /**
     * Non-null while a notification is showing; notifyUser ignores calls until dialogTimer clears
     * it.
     */
    Dialog userNotification;
    /**
     * Built during construction on the main thread, so handleMessage runs on the UI thread. It
     * dismisses the notification and nulls the field so the next notifyUser can show a new one.
     */
    Handler dialogTimer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			userNotification.dismiss();
			userNotification = null;
		}
	};

    // Views and tools
    public BrushPainterView mPainter;
    public TextView mDebugText;
    public LinearLayout mSelectMenu, mSelectMove;
    public Overlay mOverlay;
    public SubOverlay mSubOverlay;
    public ToolBox mToolbox;
    public CanvasProtector mProtector;
    
    // Drawing objects
    public DrawingLayer mLayer;
    public DrawingPen mPen;
    public DrawingColor mColor;
    public ClipBoard mClipBoard;
    
    public ClipInterface mClip;
    /**
     * Query parameters of the launch URI, or null when the activity was started without data. With
     * duplicate names the last value wins, because each pair is put into the map in order.
     */
    private Map<String, String> mLaunchParams;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Preferences are read first because Config.DEBUG, which gates all logging below, comes
        // from them.
        Config.readPreferences(this);

		if (Config.DEBUG) Log.d(LOG_TAG, "*** onCreate ***");
        if (Config.DEBUG) Log.d(LOG_TAG, "MEM Free: " + Long.toString(Config.runtime.freeMemory()/1024) + "kb, Total=" + Long.toString(Config.runtime.totalMemory()/1024) + "kb");

        setContentView(R.layout.main);
        
        mPainter = (BrushPainterView) findViewById(R.id.painter);
        mDebugText = (TextView) findViewById(R.id.debug_text);
        mSelectMenu = (LinearLayout) findViewById(R.id.selectMenu);
        mSelectMove = (LinearLayout) findViewById(R.id.selectMoveMenu);
        // The move menu starts hidden.
        mSelectMove.setVisibility(View.GONE);
        mOverlay = (Overlay)findViewById(R.id.overlay);
        mSubOverlay = (SubOverlay)findViewById(R.id.suboverlay);
        mProtector = (CanvasProtector)findViewById(R.id.protector);
        mToolbox = new ToolBox(this);
        
        // The painter stays hidden until LoadBGTask.onPostExecute shows it, so nothing is drawn
        // before the layers exist.
        mPainter.setVisibility(View.GONE);
        
        // mLayer, mPen, mColor and mClipBoard are only created inside InitTask, so code running
        // before it finishes must not touch them.
        initTask = new InitTask();
        initTask.execute();
    }
	
	/**
	 * Needs mColor and mPen, so it is only called after InitTask, either directly or from its
	 * Continue button. It sets up the toolbox with the brush pen selected, then starts LoadBGTask
	 * with false, meaning a remote load or temp-image restore rather than a forced temp restore.
	 */
	private void loadContents() {
        mToolbox.placePallet();
        mToolbox.selectPen(DrawingPen.TYPE_BRUSH);
        mToolbox.setUndoLevel();
        mColor.updateToolBox();
        mPen.updateToolbox();

        loadTask = new LoadBGTask();
        loadTask.execute(false);
	}
	
	/**
	 * Called from InitTask.doInBackground on a worker thread, just after mColor and mPen are
	 * created; it only reads their settings from the default preferences.
	 */
	private void restoreState() {
        if (Config.DEBUG) Log.d(LOG_TAG, "*** restoreState ***");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
			mColor.restoreState(prefs);
			mPen.restoreState(prefs);
        }
    }
    
    /**
     * commit writes synchronously, so the pen and colour settings are on disk before onDestroy
     * continues.
     */
    private void saveState() {
        if (Config.DEBUG) Log.d(LOG_TAG, "*** saveState ***");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        mColor.saveState(editor);
        mPen.saveState(editor);
        editor.commit();
    }
    
    @Override
    public void onStart() {
        super.onStart();

		// Debug-only logging of the display metrics and target SDK.
		if (Config.DEBUG) {
			Log.v(LOG_TAG, "*** onStart ***");

			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			Log.v(LOG_TAG, "SDK = " + getApplicationInfo().targetSdkVersion);
			Log.v(LOG_TAG, "density = " + metrics.density);
			Log.v(LOG_TAG, "densityDpi = " + metrics.densityDpi);
			Log.v(LOG_TAG, "scaledDensity = " + metrics.scaledDensity);
			Log.v(LOG_TAG, "pixels = " + metrics.widthPixels + " x " + metrics.heightPixels);
			Log.v(LOG_TAG, "dpi = " + metrics.xdpi + " x " + metrics.ydpi);
		}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (Config.DEBUG) Log.v(LOG_TAG, "*** onPause ***");
        mPainter.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (Config.DEBUG) Log.v(LOG_TAG, "*** onStop ***");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (Config.DEBUG) Log.v(LOG_TAG, "*** onResume ***");
        // onResume also runs right after onCreate while InitTask is still working. The guard skips
        // that pass, and LoadBGTask.onPostExecute resumes the painter itself once loading ends.
        if (initTask == null && loadTask == null) {
			Config.readPreferences(this);
			mToolbox.placePallet();
			mPainter.onResume();
        }
    }
    
    @Override
    public void onDestroy() {
        saveState();
        mLayer.releaseLayer();
        if (Config.DEBUG) Log.v(LOG_TAG, "*** onDestroy ***");
        super.onDestroy();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Cancelled results change nothing. Any OK result first clears mClip's content id and
		// layer list, so mClip no longer refers to the previously loaded content.
		if (resultCode == Activity.RESULT_OK) {
			if (mClip != null) {
				mClip.contentID = null;
				mClip.layerList = null;
			}

			if (requestCode == REQUEST_NEW_CANVAS) {
				Bundle bundle = intent.getExtras();
				// Width and height come from the extras that the NewCanvas activity returns; the
				// canvas is recreated at that size and the undo level is reset for the new canvas.
				int w = bundle.getInt(NewCanvas.KEY_CANVAS_WIDTH);
				int h = bundle.getInt(NewCanvas.KEY_CANVAS_HEIGHT);
				if (Config.DEBUG) Log.d(LOG_TAG, "*** New Canvas: " + w + " x " + h );
				mLayer.newCanvas(w, h);
				mToolbox.setUndoLevel();
			}

			if (requestCode == REQUEST_PICK_IMAGE) {
				// Loading the picked image is left to ImageManager.
				ImageManager.loadImage(this, intent);
			}
		}
	}
	
	/**
	 * Click handler shared by the file menu items, dispatched on the clicked view's id. The
	 * overlay is closed after every branch, including an unknown id.
	 */
	public void onFileMenu(View w) {
		int id = w.getId();
		if (Config.DEBUG) Log.d(LOG_TAG, "onFileMenu: " + id  );
		switch (id) {
			case R.id.file_login:
				clipLogin();
				break;
			
			case R.id.file_menu_save:
				saveClipConfirm();
				break;
				
			case R.id.file_menu_save_new:
				saveNewClip();
				break;
				
			case R.id.file_menu_save_tmp:
				// A temp save starts without confirmation and is dropped if another save is still
				// running.
				if (saveTask == null) {
					saveTask = new SaveBGTask(SAVE_TMP);
					saveTask.execute();
				}
				break;
			
			case R.id.file_menu_delete:
				// alertErase codes: 0 starts a new canvas, 1 clears all layers, 2 reloads the temp
				// image.
				alertErase(1);
				break;
				
			case R.id.file_menu_new:
				alertErase(0);
				break;
				
			case R.id.file_load_tmp:
				alertErase(2);
				break;
				
			case R.id.file_open_gallery:
				ImageManager.requestImage(this);
				break;
							
			default:
				if (Config.DEBUG) Log.d(LOG_TAG, "Something wrong! No file menu id"  );
		}
		
		mOverlay.close();
	}
	
	/**
	 * Builds the login dialog prefilled from preferences. The stored password is the base64 text
	 * written by LoginTask; if decrypt returns null, the field is left empty. OK starts LoginTask
	 * with the name and password in that order.
	 */
	private void clipLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.login, null);
		final EditText userName = (EditText) v.findViewById(R.id.user_name);
		final EditText password = (EditText) v.findViewById(R.id.password);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String puser = prefs.getString(Config.CLIP_USER, null);
		if (puser != null) userName.setText(puser);
		String ppass = prefs.getString(Config.CLIP_PASS, null);
		if (ppass != null) {
			// The key string must match the one LoginTask passes to encrypt, or decryption fails
			// and yields null.
			byte[] decpass = decrypt("CHANGEME", ppass);
			if (decpass != null) password.setText(new String(decpass));
		}
		
		builder.setView(v);
		builder.setTitle(R.string.login)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// start login task
				String user = userName.getText().toString();
				String pass = password.getText().toString();
				LoginTask login = new LoginTask();
				login.execute(user, pass);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void saveClipConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.save_new_canvas);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.confirm)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The first attempt runs with force false; PrepareSaveTask reruns itself with true
				// only after the user accepts the override prompt.
				prepareTask = new PrepareSaveTask();
		    	prepareTask.execute(false);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();    	
	}
	
	private void saveNewClip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText text = new EditText(this);
		text.setHint(R.string.file_name_hint);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
		.setView(text)
		.setTitle(R.string.file_name)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String fname = text.getText().toString();
				// An empty name closes the dialog without saving.
				if (fname != null && fname.length() > 0) {
					if (saveTask == null) {
						saveTask = new SaveBGTask(SAVE_NEW);
						saveTask.execute(fname);
					} else if (Config.DEBUG) Log.d(LOG_TAG, "saveTask not null!");
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();		
	}
	
	public void onZoomMenu(View w) {
		// The zoom value is the view's tag parsed as a decimal integer, so a tag of "200" calls
		// setZoom(200). A tag that is not such a string throws NumberFormatException.
		String s = (String)w.getTag();
		int zoom = Integer.parseInt(s);
		if (Config.DEBUG) Log.d(LOG_TAG, "onZoomMenu: " + zoom  );
		mPainter.setZoom(zoom);
		mOverlay.close();
	}
	
	private void alertErase(final int operation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Any operation other than 0 or 1 takes the load-temp path, both for the message and for
		// the OK action.
		if (operation == 0) builder.setMessage(R.string.delete_for_new_canvas);
		else if (operation  == 1) builder.setMessage(R.string.delete_all_layer);
		else builder.setMessage(R.string.delete_for_load_tmp);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.confirm)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (operation == 0) {
			    	Intent intent = new Intent(BrushPainterActivity.this, NewCanvas.class);
			    	startActivityForResult(intent, REQUEST_NEW_CANVAS);
				} else if (operation  == 1) {				
					mLayer.clearLayers();
				} else {
					loadTask = new LoadBGTask();
					// Passing true makes LoadBGTask restore the temp image and return -9999, so
					// its onPostExecute also resets the canvas matrix and the undo level.
					loadTask.execute(true);
				}
				
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Config.DEBUG) Log.v(LOG_TAG, "onPrepareOptionsMenu");
		return mToolbox.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = false;
		// Only the BACK key-down is consumed here. It shows a quit prompt, so the activity
		// finishes only through its OK button; Cancel does nothing.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.quit)
				.setMessage(R.string.really_quit)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
				.show();
			consumed = true;
		} else {
			consumed = super.dispatchKeyEvent(event);
		}
		return consumed;
	}
	
	/**
	 * While a notification is shown, further calls are dropped, not queued. The dialog is
	 * dismissed after Config.NOTIFICATION_TIME milliseconds through dialogTimer.
	 */
	public void notifyUser(int resid) {
		if (userNotification == null) {
			userNotification = new Dialog(this);
			userNotification.requestWindowFeature(Window.FEATURE_NO_TITLE);
			userNotification.setContentView(R.layout.notify_text);
			TextView notifyText = (TextView)userNotification.findViewById(R.id.text);
			notifyText.setText(resid);
			userNotification.show();
			dialogTimer.sendEmptyMessageDelayed(0, Config.NOTIFICATION_TIME);
		}
	}
			
	/**
	 * Returns 0 when the remote session initialised, -9999 when there is no ClipInterface or
	 * browser key, and otherwise the code from initClip.
	 */
	private class InitTask extends AsyncTask<Void, Void, Integer> {
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BrushPainterActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
			progressDialog.setMessage(getString(R.string.init_task));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Integer resultCode = Integer.valueOf(0);
			
			Intent intent = BrushPainterActivity.this.getIntent();
			String intentData = intent.getDataString();
			if (intentData != null) {
				// The URI's query is parsed as UTF-8 name/value pairs. For example,
				// "?width=800&height=600" gives the map {width=800, height=600}.
				URI uri = URI.create(intentData);
				if (Config.DEBUG) Log.d(LOG_TAG, "intent uri="+uri);
				
				List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, "UTF-8");
				mLaunchParams = new HashMap<String, String>();
				for (NameValuePair v : queryParams) {
					mLaunchParams.put(v.getName(), v.getValue());
				}
				if (Config.DEBUG) Log.d(LOG_TAG, "intent data: " + mLaunchParams);
				
				// The ClipInterface gets the launch parameters; whether it has a browser key
				// decides below if a session is attempted.
				mClip = new ClipInterface(BrushPainterActivity.this, mLaunchParams);			
			}

			if (Config.DEBUG) Log.d(LOG_TAG, "doInBackground");
			mLayer = new DrawingLayer(BrushPainterActivity.this);
			mPen = new DrawingPen(BrushPainterActivity.this);
			mClipBoard = new ClipBoard();
			mColor = new DrawingColor(BrushPainterActivity.this);
			
			// Open the canvas size from URL
			if (Config.DEBUG) Log.d(LOG_TAG, "doInBackground: newCanvas");
			// Both width and height must be present, or the default Config size is used. For
			// example, width=800 and height=600 create an 800 x 600 canvas; a non-numeric value
			// throws NumberFormatException.
			if (mLaunchParams != null && mLaunchParams.get("width") != null && mLaunchParams.get("height") != null) {
				int width  = Integer.parseInt(mLaunchParams.get("width"));
				int height = Integer.parseInt(mLaunchParams.get("height"));
				mLayer.newCanvas(width, height);
			} else mLayer.newCanvas(Config.CANVAS_WIDTH, Config.CANVAS_HEIGHT);

			if (Config.DEBUG) Log.d(LOG_TAG, "doInBackground: restore state");
			// Runs after mColor and mPen exist, since restoreState writes into them.
			restoreState();
			
			// Log in CLIP
			if (mClip != null && mClip.mBrowserKey != null) {
				resultCode = mClip.initClip();
				if (Config.DEBUG) Log.d(LOG_TAG, "initClip: " + resultCode);
				if (resultCode == 0) return Integer.valueOf(0);
				else return resultCode;
			} else return -9999;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Any non-zero result shows a dialog before loading: Finish ends the activity, and
			// Continue still calls loadContents. A -9999 result asks the user to log in; other
			// codes come from initClip, so mClip is set and its responseMessage is appended.
			mSelectMenu.setVisibility(View.GONE);
			progressDialog.dismiss();
			if (result.intValue() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BrushPainterActivity.this);
				if (result.intValue() != -9999) {
					builder.setMessage(getString(R.string.clip_init_error) + mClip.responseMessage);					
				} else builder.setMessage(getString(R.string.need_login));
				builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.cont, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadContents();
					}
				});
				builder.show();
			} else {
				loadContents();
			}
			// By this point loadContents has already set loadTask on the success path, so onResume
			// stays guarded until loading also finishes.
			initTask = null;            
		}

	}
		
	/**
	 * Argument true forces a restore of the local temp image. With false, the remote layers are
	 * loaded when a session exists, otherwise the temp image is restored. A progress value other
	 * than 0 switches the message to the local-contents text.
	 */
	private class LoadBGTask extends AsyncTask<Boolean, Integer, Integer> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BrushPainterActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.load_contents));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0].intValue() != 0) {
				progressDialog.setMessage(getString(R.string.load_local_contents));
			}
		}

		@Override
		protected Integer doInBackground(Boolean... clean) {
			Integer result = Integer.valueOf(0);
			FileInputStream fis;
			Bitmap b = null;
			if (clean[0].booleanValue()) {
				// The flag is raised only for the duration of restoreTempImage and lowered again
				// right after.
				mLayer.ignoreUpdateTool = true;
				publishProgress(1);
				ImageManager.restoreTempImage(BrushPainterActivity.this);
				if (mClip != null) {
					mClip.contentID = null;
					mClip.layerList = null;
				}
				mLayer.ignoreUpdateTool = false;
				// -9999 here tells onPostExecute to reset the canvas matrix and the undo level
				// after the restore.
				result = -9999;
			} else {
				if (mClip != null && mClip.mBrowserKey != null) {
					result = mClip.loadContents();
					if (result == 0) {
						// The canvas is recreated at the remote size before any layer is read.
						// Each layerList entry holds a file name at index 2, which is opened from
						// the app's private files.
						mLayer.newCanvas(mClip.layerWidth, mClip.layerHeight);
						int i = 0;
						for (String[] slayer : mClip.layerList) {
							try {
								if (Config.DEBUG) Log.d(LOG_TAG, "loading bitmap : " + slayer[2]);
								// When there are more remote entries than canvas layers, addLayer
								// appends one, so the layer count keeps up with i.
								if (i >= mLayer.layerList.size()) {
									// more loaded layers than the canvas has
									mLayer.addLayer(false, false);
								}
								fis = BrushPainterActivity.this.openFileInput(slayer[2]);
								b = BitmapFactory.decodeStream(fis);
								fis.close();
								// decodeStream returns null for unreadable data. Turning that into
								// an IOException sends it to the same catch, and the loop moves on
								// to the next entry.
								if (b == null) throw new IOException("cannot decode " + slayer[2]);
								DrawingLayer.Layer layer = mLayer.layerList.get(0);
								if (Config.DEBUG) Log.d(LOG_TAG, "restore bitmap on " +  i + "=" + layer.name);
								// The decoded image is drawn at the origin onto the layer's own
								// bitmap and then recycled, freeing its pixel memory at once.
								Canvas canvas = new Canvas(layer.bitmap);
								canvas.drawBitmap(b, 0, 0, null);
								b.recycle();
							} catch (IOException e) {
								if (Config.DEBUG) e.printStackTrace();
							}
							// A layer that fails keeps its place, empty.
							i++;
						}
					}
				} else {
					// Without a session only the temp image is restored; result stays 0, so the
					// matrix and undo level are left as they are.
					publishProgress(1);
					ImageManager.restoreTempImage(BrushPainterActivity.this);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// This is where the painter first becomes visible and is resumed after startup.
			mPainter.setVisibility(View.VISIBLE);
			mPainter.onResume();
			progressDialog.dismiss();
			if (result.intValue() == -9999) {
				mPainter.resetCanvasMatrix();
				mToolbox.setUndoLevel();
			}
			
			// Clearing the field lets onResume act again.
			loadTask = null;
		}
	}
	
	/**
	 * params[0] is the user name and params[1] the password. A fresh ClipInterface without launch
	 * parameters replaces mClip, so it no longer holds any previously loaded content.
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BrushPainterActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.connecting));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			mClip = new ClipInterface(BrushPainterActivity.this, null);
			int result = mClip.getBrowserKey(params[0], params[1]);
			// Credentials are stored only when the login returned 0 and produced a non-empty
			// browser key. If encrypt returns null, only the user name is saved.
			if (result == 0 && mClip.mBrowserKey != null && mClip.mBrowserKey.length() > 0) {
				// remember the login for the next time
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BrushPainterActivity.this).edit();
				editor.putString(Config.CLIP_USER, params[0]);
				String encpass = encrypt("CHANGEME", params[1].getBytes());
				if (encpass != null) editor.putString(Config.CLIP_PASS, encpass);
				editor.commit();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			if (result.intValue() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BrushPainterActivity.this);
				builder.setMessage(getString(R.string.clip_save_error) + mClip.responseMessage);
				builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				notifyUser(R.string.login_complete);
			}
		}
	}
	
	/**
	 * The argument is the override flag passed to mClip.getTask. Codes 2002 and 2004 prompt the
	 * user and rerun with true, 0 starts the SAVE upload, -9999 shows the no-clip message, and any
	 * other code shows mClip's responseMessage.
	 */
	private class PrepareSaveTask extends AsyncTask<Boolean, Void, Integer> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BrushPainterActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.prepare_saving));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Boolean... force) {
			// Stored in the activity field so that the SaveBGTask started below uses the same
			// flag.
			saveOverride = force[0];
			return mClip.getTask(BrushPainterActivity.this, saveOverride);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			if (result.intValue() == 2002 || result.intValue() == 2004) {
				// ask user if want to override
				AlertDialog.Builder builder = new AlertDialog.Builder(BrushPainterActivity.this);
				builder.setMessage(getString(R.string.confirm_override));
				builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prepareTask = new PrepareSaveTask();
				    	prepareTask.execute(true);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else if (result.intValue() == 0) {
				if (saveTask == null) {
					saveTask = new SaveBGTask(SAVE);
					// The null array is cast so execute receives no parameter array at all; the
					// SAVE branch never reads params.
					saveTask.execute((String[]) null);
				} else if (Config.DEBUG) Log.d(LOG_TAG, "saveTask not null!");
			} else {
				// general exception
				AlertDialog.Builder builder = new AlertDialog.Builder(BrushPainterActivity.this);
				if (result.intValue() != -9999) {
					builder.setMessage(getString(R.string.clip_save_error) + mClip.responseMessage);
				} else builder.setMessage(getString(R.string.no_clip));
				builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			// Cleared after the dialogs are built, so a task started later from the override
			// dialog sets the field again.
			prepareTask = null;
		}
	}
	
	/**
	 * SAVE and SAVE_NEW store the temp image with true before uploading and return the upload's
	 * code. SAVE_TMP only stores it with false and returns that call's code.
	 */
	private class SaveBGTask extends AsyncTask<String, Void, Integer> {
		private ProgressDialog progressDialog;
		private int mSaveType;
		
		public SaveBGTask(int saveType) {
			mSaveType = saveType;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BrushPainterActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.saving));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer r = 0;
			
			switch (mSaveType) {
			case SAVE:
				ImageManager.storeTempImage(BrushPainterActivity.this, true);
				// saveOverride is the flag chosen by the PrepareSaveTask that started this save.
				r = mClip.saveLayers(BrushPainterActivity.this, null, saveOverride);
				break;
			case SAVE_NEW:
				ImageManager.storeTempImage(BrushPainterActivity.this, true);
				// params[0] is the non-empty file name typed in saveNewClip.
				r = mClip.saveNew(BrushPainterActivity.this, params[0]);
				break;
			case SAVE_TMP:
				r = ImageManager.storeTempImage(BrushPainterActivity.this, false);
				break;
			}
			
			return r;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();

			// A non-zero code shows an error dialog, where -9999 selects the no-clip message. A
			// zero code shows the save-complete notification.
			if (result.intValue() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BrushPainterActivity.this);
				if (result.intValue() != -9999) {
					builder.setMessage(getString(R.string.clip_save_error) + mClip.responseMessage);
				} else builder.setMessage(getString(R.string.no_clip));
				builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				notifyUser(R.string.save_complete);
			}
			// Cleared only after the result dialog is shown, so a new save can start only after
			// this one ends.
			saveTask = null;
		}
		
	}
	
    /**
     * Encrypts the bytes with DES using the key string's bytes, then encodes the result as
     * URL-safe base64 without line wraps, matching what decrypt expects. Any cipher exception is
     * caught and gives null, which LoginTask treats as nothing to store.
     */
    private static String encrypt(String key, byte[] value) {
    	final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), ALGORITHM);
    	String encrypted = null;
    	try {
    		final Cipher cipher = Cipher.getInstance(ALGORITHM);
    		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
    		byte[] encval = cipher.doFinal(value);
    		encrypted = Base64.encodeToString(encval, 10); // Base64.URL_SAFE | Base64.NO_WRAP
    	} catch (Exception e) {
    		if (Config.DEBUG) e.printStackTrace();
    	}
		return encrypted;
    }
    
    /**
     * Reverses encrypt: decodes the base64 with the same flags, then decrypts with the same key. A
     * cipher failure, such as a value written under a different key, is caught and gives null,
     * which clipLogin treats as no saved password.
     */
    private static byte[] decrypt(String key, String value) {
    	byte[] enbased = Base64.decode(value, 10); // Base64.URL_SAFE | Base64.NO_WRAP
    	final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), ALGORITHM);
		byte[] pass = null;
		try {
			final Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			pass = cipher.doFinal(enbased);
		} catch (Exception e) {
			if (Config.DEBUG) e.printStackTrace();
		}
		return pass;
    }

}
