/*
 * Builds the offline-area screen from the store. onCreateView finds the views and reads the
 * language and current country, then calls finishUpdate. finishUpdate reloads the saved areas into
 * a list adapter and refreshes the pause button, progress bar and status text from the store's
 * state. The delete and download tasks call back into finishUpdate and the refresh methods on the
 * main thread. Item taps and the pause button only record the choice and open a dialog through the
 * host, which acts on the answer.
 */
package jp.jalvedor.android.tile;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Railmap
 * オフライン地図
 * <p>
 * Lists the saved offline areas of the current language and country with the download status.
 * Tapping an area opens the offline_list_dialog (positive: update it and its overlapping areas,
 * negative: delete it), which the host carries out; the stop button opens the
 * offline_pause_dialog_tag confirm, whose positive button pauses the download.
 */
public class OfflineTilesFragment extends Fragment implements AdapterView.OnItemClickListener {

    public String logTag = "OfflineTilesFragment";

    public MainActivity mainActivity;
    /**
     * The same MainActivity as mainActivity; dialogs and download commands go through this one.
     */
    public MainActivity host;
    public OfflineTileStore offlineStore;
    public ArrayList<HashMap<String, String>> offlineInfos;
    public String lang;
    public String country;
    /**
     * Set by onItemClick before the list dialog opens; finishUpdate resets the index to -1.
     */
    public String nameSelected;
    public int selectedIndex = -1;

    private CommonSurface common;
    private View root;
    private TextView tvStatus;
    private ProgressBar pbProgress;
    private Button btPause;
    private ListView lvOffline;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(logTag, "onAttach");
        // The cast fails if the fragment is attached to any other activity.
        mainActivity = (MainActivity) context;
        host = mainActivity;
        common = new CommonSurface(context);
        offlineStore = mainActivity.getAppSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        root = inflater.inflate(R.layout.fr_offline_tiles, container, false);
        tvStatus = (TextView) root.findViewById(R.id.offline_status);
        pbProgress = (ProgressBar) root.findViewById(R.id.offline_progress);
        btPause = (Button) root.findViewById(R.id.offline_pause);
        lvOffline = (ListView) root.findViewById(R.id.offline_list);
        lvOffline.setOnItemClickListener(this);
        btPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.dlg_offline_pause_title));
                args.putString("message", getResources().getString(R.string.dlg_offline_pause));
                args.putString("positive", getResources().getString(R.string.bt_ok));
                args.putString("negative", getResources().getString(R.string.bt_cancel));
                host.openDialogFragment(args, getResources().getString(R.string.offline_pause_dialog_tag));
            }
        });

        // An empty language still passes the null check in finishUpdate; only a missing country
        // stops it.
        lang = PreferenceManager.getDefaultSharedPreferences(mainActivity).getString("lang", "");
        HashMap<String, String> hmCountry = common.getCurrentCountryInfo();
        // Null when there is no current country, which leaves the list without an adapter.
        country = hmCountry != null ? hmCountry.get("country_cd") : null;
        mainActivity.setToolBarTitle(common.getStringByKey("offline_maps"), getResources().getString(R.string.fr_offline_tag));
        // Must come after lang and country are set, or finishUpdate returns without loading
        // anything.
        finishUpdate();
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        // position indexes offlineInfos directly, which holds because the adapter rows are built
        // from it in the same order.
        nameSelected = offlineInfos.get(position).get("name");
        Log.d(logTag, String.format("onItemClick selectedIndex=%d nameSelected=%s", selectedIndex, nameSelected));
        Bundle args = new Bundle();
        args.putString("title", nameSelected);
        // An area without a modified value shows the time for 0, the start of the epoch.
        args.putString("message", offlineStore.formatTime(Long.parseLong(offlineInfos.get(position).containsKey("modified") ? offlineInfos.get(position).get("modified") : "0"), true));
        args.putString("positive", getResources().getString(R.string.bt_update));
        args.putString("negative", getResources().getString(R.string.bt_delete));
        args.putString("neutral", getResources().getString(R.string.bt_cancel));
        host.openDialogFragment(args, getResources().getString(R.string.offline_list_dialog));
    }

    /** Reloads the saved areas and shows the list and the status again. */
    public void finishUpdate() {
        Log.d(logTag, "finishUpdate");
        // Also guards calls that arrive before onCreateView has read the language and country.
        if (lang == null || country == null) {
            return;
        }
        offlineInfos = offlineStore.getOfflineInfos(lang, country);
        CommonListAdapter adapter = new CommonListAdapter(mainActivity);
        for (HashMap<String, String> info : offlineInfos) {
            HashMap<String, String> row = new HashMap<>();
            row.put("type", "disclosure");
            row.put("label", info.get("name"));
            row.put("summary", offlineStore.formatTime(Long.parseLong(info.containsKey("modified") ? info.get("modified") : "0"), true));
            row.put("class", "");
            adapter.addItem(row);
        }
        // The view fields stay null until onCreateView runs, so each refresh checks them.
        if (lvOffline != null) {
            lvOffline.setAdapter(adapter);
        }
        // The list was just rebuilt, so an old index could point at another area; clearing keeps
        // it from being reused.
        clearSelection();
        refreshDownloadButtons();
        refreshProgress();
        refreshStatus();
    }

    public void clearSelection() {
        selectedIndex = -1;
    }

    public void showStoreBusy() {
        mainActivity.toast(getResources().getString(R.string.mes_offline_busy));
    }

    public void showNoChange() {
        mainActivity.toast(getResources().getString(R.string.mes_offline_no_change));
    }

    /** The pause confirm's positive button. */
    public void onPauseConfirmed() {
        // Only forwards to the host, which performs the pause.
        host.pauseDownloadOfflineTiles();
    }

    public void refreshDownloadButtons() {
        if (btPause != null) {
            // Enabled only while a download runs and is not already paused.
            btPause.setEnabled(offlineStore.getDownloadState() == 21 && !offlineStore.isPaused());
        }
    }

    public void refreshProgress() {
        if (pbProgress != null) {
            pbProgress.setProgress(offlineStore.getProgress());
        }
    }

    public void refreshStatus() {
        if (tvStatus == null) {
            return;
        }
        // A pause takes priority over the running state, so a paused download shows the pause
        // message even while its state is still 21.
        if (offlineStore.isPaused()) {
            tvStatus.setText(getResources().getString(R.string.dlg_offline_pause));
        } else if (offlineStore.getDownloadState() == 21) {
            tvStatus.setText(getResources().getString(R.string.mes_loading));
        } else {
            tvStatus.setText("");
        }
    }
}
