package jp.jalvedor.android.common

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.widget.AdapterView
import android.widget.Button
import androidx.fragment.app.X_2
import callbacks.BillingSetupListener
import callbacks.CallbackOpenListener
import callbacks.LocationUpdateCallback
import cards.CardCancelListener
import cards.CardChangeListener
import cards.CardCloseListener
import cards.CardConfirmListener
import cards.CardDeleteListener
import cards.CardDismissListener
import cards.CardLoadListener
import cards.CardOpenListener
import cards.CardRefreshListener
import cards.CardSaveListener
import cards.CardSelectListener
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import dialogs.DialogCancelListener
import dialogs.DialogChangeListener
import dialogs.DialogCloseListener
import dialogs.DialogConfirmListener
import dialogs.DialogDeleteListener
import dialogs.DialogDismissListener
import dialogs.DialogLoadListener
import dialogs.DialogOpenListener
import dialogs.DialogRefreshListener
import dialogs.DialogSaveListener
import dialogs.DialogScrollListener
import dialogs.DialogSearchListener
import dialogs.DialogSelectListener
import dialogs.DialogShareListener
import dialogs.DialogUpdateListener
import forms.FormCancelListener
import forms.FormChangeListener
import forms.FormCloseListener
import forms.FormConfirmListener
import forms.FormDismissListener
import forms.FormLoadListener
import forms.FormOpenListener
import forms.FormRefreshListener
import forms.FormSaveListener
import forms.FormSelectListener
import fragments.FragmentAddListener
import fragments.FragmentBackListener
import fragments.FragmentCancelListener
import fragments.FragmentChangeListener
import fragments.FragmentCloseListener
import fragments.FragmentCollapseListener
import fragments.FragmentCompleteListener
import fragments.FragmentConfirmListener
import fragments.FragmentDeleteListener
import fragments.FragmentDismissListener
import fragments.FragmentErrorListener
import fragments.FragmentExpandListener
import fragments.FragmentFinishListener
import fragments.FragmentHideListener
import fragments.FragmentLoadListener
import fragments.FragmentOpenListener
import fragments.FragmentRefreshListener
import fragments.FragmentRemoveListener
import fragments.FragmentRetryListener
import fragments.FragmentSaveListener
import fragments.FragmentScrollListener
import fragments.FragmentSearchListener
import fragments.FragmentSelectListener
import fragments.FragmentShareListener
import fragments.FragmentShowListener
import fragments.FragmentStartListener
import fragments.FragmentStopListener
import fragments.FragmentSubmitListener
import fragments.FragmentToggleListener
import fragments.FragmentUpdateListener

import g.n_2
import host.HostChangeListener
import host.HostCloseListener
import host.HostOpenListener
import host.HostSelectListener
import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import lists.ListCancelListener
import lists.ListChangeListener
import lists.ListCloseListener
import lists.ListConfirmListener
import lists.ListOpenListener
import lists.ListSelectListener

