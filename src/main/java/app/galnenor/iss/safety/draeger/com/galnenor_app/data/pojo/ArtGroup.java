/*
 * Builds and manages one collapsible group: a title over a ListView backed by
 * CommonChooseSelectedItemAdapter. initView picks one of two modes by whether devices is
 * non-empty: device mode lists devices, and item mode totals AusgabeItem counts. Callers fill
 * devices or items before initView and call addChangeListener before the adapter reports a count
 * change, since the private listeners call it without a null check. Each listener rebuilds the
 * derived list, updates the title and height, removes the group from parentLayout once it is
 * empty, and recomputes areAllDevicesAllowed.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.CommonChooseSelectedItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;

import java.util.ArrayList;
import java.util.List;

public class ArtGroup {

	/**
	 * Feeds only the device-mode title set in initView; addDevice increments it, while titles set
	 * by initDeviceListener use devices.size().
	 */
	private int deviceCount;
	private TextView title;
	private ListView devicesListView;
	private CommonChooseSelectedItemAdapter adapter;
	private List<Device> devices = new ArrayList<>();
	private List<CommonChooseItem> items = new ArrayList<>();
	private final List<AusgabeItem> ausgabeItems = new ArrayList<>();
	private final LayoutInflater layoutInflater;
	private AdapterChangeListener listener;
	private final LinearLayout parentLayout;
	private LinearLayout layout;
	private final PrufanlassDef prufanlassDef;
	/**
	 * Cached result of checkIfDevicesAreAllowedForTest, refreshed by every count-change listener.
	 */
	private boolean areAllDevicesAllowed;
	private PrufanlassDAO prufanlassDAO;

	public ArtGroup(LayoutInflater layoutInflater, LinearLayout parentLayout, PrufanlassDef prufanlassDef){
		this.layoutInflater = layoutInflater;
		this.parentLayout = parentLayout;
		this.prufanlassDef = prufanlassDef;
	}

	/**
	 * isAuftrag is passed through to the adapter, and isAddItemActivity starts the list expanded.
	 * The DAO is created here, so a check of a non-empty device list needs initView to have run
	 * first.
	 */
	public void initView(boolean isAuftrag, boolean isAddItemActivity) {

		layout = (LinearLayout) layoutInflater.inflate(R.layout.mat_group, null, false);

		final GalnenorApp app = (GalnenorApp) layout.getContext().getApplicationContext();
		prufanlassDAO = new PrufanlassDAO(app);

		devicesListView = (ListView) layout.findViewById(R.id.art_list);
		layout.setVisibility(View.VISIBLE);
		title = (TextView) layout.findViewById(R.id.art_text);
		// Device mode titles the group with deviceCount and the first device's Art bezeich, e.g.
		// "3 X"; item mode takes its title from the ausgabeItems total.
		if(!devices.isEmpty()) {
			title.setText(deviceCount + " " + devices.get(0).getArt().getBezeich());
		} else {
			calculateAusgabeItems();
		}

		if (isAddItemActivity) {
			devicesListView.setVisibility(View.VISIBLE);
		}

		// Tapping the title toggles the list between VISIBLE and GONE.
		title.setOnClickListener(v -> {
            if(devicesListView.getVisibility() == View.VISIBLE)
                devicesListView.setVisibility(View.GONE);
            else
                devicesListView.setVisibility(View.VISIBLE);
        });


		adapter = new CommonChooseSelectedItemAdapter(layout.getContext(), R.layout.common_choose_device_row, isAuftrag, items, devices, null, prufanlassDef, true, false);
		devicesListView.setAdapter(adapter);
		devicesListView.setVerticalScrollBarEnabled(false);

		// Item mode registers two listeners; each rebuilds ausgabeItems from items, and they run
		// in the order added.
		if(!devices.isEmpty())
			adapter.addCountChangeListener(this::initDeviceListener);
		else{
			adapter.addCountChangeListener(this::initItemListener);
			adapter.addCountChangeListener(this::initItemEditListener);
		}

	}

	/**
	 * Returns false when there is no prufanlassDef, true for an empty device list, and otherwise
	 * stops at the first device that fails.
	 */
	public boolean checkIfDevicesAreAllowedForTest(){
		boolean areAllDevicesAllowed = true;
		if(prufanlassDef != null){
			for(Device device : devices){
				areAllDevicesAllowed = isDeviceAllowedByPrufanlass(device);
				if(!areAllDevicesAllowed) { break; }
			}
		}else{
			return false;
		}
		return areAllDevicesAllowed;
	}

	/**
	 * A device passes only if one of the Prufanlass entries found for its modul, art and typ ids
	 * has a bezeich equal to prufanlassDef's text, and only if the check below also passes.
	 */
	private boolean isDeviceAllowedByPrufanlass(Device device){
		List<Prufanlass> prufanlaesse = prufanlassDAO.findByMAT(device.getModulId(), device.getArtId(), device.getTypId());
		for(Prufanlass prufanlass : prufanlaesse){
			if(prufanlass.getBezeich().equals(prufanlassDef.getText())){
				return isDeviceAllowedForFlaschenFullung(device);
			}
		}
		return false;
	}

	/**
	 * && binds tighter than ||: when isNurMitFf is false every device passes. Otherwise the device
	 * needs funktion 1, a null or empty ausgemust, and isHasWrongInterval false.
	 */
	private boolean isDeviceAllowedForFlaschenFullung(Device device){
		return !prufanlassDef.isNurMitFf() || (device.getFunktion() == 1 && (device.getAusgemust() == null || device.getAusgemust().isEmpty())) && !device.isHasWrongInterval();
	}

	/**
	 * Each count is cast to int before it is added; e.g. counts 2 and 3 give "5 " followed by the
	 * group_artikel_title string. The listener and the adapter are notified only when a listener
	 * is set.
	 */
	public void calculateAusgabeItems() {
		int itemCount = 0;

		for(AusgabeItem item : ausgabeItems){
			itemCount += (int) item.getCount();
		}

		title.setText(itemCount + " " +parentLayout.getContext().getString(R.string.group_artikel_title));
		if(listener != null) {
			listener.countChanged();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets a fixed list height of row height times row count, plus one divider between each pair
	 * of rows; e.g. 3 rows at 310 with a divider of 2 give 934.
	 */
	private void setListViewHeight(int height) {
		int totalHeight = height * adapter.getCount(); //items.size() i.e size of your list
		ViewGroup.LayoutParams params = devicesListView.getLayoutParams();
		params.height = totalHeight + (devicesListView.getDividerHeight() * (adapter.getCount() - 1)) ;

		devicesListView.setLayoutParams(params);
	}


	/**
	 * Device mode: items is refilled to mirror devices, and the group removes itself from
	 * parentLayout once the last device is gone.
	 */
	private void initDeviceListener() {
		items.clear();
		items.addAll(devices);

		listener.countChanged();
		if(devices.isEmpty()) {
			parentLayout.removeView(layout);
		} else {
			title.setText(devices.size() + " " + devices.get(0).getArt().getBezeich());
		}
		setListViewHeight(310);
		areAllDevicesAllowed = checkIfDevicesAreAllowedForTest();
	}

	/**
	 * Item mode: keeps only the AusgabeItem entries of items. An empty result removes the group;
	 * otherwise calculateAusgabeItems refreshes the title and notifies again.
	 */
	private void initItemListener() {

		ausgabeItems.clear();

		for(CommonChooseItem item : items){
			if(item instanceof AusgabeItem)
				ausgabeItems.add((AusgabeItem) item);
		}

		listener.countChanged();
		if(ausgabeItems.isEmpty()) {
			parentLayout.removeView(layout);
		} else {
			calculateAusgabeItems();
		}
		setListViewHeight(260);
		areAllDevicesAllowed = checkIfDevicesAreAllowedForTest();
	}

	/**
	 * Computes the same total as calculateAusgabeItems, but never removes the layout, resizes the
	 * list or notifies the adapter.
	 */
	private void initItemEditListener() {

		int itemCount = 0;

		ausgabeItems.clear();

		for(CommonChooseItem item : items){
			if(item instanceof AusgabeItem)
				ausgabeItems.add((AusgabeItem) item);
		}

		listener.countChanged();

		for(AusgabeItem item : ausgabeItems){
			itemCount += (int) item.getCount();
		}

		title.setText(itemCount + " " +parentLayout.getContext().getString(R.string.group_artikel_title));
		areAllDevicesAllowed = checkIfDevicesAreAllowedForTest();
	}

	public void addChangeListener(AdapterChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * New devices go to the front of both lists, so items and devices stay in the same order.
	 */
	public void addDevice(Device device) {
		items.add(0,device);
		devices.add(0,device);
		setDeviceCount(deviceCount + 1);
		setListViewHeight(230);
		notifyChanged();
	}

	public void addItem(AusgabeItem item){
		items.add(0, item);
		ausgabeItems.add(0, item);
		setListViewHeight(260);
		calculateAusgabeItems();
	}

	public void notifyChanged() {
		devicesListView.invalidate();
		adapter.notifyChanged();
	}

	public List<AusgabeItem> getAusgabeItems() {
		return ausgabeItems;
	}

	/**
	 * Device mode counts list entries; item mode sums the count of each AusgabeItem.
	 */
	public int getCount(){
		if(!devices.isEmpty()) {
			return items.size();
		}else{
			int count = 0;
			for(AusgabeItem item : ausgabeItems){
				count += item.getCount();
			}
			return count;
		}
	}

	/**
	 * Call before initView, which hands the current items and devices lists to the adapter and
	 * chooses its mode from them.
	 */
	public void setItems(List<CommonChooseItem> items) {
		this.items = items;
	}

	public List<CommonChooseItem> getItems() {
		return items;
	}

	public void setDeviceCount(int deviceCount) {
		this.deviceCount = deviceCount;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	public LinearLayout getLayout() {
		return layout;
	}

	public void setLayout(LinearLayout layout) {
		this.layout = layout;
	}

	public CommonChooseSelectedItemAdapter getAdapter(){
		return adapter;
	}

	public void setAdapter(CommonChooseSelectedItemAdapter adapter){
		this.adapter = adapter;
	}

	public boolean isAreAllDevicesAllowed() {
		return areAllDevicesAllowed;
	}

	public void setAreAllDevicesAllowed(boolean areAllDevicesAllowed) {
		this.areAllDevicesAllowed = areAllDevicesAllowed;
	}
}
