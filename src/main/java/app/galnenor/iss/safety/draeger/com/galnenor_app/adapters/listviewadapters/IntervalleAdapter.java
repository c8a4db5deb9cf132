/*
 * Lists intervals, one freshly inflated row per item, each with six text fields and up to two
 * status icons. setInfo fills the text and makes a tap on the row open DeviceActivity with the
 * item's device id under "_id". setIcons sets the first icon through checkInterval, which compares
 * the next date with today and the configured warning days. It sets the second icon from the
 * device's function flags. The application context must be a GalnenorApp, because its system info
 * supplies the warning threshold.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.IntervalItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * The adapter for displaying the intervals.
 */

public class IntervalleAdapter extends ArrayAdapter<IntervalItem> {

  /**
   * Supplies getSystemInfo, whose interval warning string sets the day threshold in checkInterval.
   */
  private final GalnenorApp app;

  /**
   * The constructor.
   *
   * @param context the context
   * @param resource the layout for the listView
   * @param items the list intervals.
   */
  public IntervalleAdapter(Context context, int resource, List<IntervalItem> items) {
    super(context, resource, items);

    // The application context must be a GalnenorApp, or the cast throws ClassCastException.
    app = (GalnenorApp) context.getApplicationContext();
  }

  /**
   * Method getView handles viewing inflating and populating with data.
   */
  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    IntervalItem item = getItem(position);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // A new row is inflated on every call and convertView is ignored, so icons set for one
    // position never appear on another.
    View rowView = inflater.inflate(R.layout.intervalle_list_item, parent, false);
    setInfo(rowView, item);

    return rowView;
  }

  /**
   * The method for populating the view with the interval data
   *
   * @param rowView the view.
   * @param item the data.
   */
  private void setInfo(View rowView, IntervalItem item) {
    TextView bezeichView = rowView.findViewById(R.id.intervalle_list_bezeich);
    bezeichView.setText(item.getBezeich());

    TextView identificationView = rowView.findViewById(R.id.identification_text);
    identificationView.setText(item.getIdentifikation());

    TextView naechsteText = rowView.findViewById(R.id.intervall_list_naechste);
    naechsteText.setText(DateConverter.getLocalFormattedDate(item.getNaechste(), getContext()));

    TextView ausgabeView = rowView.findViewById(R.id.intervall_list_ausgabe);
    ausgabeView.setText(item.getAusgabe());

    TextView artView = rowView.findViewById(R.id.intervalle_list_art);
    // String concatenation turns a null art or typ into the text "null", for example "null, X".
    artView.setText(item.getArt() + ", " + item.getTyp());

    TextView standortView = rowView.findViewById(R.id.intervall_list_stan);
    standortView.setText(item.getStandort());

    setIcons(rowView, item);

    rowView.setOnClickListener(
        view -> {
          Intent intent = new Intent(getContext(), DeviceActivity.class);
          // The lambda captures this row's item, so each row opens its own device.
          intent.putExtra("_id", item.getDeviceId());
          getContext().startActivity(intent);
        });
  }

  /**
   * Method {@code checkInterval} chooses the right icon by checking the due date.
   *
   * @param rowView the view.
   * @param naechste the next due date.
   */
  private void checkInterval(View rowView, String naechste) {
    // A null date sets no icon, so the view keeps its layout default.
    if (naechste != null) {
      Date asDate = DateConverter.extractDateFromDbDate(naechste);
      DateTime organdayDate = new DateTime(naechste);

      LocalDate today = LocalDate.now();

      // A due date of today or earlier gets the service icon. Later dates get the warning icon
      // only inside the threshold.
      if (DateUtils.isDateBeforeOrEqualsToday(asDate)) {
        IconsUtil.setIcon(rowView, R.id.intervalle_list_icon, R.drawable.ico_ena_status_service);
      } else {
        // daysBetween counts whole days from the current time to the due date. With a warning
        // value of "14", a date 10 days ahead gives 10 < 14 and the warning icon, while 14 or more
        // days sets no icon. A value that is not an integer makes parseInt throw
        // NumberFormatException.
        int days = Days.daysBetween(today.toDateTimeAtCurrentTime(), organdayDate).getDays();
        if (days < Integer.parseInt(app.getSystemInfo().getIntervalWarning())) {
          IconsUtil.setIcon(
              rowView, R.id.intervalle_list_icon, R.drawable.ico_ena_status_service_warning);
        }
      }
    }
  }



  private void setIcons(View rowView, IntervalItem item) {
    if (item.getNaechste() != null) {
      checkInterval(rowView, item.getNaechste());
    }
    // A function value of 0 sets the ico_ena repair icon. Any other value sets ico_dis only when
    // isDeviceFunctionalWithNonDoneMangels is true; otherwise no second icon is set.
    if (item.getDeviceFunc() == 0) {
      IconsUtil.setIcon(rowView, R.id.intervalle_list_icon2, R.drawable.ico_ena_status_repair);
    } else {
      if (item.isDeviceFunctionalWithNonDoneMangels()) {
        IconsUtil.setIcon(
            rowView, R.id.intervalle_list_icon2, R.drawable.ico_dis_status_repair);
      }
    }
  }
}
