/*
 * Keeps a painting as a stack of full-size ARGB bitmaps, where index 0 is the top layer and the
 * last index is the bottom, and composites them over a paper background for display. Strokes go
 * into a separate edit bitmap. startEdit clears it and can seed it with layer pixels, drawScreen
 * shows it over the current layer during a stroke, and finishEdit records the dirty area in the
 * undo buffer before writing the edit bitmap into the current layer inside the selection.
 * newCanvas must run with a positive size before any layer or edit call, since it creates the edit
 * bitmap, the thumbnail scale and the first layer.
 */
package com.telledex.android.brushpainter.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.Shader.TileMode;
import android.util.Log;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.tabpaint.R;

public class DrawingLayer {
	private final static String LOG_TAG="DrawingLayer";
	private BrushPainterActivity activity;
	private UndoBuffer undoBuffer;

	/**
	 * One entry of the stack; transparency is a percentage from 0 to 100 that drawScreen and
	 * startEdit turn into a paint alpha, and drawScreen skips a layer at 0 just as it skips one
	 * with visible false.
	 */
	public class Layer {
		public Bitmap bitmap;
		public Bitmap thumbnail;
		public Integer transparency=100;
		public boolean lock=false;
		public boolean alphalock=false;
		public boolean visible=true;
		public String name;
		byte[] barray;
	}

	/**
	 * Negative results that addLayer returns instead of the new layer count; RESULT_LIMIT means
	 * Config.MAX_LAYER layers already exist.
	 */
	public static final int RESULT_LIMIT=-1;
	public static final int RESULT_NO_MEMORY=-2;
	public static final int RESULT_ERROR=-3;

	public List<Layer> layerList;
	/**
	 * The layer whose bitmap currentCanvas draws into; changeLayer sets both together, and
	 * finishEdit, copyEdit, undo and redo all act on this bitmap.
	 */
	public Layer currentLayer;

	public Canvas currentCanvas;

	public int canvasWidth, canvasHeight;
	private static final int THUMB_WIDTH=100;
	private static final int THUMB_HEIGHT=100;
	/**
	 * Factor that maps the longer canvas side to 100 thumbnail pixels, set in newCanvas.
	 */
	private float thumbnailScale;

	/**
	 * Canvas-sized scratch bitmap holding the stroke in progress until finishEdit or copyEdit
	 * writes it into the current layer.
	 */
	public Bitmap editBitmap;
	public Canvas editCanvas;

	/**
	 * With needMask set, opaque mask pixels mark where edits apply: startEdit removes them from
	 * maskedLayerBitmap with DST_OUT and drawScreen trims editBitmap to them with DST_IN.
	 */
	public Bitmap maskBitmap;
	public boolean needMask=false;
	private Bitmap maskedLayerBitmap;
	private Canvas maskedLayerCanvas=new Canvas();

	private Paint bitmapPaint=new Paint();
	private Paint copyPaint=new Paint();
	private Paint displayPaint=new Paint();
	
	/**
	 * Whole-canvas bounds; finishEdit ignores dirty rectangles that do not touch it.
	 */
	public Rect canvasRect;
	
	private Paint displayMaskPaint=new Paint();
	private Paint maskClearPaint=new Paint();
	private Matrix thumbnailMatrix=new Matrix();

	private Paint paperPaint=new Paint();
	private Paint paperTransparentPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * PAPER_WHITE or PAPER_BLACK give a solid fill; any other value, PAPER_TRANSPARENT included,
	 * gets the tiled pattern.
	 */
	public int paperType=0;

	/**
	 * Current selection; null or empty means nothing is selected, otherwise drawing, committing
	 * and copying are clipped to it.
	 */
	public Path selectPath;
	private Paint dashPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint selectBorderPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint selectInsidePaint=new Paint(Paint.ANTI_ALIAS_FLAG);

	// 作成したレイヤ数
	public int layerNumber=0;

	/**
	 * When true, newCanvas and changeLayer skip resetting the view matrix and refreshing the undo
	 * controls.
	 */
	public boolean ignoreUpdateTool=false;
	
	//--------------------
	// レイヤ全消し
	//--------------------
	public void clearLayers() {
		if(Config.DEBUG) Log.d(LOG_TAG, "Clear all layers");
		// Passing -1 for both sizes makes newCanvas keep the current canvasWidth and canvasHeight.
		newCanvas(-1, -1);
	}

