/*
 * Callback contract for drag progress, reported through item views and list coordinates.
 */
package com.telledex.androidlib.dndlist;

import android.view.View;
import android.widget.ListView;

/**
 * ドラッグ開始、中、終了時にそれぞれイベントを通知します。
 */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
