package jp.jalvedor.android.common

import agreement.AgreementCancelListener
import agreement.AgreementClickListener
import agreement.AgreementCloseListener
import agreement.AgreementConfirmListener
import agreement.AgreementDismissListener
import agreement.AgreementFilterListener
import agreement.AgreementFinishListener
import agreement.AgreementFragment
import agreement.AgreementHideListener
import agreement.AgreementLoadListener
import agreement.AgreementLongClickListener
import agreement.AgreementOpenListener
import agreement.AgreementPauseListener
import agreement.AgreementRefreshListener
import agreement.AgreementReloadListener
import agreement.AgreementResumeListener
import agreement.AgreementSearchListener
import agreement.AgreementSelectListener
import agreement.AgreementShowListener
import agreement.AgreementSortListener
import agreement.AgreementStartListener
import agreement.AgreementStopListener
import agreement.AgreementUpdateListener

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.X_2

import area.AreaBackListener
import area.AreaCancelListener
import area.AreaChangeListener
import area.AreaClickListener
import area.AreaCloseListener
import area.AreaCollapseListener
import area.AreaConfirmListener
import area.AreaDeleteListener
import area.AreaDismissListener
import area.AreaExpandListener
import area.AreaFilterListener
import area.AreaFinishListener
import area.AreaFragment
import area.AreaHideListener
import area.AreaLoadListener
import area.AreaLongClickListener
import area.AreaOpenListener
import area.AreaPauseListener
import area.AreaRefreshListener
import area.AreaReloadListener
import area.AreaResetListener
import area.AreaResumeListener
import area.AreaRetryListener
import area.AreaSaveListener
import area.AreaScrollListener
import area.AreaSearchListener
import area.AreaSelectListener
import area.AreaShareListener
import area.AreaShowListener
import area.AreaSortListener
import area.AreaStartListener
import area.AreaStopListener
import area.AreaUpdateListener

import callback.DatasetResponseHandler
import callback.OfflineTileDownloadTask
import callback.ResponseHandler
import callback.TaskListener

import catalog.CatalogClickListener
import catalog.CatalogCloseListener
import catalog.CatalogLoadListener
import catalog.CatalogLongClickListener
import catalog.CatalogOpenListener
import catalog.CatalogRefreshListener
import catalog.CatalogReloadListener
import catalog.CatalogSelectListener

import com.google.android.gms.location.SettingsClient
import com.squareup.picasso.Picasso

import core.ApiClient
import core.AppSettings
import core.CoreCloseListener
import core.CoreOpenListener

import detail.DetailCancelListener
import detail.DetailClickListener
import detail.DetailCloseListener
import detail.DetailConfirmListener
import detail.DetailLoadListener
import detail.DetailLongClickListener
import detail.DetailOpenListener
import detail.DetailRefreshListener
import detail.DetailReloadListener
import detail.DetailSelectListener
import detail.DetailUpdateListener

import dialog.DialogClickListener
import dialog.DialogCloseListener
import dialog.DialogLoadListener
import dialog.DialogLongClickListener
import dialog.DialogOpenListener
import dialog.DialogSelectListener

import download.AsyncFileDownload
import download.DownloadCancelListener
import download.DownloadFinishListener
import download.DownloadProgressListener
import download.DownloadStartListener

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.regex.Pattern

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import m.J0_2

import menu.MenuCloseListener
import menu.MenuOpenListener
import menu.MenuSelectListener

import offline.OfflineTileStore

import page.PageClickListener
import page.PageCloseListener
import page.PageLoadListener
import page.PageLongClickListener
import page.PageOpenListener
import page.PageSelectListener

import panel.PanelCancelListener
import panel.PanelClickListener
import panel.PanelCloseListener
import panel.PanelLoadListener
import panel.PanelLongClickListener
import panel.PanelOpenListener
import panel.PanelRefreshListener
import panel.PanelReloadListener
import panel.PanelSelectListener
import panel.PanelUpdateListener

import popup.PopupCloseListener
import popup.PopupOpenListener
import popup.PopupSelectListener

import prefs.AppPreferences

