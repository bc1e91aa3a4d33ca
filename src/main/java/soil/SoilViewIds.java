/*
 * Exposes three public integer constants for use elsewhere.
 */
package soil;

public final class SoilViewIds {
    public static final int SOIL_ID_1 = 2131362108;
    public static final int SOIL_ID_2 = 2131362508;
    public static final int SOIL_ID_3 = 2131362656;
}
