package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps button IDs to their text and image resources.
 */
public class ButtonResourceFactory {
    /**
     * Keyed by button ID. getButtonResource returns null for an ID with no entry, and a repeated
     * put replaces the earlier value.
     */
    private final Map<Integer, ButtonResource> buttonResources;

    /**
     * Initializes the factory with predefined button data.
     */
    public ButtonResourceFactory(GalnenorApp application) {
        // Each pair mirrors the enabled text and icon set in the matching button's setViewData.
        // Changing only one side makes them disagree. No disabled icon is kept here.
        this.buttonResources = new HashMap<>();
        buttonResources.put(CreateDeviceButton.ID, new ButtonResource(
                R.string.create_device_menu_button,
                R.drawable.ic_create_device_icon
        ));

        buttonResources.put(CreatePlaceButton.ID, new ButtonResource(
                R.string.create_place_menu_button,
                R.drawable.ic_create_place
        ));

        buttonResources.put(CommonTestButton.ID, new ButtonResource(
                R.string.common_tests_menu_button,
                R.drawable.ic_common_test
        ));

        buttonResources.put(CommonChangeButton.ID, new ButtonResource(
                R.string.common_change_menu_button,
                R.drawable.ic_common_change
        ));
        buttonResources.put(AusgabeMenuButton.ID, new ButtonResource(
                R.string.expenditure_menu_button,
                R.drawable.ausgabe
        ));
        // Boolean.TRUE.equals treats null like false, so a missing flag selects the reception
        // label. Both branches use the same icon; only the title differs.
        if (Boolean.TRUE.equals(application.getSystemInfo().getRenameRueckgabe())) {
            // Bare literals like this one continue the 145121 to 145134 sequence of the ID
            // constants. A lookup with a value outside the stored keys yields null.
            buttonResources.put(145126, new ButtonResource(
                    R.string.annahme_menu_button,
                    R.drawable.ruckgabe
            ));
        } else {
            buttonResources.put(145126, new ButtonResource(
                    R.string.reception_menu_button,
                    R.drawable.ruckgabe
            ));
        }
        buttonResources.put(145127, new ButtonResource(
                R.string.interval_button,
                R.drawable.ico_ena_status_service
        ));

        buttonResources.put(145128, new ButtonResource(
                R.string.mangel_button,
                R.drawable.ico_mangel
        ));

        buttonResources.put(BestandeButton.ID, new ButtonResource(
                R.string.bestande,
                R.drawable.ico_ena_bestande
        ));

        buttonResources.put(AuftrageButton.ID, new ButtonResource(
                R.string.auftrage_button,
                R.drawable.pc0025_48_ena_data_set
        ));

        buttonResources.put(145131, new ButtonResource(
                R.string.laufkarte_button,
                R.drawable.ena_test_result
        ));

        buttonResources.put(145132, new ButtonResource(
                R.string.wearing_time,
                R.drawable.ico_ena_operation
        ));
        buttonResources.put(DeliveryButton.ID, new ButtonResource(
                R.string.delivery_note,
                R.drawable.ena_lieferschein
        ));
        buttonResources.put(145134, new ButtonResource(
                R.string.wareneingang,
                R.drawable.ico_ena_incoming_articles
        ));


    }

    /**
     * Retrieves the button resource (text and image) for a given button ID.
     *
     * @param buttonId the ID of the button
     * @return the {@link ButtonResource} associated with the button ID
     */
    public ButtonResource getButtonResource(int buttonId) {
        return buttonResources.get(buttonId);
    }


    /**
     * A helper class that encapsulates a button's resource IDs
     * for text and image.
     */
    public static class ButtonResource {
        private final int titleResId;
        private final int imageResId;

        /**
         * Creates a new ButtonResource.
         *
         * @param titleResId the string resource ID of the button's title
         * @param imageResId the drawable resource ID of the button's image
         */
        public ButtonResource(int titleResId, int imageResId) {
            this.titleResId = titleResId;
            this.imageResId = imageResId;
        }

        /**
         * @return the string resource ID for the button title
         */
        public int getTitleResId() {
            return titleResId;
        }

        /**
         * @return the drawable resource ID for the button image
         */
        public int getImageResId() {
            return imageResId;
        }
    }
}
