/*
 * Shows a weather forecast panel inside MainActivity. It asks the host activity for data by
 * longitude and latitude, takes back a list of string maps, and writes a current reading, up to
 * eight hourly slots and up to eight daily slots into views whose id names it builds at run time.
 * The host must implement both listener interfaces. It starts a load through loadWeatherInfo and
 * later hands back either the list through setWeatherInfo or a failure through
 * loadWeatherInfoFailure. On failure a retry view is added to the outer frame, and the next load
 * or redraw removes it. The fragment is retained, so the last list survives a configuration change
 * and onResume redraws it on the new views.
 */
package jp.jalvedor.android.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MutableLinkMovementMethod;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class WeatherFragment extends Fragment {
    static final String TAG = "WeatherFragment";

    //project
    public MainActivity aParent;
    private CommonSurface common;
    private CommonAd commonAd;

    //interfase
    private LoadWeatherInfoByLocationListener mLoadWeatherInfoByLocationListener;
    /**
     * Both listeners point at the attached context. They are set in onAttach and used without null
     * checks, so they must not be called before the fragment is attached.
     */
    private OpenBottomSheetFirewallListener mOpenBottomSheetFirewallListener;
    //variable
    private View root;
    private TextView vWeather;
    private FrameLayout flWeatherOuter;

    private ImageButton btDispSurface;
    public Button btNotFoundRetry;
    public TextView tvMesNotFound;

    /**
     * Two entry animations are built once in initViews. They share one fade-in object and differ
     * only in where the slide starts.
     */
    private AnimationSet animWeatherIn;
    private AnimationSet animWeatherIn2;

    /**
     * The host implements this to fetch weather for a position; loadWeatherInfo always passes the
     * label weatherInfoByLocation as dataset.
     */
    public interface LoadWeatherInfoByLocationListener {
        public void loadWeatherInfoByLocation(double lon, double lat, String dataset);
    }

    /**
     * The host implements this to decide what happens to a tapped link; returning false makes the
     * fragment open the link in a browser itself.
     */
    public interface OpenBottomSheetFirewallListener {
        public boolean openBottomSheetFirewall(String flag, Uri uri);
    }


    //********************************************************************************
    //状態
    //********************************************************************************
    public ArrayList<HashMap<String, String>> weatherInfo = null;


    //********************************************************************************
    //OS標準処理
    //********************************************************************************
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // コンテキストはMainActivity
        aParent = (MainActivity) context;
        common = new CommonSurface(context);

        //リスナーチェック
        if (context instanceof LoadWeatherInfoByLocationListener) {
            mLoadWeatherInfoByLocationListener = (LoadWeatherInfoByLocationListener) context;
        } else {
            throw new ClassCastException(
                    "context が LoadWeatherInfoByLocationListener を実装していません.");
        }
        if (context instanceof OpenBottomSheetFirewallListener) {
            mOpenBottomSheetFirewallListener = (OpenBottomSheetFirewallListener) context;
        } else {
            throw new ClassCastException(
                    "context が OpenBottomSheetFirewallListener を実装していません.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The instance is kept across configuration changes, so weatherInfo survives while the
        // views are inflated again.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        //ViewInflate
        root = inflater.inflate(R.layout.fr_weather, container, false);
        // root is kept in a field because initViews and every display method search it for their
        // views.
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // This runs after root exists, so findViewById on it works here.
        initViews();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        // 引数にデータセットがあり天気情報が取得済みなら表示
        if (getArguments() != null && getArguments().containsKey("dataset") && weatherInfo != null) {
            // Redraws only when the arguments carry a dataset key and data has already arrived.
            // After a configuration change the retained list is drawn onto the newly inflated
            // views. A null list is skipped because dispWeather calls size on it.
            dispWeather();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        //Google Analytics
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Analytics runs only when the func_ga resource flag is true. Each start sends one
            // screen view under the class's simple name.
            App application = (App) getActivity().getApplication();
            Tracker mTracker = application.getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            //Adidを収集するなら true にする
            mTracker.enableAdvertisingIdCollection(true);

            //クラス名をスクリーン名としてトラッキング
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }


    //********************************************************************************
    //自作メソッド
    //********************************************************************************
    /*
     * View系処理
     */
    //ウィジェット等の初期化
    @SuppressLint({ "SimpleDateFormat", "CutPasteId" })
    private void initViews() {
        Log.d(TAG, String.format("initViews"));

        // The outer frame is where the retry view is added and removed.
        flWeatherOuter = (FrameLayout) root.findViewById(R.id.weather_outer);

        //天気オブジェクトを表示用のアニメションを作っておく
        Animation aAnim;
        // Fades from fully transparent to opaque over 500 ms.
        aAnim = new AlphaAnimation(0.0f, 1.0f);
        aAnim.setDuration(500);

        Animation aytAnim;
        // Slides in from 100 pixels below to its resting place; Animation.ABSOLUTE means the
        // offsets are pixels, not fractions of the view size.
        aytAnim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 100f, Animation.ABSOLUTE, 0f);
        aytAnim.setDuration(500);
        // false lets each child keep its own interpolator instead of sharing one from the set.
        animWeatherIn = new AnimationSet(false);
        animWeatherIn.addAnimation(aAnim);
        animWeatherIn.addAnimation(aytAnim);

        Animation aytAnim2;
        // Same fade, but sliding from 200 pixels above; the same alpha animation object is added
        // to both sets.
        aytAnim2 = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -200f, Animation.ABSOLUTE, 0f);
        aytAnim2.setDuration(500);
        animWeatherIn2 = new AnimationSet(false);
        animWeatherIn2.addAnimation(aAnim);
        animWeatherIn2.addAnimation(aytAnim2);
    }

    public void loadWeatherInfo() {
        Log.d(TAG, String.format("loadWeatherInfo"));

        //まずNotFoundの場合に表示するリトライ用のViewを削除
        try {
            // Removing any retry view left by an earlier failure keeps the frame from stacking one
            // per attempt. Errors here are ignored.
            View removeVw = (View)flWeatherOuter.findViewById(R.id.not_found_retry);
            if (removeVw != null) {
                flWeatherOuter.removeView(removeVw);
            }
        } catch (Exception e) {
        }

        //緯度・経度から取得
        double lng = Double.parseDouble(getArguments().get("lon").toString());
        // lon and lat are read through toString and parseDouble, so they may be stored as numbers
        // or strings. A missing key fails with NullPointerException, and a non-numeric value fails
        // with NumberFormatException.
        double lat = Double.parseDouble(getArguments().get("lat").toString());
        // No result is returned here; setWeatherInfo and loadWeatherInfoFailure are the public
        // entry points for the outcome.
        mLoadWeatherInfoByLocationListener.loadWeatherInfoByLocation(lng, lat, "weatherInfoByLocation");
    }

    public void loadWeatherInfoFailure(String dataset) {
        Log.d(TAG, String.format("loadWeatherInfoFailure dataset=%s", dataset));

        //失敗時のリトライ用Viewを表示
        try {
            // Inflated with no parent and then added to the frame. Its root must carry the
            // not_found_retry id so that loadWeatherInfo and dispWeather can find and remove it.
            View vw = (View) getActivity().getLayoutInflater().inflate(R.layout.not_found_retry, null);
            flWeatherOuter.addView(vw);

            tvMesNotFound = (TextView)flWeatherOuter.findViewById(R.id.mes_failure);
            btNotFoundRetry = (Button)flWeatherOuter.findViewById(R.id.bt_failure_retry);
            // Retry simply starts a new load, which first removes this view.
            btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadWeatherInfo();
                }
            });
        } catch (Exception e) {
            // Any error while showing the retry view, such as having no activity, is only logged.
            Log.d(TAG, String.format("loadWeatherInfoFailure cannot display not_found retry"));
        }
    }

    public void setWeatherInfo(ArrayList<HashMap<String, String>> aInfo, String dataset) {
        Log.d(TAG, String.format("setWeatherInfo dataset=%s", dataset));

        // Stored so onResume can redraw it later; a null list here makes dispWeather throw.
        weatherInfo = aInfo;

        //受け取った情報で表示を更新
        dispWeather();
    }

    public void dispWeather() {
        Log.d(TAG, String.format("dispWeather"));

        //まずNotFoundの場合に表示するリトライ用のViewを削除
        try {
            View removeVw = (View)flWeatherOuter.findViewById(R.id.not_found_retry);
            if (removeVw != null) {
                flWeatherOuter.removeView(removeVw);
            }
        } catch (Exception e) {
        }

        String strPackage = getActivity().getPackageName();
        Resources resources = getResources();
        DateFormat df = DateFormat.getInstance();
        // sdfKey has no time zone set, so days are compared in the device's default zone. The
        // header day formatter and the hour formatter get the forecast's zone below; the weekday
        // formatter does not.
        SimpleDateFormat sdfKey = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfHeaderDate = new SimpleDateFormat("d");
        SimpleDateFormat sdfDate = new SimpleDateFormat("E");
        SimpleDateFormat sdfTime = new SimpleDateFormat("H");

        Log.d(TAG, String.format("dispWeather weatherInfo size=%d", weatherInfo.size()));
        // An empty list skips all filling, but the three panels are still made visible below.
        if (weatherInfo.size() > 0) {
            //まず各表示オブジェクトにデータを設定
            TimeZone tz = TimeZone.getTimeZone(weatherInfo.get(0).get("timezone"));
            // The zone comes from the first entry only and applies to every row.
            sdfHeaderDate.setTimeZone(tz);
            sdfTime.setTimeZone(tz);

            // 取得タイムゾーン
            Log.d(TAG, String.format("dispWeather timezone=%s", weatherInfo.get(0).get("timezone")));

            // The unit preference defaults to F; any other stored value leaves the temperatures in
            // Celsius.
            String strUnitTemp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("unit_temp", "F");
            Log.d(TAG, String.format("dispWeather unit_temp=%s", strUnitTemp));

            // dCnt and tCnt count accepted daily and hourly rows and become the 1-based suffix of
            // view ids, so the layout must define ids 1 to 8 for each slot group.
            int dCnt = 0;
            int tCnt = 0;
            for (int i = 0; i < weatherInfo.size(); i++) {
                Log.d(TAG, String.format("dispWeather i=%d,type=%s", i, weatherInfo.get(i).get("type")));
                if (weatherInfo.get(i).get("type").equals("d")) {
                    // dt is in seconds since the epoch and is multiplied by 1000 for Date.
                    // Formatting it as yyyyMMdd and parsing that as a number makes later calendar
                    // days give larger numbers, so today passes the test and past days do not.
                    Long dt = Long.parseLong(sdfKey.format(new Date(Long.parseLong(weatherInfo.get(i).get("dt")) * 1000)));
                    Long dtNow = Long.parseLong(sdfKey.format(new Date()));
                    Log.d(TAG, String.format("dispWeather dt=%d, dt_now=%d", dt, dtNow));

                    if (dt >= dtNow) {
                        dCnt = dCnt + 1;
                        // Rows past the eighth still raise dCnt but are not shown.
                        if (dCnt <= 8) {
                            Date date = new Date(Long.parseLong(weatherInfo.get(i).get("dt")) * 1000);
                            String s = String.format("%s%n%s", sdfHeaderDate.format(date), sdfDate.format(date));
                            String id = "weather_d_date_" + Integer.toString(dCnt);
                            // getIdentifier resolves the id by name. An id name missing from the
                            // layout gives 0, findViewById then returns null, and setText throws.
                            TextView tv = (TextView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                            tv.setText(s);

                            Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));

                            // Icons map to drawables named weather_ followed by the icon code.
                            s = "weather_" + weatherInfo.get(i).get("weather_icon");
                            Bitmap bmpImg = BitmapFactory.decodeResource(resources, resources.getIdentifier(s, "drawable", strPackage));
                            id = "weather_d_icon_" + Integer.toString(dCnt);
                            ImageView iv = (ImageView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                            iv.setImageBitmap(bmpImg);

                            Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));

                            // Shows the maximum above the minimum, each converted from Kelvin and
                            // given a degree sign, on separate lines.
                            s = Integer.toString(convTemperatureVal(Integer.parseInt(weatherInfo.get(i).get("temp_max")), strUnitTemp)) + "°";
                            s += "\n" + Integer.toString(convTemperatureVal(Integer.parseInt(weatherInfo.get(i).get("temp_min")), strUnitTemp)) + "°";
                            id = "weather_d_temp_" + Integer.toString(dCnt);
                            tv = (TextView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                            tv.setText(s);

                            Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));
                        }
                    }
                } else if (weatherInfo.get(i).get("type").equals("h") && new Date((Long.parseLong(weatherInfo.get(i).get("dt")) + 10800L) * 1000).compareTo(new Date()) >= 0) {
                    // An hourly row counts if its time plus 10800 seconds (three hours) is not yet
                    // past, so a slot that started less than three hours ago is still shown.
                    tCnt = tCnt + 1;
                    // The first counted hourly row also fills the current panel, using its
                    // temp_min as the current temperature.
                    if (tCnt == 1) {
                        String s = "weather_" + weatherInfo.get(i).get("weather_icon");
                        Bitmap bmpImg = BitmapFactory.decodeResource(resources, resources.getIdentifier(s, "drawable", strPackage));
                        String id = "weather_t_icon";
                        ImageView iv = (ImageView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                        iv.setImageBitmap(bmpImg);

                        Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));

                        s = Integer.toString(convTemperatureVal(Integer.parseInt(weatherInfo.get(i).get("temp_min")), strUnitTemp));
                        id = "weather_t_temp";
                        TextView tv = (TextView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                        tv.setText(s);

                        Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));

                        // The unit label shows the stored preference text after a degree sign.
                        s = "°" + strUnitTemp;
                        id = "weather_t_unit_temp";
                        tv = (TextView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                        tv.setText(s);

                        Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));
                    }

                    // Only the first eight counted hourly rows fill slots; later rows still raise
                    // tCnt.
                    if (tCnt <= 8) {
                        String s = sdfTime.format(new Date(Long.parseLong(weatherInfo.get(i).get("dt")) * 1000));
                        String id = "weather_h_time_" + Integer.toString(tCnt);
                        TextView tv = (TextView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                        tv.setText(s);

                        Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));

                        s = "weather_" + weatherInfo.get(i).get("weather_icon");
                        Bitmap bmpImg = BitmapFactory.decodeResource(resources, resources.getIdentifier(s, "drawable", strPackage));
                        id = "weather_h_icon_" + Integer.toString(tCnt);
                        ImageView iv = (ImageView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                        iv.setImageBitmap(bmpImg);

                        Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));

                        // rains is shown as stored; only the first slot gets the mm unit on a
                        // second line.
                        s = weatherInfo.get(i).get("rains");
                        if (tCnt == 1) {
                            s += "\nmm";
                        }
                        id = "weather_h_clouds_" + Integer.toString(tCnt);
                        tv = (TextView) root.findViewById(resources.getIdentifier(id, "id", strPackage));
                        tv.setText(s);

                        Log.d(TAG, String.format("dispWeather i=%d, id=%s, s=%s", i, id, s));
                    }
                }
            }
        }

        View v;

        //天気オブジェクトを表示
        v = root.findViewById(resources.getIdentifier("weather_t", "id", strPackage));
        // All three panels are shown even when nothing was filled.
        v.setVisibility(View.VISIBLE);
        v = root.findViewById(resources.getIdentifier("weather_h", "id", strPackage));
        v.setVisibility(View.VISIBLE);
        v = root.findViewById(resources.getIdentifier("weather_d", "id", strPackage));
        v.setVisibility(View.VISIBLE);

        //天気の引用サイトへのリンクを設定
        String url = "<a href=\"" + getResources().getString(R.string.weather_site_url)
                + "\">" + getResources().getString(R.string.weather_site_name) + "</a>";
        // The credit link is built as an HTML anchor from string resources and parsed with
        // Html.fromHtml.
        TextView tv = (TextView) root.findViewById(resources.getIdentifier("weather_site_name", "id", strPackage));
        tv.setText(Html.fromHtml(url)); // HTML文字列をHTML解釈してセット

        //MutableLinkMovementMethodを使って自分好みの処理に変える
        MutableLinkMovementMethod o = new MutableLinkMovementMethod();
        // Taps go to the host first. Only when it returns false does the fragment start an
        // ACTION_VIEW intent for the link.
        o.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView textView, Uri url) {
                // 動作をオーバーライドするポイント
                if (!mOpenBottomSheetFirewallListener.openBottomSheetFirewall("weather", url)) {
                    // URLをデフォルトのブラウザで開く
                    Intent act = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(act);
                }
            }
        });
        // Without a movement method, the link in the text would not respond to taps.
        tv.setMovementMethod(o);
        tv.setLinkTextColor(ContextCompat.getColor(aParent, R.color.link_text));
    }

    /*
     * 情報系処理
     */
    //温度変換（ケルビンで来るので摂氏に変換し、Fなら華氏に変換）
    public static int convTemperatureVal(int valTemperature, String strUnitTemp) {
        // Input is Kelvin. The Celsius value is truncated toward zero, and for F it is converted
        // with integer math: 300 K gives 26.85, so 26 °C, then 26*9/5 = 46 and 46 + 32 = 78 °F.
        double valC = valTemperature - 273.15;
        int val = (int) valC;

        // Only the exact text F converts to Fahrenheit; a null unit throws NullPointerException.
        if (strUnitTemp.equals("F")) {
            val = val * 9 / 5;
            val = val + 32;
        }
        return val;
    }
}
