/*
 * Shows each Order as a row with its BestellNr, supplier, status and locally formatted order date.
 * Tapping a row opens WareneingangOrderActivity with the Order in the "order" extra.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WareneingangOrderActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Order;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;

import java.util.List;

public class OrdersAdapter extends ArrayAdapter<Order> {


    public OrdersAdapter(Context context, int resource, List<Order> orders) {
        super(context, resource, orders);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Order order = getItem(position);
        // A new row is inflated on every call and the passed view is not reused.
        View cell = LayoutInflater.from(getContext()).inflate(R.layout.order_list_item, viewGroup, false);
        setInfo(cell, order);
        return cell;
    }

    /**
     * Sets info to the order row.
     *
     * @param cell    the order row view.
     * @param order an order object.
     */
    private void setInfo(View cell, Order order) {

        ((TextView) cell.findViewById(R.id.order_nr)).setText(order.getBestellNr());

        ((TextView) cell.findViewById(R.id.order_lieferant)).setText(order.getLieferant());

        ((TextView) cell.findViewById(R.id.order_status)).setText(order.getStatus());

        ((TextView) cell.findViewById(R.id.order_date)).setText(DateConverter.getLocalFormattedDate(order.getOrderDate(), getContext()));

        // Starts the activity from the adapter's context with the Order captured for this row.
        cell.setOnClickListener(click -> {

            Intent orderPositionsActivityIntent = new Intent(getContext(), WareneingangOrderActivity.class);
            orderPositionsActivityIntent.putExtra("order", order);
            getContext().startActivity(orderPositionsActivityIntent);

        });


    }
}
