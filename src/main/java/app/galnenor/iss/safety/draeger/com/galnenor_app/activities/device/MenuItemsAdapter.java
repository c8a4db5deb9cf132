/*
 * Supplies drop-down strings from one of three DAO-backed sources: the options of a named menu,
 * place names, or training titles. The private constructor leaves the adapter empty, and each
 * static factory builds one and fills it from a single source, so an adapter holds one kind of
 * item. Option and training entries also go into maps keyed by their displayed text, letting the
 * chosen string be turned back into its object through getMenuOptions or getMenuTraining; places
 * keep only their names.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuPlaceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuTrainingDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuPlace;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuTraining;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ArrayAdapter that displays menu options, menu places or menu trainings in a drop down.
 */
public class MenuItemsAdapter extends ArrayAdapter<String> {
    /**
     * Keyed by displayed text, so two entries with the same text both appear in the list but the
     * map keeps only the later one.
     */
    private final Map<String,MenuOption> menuOptionsMap = new HashMap<>();
    private final Map<String,MenuTraining> menuTrainingsMap = new HashMap<>();
    private final GalnenorApp app;

    /**
     * Creates an empty adapter, use the static create methods to get a filled one.
     *
     * @param app current app instance
     */
    private MenuItemsAdapter(GalnenorApp app) {
        super(app, android.R.layout.simple_spinner_dropdown_item);

        // The closed spinner and its drop-down rows use the same layout.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.app = app;
    }

    public static MenuItemsAdapter createMenuOptionAdapter(GalnenorApp app, MenuName type){
        MenuItemsAdapter adapter = new MenuItemsAdapter(app);
        adapter.loadMenuOptions(type);
        return adapter;
    }

    public static MenuItemsAdapter createMenuPlaceAdapter(GalnenorApp app){
        MenuItemsAdapter adapter = new MenuItemsAdapter(app);
        adapter.loadMenuPlaces();
        return adapter;
    }

    public static MenuItemsAdapter createMenuTrainingAdapter(GalnenorApp app){
        MenuItemsAdapter adapter = new MenuItemsAdapter(app);
        adapter.loadMenuTrainings();
        return adapter;
    }

    /**
     * Loads all menu options of the given menu into the adapter. So they are displayed as rows.
     */
    private void loadMenuOptions(MenuName type) {
        MenuOptionDAO dao = new MenuOptionDAO(app);
        List<MenuOption> options = dao.findByMenuNameInMenuDB(type.toString());
        for (MenuOption option : options) {
            menuOptionsMap.put(option.getMenuOption(), option);
            add(option.getMenuOption());
        }
    }

    private void loadMenuPlaces() {
        MenuPlaceDAO dao = new MenuPlaceDAO(app);
        List<MenuPlace> places = dao.findAll();
        // The set drops duplicate place names so each is listed once, but the list order then
        // follows the set's iteration, not the DAO's order.
        Set<String> placesNames = new HashSet<>();
        for (MenuPlace place : places) {
            placesNames.add(place.getOrt());
        }
        addAll(placesNames);
    }

    private void loadMenuTrainings() {
        MenuTrainingDAO dao = new MenuTrainingDAO(app);
        List<MenuTraining> trainings = dao.findAll();
        for (MenuTraining training : trainings) {
            menuTrainingsMap.put(training.getLehrgangsbezeichnung(), training);
            add(training.getLehrgangsbezeichnung());
        }
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        // The cast holds because the row layout's root is a CheckedTextView; the text is forced
        // black whatever the theme gives.
        CheckedTextView view = (CheckedTextView)  super.getView(pos, cnvtView, prnt);
        view.setTextColor(Color.BLACK);
        view.setText(getItem(pos));
        return view;
    }

    /**
     * Returns null for text that was not loaded as an option, for example on an adapter built by
     * the place or training factory.
     */
    public MenuOption getMenuOptions(String selectedMenuOption) {
        return menuOptionsMap.get(selectedMenuOption);
    }

    /**
     * Returns null unless this adapter was built by createMenuTrainingAdapter and holds that
     * title.
     */
    public MenuTraining getMenuTraining(String selectedMenuOption) {
        return menuTrainingsMap.get(selectedMenuOption);
    }
}
