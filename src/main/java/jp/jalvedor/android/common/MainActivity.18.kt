package jp.jalvedor.android.common

import A7.TileClickListener
import A7.TileFragment
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.bottomsheet.BottomSheetBehavior
import g.n_2
import java.util.Collections
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import n7.DrawerAdapter
import n7.RewardEarnedListener
import r7.CountryClickListener
import r7.CountryFragment
import I5.AppPreferences
import U0.AppSettings
import a7.OfflineTileStore
import y6.RewardAdScreenCallback

/**
 * Activity that builds the navigation drawer rows, runs the rewarded-ad flow and controls the
 * bottom sheets. Views and settings are nullable fields and are dereferenced with !!, so each must
 * be set before the method that uses it runs.
 */
class MainActivity : n_2() {
    var firewallDescription: TextView? = null
    var statusText: TextView? = null
    var headerText2: TextView? = null
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    var logoView: ImageView? = null
    var firstButton: Button? = null
    var leftButton: Button? = null
    var searchView: SearchView? = null
    var actionBar: ActionBar? = null
    var common: AppSettings? = null
    var appSettings: OfflineTileStore? = null
    var connectivityManager: ConnectivityManager? = null
    var drawerList: ListView? = null
    var drawerLayout: DrawerLayout? = null
    var drawerAdapter: DrawerAdapter? = null
    var rewardedAd: RewardedAd? = null
    var menuItem: MenuItem? = null
    var firstProductPaid: Boolean = false
    var headerText: TextView? = null
    var contentLayout2: LinearLayout? = null
    var bottomSheetBehavior2: BottomSheetBehavior<View>? = null
    var confirmButton: Button? = null
    var locationSettingsRequest: LocationSettingsRequest? = null
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so both handlers
     * post to that same thread (normally the main thread), whatever their names say.
     */
    @JvmField val backgroundHandler: Handler = Handler()
    @JvmField val uiHandler: Handler = Handler()

