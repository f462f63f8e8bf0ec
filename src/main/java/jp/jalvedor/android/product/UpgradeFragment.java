/*
 * Builds the upgrade screen: a sectioned list of products taken from the host activity's SKU
 * details, followed by fixed billing, cancellation, restore and policy sections. Taps on the list
 * become purchase, restore, subscription-management, cancellation, web-page or debug actions. The
 * host must be a MainActivity that implements every listener interface declared here, because
 * onAttach casts it and throws otherwise. Within this class the status field is set only by
 * setProductsInfoToUpgradeList, and that field decides how each product row looks; the same method
 * rebuilds the dynamic rows of the shared adapter in place. Purchase and restore requests show a
 * loading dialog, set a transient status and hand off to the host, and the public purchase and
 * consume callbacks reset the status and show a result dialog.
 */
package jp.jalvedor.android.product;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

//
// 機能：アップグレードフラグメント
//
//=============================================================================
public class UpgradeFragment extends Fragment
    implements AdapterView.OnItemClickListener, View.OnClickListener {

  /**
   * Section indexes, numbered in the same order as the five group headers (purchase, billing,
   * cancellation, restoration, terms) that initUpgradeList adds.
   */
  static final int SECTION_PURCHASE = 0;
  static final int SECTION_BILLING = 1;
  static final int SECTION_CANCELLATION = 2;
  static final int SECTION_RESTORATION = 3;
  static final int SECTION_TERMS = 4;

  /**
   * Timer handle that clearTimer cancels, purges and sets back to null when the fragment pauses;
   * null means no timer is held.
   */
  private Timer tmProduct = null;
  /**
   * Created with the no-argument constructor, so it is bound to the looper of the thread that
   * constructs the fragment.
   */
  private Handler hdProduct = new Handler();

  /**
   * Upgrade state used when product rows are built: empty when idle, or one of restricted,
   * purchased, pending, restoring, restored or purchasing_<index>, as the row builders compare it.
   * getSingleProductInfo and getDebugProductInfo read this field, so it must be set before they
   * run.
   */
  public String status;

  static final String TAG = "UpgradeFragment";

  /**
   * Layout inflated in onCreateView; initViews looks up every child view through it, so it must be
   * set before onViewCreated runs.
   */
  private View root;

  private TextView tvUpgradeTitle;
  private ImageView imvUpgrade1;
  private TextView tvUpgradeSubtitle1;
  private TextView tvUpgradeBody1;
  private ImageView imvUpgrade2;
  private TextView tvUpgradeSubtitle2;
  private TextView tvUpgradeBody2;

  private Button btMore;
  private MeasuredListView lvUpgrade;
  /**
   * Adapter whose rows are string maps; initUpgradeList creates it, and the list builders insert
   * and remove rows by position.
   */
  private CommonListAdapter saList;

  /**
   * Helper created in onAttach that supplies localized text through ls, along with the paid,
   * pending, trial and debug-product state this screen shows.
   */
  private CommonSurface common;

  /**
   * Host activity cast in onAttach; its listSkuDetails, resources and package name are used to
   * match SKUs and to resolve numbered resources by name.
   */
  public MainActivity aParent;

  private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;
  /**
   * Asks the host to show (true) or hide (false) its loading dialog; it is shown before purchase
   * and restore requests, and hidden by the purchase callbacks and by a successful debug toggle.
   */
  public interface ToggleDisplayLoadingDialogLister {
    void toggleDisplayLoadingDialog(boolean flag);
  }

  private SetToolBarTitleListener mSetToolBarTitleListener;
  public interface SetToolBarTitleListener {
    /**
     * Sets the toolbar title together with a tag string; initViews passes the upgrade title and
     * the fragment tag resource.
     */
    void setToolBarTitle(String title, String tag);
  }

  private ToastListener mToastListener;
  public interface ToastListener {
    void toast(String mes);
  }

  private OpenWebFragmentListener mOpenWebFragmentListener;
  public interface OpenWebFragmentListener {
    /**
     * Opens a page given by a URL and a title; openWebFragment resolves both from string
     * resources.
     */
    void openWebFragment(String url, String title);
  }

  private OpenCountryFragmentListener mOpenCountryFragmentListener;
  public interface OpenCountryFragmentListener {
    /**
     * Navigates to a country screen; openDefaultSurface passes the key upgradeCountryList and a
     * map holding country_cd.
     */
    void openCountryFragment(String surface, HashMap<String, String> args);
  }

  private JudgeSurfaceDrawableListener mJudgeSurfaceDrawableListener;
  public interface JudgeSurfaceDrawableListener {
    void displaySurfaceView(String status);
  }

  private LoadProductsInfoListener mLoadProductsInfoListener;
  public interface LoadProductsInfoListener {
    void loadProductsInfo();
  }
  private PurchaseProductListener mPurchaseProductListener;
  public interface PurchaseProductListener {
    /**
     * Receives the full product ID, which is the product_id_prefix string followed by the numbered
     * suffix resource. By the time this runs, the row already shows the purchasing state.
     */
    void purchaseProduct(String productID);
  }
  private RestoreProductListener mRestoreProductListener;
  public interface RestoreProductListener {
    /**
     * Starts restoring purchases; it is called only after restoreProduct has shown the loading
     * dialog and set the status to restoring.
     */
    void restoreProduct();
  }
  private IsPurchaseEnabledListener mIsPurchaseEnabledListener;
  public interface IsPurchaseEnabledListener {
    /**
     * A false result means account settings block purchases; it is checked first both in the
     * status chosen for the list and in checkPurchaseEnabled.
     */
    boolean isPurchaseEnabled();
  }
  private CheckConsumableProductListener mCheckConsumableProductListener;
  public interface CheckConsumableProductListener {
    /**
     * Runs the host's consumable-product check; it is called only after the user confirms
     * cancelling a paid product whose ID does not contain premium.
     */
    void checkConsumableProduct();
  }

  //---------------------------------------------------------------------------
  // フラグメントアタッチ
  //---------------------------------------------------------------------------
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.d(TAG, "onAttach");

    // The cast throws ClassCastException unless the host is a MainActivity, before any of the
    // listener checks below run.
    aParent = (MainActivity) context;

    // Created anew on every attach from the attaching context.
    common = new CommonSurface(context);

    // The eleven listener checks below share one pattern. The same context is stored under each
    // interface type, or attaching fails with a ClassCastException naming the missing interface,
    // so a host lacking any one of them cannot show this screen.
    if (context instanceof ToggleDisplayLoadingDialogLister) {
      mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
    } else {
      throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
    }

    if (context instanceof SetToolBarTitleListener) {
      mSetToolBarTitleListener = (SetToolBarTitleListener) context;
    } else {
      throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
    }

    if (context instanceof ToastListener) {
      mToastListener = (ToastListener) context;
    } else {
      throw new ClassCastException("context が ToastListener を実装していません.");
    }

    if (context instanceof OpenWebFragmentListener) {
      mOpenWebFragmentListener = (OpenWebFragmentListener) context;
    } else {
      throw new ClassCastException("context が OpenWebFragmentListener を実装していません.");
    }

    if (context instanceof OpenCountryFragmentListener) {
      mOpenCountryFragmentListener = (OpenCountryFragmentListener) context;
    } else {
      throw new ClassCastException("context が OpenCountryFragmentListener を実装していません.");
    }

    if (context instanceof JudgeSurfaceDrawableListener) {
      mJudgeSurfaceDrawableListener = (JudgeSurfaceDrawableListener) context;
    } else {
      throw new ClassCastException("activity が JudgeSurfaceDrawableListener を実装していません.");
    }
    if (context instanceof LoadProductsInfoListener) {
      mLoadProductsInfoListener = (LoadProductsInfoListener) context;
    } else {
      throw new ClassCastException("activity が LoadProductsInfoListener を実装していません.");
    }
    if (context instanceof PurchaseProductListener) {
      mPurchaseProductListener = (PurchaseProductListener) context;
    } else {
      throw new ClassCastException("activity が PurchaseProductListener を実装していません.");
    }
    if (context instanceof RestoreProductListener) {
      mRestoreProductListener = (RestoreProductListener) context;
    } else {
      throw new ClassCastException("activity が RestoreProductListener を実装していません.");
    }
    if (context instanceof IsPurchaseEnabledListener) {
      mIsPurchaseEnabledListener = (IsPurchaseEnabledListener) context;
    } else {
      throw new ClassCastException("activity が IsPurchaseEnabledListener を実装していません.");
    }
    if (context instanceof CheckConsumableProductListener) {
      mCheckConsumableProductListener = (CheckConsumableProductListener) context;
    } else {
      throw new ClassCastException("activity が CheckConsumableProductListener を実装していません.");
    }
  }

  //---------------------------------------------------------------------------
  // フラグメント生成
  //---------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setRetainInstance(true) below keeps this instance, including status and the host references,
    // across configuration changes. The views are still inflated and wired again in onCreateView
    // and onViewCreated.
    Log.d(TAG, "onCreate");

    // フラグメントを保持.
    setRetainInstance(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.d(TAG, "onActivityCreated");

  }

  //---------------------------------------------------------------------------
  // 子レイアウトビュー生成
  //---------------------------------------------------------------------------
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");

    root = inflater.inflate(R.layout.fr_upgrade, container, false);

    return root;
  }

  //---------------------------------------------------------------------------
  // ビュー構築完了
  //---------------------------------------------------------------------------
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.d(TAG, "onViewCreated");
    super.onViewCreated(view, savedInstanceState);

    // initViews must run first, because it finds lvUpgrade, which initUpgradeList then gives a new
    // adapter.
    initViews();
    initUpgradeList();
    // Product rows are loaded only on a fresh creation. When the fragment is recreated from saved
    // state, the fixed rows and the loading placeholder from initUpgradeList remain until
    // loadProductsInfo or setProductsInfoToUpgradeList is called again.
    if (savedInstanceState == null) {
      loadProductsInfo();
    }
  }

  //---------------------------------------------------------------------------
  // フラグメント再開
  //---------------------------------------------------------------------------
  @Override
  public void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();

  }

  //---------------------------------------------------------------------------
  // フラグメント可視
  //---------------------------------------------------------------------------
  @Override
  public void onStart() {
    super.onStart();
    Log.d(TAG, "onStart");

    // Enable Advertising Features.
    if (getResources().getBoolean(R.bool.func_ga)) {
      // Runs only when the func_ga flag resource is true; each start turns on advertising ID
      // collection and sends one screen view named after this class.
      Tracker t = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
      t.enableAdvertisingIdCollection(true);
      t.setScreenName(getClass().getSimpleName());
      t.send(new HitBuilders.AppViewBuilder().build());
    }
  }

  //---------------------------------------------------------------------------
  // フラグメント非活性
  //---------------------------------------------------------------------------
  @Override
  public void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();

    // Stops any held product timer when the fragment stops being active.
    clearTimer();
  }

  //---------------------------------------------------------------------------
  // メモリ不足
  //---------------------------------------------------------------------------
  @Override
  public void onLowMemory() {
    Log.d(TAG, "onLowMemory");
    super.onLowMemory();
  }

  //---------------------------------------------------------------------------
  // フラグメント廃棄
  //---------------------------------------------------------------------------
  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    super.onDestroy();
  }

  //---------------------------------------------------------------------------
  // Save Instance State
  //---------------------------------------------------------------------------
  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.d(TAG, "onSaveInstanceState");
    super.onSaveInstanceState(outState);

  }

  //===========================================================================
  // 実処理
  //===========================================================================

  //---------------------------------------------------------------------------
  // リストアイテム選択
  //---------------------------------------------------------------------------
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Log.d(TAG, String.format("onItemClick position=%d id=%d", position, id));

    // Every row map carries a code key, and the branches below pick the action from it. Codes such
    // as group headers, footers and product_loading match none of the branches, so tapping those
    // rows does nothing.
    HashMap<String, String> hashMap = (HashMap<String, String>) saList.getItem(position);

    String code = hashMap.get("code");
    Log.d(TAG, String.format("onItemClick code=%s", code));

    // The two product patterns cannot both match one code, since one requires digits and the other
    // lowercase letters. For example, product_1 reaches the purchase branch and
    // product_debug_premium reaches the debug branch.
    if (code.equals("privacy_policy") || code.equals("terms_of_use")) {
      openWebFragment(code);
    } else if (code.equals("manage_subs")) {
      // Uses the general subscription management URL with no product in it; if no activity can
      // open it, the exception is only printed and the screen stays as it is.
      String url = common.ls("url_manage_subs");
      try {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    } else if (code.matches("^product_([0-9]+)$")) {
      // The code already matched this pattern, so find succeeds and group(1) holds the digits. For
      // product_2 the index is 2, and the lookups below read bool product_enabled_2 and string
      // product_id_suffix_2. Both must exist, because getIdentifier returns 0 for a missing name
      // and reading resource id 0 throws.
      String pattern = "^product_([0-9]+)$";
      Pattern r = Pattern.compile(pattern);
      Matcher m = r.matcher(code);
      if (m.find()) {
        int productIndex = Integer.parseInt(m.group(1));
        String productEnabledStr = "product_enabled_" + Integer.toString(productIndex);
        Boolean productEnabled = aParent.getResources().getBoolean(aParent.getResources().getIdentifier(productEnabledStr, "bool", aParent.getPackageName()));
        String productIDSuffixStr = "product_id_suffix_" + Integer.toString(productIndex);
        String productIDSuffix = aParent.getResources().getString(aParent.getResources().getIdentifier(productIDSuffixStr, "string", aParent.getPackageName()));
        // Guards follow: a product whose enabled flag is false is ignored without any message, and
        // when checkPurchaseEnabled refuses, it shows its own dialog and sets the matching status.
        Log.d(TAG, String.format("onItemClick productIndex=%d productEnabled=%s productIDSuffix=%s", productIndex, productEnabled ? "Y" : "N", productIDSuffix));

        // 販売不可の場合
        if (!productEnabled) return;
        // 購入不可チェック
        if (!checkPurchaseEnabled()) return;

        // A suffix containing passport needs an extra non-cancelable confirmation; other products
        // go straight to purchaseProduct.
        if (productIDSuffix.contains("passport")) {
          new AlertDialog.Builder(aParent)
              .setTitle(common.ls("confirm"))
              .setMessage(common.ls("confirm_plan_paid_passport"))
              .setCancelable(false)
              .setPositiveButton(
                  getResources().getString(R.string.bt_ok),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      // Runs only on OK; Cancel leaves the status and the list unchanged.
                      purchaseProduct(productIndex);
                    }
                  })
              .setNegativeButton(
                  getResources().getString(R.string.bt_cancel),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                    }
                  })
              .show();
        } else {
          // 課金実行
          purchaseProduct(productIndex);
        }
      }
    } else if (code.equals("restore")) {
      // リストア実行
      restoreProduct();
    } else if (code.matches("^product_debug_([a-z]+)$")) {
      // プロダクトカテゴリ取得
      String pattern = "^product_debug_([a-z]+)$";
      // Matches the codes built by getDebugProductInfo, which the list holds only in debug builds;
      // group(1) is the category, for example premium from product_debug_premium.
      Pattern r = Pattern.compile(pattern);
      Matcher m = r.matcher(code);
      if (m.find()) {
        // プロダクトカテゴリ取得
        String productCategory = m.group(1);
        Log.d(TAG, String.format("onItemClick productCategory=%s", productCategory));

        // デバッグ用のブール値を反転
        toggleDebugProduct(productCategory);
      }
    }
  }

  //---------------------------------------------------------------------------
  // ビューアイテムタップ
  //---------------------------------------------------------------------------
  @Override
  public void onClick(View view) {
    // btMore is the only view that initViews gives this listener; the help page URL comes from the
    // resource url_help_upgrade.
    if (view == btMore) {
      Log.d(TAG, "onClick btMore");

      // ヘルプの表示
      openWebFragment("help");
    }
  }

  //---------------------------------------------------------------------------
  // 各種ビューの初期化
  //---------------------------------------------------------------------------
  private void initViews() {
    Log.d(TAG, "initViews");

    // ヘッダ、ボタンおよびアップグレードリスト
    tvUpgradeTitle = (TextView) root.findViewById(R.id.upgrade_title);
    // Every id must exist in fr_upgrade, since initViews and initUpgradeHeaderView use these
    // fields without null checks.
    imvUpgrade1 = (ImageView) root.findViewById(R.id.upgrade_image_1);
    tvUpgradeSubtitle1 = (TextView) root.findViewById(R.id.upgrade_subtitle_1);
    tvUpgradeBody1 = (TextView) root.findViewById(R.id.upgrade_body_1);
    imvUpgrade2 = (ImageView) root.findViewById(R.id.upgrade_image_2);
    tvUpgradeSubtitle2 = (TextView) root.findViewById(R.id.upgrade_subtitle_2);
    tvUpgradeBody2 = (TextView) root.findViewById(R.id.upgrade_body_2);

    btMore = (Button) root.findViewById(R.id.bt_more);

    lvUpgrade = (MeasuredListView) root.findViewById(R.id.upgrade_list);

    // リスナイベントの定義
    btMore.setOnClickListener(this);
    // Row taps reach onItemClick, which reads the row map from saList by position.
    lvUpgrade.setOnItemClickListener(this);

    // ツールバーの見出しと挙動の記述
    String toolbarTitle = getResources().getString(R.string.upgrade);
    String toolbarTag = getResources().getString(R.string.fr_upgrade_tag);
    // The tag passed here is the fr_upgrade_tag resource, not the TAG constant used for logging.
    mSetToolBarTitleListener.setToolBarTitle(toolbarTitle, toolbarTag);

    initUpgradeHeaderView();
  }

  //---------------------------------------------------------------------------
  // アップグレードヘッダビュー初期化
  //---------------------------------------------------------------------------
  private void initUpgradeHeaderView() {
    Log.d(TAG, "initUpgradeHeaderView");

    // Header text comes from ls keys and the images from fixed drawables, so the header does not
    // change with status.
    tvUpgradeTitle.setText(common.ls("upgrade_title"));

    // img1+txt1
    imvUpgrade1.setImageResource(R.drawable.ic_upgrade_v6_1);
    tvUpgradeSubtitle1.setText(common.ls("upgrade_v6_subtitle_1"));
    tvUpgradeBody1.setText(common.ls("upgrade_v6_body_1"));

    // img2+txt2
    imvUpgrade2.setImageResource(R.drawable.ic_upgrade_v6_2);
    tvUpgradeSubtitle2.setText(common.ls("upgrade_v6_subtitle_2"));
    tvUpgradeBody2.setText(common.ls("upgrade_v6_body_2"));
  }

  //---------------------------------------------------------------------------
  // アップグレードリスト初期化
  //---------------------------------------------------------------------------
  private void initUpgradeList() {
    Log.d(TAG, "initUpgradeList");

    // The adapter is rebuilt from scratch on each view creation, so rows added by earlier rebuilds
    // are dropped. Each row is a map with the keys type, code and label, and optionally icon,
    // class, accessory, summary and update.
    saList = new CommonListAdapter(aParent, "country");
    lvUpgrade.setAdapter(saList);

    // Each section is a group row followed by footer text or link rows. Later rebuilds find
    // purchase_title, cancellation_title and restoration_title by these exact codes and insert
    // rows after them.
    HashMap<String, String> si;

    // セクション: プランの選択
    si = new HashMap<>();
    si.put("type", "group");
    si.put("code", "purchase_title");
    si.put("label", common.ls("product_plan"));
    saList.addItem(si);

    // プロダクト情報取得中
    si = new HashMap<>();
    // Placeholder shown until products are set; its code contains product, so the next
    // setProductsInfoToUpgradeList removes it.
    si.put("type", "body");
    si.put("code", "product_loading");
    si.put("icon", "ic_drawer_upgrade");
    si.put("label", common.ls("mes_loading_product"));
    si.put("class", "invalid");
    saList.addItem(si);

    // セクション: 支払いについて
    si = new HashMap<>();
    si.put("type", "group");
    si.put("code", "billing_title");
    si.put("label", common.ls("upgrade_section_1_title"));
    saList.addItem(si);
    si = new HashMap<>();
    si.put("type", "footer");
    si.put("code", "billing_footer");
    si.put("label", common.ls("upgrade_section_1_body"));
    saList.addItem(si);

    // セクション: 解約について
    si = new HashMap<>();
    si.put("type", "group");
    si.put("code", "cancellation_title");
    si.put("label", common.ls("upgrade_section_2_title"));
    saList.addItem(si);
    si = new HashMap<>();
    si.put("type", "footer");
    si.put("code", "cancellation_footer");
    si.put("label", common.ls("upgrade_section_2_body"));
    saList.addItem(si);

    // セクション: リストアについて
    si = new HashMap<>();
    si.put("type", "group");
    si.put("code", "restoration_title");
    si.put("label", common.ls("upgrade_section_3_title"));
    saList.addItem(si);
    si = new HashMap<>();
    si.put("type", "footer");
    si.put("code", "restoration_footer");
    si.put("label", common.ls("upgrade_section_3_body"));
    saList.addItem(si);

    // セクション: 規約とポリシー
    si = new HashMap<>();
    si.put("type", "group");
    si.put("code", "terms_title");
    si.put("label", common.ls("upgrade_section_4_title"));
    saList.addItem(si);
    // プライバシーポリシーリンク
    si = new HashMap<>();
    // Link rows whose codes are also resource names. onItemClick sends privacy_policy and
    // terms_of_use to openWebFragment, which reads the title from that name and the URL from url_
    // plus the name.
    si.put("type", "disclosure");
    si.put("code", "privacy_policy");
    si.put("label", common.ls("privacy_policy"));
    si.put("accessory", "");
    saList.addItem(si);
    // 利用規約リンク
    si = new HashMap<>();
    si.put("type", "disclosure");
    si.put("code", "terms_of_use");
    si.put("label", common.ls("terms_of_use"));
    si.put("accessory", "");
    saList.addItem(si);

    // Needed after the bulk addItem calls so the list view redraws with the new rows.
    saList.notifyDataSetChanged();
  }

  //---------------------------------------------------------------------------
  // プロダクト情報の取得
  //---------------------------------------------------------------------------
  public void loadProductsInfo() {
    Log.d(TAG, "loadProductsInfo");

    // Walks backward, so removing row i does not shift rows not yet visited. A row inserted at i+1
    // lands among rows already visited and is not seen again in this pass.
    for (int i=saList.getCount()-1; i>=0; i--) {
      HashMap<String, String> hashMap = (HashMap<String, String>) saList.getItem(i);
      String code = hashMap.get("code");
      Log.d(TAG, String.format("loadProductsInfo saList(%d) code=%s", i, code));

      // Drops the restore row and every row whose code contains product, then puts one fresh
      // placeholder right after purchase_title. An older placeholder sits below the header, so it
      // is removed before the header is reached and is not duplicated.
      if (code.equals("restore")) {
        // 復元項目を削除
        // 第一引数はリストの要素id(position)
        saList.removeItem(i);
      } else if (code.equals("purchase_title")) {
        HashMap<String, String> si = new HashMap<>();
        si.put("type", "body");
        si.put("code", "product_loading");
        si.put("icon", "ic_drawer_upgrade");
        si.put("label", common.ls("mes_loading_product"));
        si.put("class", "invalid");
        saList.addItem(i+1, si);
      } else if (code.contains("product")) {
        // 第一引数はリストの要素id(position)
        saList.removeItem(i);
      }
    }
    // Next, when the host holds no SKU details and this is not a debug build, the retry dialog
    // opens. The dialog does not block, so the list is rebuilt straight after with the status
    // recomputed, which also removes the placeholder just added.
    saList.notifyDataSetChanged();

    // プロダクト情報取得
    if ((aParent.listSkuDetails == null || aParent.listSkuDetails.size() == 0)
        && !aParent.getResources().getBoolean(R.bool.debug_build)){
      // プロダクト情報取得失敗の場合は再取得ダイアログを表示
      reloadProductsInfo();
    }

    // プロダクト情報をリストに設定
    setProductsInfoToUpgradeList("");
  }

  //---------------------------------------------------------------------------
  // プロダクト情報の再取得
  //---------------------------------------------------------------------------
  public void reloadProductsInfo() {

    // Offers a retry when product details could not be obtained; because the dialog is cancelable,
    // the back key also closes it.
    Log.d(TAG, "reloadProductsInfo");

    String title = aParent.getResources().getString(R.string.error);
    String msg = aParent.getResources().getString(R.string.mes_load_detail_failure);

    new AlertDialog.Builder(aParent)
        .setTitle(title)
        .setMessage(msg)
        .setCancelable(true)
        .setPositiveButton(
            getResources().getString(R.string.bt_retry),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Retry reloads the whole product section; if details are still empty outside a
                // debug build, this dialog opens again.
                loadProductsInfo();
              }})
        .setNegativeButton(
            getResources().getString(R.string.bt_cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }})
        .show();
  }

  //---------------------------------------------------------------------------
  // プロダクト情報のリスト設定
  //---------------------------------------------------------------------------
  public void setProductsInfoToUpgradeList(String status) {
    Log.d(TAG, String.format("setProductsInfoToUpgradeList status=%s", status));

    // The status is chosen by priority: a non-empty argument wins, then restricted, then
    // purchased, then pending, else empty. For example, a paid account with purchases disabled
    // gets restricted, and a paid account with a pending ID gets purchased.
    this.status = "";
    if (status.length() > 0) {
      // 上書きアップグレードステータス
      this.status = status;
    } else if (!mIsPurchaseEnabledListener.isPurchaseEnabled()) {
      // アカウント設定によるアップグレード制限
      // 登録済みの場合でもこのステータスになる
      this.status = "restricted";
    } else if (common.isProductPaid()) {
      // 登録済み
      this.status = "purchased";
    } else if (common.getPendingProductID().length() > 0) {
      // 登録処理保留(Pending)中
      this.status = "pending";
    }
    // The restore row below reads the argument status, not the field, so only an explicit
    // restoring argument marks it as restoring.
    Log.d(TAG, String.format("setProductsInfoToUpgradeList status_new=%s", this.status));

    // 支払い済みの製品IDを取得
    common.getPaidProductID();
    // 製品IDプレフィクスを取得
    String productIDPrefix = getResources().getString(R.string.product_id_prefix);

    // Same backward walk as in loadProductsInfo. The old restore, manage_subs and product rows sit
    // below their headers, so they are removed before the header inserts a fresh row, and each
    // rebuild leaves one of each fixed row plus the current product rows.
    for (int i=saList.getCount()-1; i>=0; i--) {
      HashMap<String, String> hashMap = (HashMap<String, String>) saList.getItem(i);
      String code = hashMap.get("code");
      Log.d(TAG, String.format("setProductsInfoToUpgradeList saList(%d) code=%s", i, code));

      if (code.equals("restoration_title")) {
        // 復元項目の追加
        HashMap<String, String> si = new HashMap<>();
        si.put("code", "restore");
        si.put("icon", "ic_restore");
        si.put("label", common.ls("upgrade_restore"));
        // While restoring, the row is a body row with class invalid and a restoring note;
        // otherwise it is a disclosure row.
        if (status.equals("restoring")) {
          si.put("type", "body");
          si.put("accessory", common.ls("upgrade_restoring"));
          si.put("class", "invalid");
        } else {
          si.put("type", "disclosure");
          si.put("accessory", "");
          si.put("class", "");
        }
        // 第一引数はリストの要素id(position)
        saList.addItem(i+1, si);
      } else if (code.equals("restore")) {
        // 既存の復元項目を削除
        // 第一引数はリストの要素id(position)
        saList.removeItem(i);
      } else if (code.equals("cancellation_title")) {
        // サブスクリプション管理項目の追加
        HashMap<String, String> si = new HashMap<>();
        // The same disclosure row is added on every rebuild, giving access to the subscription
        // management page from the cancellation section.
        si.put("code", "manage_subs");
        si.put("icon", "ic_upgrade_shop");
        si.put("label", common.ls("upgrade_manage_subs"));
        si.put("type", "disclosure");
        si.put("accessory", "");
        si.put("class", "");
        // 第一引数はリストの要素id(position)
        saList.addItem(i+1, si);
      } else if (code.equals("manage_subs")) {
        // 既存のサブスクリプション管理項目を削除
        // 第一引数はリストの要素id(position)
        saList.removeItem(i);
      } else if (code.equals("purchase_title")) {
        // In debug builds two rows are inserted right after the header: premium first, then
        // passport at the same position, so passport ends up above premium. Real product rows
        // inserted after them land above both.
        if (aParent.getResources().getBoolean(R.bool.debug_build)) {
          HashMap<String, String> debugInfo;
          // デバッグ用のプロダクト:プレミアム
          debugInfo = getDebugProductInfo("premium");
          // 第一引数はリストの要素id(position)
          saList.addItem(i+1, debugInfo);
          // デバッグ用のプロダクト:パスポート
          debugInfo = getDebugProductInfo("passport");
          // 第一引数はリストの要素id(position)
          saList.addItem(i+1, debugInfo);
        }

        // 全プロダクトに対して購入状況を表示
        for (int j=aParent.listSkuDetails.size()-1; j>=0; j--) {
          // 製品ID接尾辞
          String productIDSuffixStr = "product_id_suffix_" + j;
          // The outer loop runs j from the SKU count minus one down to 0, reads
          // product_id_suffix_j and skips indexes without that resource. With three SKUs it probes
          // suffixes 2, 1 and 0, and since each row goes right after the header, the final order
          // is product_0, product_1, product_2.
          int resId = aParent.getResources().getIdentifier(productIDSuffixStr, "string", aParent.getPackageName());
          if (resId == 0) continue;
          String productIDSuffix = aParent.getResources().getString(resId);
          Log.d(TAG, String.format("setProductsInfoToUpgradeList j=%d productIDSuffix=%s", j, productIDSuffix));

          // 商品IDが一致するプロダクトを取得
          for (int index=aParent.listSkuDetails.size()-1; index>=0; index--) {
            // Searches every SKU for the one whose ID equals the prefix plus this suffix; an index
            // whose ID matches no SKU gets no row.
            String productID = aParent.listSkuDetails.get(index).getSku();

            if (productID.equals(productIDPrefix + productIDSuffix)) {
              Log.d(TAG, String.format("setProductsInfoToUpgradeList index=%d productID=%s", index, productID));

              HashMap<String, String> si = getSingleProductInfo(aParent.listSkuDetails.get(index), j);

              // 第一引数はリストの要素id(position)
              saList.addItem(i+1, si);
              // Stops at the first match found from the end, so at most one row is added per
              // suffix index.
              break;
            }
          }
        }
      } else if (code.contains("product")) {
        // 第一引数はリストの要素id(position)
        saList.removeItem(i);
      }
    }
    // One change notification after all the inserts and removals.
    saList.notifyDataSetChanged();
  }

  //---------------------------------------------------------------------------
  // 単一プロダクト情報の取得
  //---------------------------------------------------------------------------
  private HashMap<String, String> getSingleProductInfo(SkuDetails skuDetails, int productIndex) {

    // 対応するプロダクトが販売可能か否か
    String productEnabledStr = "product_enabled_" + Integer.toString(productIndex);
    // Both flags are resolved by name, so product_enabled_N and product_new_N must exist for every
    // index N that has a matching SKU.
    Boolean productEnabled = aParent.getResources().getBoolean(aParent.getResources().getIdentifier(productEnabledStr, "bool", aParent.getPackageName()));
    // 対応するプロダクトが新着か否か
    String productNewStr = "product_new_" + Integer.toString(productIndex);
    Boolean productNew = aParent.getResources().getBoolean(aParent.getResources().getIdentifier(productNewStr, "bool", aParent.getPackageName()));

    // 支払い済みの製品ID
    String paidProductID = common.getPaidProductID();
    // 保留中の製品ID
    String pendingProductID = common.getPendingProductID();

    // The SKU ID kept here is compared with the paid and pending IDs and picks the icon; the row's
    // own code becomes product_<index>.
    String code = skuDetails.getSku();

    // プロダクト名を取得(括弧以降を除く)
    String productName = skuDetails.getTitle();
    // Keeps the title up to the first opening parenthesis, trimmed. For example, "Plan A (Extra)"
    // becomes "Plan A", and a title without a parenthesis is kept whole.
    if (productName.contains("(")) {
      productName = productName.substring(0, productName.indexOf("(")).trim();
    }

    // An empty freeTrialStr means the checks below append no trial text.
    String priceStr = skuDetails.getPrice();
    String freeTrialStr = common.getProductFreeTrialStr(skuDetails.getFreeTrialPeriod());
    // プロダクト説明文
    String description = skuDetails.getDescription().trim();

    Log.d(TAG, String.format("getSingleProductInfo status=%s index=%d productID=%s productName=%s description=%s priceStr=%s freeTrialStr=%s paidProductID=%s pendingProductID=%s productEnabled=%s productNew=%s", status, productIndex, code, productName, description, priceStr, freeTrialStr, paidProductID, pendingProductID, productEnabled ? "Y" : "N", productNew ? "Y" : "N"));

    // プロダクトの説明を表示
    String summary = description + "\n";

    // The summary's second line is the price for products on sale and the disabled message
    // otherwise.
    if (productEnabled) {
      // プロダクトが販売可能な場合、金額を表示
      summary += priceStr;
    } else {
      // プロダクトが非販売の場合、メッセージを表示
      summary += common.ls("product_disabled");
    }

    // Defaults are class invalid and type body; only the branches below change them.
    String label_class = "invalid";
    String accessory_type = "body";

    // With a status set: purchasing_N adds a purchasing note to product N only. Purchased,
    // restored and pending clear the invalid class on enabled rows and mark the paid product. Any
    // other status, such as restricted or restoring, only appends the trial text.
    if (status.length() > 0) {
      // 処理中フラグがある場合
      if (status.equals("purchasing_"+Integer.toString(productIndex))) {
        // 購入処理中のプロダクト
        summary += ", " + common.ls("upgrade_purchasing");
      } else if (status.equals("purchased")
              || status.equals("restored")
              || status.equals("pending")) {
        // 登録済み, 復元済み、および保留中の場合
        if (productEnabled) {
          // 販売可能プロダクトの場合、タップ可能
          label_class = "";
        }

        // Only the product whose SKU equals the paid ID gets a status icon. It shows the error
        // icon while any pending ID exists and the check icon otherwise, plus status text from
        // upgrade_<status>.
        if (code.equals(paidProductID)) {
          // 登録および復元したプロダクトIDと一致するプロダクト
          // アイコンとステータス情報(登録済み or 復元済み)
          if (common.getPendingProductID().length() > 0) {
            accessory_type = "drawable/ic_error";
          } else {
            accessory_type = "drawable/ic_check";
          }
          summary += ", " +common.ls("upgrade_" + status);

          // The purchase date line is skipped when this product is itself the pending one. The
          // format string differs for a trial and for a paid subscription, and each takes the date
          // string.
          if (!code.equals(pendingProductID)) {
            // 登録保留中(Pending)でない場合
            // 支払い済みの購入日時を表示
            String datetime = common.getProductPurchaseDatetimeStr();
            if (common.isTrialPeriod()) {
              // 無料トライアル中であることを表示
              summary += ", " + String.format(common.ls("purchase_free_trial"), datetime);
            } else {
              summary += ", " + String.format(common.ls("purchase_subscription"), datetime);
            }
          }
        }
      } else if (freeTrialStr.length() > 0) {
        // SkuDetailsにフリートライアル期間が存在する場合
        summary += ", " + freeTrialStr;
      }
    } else {
      // 非処理中の場合
      if (productEnabled) {
        // 販売可能プロダクトの場合、タップ可能
        label_class = "";

        // When idle, a product on sale becomes a disclosure row with the trial text when present;
        // a disabled product keeps the defaults.
        if (freeTrialStr.length() > 0) {
          // SkuDetailsにフリートライアル期間が存在する場合
          summary += ", " + freeTrialStr;
        }

        accessory_type = "disclosure";
      }
    }

    // 未購入かつ新着プロダクトの場合, 更新アイコン(new)を表示
    String updateIDStr;
    // The new mark appears only when nothing has been paid and the product_new flag is set.
    if (!common.isProductPaid() && productNew) {
      updateIDStr = common.ls("newicon");
    } else {
      updateIDStr = "";
    }

    // プロダクトリストアイテム
    HashMap<String, String> si = new HashMap<>();
    // Example: index 1 on sale with no status gives code product_1, type disclosure and an empty
    // class, with the summary made of the description, a newline, the price and any trial text.
    si.put("code", "product_" + Integer.toString(productIndex));
    si.put("label", productName);
    si.put("icon", common.getPaidProductIcon(code));
    si.put("accessory", "");
    si.put("summary", summary);
    si.put("class", label_class);
    si.put("type", accessory_type);
    si.put("update", updateIDStr);

    return si;
  }

  //---------------------------------------------------------------------------
  // デバッグ用のプロダクト情報取得
  //---------------------------------------------------------------------------
  private HashMap<String, String> getDebugProductInfo(String productCategory) {

    // 支払い済みの製品ID
    String paidProductID = common.getPaidProductID();

    // The debug ID is the product prefix, then the category, then .debug; the description is that
    // ID and the price text is fixed.
    String code = getResources().getString(R.string.product_id_prefix) + productCategory + ".debug";
    String productName = "[debug] " + common.ls("plan_paid_" + productCategory);
    // ベーシックプロダクト説明文
    String description = code;
    // 価格
    String priceStr = "Free";

    // 無料トライアル
    String freeTrialStr = "";

    Log.d(TAG, "getDebugProductInfo " + String.format("status:%s productCategory=%s productID=%s productName=%s description=%s priceStr=%s freeTrialStr=%s paidProductID=%s", status, productCategory, code, productName, description, priceStr, freeTrialStr, paidProductID));

    // プロダクトの説明を表示
    String summary = description + "\n" + priceStr;

    String label_class = "invalid";
    String accessory_type = "body";

    // Unlike real products, statuses other than purchased or restored leave debug rows at the
    // defaults. Only the debug product matching the paid ID gets the status text, the date line
    // and the check icon.
    if (status.length() > 0) {
      // 処理中フラグがある場合
      if (status.equals("purchased") || status.equals("restored")) {
        // 登録済みあるいは復元済みの場合
        if (code.equals(paidProductID)) {
          // 登録あるいは復元したプロダクトIDと一致するプロダクト
          // ステータス情報(登録済みあるいは復元済み)
          summary += ", " +common.ls("upgrade_" + status);

          // 支払い済みの購入日時を表示
          String datetime = common.getProductPurchaseDatetimeStr();
          summary += ", " + String.format(common.ls("purchase_subscription"), datetime);
          // アイコン
          accessory_type = "drawable/ic_check";
        }
      }
    } else {
      // 非処理中の場合
      // タップ可能表示
      label_class = "";
      // When idle, a debug row is tappable regardless of category, as there is no enabled flag for
      // it.
      accessory_type = "disclosure";
    }

    // プロダクトリストアイテム
    HashMap<String, String> si = new HashMap<>();
    // onItemClick's debug pattern extracts the category from this code.
    si.put("code", "product_debug_" + productCategory);
    si.put("label", productName);
    si.put("icon", common.getPaidProductIcon(code));
    si.put("accessory", "");
    si.put("summary", summary);
    si.put("class", label_class);
    si.put("type", accessory_type);

    return si;
  }

  //---------------------------------------------------------------------------
  // プロダクトの購入前セットアップ
  //---------------------------------------------------------------------------
  private void purchaseProduct(final int productIndex) {
    Log.d(TAG, String.format("purchaseProduct productIndex=%d", productIndex));

    // Resolves the product ID the same way the list matched SKUs; a missing suffix resource
    // returns before any dialog or status change.
    String productIDPrefix = getResources().getString(R.string.product_id_prefix);
    String productIDSuffixStr = "product_id_suffix_" + productIndex;
    int resId = aParent.getResources().getIdentifier(productIDSuffixStr, "string", aParent.getPackageName());
    if (resId == 0) return;

    String productID = productIDPrefix + aParent.getResources().getString(resId);

    // The steps below run in order: show the loading dialog, mark the row as purchasing, then ask
    // the host to buy, so the row already shows the purchasing note when the host starts. For
    // example, index 1 gives the status purchasing_1.
    Log.d(TAG, String.format("purchaseProduct productIndex=%d productID=%s", productIndex, productID));

    // ダイアログを表示
    mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

    // 処理中に変更
    setProductsInfoToUpgradeList("purchasing_"+Integer.toString(productIndex));

    // プロダクトID指定による購入
    mPurchaseProductListener.purchaseProduct(productID);
  }

  //---------------------------------------------------------------------------
  // 非消費型プロダクト購入成功(callback)
  //---------------------------------------------------------------------------
  public void purchaseProductSuccess(final String title, final String message) {
    // Public callback that receives the texts to show; it hides the loading dialog and forces the
    // status to purchased before the dialog opens.
    Log.d(TAG, String.format("purchaseProductSuccess title=%s msg=%s", title, message));

    // ダイアログを非表示
    mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

    // 処理中ステータスをクリアし購入後に変更
    setProductsInfoToUpgradeList("purchased");

    // The dialog is non-cancelable, so OK is the only exit, and OK pops the back stack to leave
    // this screen.
    new AlertDialog.Builder(aParent)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(
            getResources().getString(R.string.bt_ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                openSurface();
              }})
        .show();
  }

  //---------------------------------------------------------------------------
  // 非消費型プロダクト購入失敗(callback)
  //---------------------------------------------------------------------------
  public void purchaseProductFailure(final String title, final String message) {
    // Clears the transient purchasing status by passing an empty argument, so the status is
    // recomputed from account state.
    Log.d(TAG, String.format("purchaseProductFailure title=%s msg=%s", title, message));

    // ダイアログを非表示
    mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

    // 処理中ステータスをクリア購入前に戻す
    setProductsInfoToUpgradeList("");

    new AlertDialog.Builder(aParent)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(
            getResources().getString(R.string.bt_ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }})
        .show();
  }

  //---------------------------------------------------------------------------
  // プロダクトリストア
  //---------------------------------------------------------------------------
  private void restoreProduct() {
    // Restore is refused with one error dialog when purchases are restricted, a pending ID exists
    // or a product is already paid; in that case the status and the list stay as they are.
    Log.d(TAG, String.format("restoreProduct"));

    // 購入不可チェック
    // 支払い状況処理保留中($pendingProductID)を判定
    // 支払済み(登録済みだがトライアル期間中の場合も含まれる)の場合
    // リストアは無意味なので中止
    if (!mIsPurchaseEnabledListener.isPurchaseEnabled()
            || common.getPendingProductID().length() > 0
            || common.isProductPaid()){
      String title = common.ls("error");
      String msg = common.ls("mes_upgrade_restore_disabled");

      new AlertDialog.Builder(aParent)
          .setTitle(title)
          .setMessage(msg)
          .setCancelable(false)
          .setPositiveButton(
              getResources().getString(R.string.bt_ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }})
          .show();
      // Returns before the loading dialog, so nothing needs hiding.
      return;
    }

    // ダイアログを表示
    mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

    // 処理中ステータスに変更
    setProductsInfoToUpgradeList("restoring");

    // 復旧処理を実施
    mRestoreProductListener.restoreProduct();
  }

  //---------------------------------------------------------------------------
  // プロダクト購入可否チェック
  //---------------------------------------------------------------------------
  private boolean checkPurchaseEnabled() {
    // Returns true only when purchases are allowed, nothing is pending and nothing is paid. Each
    // refusal first sets the matching status so the list reflects the reason, then informs the
    // user.
    Log.d(TAG, "checkPurchaseEnabled");

    if(!mIsPurchaseEnabledListener.isPurchaseEnabled()){
      // アカウント設定により購入の制限が有効の場合
      // 購入不可
      setProductsInfoToUpgradeList("restricted");

      new AlertDialog.Builder(aParent)
          .setTitle(common.ls("error"))
          .setMessage(common.ls("mes_upgrade_restricted"))
          .setCancelable(false)
          .setPositiveButton(
              getResources().getString(R.string.bt_ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }})
          .show();
      // Restricted is checked first, so a restricted account with a pending ID sees the restricted
      // message.
      return false;
    } else if (common.getPendingProductID().length() > 0) {
      // 支払い状況処理保留中($pendingProductID)を判定
      // 購入不可

      setProductsInfoToUpgradeList("pending");

      new AlertDialog.Builder(aParent)
          .setTitle(common.ls("error"))
          .setMessage(common.ls("mes_upgrade_purchase_pending"))
          .setCancelable(false)
          .setPositiveButton(
              getResources().getString(R.string.bt_ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }})
          .show();
      return false;
    } else if (common.isProductPaid()) {
      // 登録済みの場合はプロダクト非購入可
      setProductsInfoToUpgradeList("purchased");

      // 解約処理の実行可否判定(プレミアム or パスポート)
      confirmCancelProduct();
      // A paid account is not told it cannot buy; it is offered cancellation of its current
      // product instead, and the caller returns without buying.
      return false;
    }
    return true;
  }

  //---------------------------------------------------------------------------
  // プロダクト解約処理チェック
  //---------------------------------------------------------------------------
  private void confirmCancelProduct() {
    Log.d(TAG, "confirmCancelProduct");

    // A paid ID containing premium goes to the subscription management page; any other paid ID
    // gets a cancel confirmation that hands off to the host.
    if (common.getPaidProductID().contains("premium")) {
      // サブスクリプションの解約はマネージメントページで行う
      new AlertDialog.Builder(aParent)
          .setTitle(common.ls("mes_upgrade_cancel_subs"))
          .setCancelable(true)
          .setPositiveButton(
              getResources().getString(R.string.bt_ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Opens the page before dismissing; a failed open only prints the exception.
                  openManageSubsUrl();
                  dialog.dismiss();
                }})
          .setNegativeButton(
              getResources().getString(R.string.bt_cancel),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
              })
          .show();
    } else {
      // プロダクト解約処理確認(パスポート)
      new AlertDialog.Builder(aParent)
          .setTitle(common.ls("confirm"))
          .setMessage(common.ls("mes_upgrade_cancel_confirm"))
          .setCancelable(false)
          .setPositiveButton(
              getResources().getString(R.string.bt_ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  // Only OK continues to the host; Cancel leaves everything as it is.
                  mCheckConsumableProductListener.checkConsumableProduct();
                }})
          .setNegativeButton(
              getResources().getString(R.string.bt_cancel),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }})
          .show();
    }
  }

  //---------------------------------------------------------------------------
  // プロダクトID指定のマネージメントページオープン
  //---------------------------------------------------------------------------
  private void openManageSubsUrl() {
    Log.d(TAG, "openManageSubsUrl");

    String url;
    String paidProductID = common.getPaidProductID();
    url = common.ls("url_manage_subs");
    // With a paid ID, the single-subscription URL format is used, filled with the paid ID and then
    // the package name; with no paid ID, the general management URL stays.
    if (paidProductID.length() > 0) {
      // 登録済みのサブスクリプションがある場合は、
      // URLにサブスクリプションIDとパッケージ名を付加
      url = String.format(common.ls("url_manage_subs_single"), paidProductID, aParent.getPackageName());
    }

    Log.d(TAG, String.format("openManageSubsUrl url=%s", url));

    // Opens the parsed URL with ACTION_VIEW; when no activity handles it, the exception is printed
    // and nothing else happens.
    try {
      aParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  //---------------------------------------------------------------------------
  // 消耗型プロダクト消費成功処理
  //---------------------------------------------------------------------------
  public void consumeProductSuccess() {
    // After a consumable product is consumed, the status is recomputed from account state with an
    // empty argument, and the dialog's OK then leaves the screen.
    Log.d(TAG, "consumeProductSuccess");

    // 処理中ステータスをクリアし非購入後に変更
    setProductsInfoToUpgradeList("");

    String title = common.ls("mes_upgrade_cancel_success");
    new AlertDialog.Builder(aParent)
        .setTitle(title)
        .setMessage("")
        .setCancelable(false)
        .setPositiveButton(
            getResources().getString(R.string.bt_ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                openSurface();
              }})
        .show();
  }

  //---------------------------------------------------------------------------
  // 消耗型プロダクト消費失敗処理
  //---------------------------------------------------------------------------
  public void consumeProductFailure() {
    // On failure the status is forced back to purchased, and after OK the user stays on this
    // screen.
    Log.d(TAG, String.format("consumeProductFailure"));

    // 購入後ステータス戻す
    setProductsInfoToUpgradeList("purchased");

    String title = common.ls("error");
    String msg = common.ls("mes_upgrade_cancel_failure");

    new AlertDialog.Builder(aParent)
        .setTitle(title)
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(
            getResources().getString(R.string.bt_ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }})
        .show();
  }

  //---------------------------------------------------------------------------
  // デバッグ用のプロダクト切り替え
  //---------------------------------------------------------------------------
  private void toggleDebugProduct(String productCategory) {
    Log.d(TAG, String.format("toggleDebugProduct productCategory=%s", productCategory));

    // A true result from common.toggleDebugProduct shows the paid-start message with the paid
    // product's name; false shows a cancellation notice. Both dialogs then go to
    // openDefaultSurface.
    if (common.toggleDebugProduct(productCategory)) {
      // ダイアログを非表示
      mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

      String message = String.format(common.ls("mes_upgrade_start_paid"), common.getPaidProductName());

      new AlertDialog.Builder(aParent)
          .setTitle(common.ls("mes_upgrade_success"))
          .setMessage(message)
          .setCancelable(false)
          .setPositiveButton(
              getResources().getString(R.string.bt_ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  openDefaultSurface();
                }})
          .show();
    } else {
      // デバッグプロダクト解除
      new AlertDialog.Builder(aParent)
          .setTitle("Canceled debug product")
          .setMessage(null)
          .setCancelable(false)
          .setPositiveButton(
              getResources().getString(R.string.bt_ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  openDefaultSurface();
                }})
          .show();
    }
  }

  //---------------------------------------------------------------------------
  // デフォルトサーフェスのオープン
  //---------------------------------------------------------------------------
  private void openDefaultSurface() {
    // getArguments must be non-null here, since it is read without a check.
    Log.d(TAG, "openDefaultSurface");

    HashMap<String, String> fragmentArgs;

    ArrayList<HashMap<String, String>> listCountry;
    listCountry = common.getCountryList();
    // When the arguments hold a non-empty country_cd that appears in the country list, that
    // country's screen opens and the method returns; otherwise the back stack is popped. Example:
    // a listed country_cd of JP calls openCountryFragment with upgradeCountryList and a map of
    // country_cd to JP.
    if (getArguments().containsKey("country_cd")
        && getArguments().getString("country_cd").length() > 0) {
      String country_cd = getArguments().getString("country_cd");
      Log.d(TAG, String.format("openDefaultSurface country_cd=%s", country_cd));
      for (int j = 0; j < listCountry.size(); j++) {
        if (listCountry.get(j).get("country_cd").equals(country_cd)) {
          fragmentArgs = new HashMap<>();
          fragmentArgs.put("country_cd", country_cd);
          // 該当国のフラグメントへ遷移
          mOpenCountryFragmentListener.openCountryFragment("upgradeCountryList", fragmentArgs);
          return;
        }
      }
    }

    // 前の画面に戻る
    openSurface();
  }

  //---------------------------------------------------------------------------
  // サーフェスオープン共通
  //---------------------------------------------------------------------------
  private void openSurface(){
    Log.d(TAG, "openSurface");

    // Leaves this screen by popping the top back stack entry of the host's fragment manager.
    getActivity().getSupportFragmentManager().popBackStack();
  }

  //---------------------------------------------------------------------------
  // Webフラグメントオープン
  //---------------------------------------------------------------------------
  private void openWebFragment(String code) {
    Log.d(TAG, String.format("openWebFragment code=%s", code));

    // The code serves as the title resource name and, with url_ prefixed, as the URL resource
    // name; help uses url_help_upgrade instead of url_help. Both resources must exist, since a
    // missing name yields id 0 and getString on id 0 throws.
    int resId = aParent.getResources().getIdentifier(code, "string", aParent.getPackageName());
    String title = aParent.getResources().getString(resId);
    String urlID = "url_" + code;
    if (code.equals("help")) {
      urlID = urlID + "_upgrade";
    }
    int urlResId = aParent.getResources().getIdentifier(urlID, "string", aParent.getPackageName());
    String url = aParent.getResources().getString(urlResId);
    mOpenWebFragmentListener.openWebFragment(url, title);
  }

  //---------------------------------------------------------------------------
  // タイマークリア
  //---------------------------------------------------------------------------
  private void clearTimer() {
    // The null check makes repeated calls harmless. cancel stops scheduled tasks, purge drops them
    // from the queue, and setting null lets a new timer be held.
    if (tmProduct != null) {
      Log.d(TAG, "clearTimer clear http timer");

      tmProduct.cancel();
      tmProduct.purge();
      tmProduct = null;
    }
  }

}
