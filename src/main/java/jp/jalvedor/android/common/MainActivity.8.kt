package jp.jalvedor.android.common

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.X_2
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.location.LocationSettingsRequest
import com.google.firebase.analytics.FirebaseAnalytics
import content.ArticleListFragment
import content.CountryFragment
import favorite.FavoriteFragment
import g.n_2
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import listener.ConfirmClickListener
import m.J0_2
import offline.OfflineTileStore
import photo.PhotoPagerFragment
import route.MyLocationFragment
import setting.AppSettings
import station.StationContentFragment
import tile.OfflineTilesFragment
import traffic.LineTrafficFragment

/**
 * Hosts the main fragment container cl_main_layout and one shared confirm overlay that every
 * confirm dialog reuses.
 */
class MainActivity : n_2(), AdapterView.OnItemClickListener, J0_2, X_2, Serializable {
    var confirmLayout: LinearLayout? = null
    var confirmTitleView: TextView? = null
    var confirmMessageView: TextView? = null
    var leftButton: Button? = null
    var rightButton: Button? = null
    var progressBar: ProgressBar? = null
    var contentLayout: LinearLayout? = null
    var iconView: ImageView? = null
    var drawerHeaderTitle: TextView? = null
    var logoView: ImageView? = null
    lateinit var firebaseAnalytics: FirebaseAnalytics
    var timer: Timer? = null
    var locationTimer: Timer? = null
    var refreshTimer: Timer? = null
    var common: AppSettings? = null
    var appSettings: OfflineTileStore? = null
    var rewardedAd: RewardedAd? = null
    var headerText: TextView? = null
    var locationSettingsRequest: LocationSettingsRequest? = null
    var currentDataset: String? = null
    var lastLocation: Location? = null
    var buttonLayout: LinearLayout? = null
    var confirmButton: Button? = null
    var routeList: ArrayList<Any>? = null
    val handler: Handler
    val uiHandler: Handler

    fun openArticleList(bundle: Bundle) {
        val TAG = "openArticleListFragment"
        var _f = ""
        try {
            Log.d("MainActivity", "$TAG")
            val fragmentManager = this.supportFragmentManager
            var _dataset = ""
            val fragmentTransaction = fragmentManager.beginTransaction()
            val frArticleList = getArticleListFragment()
            if (frArticleList != null) {
                _f = "$TAG frArticleList is already exists"
                Log.d("MainActivity", _f)
            }
            else
            {
                _dataset = "openArticleList"
                // This writes "dataset" into the caller's bundle, replacing any value the caller
                // set under that key.
                bundle.putString("dataset", _dataset)
                // フラグメントを生成
                var _frag = ArticleListFragment()
                // バンドルを設定
                _frag.arguments = bundle
                // バックキーを設定する
                fragmentTransaction.addToBackStack(common!!.getStringByName("fr_article_list_tag"))
                // アニメーションを設定する
                val slideLeft = Slide()
                slideLeft.slideEdge = Gravity.LEFT
                val slideRight = Slide()
                slideRight.slideEdge = Gravity.RIGHT
                // The new fragment slides in from the right and the old one out to the left. Going
                // back reverses this.
                _frag.enterTransition = slideRight
                _frag.exitTransition = slideLeft
                _frag.returnTransition = slideRight
                _frag.reenterTransition = slideLeft

                // フラグメントを置き換える
                fragmentTransaction.replace(R.id.cl_main_layout, _frag, common!!.getStringByName("fr_article_list_tag"))
                _f = "$TAG create frArticleList"
                Log.d("MainActivity", _f)
            }
            // If the fragment already exists, nothing was added and the commit is empty, so the
            // screen does not change.
            fragmentTransaction.commit()
        } catch (e: Exception) {
            _f = "$TAG cannot access fragments"
            Log.d("MainActivity", String.format(_f))
        }
    }

