/*
 * Inflates the tile map screen and keeps public references to its views so the host can drive
 * them. The host fills the confirm panel's texts and buttons, shows it with showConfirm and hides
 * it with clearConfirm or dismiss. resetDialog clears the old texts, icons and click listeners and
 * makes any hidden button visible again, so it belongs before the panel is filled anew.
 * resumeTiles and pauseTiles pass the offline download's pause state on to the host.
 */
package jp.jalvedor.android.tile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Railmap
 * タイル地図
 * <p>
 * The map of the tile engine ("tile" or "earth" function) in place of the railway map image: a
 * plain map area, the current-location button and one confirm panel that the host fills in (pause
 * of the offline download, reward-ad errors). The "dialog" and "confirm" members name the same
 * panel: title, message, and the positive, negative (secondary) and neutral (extra) buttons.
 */
public class TileFragment extends Fragment {

    public String logTag = "TileFragment";

    /**
     * Also exposed as adViewListener; both are set from the same context in onAttach.
     */
    public MainActivity aParent;
    public ConnectivityManager connectivityManager;
    private View root;

    public View tileView;
    public ImageButton currentLocationButton;

    public LinearLayout confirmLayout;
    public TextView txtTitle;
    public TextView txtMessage;
    public Button btnPositive;
    public Button btnNegative;
    public Button btnNeutral;
    public TextView confirmTitle;
    public TextView confirmMessage;
    public Button confirmPositiveButton;
    public View confirmSecondaryView;
    public View confirmExtraView;
    /**
     * Records the mode passed to showConfirm; the panel's look does not depend on it here.
     */
    public int confirmMode = 0;

    /** Height of the main banner, measured once it is shown (MainActivity.measureAdHeight). */
    public int adHeight = 0;
    public boolean isAdMeasured = false;
    public MainActivity adViewListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(logTag, "onAttach");
        // The cast fails if this fragment is hosted by another activity.
        aParent = (MainActivity) context;
        adViewListener = aParent;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        root = inflater.inflate(R.layout.fr_tile, container, false);

        tileView = root.findViewById(R.id.tile_view);
        currentLocationButton = (ImageButton) root.findViewById(R.id.tile_current_location);
        confirmLayout = (LinearLayout) root.findViewById(R.id.tile_confirm);
        // Each chained assignment makes two fields name one view, so setting txtTitle also changes
        // what confirmTitle shows.
        txtTitle = confirmTitle = (TextView) root.findViewById(R.id.tile_confirm_title);
        txtMessage = confirmMessage = (TextView) root.findViewById(R.id.tile_confirm_message);
        btnPositive = confirmPositiveButton = (Button) root.findViewById(R.id.tile_confirm_positive);
        btnNegative = (Button) root.findViewById(R.id.tile_confirm_negative);
        // The secondary and extra views are the negative and neutral buttons, typed as View.
        confirmSecondaryView = btnNegative;
        btnNeutral = (Button) root.findViewById(R.id.tile_confirm_neutral);
        confirmExtraView = btnNeutral;

        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aParent.getCurrentLocation("stationTileByCurrentLocation");
            }
        });

        // Falls back to an empty title when the activity has none.
        aParent.setToolBarTitle(aParent.getTitle() != null ? aParent.getTitle().toString() : "", getResources().getString(R.string.fr_tile_tag));
        return root;
    }

    /** Shows the panel. */
    public void openDialog(View layout) {
        // Takes any view, but the only panel here is confirmLayout.
        layout.setVisibility(View.VISIBLE);
    }

    public void closeDialogs() {
        confirmLayout.setVisibility(View.GONE);
    }

    /** Clears the panel's texts, icons and listeners and shows all its parts again. */
    public void resetDialog() {
        txtTitle.setText("");
        txtMessage.setText("");
        // All three buttons go back to visible with no text, icon or listener, so leftovers from
        // an earlier confirm cannot fire.
        for (Button bt : new Button[] {btnPositive, btnNegative, btnNeutral}) {
            bt.setText("");
            bt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            bt.setOnClickListener(null);
            bt.setVisibility(View.VISIBLE);
        }
    }

    public void clearConfirm() {
        closeDialogs();
    }

    public void initConfirm() {
        resetDialog();
    }

    public void showConfirm(int iConfirmMode) {
        confirmMode = iConfirmMode;
        openDialog(confirmLayout);
    }

    public void dismiss() {
        closeDialogs();
    }

    /** Goes on with the paused offline download. */
    public void resumeTiles() {
        Log.d(logTag, "resumeTiles");
        // The panel is hidden first. The pause flag is then cleared before the download starts
        // again, since the download task stops at once while the flag is set.
        closeDialogs();
        aParent.getAppSettings().setPaused(false);
        String lang = PreferenceManager.getDefaultSharedPreferences(aParent).getString("lang", "");
        java.util.HashMap<String, String> country = aParent.getCommon().getCurrentCountryInfo();
        // Without a current country nothing is downloaded, though the flag stays cleared.
        if (country != null) {
            aParent.downloadOfflineTiles(lang, country.get("country_cd"));
        }
    }

    /** Keeps the offline download paused and offers to resume it. */
    public void pauseTiles() {
        Log.d(logTag, "pauseTiles");
        // The host performs the pause; this method changes no state of its own.
        aParent.pauseDownloadOfflineTiles();
    }

    /** An area change is refused while the tiles are still loading. */
    public void onAreaChangeWhileLoading() {
        aParent.toast(getResources().getString(R.string.mes_loading));
    }

    /** Chooses the language of the map's labels. */
    public void openLanguageSelector() {
        // The codes themselves are the list items, and the chosen one is saved as the lang
        // preference that the offline screens read.
        final String[] codes = getResources().getStringArray(R.array.list_lang_code);
        new AlertDialog.Builder(aParent)
                .setItems(codes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(logTag, String.format("openLanguageSelector lang=%s", codes[which]));
                        PreferenceManager.getDefaultSharedPreferences(aParent).edit().putString("lang", codes[which]).apply();
                        // Runs after the new language is saved, so the drawer is rebuilt with it
                        // in place.
                        aParent.initDrawerList();
                    }
                })
                .show();
    }
}