import m.J0_2
import menus.MenuCloseListener
import menus.MenuOpenListener
import menus.MenuSelectListener
import pages.PageBackListener
import pages.PageCancelListener
import pages.PageChangeListener
import pages.PageCloseListener
import pages.PageCollapseListener
import pages.PageCompleteListener
import pages.PageConfirmListener
import pages.PageDeleteListener
import pages.PageDismissListener
import pages.PageErrorListener
import pages.PageExpandListener
import pages.PageFinishListener
import pages.PageHideListener
import pages.PageLoadListener
import pages.PageOpenListener
import pages.PageRefreshListener
import pages.PageRetryListener
import pages.PageSaveListener
import pages.PageScrollListener
import pages.PageSearchListener
import pages.PageSelectListener
import pages.PageShareListener
import pages.PageShowListener
import pages.PageStartListener
import pages.PageStopListener
import pages.PageSubmitListener
import pages.PageToggleListener
import pages.PageUpdateListener
import panels.PanelBackListener
import panels.PanelCancelListener
import panels.PanelChangeListener
import panels.PanelCloseListener
import panels.PanelCollapseListener
import panels.PanelConfirmListener
import panels.PanelDeleteListener
import panels.PanelDismissListener
import panels.PanelExpandListener
import panels.PanelFinishListener
import panels.PanelLoadListener
import panels.PanelOpenListener
import panels.PanelRefreshListener
import panels.PanelRetryListener
import panels.PanelSaveListener
import panels.PanelScrollListener
import panels.PanelSearchListener
import panels.PanelSelectListener
import panels.PanelShareListener
import panels.PanelSubmitListener
import panels.PanelToggleListener
import panels.PanelUpdateListener
import popups.PopupCloseListener
import popups.PopupOpenListener
import popups.PopupSelectListener
import prefs.AppPreferences
import push.TokenCompleteListener
import screens.ScreenAddListener
import screens.ScreenBackListener
import screens.ScreenCancelListener
import screens.ScreenChangeListener
import screens.ScreenCloseListener
import screens.ScreenCollapseListener
import screens.ScreenCompleteListener
import screens.ScreenConfirmListener
import screens.ScreenDeleteListener
import screens.ScreenDismissListener
import screens.ScreenEditListener
import screens.ScreenErrorListener
import screens.ScreenExpandListener
import screens.ScreenFinishListener
import screens.ScreenHideListener
import screens.ScreenLoadListener
import screens.ScreenOpenListener
import screens.ScreenRefreshListener
import screens.ScreenRemoveListener
import screens.ScreenResetListener
import screens.ScreenRetryListener
import screens.ScreenSaveListener
import screens.ScreenScrollListener
import screens.ScreenSearchListener
import screens.ScreenSelectListener
import screens.ScreenShareListener
import screens.ScreenShowListener
import screens.ScreenStartListener
import screens.ScreenStopListener
import screens.ScreenSubmitListener
import screens.ScreenToggleListener
import screens.ScreenUpdateListener
import settings.AppSettings
import sheets.SheetCancelListener
import sheets.SheetChangeListener
import sheets.SheetCloseListener
import sheets.SheetConfirmListener
import sheets.SheetDismissListener
import sheets.SheetOpenListener
import sheets.SheetRefreshListener
import sheets.SheetSelectListener
import tabs.TabCloseListener
import tabs.TabOpenListener
import tabs.TabSelectListener
import tiles.OfflineTileStore
import widgets.WidgetCancelListener
import widgets.WidgetChangeListener
import widgets.WidgetCloseListener
import widgets.WidgetConfirmListener
import widgets.WidgetOpenListener
import widgets.WidgetSelectListener

