/*
 * Exposes one public integer constant for use elsewhere.
 */
package sample;

public final class SampleViewIds {

    public static final int SAMPLE_VIEW_ID = 2131362551;

}
