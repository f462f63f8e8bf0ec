package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.jalvedor.android.install.InstallFragment;
import jp.jalvedor.android.railwaymap.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // A first start (nothing agreed, no country, no map) opens the install screen with its welcome.
    @Test
    public void firstStartShowsTheInstallScreen() {
        // The system creates the manifest's providers when the process starts; Robolectric leaves
        // that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.jalvedor.android.railwaymap.firebaseinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        InstallFragment install = activity.getInstallFragment();
        assertNotNull(install);
        assertTrue(install.isResumed());
        TextView title = install.getView().findViewById(R.id.install_title);
        assertEquals(activity.getString(R.string.welcome), title.getText().toString());
    }
}