    /**
     * Returns 0, 1 or 2 from the fragments present and the back stack depth. The value 1 needs a
     * station handle and exactly one back stack entry.
     */
    fun getLayoutFloatStatus(): Int {
        val TAG = "MainActivity"
        val fragmentManager = this.supportFragmentManager
        val iBackStackCount = fragmentManager.backStackEntryCount
        var iFloat = 0
        Log.d(TAG, String.format("getLayoutFloatStatus iBackStackCount=%d", iBackStackCount))
        // StationHandleのフラグメントを取得する
        val frStationHandle = fragmentManager.findFragmentByTag(resources.getString(2131886509))
        // StationContentのフラグメントを取得する
        val frStationContent = fragmentManager.findFragmentByTag(resources.getString(R.string.fr_station_content_tag))
        // Favoriteのフラグメントを取得する
        val frFavorite = fragmentManager.findFragmentByTag(resources.getString(2131886504)) as FavoriteFragment?
        fragmentManager.findFragmentByTag(resources.getString(2131886503))
        fragmentManager.findFragmentByTag(resources.getString(2131886522))
        fragmentManager.findFragmentByTag(resources.getString(2131886520))
        // Queryのフラグメントを取得する
        val frQuery = fragmentManager.findFragmentByTag(resources.getString(2131886506))
        // Mapのフラグメントを取得する
        val frMap = fragmentManager.findFragmentByTag(resources.getString(2131886496))
        // Agreementのフラグメントを取得する
        val frAgreement = getAgreementFragment()
        // Webのフラグメントを取得する
        val frWeb = getWebFragment()
        // Countryのフラグメントを取得する
        val frCountry = getCountryFragment()
        // Areaのフラグメントを取得する
        val frArea = getAreaFragment()
        // Languageのフラグメントを取得する
        val frLanguage = getLanguageFragment()
        // Upgradeのフラグメントを取得する
        val frUpgrade = getUpgradeFragment()
        // Routeのフラグメントを取得する
        val frRoute = getRouteFragment()
        // ArticleListのフラグメントを取得する
        val frArticleList = getArticleListFragment()
        // Articleのフラグメントを取得する
        val frArticle = getArticleFragment()
        // Offlineのフラグメントを取得する
        val frOffline = getOfflineFragment()

        // Any of these overlay fragments marks the float state as 2. With none of them and no
        // station handle, the result stays 0.
        if (frStationContent != null ||
            frQuery != null ||
            frAgreement != null ||
            frRoute != null ||
            frCountry != null ||
            frArea != null ||
            frLanguage != null ||
            frUpgrade != null ||
            frWeb != null ||
            frArticleList != null ||
            frArticle != null ||
            frOffline != null
        ) {
            iFloat = 2
            Log.d(TAG, String.format("getLayoutFloatStatus frStationContent or frRouteResult is existing"))
        }
        if (frQuery != null) {
            iFloat = 2
            Log.d(TAG, String.format("getLayoutFloatStatus frQuery is already existing"))
        }
        // This check runs last, so a station handle with exactly one back stack entry yields 1
        // even if an overlay above set 2. With any other count, the earlier value (0 or 2) stays.
        if (frStationHandle != null) {
            Log.d(TAG, String.format("getLayoutFloatStatus frStationHandle is existing"))
            // Both branches set the same value, so frMap changes only the log output, not the
            // result.
            if (frMap != null) {
                Log.d(TAG, String.format("getLayoutFloatStatus frMap is existing"))
                if (iBackStackCount == 1) {
                    Log.d(TAG, String.format("getLayoutFloatStatus layout_float set visible"))
                    iFloat = 1
                } else {
                    Log.d(TAG, String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount))
                }
            }
            else {
                if (iBackStackCount == 1) {
                    Log.d(TAG, String.format("getLayoutFloatStatus layout_float set visible"))
                    iFloat = 1
                } else {
                    Log.d(TAG, String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount))
                }
            }
        }
        Log.d(TAG, String.format("getLayoutFloatStatus iFloat=%d", iFloat))
        return iFloat
    }

    fun openFirewallBottomSheet(uri: Uri, sType: String?) {
        Log.d("MainActivity", String.format("openBottomSheetFirewall sType=%s uri=%s", sType, uri.toString() ?: ""))
    }

    fun getLineTrafficFragment(): LineTrafficFragment? {
        val tag = "getLineTrafficFragment"
        Log.d("MainActivity", "$tag")
        val frStop = getStopFragment()
        var frLineTraffic : LineTrafficFragment? = null
        // Returns null when there is no stop fragment, or when the stop fragment holds no line
        // traffic fragment.
        if (frStop != null) {
            frLineTraffic = frStop.lineTrafficFragment
            if (frLineTraffic != null) {
                Log.d("MainActivity", "$tag LineTrafficFragment is existing")
            } else {
                Log.d("MainActivity", "$tag LineTrafficFragment is not existing")
            }
        }
        return frLineTraffic
    }

    /** Confirmメッセージの表示 */
    fun openConfirm(confirmStatus: Int) {
        val _tag = "openConfirm"
        Log.d("MainActivity", String.format("$_tag iConfirmStatus=%d", confirmStatus))
        // The overlay fades to 0.95 alpha, not 1.0, over 500 ms, so the content behind stays
        // faintly visible.
        val animation = AlphaAnimation(0.0f, 0.95f) // アニメーションを生成
        animation.duration = 500 // フェードインを500ミリ秒で行う
        // confirmLayout and appSettings must be set before this call; the !! operators throw if
        // either is null.
        confirmLayout!!.startAnimation(animation) // アニメーションを開始
        confirmLayout!!.visibility = View.VISIBLE // 確認メッセージのレイアウトを表示する
        // The status code is handed to appSettings along with the view state, so this is the only
        // place that records which confirm is shown.
        appSettings!!.showConfirm(confirmStatus)
    }


    fun getMyLocationFragment() : MyLocationFragment?
    {
        val _tag = "getMyLocationFragment"
        val frMyLocation = this.supportFragmentManager.findFragmentByTag(
            this.resources.getString(R.string.fr_my_location_tag)
        ) as MyLocationFragment?

        Log.d("MainActivity", String.format("$_tag MyLocationFragment is %s",
            if (frMyLocation != null) "existing" else "not existing"))

        return frMyLocation
    }

    fun openConfirmAd()
    {
        val TAG = "openConfirmAd"
        Log.d("MainActivity", TAG)

        var _b : Boolean = true
        if (_b) {
            val _s = "ad"
            _b = common!!.isAvailable(_s)
        }
        if (!_b) {
            return
        }

        // The ad dialog opens only when confirmStatus() returns 0. Any other value returns without
        // touching the confirm view.
        var _i = this.appSettings!!.confirmStatus()
        if (_i != 0) {
            return
        }
        if (common!!.isPaidUser()) {
            // プレミアムを購入済みの場合は、表示しない
            val productId = common!!.getPaidProductID()
            if (d9.m_2.H0(productId, "premium", false)) {
                return
            }
        }

        // Both resource flags must be true. Turning off either one hides the dialog for every
        // user.
        if (!this.resources.getBoolean(R.bool.ad_use_mobile_ads)) {
            return
        }
        if (!this.resources.getBoolean(R.bool.ad_use_rewarded_video)){
            return
        }


        // closeConfirm runs before initConfirmView, so any earlier dialog is closed before the
        // shared buttons and texts are reset.
        this.closeConfirm()
        this.initConfirmView()
        // ボタンを設定する
        this.leftButton!!.setText(R.string.button_cancel)
        this.rightButton!!.setText(R.string.button_yes)
        val onClick_2 = ConfirmClickListener(this, 0)
        this.leftButton!!.setOnClickListener(onClick_2)
        val onClick_3 = ConfirmClickListener(this, 1)
        this.rightButton!!.setOnClickListener(onClick_3)
        // タイトルを設定する
        this.confirmTitleView!!.setText(R.string.title_message_is_ad)

        // メッセージを設定する
        this.confirmMessageView!!.setText(R.string.disp_message_is_ad)

        // 確認レイアウトに表示する
        this.openConfirm(21)

    }

    fun getOfflineFragment() : OfflineTilesFragment?
    {
        val _tag = "getOfflineFragment"
        val frOffline = this.supportFragmentManager.findFragmentByTag(
            this.resources.getString(R.string.fr_offline_tag)
        ) as OfflineTilesFragment?

        Log.d("MainActivity", String.format("$_tag OfflineFragment is %s",
            if (frOffline != null) "existing" else "not existing"))
        return frOffline
    }

    fun openConfirmBackgroundLocation()
    {
        val TAG = "openConfirmBackgroundLocation"
        Log.d("MainActivity", TAG)

        var _b : Boolean = true
        if (_b) {
            val _s = "background_location"
            _b = common!!.isAvailable(_s)
        }
        if (!_b) {
            return
        }

        // 位置情報の許可がない場合は、処理しない
        if (_b) {
            _b = checkLocationPermission()
        }
        if (!_b) {
            return
        }

        val strFmt = "checkBackgroundLocationPermission"
        Log.d("MainActivity", String.format(strFmt))
        // Android 10 (SDK 29) 以降は、バックグラウンドの権限を確認する
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            // 権限が許可されたか確認する(background)
            val permissionState = D.j_2.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            _b = (permissionState == PackageManager.PERMISSION_GRANTED)
        } else {
            // 基本の位置情報の権限で判定する
            _b = checkLocationPermission()
        }
        Log.d("MainActivity", String.format("checkBackgroundLocationPermission bCheck=%s", if (_b) "Y" else "N"))
        // The dialog is shown only while background location is not granted. The basic location
        // permission must already be held (checked above).
        if (_b) {
            return
        }


        var _i = this.appSettings!!.confirmStatus()
        if (_i != 0) {
            return
        }
        // The dialog also requires the "ppsdk" feature flag.
        if (!common!!.isFeatureFlagOn("ppsdk")) {
            return
        }

        this.closeConfirm()
        this.initConfirmView()
        // ボタンを設定する
        this.leftButton!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_setting, 0, 0, 0)
        this.leftButton!!.setText(R.string.button_setting)
        this.rightButton!!.setText(R.string.button_yes)
        // Codes 4 and 5 belong to this dialog, 0 and 1 to the ad dialog, and 2 and 3 to the
        // country dialog. Each button gets its own code, so the listener can tell dialogs and
        // buttons apart.
        val onClick_2 = ConfirmClickListener(this, 4)
        this.leftButton!!.setOnClickListener(onClick_2)
        val onClick_3 = ConfirmClickListener(this, 5)
        this.rightButton!!.setOnClickListener(onClick_3)

        // タイトルを設定する
        this.confirmTitleView!!.setText(R.string.title_message_background_location)

        // メッセージを設定する
        this.confirmMessageView!!.setText(R.string.format_message_background_location)

        // 確認レイアウトに表示する
        this.openConfirm(41)

    }

    fun getPhotoPagerFragment() : PhotoPagerFragment?
    {
        val TAG = "getPhotoPagerFragment"
        Log.d("MainActivity", TAG)
        var frPhotoPager : PhotoPagerFragment? = null
        var _f : String
        val frStationContent = this.supportFragmentManager.findFragmentByTag(
            this.resources.getString(R.string.fr_station_content_tag)
        ) as StationContentFragment?
        if (frStationContent != null) {
            frPhotoPager = frStationContent.photoPagerFragment
            _f = "$TAG PhotoPagerFragment is existing"
            Log.d("MainActivity", _f)
        } else {
            _f = "$TAG PhotoPagerFragment is not existing"
            Log.d("MainActivity", _f)
        }
        // PhotoPagerFragmentを取得します。
        return frPhotoPager
    }

    fun openConfirmCountry()
    {
        val TAG = "openConfirmCountry"
        Log.d("MainActivity", TAG)

        var _b : Boolean = true
        if (_b) {
            val _s = "country"
            _b = common!!.isAvailable(_s)
        }
        if (!_b) {
            return
        }

        var _i = this.appSettings!!.confirmStatus()
        if (_i != 0) {
            return
        }
        // The dialog is skipped only for users who are both paid and premium. Paid users who are
        // not premium still see it.
        if (common!!.isPaidUser()) {
            if (common!!.isPremiumUser()) {
                // 課金済みの場合は、表示しない
                return
            }
        }

        this.closeConfirm()
        this.initConfirmView()
        // ボタンを設定する
        this.leftButton!!.setText(R.string.button_cancel)
        this.rightButton!!.setText(R.string.button_yes)
        // Cancel sends 2 and yes sends 3.
        val onClick_2 = ConfirmClickListener(this, 2)
        this.leftButton!!.setOnClickListener(onClick_2)
        val onClick_3 = ConfirmClickListener(this, 3)
        this.rightButton!!.setOnClickListener(onClick_3)

        // タイトルを設定する
        this.confirmTitleView!!.setText(R.string.title_message_is_tax_free)

        // メッセージを設定する
        this.confirmMessageView!!.setText(R.string.disp_message_is_tax_free)

        // 確認レイアウトに表示する
        this.openConfirm(22)

    }

    fun openCountryFragment(dictPrev: HashMap<String, String>, dataset: String) {
        // 開いたことがあるか調べて、フラグメントを取得する。
        // スタックに登録しなおす。
        val TAG = "openCountryFragment"
        Log.d("MainActivity", TAG)
        this.getTileFragment()?.let {
            // While the tile store is busy, the tile fragment is dismissed and the country screen
            // is not opened at all. When the store is not busy, the tile fragment is left open.
            if (this.appSettings!!.isBusy()) {
                it.dismiss()
                return
            }
        }

        var _dataset = dataset
        var _f = ""
        // An empty dataset falls back to the default. Paid premium users get
        // "openCountryListPaid", everyone else gets "openCountryList".
        if ( _dataset == "") {
            // デフォルトの切り替え
            if (common!!.isPaidUser()) {
                if (common!!.isPremiumUser()) {
                    _dataset = "openCountryListPaid"
                } else {
                    _dataset = "openCountryList"
                }
            } else {
                _dataset = "openCountryList"
            }
        }
        _f = "$TAG dataset=%s"
        Log.d("MainActivity", String.format(_f, _dataset))
        val fragmentManager = this.supportFragmentManager
        try {
            val fragmentTransaction = fragmentManager.beginTransaction()

            // フラグメントの存在チェックをして、あればバックスタックから取り除く
            // 通常とインストール時の2種類のタグを確認する
            var id = this.resources.getString(R.string.fr_country_tag)
            if ((fragmentManager.findFragmentByTag(id) as CountryFragment?) != null) {
                Log.d("MainActivity", "$TAG frCountry is already exists")
                // Both the normal and install tags are popped inclusively, so at most one
                // CountryFragment stays on the back stack. The pops are queued before this
                // transaction's commit, so they run first.
                fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            id = this.resources.getString(R.string.fr_install_country_tag)
            if ((fragmentManager.findFragmentByTag(id) as CountryFragment?) != null) {
                Log.d("MainActivity", "$TAG frCountry is already exists")
                fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            // フラグメント名の引数判断
            var _fl = "install"
            var _tag : String
            // When d9.m_2.H0 matches _dataset with "install", the install tag is used. The
            // existence checks above look for both tags, so either one is found next time.
            if (d9.m_2.H0(_dataset, _fl, false)) {
                // インストール時の場合
                _tag = this.resources.getString(R.string.fr_install_country_tag)
            } else {
                // 通常の場合
                _tag = this.resources.getString(R.string.fr_country_tag)
            }

            // バンドルを作成し、キー「dataset」の値を設定する
            val bundle = Bundle()
            bundle.putString("dataset", _dataset)

            for (_str in dictPrev.keys) {
                // These keys go in after "dataset", so a "dataset" key in dictPrev overrides the
                // chosen dataset.
                bundle.putString(_str, dictPrev[_str])
            }

            // フラグメントを生成
            val fragment = CountryFragment()
            // 追加したバンドルを設定
            fragment.arguments = bundle

            // バックキーを設定する
            fragmentTransaction.addToBackStack(_tag);

            // アニメーションを設定する
            val slideLeft = Slide()
            slideLeft.slideEdge = Gravity.LEFT
            val slideRight = Slide()
            slideRight.slideEdge = Gravity.RIGHT
            fragment.let {
                it.enterTransition = slideRight
                it.exitTransition = slideLeft
                it.returnTransition = slideRight
                it.reenterTransition = slideLeft
            }

            // フラグメントを置き換える
            fragmentTransaction.replace(R.id.cl_main_layout, fragment, _tag)
            _f = "$TAG create frCountry"
            Log.d("MainActivity",_f)

            fragmentTransaction.commit()

        } catch (e: Exception) {
            Log.d("MainActivity", String.format("$TAG cannot access fragments"))
        }
    }

}
