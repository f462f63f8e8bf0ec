/*
 * Drives a ListView from a list of string maps, one map per row. Each map's "type" value picks one
 * of four layouts: group header, body, footer or article. Keys such as "label", "summary",
 * "update", "icon", "thumbnail", "accessory" and "class" fill and color that row. getView
 * dispatches through getItemViewType to a builder for each layout; the builder inflates a row
 * once, keeps its child views in a holder stored in the view's tag, and resets every field it may
 * have changed for a previous row. Body rows of type "radio" share one selected position. A tap
 * stores it through setSelectedIndex, which reports it with this adapter's tag to the host context
 * when that context implements SetSelectedIndexLister, and the list is then redrawn.
 */
package jp.jalvedor.android.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.railwaymap.R;

public class CommonListAdapter extends BaseAdapter {
    static final String TAG = "CommonListAdapter";

    LayoutInflater inflater;
    private Context mContext;
    private CommonSurface common;
    /**
     * Backing rows, one map per row. getItemId returns the position, so ids move whenever rows are
     * inserted or removed. None of the add or remove methods calls notifyDataSetChanged, so a
     * caller must do that for a displayed list to update.
     */
    private ArrayList<HashMap<String, String>> alData = new ArrayList<HashMap<String, String>>();
    /**
     * Only set by the tagged constructor, and only when the context implements the interface.
     * Otherwise selection changes are stored but reported to no one.
     */
    private SetSelectedIndexLister mSetSelectedIndexLister;
    /**
     * -1 means no radio row is selected; positions start at 0, so with -1 no radio is checked.
     */
    private int iSelectedPosition = -1;
    /**
     * Passed back with every selection callback so one host can tell several lists apart; it stays
     * null with the one-argument constructor.
     */
    private String listTag = null;

