/*
 * Drives the own-position and current-location features through MainActivity, with the device fix
 * supplied by locate() after each button has asked for it. One test gives a fix near station
 * 810004 and checks both the map card and the route's current-location stop. The other turns off
 * the GPS and network providers first and checks the failure paths. The helpers come from
 * MainActivityTest, and the server and device come from ServerAndDeviceSetup.
 */
package jp.jalvedor.android.surface;

import static jp.jalvedor.android.surface.MainActivityTest.click;
import static jp.jalvedor.android.surface.MainActivityTest.endTutorial;
import static jp.jalvedor.android.surface.MainActivityTest.install;
import static jp.jalvedor.android.surface.MainActivityTest.locate;
import static jp.jalvedor.android.surface.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.RouteSearchFragment;

/** The device's current location gives the nearest station. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurrentLocationTest extends ServerAndDeviceSetup {
    // On the railway map the own-position button takes the device's fix (beside Minatomae) and
    // opens the nearest station's card; on the route screen the current-location button adds a
    // stop that becomes that station when the route is asked for.
    @Test
    public void ownPositionShowsTheNearestStation() throws Exception {
        MainActivity activity = install(start().get());
        endTutorial(activity);
        click(activity.getSurfaceFragment().getView().findViewById(R.id.surface_location));
        // The fix is given after the tap, so the app is already waiting for a location when it
        // arrives.
        locate(35.6861, 139.7510);

        TextView name = activity.findViewById(R.id.st_handle_station_name_u);
        assertEquals("Minatomae", name.getText().toString());
        endTutorial(activity);

        RouteSearchFragment route = activity.getRouteSearchFragment();
        click(route.getView().findViewById(R.id.route_current));
        // Before the route is asked for, the stop holds only the location_current name.
        assertEquals(activity.getString(R.string.location_current), route.routes.get(0).sRouteName);
        click(route.getView().findViewById(R.id.route_result));
        // Asking for the route needs a new fix, and only once it arrives is the stop replaced by
        // the nearest station's code and name.
        locate(35.6861, 139.7510);
        assertEquals("810004", route.routes.get(0).sRouteCd);
        assertEquals("Minatomae", route.routes.get(0).sRouteName);
    }

    // With the device's location off, the own-position button ends in the app's "no location"
    // toast and no station card; the route's current-location stop says that no location was had.
    @Test
    public void locationOffShowsNoLocation() throws Exception {
        MainActivity activity = install(start().get());
        endTutorial(activity);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off before the button is tapped, so neither can give a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(activity.getSurfaceFragment().getView().findViewById(R.id.surface_location));

        assertEquals(activity.getString(R.string.mes_no_location), ShadowToast.getTextOfLatestToast());
        // No card view exists at all, rather than a hidden one.
        assertNull(activity.findViewById(R.id.st_handle_station_name_u));

        RouteSearchFragment route = activity.getRouteSearchFragment();
        click(route.getView().findViewById(R.id.route_current));
        click(route.getView().findViewById(R.id.route_result));
        // Without a fix the stop keeps the code current, and its name becomes the failure message.
        assertEquals("current", route.routes.get(0).sRouteCd);
        assertEquals(activity.getString(R.string.str_msg_get_location_failure), route.routes.get(0).sRouteName);
    }
}
