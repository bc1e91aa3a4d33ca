package callbacks;

/**
 * Told when a drilling-fluid addition changes, so the composition can be shown again.
 */
public interface WasherRefresher {
    /**
     * Called after every name pick, litre edit and added row.
     */
    void refreshComposition();
}
