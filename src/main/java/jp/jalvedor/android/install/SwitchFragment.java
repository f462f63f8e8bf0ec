package jp.jalvedor.android.install;

import androidx.fragment.app.Fragment;

/**
 * 切り替え画面
 * <p>
 * Opened by the host's openSwitchFragment with the dataset "openSwitch" and the caller's
 * arguments; the host looks it up by fr_switch_tag to hide the search item while it is open.
 */
public class SwitchFragment extends Fragment {
}
