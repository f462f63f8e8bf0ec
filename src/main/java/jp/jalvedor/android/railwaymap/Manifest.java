/*
 * Holds one custom permission name as a string constant for code lookups.
 */
package jp.jalvedor.android.railwaymap;

public final class Manifest
{

	public static final class permission
	{
		public static final String MAPS_RECEIVE="jp.jalvedor.android.railwaymap.permission.MAPS_RECEIVE";
	}
}