	//--------------------
	// 新規キャンバス作成
	//--------------------
	public void newCanvas(int width, int height) {
		// Bitmap解放
		releaseLayer();

		// レイヤ全消し
		layerList.clear();
		// The collector hint follows the recycling so the old layers can be reclaimed before the
		// full-size allocations below.
		System.gc();

		layerNumber=0;

		// サイズ
		if(width>0&&height>0) {
			// Sizes change only when both are positive; otherwise the previous size is reused, and
			// createBitmap throws if no size was ever set.
			canvasWidth=width;
			canvasHeight=height;
		}

		// レイヤ・キャンバス作成
		editBitmap=Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		editCanvas=new Canvas(editBitmap);
		displayBorderPath.reset();
		// displayBorderPath outlines the canvas; drawScreen uses it as the clip and border shape
		// for the selection overlay.
		displayBorderPath.addRect(0, 0, canvasWidth, canvasHeight, Direction.CCW);
		canvasRect=new Rect(0,0,canvasWidth, canvasHeight);

		// サムネイルキャンバスパラメータ作成
		thumbnailMatrix.reset();
		// An 800x600 canvas gives 100/800 = 0.125 and a 100x75 thumbnail; a 600x800 or a square
		// canvas takes the else branch, scaling by the height.
		if(canvasWidth>canvasHeight) {
			thumbnailScale=THUMB_WIDTH/(float)canvasWidth;
			thumbnailMatrix.setScale(thumbnailScale, thumbnailScale);
		}
		else {
            thumbnailScale=THUMB_HEIGHT/(float)canvasHeight;
	        thumbnailMatrix.setScale(thumbnailScale, thumbnailScale);
		}
		// The addLayer call below finds no match for the old currentLayer, so it appends the first
		// layer at index 0 and selects it, which clears the undo buffer too.
		if(Config.DEBUG) Log.d(LOG_TAG, "mThumbScale="+thumbnailScale);

		// レイヤ追加
		addLayer(false, false);

		// アンドゥバッファクリア
		undoBuffer.clear();

		// アンドゥレベルを更新
		if(activity.mPainter.drawingThread!=null&&!ignoreUpdateTool) {
			// Skipped before the drawing thread exists or while ignoreUpdateTool is set; otherwise
			// the view transform is reset for the new size and the undo controls are refreshed.
			activity.mPainter.resetCanvasMatrix();

			activity.mToolbox.setUndoLevel();
		}

	}

	//--------------------
	// レイヤ名設定
	//--------------------
	public void setName(String name, Layer layer, boolean forceset) {
		// forceset stores the name as given; otherwise numbers from 1 upward are appended until no
		// existing name starts with the candidate.
		if(forceset) {
			layer.name=name;
		}
		else {
			String newName=name+Integer.toString(1);

			boolean nameEntry;
			int number=1;
			do {
				nameEntry=false;
				for(Layer l:layerList) {
					// Prefix match: with Layer1 and Layer2 present, base Layer yields Layer3; a
					// lone Layer12 also blocks Layer1, giving Layer2.
					if(l.name.startsWith(newName)) {
						nameEntry=true;
						number++;
						newName=name+Integer.toString(number);
						break;
					}
				}
			}
			while(nameEntry);

			layer.name=newName;
		}
	}
	public void setName(String name, boolean forceset) {
		setName(name, currentLayer, forceset);
	}
	public void setName(String name) {
		setName(name, currentLayer, false);
	}


	public int addLayer(boolean copy, boolean limitRect) {
		return addLayer(copy, limitRect, true);
	}

