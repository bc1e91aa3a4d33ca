/*
 * Exposes one public integer constant for use elsewhere.
 */
package probe;

public final class ProbeViewIds {

    public static final int PROBE_VIEW_ID = 2131362652;
}
