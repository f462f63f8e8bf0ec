/*
 * A map view SavedState holding ReferentialData is written to a Parcel and read back through
 * CREATOR, and both objects must equal the originals.
 */
package ovh.plrapps.mapview;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    // A map view's saved state comes back whole from its parcel: scale, centre and rotation.
    @Test
    public void savedStateSurvivesItsParcel() {
        ReferentialData referential = new ReferentialData(false, 45f, 2.5f, 120.5, 80.25);
        SavedState state = new SavedState(AbsSavedState.EMPTY_STATE, 1.75f, 300, 200, referential);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The position is rewound so that reading starts at the first value written.
        parcel.setDataPosition(0);
        SavedState back = SavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Both checks rely on the equals methods of SavedState and ReferentialData.
        assertEquals(state, back);
        assertEquals(referential, back.getReferentialData());
    }
}
