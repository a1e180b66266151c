/*
 * Loads and saves a multi-layer painting through a remote HTTP service. Loading fetches an XML
 * description of the canvas and its layers (initClip), then downloads each layer's PNG into the
 * app's private files (loadContents). Saving writes an info.xml and uploads it with five local
 * layer PNGs as one multipart POST, then reserves a server task under a previously obtained
 * reserve key. State is shared through fields: the parsers overwrite mBrowserKey,
 * responseReserveKey, contentID and lastUpdate, and later requests send those values. Each public
 * call returns 0 on success, -1 on transport, file or parse failure, or the server's own numeric
 * code.
 */
package com.telledex.android.brushpainter.net;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Xml;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;
import com.telledex.androidlib.net.http.multipart.FilePart;
import com.telledex.androidlib.net.http.multipart.MultipartEntity;
import com.telledex.androidlib.net.http.multipart.Part;
import com.telledex.androidlib.net.http.multipart.StringPart;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ClipInterface {
	 public static final String LOG_TAG = "ClipInterface";

	 /**
	  * Pieces of local layer file names: initClip joins them as "layer00" + index + ".png", so
	  * index 1 gives "layer001.png". saveLayers also uses them as the remote names it reports.
	  */
	 private static String SAVE_LAYER_NAME = "layer00";
	 /**
	  * Prefix for remote file names used by saveNew, giving "default_layer001.png" for the first
	  * layer.
	  */
	 private static String SAVE_NEW_LAYER_NAME = "default_layer00";
	 private static String SAVE_FILE_EXT = ".png";
	/**
	 * Sent with every request. parseResponseXml replaces it whenever a response carries a
	 * browserkey element.
	 */
	public String mBrowserKey;
	/**
	 * pageNumber, srcRect and dstRect go into the key section of info.xml. They come from
	 * parseInfoXml or are set by saveNew.
	 */
	private String pageNumber = "";
	private String srcRect = "";
	private String dstRect = "";
	private String title;
	/**
	 * Sent as the "update" parameter. saveNew sets it to the current local time; parseInfoXml sets
	 * it from the server.
	 */
	private String lastUpdate;
	public String contentID;
	public int layerWidth;
	public int layerHeight;
	/**
	 * Each entry is a three-element array: [0] layer order, [1] remote file name, [2] local file
	 * name (null until initClip assigns one).
	 */
	public List<String[]> layerList;
	/**
	 * Shared by every GET-style request builder, each of which clears and refills it, so requests
	 * on one instance must run one at a time.
	 */
	public List<NameValuePair> params;
	 /**
	  * Set from a response's reservekey element. The multipart uploads and postReserveTask send
	  * it.
	  */
	 private String responseReserveKey;
	public String responseMessage;
        BrushPainterActivity activity;



	/**
	 * Command paths, appended directly to apiBaseUrl to form each request URL.
	 */
	public static final String GET_BROWSER_KEY = "getBrowserKey/a/cp4cAzsS05";
	public static final String GET_INITIALIZE_LIST = "getInitializeList/a/cp4cAzsS05";
	public static final String GET_RESERVE_TASK_KEY = "getReserveTaskKey/a/cp4cAzsS05";
	public static final String POST_RESERVE_TASK = "postReserveTask/a/cp4cAzsS05";
	public static final String DELETE_RESERVE_TASK = "deleteReserveTask/a/cp4cAzsS05";
	public static final String GET_FILE = "getFile/a/cp4cAzsS05";
	public static final String POST_FILE = "postFile/a/cp4cAzsS05";
	/**
	 * Maps an environment key to a base URL. A key that is not present looks up as null.
	 */
	public static final Map<String, String> API_URL = new HashMap<String, String>() {
		{
			put("release", "https://www.clip-studio.com/ws/v1/");
			put("staging", "http://staging.example/ws/v1/");
			put("vdevelop", "http://develop.example/ws/v1/");
			put("vdevelop_vcs_trunk", "http://trunk.example:39999/ws/v1/");
		}
	};
	/**
	 * Sent as the "version" parameter on every request.
	 */
	private static final String CLIP_STUDIO_API_VERSION = "20111213";
	private String apiBaseUrl;

	/**
	 * Chooses the browser key and base URL from the launch parameters, falling back to
	 * Config.DEFAULT_API when none are given.
	 */
	public ClipInterface(BrushPainterActivity context, Map<String, String> launchParams) {
            activity = context;
		if (launchParams == null) {
			mBrowserKey = null;
			apiBaseUrl = API_URL.get(Config.DEFAULT_API);
		} else {
			mBrowserKey = launchParams.get("browserkey");
			String api = launchParams.get("api");
			if(api != null){
				// An "api" value missing from API_URL leaves apiBaseUrl null unless the server_url
				// override below applies.
				apiBaseUrl = API_URL.get(launchParams.get("api"));
			}else{
				apiBaseUrl = API_URL.get(Config.DEFAULT_API);
			}
		}
		// A non-empty Config.server_url always wins over the mapped base URL.
		if (Config.server_url.length() > 0) apiBaseUrl = Config.server_url;
		params = new ArrayList<NameValuePair>();
		layerList = new ArrayList<String[]>();



	}

	/**
	 * Fetches the layer list, sorts it by order, then assigns local file names. It returns the
	 * first nonzero code from getInitializeList unchanged.
	 */
	public int initClip() {
		int ret;
		ret = getInitializeList();
		if( ret != 0 )
			return ret;

		if( layerList.size() > 0 ){
			// Order values are compared as strings, so "10" sorts before "2".
			Collections.sort(layerList,new Comparator<String[]>(){
				public int compare(String[] obj1,String[] obj2){
					return obj1[0].compareTo(obj2[0]);
				}
			});
		}

		// idx counts only layers that have a remote file. If layers 1 and 3 have files and layer 2
		// has none, they get layer001.png and layer002.png, and layer 2 keeps a null local name.
		int idx = 1;
		for( String[] layer : layerList ){

			if( layer[1] !=null && layer[1].length()>0 ){
				layer[2] = SAVE_LAYER_NAME + Integer.toString(idx) + SAVE_FILE_EXT;
				idx++;
			}
		}


		return 0;
	}


	/**
	 * Downloads every layer in list order. It stops at the first failed download and returns -1,
	 * and returns 0 when the list is empty.
	 */
	public int loadContents() {
		// レイヤーファイルの取得
		int ret = 0;
		for( String[] layer : layerList ){
			ret = getFile(layer[1],layer[2]);
			if( ret != 0 )
				break;
		}
		return ret;
	}

	public void loadLayer( String id ){
	}

	/**
	 * Creates new content on the server. It needs layer001.png through layer005.png to exist in
	 * the app's private files, because those five are always uploaded whatever the list size.
	 */
	public int saveNew( BrushPainterActivity context , String title ){
		lastUpdate = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
		// With no known layers, it creates Config.MAX_LAYER placeholders ordered "1".."N" with
		// null names.
		if( layerList == null || layerList.size() == 0 ){
			layerList = new ArrayList<String[]>();
			for( int idx=0; idx<Config.MAX_LAYER; idx++ ){
				layerList.add(new String[]{Integer.toString(idx+1),null,null});
			}
		}
		// 反映待ち予約キー取得
		int ret = getReserveTaskKey(
				null,
				"false");
		// The reserve key must come first: parseResponseXml stores it in responseReserveKey, which
		// the upload parts and postReserveTask then send.
		if (ret != 0) {
			return ret;
		}
		String layerName = SAVE_NEW_LAYER_NAME;
		// A null contentID makes both info.xml and the contentid part empty. Both rects cover the
		// whole canvas, so an 800x600 canvas gives "0,0,800,600".
		contentID = null;
		srcRect = "0,0," + context.mLayer.canvasWidth + "," + context.mLayer.canvasHeight;
		dstRect = "0,0," + context.mLayer.canvasWidth + "," + context.mLayer.canvasHeight;
		pageNumber = "1";
		// Every remote name is overwritten, so the list holds default_layer001.png,
		// default_layer002.png and so on.
		for( int i=0; i<layerList.size(); i++ ){
			layerList.get(i)[1] = layerName+(i+1)+SAVE_FILE_EXT;
		}
		try {
			String xml_str = makeInfoXml();

                        if( xml_str == null ){
                            return -1;
                        }

			// info.xml is written to private storage first because it is sent as a file part
			// below.
			FileOutputStream outXml = context.openFileOutput("info.xml", Context.MODE_PRIVATE);
			outXml.write(xml_str.getBytes());
			outXml.close();

			Part[] sendParts = {
					new StringPart("browserkey", mBrowserKey),
					new StringPart("version", CLIP_STUDIO_API_VERSION),
					new StringPart("contentid", contentID==null?"":contentID),
					new StringPart("reservekey", responseReserveKey),
					new FilePart(layerName+"1", new File( context.getFileStreamPath("layer001.png").getAbsolutePath()),"image/png", null),
					new FilePart(layerName+"2", new File( context.getFileStreamPath("layer002.png").getAbsolutePath()),"image/png", null),
					new FilePart(layerName+"3", new File( context.getFileStreamPath("layer003.png").getAbsolutePath()),"image/png", null),
					new FilePart(layerName+"4", new File( context.getFileStreamPath("layer004.png").getAbsolutePath()),"image/png", null),
					new FilePart(layerName+"5",  new File( context.getFileStreamPath("layer005.png").getAbsolutePath()),"image/png", null),
					new FilePart("info", new File(context.getFileStreamPath("info.xml").getAbsolutePath()),"text/xml", null)
			};

			// A null reply means a non-200 status or an exception. In that case no task is
			// reserved.
			if (postMultiPartHttpData(
					POST_FILE,
					sendParts) == null) {
				return -1;
			}

			// 反映予約
			ret = postReserveTask(
					null,
					title,
					"false");
		}catch( Exception e ){
			if(Config.DEBUG)e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	/**
	 * Requests a reserve key for the current contentID. The clear flag selects the force value
	 * "true" or "false", and a successful response stores the key in responseReserveKey.
	 */
	public int getTask( Context context, boolean clear ){
		int ret = 0;
		if( clear ){
			ret = getReserveTaskKey(contentID,"true");
		}else{
			ret = getReserveTaskKey(contentID,"false");
		}
		return ret;
	}

	/**
	 * Uploads the layers for the existing contentID. It does not fetch a reserve key itself, so
	 * one from an earlier getTask or saveNew must already be in responseReserveKey.
	 */
	public int saveLayers( Context context, String title, boolean clear ) {
		int ret = 0;
		String layerName = SAVE_LAYER_NAME;
		for( int i=0; i<layerList.size(); i++ ){
			// Remote names become "layer001.png", "layer002.png" and so on, matching the names
			// initClip gives local files.
			layerList.get(i)[1] = layerName+(i+1)+SAVE_FILE_EXT;
		}

		try {
			String xml_str = makeInfoXml();
			if( xml_str == null  ){
				return -1;
			}

			FileOutputStream outXml = context.openFileOutput("info.xml", Context.MODE_PRIVATE);
			outXml.write(xml_str.getBytes());
			outXml.close();

			Part[] sendParts = {
					new StringPart("browserkey", mBrowserKey),
					new StringPart("version", CLIP_STUDIO_API_VERSION),
					new StringPart("contentid", contentID==null?"":contentID),
					new StringPart("reservekey", responseReserveKey),
					new FilePart(layerName+"1", new File( context.getFileStreamPath("layer001.png").getAbsolutePath()),"image/png", null),
					new FilePart(layerName+"2", new File( context.getFileStreamPath("layer002.png").getAbsolutePath()),"image/png", null),
					new FilePart(layerName+"3", new File( context.getFileStreamPath("layer003.png").getAbsolutePath()),"image/png", null),
					new FilePart(layerName+"4", new File( context.getFileStreamPath("layer004.png").getAbsolutePath()),"image/png", null),
					new FilePart(layerName+"5",  new File( context.getFileStreamPath("layer005.png").getAbsolutePath()),"image/png", null),
					new FilePart("info", new File(context.getFileStreamPath("info.xml").getAbsolutePath()),"text/xml", null)
			};

			if (postMultiPartHttpData(
					POST_FILE,
					sendParts) == null) {
				return -1;
			}

			// The force flag given to postReserveTask follows the caller's clear flag.
			if( clear ){
				// 反映予約
				ret = postReserveTask(
						contentID,
						title,
						"true");
			}else{
				// 反映予約
				ret = postReserveTask(
						contentID,
						title,
						"false");
			}

		}catch( Exception e ){
			if(Config.DEBUG)e.printStackTrace();
			ret = -1;
		}




		return ret;
	}

	/**
	 * イニシャライズリスト取得
	 * 
	 */
	public int getInitializeList() {

		// Cleared because the list is shared with every other request builder.
		params.clear();
		// ブラウザキー
		NameValuePair browserKeyPair = new BasicNameValuePair(
				"browserkey",
				mBrowserKey);
		params.add(browserKeyPair);

		// バージョン
		NameValuePair versionPair = new BasicNameValuePair(
				"version",
				CLIP_STUDIO_API_VERSION);
		params.add(versionPair);


		byte strResult[] = getHttpData(GET_INITIALIZE_LIST, params);
		int resultCode;

		// A null body gives -1. Otherwise the server code is returned, and only a code of 0
		// triggers parseInfoXml. That call appends to layerList without clearing it, so a repeated
		// call adds the layers again.
		if (strResult == null) {
			resultCode = -1;
		} else {
			resultCode = parseResponseXml(strResult);

			// 取得に成功した場合のみパースの実行
			if (resultCode == 0) {
				resultCode = parseInfoXml(strResult);
			}
		}
	  return resultCode;
	}

	/**
	 * ブラウザーキー取得
	 * 
	 */
	public int getBrowserKey(String aUserId, String aUserPass) {
		// Posts the credentials as multipart. parseResponseXml stores the returned key in
		// mBrowserKey.
		int resultCode;
		// 生パラメータ取得
		Part[] sendParts = {
				// バージョン
				new StringPart("version", CLIP_STUDIO_API_VERSION),
				// ユーザID
				new StringPart("id", aUserId),
				// ユーザ パスワード
				new StringPart("password", aUserPass) };

		// 生XML 取得
		byte strResult[] = postMultiPartHttpData(	GET_BROWSER_KEY, sendParts);
		if (strResult == null) {
			resultCode = -1;
		} else {
			resultCode = parseResponseXml(strResult);

			// 取得に成功した場合のみパースの実行
			if (resultCode == 0) {
				// The info parse result is ignored, so a server code of 0 always returns 0 here.
				parseInfoXml(strResult);
				resultCode = 0;
			}
		}
		return resultCode;
	}

	/**
	 * 反映待ちタスクの予約キー取得
	 * 
	 */
	public int getReserveTaskKey(String contentid, String force) {

		// Builds the query from the browser key, version, content id, an optional force flag and
		// lastUpdate.
		params.clear();
		// ブラウザキー
		NameValuePair browserKeyPair = new BasicNameValuePair(
				"browserkey",
				mBrowserKey);
		params.add(browserKeyPair);

		// バージョン
		NameValuePair versionPair = new BasicNameValuePair(
				"version",
				CLIP_STUDIO_API_VERSION);
		params.add(versionPair);

		// コンテントID
		NameValuePair contentidPair = new BasicNameValuePair(
				"contentid",
				contentid);
		params.add(contentidPair);

		// 強制Flag
		if (force != null) {
			NameValuePair forcePair = new BasicNameValuePair(
					"force",
					force);
			params.add(forcePair);
		}

		// 最終更新日時
		NameValuePair updatePair = new BasicNameValuePair(
				"update",
				lastUpdate);
		params.add(updatePair);

		byte strResult[] = getHttpData(GET_RESERVE_TASK_KEY, params);

		// A null body reaches parseResponseXml, where constructing the input stream throws inside
		// its try, giving -1.
		int resultCode = parseResponseXml(strResult);

		return resultCode;
	}

	/**
	 * 反映タスクの予約
	 * 
	 */
	public int postReserveTask(String contentid, String title, String force) {
		params.clear();
		// ブラウザキー
		NameValuePair browserKeyPair = new BasicNameValuePair(
				"browserkey",
				mBrowserKey);
		params.add(browserKeyPair);

		// バージョン
		NameValuePair versionPair = new BasicNameValuePair(
				"version",
				CLIP_STUDIO_API_VERSION);
		params.add(versionPair);

		// 反映待ちキー
		NameValuePair reservekeyPair = new BasicNameValuePair(
				"reservekey",
				responseReserveKey);
		params.add(reservekeyPair);

		// コンテントID
		NameValuePair contentidPair = new BasicNameValuePair(
				"contentid",
				contentid);
		params.add(contentidPair);

		// 強制Flag
		if (force != null) {
			NameValuePair forcePair = new BasicNameValuePair(
					"force",
					force);
			params.add(forcePair);
		}

		// 最終更新日時
		NameValuePair updatePair = new BasicNameValuePair(
				"update",
				lastUpdate);
		params.add(updatePair);

		// The title is escaped by titleNormalizer and then URL-encoded by getHttpData, so "a+b"
		// becomes "a%2Bb" and is sent as "a%252Bb".
		if (title != null) {
			String normalized_title = titleNormalizer(title);
			// タイトル名
			NameValuePair titlePair = new BasicNameValuePair(
					"title",
					normalized_title);
			params.add(titlePair);
		}

        byte strResult[] = getHttpData(POST_RESERVE_TASK, params);

		// As in getReserveTaskKey, a failed request yields -1 through parseResponseXml.
		int resultCode = parseResponseXml(strResult);

		return resultCode;
	}

	/**
	 * 反映タスクの予約キャンセル
	 * 
	 */
	public int deleteReserveTask(String reservekey) {
		// 生パラメータ取得
		params.clear();
		// ブラウザキー
		NameValuePair browserKeyPair = new BasicNameValuePair(
				"browserkey",
				mBrowserKey);
		params.add(browserKeyPair);

		// バージョン
		NameValuePair versionPair = new BasicNameValuePair(
				"version",
				CLIP_STUDIO_API_VERSION);
		params.add(versionPair);

		// 反映待ちキー
		NameValuePair reservekeyPair = new BasicNameValuePair(
				"reservekey",
				reservekey);
		params.add(reservekeyPair);

		byte strResult[] = getHttpData(DELETE_RESERVE_TASK, params);

		int resultCode = parseResponseXml(strResult);

		return resultCode;
	}


	/**
	 * 生コンテントを取得
	 * 
	 */
	public int getFile(String file,String localfile ) {
		int result = 0;
		params.clear();
		// ブラウザキー
		NameValuePair browserKeyPair = new BasicNameValuePair(
				"browserkey",
				mBrowserKey);
		params.add(browserKeyPair);

		// バージョン
		NameValuePair versionPair = new BasicNameValuePair(
				"version",
				CLIP_STUDIO_API_VERSION);
		params.add(versionPair);

		// コンテントID
		NameValuePair contentidPair = new BasicNameValuePair(
				"contentid",
				contentID);
		params.add(contentidPair);
		
		// ファイル名
		NameValuePair filePair = new BasicNameValuePair(
				"file",
				file);
		params.add(filePair);

		byte strResult[] = getHttpData(GET_FILE, params);

		// A null body (non-200 or exception) returns -1 without touching the local file.
		if (strResult != null) {

			// ファイル保存
			try {
				FileOutputStream outFile = activity.openFileOutput(localfile, Context.MODE_PRIVATE);
				outFile.write(strResult);
				outFile.close();
			} catch (Exception e) {
				if(Config.DEBUG)e.printStackTrace();
				result = -1;
			}
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Returns the integer in the response's code attribute and copies the message, browserkey,
	 * reservekey and contentid child texts into fields. With several response elements, the last
	 * code seen wins.
	 */
	public int parseResponseXml(byte[] aResponseData) {
		int code_ret = 0;
		String code = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(aResponseData));

			NodeList elm_nodes = doc.getElementsByTagName("response");
			// A document with no response element counts as success.
			if (elm_nodes.getLength() == 0)
				return 0;
			for (int idx = 0; idx < elm_nodes.getLength(); idx++) {
				Node elm = elm_nodes.item(idx);
				Node attr = elm.getAttributes().getNamedItem("code");
				if (attr != null) {
					code = attr.getNodeValue();
				}

				NodeList rn_nodes = elm.getChildNodes();
				for (int res_idx = 0; res_idx < rn_nodes.getLength(); res_idx++) {
					Node res_elm = rn_nodes.item(res_idx);
					String name = res_elm.getNodeName();
					if (name.equalsIgnoreCase("message"))
						responseMessage = res_elm.getFirstChild().getNodeValue();
					if (name.equalsIgnoreCase("browserkey"))
						mBrowserKey = res_elm.getFirstChild().getNodeValue();
					if (name.equalsIgnoreCase("reservekey"))
						responseReserveKey = res_elm.getFirstChild()
								.getNodeValue();
					if (name.equalsIgnoreCase("contentid")) {
						contentID = res_elm.getFirstChild().getNodeValue();
                                        }
				}

			}
		} catch (Exception e) {
			if(Config.DEBUG)e.printStackTrace();
			return -1;
		}

		// A missing code attribute gives 0. A non-numeric code throws NumberFormatException to the
		// caller because this parse sits outside the try.
		if (code != null) {
			code_ret = Integer.parseInt(code);
		}
		return code_ret;
	}

	/**
	 * Copies the key section into the content fields, reads canvas width and height, and appends
	 * one layerList entry per layer element. The local name is left null for initClip to fill.
	 */
	public int parseInfoXml( byte[] aResponseData ){

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(aResponseData));

			int idx = 0;
			//キーノード解析
			NodeList key_nodes = doc.getElementsByTagName( "key" );
			for (idx = 0; idx < key_nodes.getLength(); idx++) {
				Node key_elm = key_nodes.item(idx);
				NodeList rn_nodes = key_elm.getChildNodes();
				for (int info_idx = 0; info_idx < rn_nodes.getLength(); info_idx++) {
					Node info_elm = rn_nodes.item(info_idx);
					String name = info_elm.getNodeName();
					if (name.equalsIgnoreCase("title"))
						title = info_elm.getFirstChild().getNodeValue();
					if (name.equalsIgnoreCase("lastUpdate"))
						lastUpdate = info_elm.getFirstChild().getNodeValue();
					if (name.equalsIgnoreCase("contentID"))
						contentID = info_elm.getFirstChild().getNodeValue();
					if (name.equalsIgnoreCase("pageNumber"))
						pageNumber = info_elm.getFirstChild().getNodeValue();
					if (name.equalsIgnoreCase("srcRect"))
						srcRect = info_elm.getFirstChild().getNodeValue();
					if (name.equalsIgnoreCase("dstRect"))
						dstRect = info_elm.getFirstChild().getNodeValue();
				}

			}


            //キャンバスノード解析
			NodeList canvas_nodes = doc.getElementsByTagName( "canvas" );
			for (idx = 0; idx < canvas_nodes.getLength(); idx++) {
				Node canvas_elm = canvas_nodes.item(idx);
				NodeList rn_nodes = canvas_elm.getChildNodes();
				for (int info_idx = 0; info_idx < rn_nodes.getLength(); info_idx++) {
					Node info_elm = rn_nodes.item(info_idx);
					String name = info_elm.getNodeName();
					if (name.equalsIgnoreCase("width"))
						layerWidth = Integer.parseInt(info_elm.getFirstChild().getNodeValue());
					if (name.equalsIgnoreCase("height"))
						layerHeight = Integer.parseInt(info_elm.getFirstChild().getNodeValue());
					if (name.equalsIgnoreCase("layer")){
						NamedNodeMap attr = info_elm.getAttributes();
						// A layer without an order attribute makes getNamedItem return null. The
						// exception ends the whole parse with -1, keeping any layers already
						// appended.
						String order = attr.getNamedItem("order").getNodeValue();

						NodeList child_prop = info_elm.getChildNodes();
						String filename=null;
						String layername=null;
						for( int s_idx = 0; s_idx< child_prop.getLength(); s_idx++ ){
							Node gchild_elm = child_prop.item(s_idx);
							String gname = gchild_elm.getNodeName();
							if (gname.equalsIgnoreCase("file"))
								filename = gchild_elm.getFirstChild().getNodeValue();
							if (gname.equalsIgnoreCase("name"))
								layername = gchild_elm.getFirstChild().getNodeValue();
						}

						// filename stays null when the layer has no file child. initClip then
						// gives that layer no local name.
						layerList.add(new String[]{order,filename,null});
					}
				}

			}
		} catch (Exception e) {
			if(Config.DEBUG)e.printStackTrace();
			return -1;
                }
		return 0;
	}

	/**
	 * Sends the parameters URL-encoded in the query string. It returns the body bytes only on HTTP
	 * 200, and null for any other status or exception.
	 */
	public byte[] getHttpData(String commandUrl, List<NameValuePair> params) {
		byte[] byteArray = null;

		String param = URLEncodedUtils.format(params, "UTF-8");
		String url = apiBaseUrl + commandUrl + "?" + param;
		try {
			URL requestURL = new URL(url);
			HttpURLConnection http = (HttpURLConnection) requestURL.openConnection();
			// Only the connect phase is limited to 15 seconds; no read timeout is set.
			http.setConnectTimeout(15000);
			http.setRequestMethod("GET");
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream ins = new BufferedInputStream(http.getInputStream());
                ByteArrayBuffer ba = new ByteArrayBuffer(512);
				while (true) {
					// Reads one byte at a time through the buffered stream into a growable buffer
					// that starts at 512 bytes.
					int current = ins.read();
					if (current == -1) {
						break;
					}
					ba.append((byte)current);
				}
				ins.close();
				byteArray = ba.toByteArray();
			}

		} catch (Exception e) {
			if(Config.DEBUG)e.printStackTrace();
		}
		return byteArray;
	}

	/**
	 * Same as getHttpData except for the POST method. Parameters still travel in the query string,
	 * and no body is written.
	 */
	public byte[] postHttpData(String commandUrl, List<NameValuePair> params) {
		byte[] byteArray = null;

		String param = URLEncodedUtils.format(params, "UTF-8");
		String url = apiBaseUrl + commandUrl + "?" + param;
		try {
			URL requestURL = new URL(url);
			HttpURLConnection http = (HttpURLConnection) requestURL.openConnection();
			http.setConnectTimeout(15000);
			http.setRequestMethod("POST");
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream ins = new BufferedInputStream(http.getInputStream());
                ByteArrayBuffer ba = new ByteArrayBuffer(512);
				while (true) {
					int current = ins.read();
					if (current == -1) {
						break;
					}
					ba.append((byte)current);
				}
				ins.close();
				byteArray = ba.toByteArray();
			}

		} catch (Exception e) {
			if(Config.DEBUG)e.printStackTrace();
		}
		return byteArray;
	}

	/**
	 * Sends the parts as one multipart POST body to the command URL, with no query string. It
	 * returns the body bytes on HTTP 200 and null otherwise.
	 */
	public byte[] postMultiPartHttpData(String commandUrl, Part[] sendParts) {
		byte[] byteArray = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// Timeout設定
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);

		// HTTPコネクション開始
		HttpRequestBase httpRequest = new HttpPost();
		try {
			// An invalid base URL throws here and is caught, giving null.
			URI requestURL = new URI(apiBaseUrl + commandUrl);
			httpRequest.setURI(requestURL);
			MultipartEntity entity = new MultipartEntity(sendParts, httpClient.getParams());
			((HttpEntityEnclosingRequestBase) httpRequest).setEntity(entity);
			HttpResponse response = httpClient.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
					return byteArray;
				} else {
					InputStream ins = new BufferedInputStream(response.getEntity().getContent());
	                ByteArrayBuffer ba = new ByteArrayBuffer(512);
					while (true) {
						int current = ins.read();
						if (current == -1) {
							break;
						}
						ba.append((byte)current);
					}
					ins.close();
					byteArray = ba.toByteArray();
				}
			} catch (Exception e) {
				if(Config.DEBUG)e.printStackTrace();
			}
		return byteArray;
	}

	/**
	 * Builds the info document: a key section with the content fields, then a canvas section
	 * holding the activity's current canvas size and one layer element per list entry. Each layer
	 * element carries an order attribute and a file child.
	 */
	private String makeInfoXml() throws Exception{
        XmlSerializer tmpSerializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        tmpSerializer.setOutput(writer);

        tmpSerializer.startDocument("UTF-8", true);
        tmpSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        tmpSerializer.startTag("", "content");
        {
            tmpSerializer.startTag("", "key");
            {
                tmpSerializer.startTag("", "lastUpdate");
                tmpSerializer.text(lastUpdate);
                tmpSerializer.endTag("", "lastUpdate");
                tmpSerializer.startTag("", "contentID");
                // A null contentID is written as empty text.
                tmpSerializer.text(contentID==null?"":contentID);
                tmpSerializer.endTag("", "contentID");
                tmpSerializer.startTag("", "pageNumber");
                tmpSerializer.text(pageNumber);
                tmpSerializer.endTag("", "pageNumber");
                tmpSerializer.startTag("", "srcRect");
                tmpSerializer.text(srcRect);
                tmpSerializer.endTag("", "srcRect");
                tmpSerializer.startTag("", "dstRect");
                tmpSerializer.text(dstRect);
                tmpSerializer.endTag("", "dstRect");
            }
            tmpSerializer.endTag("", "key");
            tmpSerializer.startTag("", "canvas");
            {
                tmpSerializer.startTag("", "width");
                tmpSerializer.text(Integer.toString(activity.mLayer.canvasWidth));
                tmpSerializer.endTag("", "width");
                tmpSerializer.startTag("", "height");
                tmpSerializer.text(Integer.toString(activity.mLayer.canvasHeight));
                tmpSerializer.endTag("", "height");
                for( int idx=0; idx<layerList.size(); idx++ ){
                    tmpSerializer.startTag("", "layer");
                    tmpSerializer.attribute("", "order", layerList.get(idx)[0]);
                    tmpSerializer.startTag("", "file");
                    // This text is the entry's remote name, so callers set every [1] before
                    // calling here.
                    tmpSerializer.text(layerList.get(idx)[1]);
                    tmpSerializer.endTag("", "file");
                    tmpSerializer.endTag("", "layer");
                }
            }
            tmpSerializer.endTag("", "canvas");
        }
        tmpSerializer.endTag("", "content");

        tmpSerializer.endDocument();

        return writer.toString();
	}

	/**
	 * Replaces characters with percent sequences before the title is URL-encoded. For example,
	 * "a/b?" becomes "a%2Fb%3F". A backslash is replaced by the multi-byte sequence shown rather
	 * than by its own code.
	 */
	public static String titleNormalizer(String title) {
		String normalized_title = title.replace("+", "%2B");
		normalized_title = normalized_title.replace("<", "%3C");
		normalized_title = normalized_title.replace(">", "%3E");
		normalized_title = normalized_title.replace("?", "%3F");
		normalized_title = normalized_title.replace("/", "%2F");
		normalized_title = normalized_title.replace("\"", "%22");
		normalized_title = normalized_title.replace("#", "%23");
		normalized_title = normalized_title.replace("$", "%24");
		normalized_title = normalized_title.replace("&", "%26");
		normalized_title = normalized_title.replace("\'", "%27");
		normalized_title = normalized_title.replace("\\", "%C2%A5");
		return normalized_title;
	}
}