    /**
     * Untagged form: rows can be shown and selected, but no listener is attached.
     */
    public CommonListAdapter(Context context) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CommonListAdapter(Context context, String tag) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listTag = tag;
        if (context instanceof SetSelectedIndexLister) {
            mSetSelectedIndexLister = (SetSelectedIndexLister) context;
        }
    }

    public void addItem(HashMap<String, String> map) {
        alData.add(map);
    }

    public void addItem(int index, HashMap<String, String> map) {
        // Inserts before the row at index and shifts later rows down by one. An index outside
        // 0..getCount() throws from ArrayList.
        alData.add(index, map);
    }

    public void removeItem(int index) {
        // Later rows shift up, but iSelectedPosition is not adjusted, so the selection stays on
        // the same index rather than on the same row. For example, with 2 selected, removing row 0
        // leaves what was row 3 checked.
        alData.remove(index);
    }

    @Override
    public int getCount() {
        return alData.size();
    }

    @Override
    public Object getItem(int position) {
        return alData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holders cache findViewById results per recycled row so rebinding does not search the view
     * tree again; each row layout has its own holder type.
     */
    static class ViewHolderGroup {
        LinearLayout llRow;
        TextView tvLabel;
    }

    static class ViewHolderBody {
        LinearLayout llRow;
        ImageView ivIcon;
        TextView tvLabel;
        TextView tvSummary;
        TextView tvUpdate;
        ImageView ivAccessory;
        TextView tvAccessory;
        RadioButton rbRadio;
    }

    static class ViewHolderFooter {
        LinearLayout llRow;
        TextView tvLabel;
    }

    static class ViewHolderArticle {
        LinearLayout llRow;
        ImageView ivThumbnail;
        TextView tvLabel;
        TextView tvSummary;
        TextView tvUpdate;
    }

    /**
     * ListView uses these values as indexes into its recycler, so they must stay within
     * 0..getViewTypeCount()-1 and each type must map to one layout.
     */
    final private static int TYPE_GROUP = 0;
    final private static int TYPE_BODY = 1;
    final private static int TYPE_FOOTER = 2;
    final private static int TYPE_ARTICLE = 3;

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants; a larger value from getItemViewType would
        // break view recycling.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Every map must contain a "type" key; without one, get returns null and toString throws a
        // NullPointerException.
        HashMap<String, String> hashMap = (HashMap<String, String>) getItem(position);

        String type = hashMap.get("type").toString();
        // Only "group", "footer" and "article" get their own layouts. Any other value, such as
        // "radio", "disclosure" or a drawable name, becomes a body row; for example, "radio"
        // returns TYPE_BODY.
        switch(type) {
            case "group":
                return TYPE_GROUP;

            case "footer":
                return TYPE_FOOTER;

            case "article":
                return TYPE_ARTICLE;

            default :
                return TYPE_BODY;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, String> hashMap = (HashMap<String, String>) getItem(position);

        // ListView only offers a convertView created for the same view type, so each builder can
        // safely cast the recycled view's tag to its own holder class.
        switch(getItemViewType(position)) {
            case TYPE_GROUP:
                convertView = getGroupView(position, convertView, parent);
                break;

            case TYPE_BODY:
                convertView = getBodyView(position, convertView, parent);
                break;

            case TYPE_FOOTER:
                convertView = getFooterView(position, convertView, parent);
                break;

            case TYPE_ARTICLE:
                convertView = getArticleView(position, convertView, parent);
                break;
        }
        return convertView;
    }

    // GroupItem
    private View getGroupView(int position, View convertView, ViewGroup parent) {
        // Group header row: sets the label, then takes its background and text colors from
        // resources chosen by the optional "class" value.
        HashMap<String, String> hashMap = (HashMap<String, String>) getItem(position);
        ViewHolderGroup holder;

        if (convertView == null) {
            // Inflating with no parent drops the root's layout params. MeasuredListView sets
            // wrap-content params itself before it measures such rows.
            convertView = inflater.inflate(R.layout.common_list_row_group, null);

            holder = new ViewHolderGroup();
            holder.llRow = (LinearLayout) convertView.findViewById(R.id.common_list_group_row);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.common_list_group_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderGroup) convertView.getTag();
        }

        holder.tvLabel.setText(hashMap.get("label"));

        String strIdentifier;
        int color, textColor, identifier;
        // The whole class string is one suffix here, not split on spaces. For example, class
        // "blue" reads common_list_group_bg_blue and common_list_group_text_blue. If either
        // resource is missing, getIdentifier returns 0 and getColor throws
        // Resources.NotFoundException.
        if (hashMap.containsKey("class") && hashMap.get("class").length() > 0) {
            // backgroundColor
            strIdentifier = "common_list_group_bg_" + (String) hashMap.get("class");
            identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
            color = mContext.getResources().getColor(identifier);

            // labelColor
            strIdentifier = "common_list_group_text_" + (String) hashMap.get("class");
            identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
            textColor = mContext.getResources().getColor(identifier);

        } else {
            // backgroundColor
            identifier = R.color.common_list_group_bg;
            color = mContext.getResources().getColor(identifier);

            // labelColor
            identifier = R.color.common_list_group_text;
            textColor = mContext.getResources().getColor(identifier);
        }
        // Both branches assign both colors, so a recycled row never keeps the colors of the row it
        // showed before.
        holder.llRow.setBackgroundColor(color);
        holder.tvLabel.setTextColor(textColor);

        return convertView;
    }

    // BodyItem
    private View getBodyView(final int position, View convertView, ViewGroup parent) {
        // Body row: binds icon, label, summary, update badge and accessory. The type value then
        // picks a radio button, a disclosure arrow or a drawable in the accessory slot, and
        // finally the row is colored by class.
        HashMap<String, String> hashMap = (HashMap<String, String>) getItem(position);
        ViewHolderBody holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.common_list_row_body, null);

            holder = new ViewHolderBody();
            holder.llRow = (LinearLayout) convertView.findViewById(R.id.common_list_body_row);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.common_list_body_icon);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.common_list_body_label);
            holder.tvSummary = (TextView) convertView.findViewById(R.id.common_list_body_summary);
            holder.tvUpdate = (TextView) convertView.findViewById(R.id.common_list_body_update);
            holder.ivAccessory = (ImageView) convertView.findViewById(R.id.common_list_body_accessory_image);
            holder.tvAccessory = (TextView) convertView.findViewById(R.id.common_list_body_accessory_text);
            holder.rbRadio = (RadioButton) convertView.findViewById(R.id.common_list_body_radio);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderBody) convertView.getTag();
        }

        // Hidden first, so a recycled row does not show the previous row's icon when this row has
        // no icon or its name does not resolve.
        holder.ivIcon.setVisibility(View.INVISIBLE);
        if (hashMap.containsKey("icon") && hashMap.get("icon").length() > 0) {
            // A value starting with "http" is fetched asynchronously by Picasso into the view.
            // Anything else is looked up as a drawable name, for example "ic_star" in
            // res/drawable. An identifier of 0 means no such drawable, and the icon stays
            // invisible.
            if ( ((String)hashMap.get("icon")).indexOf("http") == 0 ) {
                Picasso.with(mContext).load((String)hashMap.get("icon")).into(holder.ivIcon);
                holder.ivIcon.setVisibility(View.VISIBLE);
            } else {
                String strIdentifier = (String)hashMap.get("icon");
                int identifier = mContext.getResources().getIdentifier(strIdentifier, "drawable", mContext.getPackageName());
                if (identifier > 0) {
                    Drawable drawable = mContext.getResources().getDrawable(identifier);
                    holder.ivIcon.setImageDrawable(drawable);
                    holder.ivIcon.setVisibility(View.VISIBLE);
                }
            }

        }

        holder.tvLabel.setText(hashMap.get("label"));

        // A missing or empty summary is GONE rather than INVISIBLE, so the row does not keep space
        // for it.
        if (hashMap.containsKey("summary") && hashMap.get("summary").length() > 0) {
            holder.tvSummary.setText(hashMap.get("summary"));
            holder.tvSummary.setVisibility(View.VISIBLE);
        } else {
            holder.tvSummary.setVisibility(View.GONE);
        }

        if (hashMap.containsKey("update") && hashMap.get("update").length() > 0) {
            Log.d(TAG, String.format("getBodyView update=%s", hashMap.get("update")));
            // When CommonSurface.isInteger accepts the value, "0" hides the badge and any other
            // accepted value is shown. A value it rejects is always shown as text.
            if (CommonSurface.isInteger(hashMap.get("update"))) {
                if (!hashMap.get("update").equals("0")) {
                    holder.tvUpdate.setText(hashMap.get("update"));
                    holder.tvUpdate.setVisibility(View.VISIBLE);
                } else {
                    holder.tvUpdate.setVisibility(View.GONE);
                }
            } else {
                holder.tvUpdate.setText(hashMap.get("update"));
                holder.tvUpdate.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tvUpdate.setVisibility(View.GONE);
        }

        holder.ivAccessory.setVisibility(View.INVISIBLE);
        // The accessory text is set on every bind, so a recycled row shows this row's text, or
        // none if the key is absent.
        holder.tvAccessory.setText(hashMap.get("accessory"));
        holder.tvAccessory.setVisibility(View.VISIBLE);
        // A recycled radio row's click handler is removed; radio rows set it again below.
        convertView.setOnClickListener(null);
        // Removing the listener does not make the view non-clickable, and a clickable row consumes
        // taps before the ListView's own item click handling sees them. Setting clickable to false
        // lets taps on non-radio rows reach that handling again.
        convertView.setClickable(false);

        // Because getItemViewType already requires "type", this branch runs for every body row.
        // The radio button's visibility is therefore reset on every bind.
        if (hashMap.containsKey("type") && hashMap.get("type").length() > 0) {
            // 文字列比較
            if (hashMap.get("type").equals("radio")) {
                holder.rbRadio.setVisibility(View.VISIBLE);
                // Checked only for the row whose position equals iSelectedPosition; with -1, every
                // radio is unchecked.
                holder.rbRadio.setChecked(position != iSelectedPosition ? false : true); // ラジオボタンのチェックを設定
                // アイテムをタッチしたときのチェックの復元
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view){
                        // 選択時のポジションを保存する。
                        setSelectedIndex(position);
                        // The redraw is what unchecks the previously selected row, because each
                        // radio's checked state is recomputed from iSelectedPosition when the row
                        // is bound.
                        notifyDataSetChanged(); // ListItemをアップデートする
                    }
                });

            } else {
                holder.rbRadio.setVisibility(View.GONE);
                if (hashMap.get("type").equals("disclosure"))
                {
                    // "disclosure" puts the built-in disclosure arrow into the accessory slot.
                    holder.ivAccessory.setImageResource(R.drawable.ic_table_disclosure);
                    holder.ivAccessory.setVisibility(View.VISIBLE);
                }
                else if (hashMap.get("type").equals("disclosure"))
                {
                    holder.ivAccessory.setVisibility(View.INVISIBLE);
                }
                else {
                    // Any other type string is treated as a drawable name for the accessory slot.
                    // A name that does not resolve makes the slot GONE, so the row takes no space
                    // for it.
                    String strIdentifier = (String)hashMap.get("type");
                    int identifier = mContext.getResources().getIdentifier(strIdentifier, "drawable", mContext.getPackageName());
                    if (identifier > 0) {
                        Drawable drawable = mContext.getResources().getDrawable(identifier);
                        holder.ivAccessory.setImageDrawable(drawable);
                        holder.ivAccessory.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.ivAccessory.setVisibility(View.GONE);
                    }
                }
            }
        }


        String strIdentifier;
        int color, labelColor, summaryColor, identifier;
        if (hashMap.containsKey("class") && hashMap.get("class").length() > 0) {
            // Classes are separated by single spaces and applied in order, each overwriting the
            // previous, so the last class decides. For example, "new highlight" ends with colors
            // from common_list_body_bg_highlight, common_list_body_label_highlight and
            // common_list_body_summary_highlight. Every listed class needs all three color
            // resources, or getColor throws Resources.NotFoundException.
            String[] classes = hashMap.get("class").split(" ");
            for( int i = 0; i<classes.length; i++) {
                // backgroundColor
                strIdentifier = "common_list_body_bg_" + classes[i];
                identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
                color = mContext.getResources().getColor(identifier);

                // labelColor
                strIdentifier = "common_list_body_label_" + classes[i];
                identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
                labelColor = mContext.getResources().getColor(identifier);

                // summaryColor / accessoryColor
                strIdentifier = "common_list_body_summary_" + classes[i];
                identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
                summaryColor = mContext.getResources().getColor(identifier);

                holder.llRow.setBackgroundColor(color);
                holder.tvLabel.setTextColor(labelColor);
                holder.tvSummary.setTextColor(summaryColor);
                // The accessory text shares the summary color in both branches.
                holder.tvAccessory.setTextColor(summaryColor);

            }
        } else {
            // backgroundColor
            identifier = R.color.common_list_body_bg;
            color = mContext.getResources().getColor(identifier);

            // labelColor
            identifier = R.color.common_list_body_label;
            labelColor = mContext.getResources().getColor(identifier);

            // summaryColor / accessoryColor
            identifier = R.color.common_list_body_summary;
            summaryColor = mContext.getResources().getColor(identifier);

            holder.llRow.setBackgroundColor(color);
            holder.tvLabel.setTextColor(labelColor);
            holder.tvSummary.setTextColor(summaryColor);
            holder.tvAccessory.setTextColor(summaryColor);

        }
        return convertView;
    }

    // ArticleItem
    private View getArticleView(final int position, View convertView, ViewGroup parent) {
        // Article row: the same binding rules as a body row for image, label, summary and update
        // badge, using a thumbnail instead of an icon. It has no accessory, no radio and no click
        // handling, and only article rows are recycled here, so nothing from body rows needs
        // resetting.
        Log.d(TAG, String.format("getArticleView position=%d", position));
        HashMap<String, String> hashMap = (HashMap<String, String>) getItem(position);
        ViewHolderArticle holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.common_list_row_article, null);

            holder = new ViewHolderArticle();
            holder.llRow = (LinearLayout) convertView.findViewById(R.id.common_list_article_row);
            holder.ivThumbnail = (ImageView) convertView.findViewById(R.id.common_list_article_thumbnail);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.common_list_article_label);
            holder.tvSummary = (TextView) convertView.findViewById(R.id.common_list_article_summary);
            holder.tvUpdate = (TextView) convertView.findViewById(R.id.common_list_article_update);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderArticle) convertView.getTag();
        }

        // Hidden before binding for the same recycling reason as the body icon. An "http" value
        // loads through Picasso; anything else is tried as a drawable name.
        holder.ivThumbnail.setVisibility(View.INVISIBLE);
        if (hashMap.containsKey("thumbnail") && hashMap.get("thumbnail").length() > 0) {
            if ( ((String)hashMap.get("thumbnail")).indexOf("http") == 0 ) {
                Picasso.with(mContext).load((String)hashMap.get("thumbnail")).into(holder.ivThumbnail);
                holder.ivThumbnail.setVisibility(View.VISIBLE);
            } else {
                String strIdentifier = (String)hashMap.get("thumbnail");
                int identifier = mContext.getResources().getIdentifier(strIdentifier, "drawable", mContext.getPackageName());
                if (identifier > 0) {
                    Drawable drawable = mContext.getResources().getDrawable(identifier);
                    holder.ivThumbnail.setImageDrawable(drawable);
                    holder.ivThumbnail.setVisibility(View.VISIBLE);
                }
            }

        }

        holder.tvLabel.setText(hashMap.get("label"));

        if (hashMap.containsKey("summary") && hashMap.get("summary").length() > 0) {
            holder.tvSummary.setText(hashMap.get("summary"));
            holder.tvSummary.setVisibility(View.VISIBLE);
        } else {
            holder.tvSummary.setVisibility(View.GONE);
        }

        if (hashMap.containsKey("update") && hashMap.get("update").length() > 0) {
            Log.d(TAG, String.format("getArticleView update=%s", hashMap.get("update")));
            if (CommonSurface.isInteger(hashMap.get("update"))) {
                if (!hashMap.get("update").equals("0")) {
                    holder.tvUpdate.setText(hashMap.get("update"));
                    holder.tvUpdate.setVisibility(View.VISIBLE);
                } else {
                    holder.tvUpdate.setVisibility(View.GONE);
                }
            } else {
                holder.tvUpdate.setText(hashMap.get("update"));
                holder.tvUpdate.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tvUpdate.setVisibility(View.GONE);
        }

        String strIdentifier;
        int color, labelColor, summaryColor, identifier;
        // Space-separated classes are applied in order, so the last class decides. Each needs
        // common_list_article_bg_, _label_ and _summary_ color resources, or getColor throws.
        if (hashMap.containsKey("class") && hashMap.get("class").length() > 0) {
            String[] classes = hashMap.get("class").split(" ");
            for( int i = 0; i<classes.length; i++) {
                // backgroundColor
                strIdentifier = "common_list_article_bg_" + classes[i];
                identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
                color = mContext.getResources().getColor(identifier);

                // labelColor
                strIdentifier = "common_list_article_label_" + classes[i];
                identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
                labelColor = mContext.getResources().getColor(identifier);

                // summaryColor
                strIdentifier = "common_list_article_summary_" + classes[i];
                identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
                summaryColor = mContext.getResources().getColor(identifier);

                holder.llRow.setBackgroundColor(color);
                holder.tvLabel.setTextColor(labelColor);
                holder.tvSummary.setTextColor(summaryColor);

            }
        } else {
            // backgroundColor
            identifier = R.color.common_list_article_bg;
            color = mContext.getResources().getColor(identifier);

            // labelColor
            identifier = R.color.common_list_article_label;
            labelColor = mContext.getResources().getColor(identifier);

            // summaryColor
            identifier = R.color.common_list_article_summary;
            summaryColor = mContext.getResources().getColor(identifier);

            holder.llRow.setBackgroundColor(color);
            holder.tvLabel.setTextColor(labelColor);
            holder.tvSummary.setTextColor(summaryColor);

        }
        return convertView;
    }

    // FooterItem
    private View getFooterView(int position, View convertView, ViewGroup parent) {
        // Footer row: mirrors the group header with the footer layout and resource prefixes. Its
        // class value is likewise used as one unsplit suffix, for example "dark" reading
        // common_list_footer_bg_dark and common_list_footer_text_dark.
        HashMap<String, String> hashMap = (HashMap<String, String>) getItem(position);
        ViewHolderFooter holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.common_list_row_footer, null);

            holder = new ViewHolderFooter();
            holder.llRow = (LinearLayout) convertView.findViewById(R.id.common_list_footer_row);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.common_list_footer_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderFooter) convertView.getTag();
        }

        holder.tvLabel.setText(hashMap.get("label"));

        String strIdentifier;
        int color, textColor, identifier;
        if (hashMap.containsKey("class") && hashMap.get("class").length() > 0) {
            // backgroundColor
            strIdentifier = "common_list_footer_bg_" + (String) hashMap.get("class");
            identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
            color = mContext.getResources().getColor(identifier);

            // labelColor
            strIdentifier = "common_list_footer_text_" + (String) hashMap.get("class");
            identifier = mContext.getResources().getIdentifier(strIdentifier, "color", mContext.getPackageName());
            textColor = mContext.getResources().getColor(identifier);

        } else {
            // backgroundColor
            identifier = R.color.common_list_footer_bg;
            color = mContext.getResources().getColor(identifier);

            // labelColor
            identifier = R.color.common_list_footer_text;
            textColor = mContext.getResources().getColor(identifier);
        }
        holder.llRow.setBackgroundColor(color);
        holder.tvLabel.setTextColor(textColor);

        return convertView;
    }

    public void setSelectedIndex(int position) {
        // Stores the selection and reports it, with this list's tag, to the listener if one
        // exists. It does not redraw the list; the row click handler calls notifyDataSetChanged
        // right after, and other callers must do the same for the radios to update.
        iSelectedPosition = position;
        Log.d(TAG, String.format("setSelectedIndex position=%d", position));
        if (mSetSelectedIndexLister != null) {
            mSetSelectedIndexLister.setSelectedIndex(position, listTag);
        }
    }

    public void setDefaultIndex(int position) {
        // Stores the selection without calling the listener, so an initial choice can be shown
        // without the host being notified. The list still needs a redraw if it is already
        // displayed.
        iSelectedPosition = position;
        Log.d(TAG, String.format("setDefaultIndex position=%d", position));
    }

    public int getSelectedIndex() {
        Log.d(TAG, String.format("getSelectedIndex position=%d", iSelectedPosition));
        // Returns -1 when no row has been selected or given as the default.
        return iSelectedPosition;
    }

    // コールバック用インタフェースの宣言
    public interface SetSelectedIndexLister {
        /**
         * Receives the selected position and the tag given to the adapter's constructor, so one
         * host can serve several adapters.
         */
        public void setSelectedIndex(int position, String tag);
    }

}
