/*
 * Holds the app's fixed limits and names as constants, plus static fields that mirror the user's
 * preferences. readPreferences copies the default shared preferences into those fields, which keep
 * their initial values until it runs. Other code reads the statics directly. DEBUG is not final
 * because readPreferences sets it from the development option.
 */
package com.telledex.android.brushpainter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

public class Config
{
	private static final String LOG_TAG="Config";	

	public static final String APP_NAME="TABPAINT";
	public static final String APP_PACKAGE="jp.co.telteno.tabpaint";

	public static final String APP_VERSION="20111213";
	public static final String ENCODING="UTF-8";
	public static final String DEFAULT_API="release";

	//ネットワークのタイムアウト
	public static final int NETWORK_TIMEOUT=15;

	/**
	 * Computed once when the class loads: the external storage root with APP_NAME appended as a
	 * subfolder.
	 */
	public static final String SAVE_PATH = Environment.getExternalStorageDirectory().toString()+"/"+APP_NAME;
	
	//通知を出す時間（ミリ秒）
	public static final int NOTIFICATION_TIME=1000;
	
	//undoできる回数
	public static final int MAX_UNDO=10;

	//レイヤーの上限
	public static final int MAX_LAYER=5;

	// 起動直後のキャンバスのサイズ
	public static final int CANVAS_WIDTH = 600;
	public static final int CANVAS_HEIGHT = 800;
	//undo用の圧縮サイズ
	public final static int UNDO_COMPRESS_SIZE = 1024 * 1024;


	//キャンバスの最大サイズ
	public static final int CANVAS_MAX_SIZE=1024;
	
	public static final int PREVIEW_HEIGHT=60;
	public static final int PREVIEW_WIDTH=240;
	
	//ズームの制限
	public static final boolean LIMIT_ZOOM=true;
	/**
	 * Zoom factor bounds: 0.1 is one tenth of actual size and 18.0 is eighteen times it.
	 */
	public static final float MAX_ZOOM=18.0f;
	public static final float MIN_ZOOM=.1f;
	
	//ペン先のポインターを描く
	public static final boolean DRAW_POINTER=true;

	//デバイスタイプ
	public static final String DEVICE_TYPE="/a/cp4cAzsS05";

	
	//保存用認証ユーザーとパス
	public static final String CLIP_USER="clip.user";
	public static final String CLIP_PASS="clip.pass";

	
	//設定系
	public static final String LEFT_HAND_PALLET="lefthand_pallet";
	/**
	 * Preference keys used by readPreferences; renaming one makes values saved under the old key
	 * unreadable.
	 */
	public static final String MENUBAR_ON_TOP="menubar_on_top";
	public static final String ANTIALIAS_DISPLAY="antialias_display";
	public static final String PROTECT_CANVAS="protect_canvas";
	
	public static final String SMOOTH_STROKE="smooth_stroke";

	//デバッグレベル
	public static boolean DEBUG=false;
	public static final boolean DEBUG_NET=false;
	/**
	 * Each non-zero value is a single bit, so flags can be combined and told apart, e.g.
	 * DEBUG_EVENT|DEBUG_RENDERER gives 5.
	 */
	public static final int DEBUG_PEN=0;
	public static final int DEBUG_EVENT=1;
	public static final int DEBUG_INTERPOLATER=2;
	public static final int DEBUG_RENDERER=4;
	public static final int DEBUG_PAINT=8;
	public static final int DEBUG_FILTER=16;
	
	public static Runtime runtime=Runtime.getRuntime();
	
	public static boolean left_hand_pallet=false;
	public static boolean menubar_on_top=false;
	public static boolean antialias_display=false;
	public static boolean protect_canvas=false;
	
	public static int smooth_stroke=0;

	//筆圧の影響度
	public static int pressure_control=0;
	
	//レイヤーボタン2度押し防止
	public static boolean ignore_double_tap=false;

	//debug項目
	//ダーティ処理の結果を表示する
	public static boolean draw_dirty=false;
	
	//履歴処理の結果を表示する
	public static boolean process_history=false;
	
	//開発用
	public static boolean enable_development=false;
	
	//イベントをトラックする
	public static boolean event_track=false;
	
	//tap処理を無視する
	public static boolean ignore_tap=true;
	
	
	/**
	 * Neither ignore_tap nor interpolate is read by readPreferences, so both keep these values
	 * unless other code assigns them.
	 */
	public static boolean interpolate=true;

	//content server base URL, e.g. http://127.0.0.1:8080/ws/v1/ (empty: the built-in address)
	public static String server_url="";

	/**
	 * Each field gets the same default as its initializer when its key is absent, so a fresh
	 * install reads unchanged values.
	 */
	public static void readPreferences(Context context)
	{
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(context);
		left_hand_pallet=prefs.getBoolean(LEFT_HAND_PALLET, false);
		menubar_on_top=prefs.getBoolean(MENUBAR_ON_TOP, false);
		antialias_display=prefs.getBoolean(ANTIALIAS_DISPLAY, false);
		protect_canvas=prefs.getBoolean(PROTECT_CANVAS, false);
		smooth_stroke=prefs.getInt(SMOOTH_STROKE, 0);
		
		server_url=prefs.getString("server_url", "");
		// Stored as a string and parsed: "2" gives 2, while a non-numeric value makes
		// Integer.parseInt throw NumberFormatException out of this method.
		String curve=prefs.getString("pressure_control","0");
		
		pressure_control=Integer.parseInt(curve);
		
		
		ignore_double_tap=prefs.getBoolean("ignore_double_tap", false);
		
		//debug項目
		enable_development=prefs.getBoolean("enable_development", false);
		process_history=prefs.getBoolean("process_history", false);
		draw_dirty=prefs.getBoolean("draw_dirty", false);
		event_track=prefs.getBoolean("event_track", false);
		//Debuggingフラグについては開発設定にも依存する
		if(enable_development)
			DEBUG=true;
		else
			DEBUG=false;

		if(DEBUG)Log.v(LOG_TAG,"readPreferences: end");
	}
	
	

}