	/**
	 * Returns the new layer count, or RESULT_LIMIT, RESULT_NO_MEMORY or RESULT_ERROR; the limit is
	 * checked before any allocation.
	 */
	public int addLayer(boolean copy, boolean limitRect, boolean changeNew) {
		try {
			if(Config.DEBUG) Log.d(LOG_TAG, "create bitmap: "+canvasWidth+"x"+canvasHeight);
			if(layerList.size()>=Config.MAX_LAYER) return RESULT_LIMIT;

			String name=activity.getString(R.string.new_layer);

			Layer newLayer=new Layer();
			newLayer.visible=true;
			newLayer.bitmap=Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
			// Thumbnail sizes are truncated to int, so 800x600 at 0.125 gives 100x75.
			newLayer.thumbnail=Bitmap.createBitmap((int)(canvasWidth*thumbnailScale), (int)(canvasHeight*thumbnailScale), Bitmap.Config.ARGB_8888);

			if(copy) {
				if(Config.DEBUG) Log.d(LOG_TAG, "copy original: "+limitRect);
				Canvas c=new Canvas(newLayer.bitmap);
				// With limitRect only pixels inside selectPath are copied, and the rest of the new
				// layer stays transparent.
				if(limitRect) {
					c.clipPath(selectPath);
				}
				c.drawBitmap(currentLayer.bitmap, 0, 0, copyPaint);
				Canvas thumc=new Canvas(newLayer.thumbnail);
				thumc.drawBitmap(currentLayer.thumbnail, 0, 0, copyPaint);

				// Visibility and transparency follow the source; the lock flags keep their
				// defaults.
				newLayer.visible=currentLayer.visible;
				newLayer.transparency=currentLayer.transparency;

				// A name that already holds the copy marker has its trailing digits stripped and
				// is renumbered from that base, so copying a copy adds no second marker; otherwise
				// the marker is appended and setName adds a number.
				if(currentLayer.name.contains(activity.getString(R.string.copy_of))) {
					String copyName=currentLayer.name;
					while(Character.isDigit(copyName.charAt(copyName.length()-1))) {
						copyName=copyName.substring(0, copyName.length()-1);
					}
					setName(copyName, newLayer, false);
				}
				else {
					setName(currentLayer.name+activity.getString(R.string.copy_of), newLayer, false);
				}
			}
			else {
				setName(name, newLayer, false);
			}

			// Inserting at the current layer's index puts the new layer directly above it; when
			// currentLayer is not in the list the layer goes to the bottom.
			int insPos=layerList.size();
			for(int n=0; n<layerList.size(); n++) {
				if(layerList.get(n)==currentLayer) {
					insPos=n;
					break;
				}
			}
			layerList.add(insPos, newLayer);

			layerNumber++;

			// With changeNew false the previous layer stays current, now one index further down
			// the list.
			if(changeNew) {
				changeLayer(insPos);
			}

		} catch (Exception e) {
			if(Config.DEBUG) e.printStackTrace();
			return RESULT_ERROR;
		}
		catch (OutOfMemoryError e) {
			if(Config.DEBUG) e.printStackTrace();
			System.gc();
			return RESULT_NO_MEMORY;
		}

		return layerList.size();
	}

	public void clearLayer() {
		// finishEdit over the whole canvas runs first so the undo buffer captures the layer before
		// the erase, which then clears every pixel regardless of selectPath.
		finishEdit(new Rect(0, 0, canvasWidth, canvasHeight), false, false);
		currentLayer.bitmap.eraseColor(Color.TRANSPARENT);
	}

	public int removeLayer() {
		// With one layer left nothing is removed and 1 is returned. Otherwise changeLayer(dEntry)
		// selects the layer that slid into the freed index, or the new bottom layer when the
		// bottom one was removed.
		if(layerList.size()==1) return 1;

		int dEntry=-1;
		for(int n=0; n<layerList.size();n++) {
			if(layerList.get(n)==currentLayer) {
				dEntry=n;
				break;
			}
		}

		Layer dl=layerList.get(dEntry);
		dl.bitmap.recycle();
		layerList.remove(dl);

		changeLayer(dEntry);

		return layerList.size();
	}

