/*
 * Exposes one public integer constant for use elsewhere.
 */
package water;

public final class WaterViewIds {
    public static final int WATER_VIEW_ID = 2131362654;
}
