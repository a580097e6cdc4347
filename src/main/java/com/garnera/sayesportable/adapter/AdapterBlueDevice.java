/*
 * Feeds a list view one row per BluetoothDevice in the list given to the constructor. A row is
 * inflated from item_lv_device only when no recycled row is offered, then its name and address
 * views are filled in. The list is held by reference, so the adapter sees later changes to it, and
 * an item's id is simply its position.
 */
package com.garnera.sayesportable.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnera.sayesportable.activity.R;

import java.util.List;

/**
 * The rows of the device list: each shows a device's name and address.
 */
public class AdapterBlueDevice extends BaseAdapter {

	private Context context;
	private List<BluetoothDevice> list_device;

	public AdapterBlueDevice(Context context, List<BluetoothDevice> list_device) {
		this.context = context;
		this.list_device = list_device;
	}

	@Override
	public int getCount() {
		return list_device.size();
	}

	@Override
	public Object getItem(int position) {
		return list_device.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is offered. Inflating with attachToRoot false leaves it
		// to the list view to add the row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_device, parent, false);
		}
		BluetoothDevice device = list_device.get(position);
		((TextView) convertView.findViewById(R.id.text_name)).setText(device.getName());
		((TextView) convertView.findViewById(R.id.text_address)).setText(device.getAddress());
		return convertView;
	}
}
