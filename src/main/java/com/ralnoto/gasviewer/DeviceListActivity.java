/*
 * Shows the phone's bonded Bluetooth devices as rows of name and address, and hands the chosen
 * device's address back to the activity that started this one. onCreate fills the row adapter and
 * mAddresses in the same loop, so a row's position is also its index into mAddresses. onItemClick
 * uses that index to build the result intent and then finishes.
 */
package com.ralnoto.gasviewer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the bonded devices; picking one returns RESULT_OK with its address in
 * EXTRA_DEVICE_ADDRESS. Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Key under which the caller reads the chosen address from the result intent.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/** Addresses in the order of the rows */
	private ArrayList<String> mAddresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);
		// Set first, so that leaving by Back, or tapping the placeholder row, reports a cancel
		// with no address.
		setResult(Activity.RESULT_CANCELED);

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		for (BluetoothDevice device : bonded) {
			pairedDevices.add(device.getName() + "\n" + device.getAddress());
			mAddresses.add(device.getAddress());
		}
		// The placeholder is added after the loop, so it never shifts the positions that match
		// mAddresses.
		if (bonded.isEmpty()) {
			pairedDevices.add(getString(R.string.none_paired));
		}

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevices);
		pairedListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The "none paired" row has no address and picks nothing.
		if (position < mAddresses.size()) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
			// RESULT_OK replaces the cancel set in onCreate, and finish delivers the intent to the
			// caller.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
