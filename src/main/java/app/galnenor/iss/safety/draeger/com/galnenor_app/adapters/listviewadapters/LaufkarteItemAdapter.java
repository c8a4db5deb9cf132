/*
 * Renders each LaufkarteDevice as a list row with status icons, device number, place names and the
 * earliest next-due date found in the device's PrsWart records, and it wires three actions into
 * every row. The remove icon takes the entry out of the adapter, deletes its database row and
 * reports the new count to the registered AdapterChangeListener. The info icon opens
 * DeviceInfoActivity for the device loaded by id. Tapping the row starts a test when the adapter
 * was built with isTestReason, and otherwise a location swap; either path first loads the full
 * Device and finishes the hosting activity once the next screen starts. addCountChangeListener has
 * to be called before any row is removed, because the remove handler calls the listener directly.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocationSwapActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_info.DeviceInfoActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.TestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.TestSetWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TestSetComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LaufkarteDevice;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LaufkarteItemAdapter extends ArrayAdapter<LaufkarteDevice> {

    /**
     * The application.
     */
    private final GalnenorApp app;
    /**
     * Set by addCountChangeListener and called after each row removal.
     */
    private AdapterChangeListener listener;
    /**
     * Decides what a row tap does and how the status icon is drawn: true leads into testing, false
     * leads into a location swap.
     */
    private final boolean isTestReason;
    /**
     * Only its Bezeich is read, and it is used to find the matching Prufanlass for the tapped
     * device's module, art and typ.
     */
    private final Prufanlass selectedPrufanlass;
    /**
     * Starts the test or swap screen and is then finished, which takes it off the back stack.
     */
    private final Activity activity;
    public LaufkarteItemAdapter(Context context, int resource, List<LaufkarteDevice> LaufkarteDevices, boolean isTestReason, Prufanlass prufanlass, Activity activity) {
        super(context, resource, LaufkarteDevices);
        // The DAOs are built from this application object each time they are needed.
        this.app = (GalnenorApp) context.getApplicationContext();
        this.isTestReason = isTestReason;
        this.selectedPrufanlass = prufanlass;
        this.activity = activity;
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no row is recycled
        // and each row's click handlers keep their own LaufkarteDevice.
        return getDeviceView(getItem(position), position, parent);
    }


    /**
     * Fills the row view with the device's data.
     *
     * @param LaufkarteDevice The laufkarte device.
     * @param parent   The parent view object.
     * @return the result view.
     */
    private View getDeviceView(LaufkarteDevice LaufkarteDevice, int position, ViewGroup parent) {
        View cell = LayoutInflater.from(getContext()).inflate(R.layout.laufkarte_device_row, parent, false);
        setIcons(cell, LaufkarteDevice);

        // When there is no type name, the device_type view keeps the text from the layout.
        if (LaufkarteDevice.getTypName() != null) {
            TextView type = ((TextView) cell.findViewById(R.id.device_type));
            type.setText(LaufkarteDevice.getTypName());
        }
        TextView geraetenr = ((TextView) cell.findViewById(R.id.device_geraetenr));
        geraetenr.setText(LaufkarteDevice.getGeraeteNr());

        TextView standort = ((TextView) cell.findViewById(R.id.device_standort));
        standort.setText(LaufkarteDevice.getAllPlaceNames());

        TextView datePlan = ((TextView) cell.findViewById(R.id.device_next_due_date));
        datePlan.setText(getFirstNextIntervalDate(LaufkarteDevice));


        ImageView removeButton = ((ImageView) cell.findViewById(R.id.remove_icon));
        // The tag is set, but the handler uses the LaufkarteDevice captured by the lambda rather
        // than this position.
        removeButton.setTag(position);

        // Steps run in this order: remove from the adapter, delete from the database by the
        // entry's lfdNr (not the device id), notify the count listener, then refresh the list.
        removeButton.setOnClickListener(click -> {
            remove(LaufkarteDevice);
            LaufkarteDeviceDAO dao = new LaufkarteDeviceDAO(app);
            dao.delete(LaufkarteDevice.getLfdNr());
            listener.countChanged();
            notifyChanged();//force a refresh of the list
        });

        ImageView infoButton = ((ImageView) cell.findViewById(R.id.info_icon));
        infoButton.setTag(position);

        infoButton.setOnClickListener(click -> {
            Intent deviceInfoActivityIntent = new Intent(getContext(), DeviceInfoActivity.class);
            DeviceDAO dao = new DeviceDAO(app);
            // The Device is read from the database again on every click, so the info screen shows
            // current stored data.
            Device device = dao.find(LaufkarteDevice.getDeviceId());
            deviceInfoActivityIntent.putExtra("device", device);
            getContext().startActivity(deviceInfoActivityIntent);
        });

        // In test mode a finished entry asks for confirmation before it is retested. For example,
        // getFinished() == 1 opens the dialog, and getFinished() == 0 starts the test at once.
        // Outside test mode the tap always opens the location swap.
        cell.setOnClickListener(click -> {
            if (isTestReason) {
                if(LaufkarteDevice.getFinished() == 1) {
                    showTestDialog(LaufkarteDevice);
                }
                else{
                    startTestActivity(LaufkarteDevice);
                }

            } else {
                startLocationSwapActivity(LaufkarteDevice);
            }
        });


        return cell;
    }

    /**
     * Needs the stored device to exist with lfdNr > 0 and needs a Prufanlass with the selected
     * Bezeich for that device's module, art and typ. If both are found, it passes the device, the
     * Prufanlass, its note, the test sets and the startedFromLaufkarte flag, then finishes the
     * activity. If either lookup fails, it shows a toast instead.
     */
    private void startTestActivity(LaufkarteDevice LaufkarteDevice) {
        Intent laufkarteTestActivityIntent = new Intent(activity, TestActivity.class);
        DeviceDAO dao = new DeviceDAO(app);
        Device device = dao.find(LaufkarteDevice.getDeviceId());
        if (device != null && device.getLfdNr() > 0) {
            Prufanlass test = new PrufanlassDAO(app).findByBezeichAndMAT(selectedPrufanlass.getBezeich(), device.getModulId(), device.getArtId(), device.getTypId(), false);
            if (test != null) {
                laufkarteTestActivityIntent.putExtra("device", device);
                laufkarteTestActivityIntent.putExtra("prufanlass", test);
                laufkarteTestActivityIntent.putExtra("note", test.getNote());
                laufkarteTestActivityIntent.putExtra("testSets", createTestSets());
                laufkarteTestActivityIntent.putExtra("startedFromLaufkarte", true);
                activity.startActivity(laufkarteTestActivityIntent);
                activity.finish();
            } else {
                // The toast names the Bezeich that could not be matched for this device.
                Toaster.show(activity, activity.getString(R.string.test_not_found, selectedPrufanlass.getBezeich()));
            }
        } else {
            Toaster.show(activity, activity.getString(R.string.dev_not_found));
        }
    }

    /**
     * Yes starts the test through startTestActivity, and no only cancels the dialog. No second
     * text is passed (null).
     */
    private void showTestDialog(LaufkarteDevice device) {
        DialogInterface.OnClickListener cancelListener = (dialogInterface, id) -> dialogInterface.cancel();

        DialogInterface.OnClickListener positiveListener = (dialogInterface, id) -> {
            startTestActivity(device);
        };

        YesNoDialog dialog = new YesNoDialog(
                activity,
                positiveListener,
                cancelListener,
                getContext().getString(R.string.test_again_question),
                null,
                R.string.positive,
                R.string.negative
        );


        dialog.show();

    }

    /**
     * Uses the same device check as startTestActivity but needs no Prufanlass. Only the device and
     * the startedFromLaufkarte flag are passed on.
     */
    private void startLocationSwapActivity(LaufkarteDevice LaufkarteDevice) {

        Intent locationSwapActivityIntent = new Intent(activity, LocationSwapActivity.class);
        DeviceDAO dao = new DeviceDAO(app);
        Device device = dao.find(LaufkarteDevice.getDeviceId());
        if (device != null && device.getLfdNr() > 0) {
            locationSwapActivityIntent.putExtra("device", device);
            locationSwapActivityIntent.putExtra("startedFromLaufkarte", true);
            activity.startActivity(locationSwapActivityIntent);
            activity.finish();
        } else {
            Toaster.show(activity, activity.getString(R.string.dev_not_found));
        }
    }

    private ArrayList<TestSetWrapper> createTestSets() {
        List<TestSetComponent> testSets = new ArrayList<>();
        ArrayList<TestSetWrapper> result = new ArrayList<>();

        for (TestSetComponent component : testSets) {
            if (component.getDevice() != null) {
                result.add(new TestSetWrapper(component.getDevice(), component.getMatSet(), component.getParentDeviceId(), component.getSelectedPrufanlass()));
            }
        }
        return result;
    }


    /**
     * Picks the earliest next-due date among the device's PrsWart records. The search starts at
     * the largest possible Date, so any real date compares earlier. It keeps both the parsed Date
     * and its raw database string. Because the comparison is strict, a tie keeps the first record.
     * For example, with records due on day A and an earlier day B, B's raw string is returned.
     */
    private String getFirstNextIntervalDate(LaufkarteDevice LaufkarteDevice) {

        Date dateTime = new Date(Long.MAX_VALUE);
        String entry = "";

        List<PrsWart> prsWarts = new PrsWartDAO(app).findByDevice(LaufkarteDevice.getDeviceId());

        if (prsWarts != null) {
            for (PrsWart prsWart : prsWarts) {
                if (prsWart.getNaechste() != null) {
                    Date dbDate = DateConverter.extractDateFromDbDate(prsWart.getNaechste());
                    if (dbDate.compareTo(dateTime) < 0) {
                        dateTime = dbDate;
                        entry = prsWart.getNaechste();
                    }

                }

            }
        }

        // The raw database string of the chosen record is turned into a date string in the locale
        // format.
        return DateConverter.getLocalFormattedDate(entry, getContext());
    }

    /**
     * The ausgemustert icon shows only when the flag is set and its date is today or earlier. For
     * finished entries the status icon is shown as it is outside test mode. In test mode a
     * finished entry shows the red icon if funktion is 0 and the default icon otherwise.
     * Unfinished entries leave the status icon as the layout defines it.
     */
    private void setIcons(View view, LaufkarteDevice LaufkarteDevice) {
        setFunctionalIcon(view, LaufkarteDevice);
        setIntervalIcon(view, LaufkarteDevice);
        Date ausgemusteDate = DateConverter.extractDateFromDbDate(LaufkarteDevice.getAusgemust());
        if (LaufkarteDevice.isAusgemust() && ausgemusteDate != null && ausgemusteDate.compareTo(new Date()) <= 0) {
            view.findViewById(R.id.ausgemustert_icon).setVisibility(View.VISIBLE);
        }
        if (LaufkarteDevice.getFinished() == 1 && !isTestReason) {
            view.findViewById(R.id.status_icon).setVisibility(View.VISIBLE);
        } else if (isTestReason && LaufkarteDevice.getFinished() == 1) {
            if (LaufkarteDevice.getFunktion() == 0) {
                IconsUtil.setIcon(view, R.id.status_icon, R.drawable.ic_red);
            } else {
                view.findViewById(R.id.status_icon).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Funktion 0 shows the functional icon and takes precedence. Otherwise, one unresolved Mangel
     * hides that icon and shows the with-Mangels variant instead.
     */
    private void setFunctionalIcon(View view, LaufkarteDevice LaufkarteDevice) {
        if (LaufkarteDevice.getFunktion() == 0) {
            view.findViewById(R.id.functional_icon).setVisibility(View.VISIBLE);
        } else if (LaufkarteDevice.getUnresolvedMangels() == 1) {
            view.findViewById(R.id.functional_icon).setVisibility(View.GONE);
            view.findViewById(R.id.functional_with_mangels_icon).setVisibility(View.VISIBLE);
        }
    }


    /**
     * A wrong interval wins over a warning. With neither flag set, the interval icon stays as the
     * layout defines it.
     */
    private void setIntervalIcon(View view, LaufkarteDevice LaufkarteDevice) {
        if (LaufkarteDevice.getWrongInterval() == 1) {
            IconsUtil.setIcon(view, R.id.intervall_icon, R.drawable.ico_ena_status_service);
        } else if (LaufkarteDevice.getIsWarning() == 1) {
            IconsUtil.setIcon(view, R.id.intervall_icon, R.drawable.ico_ena_status_service_warning);
        }

    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    public void addCountChangeListener(AdapterChangeListener listener) {
        this.listener = listener;
    }
}
