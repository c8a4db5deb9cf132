/*
 * Builds list rows that each show one storage place and, when tapped, pass that row's item to
 * whatever is choosing the warehouse. getView inflates a new row for each position and picks a
 * setInfo overload by the item's runtime type. Artikel rows report to a DeliveryArticlesActivity
 * context. AusgabeItem rows report to the OrderRowComponent if one was given, otherwise to a
 * WareneingangOrderActivity's view model. Items of any other type get a row with no text set and
 * no click handler.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery.DeliveryArticlesActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WareneingangOrderActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.OrderRowComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;

import java.util.List;

public class WarehouseChoiceAdapter<T> extends ArrayAdapter<T> {
    /**
     * Passed unchanged to the view model's chooseWarehouse for AusgabeItem rows; Artikel rows
     * ignore it.
     */
    private final boolean checkChargesAfter;
    private final OrderRowComponent orderRowComponent;

    public WarehouseChoiceAdapter(final Context context, final int resource,
                                  final List<T> objects, final OrderRowComponent orderRowComponent,
                                  final boolean checkChargesAfter) {
        super(context, resource, objects);
        this.checkChargesAfter = checkChargesAfter;
        this.orderRowComponent = orderRowComponent;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        T item = getItem(position);
        // convertView is never reused, so every call inflates a fresh row.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.choose_warehouse_list_item, parent, false);

        if (item instanceof AusgabeItem) {
            setInfo(rowView, (AusgabeItem) item);
        } else if (item instanceof Artikel) {
            setInfo(rowView, (Artikel) item);
        }
        return rowView;
    }

    private void setInfo(View viewWrapper, Artikel item) {
        TextView idTV = viewWrapper.findViewById(R.id.place);
        idTV.setText(item.getPlaceString());


        viewWrapper.setOnClickListener(v -> {
            Context context = getContext();
            // A tap does nothing unless the adapter's context is a DeliveryArticlesActivity.
            if (context instanceof DeliveryArticlesActivity) {
                ((DeliveryArticlesActivity) context).chooseWarehouse(item);
            }
        });
    }

    private void setInfo(View viewWrapper, AusgabeItem item) {

        TextView idTV = viewWrapper.findViewById(R.id.place);
        idTV.setText(item.getPlaceString());

        viewWrapper.setOnClickListener(v -> {
            Context context = getContext();
            // The component takes priority; the activity is only reached when no component was
            // passed in.
            if (orderRowComponent != null) {
                orderRowComponent.chooseItem(item);
            } else if (context instanceof WareneingangOrderActivity) {
                ((WareneingangOrderActivity) context).getViewModel().chooseWarehouse(item, checkChargesAfter);
            }

        });
    }
}
