/*
 * Fills the main menu's fourteen slot layouts with grid tiles and keeps a list of MenuButton
 * entries that records their order. initMenuButtons empties the slots, then either replays the
 * order saved as JSON under the "menuButtons" preference or, when none is saved, places every tile
 * in a fixed default order. Each tile goes into the next free slot tracked by buttonCounter.
 * Without a logged-in user every tile is shown disabled; otherwise tiles whose hasRights is false
 * are left out and the following tile moves up. The Mangel tile also gets a badge whose count is
 * fetched on a background thread.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MenuButtonsUtil {

    private final MainMenuActivity mainMenuActivity;
    private final GalnenorApp app;
    private final SharedPreferences preferences;
    private final User loggedUser;
    /**
     * Index of the next slot to fill. initMenuButtons resets it to 0, and it advances only when a
     * tile is actually placed.
     */
    private int buttonCounter;
    /**
     * The order being replayed or built, read by callers through getButtonsOrder. Entries are
     * appended only when addToOrder is true.
     */
    private List<MenuButton> buttonsOrder;
    /**
     * The last Mangel count, written on the badge thread and then read by the UI-thread callback.
     */
    private int mangelCount;

    public MenuButtonsUtil(MainMenuActivity mainMenuActivity, GalnenorApp app, SharedPreferences preferences, User loggedUser) {
        this.mainMenuActivity = mainMenuActivity;
        this.app = app;
        this.preferences = preferences;
        this.loggedUser = loggedUser;
    }

    /**
     * Rebuilds the whole grid. It can be called again because the slots are cleared first and the
     * counter is reset.
     */
    public void initMenuButtons() {
        LinearLayout linearLayout = mainMenuActivity.findViewById(R.id.main_menu_buttons);
        buttonCounter = 0;
        buttonsOrder = loadButtonsOrder();
        Map<Integer, RelativeLayout> menuButtonLayouts = getMenuButtonLayouts();
        clearMenuSlots(menuButtonLayouts);

        if (!buttonsOrder.isEmpty()) {
            // add menu buttons according to persisted order
            int lastId = 0;
            for (int i = 0; i < buttonsOrder.size(); i++) {
                MenuButton menuButton = buttonsOrder.get(i);
                // The highest stored id is tracked so that initNewButtons and removeUnusedButtons
                // can count up or down from it.
                if (menuButton.getId() > lastId) {
                    lastId = menuButton.getId();
                }

                // Inactive entries stay in the list but take no slot.
                if (menuButton.isActive()) {
                    addButtonSwitch(menuButton.getId(), menuButtonLayouts, false);
                }
            }
            // Compares the saved list with the 14 slots. For example, 12 saved entries with
            // highest id 145132 add two tiles, 145133 and 145134, and append them to the order.
            if (buttonsOrder.size() < menuButtonLayouts.size()) {
                initNewButtons(menuButtonLayouts, lastId);
            } else if (buttonsOrder.size() > menuButtonLayouts.size()) {
                // When there are more saved entries than slots, the surplus entries with the
                // highest ids are dropped from the order only. Tiles already placed above stay in
                // the grid.
                removeUnusedButtons(menuButtonLayouts, lastId);
            }
        } else {
            // no order -> use default order
            buttonsOrder = new ArrayList<>();
            addDefaultButtonsOrder(menuButtonLayouts);
        }
        // Forces a new measure and redraw after the slot children have changed.
        linearLayout.requestLayout();
        linearLayout.invalidate();
    }

    /**
     * Removes the tiles from a previous build so that slots are reused instead of stacking a
     * second tile in each one.
     */
    private void clearMenuSlots(Map<Integer, RelativeLayout> menuButtonLayouts) {
        for (RelativeLayout buttonLayout : menuButtonLayouts.values()) {
            if (buttonLayout == null) continue;
            // Child 0 is the badge TextView used by setNotification, so it is kept but hidden.
            while (buttonLayout.getChildCount() > 1) {
                buttonLayout.removeViewAt(1);
            }
            if (buttonLayout.getChildCount() > 0) {
                buttonLayout.getChildAt(0).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Places all fourteen tiles in a fixed sequence and records each one that is placed. Only the
     * Mangel tile asks for a badge.
     */
    private void addDefaultButtonsOrder(Map<Integer, RelativeLayout> menuButtonLayouts) {
        tryAddMenuButton(new CreateDeviceButton(mainMenuActivity), menuButtonLayouts, true, false);
        tryAddMenuButton(new CreatePlaceButton(mainMenuActivity), menuButtonLayouts, true, false);

        tryAddMenuButton(new CommonTestButton(mainMenuActivity), menuButtonLayouts, true, false);
        tryAddMenuButton(new CommonChangeButton(mainMenuActivity), menuButtonLayouts, true, false);

        tryAddMenuButton(new AusgabeMenuButton(mainMenuActivity), menuButtonLayouts, true, false);
        tryAddMenuButton(new RuckgabeMenuButton(mainMenuActivity), menuButtonLayouts, true, false);

        tryAddMenuButton(new IntervalButton(mainMenuActivity), menuButtonLayouts, true, false);
        tryAddMenuButton(new MangelButton(mainMenuActivity), menuButtonLayouts, true, true);

        tryAddMenuButton(new BestandeButton(mainMenuActivity), menuButtonLayouts, true, false);
        tryAddMenuButton(new AuftrageButton(mainMenuActivity), menuButtonLayouts, true, false);

        tryAddMenuButton(new LaufkarteButton(mainMenuActivity), menuButtonLayouts, true, false);
        tryAddMenuButton(new WearingRecordingButton(mainMenuActivity), menuButtonLayouts, true, false);
        tryAddMenuButton(new DeliveryButton(mainMenuActivity), menuButtonLayouts, true, false);
        tryAddMenuButton(new WareneingangButton(mainMenuActivity), menuButtonLayouts, true, false);
    }

    /**
     * Assumes ids are consecutive: it tries the ids after the highest saved one, one per missing
     * slot. Ids above 145134 match no case in addButtonSwitch and add nothing.
     */
    private void initNewButtons(Map<Integer, RelativeLayout> menuButtonLayouts, int buttonId) {
        // add missing elements for new layout buttons
        int buttonAmount = menuButtonLayouts.size() - buttonsOrder.size();
        for (int i = 0; i < buttonAmount; i++) {
            buttonId++;
            addButtonSwitch(buttonId, menuButtonLayouts, true);
        }
    }

    /**
     * A missing key yields an empty list, which sends initMenuButtons to the default order.
     */
    private List<MenuButton> loadButtonsOrder() {
        if (preferences.getString("menuButtons", null) != null) {
            String serialized = preferences.getString("menuButtons", null);
            if (serialized != null) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<MenuButton>>() {}.getType();
                // Gson builds MenuButton objects from a JSON array, using the generic list type
                // captured by the anonymous TypeToken.
                return gson.fromJson(serialized, listType);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Each pass removes every entry whose id equals the current highest id, then moves one id
     * down. For example, a surplus of 2 with highest id 145135 removes 145135 and then 145134.
     */
    private void removeUnusedButtons(Map<Integer, RelativeLayout> menuButtonLayouts, int lastId) {
        int buttonAmount = buttonsOrder.size() - menuButtonLayouts.size();
        for (int i = 0; i < buttonAmount; i++) {
            int finalLastId = lastId;
            lastId--;
            Iterator<MenuButton> iterator = buttonsOrder.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == finalLastId) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Maps a stored id to a new tile instance. Only ids 145121 to 145134 are known; any other id
     * is ignored and leaves buttonCounter unchanged.
     */
    private void addButtonSwitch(int buttonId, Map<Integer, RelativeLayout> menuButtonLayouts, boolean addToOrder) {
        switch (buttonId) {
            case 145121:
                tryAddMenuButton(new CreateDeviceButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145122:
                tryAddMenuButton(new CreatePlaceButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145123:
                tryAddMenuButton(new CommonTestButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145124:
                tryAddMenuButton(new CommonChangeButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145125:
                tryAddMenuButton(new AusgabeMenuButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145126:
                tryAddMenuButton(new RuckgabeMenuButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case IntervalButton.ID:
                tryAddMenuButton(new IntervalButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case MangelButton.ID:
                tryAddMenuButton(new MangelButton(mainMenuActivity), menuButtonLayouts, addToOrder, true);
                break;
            case 145129:
                tryAddMenuButton(new BestandeButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145130:
                tryAddMenuButton(new AuftrageButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case LaufkarteButton.ID:
                tryAddMenuButton(new LaufkarteButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145132:
                tryAddMenuButton(new WearingRecordingButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145133:
                tryAddMenuButton(new DeliveryButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            case 145134:
                tryAddMenuButton(new WareneingangButton(mainMenuActivity), menuButtonLayouts, addToOrder, false);
                break;
            default:
                break;
        }
    }

    private Map<Integer, RelativeLayout> getMenuButtonLayouts() {
        Map<Integer, RelativeLayout> menuButtonLayouts = new HashMap<>();
        // Keys 0 to 13 map to the views named buttonLayout1 to buttonLayout14, looked up by
        // resource name. Each key therefore equals the slot index that buttonCounter uses.
        for (int i = 0; i <= 13; i++) {
            int layoutElementId = mainMenuActivity.getResources().getIdentifier("buttonLayout" + (i + 1), "id", mainMenuActivity.getPackageName());
            menuButtonLayouts.put(i, mainMenuActivity.findViewById(layoutElementId));
        }
        return menuButtonLayouts;
    }

    private void tryAddMenuButton(GridMenuButton button, Map<Integer, RelativeLayout> menuButtonLayouts, boolean addToOrder, boolean addNotification) {
        RelativeLayout buttonLayout = menuButtonLayouts.get(buttonCounter);
        // With no logged-in user the rights check is skipped. The tile is shown disabled and never
        // gets a badge.
        if (loggedUser == null) {
            button.disable();
            buttonLayout.addView(button);
            if (addToOrder) {
                buttonsOrder.add(createMenuButton(button));
            }
            buttonCounter++;
        } else if (button.hasRights()) {
            buttonLayout.addView(button);
            if (addNotification) {
                // Child 0 of every slot is the badge TextView that clearMenuSlots keeps.
                setNotification((TextView) buttonLayout.getChildAt(0));
            }
            if (addToOrder) {
                buttonsOrder.add(createMenuButton(button));
            }
            buttonCounter++;
        }
    }

    private MenuButton createMenuButton(GridMenuButton button) {
        MenuButton menuButton = new MenuButton();
        menuButton.setId(button.getButtonId());
        // Every new entry is marked active, so inactive entries can only come from the saved JSON.
        menuButton.setActive(true);
        return menuButton;
    }

    private int checkMangelCount() {
        int mangelCount = 0;
        // Returns 0 without querying when no user is logged in. Otherwise it also stores the DAO
        // result in the field, which is the value setNotification reads.
        if (loggedUser != null) {
            MangelDAO mangelDAO = new MangelDAO(app);
            mangelCount = mangelDAO.getMangelCount(loggedUser);
            this.mangelCount = mangelCount;
        }
        return mangelCount;
    }

    private void setNotification(final TextView view) {
        // The DAO query runs off the UI thread, and the view changes are posted back with
        // runOnUiThread.
        new Thread(() -> {
            checkMangelCount();
            if (mangelCount > 0) {
                mainMenuActivity.runOnUiThread(() -> {
                    // Counts from 1 to 98 get the round badge drawable at 65 by 65 pixels, aligned
                    // to the parent's end (-1 means true), with a 10 px top margin and a 40 px
                    // right margin. From 99 upwards only the text and visibility change.
                    if (mangelCount < 99) {
                        view.setBackground(mainMenuActivity.getDrawable(R.drawable.notification_badge));
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(65, 65);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, -1);
                        layoutParams.setMargins(0, 10, 40, 0);
                        view.setLayoutParams(layoutParams);
                    }
                    view.setVisibility(View.VISIBLE);
                    view.setText(String.valueOf(mangelCount));
                });
            }
        }).start();
    }

    public List<MenuButton> getButtonsOrder() {
        return buttonsOrder;
    }

    /**
     * Lets a caller set the slot index that the next placed tile will use.
     */
    public void setButtonCounter(int buttonCounter) {
        this.buttonCounter = buttonCounter;
    }
}
