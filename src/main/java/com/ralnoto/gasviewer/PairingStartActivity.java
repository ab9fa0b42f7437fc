/*
 * Gets the device connected over Bluetooth before moving on to PairingActivity. On the first
 * resume it asks the user to open the Bluetooth settings. After settings, if Bluetooth is on and a
 * device is bonded, a device picker runs and the chosen address is passed to LMmBT to connect.
 * Connection outcomes arrive as messages on mainHandler, registered with BTHandler in onCreate: a
 * connection opens PairingActivity, and a disconnection offers a retry. In random mode every
 * Bluetooth step is skipped and the screen goes straight to PairingActivity.
 */
package com.ralnoto.gasviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.lmmlib.BTHandler;
import com.ralnoto.lmmlib.LMmBT;
import com.ralnoto.lmmlib.Utility;

import java.util.Set;

public class PairingStartActivity extends BaseActivity {

	private static final String TAG = "PairingStartActivity";

	private static final boolean D = true;

	private mainHandler mHandler = null;
	/**
	 * Copied from MainActivity.isRandom once, when this class is initialized, so a later change
	 * there does not reach this field.
	 */
	public static boolean isRandom = MainActivity.isRandom;
	private BluetoothAdapter mBluetoothAdapter = null;
	private boolean mIsBluetoothCancel = false;
	private boolean mIsConnect = false;
	/**
	 * Limits the Bluetooth dialog to the first resume, not each return from settings or the
	 * picker.
	 */
	private boolean mIsFirst = true;

	// Request code
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BLUETOOTH = 2;

	public static final int MESSAGE_CONNECTED = 3;
	public static final int MESSAGE_DISCONNECTED = 4;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.pairingstart);
		if (!isRandom) {
			// If the check fails the activity finishes. Otherwise the handler is registered so
			// connection messages reach mainHandler. In random mode mHandler stays null and
			// nothing is registered.
			if (!LMmBT.checkBluetooth(getApplication())) {
				finish();
			} else {
				mHandler = new mainHandler();
				BTHandler.setMainHandler(mHandler);
			}
		}
	}

	private void gotoPairing() {
		Intent intent = new Intent(getApplication(), PairingActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_fade_in,
				R.anim.activity_fade_out);
		finish();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");
		if (isRandom) {
			gotoPairing();
		} else {
			if (mIsFirst) {
				mIsFirst = false;
				bluetoothDialog();
			}
		}
	}

	/**
	 * Succeeds only when the adapter is enabled and at least one device is bonded. On failure it
	 * shows the Bluetooth dialog again itself, so the caller only adds a toast.
	 */
	private boolean chkBluetoothService() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		if (!mBluetoothAdapter.isEnabled() || pairedDevices.size() == 0) {
			bluetoothDialog();
			return false;
		} else {
			return true;
		}
	}

	private void bluetoothDialog() {
		mIsBluetoothCancel = false;
		AlertDialog.Builder btDialog = new AlertDialog.Builder(this);
		String msg = getString(R.string.bluetooth_msg);
		TextView view = Utility.getTextView(getApplication());
		view.setText(msg);
		btDialog.setView(view);
		btDialog.setPositiveButton(R.string.button_setting,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gotoBluetoothSetting();
					}
				});
		btDialog.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mIsBluetoothCancel = true;
					}
				});
		btDialog.setCancelable(false);
		AlertDialog alertDialog = btDialog.create();
		alertDialog.show();
	}

	private void connectingFailedDialog() {
		AlertDialog.Builder btDialog = new AlertDialog.Builder(this);

		String msg = getString(R.string.connecting_failed);
		TextView view = Utility.getTextView(getApplication());
		view.setText(msg);
		btDialog.setView(view);
		btDialog.setPositiveButton(R.string.button_retry,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry passes the reconnect to LMmBT; the dialog closes and this screen
						// stays open.
						LMmBT.retryConnectDevice(getApplication(), false);
					}
				});
		btDialog.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mIsBluetoothCancel = true;
					}
				});
		btDialog.setCancelable(false);
		AlertDialog alertDialog = btDialog.create();
		alertDialog.show();
	}

	private void gotoBluetoothSetting() {
		Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		// Fetched again because the field is assigned only inside chkBluetoothService, which may
		// not have run before this result.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// A device is connected only when the picker returned RESULT_OK and Bluetooth is still
			// on. A canceled pick does nothing.
			if (resultCode == Activity.RESULT_OK) {
				if (mBluetoothAdapter.isEnabled()) {
					String address = intent.getExtras().getString(
							DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					LMmBT.connectDevice(this, address, false);
				} else {
					if (D)
						Log.d(TAG, "Bluetooth not enabled");
					Toast.makeText(getApplication(),
							R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		case REQUEST_ENABLE_BLUETOOTH:
			// Reached when the Bluetooth settings screen closes. With Bluetooth on and a device
			// bonded, the picker opens next and its result comes back as REQUEST_CONNECT_DEVICE.
			if (chkBluetoothService()) {
				Intent serverIntent = new Intent(getApplication(),
						DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				if (D)
					Log.d(TAG, "Bluetooth enabled");
                Toast.makeText(getApplication(), R.string.bt_enabled, Toast.LENGTH_SHORT).show();
			} else {
				if (D)
					Log.d(TAG, "Bluetooth not enabled");
				Toast.makeText(getApplication(),
						R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Back is consumed on key down so this screen cannot be left with back; other keys
			// dispatch normally.
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Created in onCreate on the main thread, so it can show dialogs and start activities
	 * directly. Messages other than MESSAGE_CONNECTED and MESSAGE_DISCONNECTED are ignored.
	 */
	class mainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CONNECTED:
				gotoPairing();
				break;
			case MESSAGE_DISCONNECTED:
				connectingFailedDialog();
				break;
			}
		}
	}

	/**
	 * menu_connect starts the Bluetooth flow again from its dialog. Unknown items return the base
	 * class result; all others return true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_connect:
			bluetoothDialog();
			break;
		case R.id.menu_camera:
			gotoCamera();
			break;
		case R.id.menu_list:
			startActivity(new Intent(getApplication(), ListActivity.class));
			break;
		case R.id.menu_setting:
			startActivity(new Intent(getApplication(), SettingActivity.class));
			break;
		case R.id.menu_info:
			startActivity(new Intent(getApplication(), WebViewActivity.class));
			break;
		case R.id.menu_exit:
			quitDialog();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void appEnd() {
		try {
			// Sets CLEAR_TOP on the intent that started this activity, then finishes; any
			// exception is only logged.
			getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		} catch (Exception e) {
			Log.e(TAG, "appEnd()", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
	}
}