	// レイヤ結合
	public void mergeLayer(int type) {
		switch(type) {
		case MERGE_BELOW:
			// Starting at size means a current layer missing from the list, like the bottom layer,
			// finds nothing below to merge into.
			int currentIndex=layerList.size();
        	for (int n = 0; n < layerList.size(); n++) {
                if (layerList.get(n) == currentLayer) {
                    currentIndex = n;
                    break;
                }
            }

        	if(Config.DEBUG) Log.d(LOG_TAG, "merge below target="+currentIndex);
        	if(currentIndex>=layerList.size()-1) {
        		return;
        	}
        	else {
	            // The layer below sits at the next index. A null paint draws plain source-over at
	            // full opacity, ignoring the current layer's transparency and visibility;
	            // removeLayer then deletes it and selects the merged layer, which moved into its
	            // index.
	            Layer be=layerList.get(currentIndex + 1);
	            Canvas c=new Canvas(be.bitmap);
	            c.drawBitmap(currentLayer.bitmap, 0, 0, null);

	            removeLayer();
        	}
            break;
		case MERGE_DISPLAY:
		    if (layerList.size() != 1) {
	            // The bottom layer becomes the target and receives each visible layer above it,
	            // drawn from the lowest upward to keep stacking order; the bottom layer itself is
	            // kept even when hidden.
	            changeLayer(layerList.size() - 1);
	            for (int n = layerList.size()-2; n >= 0; n--) {
	                Layer be = layerList.get(n);
	                if (be.visible) {
	                	if(Config.DEBUG) Log.d(LOG_TAG, "merge display up="+n);
	                    currentCanvas.drawBitmap(be.bitmap, 0, 0, null);
	                }
	            }
	            // Walks from the layer above the bottom to the top and removes each visible one;
	            // hidden layers stay.
	            for (int n = layerList.size()-2; n >= 0; n--) {
	                changeLayer(n);
	                if (currentLayer.visible) {
	                	if(Config.DEBUG) Log.d(LOG_TAG, "merge display remove="+n);
	                    removeLayer();
	                }
	            }
	            changeLayer(layerList.size()-1);
	        }
		    break;
		case MERGE_ALL:
			// Like MERGE_DISPLAY but hidden layers are merged too; removing index 0 size-1 times
			// strips every layer above the bottom, leaving the merged layer current at index 0.
			if (layerList.size() != 1) {
	            changeLayer(layerList.size() - 1);
	            for (int n = layerList.size()-2; n >= 0; n--) {
	            	Layer be = layerList.get(n);
	                if(Config.DEBUG) Log.d(LOG_TAG, "merge all up="+n);
	                currentCanvas.drawBitmap(be.bitmap, 0, 0, null);
	            }
	            for (int n = layerList.size()-1; n > 0; n--) {
	                changeLayer(0);
	                if(Config.DEBUG) Log.d(LOG_TAG, "merge all remove="+n);
	                removeLayer();
	            }
	        }
		    break;
		}
	}

	//--------------------
	// レイヤ切り替え
	//--------------------
	public static final int PAPER_WHITE=0;
	public static final int PAPER_BLACK=1;
	public static final int PAPER_TRANSPARENT=2;
	public static final int MERGE_BELOW=0;
	public static final int MERGE_DISPLAY=1;
	public static final int MERGE_ALL=2;

	/**
	 * Indexes past the end clamp to the bottom layer; a negative index makes layerList.get throw.
	 * Undo and redo act on whichever bitmap is current, so the buffer is cleared on every switch,
	 * even to the same layer.
	 */
	public void changeLayer(int index) {
		if(Config.DEBUG) Log.d(LOG_TAG, "changeLayer="+index);
		int i=index;
		if(index>=layerList.size()) i=layerList.size()-1;

		currentLayer=layerList.get(i);
		currentLayer.bitmap=currentLayer.bitmap;
		// A new Canvas is needed so currentCanvas targets the newly selected bitmap.
		currentCanvas=new Canvas(currentLayer.bitmap);

		// アンドゥバッファクリア
		undoBuffer.clear();

		// アンドゥのUIを更新
		if(activity.mPainter.drawingThread!=null&&!ignoreUpdateTool) {
		    activity.mToolbox.setUndoLevel();
		}
	}

	//--------------------
	// 描画
	//--------------------
	public boolean needControlPath;


	/**
	 * Paints paper, then layers from the last index up to index 0 at alpha transparency*255/100,
	 * so 50 gives 127. While a stroke is active (onDraw) or updateBitmap is set, editBitmap is
	 * shown over or instead of the current layer; the selection outline and control path come
	 * last.
	 */
	public void drawScreen(Canvas canvas, AbstractPen currentPen, boolean onDraw, boolean updateBitmap) {
	    // Paper
	    if(paperType==PAPER_WHITE) {
			paperPaint.setColor(Color.WHITE);
			canvas.drawRect(0, 0, canvasWidth, canvasHeight, paperPaint);
		}
		else if(paperType==PAPER_BLACK) {
			paperPaint.setColor(Color.BLACK);
			canvas.drawRect(0, 0, canvasWidth, canvasHeight, paperPaint);
		}
		else {
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, paperTransparentPaint);
        }

