package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MAT;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for loading module/art/type values into a drop down.
 */
public class MATAdapter extends ArrayAdapter<MAT> {

    //the device of which data will be displayed
    //can not be null
    private Device device;
    /**
     * Set by both constructors. device is set only by the three-argument constructor, and loadMATs
     * with an Art or Typ reads it.
     */
    private final GalnenorApp app;

    /**
     * initializes the adapter and loads the values matching the kind of the given MAT into the drop down
     *
     * @param context the current context, can not be null
     * @param device            the device to load, can not be null
     * @param mat     the current MAT, can not be null
     */
    public MATAdapter(Context context, Device device, MAT mat) {
        super(context, R.layout.simple_spinner_item);
        this.device = device;
        // The context must be an Activity; any other Context fails this cast.
        app = (GalnenorApp) ((Activity) context).getApplication();

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loadMATs(mat);
    }

    public MATAdapter(Context context) {
        super(context, R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        app = (GalnenorApp) ((Activity) context).getApplication();
    }

    /**
     * Loads MATs regarding the current MAT
     *
     * @param mat the current MAT, decides whether modules, arts or types are loaded
     */
    public void loadMATs(MAT mat) {
        // Clears first. A MAT that is not a Modul, Art or Typ leaves the adapter fully empty,
        // without the blank first entry.
        clear();
        if (mat instanceof Modul) {
            loadModules();
        } else if (mat instanceof Art) {
            loadArts();
        } else if (mat instanceof Typ) {
            loadTypes();
        }
    }

    /**
     * The blank entry always comes first, so position 0 means nothing chosen; getIdOf falls back
     * to this position.
     */
    private void addEmptyMAT(MAT mat) {
        mat.setText("");
        add(mat);
    }

    /**
     * adds emptyModul to first place o dropdown and loads all Module having Arts with Types
     */
    private void loadModules() {
        addEmptyMAT(new Modul());

        ModulDAO modulDAO = new ModulDAO(app);
        final List<Modul> allModules = modulDAO.findAll();

        GalnenorApp application = (GalnenorApp) ((Activity) getContext()).getApplication();
        RightsChecker rightsChecker = application.getRightsChecker();

        // Modules are excluded by intern number, not by lfdNr.
        final Set<String> forbiddenMods = getForbiddenModules();

        for (Modul module : allModules) {
            // The CREATE right is tested first, so the database lookups in hasArtsWithTypes run
            // only for permitted modules.
            if (rightsChecker.hasRight(module.getLfdNr(), RightsEnums.ModuleRight.CREATE)
                    && hasArtsWithTypes(module)
                    && !forbiddenMods.contains(module.getIntNr())) {
                add(module);
            }
        }
    }

    /**
     * loads all Modules belonging to given Place
     *
     * @param plc the place, nothing is loaded if null
     */
    public void loadModules(Place plc) {
        clear();
        addEmptyMAT(new Modul());

        ModulDAO modulDAO = new ModulDAO(app);

        // A place with lfdNr of 0 or less is treated like null: only the blank entry is loaded.
        if (plc != null && plc.getLfdNr() > 0) {
            for (Modul module : modulDAO.findAll(plc.getLfdNr(), plc.getLevel())) {
                add(module);
            }
        }
    }

    /**
     * loads all modules without any further filtering
     */
    public void loadModulesForBestandeSettings() {
        // Does not call clear() first, unlike the other public loaders, so entries are appended to
        // whatever the adapter already holds.
        addEmptyMAT(new Modul());

        ModulDAO modulDAO = new ModulDAO(app);

        for (Modul module : modulDAO.findAll()) {
            add(module);
        }
    }

    /**
     * @return the intern numbers of the modules which are excluded from the drop down
     */
    private Set<String> getForbiddenModules() {
        final Set<String> forbiddenMods = new HashSet<>(3);
        forbiddenMods.add("1400");
        forbiddenMods.add("900");
        forbiddenMods.add("950");
        return forbiddenMods;
    }

    /**
     * if device has no module, no arts are loaded
     * loads only arts having types
     */
    private void loadArts() {
        addEmptyMAT(new Art());

        ArtDAO artDAO = new ArtDAO(app);
        // Without a module on the device, only the blank entry is offered.
        if (device.getModul() != null) {
            for (Art art : artDAO.findAll(device.getModul().getLfdNr())) {
                if (hasTypes(art)) {
                    add(art);
                }
            }
        }
    }

    /**
     * loads arts by Place and ModulId
     *
     * @param place the place, nothing is loaded if null
     * @param modulId the id of the module
     */
    public void loadArtsByPlaceAndModule(Place place, int modulId) {
        clear();

        addEmptyMAT(new Art());

        ArtDAO artDAO = new ArtDAO(app);

        if (place != null && place.getLfdNr() > 0) {
            for (Art art : artDAO.findAllByPlaceAndModule(place.getLfdNr(), place.getLevel(), modulId)) {
                add(art);
            }
        }
    }

    /**
     * loads all Arts associated with given Modul without further filters
     * @param modul the module of the arts
     */
    public void loadArts(Modul modul) {
        clear();

        addEmptyMAT(new Art());

        ArtDAO artDAO = new ArtDAO(app);

        // modul must not be null.
        for (Art art : artDAO.findAll(modul.getLfdNr())) {
            add(art);
        }
    }

    /**
     * loads Types associated with the Art of the device
     */
    private void loadTypes() {
        addEmptyMAT(new Typ());

        TypDAO typDAO = new TypDAO(app);

        if (device.getArt() != null) {
            for (final Typ typ : typDAO.findAll(device.getArt().getLfdNr()))
                add(typ);
        }
    }

    /**
     * load all Types associated with Art
     *
     * @param art the art of the types
     */
    public void loadTypes(Art art) {
        clear();
        addEmptyMAT(new Typ());

        TypDAO typDAO = new TypDAO(app);

        for (final Typ typ : typDAO.findAll(art.getLfdNr()))
            add(typ);
    }

    /**
     * checks if the module has Arts having associated Types in DB
     *
     * @param modul the module to check
     * @return true if an Art of the module has associated Types in DB
     */
    private boolean hasArtsWithTypes(Modul modul) {
        ArtDAO artDAO = new ArtDAO(app);
        final List<Art> allArts = artDAO.findAll(modul.getLfdNr());

        // Stops at the first art that has types; a module with no arts returns false.
        for (final Art art : allArts) {
            if (hasTypes(art)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param modul the module to check
     * @return true if it has associated arts
     */
    public boolean hasArts(Modul modul) {
        ArtDAO artDAO = new ArtDAO(app);

        final List<Art> arts = artDAO.findAll(modul.getLfdNr());

        return !arts.isEmpty();
    }

    /**
     * @param art the art to check
     * @return true if it has associated types
     */
    public boolean hasTypes(Art art) {
        TypDAO typDAO = new TypDAO(app);

        final List<Typ> types = typDAO.findAll(art.getLfdNr());

        return !types.isEmpty();
    }

    /**
     * Gets the position of the item with the given text if existing, otherwise returns 0
     *
     * @param value the value for which the id should be looked after
     */
    public int getIdOf(String value) {
        // Matches on toString(), and the first match wins. An unknown value returns 0, which
        // selects the blank entry.
        for (int i = 0; i < getCount(); i++) {
            MAT currentItem = getItem(i);
            if (currentItem.toString().equals(value)) {
                return i;
            }
        }
        return 0;
    }
}