    /**
     * Rebuilds the drawer from scratch. Row order is: country group, country, area, language,
     * offline maps, system group, drawer_cds entries, then debug rows. If there is no current
     * country, only the first group header is added and notifyDataSetChanged is skipped.
     */
    fun initDrawerList() {
        val tag = "MainActivity"
        Log.d(tag, String.format("initDrawerList"))

        // A new adapter each call discards the old rows and selection; -1 means no row is
        // selected.
        val adapter = DrawerAdapter()
        adapter.items = ArrayList()
        adapter.selectedPosition = -1
        adapter.selectedItem = null
        adapter.context = this
        adapter.inflater =
            getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        drawerAdapter = adapter

        val pref = AppPreferences.getDefaultPreferences(this)
        drawerList!!.setAdapter(drawerAdapter)

        val strFiles: String? = pref!!.getString("FILES", "")
        val strDownloads: String? = pref!!.getString("DOWNLOADS", "")
        val strLC: String? = pref!!.getString("lang", "en")
        val strLA: String? = pref!!.getString("lang_a", getString(R.string.language_set_default))
        val fc: Int = pref!!.getInt("FC", 0)

        Log.d(
            tag,
            java.lang.String.format(
                "initDrawerList load preference FILES=%s DOWNLOADS=%s LC=%s LA=%s FC=%d",
                strFiles,
                strDownloads,
                strLC,
                strLA,
                fc
            )
        )

        // the result is not used; the file list keeps its '#' separators
        val hashPattern: Pattern = Pattern.compile("#")
        val hashMatcher: Matcher = hashPattern.matcher(strFiles!!)
        hashMatcher.replaceAll("")

        common!!.reload()

        // Each FILES entry ends with '#'. With strLC "en", the entry
        // "3en_12|Kanto|kanto.map|35.6|139.7|2048#" gives group 1 = "3" (layer) and group 5 =
        // "Kanto" (name). Group 3 is the optional pre-release suffix.
        val str =
            "([0-9]+)" +
                strLC +
                "_([0-9]+)(\\.(" +
                getResources().getString(R.string.layer_pre_release_counter) +
                "))?\\|([^\\|]+)\\|([^\\|]+)\\|([-.0-9]+)\\|([-.0-9]+)\\|([0-9]+)#"
        val compStr: Pattern = Pattern.compile(str)
        Log.d(tag, java.lang.String.format("initDrawerList sPattern=%s", str))

        var map: HashMap<String, String?>
        map = HashMap()
        map.set("type", "group")
        map.set("label", getResources().getString(R.string.settings_group_country_label))
        map.set("class", "")
        drawerAdapter!!.add(map)

        // Countries whose name contains '*' are counted for the country row's update badge. The
        // '*' is stripped before the name is shown.
        var countList = common!!.countryList

        var iNewUpdateCount = 0
        var iSize = countList.size

        var iC = 0
        while (iC < iSize) {
            val countryHash = countList.get(iC)
            if (countryHash.get("country_name")!!.contains("*")) {
                iNewUpdateCount++
            }
            iC++
        }

        val hash = common!!.currentCountry
        if (hash == null) {
            return
        }
        val countryCode = hash.get("country_cd")
        val countryName = hash.get("country_name")!!.replace("*", "")

        // The country row is shown only while drawer_exclude_country is an empty string.
        if (getResources().getString(R.string.drawer_exclude_country).isEmpty()) {
            val s = resources.getString(R.string.country)
            map = HashMap()
            map.set("type", "disclosure")
            map.set("icon", "drawable/ic_drawer_country")
            map.set("code", "country")
            map.set("label", s)
            map.set("summary", countryName)
            map.set("update", iNewUpdateCount.toString())
            map.set("accessory", "")
            map.set("class", "")
            drawerAdapter!!.add(map)
        }

        run {
            map = HashMap()

            // The area row appears only when there are at least two choices. In tile or earth mode
            // it shows the area marked current == "Y"; otherwise it shows the FILES entry whose
            // layer equals FC. The map is built once and added at most once because of the breaks.
            if (common!!.isEnabled("tile") || common!!.isEnabled("earth")) {
                val al = appSettings!!.areaList

                if (al.size >= 2) {
                    val iS = al.size
                    var iA = 0
                    while (iA < iS) {
                        if (al.get(iA).get("current") == "Y") {
                            val mapArea = al.get(iA)
                            map.set("icon", "ic_drawer_surface")
                            map.set("code", "area")
                            map.set("label", common!!.getString("area"))
                            map.set("summary", mapArea.get("tile_name"))
                            map.set("update", "0")
                            map.set("class", "unselected")
                            map.set("type", "disclosure")
                            drawerAdapter!!.add(map)
                            break
                        }
                        iA++
                    }
                }
            } else {
                val settings = common!!
                val al = settings.getTileSurfaces("")
                if (al.size >= 2) {
                    val m: Matcher = compStr.matcher(strFiles)
                    while (m.find()) {
                        val strLayer: String = m.group(1)!!
                        val strLayerName: String = m.group(5)!!
                        val pt2Str = strLayer + strLC + "_([0-9]+)"
                        val pt2 = Pattern.compile(pt2Str)
                        Log.d(tag, java.lang.String.format("initDrawerList pt2_str=%s", pt2Str))
                        // FC defaults to 0, so without a stored value only a layer "0" entry
                        // matches.
                        if (strLayer == fc.toString()) {
                            map.set("icon", "ic_drawer_surface")
                            map.set("code", "area")
                            map.set("label", common!!.getString("area"))
                            map.set("summary", strLayerName)
                            map.set("update", "0")
                            map.set("class", "unselected")
                            map.set("type", "disclosure")
                            drawerAdapter!!.add(map)
                            break
                        }
                    }
                }
            }
        }

        // Example: lang "zh-TW" and lang_a "en" look up "lang_zh_tw" and "lang_en" and join them
        // as "<first>/<second>". An empty lang leaves the summary empty even when lang_a is set.
        var strLanguage = ""
        if (!strLC!!.isEmpty()) {
            val lc = strLC.lowercase(Locale.getDefault())
            strLanguage += common!!.getString("lang_" + lc.replace("-", "_"))
            if (!strLA!!.isEmpty()) {
                val la = strLA.lowercase(Locale.getDefault())
                strLanguage += "/" + common!!.getString("lang_" + la.replace("-", "_"))
            }
        }

        val s = resources.getString(R.string.language)
        map = HashMap()
        map.set("type", "disclosure")
        map.set("icon", "drawable/ic_drawer_language")
        map.set("code", "language")
        map.set("label", s)
        map.set("summary", strLanguage)
        map.set("update", "0")
        map.set("accessory", "")
        map.set("class", "")
        drawerAdapter!!.add(map)

        if (common!!.isEnabled("earth") && common!!.isSet("tile_offline")) {
            val tf = getTileFragment()
            val s = resources.getString(R.string.offline_maps)
            map = HashMap()
            map.set("type", "disclosure")
            map.set("icon", "drawable/ic_drawer_offline")
            map.set("code", "offline")
            map.set("label", s)
            map.set("summary", "")
            map.set("update", "0")
            map.set("accessory", "")
            // The offline row stays in the list but is marked "invalid" when no tile fragment
            // exists.
            map.set("class", if (tf == null) "invalid" else "")
            drawerAdapter!!.add(map)
        }

        map = HashMap()
        map.set("type", "group")
        map.set("label", getResources().getString(R.string.settings_group_system_label))
        map.set("class", "")
        drawerAdapter!!.add(map)

        val mArrLabel = resources.getStringArray(R.array.drawer_cds)
        val drawerUpgradeSummary = common!!.drawerUpgradeSummary
        var iUpdateNum = 0
        // Upgrade badge count. Paid users get 0. Otherwise it counts each product_new_N that is
        // true, plus one if paidProductId is non-empty. Example: suffixes 0–2 exist, only
        // product_new_1 is true, no paid id → 1.
        if (common!!.isSet("upgrade")) {
            var i = 0
            if (!common!!.isPaid) {
                // At most 10 products. Each product_id_suffix_N string needs a matching
                // product_new_N bool, because getBoolean on identifier 0 throws.
                for (iP in 0..9) {
                    val prefix = "product_id_suffix_"
                    val idset = "bool"
                    val idsave = "product_new_"
                    val product_id_suffix: String = prefix + iP
                    val id = resources.getIdentifier(product_id_suffix, "string", this.packageName)
                    // Stops at the first gap. If suffix 2 is missing, suffixes 3–9 are never
                    // checked.
                    if (id == 0) {
                        break
                    }

                    val productIDSuffix = common!!.getString(product_id_suffix)

                    val is_product_new =
                        resources.getBoolean(
                            resources.getIdentifier(
                                idsave + iP,
                                idset,
                                this.packageName
                            )
                        )

                    if (is_product_new) {
                        i++
                    }
                    Log.d(
                        tag,
                        java.lang.String.format(
                            "initDrawerList i=%d productIDSuffix=%s productNew=%s productUpdateNum=%d",
                            iP,
                            productIDSuffix,
                            if (is_product_new) "Y" else "N",
                            i
                        )
                    )
                }
                if (!common!!.paidProductId.isEmpty()) {
                    i++
                }
            }

            iUpdateNum = i
        }

        for (code in mArrLabel) {
            if (!common!!.isSet(code)) {
                continue
            }

            // Each enabled drawer_cds code needs a string resource with the same name, since
            // getString(0) throws.
            val s = resources.getString(
                resources.getIdentifier(
                    code,
                    "string", packageName
                )
            )
            var drawableName = "drawable/ic_drawer_$code"
            if (resources.getIdentifier(
                    drawableName, "drawable",
                    packageName
                ) == 0
            ) {
                // Missing icons are allowed; the row just gets an empty icon name.
                drawableName = ""
            }

            map = HashMap()
            map.set("icon", drawableName)
            map.set("code", code)
            map.set("label", s)
            map.set("update", "0")
            map.set("class", "")

            // version_info is a non-navigating body row that shows accessory text instead of a
            // summary.
            if (code == "version_info") {
                map.set("type", "body")
                map.set("summary", "")
                map.set("accessory", AppSettings.getAccessory(this))
            } else if (code == "upgrade") {
                map.set("type", "disclosure")
                map.set("summary", drawerUpgradeSummary)
                map.set("accessory", "")
                map.set("update", "" + iUpdateNum)
            } else {
                map.set("type", "disclosure")
                map.set("summary", "")
                map.set("accessory", "")
            }
            drawerAdapter!!.add(map)
        }

        // Developer rows with fixed English labels appear only when debug_mode is true.
        if (resources.getBoolean(R.bool.debug_mode)) {
            map = HashMap()
            map.set("type", "disclosure")
            map.set("icon", "ic_developer_mode")
            map.set("code", "clear_setting")
            map.set("label", "debug: clear all settings")
            map.set("update", "0")
            map.set("accessory", "")
            map.set("class", "")
            drawerAdapter!!.add(map)

            map = HashMap()
            map.set("type", "disclosure")
            map.set("icon", "ic_developer_mode")
            map.set("code", "clear_surface_files")
            map.set("label", "debug: remove all maps")
            map.set("update", "0")
            map.set("accessory", "")
            map.set("class", "")
            drawerAdapter!!.add(map)
        }

        Log.d(tag, "initDrawerList do notifyDataSetChanged 3")
        (drawerAdapter as BaseAdapter).notifyDataSetChanged()
    }