		// Layer
		for(int n=layerList.size()-1; n>=0; n--) {
			Layer layer=layerList.get(n);

			if(layer.visible&&layer.transparency!=0) {
				displayPaint.setAlpha(layer.transparency*255/100);

				// With the spoit pen the current layer takes the plain branch at the end.
				if(layer==currentLayer&&currentPen.penType!=DrawingPen.TYPE_SPOIT) {
					// In copy-edit, erase or alpha-lock mode during a stroke, the layer shows only
					// outside the selection, and not at all without one, leaving editBitmap to
					// stand in for it.
					if((currentPen.aCopyEditLayer||currentPen.eraseMode||currentLayer.alphalock)&&onDraw) {
						if(selectPath!=null&&!selectPath.isEmpty()) {
							canvas.save();
							canvas.clipPath(selectPath, Op.DIFFERENCE);
							canvas.drawBitmap(layer.bitmap, 0, 0, displayPaint);
							canvas.restore();
						}
					}
					else {
						canvas.drawBitmap(layer.bitmap, 0, 0, displayPaint);
					}
					if(needMask) {
						// maskedLayerBitmap is the layer with the editable mask area cut out.
						canvas.drawBitmap(maskedLayerBitmap, 0, 0, displayPaint);
					}

					if(onDraw||updateBitmap) {
                        canvas.save();

                        // Clip
                        if(selectPath!=null&&!selectPath.isEmpty()) {
                            canvas.clipPath(selectPath);
                        }

                        if(needMask) {
                            // DST_IN trims editBitmap itself, not only the screen, so a later
                            // finishEdit commits the trimmed stroke.
                            editCanvas.drawBitmap(maskBitmap, 0, 0, displayMaskPaint);
                        }

                        // Draw
                        canvas.drawBitmap(editBitmap, 0, 0, displayPaint);

                        canvas.restore();
                    }
				}
				else {
				    canvas.drawBitmap(layer.bitmap, 0, 0, displayPaint);
				}
			}
		}
		// Reset so displayPaint is opaque for its next user.
		displayPaint.setAlpha(255);

		// Selection Path
		if(selectPath!=null&&!selectPath.isEmpty()) {
			canvas.save();
			// Everything in the overlay is clipped to the canvas; the outline is a white stroke
			// under a black dash.
			canvas.clipPath(displayBorderPath);

			AbstractPen pen=activity.mPen.currentPen;
            boolean isLineStartMarker=false;
            if(pen instanceof PenTypeSelect) {
                // sub type 2, first step
                if(((PenTypeSelect)pen).mPenSubType==PenTypeSelect.SELECT_LINE&&((PenTypeSelect)pen).mCurrentStep==0) {
                    isLineStartMarker=true;
                }
            }

			if(!isLineStartMarker) {
				// Clipped to the selection, this strokes the canvas edge wherever the selection
				// reaches it.
				canvas.clipPath(selectPath);
				canvas.drawPath(displayBorderPath, selectBorderPaint);
			    canvas.drawPath(displayBorderPath, dashPaint);
			}

			canvas.drawPath(selectPath, selectBorderPaint);
			canvas.drawPath(selectPath, dashPaint);

			if(currentPen instanceof PenTypeSelect) {
				// The faint cyan fill (alpha 16) appears only while the select pen is current.
				canvas.drawPath(selectPath, selectInsidePaint);
            }
			canvas.restore();
		}