class MainActivity : n_2(), HostOpenListener, HostCloseListener, AdapterView.OnItemClickListener, J0_2,
    DialogOpenListener, DialogCloseListener, DialogSelectListener, DialogChangeListener, DialogConfirmListener,
    DialogCancelListener, DialogDismissListener, DialogRefreshListener, DialogLoadListener, DialogSaveListener,
    DialogDeleteListener, DialogUpdateListener, DialogSearchListener, DialogShareListener, DialogScrollListener,
    FormOpenListener, FormCloseListener, FormSelectListener, FormChangeListener, FormConfirmListener, FormCancelListener,
    SheetOpenListener, SheetCloseListener, SheetSelectListener, SheetChangeListener, SheetConfirmListener,
    SheetCancelListener, SheetDismissListener, SheetRefreshListener,
    WidgetOpenListener, WidgetCloseListener, WidgetSelectListener, WidgetChangeListener, WidgetConfirmListener,
    WidgetCancelListener,
    ListOpenListener, ListCloseListener, ListSelectListener, ListChangeListener, ListConfirmListener, ListCancelListener,
    PopupOpenListener, PopupCloseListener, PopupSelectListener,
    HostSelectListener, X_2, Serializable, HostChangeListener, PanelOpenListener,
    TabOpenListener, TabCloseListener, MenuOpenListener, MenuCloseListener, MenuSelectListener,
    PageOpenListener, PageCloseListener, PageSelectListener, PageChangeListener, PageConfirmListener, PageCancelListener,
    PageDismissListener, PageRefreshListener, PageLoadListener, PageSaveListener, PageDeleteListener, PageUpdateListener,
    PageSearchListener, PageShareListener, PageScrollListener, PageToggleListener, PageSubmitListener, PageRetryListener,
    PageBackListener, PageExpandListener, PageCollapseListener, PageFinishListener, PageErrorListener,
    PageCompleteListener, PageStartListener, PageStopListener,
    PanelCloseListener, PanelSelectListener, PanelChangeListener, PanelConfirmListener, PanelCancelListener,
    PanelDismissListener, PanelRefreshListener, PanelLoadListener, PanelSaveListener, PanelDeleteListener,
    PanelUpdateListener,
    ScreenOpenListener, ScreenCloseListener, ScreenSelectListener, ScreenChangeListener, ScreenConfirmListener,
    ScreenCancelListener, ScreenDismissListener, ScreenRefreshListener, ScreenLoadListener, ScreenSaveListener,
    ScreenDeleteListener, ScreenUpdateListener, ScreenSearchListener, ScreenShareListener, ScreenScrollListener,
    ScreenToggleListener, ScreenSubmitListener, ScreenRetryListener, ScreenBackListener, ScreenExpandListener,
    ScreenCollapseListener,
    CardOpenListener, CardCloseListener, CardSelectListener, CardChangeListener, CardConfirmListener,
    CardCancelListener, CardDismissListener, CardRefreshListener, CardLoadListener, CardSaveListener,
    CardDeleteListener,
    U0.o_2, U0.b_2, CallbackOpenListener, PageShowListener, PageHideListener, FormDismissListener,
    FormRefreshListener, TabSelectListener, PanelSearchListener,
    ScreenFinishListener, ScreenErrorListener, ScreenCompleteListener, ScreenStartListener, ScreenStopListener,
    ScreenShowListener, ScreenHideListener, ScreenAddListener, ScreenRemoveListener, ScreenEditListener,
    ScreenResetListener,
    PanelShareListener, PanelScrollListener, PanelToggleListener, PanelSubmitListener, PanelRetryListener,
    FragmentOpenListener, FragmentCloseListener, FragmentSelectListener, FragmentChangeListener,
    FragmentConfirmListener, FragmentCancelListener, FragmentDismissListener, FragmentRefreshListener,
    FragmentLoadListener, FragmentSaveListener, FragmentDeleteListener, FragmentUpdateListener,
    FragmentSearchListener, FragmentShareListener, FragmentScrollListener, FragmentToggleListener,
    FragmentSubmitListener, FragmentRetryListener, FragmentBackListener, FragmentExpandListener,
    FragmentCollapseListener, FragmentFinishListener, FragmentErrorListener, FragmentCompleteListener,
    PanelBackListener, PanelExpandListener, PanelCollapseListener, PanelFinishListener,
    FormLoadListener, FormSaveListener,
    FragmentStartListener, FragmentStopListener, FragmentShowListener, FragmentHideListener, FragmentAddListener,
    FragmentRemoveListener {

    lateinit var firebaseAnalytics: FirebaseAnalytics

    var firstProductPaid = false

    var common: AppSettings? = null
    var appSettings: OfflineTileStore? = null
    lateinit var billingClient: U0.d_2

    lateinit var lineList: ArrayList<String>
    lateinit var historyList: ArrayList<String>

    lateinit var connectivityManager: ConnectivityManager

    // Fused location provider client
    lateinit var fusedLocationClient: FusedLocationProviderClient

    // Location settings client
    lateinit var settingsClient: SettingsClient

    // Location request object
    lateinit var locationRequest: LocationRequest
    // Location settings request object
    lateinit var locationSettingsRequest: LocationSettingsRequest

    // Location callback object
    lateinit var locationCallback: LocationUpdateCallback
    var button: Button? = null

    var boolFlag: Boolean? = null
    var lastUpdateDate: Date? = null

    var bottomSheetBehavior: BottomSheetBehavior<*>? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        Log.d("MainActivity", "onCreate")

        super.onCreate(savedInstanceState)

        common = AppSettings(applicationContext)
        appSettings = OfflineTileStore(applicationContext as Context)

        setContentView(R.layout.activity_main)

        // setIntentValue must run before initSetting, which reads the INTENT_LANG value saved here
        // to decide whether to clear settings and switch locale.
        setIntentValue()

        setIntentStation()

        // initialize default setting
        initSetting()

        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // initialize Firebase Analytics
        initFirebaseAnalytics()

        // initialize Location
        initLocation()

        // appSettings is created above before any use, and initAds below calls refresh on it, so
        // this initialize call comes first.
        appSettings!!.initialize(0)

        // initialize AdMob
        initAds()


        // initialize Product
        initProduct()

        // initViews runs after setContentView and after every settings, location and product step
        // above, so views see the defaults already saved.
        initViews(savedInstanceState)

        initSurface()

        FirebaseMessaging.getInstance().f().addOnCompleteListener(TokenCompleteListener())

    }

    /*
    setIntentValue

     */

    private fun setIntentValue() {
        // Starts empty so the else branch below leaves the longitude unset and forces the default
        // location.
        var sLongitudeTmp: String? = ""

        val pref = AppPreferences.getPreferences(this)
        val editor = pref.edit()

        val sIntentLangOrg = pref.getString("INTENT_LANG", "")
        val sIntentLongitudeOrg = pref.getString("INTENT_LONGITUDE", "")
        val sIntentLatitudeOrg = pref.getString("INTENT_LATITUDE", "")
        val sIntentTimeStampOrg = pref.getString("INTENT_TM", "")
        Log.d("MainActivity", String.format("setIntentValue load preferences INTENT_LANG=%s INTENT_LONGITUDE=%s INTENT_LATITUDE=%s INTENT_TM=%s", sIntentLangOrg, sIntentLongitudeOrg, sIntentLatitudeOrg, sIntentTimeStampOrg))

        // get current Intent
        val i = intent

        var sIntentLang = i.getStringExtra("LANG")
        val sIntentLongitude = i.getStringExtra("LONGITUDE")
        var sIntentLatitude = i.getStringExtra("LATITUDE")
        val sIntentTimeStamp = i.getStringExtra("TM")

        Log.d("MainActivity", String.format("setIntentValue get intent LANG=%s LONGITUDE=%s LATITUDE=%s TM=%s", sIntentLang, sIntentLongitude, sIntentLatitude, sIntentTimeStamp))

        // The stored INTENT_TM is the timestamp of the last intent handled. The same intent
        // delivered again repeats it and counts as used. Example: first launch with TM "100" and
        // stored "" takes the intent values; a later start with the same intent finds "100" stored
        // and falls back to defaults.
        if (sIntentTimeStamp != null && sIntentTimeStampOrg != sIntentTimeStamp) {
            // if time stamp is different so intent values is NOT time up
            Log.d("MainActivity", String.format("setIntentValue time_stamps are different so intents are new values"))

            sLongitudeTmp = sIntentLongitude
        } else {
            // if time stamp is same so intent values must be time up
            Log.d("MainActivity", String.format("setIntentValue time_stamps are same so intent values was removed"))

            // set blank
            sIntentLatitude = ""
            // Only latitude and language are blanked; sIntentLongitude is ignored because
            // sLongitudeTmp is still empty.
            sIntentLang = ""
        }

        // if Intent is not updated then use default location
        if (sLongitudeTmp!!.length == 0 || sIntentLatitude!!.length == 0) {
            Log.d("MainActivity", String.format("setIntentValue intent value is null so applied default location", *arrayOfNulls<Any>(0)))

            // set default location value
            val value = TypedValue()
            // Both coordinates are replaced together when either is empty, so the saved pair never
            // mixes an intent value with a default.
            resources.getValue(R.dimen.DEFAULT_LONGITUDE, value, true)
            sLongitudeTmp = java.lang.Float.toString(value.float)

            resources.getValue(R.dimen.DEFAULT_LATITUDE, value, true)
            sIntentLatitude = java.lang.Float.toString(value.float)
        }

        // just set new value
        editor.putString("INTENT_LANG", sIntentLang)
        editor.putString("INTENT_LONGITUDE", sLongitudeTmp)
        editor.putString("INTENT_LATITUDE", sIntentLatitude)
        // A null TM is saved as null. For SharedPreferences that removes the key, so the next read
        // returns the default "".
        editor.putString("INTENT_TM", sIntentTimeStamp)
        editor.apply()
        Log.d("MainActivity", String.format("setIntentValue save preferences INTENT_LANG=%s INTENT_LONGITUDE=%s INTENT_LATITUDE=%s INTENT_TM=%s", sIntentLang, sLongitudeTmp, sIntentLatitude, sIntentTimeStamp))

    }

    /*
    setIntentStation

     */

    private fun setIntentStation() {
        val pref = AppPreferences.getPreferences(this)
        val editor = pref.edit()

        val sIntentStationCdOrg = pref.getString("INTENT_SC", "")
        Log.d("MainActivity", String.format("setIntentStation sIntentStationCdOrg=%s", sIntentStationCdOrg))

        val i = intent
        val action = i.action
        val appLinkData: Uri? = i.data

        // Only a VIEW intent whose data URI carries an "sc" query parameter can set a station
        // code. Any other start clears the stored code.
        if ("android.intent.action.VIEW" == action && appLinkData != null && appLinkData.getQueryParameter("sc") != null) {
            val sIntentStationCd = appLinkData.getQueryParameter("sc")
            Log.d("MainActivity", String.format("setIntentStation sIntentStationCd=%s appLinkData=%s", sIntentStationCd, appLinkData))

            // station code must be digits only
            if (Pattern.compile("^([0-9]+)$").matcher(sIntentStationCd).find()) {
                // A code equal to the stored one clears it instead of saving it again. Example:
                // stored "" and link sc=123 stores "123"; opening the same link again stores "".
                if (sIntentStationCd != sIntentStationCdOrg) {
                    editor.putString("INTENT_SC", sIntentStationCd)
                    editor.apply()
                    Log.d("MainActivity", String.format("setIntentStation save preferences INTENT_SC=%s", sIntentStationCd))
                } else {
                    Log.d("MainActivity", "setIntentStation intent station code is same as current value")
                    // A code that is not all digits is cleared the same way. The pattern needs at
                    // least one digit, so an empty "sc" is rejected too.
                    editor.putString("INTENT_SC", "")
                    editor.apply()
                    Log.d("MainActivity", String.format("setIntentStation save preferences INTENT_SC=%s", ""))
                }
            } else {
                Log.d("MainActivity", "setIntentStation intent station code is invalid")
                editor.putString("INTENT_SC", "")
                editor.apply()
                Log.d("MainActivity", String.format("setIntentStation save preferences INTENT_SC=%s", ""))
            }
        } else {
            editor.putString("INTENT_SC", "")
            editor.apply()
            Log.d("MainActivity", String.format("setIntentStation save preferences INTENT_SC=%s", ""))
        }
    }

    /*
    setProductIDs

    */

    private fun setProductIDs() {
        Log.d("MainActivity", "setProductIDs")

        // initialize sub-categories
        lineList = ArrayList<String>()
        historyList = ArrayList<String>()

        val prefix: String = resources.getString(R.string.product_id_prefix)

        // Both lists are rebuilt on every call. At most ten slots, 0 to 9, are read. The loop
        // stops at the first slot whose ls result equals its own key string, so a gap at slot 3
        // ignores slots 4 to 9.
        for (i in 0..9) {
            val keyType = "product_type_" + i
            val sType = common!!.ls(keyType)
            if (sType == keyType) {
                break
            }

            val keyId = "product_id_suffix_" + i
            val sSuffix = common!!.ls(keyId)
            // The product ID is the shared prefix resource followed by the slot's suffix; the type
            // value plays no part in the ID.
            val sProductId = prefix + sSuffix

            Log.d("MainActivity", String.format("setProductIDs productType=%s productID=%s", sType, sProductId))
            // Only the exact type "subs" goes to lineList. Every other type, including a
            // misspelled one, goes to historyList.
            if (sType == "subs") {
                lineList.add(sProductId)

                Log.d("MainActivity", String.format("setProductIDs sSubProductIDs.add=%s", sProductId))
            } else {
                historyList.add(sProductId)

                Log.d("MainActivity", String.format("setProductIDs sInAppProductIDs.add=%s", sProductId))
            }

        }

    }

    /*

            initSetting
         */

    private fun initSetting() {
        Log.d("MainActivity", "initSetting")

        // load preferences
        val pref = AppPreferences.getPreferences(this as Context)
        var lang = pref.getString("lang", "")
        val sLangAlias = pref.getString("lang_a", "")
        var unitTemp: String? = pref.getString("unit_temp", "")
        var download: String? = pref.getString("download_auto", "")
        var routeStart: String? = pref.getString("route_start", "")
        val sIntentLang = pref.getString("INTENT_LANG", "")
        var sounds: String? = pref.getString("data_saver", "")
        var next: String? = pref.getString("next", "")
        var notice: String? = pref.getString("notification", "")
        var offline: String? = pref.getString("tile_enabled", "")

        var editor = pref.edit()
        Log.d("MainActivity", String.format("initSetting load preferences lang=%s lang_alias=%s unit_temp=%s download_auto=%s route_start=%s INTENT_LANG=%s data_saver=%s next=%s notification=%s tile_enabled=%s",
                lang, sLangAlias, unitTemp, download, routeStart, sIntentLang, sounds, next, notice, offline))
        if (sIntentLang != null && sIntentLang.length > 0 && sIntentLang !== lang) {
            // intent LANG will be given preference over current lang pref value so clear all preferences
            clearSettings()

            // clear lang so locale will be set in the next section
            lang = ""

            // After clearSettings only lang and unitTemp are reset. The other locals keep the
            // values read above, so their defaults are written below only if they were already
            // empty before clearing.
            unitTemp = ""
        }

        // set the lang to default if the pref value is not set
        if (lang!!.length == 0) {

            val loc = Locale.getDefault()

            var sLang = ""
            var sCountry = ""

            // give preference to LANG parameter passed in from an intent
            if (sIntentLang != null && sIntentLang.length > 0) {

                // convert sIntentLang using android codes
                if (sIntentLang.indexOf("zh-Hans", 0) == 0) {
                    // Changed lang from zh-Hans to zh-CN
                    sLang = "zh"
                    // indexOf(..., 0) == 0 is a prefix test, so "zh-Hans-SG" also maps to zh/CN
                    // and "zh-Hant-HK" to zh/TW.
                    sCountry = "CN"
                } else if (sIntentLang.indexOf("zh-Hant", 0) == 0) {
                    // Changed lang from zh-Hant to zh-TW
                    sLang = "zh"
                    sCountry = "TW"
                } else {
                    // use the current country code
                    sLang = sIntentLang
                    // Any other intent language keeps the country of the current configuration.
                    // Example: intent "fr" on a JP device gives fr/JP.
                    sCountry = resources.configuration.locale.country
                }

                // The following code applies the selected locale to the Application Context
                val dm = resources.displayMetrics
                val conf = resources.configuration
                conf.locale = Locale(sLang, sCountry)
                // The chosen locale is applied to this activity's resources here, before the
                // language list below is matched.
                resources.updateConfiguration(conf, dm)

                Log.d("MainActivity", String.format("initSetting locale has been changed to locale_lang=%s locale_country=%s", sLang, sCountry))
            } else {
                // get current locale
                sLang = resources.configuration.locale.language
                sCountry = resources.configuration.locale.country

                // convert from Indonesian code
                if (sLang == "in") {
                    // Java reports Indonesian with the legacy code "in". It is changed to "id" so
                    // it can match list codes starting with "id". The intent path skips this
                    // conversion.
                    sLang = "id"
                }
            }

            Log.d("MainActivity", String.format("initSetting locale_def=%s locale_lang=%s locale_country=%s", loc.toString(), sLang, sCountry))

            // set default language
            lang = resources.getString(R.string.LANG_INITIAL)

            // set current Language
            val lc = resources.getStringArray(R.array.list_lang_code)
            // If no list entry matches, lang keeps the LANG_INITIAL value. Entries are tried in
            // array order and the first match wins.
            for (i in lc.indices) {
                // get current value
                val lc_tmp = resources.getStringArray(R.array.list_lang_code)[i]
                Log.d("MainActivity", String.format("initSetting lc_tmp=%s", lc_tmp))

                // Prepare fixed locale value from android local code
                if (lc_tmp.indexOf(sLang, 0) == 0) {
                    // match so set lang

                    // handle chinese specially
                    if (sLang == "zh") {
                        // For Chinese the country picks the script. CN and SG accept any "zh"
                        // entry except "zh-Hant"; other countries accept any except "zh-Hans".
                        // Example: zh/HK skips "zh-Hans" and takes "zh-Hant".
                        var bMatch = false
                        if (sCountry == "CN" || sCountry == "SG") {
                            if (lc_tmp != "zh-Hant") {
                                // country code is one of Simplified so anything but Traditional matches
                                bMatch = true
                            }
                        } else {
                            if (lc_tmp != "zh-Hans") {
                                // country code is NOT one of Simplified so anything but Simplified matches
                                bMatch = true
                            }
                        }

                        if (!bMatch) {
                            // did not match so continue for next item
                            continue
                        }
                    }

                    // A match only needs the list code to start with sLang. Example: "pt" matches
                    // "pt-BR" if that entry comes first.
                    lang = lc_tmp
                    break
                }
            }

            // save default value if the value was changed
            editor.putString("lang", lang)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences lang=%s", lang))
        }

        // Set default temperature unit
        if (unitTemp!!.length == 0) {
            // Each default below is written only when the stored value is empty. A value already
            // stored is never overwritten here.
            unitTemp = resources.getString(R.string.DEFAULT_TEMP)

            // save default value
            editor = pref.edit()
            editor.putString("unit_temp", unitTemp)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences unit_temp=%s", unitTemp))
        }

        // Set default switch automatic download
        if (download!!.length == 0) {
            download = resources.getString(R.string.DEFAULT_DOWNLOAD)

            // save default value
            editor = pref.edit()
            editor.putString("download_auto", download)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences download_auto=%s", download))
        }


        // Set default switch tile enabled
        if (offline!!.length == 0) {
            offline = resources.getString(R.string.DEFAULT_DATA_SAVER_IOS)

            // save default value
            editor = pref.edit()
            editor.putString("tile_enabled", offline)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences tile_enabled=%s", offline))
        }

        // Set default route start
        if (routeStart!!.length == 0) {
            routeStart = resources.getString(R.string.DEFAULT_ROUTE_START)

            // save default value
            editor = pref.edit()
            editor.putString("route_start", routeStart)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences route_start=%s", routeStart))
        }

        // Set default switch data saver
        if (sounds!!.length == 0) {
            sounds = resources.getString(R.string.DEFAULT_DATA_SAVER)

            // save default value
            editor = pref.edit()
            editor.putString("data_saver", sounds)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences data_saver=%s", sounds))

        }

        // Set default next
        if (next!!.length == 0) {
            next = resources.getString(R.string.DEFAULT_NEXT)

            // save default value
            editor = pref.edit()
            editor.putString("next", next)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences next=%s", next))

        }

        // Set default switch notification update
        if (notice!!.length == 0) {
            notice = resources.getString(R.string.DEFAULT_NOTIFICATION)

            // save default value
            editor = pref.edit()
            editor.putString("notification", notice)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences notification=%s", notice))

        }

        // Set default switch tile enabled
        if (offline!!.length == 0) {
            offline = resources.getString(R.string.DEFAULT_DATA_SAVER_IOS)

            // save default value
            editor = pref.edit()
            editor.putString("tile_enabled", offline)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences tile_enabled=%s", offline))
        }

        // Convert old (x,y) stored as Integer to Float
        var fTX = 0.0f
        var fTY = 0.0f
        var fX = 0.0f
        var fY = 0.0f
        try {
            // getFloat throws ClassCastException when a key was stored as Int. A missing key just
            // returns 0.0f without throwing.
            fTX = pref.getFloat("TMP_X", 0.0f)
            fTY = pref.getFloat("TMP_Y", 0.0f)
            fX = pref.getFloat("X", 0.0f)
            fY = pref.getFloat("Y", 0.0f)

            Log.d("MainActivity", String.format("initSetting load preferences tmp_x=%.3f tmp_y=%.3f x=%.3f y=%.3f", fTX, fTY, fX, fY))
        } catch (ex: Exception) {
            // The fallback reads all four keys as Int and saves them back as Float, so later
            // starts take the try path. Example: X stored as Int 35 becomes 35.0f.
            var pt_tmp = pref.getInt("TMP_X", 0)
            fTX = pt_tmp.toFloat()
            pt_tmp = pref.getInt("TMP_Y", 0)
            fTY = pt_tmp.toFloat()
            pt_tmp = pref.getInt("X", 0)
            fX = pt_tmp.toFloat()
            pt_tmp = pref.getInt("Y", 0)
            fY = pt_tmp.toFloat()

            editor.putFloat("TMP_X", fTX)
            editor.putFloat("TMP_Y", fTY)
            editor.putFloat("X", fX)
            editor.putFloat("Y", fY)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting convert (x,y) from Integer to Float save preferences tmp_x=%.3f tmp_y=%.3f x=%.3f y=%.3f", fTX, fTY, fX, fY))
        }

    }

    /*
        initAds
         */

    private fun initAds() {
        Log.d("MainActivity", "initAds")

        val testDeviceIds = arrayListOf("YOUR_TEST_DEVICE_ID")
        var configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        // The request configuration applies to ad requests made after this call, so it is set
        // before refresh starts any loading.
        MobileAds.setRequestConfiguration(configuration)

        appSettings!!.refresh(0)

        // initialize RewardAds
        initRewardAds()

    }

    /*
    initFirebaseAnalytics
 */

    private fun initFirebaseAnalytics() {
        Log.d("MainActivity", String.format("initFirebaseAnalytics", *arrayOfNulls<Any>(0)))
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    /*
        initLocation
         */
    @Synchronized
    private fun initLocation() {
        Log.d("MainActivity", "initLocation")

        // Location state is reset on each call: the flag goes back to FALSE and no update time is
        // kept.
        boolFlag = java.lang.Boolean.FALSE
        lastUpdateDate = null

        // Initializing
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        settingsClient = LocationServices.getSettingsClient(this)

        // Location callback object
        locationCallback = LocationUpdateCallback(this)

        // Location request object
        locationRequest = LocationRequest()
        // Updates are requested every 10 s (10000 ms), and accepted as often as every 5 s (5000
        // ms) when other sources deliver sooner.
        locationRequest.interval = 10000L
        locationRequest.fastestInterval = 5000L
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Creating LocationSettingsRequest object from LocationRequest object
        val builder = LocationSettingsRequest.Builder()
        // The settings request is built from the same request object, so a settings check asks for
        // the same accuracy and interval.
        builder.addLocationRequest(locationRequest)
        locationSettingsRequest = builder.build()

    }

    /*
            initProduct
         */

    private fun initProduct() {
        // When "upgrade" is not set, billingClient, lineList and historyList are never assigned
        // and firstProductPaid stays false. Reading the lateinit fields then throws
        // UninitializedPropertyAccessException.
        if (!common!!.isSet("upgrade")) {
            // upgrade method is NOT supported
            return
        }

        Log.d("MainActivity", "initProduct")

        val params = U0.l_2()
        params.a = true
        params.b = false
        val client = U0.d_2(params, this, this)
        billingClient = client
        val listener = BillingSetupListener(this)

        // connect to the billing service
        run connect@{
            // In every branch except a successful bind, the listener is called synchronously with
            // a result before this block ends.
            if (client.n0()) {
                zzb.zzj("BillingClient", "Service connection is valid. No need to re-initialize.")
                client.w0(U0.w_2.b(6))
                listener.a(U0.y_2.k)
            } else if (client.a == 1) {
                zzb.zzk("BillingClient", "Client is already in the process of connecting to billing service.")
                val billingResult = U0.y_2.d
                client.v0(U0.w_2.a(37, 6, billingResult))
                listener.a(billingResult)
            } else if (client.a == 3) {
                zzb.zzk("BillingClient", "Client was already closed and can't be reused. Please create another instance.")
                val billingResult = U0.y_2.l
                client.v0(U0.w_2.a(38, 6, billingResult))
                listener.a(billingResult)
            } else {
                // client.a is set to 1 before binding, so another call during setup takes the
                // "already connecting" branch. It goes back to 0 on any failure below so setup can
                // be retried.
                client.a = 1
                zzb.zzj("BillingClient", "Starting in-app billing setup.")
                // The connection object must exist before bindService, which receives it as
                // client.h.
                client.h = U0.v_2(client, listener)
                val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                serviceIntent.setPackage("com.android.vending")
                // Only the first resolved service is checked, and it must belong to
                // com.android.vending and have a class name.
                val services: List<ResolveInfo>? = client.e.packageManager.queryIntentServices(serviceIntent, 0)
                val errorCode: Int
                if (services != null && !services.isEmpty()) {
                    val serviceInfo: ServiceInfo? = services[0].serviceInfo
                    if (serviceInfo != null) {
                        val packageName = serviceInfo.packageName
                        val name = serviceInfo.name
                        if ("com.android.vending" == packageName && name != null) {
                            val component = ComponentName(packageName, name)
                            val bindIntent = Intent(serviceIntent)
                            bindIntent.component = component
                            bindIntent.putExtra("playBillingLibraryVersion", client.b)
                            // Flag 1 is Context.BIND_AUTO_CREATE. The block returns only when
                            // bindService accepts the bind; a false return falls through to the
                            // failure path.
                            if (client.e.bindService(bindIntent, client.h, 1)) {
                                zzb.zzj("BillingClient", "Service was bonded successfully.")
                                return@connect
                            }
                            zzb.zzk("BillingClient", "Connection to Billing service is blocked.")
                            // Each failure point passes its own code: 41 when no service resolves,
                            // 1 when the first entry has no serviceInfo, 40 on a package or name
                            // mismatch, 39 when the bind is refused.
                            errorCode = 39
                        } else {
                            zzb.zzk("BillingClient", "The device doesn't have valid Play Store.")
                            errorCode = 40
                        }
                    } else {
                        errorCode = 1
                    }
                } else {
                    errorCode = 41
                }
                client.a = 0
                zzb.zzj("BillingClient", "Billing service unavailable on device.")
                val billingResult = U0.y_2.c
                client.v0(U0.w_2.a(errorCode, 6, billingResult))
                listener.a(billingResult)
            }
        }

        // Reached after every connect branch, including a successful bind whose result has not
        // arrived yet. This value therefore does not depend on the billing connection.
        firstProductPaid = common!!.isFirstProductPaid()
        Log.d("MainActivity", String.format("initProduct set bFirstProductPaid=%s", if (firstProductPaid) "Y" else "N"))

        // Product IDs are built only when "upgrade" is set.
        setProductIDs()
    }

    companion object {

        /**
         * Anchored only at the start: digits, then letters or hyphens, then "_" and digits.
         * Example: "123ab-c_45x" gives groups "123", "ab-c" and "45" with find or lookingAt, but
         * fails matches() because of the trailing "x".
         */
        @JvmField
        val codePattern: Pattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)")
    }
}
