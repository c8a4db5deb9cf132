package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;

import java.util.List;

/**
 * The adapter used for displaying the menu options.
 */

public class DeviceEditMenuOptionsAdapter extends ArrayAdapter<MenuOption> {

  /**
   * Initializes the adapter that will be used for displaying the menu options for the edit dialog
   * in the detail fragment of a device.
   *
   * @param context the context
   * @param devicesOnPlace the menuOptions
   */
  public DeviceEditMenuOptionsAdapter(Context context, List<MenuOption> devicesOnPlace) {
    super(context, R.layout.simple_spinner_item, devicesOnPlace);
    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  }

  /**
   * Returns the position of the first item whose toString equals text. If nothing matches it
   * returns 0, the same as a match on the first item, so the spinner falls back to the first
   * option.
   */
  public int getIdOf(String text) {
    int id = 0;

    for (int i = 0; i < getCount(); i++) {
      if (getItem(i).toString().equals(text)) {
        id = i;
        break;
      }
    }

    return id;
  }
}
