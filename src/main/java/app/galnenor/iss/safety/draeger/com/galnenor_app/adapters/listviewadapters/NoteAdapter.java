/*
 * Spinner adapter over Prufanlass entries that labels each one by the most specific level it
 * refers to: typ, art or modul. The names come from DAO lookups. Each label joins the module, art
 * and typ names with ", " down to that level. The same row builder serves both the closed view and
 * the dropdown.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;

import java.util.List;

public class NoteAdapter extends ArrayAdapter<Prufanlass> {

    /**
     * The DAOs are created once in the constructor and queried every time a row is drawn.
     */
    private final ModulDAO modulDAO;
    private final ArtDAO artDAO;
    private final TypDAO typDAO;


    public NoteAdapter(Context context, GalnenorApp app, List<Prufanlass> prufanlasses) {
        super(context, android.R.layout.simple_spinner_item);
        addAll(prufanlasses);
        modulDAO = new ModulDAO(app);
        artDAO = new ArtDAO(app);
        typDAO = new TypDAO(app);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return getRow(position, viewGroup);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, parent);
    }

    private View getRow(int position, ViewGroup parent) {

        // Uses the app's own simple_spinner_item layout but reads the platform text1 id, so that
        // layout must contain that id.
        View cell = LayoutInflater.from(getContext()).inflate(R.layout.simple_spinner_item, parent, false);

        Prufanlass prufanlass = getItem(position);
        // Typ > 0 wins and gives "Modul, Art, Typ". Otherwise art > 0 gives "Modul, Art".
        // Otherwise only the modul name is shown. For example, typ 0 and art 5 show the module
        // name of art 5 followed by the art's own name.
        if (prufanlass.getTyp() > 0) {
            Typ typ = typDAO.find(prufanlass.getTyp());
            ((TextView) cell.findViewById(android.R.id.text1)).setText(typ.getArt().getModul().getBezeich() + ", " + typ.getArt().getBezeich() + ", " + typ.getBezeich());
        } else if (prufanlass.getArt() > 0) {
            Art art = artDAO.find(prufanlass.getArt());
            ((TextView) cell.findViewById(android.R.id.text1)).setText(art.getModul().getBezeich() + ", " + art.getBezeich());
        } else {
            Modul modul = modulDAO.find(prufanlass.getModul());
            ((TextView) cell.findViewById(android.R.id.text1)).setText(modul.getBezeich());
        }

        return cell;
    }
}
