/*
 * Immutable bundle of three boolean flags and one int, all public final and set only by the
 * constructor.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

public class StandortsGroupOptions
{
    public final boolean immutable;
    public final boolean alwaysShow;
    public final int availablePlaceLevels;
    public final boolean focusSearcher;

    /**
     * availablePlaceLevels is stored unchecked, so zero or negative values are accepted.
     */
    public StandortsGroupOptions(boolean immutable, boolean alwaysShow, int availablePlaceLevels, boolean focusSearcher)
    {
        this.immutable = immutable;
        this.alwaysShow = alwaysShow;
        this.availablePlaceLevels = availablePlaceLevels;
        this.focusSearcher = focusSearcher;
    }
}