    /**
     * Shows a rewarded ad for the pending reward_action. If no vendor can show one, it rebuilds
     * the requesting fragment's confirm dialog as an error. A pending action is required: an empty
     * action returns without doing anything.
     */
    fun showRewardAd() {
        val tag = "MainActivity"

        Log.d(tag, String.format("showRewardAd"))

        closeConfirm()

        val strAction = common!!.getSetting("", "reward_action", "string") as String

        if (strAction.isEmpty()) {
            Log.d(tag, String.format("showRewardAd action is null"))
            return
        }

        // Cleared before showing, so completion can only be set by the ad that is about to play.
        common!!.setSetting(false, "reward_play_complete", "boolean")

        val adRateRewards = common!!.getRates("ad_rate_reward")
        val settings = common!!

        Log.d("CommonSurface", String.format("getKeysFromRates rates.size=%d", adRateRewards.size))

        val mKeysReward: MutableList<String?> = ArrayList<String?>()

        // Vendor order: the key from getTopRateKey first, then the remaining keys by rate, highest
        // first, with duplicates skipped. Example: top "b" with rates {a:1, b:5, c:3} gives b, c,
        // a. Every rate value must be non-null, or the comparator throws.
        if (adRateRewards.size > 0) {
            val top = settings.getTopRateKey(adRateRewards)
            mKeysReward.add(top)
            Log.d("CommonSurface", "getKeysFromRates rates[]=" + top)

            val entries = ArrayList<MutableMap.MutableEntry<String, Int>>(adRateRewards.entries)
            Collections.sort(entries,
                Comparator { a: Map.Entry<String, Int?>, b: Map.Entry<String, Int?> ->
                    b.value!!.compareTo(
                        a.value!!
                    )
                })

            for (e in entries) {
                val key = e.key
                if (mKeysReward.indexOf(key) < 0) {
                    mKeysReward.add(key)
                    Log.d("CommonSurface", "getKeysFromRates rates[]=" + key)
                }
            }
        }

        Log.d(tag, String.format("showRewardAd adVendors.size=%d", mKeysReward.size))

        run {
            for (sVendor in mKeysReward) {
                Log.d(tag, String.format("showRewardAd adVendor=%s", sVendor))

                // Only "admob" is handled. The first admob entry shows the ad and returns, so the
                // error UI below runs only when no handled vendor is listed.
                when (sVendor) {
                    "admob" -> {
                        // rewardedAd must already be loaded here; a null value throws.
                        rewardedAd!!.fullScreenContentCallback = RewardAdScreenCallback(this, 4)
                        rewardedAd!!.show(this, RewardEarnedListener(this, 1))
                        return
                    }
                }
            }
        }

        Log.d(tag, "rewriteRewardErrorUI")

        val ot = appSettings

        val iErrorCode = ot!!.rewardErrorCode
        // 101: border download, 102: tile download
        when (iErrorCode) {
            // Both branches rebuild the confirm dialog the same way: hide the secondary and extra
            // views, set the title, message and button texts, then show it. The tile branch reuses
            // the fragment's current confirmMode, while the country branch always uses mode 14.
            102 -> {
                val tileFragment = getTileFragment()
                if (tileFragment != null) {
                    val fragmentTag = tileFragment.logTag
                    Log.d(fragmentTag, "rewriteTileDownloadRewardErrorUI")
                    Log.d(fragmentTag, "openConfirmErrorPlayRewardAd")
                    (tileFragment.listener!! as MainActivity).openConfirm()
                    tileFragment.clearConfirm()
                    tileFragment.initConfirm()
                    tileFragment.confirmSecondaryView!!.visibility = View.GONE
                    tileFragment.confirmPositiveButton!!.setText(2131886241)
                    tileFragment.confirmExtraView!!.visibility = View.GONE
                    tileFragment.confirmPositiveButton!!.setOnClickListener(TileClickListener(tileFragment, 14))
                    tileFragment.confirmTitle!!.setText(2131886864)
                    tileFragment.confirmMessage!!.setText(2131886863)
                    tileFragment.showConfirm(tileFragment.confirmMode)
                }
            }
            101 -> {
                val countryFragment = getCountryFragment()
                if (countryFragment != null) {
                    Log.d("CountryFragment", "rewriteBorderRewardErrorUI")
                    Log.d("CountryFragment", "openConfirmErrorPlayRewardAd")
                    (countryFragment.listener as MainActivity).openConfirm()
                    countryFragment.clearConfirm()
                    countryFragment.initConfirm()
                    countryFragment.confirmSecondaryView.visibility = View.GONE
                    countryFragment.confirmPositiveButton.setText(2131886241)
                    countryFragment.confirmExtraView.visibility = View.GONE
                    countryFragment.confirmPositiveButton.setOnClickListener(CountryClickListener(countryFragment, 2))
                    countryFragment.confirmTitle.setText(2131886864)
                    countryFragment.confirmMessage.setText(2131886863)
                    countryFragment.showConfirm(14)
                }
            }
            else -> Log.d(tag, "rewriteRewardErrorUI reward action is not set so done nothing")
        }
    }

    /**
     * Hides the route sheet outright rather than collapsing it. bottomSheetBehavior must be set
     * before this is called.
     */
    fun closeBottomSheetRoute() {
        val tag = "MainActivity"

        Log.d(tag, String.format("closeBottomSheetRouteStart"))

        bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
    }
}
