/*
 * ListView that, when not given an exact height, sets its height to fit its rows instead of
 * scrolling them. onMeasure first lets ListView measure, then builds each of the first 99 rows
 * from the adapter, sums their heights plus one divider per counted row, and under AT_MOST caps
 * the total at the parent's limit.
 */
package jp.jalvedor.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MeasuredListView extends ListView {
    /**
     * Rows past this count are not measured, so a longer list is sized only for its first 99 rows.
     */
    private static final int MAX_SIZE = 99;


    public MeasuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int maxWidth, int maxHeight) {
        // 親のonMeasure計測した後、補正した上で自分でも測り直す
        super.onMeasure(maxWidth, maxHeight);

        // MeasureSpecオブジェクト取得
        int hMode = MeasureSpec.getMode(maxHeight);
        int hTemp = MeasureSpec.getSize(maxHeight);

        int height;

        if (hMode != MeasureSpec.EXACTLY) {
            ListAdapter adapter = getAdapter();
            int h = 0;

            if (adapter != null && !adapter.isEmpty()) {
                int count = 0;

                for (int i = 0; i < adapter.getCount() && i < MAX_SIZE; i++) {
                    // With a null convertView each row is freshly built just for measuring and
                    // never displayed.
                    View view = adapter.getView(i, null, this);
                    if (view instanceof ViewGroup) {
                        // ... になる時はLayoutParamsがないせい
                        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    view.measure(maxWidth, maxHeight);

                    int cellHeight = view.getMeasuredHeight();

                    h += cellHeight;
                    count++;

                }


                // One divider is counted per measured row. For example, 3 rows of 48 px with a 1
                // px divider give 3*48 + 3*1 = 147 px.
                h += getDividerHeight() * count;
            }

            // AT_MOSTの時は上限を超えないようにする
            if (hMode == MeasureSpec.AT_MOST && h > hTemp) {
                height = hTemp;
            } else {
                height = h;
            }
        } else {
            // An EXACTLY spec keeps ListView's own measured height unchanged.
            height = getMeasuredHeight();
        }

        // Width always comes from ListView's own pass; only the height is replaced.
        setMeasuredDimension(getMeasuredWidth(), height);

    }
}
