/*
 * Routes taps on linked text in a TextView. On touch down or up it maps the touch point to a
 * character offset. On down it selects the span under the finger. On up it either passes a URL
 * span's parsed address to the registered listener or lets the span run its own click. Touches
 * outside any span clear the selection and go to the parent class's handling.
 */
package jp.jalvedor.android.common;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 変更可能なLinkMovementMethodクラス
 *
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

    // URLSpanクリック時のリスナー
    OnUrlClickListener listener = null;

    public void setOnUrlClickListener(OnUrlClickListener l) {
        listener = l;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Padding is subtracted and scroll is added so that x and y are in layout coordinates;
            // without this, taps on a padded or scrolled view would hit the wrong characters.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // The zero-width range at off returns every clickable span that covers that character;
            // only the first one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // When no listener is set, URL spans fall through to their own onClick.
                    if (link[0] instanceof URLSpan && listener != null) {
                        URLSpan urlSpan = (URLSpan) link[0];
                        Uri uri = Uri.parse(urlSpan.getURL());
                        listener.onUrlClick(widget, uri);
                    } else {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Returning true consumes link taps, so the parent class never sees them.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public interface OnUrlClickListener {
        void onUrlClick(TextView tv, Uri url);
    }
}
