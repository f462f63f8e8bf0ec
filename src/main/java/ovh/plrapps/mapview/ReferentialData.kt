package ovh.plrapps.mapview

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Holds the data specific to a rotation referential.
 */
@Parcelize
data class ReferentialData(
    /** Is the rotation enabled. */
    var rotationEnabled: Boolean = true,
    /** The current angle. */
    var angle: Float = 0f,
    /** The current scale. */
    var scale: Float = 0f,
    /** The current center's x position. */
    var centerX: Double = 0.0,
    /** The current center's y position. */
    var centerY: Double = 0.0
): Parcelable
