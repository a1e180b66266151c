/*
 * Moves bitmaps between the painting layers and storage. It draws a picked gallery image onto the
 * current layer and exports that layer as a PNG registered with the media store. It also saves and
 * restores all layers as numbered PNGs in app-private files. Only a non-history save also writes
 * an XML file of canvas size and layer properties. restoreTempImage parses that XML into the
 * static layerList, then pairs its rows with the sorted layer files, so the file numbering and the
 * XML order must stay in step.
 */
package com.telledex.android.brushpainter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import com.telledex.android.brushpainter.engine.DrawingLayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ImageManager {
	private static final String LOG_TAG = "ImageManager";
	
	//保存用内部処理ファイル
	public static final String TMP_NAME = "tmp_layer00";
	public static final String FILE_NAME = "layer00";
	public static final String FILE_EXT = ".png";
	
	/**
	 * Starts with "tmp_" but not with TMP_NAME, so the layer-file scans skip it.
	 */
	public static final String TMP_INFO = "tmp_info.xml";


	private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	
	//イメージの選択
	public static void requestImage(Activity activity)
	{
		Intent intent=new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent,BrushPainterActivity.REQUEST_PICK_IMAGE);
	}

	//イメージの読み込み
	public static void loadImage(BrushPainterActivity activity, Intent intent)
	{
		// A null intent or Uri, as when the pick is cancelled, leaves the layer unchanged.
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				try {
					if(Config.DEBUG)Log.v(LOG_TAG,"loading="+uri.toString());
					
					Bitmap bitmap=MediaStore.Images.Media.getBitmap(activity.getContentResolver(),uri);
					
					Rect src=new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
					// Equal rectangles copy the image unscaled to the top-left corner: a 1000x1000
					// picture on a 600x800 layer loses everything past x=600 and y=800.
					Rect dest=new Rect(src);
					Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
					Canvas canvas=new Canvas(activity.mLayer.currentLayer.bitmap);
					canvas.drawBitmap(bitmap, src, dest, paint);
					// Recycled only after drawing, since a recycled bitmap can no longer be drawn.
					bitmap.recycle();
				} catch (Exception e) {
					if(Config.DEBUG)e.printStackTrace();
				}
			}
		}
	}

	public static String createName() {
		// Hours use kk (01 to 24), and dots stand in for colons.
		return DateFormat.format("yyyy-MM-dd_kk.mm.ss", new Date()).toString();
	}

	/* 画像をストレージに保存してURIを返す */
	public static Uri storeImage(BrushPainterActivity activity, String folderName,
			String fileName) {
		Uri uri = null;
		ContentResolver resolver = activity.getContentResolver();
		OutputStream outputStream = null;
		String filePath = folderName + "/" + fileName;
		// Only the current layer is exported, not a blend of all layers.
		Bitmap bitmap= activity.mLayer.currentLayer.bitmap;

		try {
			File dir = new File(folderName);
			if (!dir.exists()) {
				dir.mkdirs();
				if(Config.DEBUG)Log.v(LOG_TAG,"Create dir: " + dir.toString());
			}
			File file = new File(folderName, fileName);
			// If the file already exists, nothing is written, yet the media store record below is
			// still inserted for that path.
			if (file.createNewFile()) {
				outputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			}

		} catch (IOException e) {
			if(Config.DEBUG)e.printStackTrace();
			// Failing to create the file returns null before any media store insert.
			return null;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable t) {
				}
			}
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put("_data", filePath);
		uri = resolver.insert(IMAGE_URI, values);

		return uri;
	}
	
	//現在の状態を一次ファイルに保存
	public static int storeTempImage(BrushPainterActivity activity, boolean history)
	{
		// Only files with the chosen prefix are deleted, so history and working-copy saves never
		// remove each other's files.
		String filename=(history)?FILE_NAME:TMP_NAME;
		
		//一次ファイルを先に処理
		String[] prevFileList=activity.fileList();
		// Clearing first means a save with fewer layers leaves no stale numbered files for
		// restoreTempImage.
		for(String fname:prevFileList)
		{
			if(fname.startsWith(filename))
			{
				File f=activity.getFileStreamPath(fname);
				f.delete();
			}
		}
		
		if(!history)
		{
			//xml情報を書き込む
			String xml=makeTempXml(activity);
			if (Config.DEBUG)Log.d(LOG_TAG, xml);
			try
			{
				FileOutputStream infoxml = activity.openFileOutput(TMP_INFO,Context.MODE_PRIVATE);
				infoxml.write(xml.getBytes());
				infoxml.close();
			}
			catch (Exception e)
			{
				if (Config.DEBUG)e.printStackTrace();
			}
		}
		
		//レイヤー情報の処理
		int count=0;
		for(;count<activity.mLayer.layerList.size();count++)
		{
			DrawingLayer.Layer layer = activity.mLayer.layerList.get(count);

			// Numbers count down as the index rises: with 3 layers, index 0 becomes ...003.png and
			// index 2 becomes ...001.png.
			String fileName=filename+Integer.toString(activity.mLayer.layerList.size()-count)+ImageManager.FILE_EXT;	//undoファイル
			if (Config.DEBUG)Log.d(LOG_TAG, "saving: " + fileName);
			
			try {
				FileOutputStream outFile = activity.openFileOutput(fileName,Context.MODE_PRIVATE);
				layer.bitmap.compress(Bitmap.CompressFormat.PNG, 100, outFile);
				outFile.close();
			}
			catch (IOException e) {
				if(Config.DEBUG)e.printStackTrace();
			} 
		}
		
		if(history)
		{
			//空のレイヤーでundoレベルを一定にする
			if (count < Config.MAX_LAYER)
			{
				// History saves are padded to MAX_LAYER files with one blank, transparent
				// canvas-sized bitmap: with 3 layers, layer004.png and layer005.png are written.
				Bitmap bitmap = Bitmap.createBitmap(activity.mLayer.canvasWidth, activity.mLayer.canvasHeight, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.TRANSPARENT);

				for (; count < Config.MAX_LAYER; count++) {
					String fileName=filename+Integer.toString(count+1)+ImageManager.FILE_EXT;	//undoファイル
					if (Config.DEBUG)Log.d(LOG_TAG, "saving fake: " + fileName);

					try {
						FileOutputStream outFile = activity.openFileOutput(fileName,Context.MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outFile);
						outFile.close();
					}
					catch (IOException e)
					{
						if(Config.DEBUG)e.printStackTrace();
					}
				}
			}
		}
		
		// Returns 0 even when writes failed.
		return 0;
	}
	
	/**
	 * Writes content > canvas > width, height, then one layer element per list entry with order
	 * set to its index. On an exception, whatever text was serialized so far is returned.
	 */
	private static String makeTempXml(BrushPainterActivity activity)
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", "content");
			{
				serializer.startTag("", "canvas");
					//幅
					serializer.startTag("","width");
					serializer.text(Integer.toString(activity.mLayer.canvasWidth));
					serializer.endTag("","width");
					//高さ
					serializer.startTag("","height");
					serializer.text(Integer.toString(activity.mLayer.canvasHeight));
					serializer.endTag("","height");
						for (int i = 0; i < activity.mLayer.layerList.size(); i++)
						{
							serializer.startTag("", "layer");
							DrawingLayer.Layer layer = activity.mLayer.layerList.get(i);
							//順番
							serializer.attribute("", "order",Integer.toString(i));
								serializer.startTag("", "name");
								serializer.text(layer.name);
								serializer.endTag("", "name");
								
								serializer.startTag("", "lock");
								serializer.text(Boolean.toString(layer.lock));
								serializer.endTag("", "lock");
								
								serializer.startTag("", "alphalock");
								serializer.text(Boolean.toString(layer.alphalock));
								serializer.endTag("", "alphalock");
								
								serializer.startTag("", "transparency");
								serializer.text(Integer.toString(layer.transparency));
								serializer.endTag("", "transparency");
								
							serializer.endTag("", "layer");
						}
				serializer.endTag("", "canvas");
			}
			serializer.endTag("", "content");
			serializer.endDocument();
		} catch (Exception e)
		{
			if(Config.DEBUG)e.printStackTrace();
		}
		return writer.toString();
		
	}

	/**
	 * Rows of {name, lock, alphalock, transparency} in XML order. parseInfoXml appends to it
	 * without creating it, so restoreTempImage assigns a fresh list first.
	 */
	private static List<String[]> layerList;
	
	/**
	 * Any exception ends parsing, so the map of width and height strings and layerList keep only
	 * what was read before it.
	 */
	private static HashMap<String, String> parseInfoXml(byte[] xml)
	{
		HashMap<String,String> info=new HashMap<String,String>();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//エンティティを展開しない
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(xml));
			
			NodeList nlContent = doc.getElementsByTagName("canvas");

			for (int i = 0; i < nlContent.getLength(); i++)
			{
				NodeList nlChild = nlContent.item(i).getChildNodes();
				for(int j=0;j<nlChild.getLength();j++)
				{
					Node child=nlChild.item(j);
					String nodeName=child.getNodeName();
					if(nodeName.equalsIgnoreCase("width"))
					{
						String width=child.getFirstChild().getNodeValue();
						// Only checks that the value is numeric; the map keeps the string, and a
						// non-numeric width throws and stops parsing.
						int w=Integer.parseInt(width);
						if(Config.DEBUG)Log.d(LOG_TAG,"width="+w);
						info.put("width",width);
					}
					
					if(nodeName.equalsIgnoreCase("height"))
					{
						String height=child.getFirstChild().getNodeValue();
						int h=Integer.parseInt(height);
						if(Config.DEBUG)Log.d(LOG_TAG,"height="+h);
						info.put("height",height);
					}
						
					if(nodeName.equalsIgnoreCase("layer"))
					{
						NamedNodeMap attrs=child.getAttributes();
						// Read but not used; rows keep document order, and a layer without this
						// attribute ends parsing.
						String order=attrs.getNamedItem("order").getNodeValue();

						NodeList nlChildChild = child.getChildNodes();
						String name=null;
						String lock=null;
						String alphalock=null;
						String transparency=null;
						for(int k=0;k<nlChildChild.getLength();k++)
						{
							Node childChild=nlChildChild.item(k);
							String nodeName2=childChild.getNodeName();
							if(nodeName2.equalsIgnoreCase("name"))
							{
								name=childChild.getFirstChild().getNodeValue();
							}	
							
							if(nodeName2.equalsIgnoreCase("lock"))
							{
								lock=childChild.getFirstChild().getNodeValue();
							}	
							
							if(nodeName2.equalsIgnoreCase("alphalock"))
							{
								alphalock=childChild.getFirstChild().getNodeValue();
							}

							if(nodeName2.equalsIgnoreCase("transparency"))
							{
								transparency=childChild.getFirstChild().getNodeValue();
							}
						}
						
						// A missing property element leaves null here, and restoreTempImage then
						// leaves that property unchanged.
						String[] layerProp={name,lock,alphalock,transparency};
						layerList.add(layerProp);
					}
				}
			}
			
			
		}
		catch (Exception e)
		{
			if(Config.DEBUG)e.printStackTrace();
		}
		return info;
	}
	
	
	//履歴ファイルを再配置
	public static void restoreTempImage(BrushPainterActivity activity)
	{
		// If the info file can't be read, e.g. after history-only saves, the method returns
		// without touching the canvas.
		Map<String,String> info;
		
		//xml情報の解読
		try
		{
			FileInputStream input_stream = activity.openFileInput(TMP_INFO);
			ByteArrayBuffer buffer = new ByteArrayBuffer(512);
			for (;;)
			{
				// The file is read one byte at a time; parsing starts only at end of file.
				int next = input_stream.read();
				if (next == -1)
				{
					input_stream.close();
					
					//パース用の変数
					layerList=new ArrayList<String[]>();
					info=parseInfoXml(buffer.toByteArray());
					break;
				}
				
				buffer.append((byte) next);
			}
		}
		catch (Exception e)
		{
			if(Config.DEBUG)e.printStackTrace();
			return;
		}
		

		//レイヤー確保
		if(info.get("width")!=null && info.get("height")!=null)
		{
			// A new canvas is made only when both sizes were found.
			int width=Integer.parseInt(info.get("width"));
			int height=Integer.parseInt(info.get("height"));
			if(Config.DEBUG)Log.d(LOG_TAG,"info read: "+width+" "+height);

			//キャンバスを作成
			activity.mLayer.newCanvas(width,height);
		}
		int count = 0;
		String[] prevFileList=activity.fileList();
		// String order puts tmp_layer001.png before 002 and 003.
		Arrays.sort(prevFileList);
		for(String fname:prevFileList)
		{
			if(fname.startsWith(TMP_NAME))
			{
				try
				{
					FileInputStream layer_stream = activity.openFileInput(fname);
					Bitmap bitmap = BitmapFactory.decodeStream(layer_stream);
					layer_stream.close();
					if(count>=activity.mLayer.layerList.size())
					{
						//レイヤーを追加
						activity.mLayer.addLayer(false, false);
					}

					// Every file is drawn onto the layer at index 0 at that moment, and that layer
					// receives the properties below.
					DrawingLayer.Layer layer=activity.mLayer.layerList.get(0);
					if(Config.DEBUG)Log.d(LOG_TAG,"restore bitmap on "+count+"="+layer.name);
					Canvas canvas=new Canvas(layer.bitmap);
					canvas.drawBitmap(bitmap, 0,0,null);
					bitmap.recycle();
					
					//プロパティをセットする
					// An info file cut short has fewer entries than layer files; those layers keep
					// their defaults.
					String prop[]=(count<layerList.size())?layerList.get(layerList.size()-1-count):null;
					if(prop!=null)
					{
						//レイヤーの名前
						if(prop[0]!=null)
							layer.name=prop[0];
						
						if(Config.DEBUG)Log.d(LOG_TAG,"restore name="+prop[0]);
						
						//ロック
						if("true".equalsIgnoreCase(prop[1]))
							layer.lock=true;
						
						//アルファロック
						if("true".equalsIgnoreCase(prop[2]))
							layer.alphalock=true;
							
						//透明度
						if(prop[3]!=null)
						{
							int t=Integer.parseInt(prop[3]);
							if(Config.DEBUG)Log.d(LOG_TAG,"restore transparency="+t);
							layer.transparency=t;
						}
					}
					
					// A file that fails with IOException does not advance count, so the next file
					// takes its row.
					count++;
				}
				catch (IOException e)
				{
					if(Config.DEBUG)e.printStackTrace();
				}
			}
		}
	}
	

	

}
