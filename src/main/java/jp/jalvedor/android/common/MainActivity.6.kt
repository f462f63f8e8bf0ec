package jp.jalvedor.android.common

import A7.DeleteTilesTask
import A7.TileBounds
import U0.AppSettings
import I5.AppPreferences
import l7.AdMetrics
import r7.ArticleFragment
import r7.ArticleListFragment
import r7.CountryFragment

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Handler
import android.util.Log
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import f9.b0_2
import java.io.Serializable
import java.util.Timer

/**
 * Single activity that receives callbacks from the map, location, bookmark, history, download,
 * search, settings, article, upgrade, country, offline and ad components, and hosts their
 * fragments.
 */
class MainActivity : g.n_2(), o7.DrawerOpenListener, o7.DrawerCloseListener,
            AdapterView.OnItemClickListener,
            m.J0_2, z7.MapReadyListener, z7.MapClickListener, z7.MapLongClickListener, z7.MapMoveListener,
            z7.MapZoomListener, z7.MapMarkerListener, z7.MapInfoWindowListener, z7.MapLayerListener,
            z7.MapCameraListener, z7.MapLocationListener, z7.MapRouteListener, z7.MapSearchListener,
            z7.MapStyleListener, z7.MapTileListener, z7.MapCompassListener,
            x7.LocationUpdateListener, x7.LocationPermissionListener, x7.LocationSettingsListener,
            x7.LocationErrorListener, x7.LocationStartListener, x7.LocationStopListener,
            q7.BookmarkAddListener, q7.BookmarkRemoveListener, q7.BookmarkOpenListener, q7.BookmarkLoadListener,
            q7.BookmarkEditListener, q7.BookmarkSortListener, q7.BookmarkSyncListener, q7.BookmarkClearListener,
            C7.HistoryAddListener, C7.HistoryOpenListener, C7.HistoryLoadListener, C7.HistoryRemoveListener,
            C7.HistoryClearListener, C7.HistorySelectListener,
            y7.DownloadStartListener, y7.DownloadProgressListener, y7.DownloadCompleteListener,
            y7.DownloadErrorListener, y7.DownloadCancelListener, y7.DownloadPauseListener,
            v7.ShareListener, v7.ShareLinkListener, v7.ShareImageListener, o7.DrawerItemListener,
            androidx.fragment.app.X_2, Serializable,
            o7.DrawerStateListener, p7.SettingsOpenListener, s7.LanguageSelectListener, s7.LanguageLoadListener,
            B7.TutorialStartListener, B7.TutorialNextListener, B7.TutorialFinishListener,
            u7.SearchQueryListener, u7.SearchSubmitListener, u7.SearchClearListener, u7.SearchResultListener,
            u7.SearchSuggestListener, u7.SearchHistoryListener, u7.SearchFilterListener, u7.SearchSortListener,
            u7.SearchOpenListener, u7.SearchCloseListener, u7.SearchVoiceListener, u7.SearchErrorListener,
            u7.SearchLoadListener, u7.SearchMoreListener, u7.SearchItemListener,
            u7.SearchCategoryListener, u7.SearchNearbyListener, u7.SearchKeywordListener, u7.SearchPageListener,
            u7.SearchRefreshListener, u7.SearchScrollListener, u7.SearchSelectListener, u7.SearchCancelListener,
            u7.SearchExpandListener, u7.SearchCollapseListener, u7.SearchFocusListener,
            p7.SettingsChangeListener, p7.SettingsFontListener, p7.SettingsThemeListener,
            p7.SettingsLanguageListener, p7.SettingsUnitListener, p7.SettingsCacheListener,
            p7.SettingsResetListener, p7.SettingsNotificationListener, p7.SettingsStorageListener,
            p7.SettingsAboutListener, p7.SettingsPrivacyListener,
            r7.ArticleOpenListener, r7.ArticleCloseListener, r7.ArticleLoadListener, r7.ArticleErrorListener,
            r7.ArticleLinkListener, r7.ArticleImageListener, r7.ArticleScrollListener, r7.ArticleShareListener,
            r7.ArticleBookmarkListener, r7.ArticleSectionListener, r7.ArticleSearchListener,
            r7.ArticleRefreshListener, r7.ArticleListLoadListener, r7.ArticleListSelectListener,
            r7.ArticleListScrollListener, r7.ArticleListRefreshListener, r7.ArticleListSortListener,
            r7.ArticleListFilterListener, r7.ArticleListEmptyListener, r7.ArticleListMoreListener,
            r7.ArticleListErrorListener,
            t7.UpgradeStartListener, t7.UpgradePurchaseListener, t7.UpgradeRestoreListener,
            t7.UpgradeCancelListener, t7.UpgradeErrorListener, t7.UpgradeCompleteListener,
            t7.UpgradePriceListener, t7.UpgradeInfoListener, t7.UpgradeCloseListener,
            t7.UpgradeConsumeListener, t7.UpgradeCheckListener,
            U0.o_2, U0.b_2, n7.StartupListener, u7.SearchTagListener, u7.SearchRegionListener,
            x7.LocationAddressListener, x7.LocationProviderListener, s7.LanguageChangeListener,
            p7.SettingsCloseListener,
            r7.CountrySelectListener, r7.CountryLoadListener, r7.CountryInstallListener, r7.CountryDeleteListener,
            r7.CountryUpdateListener, r7.CountryErrorListener, r7.CountryListListener,
            r7.CountryDownloadListener, r7.CountryCancelListener, r7.CountryRefreshListener,
            r7.CountryInfoListener,
            p7.SettingsBackupListener, p7.SettingsRestoreListener, p7.SettingsExportListener,
            p7.SettingsImportListener, p7.SettingsDisplayListener,
            A7.OfflineListListener, A7.OfflineSelectListener, A7.AdViewListener, A7.OfflineDownloadListener,
            A7.OfflineDeleteListener, A7.OfflineUpdateListener, A7.OfflinePauseListener,
            A7.OfflineResumeListener, A7.OfflineProgressListener, A7.OfflineCompleteListener,
            A7.OfflineErrorListener, A7.OfflineCancelListener, A7.OfflineAreaListener, A7.OfflineInfoListener,
            A7.OfflineStorageListener, A7.OfflineRefreshListener, A7.AdLoadListener, A7.AdErrorListener,
            A7.AdClickListener, A7.AdCloseListener, A7.AdRewardListener, A7.AdShowListener,
            A7.AdConsentListener, A7.AdSizeListener,
            p7.SettingsSoundListener, p7.SettingsSyncListener, p7.SettingsAccountListener, p7.SettingsHelpListener,
            x7.LocationTimeoutListener, x7.LocationAccuracyListener,
            A7.AdRefreshListener, A7.AdImpressionListener, A7.AdFailListener, A7.TileLoadListener,
            A7.OfflineTilesHost, A7.TileErrorListener {
    // View and service references are nullable and are filled in after construction, so each use
    // must handle null or assert it.
    var firebaseAnalytics: FirebaseAnalytics? = null
    var drawerHeaderTitle: TextView? = null
    var logoView: ImageView? = null
    var searchView: SearchView? = null
    var adContainer: FrameLayout? = null
    var containerLayout: LinearLayout? = null
    var bottomBarLayout: LinearLayout? = null
    var footerLayout: LinearLayout? = null
    var actionButton: Button? = null
    var actionButton2: Button? = null
    var leftButton: Button? = null
    var menuButton: ImageButton? = null
    var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    var infoContainer: LinearLayout? = null
    var iconView: ImageView? = null
    var headerText2: TextView? = null
    var statusText: TextView? = null
    var actionBar: n6.c_2? = null
    var confirmButton: Button? = null
    var cancelButton: Button? = null
    var drawerLayout: DrawerLayout? = null
    var drawerList: ListView? = null
    var contentFrame: FrameLayout? = null
    var locationTimer: Timer? = null
    var addressView: TextView? = null
    var contentLayout2: LinearLayout? = null
    var common: AppSettings? = null
    var rewardedAd: RewardedAd? = null
    val handler: Handler
    val backgroundHandler: Handler
    var currentDataset: String? = null
    var locationSettingsRequest: LocationSettingsRequest? = null
    var settingsClient: SettingsClient? = null

    // Passes the measurement to the rewarded-ad fragment, then stores the current ad height on the
    // ad-view fragment. Either fragment may be absent.
    fun measureAdHeight() {
        val sFailName = "MainActivity"
        Log.d(sFailName, "measureAdHeight")
        val rewardedAd = getRewardedAdFragment()
        rewardedAd?.measureAdHeight()

        val articleFragment = getAdViewFragment()
        if (articleFragment != null) {
            articleFragment.adHeight = AdMetrics.getAdHeight()
            val sFormat = "measureAdHeight adHeight=%d"
            Log.d(articleFragment.logTag, String.format(sFormat, articleFragment.adHeight))
            // A layout update is posted only on the first measurement. Later calls just refresh
            // adHeight.
            if (!articleFragment.isAdMeasured) {
                articleFragment.adViewListener?.postLayoutUpdate()
                articleFragment.isAdMeasured = true
            }
        }
    }

    // Looks up the fragment by its string-resource tag. Returns null when it is not attached.
    fun getArticleFragment(): ArticleFragment? {
        val fragment = supportFragmentManager.findFragmentByTag(
                    getResources().getString(R.string.fr_article_tag)) as ArticleFragment?

        Log.d("MainActivity", String.format("getArticleFragment ArticleFragment is %s",
                if (fragment != null) "existing" else "not existing"))
        return fragment
    }

    // A response code of 0 is treated as success, and the paid state is checked again. Any other
    // code is logged with its name, and an error dialog is shown if the upgrade fragment is
    // present.
    override fun onAcknowledgePurchaseResponse(billingResult: U0.i_2) {
        val sFailName = "MainActivity"
        val upgradeFragment = getUpgradeFragment()
        val code = billingResult.a
        val message = responseCodeName(code)
        if (code == 0) {
            Log.d(sFailName, "onAcknowledgePurchaseResponse acknowledge succeed message=%s".format(
                        message))
            this.checkProductPaid()
        } else {
            val sFormat = "onAcknowledgePurchaseResponse acknowledge failure message=%s"
            Log.d(sFailName, sFormat.format(message))
            // common must already be set, or this throws.
            val title = common!!.getMessage("error")
            val message2 = common!!.getMessage("mes_upgrade_purchase_failure")
            upgradeFragment?.showMessageDialog(title, message2)
        }
    }

    // Looks up the fragment by its string-resource tag. Returns null when it is not attached.
    fun getArticleListFragment(): ArticleListFragment? {
        val fragment = supportFragmentManager.findFragmentByTag(
                    getResources().getString(R.string.fr_article_list_tag)) as ArticleListFragment?

        Log.d("MainActivity", String.format("getArticleListFragment ArticleListFragment is %s",
                    if (fragment != null) "existing" else "not existing"))
        return fragment
    }

    // Routes dialog clicks by tag. On the offline list dialog, the positive button updates the
    // selected area and its overlaps, and the negative button deletes it. Other buttons and
    // unknown tags do nothing.
    override fun onDialogButtonClick(tag: String, dialog: AlertDialog, which: Int) {
        val sFailName = "MainActivity"
        Log.d(sFailName, "onDialogButtonClick  tag=%s which=%d".format(tag, which))

        when {
            getResources().getString(R.string.offline_list_dialog) == tag -> {
                Log.d(sFailName, "onDialogButtonClick  fragment is offline_list_dialog")
                val offlineFragment = this@MainActivity.getOfflineFragment()
                if (offlineFragment != null) {
                    val iSelected = offlineFragment.selectedIndex
                    val sTag = offlineFragment.logTag
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        // All three of offlineInfos, lang and country must be set. Otherwise the
                        // click is only logged.
                        if (offlineFragment.offlineInfos != null && offlineFragment.lang != null && offlineFragment.country != null) {
                            if (offlineFragment.nameSelected == null) {
                                Log.d(sTag, "updateOfflineTiles name is null so done nothing")
                                return
                            }
                            // While the store is busy, nothing is changed and the user is told
                            // instead.
                            if (offlineFragment.offlineStore!!.isBusy()) {
                                offlineFragment.showStoreBusy()
                                return
                            }
                            // If the store's selected id already equals the dialog's selection,
                            // there is nothing to update.
                            if (offlineFragment.offlineStore!!.getSelectedId() == iSelected) {
                                offlineFragment.showNoChange()
                                return
                            }
                            Log.d(sTag, String.format("updateOfflineTiles sNameSelected=%s", offlineFragment.nameSelected.toString()))
                            for (map in offlineFragment.offlineInfos!!) {
                                // Names are compared case-sensitively. The first matching entry is
                                // handled and the method returns.
                                if (offlineFragment.nameSelected.equals(map["name"], false)) {
                                    // Each entry needs numeric start/end lat/lon values. A missing
                                    // key throws at "!!", and a non-numeric value throws from
                                    // toFloat.
                                    val start = TileBounds(map["start_lat"]!!.toFloat(), map["start_lon"]!!.toFloat())
                                    val end = TileBounds(map["end_lat"]!!.toFloat(), map["end_lon"]!!.toFloat())
                                    val sp = ArrayList<Any>()
                                    val lItems = offlineFragment.offlineStore!!.addTileFiles(sp, offlineFragment.lang!!, offlineFragment.country!!, start, end)
                                    // Other saved areas whose bounds overlap the selected one are
                                    // refreshed together with it.
                                    val sDeletes = offlineFragment.offlineStore!!.getOverlappingNames(offlineFragment.lang!!, offlineFragment.country!!, start, end, offlineFragment.nameSelected!!)
                                    // The file list is built from the selected area's tiles
                                    // (lItems) plus the tiles of the overlapping areas.
                                    val sUpdateFiles = offlineFragment.offlineStore!!.addAreaTileFiles(lItems, offlineFragment.lang!!, sDeletes, offlineFragment.country!!)
                                    // Names go out pipe-joined with the selected area first, then
                                    // every overlapping area. For example "A" with overlaps
                                    // ["B","C"] gives "A|B|C", and "A" with no overlaps gives "A|"
                                    // because joining an empty list yields "".
                                    val sNames = offlineFragment.nameSelected!! + "|" + sDeletes.joinToString("|")
                                    val sFiles = sUpdateFiles.joinToString("|")
                                    val lNow = System.currentTimeMillis()
                                    Log.d(sTag, "updateOfflineTiles sNameSelected=%s sUpdateNames=%s sUpdateFiles.size=%d sNames=%s lNow=%s".format(offlineFragment.nameSelected, sDeletes, sUpdateFiles.size, sNames, offlineFragment.offlineStore!!.formatTime(lNow, true)))
                                    // Rebuilds the list in two passes. The selected and
                                    // overlapping entries get the same "modified" time and move to
                                    // the front, and all other entries follow in their original
                                    // order. The entries are mutated in place, so the fragment's
                                    // own list also carries the new times.
                                    val jsonOfflineInfos = ArrayList<Any?>()
                                    for (offlineInfo in offlineFragment.offlineInfos!!) {
                                        if (offlineInfo["name"].equals(offlineFragment.nameSelected, false) || sDeletes.contains(offlineInfo["name"])) {
                                            offlineInfo["modified"] = lNow.toString()
                                            jsonOfflineInfos.add(offlineInfo)
                                        }
                                    }
                                    for (offlineInfo in offlineFragment.offlineInfos!!) {
                                        if (!offlineInfo["name"].equals(offlineFragment.nameSelected, false) && !sDeletes.contains(offlineInfo["name"])) {
                                            jsonOfflineInfos.add(offlineInfo)
                                        }
                                    }
                                    offlineFragment.offlineStore!!.saveOfflineInfos(offlineFragment.lang!!, offlineFragment.country!!, jsonOfflineInfos)
                                    // Progress counters are reset and the pending names and files
                                    // are stored before downloadOfflineTiles is called.
                                    // OFFLINE_UPDATE holds the number of files queued, and the
                                    // others restart at 0.
                                    val pref = AppPreferences.getInstance(offlineFragment.mainActivity!!)
                                    val editor = pref.edit()
                                    editor.putInt("OFFLINE_NEW", 0)
                                    editor.putInt("OFFLINE_UPDATE", sUpdateFiles.size)
                                    editor.putInt("OFFLINE_DONE", 0)
                                    editor.putInt("OFFLINE_BYTE", 0)
                                    editor.putString("OFFLINE_NAMES", sNames)
                                    editor.putString("OFFLINE_FILES", sFiles)
                                    editor.apply()

                                    Log.d(sTag, "updateOfflineTiles save preferences OFFLINE_NEW=%d OFFLINE_UPDATE=%d OFFLINE_DONE=%d OFFLINE_BYTE=%d OFFLINE_NAMES=%s OFFLINE_FILES=%s".format(0, sUpdateFiles.size, 0, 0, sNames, sFiles))
                                    offlineFragment.host!!.downloadOfflineTiles(offlineFragment.lang, offlineFragment.country)
                                    return
                                }
                            }
                            // Reached only when no saved entry matches the selected name.
                            offlineFragment.finishUpdate()
                        } else {
                            Log.d(sTag, "updateOfflineTiles offline infos are null so done nothing")
                        }
                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                        // All three of offlineInfos, lang and country must be set. Otherwise the
                        // click is only logged.
                        if (offlineFragment.offlineInfos != null && offlineFragment.lang != null && offlineFragment.country != null) {
                            // 削除
                            if (offlineFragment.nameSelected == null) {
                                Log.d(sTag, "deleteOfflineTiles name is null so done nothing")
                                return
                            }
                            if (offlineFragment.offlineStore!!.isBusy()) {
                                offlineFragment.showStoreBusy()
                                return
                            }
                            if (offlineFragment.offlineStore!!.getSelectedId() == iSelected) {
                                offlineFragment.showNoChange()
                                return
                            }
                            Log.d(sTag, String.format("deleteOfflineTiles sNameSelected=%s", offlineFragment.nameSelected.toString()))
                            for (map in offlineFragment.offlineInfos!!) {
                                if (offlineFragment.nameSelected.equals(map["name"], false)) {
                                    val start = TileBounds(map["start_lat"]!!.toFloat(), map["start_lon"]!!.toFloat())
                                    val end = TileBounds(map["end_lat"]!!.toFloat(), map["end_lon"]!!.toFloat())
                                    // 削除リストを作る
                                    val sp = ArrayList<Any>()
                                    val lDeleteFiles = offlineFragment.offlineStore!!.addTileFiles(sp, offlineFragment.lang!!, offlineFragment.country!!, start, end)
                                    val sDeletes = offlineFragment.offlineStore!!.getOverlappingNames(offlineFragment.lang!!, offlineFragment.country!!, start, end, offlineFragment.nameSelected!!)
                                    val sp1 = ArrayList<Any>()
                                    // Files belonging to overlapping areas are collected so that
                                    // DeleteTilesTask can leave tiles they share with the deleted
                                    // area.
                                    val lExcludedFiles = offlineFragment.offlineStore!!.addAreaTileFiles(sp1, offlineFragment.lang!!, sDeletes, offlineFragment.country!!)
                                    val jsonOfflineInfos = ArrayList<Any?>()
                                    // Only the selected entry is dropped from the saved list.
                                    // Overlapping areas keep their entries.
                                    for (offlineInfo in offlineFragment.offlineInfos!!) {
                                        if (offlineInfo["name"].equals(offlineFragment.nameSelected, false) == false) {
                                            jsonOfflineInfos.add(offlineInfo)
                                        }
                                    }
                                    // The info list is saved before any file is removed, and the
                                    // files are removed later by DeleteTilesTask.
                                    offlineFragment.offlineStore!!.saveOfflineInfos(offlineFragment.lang!!, offlineFragment.country!!, jsonOfflineInfos)
                                    offlineFragment.clearSelection()
                                    Log.d(sTag, "deleteOfflineTilesExecute sDeleteName=%s sDeleteFiles=%d sExcludedFiles=%d".format(offlineFragment.nameSelected!!, lDeleteFiles.size, lExcludedFiles.size))
                                    // 削除処理を実施する
                                    val sSystem = offlineFragment.offlineStore!!.getOfflineDirName(offlineFragment.lang!!, offlineFragment.country!!)
                                    // The tile directory is resolved in app-private storage.
                                    // Context.getDir creates it if it does not exist.
                                    val dir = ContextWrapper(offlineFragment.context).getDir(sSystem, Context.MODE_PRIVATE)
                                    // Deletion is handed to DeleteTilesTask with the files to
                                    // delete, the files to keep, the fragment and the directory,
                                    // instead of running inline here.
                                    E7.z_2.D(b0_2.c, f9.M_2.b, 0, DeleteTilesTask(lDeleteFiles, lExcludedFiles, offlineFragment, dir, null), 2)
                                    return
                                }
                            }

                            // Reached only when no saved entry matches the selected name.
                            offlineFragment.finishUpdate()
                        } else {
                            Log.d(sTag, "deleteOfflineTiles offline infos are null so done nothing")
                        }
                    }
                }
            }
            // The pause dialog acts only on the positive button.
            getResources().getString(R.string.offline_pause_dialog_tag) == tag -> {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    Log.d(sFailName, "onDialogButtonClick  fragment is offline_pause_dialog_tag and button is positive")
                    this@MainActivity.getOfflineFragment()?.onPauseConfirmed()
                }
            }
        }
    }

    // The country screen can be attached under either of two tags. The country tag is checked
    // first, then the install tag, and the method returns null if neither is found.
    fun getCountryFragment(): CountryFragment? {
        val sm = supportFragmentManager
        var fragment: CountryFragment?
        fragment = sm.findFragmentByTag(
            getResources().getString(R.string.fr_country_tag)) as CountryFragment?

        if (fragment == null) {
            val s = getResources().getString(R.string.fr_install_country_tag)
            fragment = sm.findFragmentByTag(s) as CountryFragment?
        }
        Log.d("MainActivity", String.format("getCountryFragment CountryFragment is %s",
                if (fragment != null) "existing" else "not existing"))

        return fragment
    }
}
