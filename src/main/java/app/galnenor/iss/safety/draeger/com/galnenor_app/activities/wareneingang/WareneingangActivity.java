/*
 * Shows a list of every order returned by BtBestellDAO.findAll, drawn by OrdersAdapter with the
 * order_list_item layout. onCreate sets the layout and caches the app, then fills the list.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.OrdersAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtBestellDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Order;

import java.util.List;

public class WareneingangActivity extends Activity {

    private GalnenorApp app;
    /**
     * Extra key shared across screens: WareneingangOrderActivity reads its Order under this key
     * and forwards it under the same key to WarenEingangEndActivity.
     */
    public static final String ORDER_INTENT = "order";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wareneingang);

        app = (GalnenorApp) getApplication();

        initOrdersList();
    }

    private void initOrdersList() {
        ListView ordersListView = findViewById(R.id.orders_list_view);
        BtBestellDAO btBestellDAO = new BtBestellDAO(app);
        // The orders are read only once, in onCreate, so changes made later show up only when the
        // activity is created again.
        List<Order> orders = btBestellDAO.findAll();

        OrdersAdapter ordersAdapter = new OrdersAdapter(this, R.layout.order_list_item, orders);
        ordersListView.setAdapter(ordersAdapter);
    }

}
