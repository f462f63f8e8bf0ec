/*
 * Lays out the route cards like a plain LinearLayoutManager, but turns an
 * IndexOutOfBoundsException thrown during a layout pass into a debug log line. A list edited
 * before its adapter is notified therefore does not crash.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 経路カードのリスト用 LinearLayoutManager
 * <p>
 * The route list is changed in place by the host (add, remove, replace) and the adapter is told
 * afterwards, so a layout pass can meet positions that the adapter no longer has. Such a pass is
 * logged and skipped instead of crashing; the next notify lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "WrapContentLinearLayoutManager";

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only this exception is caught; any other layout failure still propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, "onLayoutChildren inconsistency detected " + e.getMessage());
        }
    }
}
