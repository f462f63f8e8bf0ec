/*
 * Bundles a view's parent state with its scale, integer center coordinates and rotation
 * referential data for restoration.
 */
package ovh.plrapps.mapview

import android.os.Parcelable
import android.view.View
import kotlinx.parcelize.Parcelize

@Parcelize
data class SavedState(
    val parcelable: Parcelable,
    val scale: Float,
    val centerX: Int,
    val centerY: Int,
    val referentialData: ReferentialData
) : View.BaseSavedState(parcelable)
