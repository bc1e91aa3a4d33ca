package soil;

/**
 * One dictionary name offered on the soil/rock list: its names and whether it is chosen.
 */
public class SoilEntry {
    public final String fullName;
    public final String shortName;
    /**
     * The only field that can change after construction.
     */
    public boolean selected;

    public SoilEntry(String fullName, String shortName, String ecFullName, String ecShortName, boolean selected) {
        this.fullName = fullName;
        this.shortName = shortName;
        this.selected = selected;
    }
}
