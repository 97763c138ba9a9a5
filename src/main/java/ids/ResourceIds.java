/*
 * Exposes one integer resource identifier as a compile-time constant.
 */
package ids;

public final class ResourceIds {
    public static final int resourceId = 2131296916;
}
