/*
 * Shows a dialog where the user picks a route search mode (departure, arrival, first train or last
 * train), a date from a nine-day window that starts at yesterday, and a time on a 24-hour picker.
 * onCreateDialog inflates the layout and calls initViews. initViews restores ROUTE_TYPE,
 * ROUTE_DATE and ROUTE_TIME from the default shared preferences and fills the tabs, the date
 * spinner and the time picker from them. Pressing Done calls saveRouteTime, which passes the
 * selected tab tag, a yyyyMMdd date key and an HHmm time string to the host activity through
 * SetRouteTimeListener.
 */
package jp.jalvedor.android.route;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.jalvedor.android.common.ImageViewHighlighter;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class RouteTimeFragment extends DialogFragment {
	static final String TAG = "RouteTimeFragment";
	public View root;
	
	private MainActivity aParent;
	   
	private TabLayout tlRouteType;
	private ScrollView scvRouteTime;
	private TimePicker tpRouteTime;
	private ImageButton imbRouteTimeNow;
	
	private Spinner spRouteDate;
	/**
	 * Runs parallel to aaRouteDateValues: index i holds the yyyyMMdd key for the label at spinner
	 * position i, and saveRouteTime looks the key up by the spinner's selected position.
	 */
	private ArrayList<String> alRouteDateKeys;
	private ArrayAdapter<String> aaRouteDateValues;
	
	private SetRouteTimeListener mSetRouteTimeListener;
	/**
	 * The host activity must implement this; it receives the mode tag, the yyyyMMdd date and the
	 * HHmm time.
	 */
	public interface SetRouteTimeListener {
		void setRouteTime(String sRouteType, String sRouteDate,  String sRouteTime);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Every findViewById in initViews goes through root, so it must be inflated first; the
		// parent is null because the AlertDialog supplies the container.
		root = inflater.inflate(R.layout.fr_route_time, null);

		builder.setView(root);
		
		final String sCancel = getResources().getString(R.string.bt_cancel);
		final String sDone = getResources().getString(R.string.bt_done);
		
		// Cancel only dismisses the dialog, so the listener is not called and no choice is passed
		// on.
		builder.setNegativeButton(sCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.setPositiveButton(sDone, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveRouteTime();
			}
		});
		
		initViews();
		
		return builder.create();
	}
	
	/**
	 * コンストラクタ
	 */
	public RouteTimeFragment() {	
		super();
	}

	/** Called when a fragment is first attached to its context. */
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    
		// The cast runs before the listener check, so a host that is not a MainActivity throws
		// here.
		aParent = (MainActivity) context;
		
		// 親画面に interface が実装されているか
		if(context instanceof SetRouteTimeListener) {
			mSetRouteTimeListener = (SetRouteTimeListener)context;
		} else {
			throw new ClassCastException("context が SetRouteTimeListener を実装していません.");
		}
	}
	
	private void initViews() {
		Log.d(TAG, "initViews");
		
		tlRouteType = (TabLayout) root.findViewById(R.id.route_time_tab);
		scvRouteTime = (ScrollView) root.findViewById(R.id.route_time_outer);
		tpRouteTime = (TimePicker) root.findViewById(R.id.route_time_time);
		imbRouteTimeNow = (ImageButton) root.findViewById(R.id.route_time_now);
		spRouteDate = (Spinner) root.findViewById(R.id.route_time_date);
		
		// 設定を取得
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(aParent);
		// If nothing is stored, the mode falls back to "departure", and the empty date and time
		// strings fail to parse, which makes initRouteDate and initRouteTime use today and the
		// current time.
		String sRouteType = settings.getString("ROUTE_TYPE", "departure");
		String sRouteDate = settings.getString("ROUTE_DATE", "");
		String sRouteTime = settings.getString("ROUTE_TIME", "");
		Log.d(TAG, String.format("initViews load preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s", sRouteType, sRouteDate, sRouteTime));
		
		// 経路時間 タブ
		tlRouteType.addTab(tlRouteType.newTab().setTag("departure").setText(R.string.route_time_dep));
		tlRouteType.addTab(tlRouteType.newTab().setTag("arrival").setText(R.string.route_time_arv));
		tlRouteType.addTab(tlRouteType.newTab().setTag("firstTrain").setText(R.string.route_time_first));
		tlRouteType.addTab(tlRouteType.newTab().setTag("lastTrain").setText(R.string.route_time_last));

		// Selects the tab whose tag matches the stored mode and calls toggleRouteTimeDisplay
		// directly, because the selection listener is only added afterwards; if no tag matches, no
		// toggle runs and the picker keeps its layout state.
		for(int iIndex = 0; iIndex < tlRouteType.getTabCount(); iIndex++) {	    		
			if(sRouteType.equals(tlRouteType.getTabAt(iIndex).getTag().toString())) {
				tlRouteType.getTabAt(iIndex).select();
				toggleRouteTimeDisplay(tlRouteType.getTabAt(iIndex));
				Log.d(TAG, String.format("initViews default tab[%d]=%s", iIndex, sRouteType));
				break;
			}
		}
		
		// タブを選択した時
		tlRouteType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {    			
			public void onTabSelected(TabLayout.Tab tab) {
	    		toggleRouteTimeDisplay(tab);
	    	}
			public void onTabUnselected(TabLayout.Tab tab) {}
			public void onTabReselected(TabLayout.Tab tab) {}
		});
		
		// 24時間表記
		tpRouteTime.setIs24HourView(true);
		
		// 経路日付を設定
		initRouteDate(sRouteDate);
		
		// 経路時間を設定
		initRouteTime(sRouteTime);
		
		// 現在
		imbRouteTimeNow.setOnTouchListener(new ImageViewHighlighter());
		imbRouteTimeNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, String.format("imbRouteTimeNow onClick"));
				
				// Empty strings make both parses fail, so the spinner returns to today (position
				// 1) and the picker shows the current time.
				initRouteDate("");
				initRouteTime("");
			}
		});    		
	}
	
	/**
	 * Rebuilds the spinner with a new adapter on each call, so the Now button does not add entries
	 * twice; a date that fails to parse becomes today.
	 */
	private void initRouteDate(String sRouteDate) {
		Date selectedDate = null;
		Date today = new Date();
		SimpleDateFormat sdfKey = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			selectedDate = sdf.parse(sRouteDate);
		} catch (ParseException e) {
			selectedDate = today;
		}

		alRouteDateKeys = new ArrayList<String>();
		aaRouteDateValues = new ArrayAdapter<String>(aParent,
					android.R.layout.simple_spinner_item);
		aaRouteDateValues.setDropDownViewResource
					(android.R.layout.simple_spinner_dropdown_item);
		spRouteDate.setAdapter(aaRouteDateValues);
		Calendar cldr = Calendar.getInstance();
		// Starting one day back puts yesterday at index 0, today at 1 and tomorrow at 2; the
		// labels below use i-1 as the day offset, and the last entry (i=8) is seven days ahead.
		cldr.add(Calendar.DATE, -1);
		// Stays at 1 (today) when the stored date lies outside the nine-day window, for example a
		// key from two weeks ago.
		int indexDefault = 1;
		for(int i = 0; i < 9; i++) {
			Date date = cldr.getTime();
			long lDateTime =  date.getTime();
			String sRouteDateKey = sdfKey.format(date);
			String sRouteDateValue;
			
			if((i-1) ==-1) {
				sRouteDateValue = getResources().getString(R.string.yesterday);
			} else if((i-1) == 0) {
				sRouteDateValue = getResources().getString(R.string.today);
			} else if((i-1) == 1) {
				sRouteDateValue = getResources().getString(R.string.tomorrow);
			} else {
				// Offsets of two days or more are labelled with an abbreviated weekday and the
				// full date, including the year.
				sRouteDateValue = DateUtils.formatDateTime(aParent
						, lDateTime, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY);
			}
			
			alRouteDateKeys.add(sRouteDateKey);
			aaRouteDateValues.add(sRouteDateValue);
			
			Log.d(TAG, String.format("initRouteDate add route date[%d] (%s,%s)", i, sRouteDateKey, sRouteDateValue));
		    
			// 選択した日付を確認
			String sDate = sdfKey.format(selectedDate);
			if(sDate.equals(sRouteDateKey)) {
				Log.d(TAG, String.format("initRouteDate route date default position=%d", i));
				indexDefault = i;
			}			
		    cldr.add(Calendar.DATE, 1);
		}
		
		spRouteDate.setAdapter(aaRouteDateValues);
		spRouteDate.setSelection(indexDefault);
	}
	
	/**
	 * Parses an HHmm string, for example "0930" gives hour 9 and minute 30; if parsing fails, the
	 * current time is used. Both paths then read the hour and minute back by formatting with HH
	 * and mm.
	 */
	private void initRouteTime(String sRouteTime) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		try {
			date = sdf.parse(sRouteTime);
		} catch (ParseException e) {
			date = new Date();
		}		
		SimpleDateFormat sdfH = new SimpleDateFormat("HH");
		SimpleDateFormat sdfM = new SimpleDateFormat("mm");
		int hrs = Integer.parseInt(sdfH.format(date));
		int min = Integer.parseInt(sdfM.format(date));

		Log.d(TAG, String.format("initRouteTime sRouteTime=%s hour=%s minute=%s", sRouteTime, hrs, min));
		
		tpRouteTime.setCurrentHour(hrs);
		tpRouteTime.setCurrentMinute(min);
	}
	
	/**
	 * Only departure and arrival enable the time picker. For first and last train the picker is
	 * disabled and faded to 0.2 alpha, but saveRouteTime still sends its value.
	 */
	private void toggleRouteTimeDisplay(TabLayout.Tab tab) {
		String sTabTag = tab.getTag().toString();
		Log.d(TAG, String.format("toggleRouteTimeDisplay tag=%s", sTabTag));
		if(sTabTag.equals("departure") || sTabTag.equals("arrival")) {
			tpRouteTime.setEnabled(true);
			tpRouteTime.setAlpha(1.0f);
		} else {
			tpRouteTime.setEnabled(false);
			tpRouteTime.setAlpha(0.2f);
		}
		
		// The scroll is posted so it runs after the layout change; the ScrollView then returns to
		// the top.
		scvRouteTime.post(new Runnable() {
			@Override
			public void run() {
				scvRouteTime.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}
	
	/**
	 * Writes nothing to preferences itself; it only hands the three values to the listener.
	 */
	private void saveRouteTime() {
		int indexTab = tlRouteType.getSelectedTabPosition();
		String sRouteType = (tlRouteType.getTabAt(indexTab).getTag().toString());

		int selectedPosition = spRouteDate.getSelectedItemPosition();
		String sRouteDate = alRouteDateKeys.get(selectedPosition);

		int hour = tpRouteTime.getCurrentHour();
		int min = tpRouteTime.getCurrentMinute();
		// Zero-padded to the HHmm form that initRouteTime parses, so 7:05 becomes "0705".
		String sRouteTime = String.format("%02d%02d", hour,min);
		
		Log.d(TAG, String.format("saveRouteTime sRouteType=%s sRouteDate=%s sRouteTime=%s", sRouteType, sRouteDate, sRouteTime));
		
		mSetRouteTimeListener.setRouteTime(sRouteType, sRouteDate, sRouteTime);
	}
}
