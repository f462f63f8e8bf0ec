package jp.jalvedor.android.common

import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetBehavior
import g.n_2
import java.io.Serializable
import location.LocationCallback
import route.TransitResultFragment
import settings.AppPreferences
import station.StationContentFragment
import station.StationHandleFragment
import upgrade.UpgradeFragment
import web.WebFragment

class MainActivity : n_2(),
    AdapterView.OnItemClickListener,
    Serializable {

    companion object {
        private const val TAG = "MainActivity"
    }

    @JvmField
    var menuItem: MenuItem? = null

    @JvmField
    var stateFlag = false

    @JvmField
    var locationCallback: LocationCallback? = null

    @JvmField
    var button: Button? = null

    @JvmField
    var optionalFlag: Boolean? = null

    @JvmField
    var secondButton: Button? = null

    @JvmField
    var textValue: String? = null

    @JvmField
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    @JvmField
    var location: Location? = null

    /**
     * Normalizes the route time before saving it. Only "departure" and "arrival" keep a date and a
     * time. Any other type keeps its date but drops the time, and with no date it falls back to
     * "departure" with everything empty. For example, "arrival" with a date but an empty time is
     * saved as "departure", "", "".
     */
    fun setRouteTime(sRouteType: String, sRouteDate: String, sRouteTime: String) {
        // Kotlin parameters are read-only, so they are copied into vars before being normalized.
        var sRouteType = sRouteType
        var sRouteDate = sRouteDate
        var sRouteTime = sRouteTime
        // 正しい時刻設定がない場合はデフォルトで出発時刻に設定する
        if (sRouteType != "departure" && sRouteType != "arrival") {
            // 出発・到着以外の指定では日付があれば時刻のみ消す
            if (sRouteDate.length != 0) {
                sRouteTime = ""
            } else {
                sRouteType = "departure"
                sRouteDate = ""
                sRouteTime = ""
            }
        } else {
            if (sRouteDate.length == 0 || sRouteTime.length == 0) {
                // 日付または時刻の設定がない場合はデフォルトの出発時刻に設定する
                sRouteType = "departure"
                sRouteDate = ""
                sRouteTime = ""
            }
        }

        val edit: SharedPreferences.Editor =
            AppPreferences.getPreferences(this).edit()
        edit.putString("ROUTE_TYPE", sRouteType)
        edit.putString("ROUTE_DATE", sRouteDate)
        edit.putString("ROUTE_TIME", sRouteTime)
        // apply() updates the in-memory preferences at once and writes to disk later. That is why
        // the search fragment below already reads the new values.
        edit.apply()
        Log.d(
            TAG,
            String.format(
                "setRouteTime save preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s",
                sRouteType,
                sRouteDate,
                sRouteTime
            )
        )

        val frSearch =
            routeSearchFragment
        // Runs only when the search fragment is currently attached. Otherwise the saved values are
        // picked up the next time they are read.
        frSearch?.updateRouteTime()
    }

    fun clearStationContentFragment() {
        Log.d(TAG, "clearStationContentFragment")

        val fm = supportFragmentManager
        val srFrStationContent =
            resources.getString(R.string.fr_station_content_tag)
        val frStationContent = fm.findFragmentByTag(srFrStationContent) as StationContentFragment?

        if (frStationContent != null) {
            Log.d(TAG, "clearStationContentFragment frStationContent is already existing")
            // The flag 1 is POP_BACK_STACK_INCLUSIVE, so the tagged entry itself is popped along
            // with everything above it. The pop is asynchronous and happens after this method
            // returns.
            fm.popBackStack(srFrStationContent, 1)
        }
    }

    fun clearStationHandleFragment() {
        Log.d(TAG, "clearStationHandleFragment")

        val fm = supportFragmentManager
        val srFrStationHandle =
            resources.getString(R.string.fr_station_handle_tag)
        val frStationHandle = fm.findFragmentByTag(srFrStationHandle) as StationHandleFragment?

        if (frStationHandle != null) {
            Log.d(TAG, "clearStationHandleFragment frStationContent is already existing")
            // Same as above, the tagged handle entry and everything above it are popped.
            fm.popBackStack(srFrStationHandle, 1)
        }
    }

    /**
     * Removes saved state such as location, route, tutorial progress, agreement, purchase, tile
     * and history keys in one batch. Removing a key that is not stored has no effect.
     */
    fun clearSettings() {
        Log.d(TAG, String.format("clearSetting"))
        val edit: SharedPreferences.Editor =
            AppPreferences.getPreferences(this).edit()
        edit.remove("FC")
        edit.remove("FV")
        edit.remove("FE")
        edit.remove("FX")
        edit.remove("FY")
        // ファイル一覧
        edit.remove("FILES")
        edit.remove("DOWNLOADS")

        edit.remove("X")
        edit.remove("Y")
        edit.remove("Z")
        edit.remove("TMP_FC")
        edit.remove("TMP_X")
        edit.remove("TMP_Y")
        edit.remove("TMP_Z")

        // 保存したルートをクリアする
        edit.remove("PLOT")
        edit.remove("ROUTE")
        edit.remove("ROUTE_RESIZE")

        edit.remove("TUTORIAL_SURFACE_VERSION")
        edit.remove("TUTORIAL_ST_HANDLE_VERSION")
        edit.remove("TUTORIAL_ROUTE_VERSION")
        edit.remove("TUTORIAL_ROUTE_ADD_VERSION")
        edit.remove("TUTORIAL_ROUTE_START_VERSION")
        edit.remove("TUTORIAL_FIREWALL_ROUTE_VERSION")
        edit.remove("TUTORIAL_FIREWALL_PHOTO_VERSION")
        edit.remove("TUTORIAL_FIREWALL_WEATHER_VERSION")
        edit.remove("TUTORIAL_FIREWALL_TRAFFIC_VERSION")
        edit.remove("TUTORIAL_FIREWALL_TIMETABLE_WWW_VERSION")
        edit.remove("TUTORIAL_FIREWALL_ROUTE_RESULT_WWW_VERSION")
        edit.remove("TUTORIAL_MENU_VERSION")
        edit.remove("TUTORIAL_AD_VERSION")
        edit.remove("TUTORIAL_COUNTRY_VERSION")
        edit.remove("TUTORIAL_BORDER_VERSION")
        edit.remove("TUTORIAL_AREA_VERSION")
        edit.remove("TOPICS_DATETIME")
        edit.remove("TUTORIAL_MY_LOCATION_VERSION")
        edit.remove("TUTORIAL_BACKGROUND_LOCATION_VERSION")
        // アプリ・トラッキング・トランスパレンシー許可
        edit.remove("TARGETING_ALLOWANCE")
        edit.remove("TUTORIAL_NEXT_VERSION")
        edit.remove("TUTORIAL_TILE_VERSION")

        // アプリ利用履歴
        edit.remove("FC_HISTORY")

        // アプリの通知機能
        edit.remove("NOTIFICATION")
        // タイル機能
        edit.remove("tile_enabled")

        // インストール日時
        edit.remove("install_datetime")

        // 購入状態
        edit.remove("receipt_product_id")
        edit.remove("receipt_purchase_date_ms")
        edit.remove("receipt_expires_date_ms")
        edit.remove("receipt_is_trial_period")
        // 合意した日時
        edit.remove("agreement_datetime")
        // 合意した日時
        edit.remove("agreement_privacy_policy_app_pass_datetime")
        // 国リスト
        edit.remove("countries_str")
        // トピックスを更新した日時
        edit.remove("TOPICS_DATETIME")
        // タイルをクリアする
        edit.remove("TILES")

        // All removals are committed together. Readers in this process see them immediately, while
        // the disk write happens later.
        edit.apply()

        Log.d(
            TAG,
            "clearSetting clear preferences FC, X, Y, Z, TMP_FC, TMP_X, TMP_Y, TMP_Z, PLOT, ROUTE, NEXT, TUTORIAL_VERSION and so on."
        )
    }

    /**
     * Picks the resizer icon from two inputs. The layout width picks the orientation: 0 gives the
     * vertical icons and anything else the horizontal ones. ROUTE_RESIZE picks close (currently
     * enlarged) or open.
     */
    fun setRouteResizerIcon() {
        Log.d(TAG, String.format("setRouteResizerIcon"))

        val sp =
            AppPreferences.getPreferences(this)
        val bRouteResize = sp.getBoolean("ROUTE_RESIZE", false)
        Log.d(
            TAG,
            String.format(
                "toggleRouteLayoutSize load preference bRouteResize=%s", (if (bRouteResize) "Y" else "N")
            )
        )
        val resources = this.resources
        val iLayoutRouteWidth = resources.getDimensionPixelSize(R.dimen.layout_route_width)
        Log.d(TAG, String.format("toggleRouteLayoutSize iLayoutRouteWidth=%d", iLayoutRouteWidth))

        var sId: String
        if (iLayoutRouteWidth == 0) { // 最大化時
            if (bRouteResize) { // 今最大化されていて元へ戻すので縮小アイコン表示
                sId = "drawable/ic_route_close_vertical"
            } else {  // 今最小化されていて最大化するので拡大アイコン表示
                sId = "drawable/ic_route_open_vertical"
            }
        } else {
            if (bRouteResize) { // 今最大化されていて元へ戻すので縮小アイコン表示
                sId = "drawable/ic_route_close_horizontal"
            } else {  // 今最小化されていて最大化するので拡大アイコン表示
                sId = "drawable/ic_route_open_horizontal"
            }
        }
        Log.d(TAG, String.format("setRouteResizerIcon sId=%s", sId))
        // Looks the drawable up by name at runtime, so the icon file names must match these
        // strings. An unknown name yields 0.
        val iId = resources.getIdentifier(sId, "drawable", packageName)


        val frRouteResult = routeResultFragment
        val frTransitResult = transitResultFragment
        val frTransitContent = transitContentFragment
        // The icon is set on every result view that currently exists. Views that are not attached
        // are skipped.
        frRouteResult?.routeResizerIcon?.setImageResource(iId)
        frTransitResult?.routeResizerIcon?.setImageResource(iId)
        frTransitContent?.routeResizerIcon?.setImageResource(iId)

        postLayoutRefresh()
    }

    /**
     * Looked up by tag on every access rather than cached, so it is null whenever the fragment is
     * not attached.
     */
    val transitResultFragment: TransitResultFragment?
        get() {
            val frTransitResult = supportFragmentManager.findFragmentByTag(
                resources.getString(R.string.fr_transit_result_tag)
            ) as TransitResultFragment?
            Log.d(
                TAG,
                String.format(
                    "getTransitResultFragment TransitResultFragment is %s",
                    (if (frTransitResult == null) "not existing" else "existing")
                )
            )
            if (frTransitResult != null) {
                return frTransitResult
            }
            return null
        }

    val upgradeFragment: UpgradeFragment?
        get() {
            val fr =
                supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_upgrade_tag)) as UpgradeFragment?
            Log.d(
                TAG,
                String.format(
                    "getUpgradeFragment UpgradeFragment is %s",
                    (if (fr == null) "not existing" else "existing")
                )
            )
            return fr
        }

    val webFragment: WebFragment?
        get() {
            val fr =
                supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_web_tag)) as WebFragment?
            Log.d(
                TAG,
                String.format(
                    "getWebFragment WebFragment is %s",
                    (if (fr == null) "not existing" else "existing")
                )
            )
            return fr
        }
}
