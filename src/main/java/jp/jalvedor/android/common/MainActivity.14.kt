package jp.jalvedor.android.common

import A7.D_2
import A7.TileFragment

import C7.b_2
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.X_2
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.gms.location.LocationSettingsRequest
import com.google.firebase.analytics.FirebaseAnalytics

import g.n_2
import java.io.Serializable
import java.util.HashMap
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.regex.Pattern
import jp.jalvedor.android.application.App
import jp.jalvedor.android.setting.SettingPrefActivity

import m.J0_2

import n7.CodeListAdapter

import o7.e_2
import o7.f_2

import q7.c_2

import r7.A_2
import r7.B_2
import r7.C_2
import r7.I_2
import r7.J_2
import r7.LanguageFragment
import r7.M_2
import r7.O_2
import r7.P_2
import r7.Q_2

import u7.E_2
import u7.F_2
import u7.G_2
import u7.H_2
import u7.K_2
import u7.L_2
import u7.S_2
import u7.T_2
import u7.U_2
import u7.V_2
import u7.W_2
import u7.v_2
import u7.w_2
import u7.x_2
import u7.y_2
import u7.z_2

import x7.d_2

import y7.a_2

import z7.g_2
import z7.h_2
import z7.i_2
import z7.j_2
import z7.k_2
import z7.l_2
import z7.m_2
import z7.o_2
import z7.p_2
import z7.q_2
import z7.r_2
import z7.s_2
import z7.t_2
import z7.u_2

import a7.OfflineTileStore
import o7.AsyncFileDownload
import o7.VersionDialogFragment