import route.RouteBackListener
import route.RouteCancelListener
import route.RouteClickListener
import route.RouteCloseListener
import route.RouteConfirmListener
import route.RouteDeleteListener
import route.RouteDismissListener
import route.RouteExpandListener
import route.RouteFilterListener
import route.RouteFinishListener
import route.RouteHideListener
import route.RouteLoadListener
import route.RouteLongClickListener
import route.RouteOpenListener
import route.RoutePauseListener
import route.RouteRefreshListener
import route.RouteReloadListener
import route.RouteResumeListener
import route.RouteRetryListener
import route.RouteSaveListener
import route.RouteSearchListener
import route.RouteSelectListener
import route.RouteShareListener
import route.RouteShowListener
import route.RouteSortListener
import route.RouteStartListener
import route.RouteStopListener
import route.RouteUpdateListener

import screen.ScreenBackListener
import screen.ScreenCancelListener
import screen.ScreenClickListener
import screen.ScreenCloseListener
import screen.ScreenCollapseListener
import screen.ScreenConfirmListener
import screen.ScreenDeleteListener
import screen.ScreenDismissListener
import screen.ScreenExpandListener
import screen.ScreenFilterListener
import screen.ScreenFinishListener
import screen.ScreenHideListener
import screen.ScreenLoadListener
import screen.ScreenLongClickListener
import screen.ScreenOpenListener
import screen.ScreenPauseListener
import screen.ScreenRefreshListener
import screen.ScreenReloadListener
import screen.ScreenResumeListener
import screen.ScreenRetryListener
import screen.ScreenSaveListener
import screen.ScreenScrollListener
import screen.ScreenSearchListener
import screen.ScreenSelectListener
import screen.ScreenShareListener
import screen.ScreenShowListener
import screen.ScreenSortListener
import screen.ScreenStartListener
import screen.ScreenStopListener
import screen.ScreenUpdateListener

import sheet.SheetCloseListener
import sheet.SheetOpenListener
import sheet.SheetSelectListener

import surface.SurfaceCancelListener
import surface.SurfaceClickListener
import surface.SurfaceCloseListener
import surface.SurfaceConfirmListener
import surface.SurfaceDismissListener
import surface.SurfaceHideListener
import surface.SurfaceLoadListener
import surface.SurfaceLongClickListener
import surface.SurfaceOpenListener
import surface.SurfaceRefreshListener
import surface.SurfaceReloadListener
import surface.SurfaceSelectListener
import surface.SurfaceShowListener
import surface.SurfaceStartListener
import surface.SurfaceUpdateListener

