package jp.jalvedor.android.common

import A7.D_2

import C7.b_2
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomsheet.BottomSheetBehavior

import e1.DebugLog
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date

import m.J0_2

import o7.e_2
import o7.f_2

import q7.c_2

import r7.A_2
import r7.B_2
import r7.C_2
import r7.I_2
import r7.J_2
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

import U0.AppSettings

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

class MainActivity : AppCompatActivity(),
    f_2,
    e_2,
    AdapterView.OnItemClickListener,
    J0_2,
    j_2,
    s_2,
    p_2,
    r_2,
    k_2,
    g_2,
    i_2,
    z7.n_2,
    m_2,
    t_2,
    l_2,
    q_2,
    u_2,
    o_2,
    h_2,
    x7.j_2,
    x7.k_2,
    x7.g_2,
    x7.i_2,
    x7.h_2,
    d_2,
    q7.e_2,
    q7.f_2,
    q7.d_2,
    c_2,
    q7.j_2,
    q7.i_2,
    q7.g_2,
    q7.h_2,
    C7.f_2,
    C7.h_2,
    C7.g_2,
    C7.d_2,
    C7.c_2,
    b_2,
    y7.c_2,
    a_2,
    y7.b_2,
    y7.h_2,
    y7.i_2,
    y7.g_2,
    v7.a_2,
    v7.b_2,
    v7.c_2,
    o7.b_2,
    FragmentManager.OnBackStackChangedListener,
    Serializable,
    o7.k_2,
    p7.j_2,
    s7.e_2,
    s7.g_2,
    B7.c_2,
    B7.b_2,
    B7.a_2,
    x_2,
    y_2,
    u7.r_2,
    u7.s_2,
    u7.u_2,
    w_2,
    v_2,
    u7.t_2,
    z_2,
    u7.k_2,
    u7.m_2,
    u7.l_2,
    u7.n_2,
    u7.j_2,
    u7.i_2,
    U_2,
    V_2,
    S_2,
    W_2,
    T_2,
    F_2,
    G_2,
    H_2,
    E_2,
    L_2,
    K_2,
    p7.q_2,
    p7.l_2,
    p7.k_2,
    p7.o_2,
    p7.i_2,
    p7.n_2,
    p7.p_2,
    p7.m_2,
    p7.e_2,
    p7.c_2,
    p7.d_2,
    Q_2,
    O_2,
    P_2,
    C_2,
    r7.z_2,
    B_2,
    r7.u_2,
    r7.x_2,
    r7.y_2,
    r7.s_2,
    r7.w_2,
    r7.d_2,
    r7.c_2,
    r7.b_2,
    r7.L_2,
    J_2,
    r7.K_2,
    r7.H_2,
    M_2,
    I_2,
    r7.G_2,
    t7.m_2,
    t7.k_2,
    t7.l_2,
    t7.h_2,
    t7.g_2,
    t7.e_2,
    t7.f_2,
    t7.i_2,
    t7.j_2,
    t7.d_2,
    t7.c_2,
    U0.o_2,
    U0.b_2,
    n7.b_2,
    u7.C_2,
    u7.e_2,
    x7.c_2,
    x7.a_2,
    s7.f_2,
    p7.b_2,
    r7.a_2,
    r7.t_2,
    A_2,
    r7.v_2,
    r7.n_2,
    r7.l_2,
    r7.j_2,
    r7.i_2,
    r7.g_2,
    r7.m_2,
    r7.h_2,
    p7.x_2,
    p7.t_2,
    p7.w_2,
    p7.v_2,
    p7.u_2,
    A7.K_2,
    A7.I_2,
    A7.M_2,
    A7.r_2,
    A7.p_2,
    A7.x_2,
    A7.v_2,
    A7.t_2,
    A7.E_2,
    A7.L_2,
    A7.q_2,
    A7.A_2,
    A7.C_2,
    A7.s_2,
    A7.z_2,
    A7.y_2,
    A7.u_2,
    D_2,
    A7.B_2,
    A7.H_2,
    A7.F_2,
    A7.G_2,
    A7.w_2,
    A7.J_2,
    p7.C_2,
    p7.B_2,
    p7.z_2,
    p7.A_2,
    x7.n_2,
    x7.m_2,
    A7.j_2,
    A7.i_2,
    A7.h_2,
    A7.f_2,
    A7.e_2,
    A7.g_2 {

    private var agreed = false

    private var containerLayout: LinearLayout? = null
    private var adContainer: FrameLayout? = null
    private var contentFrame: FrameLayout? = null
    private var footerLayout: LinearLayout? = null
    private var bottomBarLayout: LinearLayout? = null
    private var confirmLayout: LinearLayout? = null
    private var confirmTitleView: TextView? = null
    private var confirmMessageView: TextView? = null
    private var firstButton: Button? = null
    private var leftButton: Button? = null
    private var rightButton: Button? = null
    private var menuButton: ImageButton? = null
    private var progressBar: ProgressBar? = null
    private var contentView: View? = null
    private var drawerLayout: DrawerLayout? = null
    private var drawerList: ListView? = null
    private var drawerToggle: n7.DrawerToggle? = null
    private var contentLayout: LinearLayout? = null
    private var iconView: ImageView? = null
    private var drawerHeaderTitle: TextView? = null
    private var logoView: ImageView? = null
    private var actionBar: ActionBar? = null


    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    private var bottomSheetBehavior2: BottomSheetBehavior<LinearLayout>? = null

    private var bottomSheet: BottomSheetBehavior<LinearLayout>? = null

    private var contentLayout2: LinearLayout? = null
    private var headerText: TextView? = null
    private var addressView: TextView? = null
    private var actionButton: Button? = null
    private var button: Button? = null
    private var actionButton2: Button? = null

    private var buttonLayout: LinearLayout? = null
    private var firewallDescription: TextView? = null

    private var infoContainer: LinearLayout? = null
    private var headerText2: TextView? = null
    private var statusText: TextView? = null
    private var confirmButton: Button? = null
    private var cancelButton: Button? = null

    private fun initViews(savedInstanceState: Bundle?) {
        // Logs "Y" for a fresh start and "N" for a start restored from saved state.
        DebugLog.logFormat(arrayOf<Any>(if (savedInstanceState == null) "Y" else "N"), 1, "initViews savedInstanceState=%s", "MainActivity")

      // Each cast assumes the layout holds a view of that type under the id; a missing view makes
      // the cast throw, because a null cannot be cast to a non-null type.
      adContainer = findViewById<View>(2131362335) as FrameLayout
      containerLayout = findViewById<View>(2131362336) as LinearLayout
      contentFrame = findViewById<View>(2131362331) as FrameLayout
      footerLayout = findViewById<View>(2131362333) as LinearLayout
      (findViewById<View>(2131362337) as LinearLayout).setOnTouchListener(W4.v_2(2))
      bottomBarLayout = findViewById<View>(2131362330) as LinearLayout
      confirmLayout = findViewById<View>(2131362069) as LinearLayout
      confirmTitleView = findViewById<View>(2131362075) as TextView
      confirmMessageView = findViewById<View>(2131362070) as TextView
      menuButton = findViewById<View>(2131362073) as ImageButton
      leftButton = findViewById<View>(2131362074) as Button
      rightButton = findViewById<View>(2131362072) as Button
      progressBar = findViewById<View>(2131362350) as ProgressBar
      Log.d("MainActivity", "initToolBar")
      setSupportActionBar(findViewById<View>(2131362925) as Toolbar)
      actionBar = getSupportActionBar()
      // The toolbar was set as the support action bar on the line above, so the bar is expected to
      // be non-null here.
      actionBar!!.x0(true)
      contentView = findViewById(2131362926)
      val layout = findViewById<View>(2131362122) as DrawerLayout
      drawerLayout = layout
      val toolbar_up_drawable = ContextCompat.getDrawable(layout.getContext(), 2131231028)
      // The drawer shadow is only set where it is not drawn from elevation
      if (!DrawerLayout.SET_DRAWER_SHADOW_FROM_ELEVATION) {
        layout.D_3 = toolbar_up_drawable
        // The shadow drawables are resolved again and the drawer is redrawn, so the new drawable
        // shows without waiting for another layout pass.
        layout.resolveShadowDrawables()
        layout.invalidate()
      }

      drawerToggle = n7.DrawerToggle(this, drawerLayout)
      val drawer = drawerLayout!!
      val toggle = drawerToggle as ActionBarDrawerToggle
      // The listener list may still be null, so it is created before the toggle is added to it.
      if (drawer.mListeners == null) {
        drawer.mListeners = ArrayList()
      }

      drawer.mListeners.add(toggle)
      getSupportFragmentManager().addOnBackStackChangedListener(this)
      val list = findViewById<View>(2131362341) as ListView
      drawerList = list
      list.onItemClickListener = this

      initDrawerList()
      contentLayout = findViewById<View>(2131362928) as LinearLayout
      iconView = findViewById<View>(2131362927) as ImageView
      drawerHeaderTitle = findViewById<View>(2131362930) as TextView
      logoView = findViewById<View>(2131362929) as ImageView
      contentLayout!!.setOnClickListener(g.b_2(this, 12))

      setTitle(null)
      l7.ViewController(findViewById(2131362332), this)

      if (!getResources().getBoolean(2131034152)) {
        Log.d("MainActivity", "initAppRate rate_this_app function is out of service")
      } else {
        DebugLog.logFormat(arrayOf<Any>("N"), 1, "initAppRate debug=%s", "MainActivity")
        // Double-checked creation under the class lock gives one shared instance. Only the first
        // caller's context is used to build it.
        if (O6.a_2.g == null) {
          synchronized(O6.a_2::class.java) {
            if (O6.a_2.g == null) {
              O6.a_2.g = O6.a_2(this)
            }
          }
        }
        val rate = O6.a_2.g
        // These fields are set again each time views are initialised, so the shared instance
        // always holds these values after this block.
        rate.c = 5
        rate.d = 5
        rate.e = 5
        val options = rate.b
        options.a = true
        rate.f = false
        val listener = n7.RateButtonListener(this)
        options.b = WeakReference(listener)
        // Record the install date on first launch and count the launches
        val context = rate.a
        // A stored 0 means no date was saved yet. Later launches keep the first date.
        if (f9.E_2.J(context).getLong("android_rate_install_date", 0L) == 0L) {
          val editor = f9.E_2.J(context).edit()
          editor.putLong("android_rate_install_date", Date().getTime())
          editor.apply()
        }
        // A missing key counts as 0, so the first launch stores 1, and a stored 3 becomes 4. The
        // count also rises when the activity is recreated from saved state.
        val launchTimes = f9.E_2.J(context).getInt("android_rate_launch_times", 0) + 1
        val editor = f9.E_2.J(context).edit()
        editor.putInt("android_rate_launch_times", launchTimes)
        editor.apply()
      }


      AppSettings.initialize(getApplicationContext())
      Log.d("MainActivity", String.format("openRouteSearchFragment"))
      // The fragment is added only when none exists yet. This keeps a second copy from being
      // stacked after a restore.
      if (getRouteSearchFragment() != null) {
        DebugLog.logFormat(arrayOf<Any>(), 0, "openRouteSearchFragment frRouteSearch is already existing", "MainActivity")
      } else {
        val manager: FragmentManager = getSupportFragmentManager()
        val transaction: FragmentTransaction = manager.beginTransaction()
        val routeSearchTag: String = getResources().getString(2131886504)
        // The fragment replaces whatever is in the container held by containerLayout, and it is
        // tagged with the resource string.
        transaction.replace(2131362336, u7.RouteSearchFragment(), routeSearchTag)
        transaction.commit()
      }



      Log.d("MainActivity", "initBottomSheetRouteStart")

      contentLayout2 = findViewById<View>(2131362003) as LinearLayout
      headerText = findViewById<View>(2131362006) as TextView
      addressView = findViewById<View>(2131362001) as TextView
      actionButton = findViewById<View>(2131362008) as Button
      button = findViewById<View>(2131361999) as Button
      actionButton2 = findViewById<View>(2131361995) as Button

      // The three sheets below are set up in the same order: build the behaviour, set the touch
      // listener, call A(true), close the sheet, then attach the callback. The callback integers
      // are 2, 0 and 1, and the touch listener integers are 5, 4 and 6.
      bottomSheetBehavior = BottomSheetBehavior.from(contentLayout2!!)
      contentLayout2!!.setOnTouchListener(W4.v_2(5))
      bottomSheetBehavior!!.A(true)
      closeBottomSheetRoute()
      bottomSheetBehavior!!.z(n7.z_2(this, 2));

      headerText!!.setText(getResources().getString(2131886880));
      // Both the route sheet and the next sheet append string 2131886904 on a second line.
      addressView!!.setText(getResources().getString(2131886881) + "\n" + getResources().getString(2131886904))
      // Each sheet button gets its own integer, from 10 to 15 across the two sheets, so reusing
      // one would give two buttons the same listener.
      actionButton!!.setOnClickListener(n7.p_2(this, 10))
      button!!.setOnClickListener(n7.p_2(this, 11))
      actionButton2!!.setOnClickListener(n7.p_2(this, 12))

      Log.d("MainActivity", "initBottomSheetFirewall");

      buttonLayout = findViewById<View>(2131361996) as LinearLayout
      firewallDescription = findViewById<View>(2131362004) as TextView

      val goToremoveButton = findViewById<View>(2131362002) as Button;
      val firewallCancelButton = findViewById<View>(2131361993) as Button;

      bottomSheetBehavior2 = BottomSheetBehavior.from(buttonLayout!!)
      buttonLayout!!.setOnTouchListener(W4.v_2(4))
      bottomSheetBehavior2!!.A(true)
      closeFirewallBottomSheet();
      bottomSheetBehavior2!!.z(n7.z_2(this, 0));

      // The firewall text starts empty and is not filled in anywhere in this method.
      firewallDescription!!.setText("");


      Log.d("MainActivity", "initBottomSheetNext");

      infoContainer = findViewById<View>(2131361997) as LinearLayout
      headerText2 = findViewById<View>(2131362005) as TextView
      statusText = findViewById<View>(2131362000) as TextView
      confirmButton = findViewById<View>(2131362007) as Button
      cancelButton = findViewById<View>(2131361998) as Button
      firstButton = findViewById<View>(2131361994) as Button

      // Unlike the other two behaviours, this one is kept in bottomSheet.
      bottomSheet = BottomSheetBehavior.from(infoContainer!!)
      infoContainer!!.setOnTouchListener(W4.v_2(6))
      bottomSheet!!.A(true)
      closeNextBottomSheet();
      bottomSheet!!.z(n7.z_2(this, 1));

      headerText2!!.setText(getResources().getString(2131886797));
      statusText!!.setText(getResources().getString(2131886798) + "\n" + getResources().getString(2131886904))
      confirmButton!!.setOnClickListener(n7.p_2(this, 13))
      cancelButton!!.setOnClickListener(n7.p_2(this, 14))
      firstButton!!.setOnClickListener(n7.p_2(this, 15))

      // This runs last, after every view above has been found.
      initConfirmView()

    }

}