// Members used here and declared in the other parts of this class:
// fun showFeedbackDialog(String, String, String)
// fun toggleToolbarItemsVisibility()
// fun cancelSurfaceFileDownload(File?, String)
// fun openAreaFragment()
// fun getLanguageFragment(): LanguageFragment?
// fun openArticleList(Bundle)
// fun openCountryFragment(HashMap, String)
// fun openMyLocationFragment()
// fun openOfflineFragment()
// fun openUpgradeFragment(HashMap)
// fun openWebFragment(String)
// fun removeBackStackFragments(Boolean)
// fun cancelLocationTimer()
// fun getTileFragment(): TileFragment?
// fun clearSettings()
// fun stopLocationUpdates()
// fun showToast(String)
// fun toggleLoadingDialog(Boolean)
class MainActivity : n_2(),
        f_2, e_2, AdapterView.OnItemClickListener, J0_2, j_2, s_2, p_2,
        r_2, k_2, g_2, i_2, z7.n_2, m_2, t_2, l_2, q_2, u_2, o_2, h_2,
        x7.j_2, x7.k_2, x7.g_2, x7.i_2, x7.h_2, d_2,
        q7.e_2, q7.f_2, q7.d_2, c_2, q7.j_2, q7.i_2, q7.g_2, q7.h_2,
        C7.f_2, C7.h_2, C7.g_2, C7.d_2, C7.c_2, b_2,
        y7.c_2, a_2, y7.b_2, y7.h_2, y7.i_2, y7.g_2,
        v7.a_2, v7.b_2, v7.c_2,
        o7.b_2,
        X_2, Serializable,
        o7.k_2,
        p7.j_2,
        s7.e_2, s7.g_2,
        B7.c_2, B7.b_2, B7.a_2,
        x_2, y_2, u7.r_2, u7.s_2, u7.u_2, w_2, v_2, u7.t_2, z_2, u7.k_2, u7.m_2, u7.l_2, u7.n_2, u7.j_2, u7.i_2,
        U_2, V_2, S_2, W_2, T_2, F_2, G_2, H_2, E_2, L_2, K_2,
        p7.q_2, p7.l_2, p7.k_2, p7.o_2, p7.i_2, p7.n_2, p7.p_2, p7.m_2, p7.e_2, p7.c_2, p7.d_2,
        Q_2, O_2, P_2,
        C_2, r7.z_2, B_2, r7.u_2, r7.x_2, r7.y_2, r7.s_2, r7.w_2, r7.d_2, r7.c_2, r7.b_2, r7.L_2,
        J_2, r7.K_2, r7.H_2, M_2, I_2, r7.G_2,
        t7.m_2, t7.k_2, t7.l_2, t7.h_2, t7.g_2, t7.e_2, t7.f_2, t7.i_2, t7.j_2, t7.d_2, t7.c_2,
        U0.o_2, U0.b_2,
        n7.b_2,
        u7.C_2, u7.e_2, x7.c_2, x7.a_2,
        s7.f_2, p7.b_2,
        r7.a_2, r7.t_2, A_2, r7.v_2, r7.n_2, r7.l_2, r7.j_2, r7.i_2, r7.g_2, r7.m_2,
        r7.h_2, p7.x_2, p7.t_2, p7.w_2, p7.v_2, p7.u_2, A7.K_2, A7.I_2, A7.M_2, A7.r_2,
        A7.p_2, A7.x_2, A7.v_2, A7.t_2, A7.E_2, A7.L_2, A7.q_2,
        A7.A_2, A7.C_2, A7.s_2, A7.z_2, A7.y_2, A7.u_2, D_2, A7.B_2, A7.H_2, A7.F_2,
        A7.G_2, A7.w_2, A7.J_2, p7.C_2, p7.B_2, p7.z_2, p7.A_2,
        x7.n_2, x7.m_2, A7.j_2, A7.i_2, A7.h_2, A7.f_2, A7.e_2, A7.g_2 {
    // Used to pick out surface files when clearing them. With find() and the leading ^, only the
    // start of the name has to match: "12ab_3" and "12ab_3.dat" both match, while "ab_3" or
    // "12ab3" do not.
    companion object {
        /** パターンマッチ ^の意味は先頭、次に０から９のマッチング */
        @JvmField
        val codePattern: Pattern = Pattern.compile(
                "^([0-9]+)([-A-Za-z]+)_([0-9]+)"
        )
    }
    var firstButton: Button? = null
    var rightButton: Button? = null
    var fileDownloadTask: AsyncFileDownload? = null
    var firebaseAnalytics: FirebaseAnalytics? = null
    var timer: Timer? = null
    var common: U0.j_2? = null
    var appSettings: OfflineTileStore? = null
    var optionsMenu: Menu? = null
    var searchView: SearchView? = null
    var searchMenuItem: MenuItem? = null
    var menuItem: MenuItem? = null
    var billingClient: U0.d_2? = null
    var drawerLayout: DrawerLayout? = null
    var drawerAdapter: CodeListAdapter? = null
    var drawerList: ListView? = null
    var drawerToggle: n7.C_2? = null
    var adShown: Boolean = false
    var connectivityManager: ConnectivityManager? = null
    var locationSettingsRequest: LocationSettingsRequest? = null
    var button: Button? = null
    // Returning true shows the menu.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d("MainActivity", "onCreateOptionsMenu")
        menuInflater.inflate(R.menu.menu_main, menu)
        optionsMenu = menu

        searchMenuItem = menu.findItem(R.id.action_search)
        searchView = menu.findItem(R.id.action_search).actionView as SearchView?
        searchView!!.setOnQueryTextListener(this)
        searchView!!.setOnSearchClickListener(n7.o_2())
        searchView!!.queryHint = resources.getString(R.string.search_hint)

        // Both menuItem and searchMenuItem are stored before toggleToolbarItemsVisibility runs.
        menuItem = optionsMenu!!.findItem(R.id.action_done)
        toggleToolbarItemsVisibility()
        return true
    }
    override fun onDestroy() {
        Log.d("MainActivity", "onDestroy")
        // The superclass is destroyed before the billing teardown below runs.
        super.onDestroy()

        // The billing connection is ended only when s("upgrade") is true. billingClient must then
        // be non-null, or the !! below throws.
        if (common!!.s("upgrade")) {
            val client = billingClient!!
            // w0 is called before any part of the connection is torn down.
            client.w0(U0.w_2.b(12))
            // Ends the billing connection.
            try {
                if (client.d != null) {
                    client.d.b()
                }
                if (client.h != null) {
                    val connection = client.h
                    // e and d are changed together while holding connection.c, so code locking on
                    // the same object never sees one changed without the other.
                    synchronized(connection.c) {
                        connection.e = null
                        connection.d = true
                    }
                }
                // Unbinding needs both h and g. Setting h to null afterwards keeps a second call
                // from unbinding the same connection again.
                if (client.h != null && client.g != null) {
                    zzb.zzj("BillingClient", "Unbinding from service.")
                    client.e.unbindService(client.h)
                    client.h = null
                }
                client.g = null
                val executorService: ExecutorService? = client.v
                if (executorService != null) {
                    // shutdownNow interrupts running tasks and drops queued ones. Clearing v means
                    // a repeated teardown skips this step.
                    executorService.shutdownNow()
                    client.v = null
                }
            } catch (e2: Exception) {
                zzb.zzl("BillingClient", "There was an exception while ending connection!", e2)
            } finally {
                // Runs even when the teardown above throws, so a is always 3 once onDestroy has
                // passed the upgrade check.
                client.a = 3
            }
        }
    }
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        Log.d("MainActivity", String.format("AdapterView.OnItemClickListener onItemClick i=%d", position))
        drawerLayout!!.closeDrawer(drawerList!!)
        // Each drawer item is a map holding "code". The drawer closes first, so an item without a
        // code still closes it.
        val item = drawerAdapter!!.getItem(position) as HashMap<String?, String?>
        val code = item["code"]

        Log.d("MainActivity", String.format("onItemClick position=%d code=%s", position, code))
        if (code == null) {
            return
        }
        val fragmentManager = supportFragmentManager

        val tracker: Tracker = (application as App).getTracker(
                resources.getString(
                        R.string.analytics_app_tracker
                )
        )
        when (code) {
            "country" -> openCountryFragment(
                    HashMap<String, String>(),
                    ""
            )
            "offline" -> openOfflineFragment()
            "language" -> {
                Log.d("MainActivity", "openLanguageFragment")
                val fragment: TileFragment? = getTileFragment()
                if (fragment != null) {
                    // With an active tile fragment, the selector opens inside that fragment and no
                    // language fragment is added.
                    if (appSettings!!.isActive()) {
                        fragment.openLanguageSelector()
                        return
                    }
                }
                val manager: FragmentManager = supportFragmentManager
                try {
                    val ft: FragmentTransaction = manager.beginTransaction()
                    // If a language fragment already exists, the transaction commits with no
                    // operations and nothing is pushed onto the back stack.
                    var frLanguage = getLanguageFragment()
                    if (frLanguage != null) {
                        Log.d("MainActivity", "openLanguageFragment frLanguage is already exists")
                    } else {
                        val args = Bundle()
                        args.putString("dataset", "openLanguageList")
                        frLanguage = LanguageFragment()
                        frLanguage.arguments = args
                        // The back stack entry name and the fragment tag are both
                        // Z("fr_language_tag").
                        ft.addToBackStack(common!!.Z("fr_language_tag"))
                        // The fragment enters from the right and exits to the left. Popping it
                        // back reverses these, since return uses the enter slide and reenter uses
                        // the exit slide.
                        val exitSlide = Slide()
                        exitSlide.slideEdge = Gravity.LEFT
                        val enterSlide = Slide()
                        enterSlide.slideEdge = Gravity.RIGHT
                        frLanguage.enterTransition = enterSlide
                        frLanguage.exitTransition = exitSlide
                        frLanguage.returnTransition = enterSlide
                        frLanguage.reenterTransition = exitSlide
                        ft.replace(R.id.container, frLanguage, common!!.Z("fr_language_tag"))
                        Log.d("MainActivity", "openLanguageFragment create frLanguage")
                    }
                    ft.commit()
                } catch (e2: Exception) {
                    Log.d("MainActivity", String.format("openLanguageFragment cannot access fragments"))
                }
            }
            "area" -> openAreaFragment()
            "topics" -> {
                val args = Bundle()
                openArticleList(args)
            }
            "setting" -> startActivityForResult(Intent(this, SettingPrefActivity::class.java), 101)
            "upgrade" -> openUpgradeFragment(HashMap<String, String>())
            "about_my_location" -> openMyLocationFragment()
            "feedback" -> {
                val feedback = common!!.Z("feedback")
                val okFeedback = common!!.Z("feedback_confirm")
                val okMsgFeedback = common!!.Z("bt_ok")
                showFeedbackDialog(feedback, okFeedback, okMsgFeedback)
            }
            "rate_this_app" -> {
                if (resources.getBoolean(R.bool.has_analytics)) {
                    tracker.send(
                            HitBuilders.EventBuilder()
                                    .setCategory(resources.getString(R.string.analytics_category_user))
                                    .setAction(resources.getString(R.string.analytics_action_rate_this_app))
                                    .setLabel("")
                                    .build()
                    )
                }
                // The market: URI needs a store app to handle it. Without one,
                // ActivityNotFoundException leads to the web page for the same package id.
                try {
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)
                            )
                    )
                } catch (e2: ActivityNotFoundException) {
                    // No se pudo abrir la Play Store
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                            )
                    )
                }
            }
            "privacy_policy", "help", "terms_of_use" -> openWebFragment(code)
            "clear_setting" -> clearSettings()
            "clear_surface_files" -> {
                Log.d("MainActivity", "clearSurfaceFiles")
                val files = fileList()
                for (file in files) {
                    // Only names matching codePattern are deleted. deleteFile returning false is
                    // logged and the loop goes on.
                    if (codePattern.matcher(file).find()) {
                        if (deleteFile(file)) {
                            Log.d("MainActivity", String.format("clearSurfaceFiles delete file from data area(%s)", file))
                        } else {
                            Log.d("MainActivity", String.format("clearSurfaceFiles not exists file in data area(%s)", file))
                        }
                    }
                }
                // These keys are removed in one batch after the files. apply() writes
                // asynchronously, so the toast can show before the write finishes.
                val editor: SharedPreferences.Editor = I5.a_2.C(this).edit()
                editor.remove("FC")
                editor.remove("FILES")
                editor.remove("DOWNLOADS")
                editor.remove("X")
                editor.remove("Y")
                editor.remove("Z")
                editor.remove("TMP_FC")
                editor.remove("TMP_X")
                editor.remove("TMP_Y")
                editor.remove("TMP_Z")
                editor.remove("PLOT")
                editor.remove("ROUTE")
                editor.remove("NEXT")
                editor.remove("NOTIFICATION")
                editor.remove("FC_HISTORY")
                editor.apply()
                Log.d("MainActivity", "clearSurfaceFiles clear all preferences ")
                showToast(resources.getString(R.string.clear_surface_files) + "!")
            }
        }
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.d("MainActivity", String.format("onKeyDown keyCode=%d", keyCode))
        // The hardware menu key toggles the drawer and is consumed. Every other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d("MainActivity", String.format("onKeyDown keyCode == MENU isDrawerOpen=%s", if (drawerLayout!!.isDrawerOpen(drawerList!!)) "Y" else "N"))
            if (!drawerLayout!!.isDrawerOpen(drawerList!!)) {
                drawerLayout!!.openDrawer(drawerList!!)
            } else {
                drawerLayout!!.closeDrawer(drawerList!!)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    override fun onLowMemory() {
        Log.d("MainActivity", "onLowMemory")
        super.onLowMemory()
    }
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        Log.d("MainActivity", String.format("onMultiWindowModeChanged isInMultiWindowMode=%s", if (isInMultiWindowMode) "Y" else "N"))
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        // Entering multi-window mode clears the back stack and shows a message. Leaving it does
        // nothing extra.
        if (isInMultiWindowMode) {
            removeBackStackFragments(true)
            val msg = getString(R.string.mes_in_multi_window)
            showToast(msg)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d("MainActivity", "onOptionsItemSelected")
        if (item.itemId == R.id.action_done) {
            Log.d("MainActivity", "onClickMenuItemDone")
            val languageFragment = getLanguageFragment()
            if (languageFragment != null) {
                Log.d("LanguageFragment", "onClickDone")
                val saListLang = languageFragment.saListLang
                val saListLangA = languageFragment.saListLangA
                if (saListLang != null && saListLangA != null) {
                    val selectedIndexLang = saListLang.getSelectedIndex()
                    val selectedIndexLangA = saListLangA.getSelectedIndex()
                    Log.d("LanguageFragment", String.format("onClickDone selectedIndexLang=%d selectedIndexLangA=%d", selectedIndexLang, selectedIndexLangA))
                    // A negative index means no selection. Both lists need a selection, otherwise
                    // the selection is cancelled and nothing is saved.
                    if (selectedIndexLang >= 0 && selectedIndexLangA >= 0) {
                        val itemLang = saListLang.getItem(selectedIndexLang) as HashMap<*, *>
                        val itemLangA = saListLangA.getItem(selectedIndexLangA) as HashMap<*, *>
                        val lang = itemLang["code"] as String?
                        var langA = itemLangA["code"] as String
                        // A secondary language equal to the primary one is stored as an empty
                        // string in "lang_a".
                        if (langA == lang) {
                            langA = ""
                        }
                        val editor: SharedPreferences.Editor = I5.a_2.C(languageFragment.ctx).edit()
                        editor.putString("lang", lang)
                        editor.putString("lang_a", langA)
                        editor.apply()
                        Log.d("LanguageFragment", "onClickDone save preferences lang=" + lang + " lang_a=" + langA)
                        // a0 runs after the new values are applied to the editor. The map variant
                        // is used when either the "tile" or the "earth" flag is set, and
                        // applyLanguage only when neither is.
                        languageFragment.common!!.a0()
                        if (!languageFragment.common!!.f("tile")) {
                            if (!languageFragment.common!!.f("earth")) {
                                languageFragment.applyLanguage()
                            } else {
                                languageFragment.applyLanguageToMap()
                            }
                        } else {
                            languageFragment.applyLanguageToMap()
                        }
                    } else {
                        Log.d("LanguageFragment", "onClickDone saListLang or saListLangA not selected")
                        languageFragment.cancelSelection()
                    }
                } else {
                    Log.d("LanguageFragment", "onClickDone saListLang or saListLangA is null")
                    languageFragment.cancelSelection()
                }
            }
            // Returns false even after handling done, so normal menu processing still continues.
            return false
        } else if (drawerToggle!!.f && item.itemId == android.R.id.home) {
            // The action bar home/up action should open or close the drawer.
            //   mDrawerToggle will take care of this.
            if (drawerToggle!!.f) {
                drawerToggle!!.d()
                return true
            }
        }
        // Handle your other action bar items...
        return super.onOptionsItemSelected(item)
    }
    override fun onPause() {
        Log.d("MainActivity", "onPause")
        if (fileDownloadTask != null) {
            Log.d("MainActivity", "onPause asyncfiledownload is existing")
            fileDownloadTask!!.cancel(true)
            fileDownloadTask!!.cleanUp()

            // The task's args must contain "dataset", or the !! throws here. The task reference
            // stays set after cancelling.
            cancelSurfaceFileDownload(null, fileDownloadTask!!.args.getString("dataset")!!)
        }
        val fragmentManager = supportFragmentManager
        var tag = resources.getString(R.string.fr_search_tag)
        val frSearch = fragmentManager.findFragmentByTag(tag)
        if (frSearch != null) {
            Log.d("MainActivity", "onPause " + tag + " is existing")
            // An open search fragment causes the whole back stack to be removed before pausing.
            removeBackStackFragments(true)
        }
        tag = resources.getString(R.string.version_dialog_tag)
        val frDialog: Fragment? = fragmentManager.findFragmentByTag(tag)
        // The fragment under this tag is assumed to be a VersionDialogFragment, since the cast
        // throws otherwise.
        if (frDialog != null) { // 現在表示されているDialogは落とす
            Log.d("MainActivity", "onPause dismiss $tag")
            (frDialog as VersionDialogFragment).dismiss()
        }
        toggleLoadingDialog(false)
        adShown = false
        cancelLocationTimer()
        stopLocationUpdates()
        // A cancelled java.util.Timer cannot schedule again, so the field is cleared and a new
        // timer has to be created later.
        if (timer != null) {
            Log.d("MainActivity", "onPause http timer cancel")
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
        // super.onPause runs last, after downloads, dialogs, location updates and the timer are
        // stopped.
        super.onPause()
    }
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after super.onPostCreate, and the platform calls onRestoreInstanceState before
        // onPostCreate. drawerToggle must be set by then.
        drawerToggle!!.c()
    }
}
