/*
 * Holds one integer resource identifier as a constant.
 */
package ids;

public final class ResourceIds {

	public static final int resourceId = 2131689504;

}
