/*
 * Shows a dialog where the user picks a route sort order and which transport types to exclude,
 * then reports the choice to the host activity. onAttach must run first to set up the country
 * settings helper and the listener; then onCreateDialog inflates the layout and initViews fills it
 * from shared preferences. The country function flag picks one of two services, which decides the
 * sort keys, the visible checkboxes and the preference key suffix. Done encodes the selection and
 * passes it to the listener, while Cancel discards it.
 */
package jp.jalvedor.android.route;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class RouteOptionFragment extends DialogFragment {
    static final String TAG = "RouteOptionFragment";

    private MainActivity aParent;
    private CommonSurface common;
    public View root;

    /**
     * Host activity callback set in onAttach; it receives the sort key and option string on Done.
     */
    private SetRouteOptionListener mSetRouteOptionListener;

    private ScrollView scvRouteOption;

    private Spinner spRouteSort;
    /**
     * Sort keys parallel to the spinner labels in aaRouteSortValues: index i in each refers to the
     * same choice, which saveRouteOption relies on.
     */
    private ArrayList<String> alRouteSortKeys;
    private ArrayAdapter<String> aaRouteSortValues;

    private CheckBox cbRouteOptionExPlane;
    private CheckBox cbRouteOptionExHighSpeed;
    private CheckBox cbRouteOptionExExpress;
    private CheckBox cbRouteOptionExHighway;
    private CheckBox cbRouteOptionExBus;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");

        AlertDialog.Builder routeOptionBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater routeOptionFactory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog hosts the view; root must be set before
        // initViews reads child views from it.
        root = routeOptionFactory.inflate(R.layout.fr_route_option, null);
        routeOptionBuilder.setView(root);
        routeOptionBuilder.setTitle(R.string.route_option);

        String sBtCancel = getResources().getString(R.string.bt_cancel);
        String sBtDone = getResources().getString(R.string.bt_done);

        // The empty listener means Cancel just closes the dialog and nothing is reported.
        routeOptionBuilder.setNegativeButton(sBtCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        routeOptionBuilder.setPositiveButton(sBtDone, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveRouteOption();
            }
        });

        // Runs only after root is inflated, since every widget is looked up from it.
        initViews();

        return routeOptionBuilder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This cast runs before the listener check, so a context that is not a MainActivity fails
        // here with ClassCastException before the message below.
        aParent = (MainActivity) context;
        common = new CommonSurface(context);


        if (context instanceof SetRouteOptionListener) {
            mSetRouteOptionListener = (SetRouteOptionListener) context;
        } else {
            throw new ClassCastException("context が SetRouteOptionListener を実装していません.");
        }
    }

    private void initViews() {
        Log.d(TAG, "initViews");
        String sSearchService;

        String sRouteSort;
        String sRouteOption;

        // Fallback sort key when nothing is stored yet for the chosen service; in both branches it
        // is the first key of that service's list.
        String sSortDefault;

        if (common.getCountryFunction("ex_service_ekispert") != true) {
            sSearchService = "GPLACES";
            sSortDefault = "best";
        } else {
            sSearchService = "EKISPERT";
            sSortDefault = "time";
        }

        scvRouteOption = (ScrollView) root.findViewById(R.id.route_option_outer);
        spRouteSort = (Spinner) root.findViewById(R.id.route_sort);
        cbRouteOptionExPlane = (CheckBox) root.findViewById(R.id.route_option_ex_plane);
        cbRouteOptionExHighSpeed = (CheckBox) root.findViewById(R.id.route_option_ex_high_speed);
        cbRouteOptionExExpress = (CheckBox) root.findViewById(R.id.route_option_ex_express);
        cbRouteOptionExHighway = (CheckBox) root.findViewById(R.id.route_option_ex_highway);
        cbRouteOptionExBus = (CheckBox) root.findViewById(R.id.route_option_ex_bus);

        // Only checkboxes the active service supports stay visible: one branch hides bus, the
        // other hides the remaining four.
        if (common.getCountryFunction("ex_service_ekispert") == true) {
            cbRouteOptionExBus.setVisibility(View.GONE);
        } else {
            cbRouteOptionExPlane.setVisibility(View.GONE);
            cbRouteOptionExHighSpeed.setVisibility(View.GONE);
            cbRouteOptionExExpress.setVisibility(View.GONE);
            cbRouteOptionExHighway.setVisibility(View.GONE);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);

        // Preferences are stored per service as ROUTE_SORT_ or ROUTE_OPTION_ followed by the
        // service suffix, so each service keeps its own choices. The option string defaults to
        // empty, leaving every box unchecked.
        sRouteSort = sp.getString("ROUTE_SORT_" + sSearchService, sSortDefault);
        sRouteOption = sp.getString("ROUTE_OPTION_" + sSearchService, "");

        Log.d(TAG, String.format("initViews load preferences ROUTE_SORT_%s=%s ROUTE_OPTION_%s=%s",
                sSearchService, sRouteSort, sSearchService, sRouteOption));

        int iSel = 0;

        alRouteSortKeys = new ArrayList<String>();
        aaRouteSortValues = new ArrayAdapter<String>(aParent, android.R.layout.simple_spinner_item);
        aaRouteSortValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (common.getCountryFunction("ex_service_ekispert") == true) {
            alRouteSortKeys.add("time");
            alRouteSortKeys.add("price");
            alRouteSortKeys.add("transfer");

            aaRouteSortValues.add(getResources().getString(R.string.route_sort_time));
            aaRouteSortValues.add(getResources().getString(R.string.route_sort_price));
            aaRouteSortValues.add(getResources().getString(R.string.route_sort_transfer));
        } else {
            alRouteSortKeys.add("best");
            alRouteSortKeys.add("walking");
            alRouteSortKeys.add("transfer");

            aaRouteSortValues.add(getResources().getString(R.string.route_sort_best));
            aaRouteSortValues.add(getResources().getString(R.string.route_sort_walking));
            aaRouteSortValues.add(getResources().getString(R.string.route_sort_transfer));
        }
        // Finds the stored key's index; under the second service's keys a stored "price" selects
        // index 1, while an unknown key leaves iSel at 0.
        for (int iLp = 0; iLp < alRouteSortKeys.size(); iLp++) {
            if (sRouteSort.equals(alRouteSortKeys.get(iLp))) {
                iSel = iLp;
                break;
            }
        }

        spRouteSort.setAdapter(aaRouteSortValues);
        spRouteSort.setSelection(iSel);

        // Each option is a token ending in '#', so a substring test finds it; a stored
        // "ex_plane#ex_bus#" checks plane and bus.
        if (sRouteOption.contains("ex_plane#") == true) {
            cbRouteOptionExPlane.setChecked(true);
        }

        if (sRouteOption.contains("ex_high_speed#") == true) {
            cbRouteOptionExHighSpeed.setChecked(true);
        }

        if (sRouteOption.contains("ex_express#") == true) {
            cbRouteOptionExExpress.setChecked(true);
        }

        if (sRouteOption.contains("ex_highway#") == true) {
            cbRouteOptionExHighway.setChecked(true);
        }

        if (sRouteOption.contains("ex_bus#") == true) {
            cbRouteOptionExBus.setChecked(true);
        }

        // Posted to run after the pending layout pass, so the options open scrolled to the top.
        scvRouteOption.post(new Runnable() {
            @Override
            public void run() {
                scvRouteOption.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * Turns the widgets back into the stored format: the selected spinner index maps to a key
     * through alRouteSortKeys, and each checked box appends its token in fixed order. With plane
     * and bus checked the string is "ex_plane#ex_bus#"; with none checked it is empty.
     */
    private void saveRouteOption() {
        String sRouteSort;
        String sRouteOption = "";

        int iSel = spRouteSort.getSelectedItemPosition();

        sRouteSort = alRouteSortKeys.get(iSel);

        if (cbRouteOptionExPlane.isChecked() == true) {
            sRouteOption += "ex_plane#";
        }

        if (cbRouteOptionExHighSpeed.isChecked() == true) {
            sRouteOption += "ex_high_speed#";
        }

        if (cbRouteOptionExExpress.isChecked() == true) {
            sRouteOption += "ex_express#";
        }

        if (cbRouteOptionExHighway.isChecked() == true) {
            sRouteOption += "ex_highway#";
        }

        if (cbRouteOptionExBus.isChecked() == true) {
            sRouteOption += "ex_bus#";
        }

        Log.d(TAG, String.format("saveRouteOption sRouteSort=%s sRouteOption=%s",
                sRouteSort, sRouteOption));

        // This fragment writes nothing to preferences itself; the values go only to the listener.
        mSetRouteOptionListener.setRouteOption(sRouteSort, sRouteOption);
    }

// activityへの通知
    public interface SetRouteOptionListener {
        /**
         * sRouteSort is one of the spinner keys and sRouteOption the '#'-terminated token string
         * built in saveRouteOption.
         */
        public void setRouteOption(String sRouteSort, String sRouteOption);
    }
}