// This excerpt holds part of the MainActivity class: offline tile downloads, surface file
// download and cancellation, station info loading by location, intent or station code,
// transit loading, and the agreement and area fragment lookups.
// Members this part uses that other parts declare:
// fun getRouteBundle(String): Bundle
// fun openInstallFragment()
// fun getRouteLocation(String): Boolean
// fun getRouteSearchFragment(): RouteSearchFragment?
// fun getSurfaceFragment(): SurfaceFragment?
// fun retryDisplaySurface(String)
// fun setRouteLayoutSize(Boolean)
// fun showToast(String)
// fun toggleLoadingDialog(Boolean)
class MainActivity : AppCompatActivity()
    ,DownloadFinishListener
    ,DownloadProgressListener
    ,AdapterView.OnItemClickListener
    ,J0_2
    ,SurfaceClickListener
    ,SurfaceShowListener
    ,SurfaceCancelListener
    ,SurfaceDismissListener
    ,SurfaceLongClickListener
    ,SurfaceOpenListener
    ,SurfaceSelectListener
    ,SurfaceRefreshListener
    ,SurfaceReloadListener
    ,SurfaceHideListener
    ,SurfaceLoadListener
    ,SurfaceConfirmListener
    ,SurfaceStartListener
    ,SurfaceUpdateListener
    ,SurfaceCloseListener
    ,PanelReloadListener
    ,PanelRefreshListener
    ,PanelClickListener
    ,PanelLoadListener
    ,PanelLongClickListener
    ,PanelSelectListener
    ,CatalogSelectListener
    ,CatalogClickListener
    ,CatalogCloseListener
    ,CatalogOpenListener
    ,CatalogRefreshListener
    ,CatalogReloadListener
    ,CatalogLongClickListener
    ,CatalogLoadListener
    ,DialogClickListener
    ,DialogLoadListener
    ,DialogLongClickListener
    ,DialogSelectListener
    ,DialogCloseListener
    ,DialogOpenListener
    ,PageSelectListener
    ,PageOpenListener
    ,PageCloseListener
    ,PageLongClickListener
    ,PageLoadListener
    ,PageClickListener
    ,MenuOpenListener
    ,MenuCloseListener
    ,MenuSelectListener
    ,DownloadStartListener
    ,X_2
    ,Serializable
    ,DownloadCancelListener
    ,AgreementLoadListener
    ,SheetOpenListener
    ,SheetSelectListener
    ,PopupSelectListener
    ,PopupCloseListener
    ,PopupOpenListener
    ,RouteHideListener
    ,RouteStartListener
    ,RouteRefreshListener
    ,RouteUpdateListener
    ,RouteConfirmListener
    ,RouteShowListener
    ,RouteDismissListener
    ,RouteCancelListener
    ,RouteStopListener
    ,RouteClickListener
    ,RouteLoadListener
    ,RouteLongClickListener
    ,RouteReloadListener
    ,RouteSelectListener
    ,RouteCloseListener
    ,RouteRetryListener
    ,RouteBackListener
    ,RouteSaveListener
    ,RouteExpandListener
    ,RouteDeleteListener
    ,RouteFinishListener
    ,RouteSearchListener
    ,RouteFilterListener
    ,RouteResumeListener
    ,RouteShareListener
    ,RouteSortListener
    ,AgreementShowListener
    ,AgreementRefreshListener
    ,AgreementReloadListener
    ,AgreementConfirmListener
    ,AgreementLongClickListener
    ,AgreementCancelListener
    ,AgreementDismissListener
    ,AgreementUpdateListener
    ,AgreementClickListener
    ,AgreementCloseListener
    ,AgreementSelectListener
    ,AreaResetListener
    ,AreaScrollListener
    ,AreaChangeListener
    ,AreaSortListener
    ,AreaFinishListener
    ,AreaFilterListener
    ,AreaHideListener
    ,AreaPauseListener
    ,AreaResumeListener
    ,AreaDismissListener
    ,AreaStopListener
    ,AreaClickListener
    ,AreaSelectListener
    ,AreaCloseListener
    ,AreaExpandListener
    ,AreaRetryListener
    ,AreaBackListener
    ,AreaSaveListener
    ,AreaCollapseListener
    ,AreaDeleteListener
    ,AreaShareListener
    ,DetailConfirmListener
    ,DetailUpdateListener
    ,DetailCancelListener
    ,DetailLoadListener
    ,DetailLongClickListener
    ,DetailSelectListener
    ,DetailClickListener
    ,DetailReloadListener
    ,DetailRefreshListener
    ,DetailCloseListener
    ,DetailOpenListener
    ,CoreCloseListener
    ,CoreOpenListener
    ,TaskListener
    ,RoutePauseListener
    ,RouteOpenListener
    ,PanelCloseListener
    ,PanelOpenListener
    ,SheetCloseListener
    ,AgreementOpenListener
    ,AreaOpenListener
    ,AreaShowListener
    ,AreaSearchListener
    ,AreaStartListener
    ,AreaConfirmListener
    ,AreaUpdateListener
    ,AreaRefreshListener
    ,AreaReloadListener
    ,AreaLongClickListener
    ,AreaCancelListener
    ,AreaLoadListener
    ,AgreementResumeListener
    ,AgreementHideListener
    ,AgreementPauseListener
    ,AgreementStopListener
    ,AgreementStartListener
    ,ScreenExpandListener
    ,ScreenRetryListener
    ,ScreenScrollListener
    ,ScreenUpdateListener
    ,ScreenReloadListener
    ,ScreenStartListener
    ,ScreenShowListener
    ,ScreenConfirmListener
    ,ScreenSortListener
    ,ScreenCollapseListener
    ,ScreenRefreshListener
    ,ScreenResumeListener
    ,ScreenSearchListener
    ,ScreenCancelListener
    ,ScreenPauseListener
    ,ScreenStopListener
    ,ScreenDismissListener
    ,ScreenFilterListener
    ,ScreenFinishListener
    ,ScreenDeleteListener
    ,ScreenShareListener
    ,ScreenSaveListener
    ,ScreenHideListener
    ,ScreenBackListener
    ,AgreementSortListener
    ,AgreementFilterListener
    ,AgreementFinishListener
    ,AgreementSearchListener
    ,PanelCancelListener
    ,PanelUpdateListener
    ,ScreenLoadListener
    ,ScreenLongClickListener
    ,ScreenClickListener
    ,ScreenCloseListener
    ,ScreenOpenListener
    ,ScreenSelectListener {

    var imageButton: ImageButton? = null
    var primaryButton: Button? = null
    var secondaryButton: Button? = null
    var progressBar: ProgressBar? = null
    var contentLayout: LinearLayout? = null
    // At most one surface file download is tracked. downloadSurfaceFile replaces it, and
    // cancelSurfaceFileDownload sets it to null.
    var fileDownloadTask: AsyncFileDownload? = null
    var stateFlag: Boolean = false
    var settingsClient: SettingsClient? = null
    val apiClient: ApiClient

    fun downloadOfflineTiles(dataset: String?, region: String?) {

        Log.d("MainActivity", "downloadOfflineTilesExecute")

        // When either argument is null, nothing is read or written and only a log line is
        // produced.
        if(dataset != null && region != null) {

            // The paused check comes first, so a paused store is reported as paused even while a
            // download is in state 21.
            if (appSettings!!.isPaused()) {

                Log.d("MainActivity", "downloadOfflineTilesExecute offline is paused so done nothing")

            } else if (appSettings!!.getDownloadState() == 21) {

                Log.d("MainActivity", "downloadOfflineTilesExecute download is already ongoing so done nothing")

            } else {

                var engine = appSettings!!.hasOfflineEngine("earth")
                var adm_cd = appSettings!!.getAdmCd(dataset, region)
                var kind_cd = appSettings!!.getKindCd(dataset, region)

                var preference = AppPreferences.get(this)
                var offline_new = preference.getInt("OFFLINE_NEW", 0)
                var offline_update = preference.getInt("OFFLINE_UPDATE", 0)
                // Counters shared with the download task
                val offline_done = Ref.IntRef()
                // The counter starts from the persisted value rather than zero, so counts saved
                // earlier carry into this run.
                offline_done.element = preference.getInt("OFFLINE_DONE", 0)
                val offline_byte = Ref.IntRef()
                offline_byte.element = preference.getInt("OFFLINE_BYTE", 0)
                var offline_names = preference.getString("OFFLINE_NAMES", null)
                var offline_files = preference.getString("OFFLINE_FILES", null)
                Log.d("MainActivity", String.format("downloadOfflineTilesExecute load preferences OFFLINE_NEW=%d OFFLINE_UPDATE=%d OFFLINE_DONE=%d OFFLINE_BYTE=%d OFFLINE_NAMES=%s OFFLINE_FILES=%s", offline_new, offline_update, offline_done.element, offline_byte.element, offline_names, offline_files))

                // A run starts only when OFFLINE_FILES is non-empty and at least one of
                // OFFLINE_NEW or OFFLINE_UPDATE is nonzero. OFFLINE_DONE, OFFLINE_BYTE and
                // OFFLINE_NAMES are not checked.
                if (offline_files != null && offline_files.isNotEmpty() && (offline_new != 0 || offline_update != 0)) {

                    // Kotlin's split(String) is literal, not a regex. "a|b|c" gives 3 elements,
                    // and a trailing "|" adds an empty last element that the task also receives.
                    var files_info = offline_files.split("|")
                    var files_info_list = ArrayList(files_info)
                    Log.d("MainActivity", String.format("downloadOfflineTilesExecute downloadTiles has %d elements", files_info_list.size))
                    // getDir() creates the directory when absent. It is chosen by kind_cd, so
                    // datasets or regions with different kind codes write to separate directories.
                    var dir = ContextWrapper(this).getDir(kind_cd, Context.MODE_PRIVATE)
                    var picasso = Picasso.get()
                    picasso.isLoggingEnabled
                    // The element stays null until the task writes a name into it.
                    var name = Ref.ObjectRef<String>()
                    // The state is set to 21 before the launch, so a second call made while the
                    // task runs stops at the 21 check above. Nothing in this method sets it back.
                    appSettings!!.setDownloadState(21)
                    // GlobalScope is not tied to the activity, so the task keeps running after the
                    // activity finishes. It also holds this activity, the IntRef counters and the
                    // preferences object, and updates them in place.
                    GlobalScope.launch(Dispatchers.IO, block = OfflineTileDownloadTask(files_info_list, this, name, adm_cd, engine, dir, picasso, offline_done, offline_new, offline_byte, preference, dataset, region, offline_update, null))

                } else {

                    Log.d("MainActivity", "downloadOfflineTilesExecute download information is not prepared so done nothing")
                    // When the download info is incomplete, all six OFFLINE_* keys are reset to
                    // zero or empty. Every later call then ends in this branch until new download
                    // info is written. The locals below shadow the ones read above.
                    preference = AppPreferences.get(this)
                    val editor = preference.edit()
                    var offline_new = 0
                    var offline_update = 0
                    var offline_done = 0
                    var offline_byte = 0
                    var offline_names = ""
                    var offline_files = ""
                    editor.putInt("OFFLINE_NEW", offline_new)
                    editor.putInt("OFFLINE_UPDATE", offline_update)
                    editor.putInt("OFFLINE_DONE", offline_done)
                    editor.putInt("OFFLINE_BYTE", offline_byte)
                    editor.putString("OFFLINE_NAMES", offline_names)
                    editor.putString("OFFLINE_FILES", offline_files)
                    editor.apply()
                    Log.d("MainActivity", String.format("revokeOfflineTiles save preferences OFFLINE_NEW=%d OFFLINE_UPDATE=%d OFFLINE_DONE=%d OFFLINE_BYTE=%d OFFLINE_NAMES=%s OFFLINE_FILES=%s", offline_new, offline_update, offline_done, offline_byte, offline_names, offline_files))
                }
            }

        } else {

            Log.d("MainActivity", "downloadOfflineTilesExecute tile info is enpty so done nothing")
        }
    }

    var common:AppSettings? = null
    var appSettings: OfflineTileStore? = null

    fun loadStationInfoByCurrentLocation(location: Location, dataset: String){

        val lon = location.longitude
        val lat = location.latitude
        Log.d("MainActivity", String.format("loadStationInfoByCurrentLocation location=(%.6f,%.6f) dataset=%s", lat, lon, dataset))

        // Only the three transit-location datasets shrink the route layout; other datasets leave
        // it unchanged.
        when (dataset) {

            "stationEarthByTransitLocation", "stationInfoByTransitLocation", "stationTileByTransitLocation" -> {

                setRouteLayoutSize(false)
            }
        }

        var jp = ""

        // The check is case-sensitive. Datasets containing "Install" skip the country lookup and
        // send an empty cc. A missing country also leaves cc empty. country_cd must be a non-null
        // String, or the !! or the cast throws.
        if(!dataset.contains("Install", false)) {

            val countries = common!!.getCountry()

            if(null != countries){

                jp = countries.get("country_cd")!! as String
            }
        }

        val script = "station_info.php"

        Log.d("MainActivity", String.format("loadStationInfoByCurrentLocation dataset=%s lat=%.7f lon=%.7f", dataset, lat, lon))

        val pref: SharedPreferences = AppPreferences.get(this)
        var preference_lang = pref.getString("lang", resources.getString(R.string.lang_auto))
        var preference_lang_a = pref.getString("lang_a", resources.getString(R.string.lang_auto))
        val pref_fc = pref.getInt("FC", 0)
        Log.d("MainActivity", String.format("loadStationInfoByCurrentLocation load preferences FC=%d", pref_fc))

        val parameter = Bundle()
        parameter.putString("dataset", dataset)
        parameter.putString("script", script)
        parameter.putDouble("lon", lon)
        parameter.putDouble("lat", lat)
        parameter.putString("cc", jp)
        parameter.putString("lc", preference_lang)
        parameter.putString("la", preference_lang_a)

        // The dialog is shown before the request is built, so a null request from createRequest
        // throws with the dialog already up. Nothing in this method hides it.
        toggleLoadingDialog(true)

        val client = apiClient
        // enqueue() is asynchronous. The result reaches DatasetResponseHandler with the dataset
        // name and 2.
        client.httpClient().newCall(client.createRequest(this, parameter)!!).enqueue(DatasetResponseHandler(this, dataset, 2))
    }

    @Suppress("NAME_SHADOWING")
    override fun downloadSurfaceFile(dataset: String) {

        Log.d("MainActivity", String.format("downloadSurfaceFile dataset=%s", dataset))

        val pref: SharedPreferences = AppPreferences.get(this)
        val pref_fc = pref.getInt("FC", 0)
        var pref_downloads = pref.getString("DOWNLOADS", "")
        Log.d("MainActivity", String.format("downloadSurfaceFile load preferences FC=%d DOWNLOADS=%s", pref_fc, pref_downloads))

        // The local copy lets the null check smart-cast. The property itself is cleared a few
        // lines below.
        var fileDownloadTask = fileDownloadTask

        if(null != fileDownloadTask) {

            Log.d("MainActivity","downloadSurfaceFile asyncfiledownload is already working")
            // Any running download is cancelled and dropped before DOWNLOADS is parsed. So even
            // when DOWNLOADS is empty or does not match, the old task is stopped and no new one
            // starts.
            fileDownloadTask.cancel(true)
            fileDownloadTask.stop()
            this.fileDownloadTask = null
            Log.d("MainActivity", "downloadSurfaceFile remove asyncfiledownload")
        }

        val downloads_str = pref_downloads!!

        if(0 < downloads_str.length){

            // The first match wins, because find() is used rather than matches(): leading text is
            // skipped and any later entries in DOWNLOADS are ignored. The extension resource is
            // inserted without escaping, so any regex metacharacters in it take effect. For
            // "12ab_3.<ext>|Name|x|1.5|-2.0|7", groups 1–3 give "12", "ab" and "3", so file_name
            // is "12ab_3". Groups 6–9 must match but are not read here.
            val sPattern = "([0-9]+)([-A-Za-z]+)_([0-9]+)\\.(" + resources.getString(R.string.file_extension) + ")\\|([^\\|]+)\\|([^\\|]+)\\|([-.0-9]+)\\|([-.0-9]+)\\|([0-9]+)"
            val pattern = Pattern.compile(sPattern)
            Log.d("MainActivity", String.format("downloadSurfaceFile sPattern=%s", sPattern))

            val matcher = pattern.matcher(downloads_str)

            if(matcher.find()){

                val group1 = matcher.group(1)
                val group2 = matcher.group(2)
                val group3 = matcher.group(3)
                val file_name = group1 + group2 + "_" + group3
                val extension = matcher.group(4)
                val surface_name = matcher.group(5)
                val settings = common!!
                // group1 is only digits, but a value beyond Int range makes parseInt throw
                // NumberFormatException.
                val key = Integer.parseInt(group1)

                // Surface title: country name, plus the surface label when two or more files are registered
                val files = AppPreferences.get(AppSettings.context).getString("FILES", "")!!
                Log.d("CommonSurface", "getSurfaceTitle load preference FILES=" + files)
                val countries = settings.getCountry()
                // "*" characters are removed from the country name. When there is no country, the
                // title starts empty and can still get a label.
                var title = if (countries != null) "" + (countries.get("country_name") as String).replace("*", "") else ""
                // This counts "#" characters in FILES. "a#b#" has 2, so the surface label is
                // appended. "a#b" has 1, so the title is the country name alone.
                if (files.length - files.replace("#", "").length >= 2) {
                    val label = settings.getSurfaceLabel(key)
                    if (label.length > 0) {
                        title = title + " [" + label + "]"
                    }
                }

                // fn and ex are appended without URL encoding. The regex limits file_name to
                // digits, letters, "-" and "_".
                val url = resources.getString(R.string.surface_api) + "load_surface_file.php?fn=" + file_name + "&ex=" + extension

                Log.d("MainActivity", String.format("downloadSurfaceFile surface_name=%s file_name=%s url=%s dataset=%s", surface_name, file_name, url, dataset))

                var disp_download_flag = true

                // These three datasets download without the progress display. "updateSurfaceAll"
                // shows a loading toast instead.
                when(dataset){

                    "updateSurfaceList" -> {

                        disp_download_flag = false
                    }

                    "updateSurfaceAll" -> {

                        val message = resources.getString(R.string.mes_loading)
                        showToast(message)

                        disp_download_flag = false
                    }

                    "stationListByMapLocation" -> {

                        disp_download_flag = false
                    }
                }

                val parameter = Bundle()
                parameter.putString("dataset", dataset)
                parameter.putString("title", title)
                parameter.putBoolean("dispProgress", disp_download_flag)

                val directory: File = this.getFilesDir()
                // The temporary name adds "x" to the extension, so "12ab_3.<ext>" is written as
                // "12ab_3.<ext>x". cancelSurfaceFileDownload deletes it through deleteFile(),
                // which only looks in getFilesDir(), so the file must stay in this directory.
                val filepath = File(directory, file_name + "." + extension + "x")
                val fileDownloadTask = AsyncFileDownload()
                fileDownloadTask.totalSize = 0
                fileDownloadTask.readSize = 0
                fileDownloadTask.buffer = ByteArray(1024)
                fileDownloadTask.progressDialog = null
                fileDownloadTask.listener = this
                fileDownloadTask.activity = this
                fileDownloadTask.url = url
                fileDownloadTask.outputFile = filepath
                fileDownloadTask.params = parameter
                // The task is stored before execute(), so a later downloadSurfaceFile or
                // cancelSurfaceFileDownload call can find and cancel it.
                this.fileDownloadTask = fileDownloadTask

                Log.d("MainActivity", "downloadSurfaceFile create asyncfiledownload")
                fileDownloadTask.execute()

            } else {

                Log.d("MainActivity", "downloadSurfaceFile downloads_str == null")
            }

        } else {

            Log.d("MainActivity", "downloadSurfaceFile downloads_str == null")
        }
    }

    fun loadStationInfoByIntentStation(){

        var pref: SharedPreferences = AppPreferences.get(this)
        var sIntentStationCd = pref.getString("INTENT_SC", "")
        Log.d("MainActivity", String.format("loadStationInfoByIntentStation sIntentStationCd=%s", sIntentStationCd))

        // An empty or absent INTENT_SC does nothing. The value is not cleared here, so each call
        // requests the same station again.
        if(0 < sIntentStationCd!!.length){

            var dataset = ""

            // Earth is checked before tile, so when both engines report true the earth dataset is
            // used.
            if(common!!.isEngine("earth")){

                dataset = "stationEarthByIntentStation"

            } else if(common!!.isEngine("tile")){

                dataset = "stationTileByIntentStation"

            } else {

                dataset = "stationInfoByIntentStation"
            }

            loadStationInfoByStation(sIntentStationCd, dataset)
        }
    }

    fun cancelSurfaceFileDownload(filepath: File?, dataset: String){

        var fileDownloadTask = fileDownloadTask

        if(null != fileDownloadTask){

            Log.d("MainActivity", "downloadSurfaceFileCanceled remove asyncfiledownload")

            Log.d("AsyncFileDownload", "dismissProgress")
            // The progress dialog reference is dropped before cancel(true).
            fileDownloadTask.progressDialog = null
            fileDownloadTask.cancel(true)
            this.fileDownloadTask = null

        } else {

            Log.d("MainActivity", "downloadSurfaceFileCanceled asyncfiledownload is not existing")
        }

        Log.d("MainActivity", String.format("downloadSurfaceFileCanceled dataset=%s", dataset))

        if(null != filepath){

            val file_name = filepath.getName()
            Log.d("MainActivity", String.format("downloadSurfaceFileCanceled file_name=%s", file_name))

            // deleteFile() resolves the bare name inside getFilesDir(); the directory part of
            // filepath is ignored.
            if(deleteFile(file_name)){

                Log.d("MainActivity", String.format("downloadSurfaceFileCanceled delete tmp file(%s) from data area", file_name))

            } else {

                Log.d("MainActivity", String.format("downloadSurfaceFileCanceled failed delete tmp file(%s) from data area", file_name))
            }
        }

        // For these two datasets there is no retry and no toast. The method goes straight to
        // clearing DOWNLOADS.
        if(dataset != "stationListByMapLocation" && dataset != "updateSurfaceList"){

            var fragment = getSurfaceFragment()

            // When there is no surface fragment or its viewer is not ready, the method retries and
            // returns before DOWNLOADS is cleared, so the pending entry stays stored.
            if(fragment == null || !fragment.viewer.isReady){

                retryDisplaySurface(dataset)
                return

            } else {

                val message = resources.getString(R.string.mes_surface_download_failure)
                showToast(message)
            }
        }

        // Clearing DOWNLOADS means a later downloadSurfaceFile call finds nothing and starts no
        // task.
        val pref: SharedPreferences = AppPreferences.get(this)
        val editor: SharedPreferences.Editor = pref.edit()
        var download_str = ""
        editor.putString("DOWNLOADS", download_str)
        editor.apply()
        Log.d("MainActivity", String.format("downloadSurfaceFileCanceled save preferences DOWNLOADS=%s", download_str))

        var pref_fc = pref.getInt("FC", 0)
        Log.d("MainActivity", String.format("downloadSurfaceFileCanceled load preferences FC=%d", pref_fc))

        // With FC at 0 a retry follows even on the path that already showed the failure toast.
        if(pref_fc == 0){

            retryDisplaySurface(dataset)
        }
    }

    override fun loadStationInfoByStation(station_cd: String, dataset: String?){

        Log.d("MainActivity", String.format("loadStationInfoByStation station_cd=%s dataset=%s", station_cd, dataset))

        val countries = common!!.getCountry()

        // Without country data the install fragment opens and no request is sent.
        if(countries == null){

            openInstallFragment()

        } else {

            // The cast to String? lets a missing country_cd go out as a null cc instead of
            // throwing.
            val jp = countries.get("country_cd") as String?

            val script = "station_info.php"

            val pref: SharedPreferences = AppPreferences.get(this)
            val preference_lang = pref.getString("lang", resources.getString(R.string.lang_auto))
            val preference_lang_a = pref.getString("lang_a", resources.getString(R.string.lang_auto))
            Log.d("MainActivity", String.format("loadStationInfoByStation load preferences TMP_SC=%s", station_cd))

            // An empty station code only logs. No loading dialog is shown and no request is made.
            if(0 < station_cd.length) {

                Log.d("MainActivity", String.format("loadStationInfoByStation dataset=%s script=%s", dataset, script))

                val parameter = Bundle()
                parameter.putString("dataset", dataset)
                parameter.putString("script", script)
                parameter.putString("sc", station_cd)
                parameter.putString("cc", jp)
                parameter.putString("lc", preference_lang)
                parameter.putString("la", preference_lang_a)
                parameter.putString("rs", "0")
                parameter.putString("rn", "1")

                var nowstation = AppSettings.getFilterString()

                parameter.putString("fs", nowstation)

                toggleLoadingDialog(true)

                val client = apiClient
                // The response goes to ResponseHandler with 3, not DatasetResponseHandler.
                client.httpClient().newCall(client.createRequest(this, parameter)!!).enqueue(ResponseHandler(this, 3))

            } else {

                Log.d("MainActivity", "loadStationInfoByStation station_cd == null")
            }
        }
    }

    override fun getAgreementFragment(): AgreementFragment? {

        val tag = resources.getString(R.string.fr_agreement_tag)
        // The result is null when no fragment has this tag. A fragment of another type under the
        // same tag makes the cast throw ClassCastException.
        var fr = supportFragmentManager.findFragmentByTag(tag) as AgreementFragment?
        Log.d("MainActivity", String.format("getAgreementFragment AgreementFragment is %s", if (fr != null) "existing" else "not existing"))
        return fr
    }

    override fun loadTransit(){

        Log.d("MainActivity", "loadTransit")

        // When getRouteLocation returns true, the method returns before any request, and route
        // search stays as it was.
        if (getRouteLocation("transitByStation")) {
            return
        }

        val route_parameter = getRouteBundle("transitByStation")
        // An empty route bundle also ends the call before the loading dialog and before search is
        // disabled.
        if (route_parameter.size() == 0) {
            return
        }

        val routeFragment = getRouteSearchFragment()

        if (routeFragment != null) {

            // Search is disabled before the request; nothing in this method enables it again.
            routeFragment.setSearchEnabled(false)
        }

        toggleLoadingDialog(true)

        val client = apiClient
        // The transit result reaches DatasetResponseHandler as "transitByStation" with 5.
        client.httpClient().newCall(client.createRequest(this, route_parameter)!!).enqueue(DatasetResponseHandler(this, "transitByStation", 5))
    }

    override fun getAreaFragment(): AreaFragment? {

        val tag = resources.getString(R.string.fr_area_tag)
        // The result is null when no fragment has this tag. A fragment of another type under the
        // same tag makes the cast throw ClassCastException.
        var fr = supportFragmentManager.findFragmentByTag(tag) as AreaFragment?
        Log.d("MainActivity", String.format("getAreaFragment AreaFragment is %s", if (fr != null) "existing" else "not existing"))
        return fr
    }


}