		// Control path
		if(needControlPath) {
			activity.mPen.currentPen.drawControlPath(canvas);
		}
	}

	//--------------------
	// 編集開始（エディットレイヤ描画）
	//--------------------
	public void startEdit(boolean addCurrent, int spoitType) {
		if(layerList.size()==0) return;

		activity.mPainter.drawLock.lock();
		editBitmap.eraseColor(Color.TRANSPARENT);

		// spoitType -1 means no spoit; with addCurrent also false, editBitmap stays empty.
		if(addCurrent||spoitType!=-1) {
			// 0: 表示中の全レイヤ
			if(spoitType==PenTypeSpoit.SPOIT_ALL) {
				// Visible layers are blended bottom to top with their transparency, giving the
				// screen image without paper.
				for(int n=layerList.size()-1; n>=0; n--) {
					Layer layer=layerList.get(n);
					if(layer.visible) {
						bitmapPaint.setAlpha(layer.transparency*255/100);
						editCanvas.drawBitmap(layer.bitmap, 0, 0, bitmapPaint);
					}
				}
			}
			// 2: 先頭のレイヤ
			else if(spoitType==PenTypeSpoit.SPOIT_TOP) {
				// Index 0 is the top of the stack.
				Layer paper=layerList.get(0);
				editCanvas.drawBitmap(paper.bitmap, 0, 0, copyPaint);
			}
			else {
				// オリジナル部分をコピー
				editCanvas.drawBitmap(currentLayer.bitmap, 0, 0, copyPaint);
			}
		}

		if(needMask) {
			if(Config.DEBUG) Log.d(LOG_TAG, "create masked layer");
			maskedLayerBitmap.eraseColor(Color.TRANSPARENT);
			maskedLayerCanvas.drawBitmap(currentLayer.bitmap, 0, 0, copyPaint);
			maskedLayerCanvas.drawBitmap(maskBitmap, 0, 0, maskClearPaint);
		}

		activity.mPainter.drawLock.unlock();
	}
	public void startEdit(boolean addCurrent) {
		startEdit(addCurrent, -1);
	}

	//--------------------
	// 編集終了（エディットレイヤ反映）
	//--------------------
	public void finishEdit(Rect dirtyRect, boolean useAlphaLayer, boolean excludeMode) {
		finishEdit(dirtyRect, useAlphaLayer, excludeMode, false);
	}
	public void finishEdit(Rect dirtyRect, boolean useAlphaLayer, boolean excludeMode, boolean nolock) {
		// A null rect, an empty list or a rect wholly outside the canvas returns before any undo
		// record is made.
		if(dirtyRect==null||layerList.size()==0||!Rect.intersects(canvasRect, dirtyRect)) return;

		// Pushed before the layer changes, so the record is built from the pre-edit pixels in
		// dirtyRect and selectPath.
		undoBuffer.push(currentLayer.bitmap, dirtyRect, selectPath);

		// nolock=true leaves drawLock to the caller.
		if(!nolock) activity.mPainter.drawLock.lock();
		currentCanvas.save();
		// Draw
		if(selectPath!=null&&!selectPath.isEmpty()) {
			if(excludeMode) {
				// excludeMode writes only outside the selection instead of inside it.
				currentCanvas.clipPath(selectPath, Op.DIFFERENCE);
			}
			else {
				currentCanvas.clipPath(selectPath);
			}
		}

		bitmapPaint.setAlpha(255);

		// useAlphaLayer replaces layer pixels with editBitmap via SRC, so transparent edit pixels
		// clear the layer; with a mask the layer minus the mask area is restored first and the
		// edit blended over it. Otherwise editBitmap is blended over with source-over.
		if(useAlphaLayer) {
			if(needMask) {
				currentCanvas.drawBitmap(maskedLayerBitmap, 0, 0, copyPaint);
				currentCanvas.drawBitmap(editBitmap, 0, 0, bitmapPaint);
			}
			else {
				currentCanvas.drawBitmap(editBitmap, 0, 0, copyPaint);
			}
		}
		else {
			currentCanvas.drawBitmap(editBitmap, 0, 0, bitmapPaint);
		}

		currentCanvas.restore();
		if(!nolock) activity.mPainter.drawLock.unlock();
		
		activity.mToolbox.setUndoLevel();
	}

	/**
	 * Commits editBitmap like finishEdit with useAlphaLayer set, but with no undo record, no
	 * canvas-bounds test and no undo-level refresh.
	 */
	public void copyEdit(Rect dirtyRect) {
		if(dirtyRect==null||layerList.size()==0) return;
		
		activity.mPainter.drawLock.lock();
		currentCanvas.save();
        // Draw
        if(selectPath!=null&&!selectPath.isEmpty()) {
            currentCanvas.clipPath(selectPath);
        }

        bitmapPaint.setAlpha(255);

        if(needMask) {
            currentCanvas.drawBitmap(maskedLayerBitmap, 0, 0, copyPaint);
            currentCanvas.drawBitmap(editBitmap, 0, 0, bitmapPaint);
        }
        else {
            currentCanvas.drawBitmap(editBitmap, 0, 0, copyPaint);
        }

        currentCanvas.restore();
        activity.mPainter.drawLock.unlock();
	}


	//--------------------
	// 履歴管理
	//--------------------
	public int undoCount() {
		return undoBuffer.undoCount();
	}
	public int redoCount() {
		return undoBuffer.redoCount();
	}
	/**
	 * Undo and redo restore into currentLayer.bitmap under drawLock, then refresh the toolbox undo
	 * level.
	 */
	public void undo() {
		activity.mPainter.drawLock.lock();
		undoBuffer.undo(currentLayer.bitmap, selectPath);
		activity.mPainter.drawLock.unlock();

		activity.mToolbox.setUndoLevel();
	}
	public void redo() {
		activity.mPainter.drawLock.lock();
		undoBuffer.redo(currentLayer.bitmap, selectPath);
		activity.mPainter.drawLock.unlock();

		activity.mToolbox.setUndoLevel();
	}

	//--------------------
	// コンストラクタ
	//--------------------
	public DrawingLayer(BrushPainterActivity activity) {
		this.activity=activity;
		undoBuffer=new UndoBuffer();

		// SRC replaces pixels, SRC_OVER blends, DST_IN keeps the destination only where the source
		// is opaque, and DST_OUT removes it there.
		copyPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		bitmapPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
		displayPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
		displayMaskPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		maskClearPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));

		paperPaint.setColor(Color.WHITE);
		paperPaint.setStyle(Style.FILL);
		BitmapShader shader=new BitmapShader(BitmapFactory.decodeResource(activity.getResources(), R.drawable.canvas_bg), TileMode.REPEAT, TileMode.REPEAT);
		paperTransparentPaint.setShader(shader);

		dashPaint.setStrokeWidth(3);
		dashPaint.setStyle(Style.STROKE);
		dashPaint.setColor(Color.BLACK);
		// Dashes of 5 on and 5 off, with phase 10.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 10));

		selectBorderPaint.setStrokeWidth(3);
		selectBorderPaint.setStyle(Style.STROKE);
		selectBorderPaint.setColor(Color.WHITE);
		// SRC makes the white line replace the pixels under it before the dash goes on top.
		selectBorderPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));

		selectInsidePaint.setColor(Color.CYAN);
		selectInsidePaint.setAlpha(16);
		selectInsidePaint.setStyle(Style.FILL);

		setDisplayAntiAlias();

		// No bitmaps exist until newCanvas runs.
		layerList=new ArrayList<Layer>(10);

	}

	/**
	 * Call again after Config.antialias_display changes; only the display paints follow it.
	 */
	public void setDisplayAntiAlias() {
		displayPaint.setAntiAlias(Config.antialias_display);
		displayPaint.setFilterBitmap(Config.antialias_display);
		displayMaskPaint.setAntiAlias(Config.antialias_display);
		displayMaskPaint.setFilterBitmap(Config.antialias_display);
	}

	//--------------------
	// Select paths
	//--------------------
	private Path displayBorderPath=new Path();

	//--------------------
	// Bitmap使用後のリサイクル
	//--------------------
	public void releaseLayer() {
		try {
			// Recycles editBitmap plus every layer bitmap and thumbnail but leaves the recycled
			// layers in layerList; newCanvas clears the list right after.
			if(editBitmap!=null) editBitmap.recycle();

			for(Layer l:layerList) {
				if(l.bitmap!=null) l.bitmap.recycle();
				if(l.thumbnail!=null) l.thumbnail.recycle();
			}

		} catch (Exception e) {
			if(Config.DEBUG) e.printStackTrace();
		}
	}

	//--------------------
	// サムネイル更新
	//--------------------
	public void updateThumbs() {
		for(Layer l:layerList) {
			// The paper pattern is drawn before concat so it fills the thumbnail unscaled, and
			// only the layer is shrunk by thumbnailMatrix.
			Canvas c=new Canvas(l.thumbnail);
			l.thumbnail.eraseColor(Color.TRANSPARENT);
			c.drawRect(0, 0, canvasWidth, canvasHeight, paperTransparentPaint);
			c.concat(thumbnailMatrix);
			c.drawBitmap(l.bitmap, 0, 0, bitmapPaint);
		}
	}
}
