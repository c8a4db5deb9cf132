/*
 * Holds three display flags as public final fields, fixed once by the constructor.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

public class CommonChooseAdapterOptions
{
    public final boolean useRuckgabeIcons;
    public final boolean showStandort;
    public final boolean disableRemoveButton;

    /**
     * Takes three booleans of the same type, so swapped arguments still compile; keep this order.
     */
    public CommonChooseAdapterOptions(boolean useRuckgabeIcons, boolean showStandort, boolean disableRemoveButton)
    {
        this.useRuckgabeIcons = useRuckgabeIcons;
        this.showStandort = showStandort;
        this.disableRemoveButton = disableRemoveButton;
    }
}
