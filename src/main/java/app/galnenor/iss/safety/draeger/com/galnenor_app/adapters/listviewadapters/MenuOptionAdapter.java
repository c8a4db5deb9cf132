/*
 * Spinner adapter that shows each MenuOption's menu name in the platform simple_spinner_item
 * layout, both for the closed spinner and for the dropdown.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;

import java.util.List;

public class MenuOptionAdapter extends ArrayAdapter<MenuOption> {

    public MenuOptionAdapter(Context context, List<MenuOption> menuOptions) {
        // The adapter starts with its own empty list, and addAll fills it, so the list passed in
        // does not back the adapter.
        super(context, android.R.layout.simple_spinner_item);
        addAll(menuOptions);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return getRow(position, viewGroup);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, parent);
    }

    /**
     * Inflates a new row for every call and writes the name into the platform's text1 view.
     */
    private View getRow(int position, ViewGroup parent) {

        View cell = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);

        MenuOption menuOption = getItem(position);

        ((TextView) cell.findViewById(android.R.id.text1)).setText(menuOption.getMenuName());
        return cell;
    }


}
