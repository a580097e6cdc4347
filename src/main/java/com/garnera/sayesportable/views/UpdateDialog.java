/*
 * Scans for Bluetooth devices and lets the user pick one to connect instead. get() reuses one
 * static instance per Context. The search button registers this dialog as the manager's scan
 * listener and starts the scan and the loading animation. The manager's callbacks fill
 * list_device, which also backs the list adapter, and the stop-scan callback hides the animation.
 * Tapping a row disconnects any current device, stops scanning, hands the chosen device to the
 * listener from setCustomDialogListener and closes the dialog, so that listener must be set before
 * a row is tapped.
 */
package com.garnera.sayesportable.views;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.adapter.AdapterBlueDevice;
import com.garnera.sayesportable.app.App;
import com.garnera.sayesportable.app.AppManager;

import java.util.ArrayList;
import java.util.List;

public class UpdateDialog extends Dialog implements AppManager.RFStarManageListener,
		AdapterView.OnItemClickListener {

	private static final String TAG="UpdateDialog";
	/**
	 * Holds the most recent instance, and with it that instance's Context, for as long as the
	 * class stays loaded.
	 */
	private static UpdateDialog updateDialog;

	public interface OnCustomDialogListener {
		public void updateCallBack(BluetoothDevice device);
	}

	private String title_name;
	private Context context = null;
	private App app;
	private ImageView img_loading;
	private AnimationDrawable animationDrawable;
	private ListView lv_device;
	/**
	 * The same list object is handed to the adapter, so adding to or clearing it here changes the
	 * rows once notifyDataSetChanged is called.
	 */
	private List<BluetoothDevice> list_device;
	private AdapterBlueDevice adapter;
	private OnCustomDialogListener customDialogListener;
	
	private Toast customToast;

	private UpdateDialog(Context context, String title_name, App app) {
		super(context);
		this.context = context;
		this.app = app;
		this.title_name = title_name;
		// Created in the constructor, not in initView, so the list exists before onCreate and
		// outlives a single showing.
		this.list_device = new ArrayList<BluetoothDevice>();
	}
	
	public OnCustomDialogListener getCustomDialogListener() {
		return customDialogListener;
	}


	public void setCustomDialogListener(OnCustomDialogListener customDialogListener) {
		this.customDialogListener = customDialogListener;
	}




	/**
	 * The first call's context, title and app are kept. Later calls with the same context return
	 * that same instance unchanged; a new context (a new activity) gets a new instance.
	 */
	public static UpdateDialog get(Context context, String title_name, App app) {
		if (updateDialog == null || updateDialog.context != context) {
			updateDialog = new UpdateDialog(context, title_name, app);
		}
		return updateDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update);
		setTitle(title_name);
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears results left from the previous showing; adapter is already set because onCreate
		// runs before the first onStart.
		if(list_device.size()>0){
			list_device.clear();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops a scan still running when the dialog is hidden, so results no longer arrive for a
		// dialog that is off screen.
		if(app.manager.isScanning){
			app.manager.stopScanBluetoothDevice();
		}
	}

	private void initView() {
		Button clickBtn = (Button) findViewById(R.id.btn_update_search);
		lv_device = (ListView) findViewById(R.id.lv_device);
		clickBtn.setOnClickListener(clickListener);

		adapter = new AdapterBlueDevice(context, list_device);
		lv_device.setOnItemClickListener(this);
		lv_device.setAdapter(adapter);
		img_loading = (ImageView) findViewById(R.id.img_loading);
		// The cast assumes the ImageView's background is an animation drawable; any other
		// background throws ClassCastException.
		animationDrawable = (AnimationDrawable) img_loading.getBackground();
	}

	private void startAnimLoading() {
		if (animationDrawable == null) {
			animationDrawable = (AnimationDrawable) img_loading.getBackground();
		}
		if (!animationDrawable.isRunning()) {
			img_loading.setVisibility(View.VISIBLE);
			animationDrawable.start();
		}
	}

	private void stopAnimLoading() {
		// Called from the stop-scan callback, which can arrive even if the animation already
		// stopped, hence the isRunning check.
		if (animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		img_loading.setVisibility(View.GONE);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Registered on every tap so that this dialog receives the manager's callbacks even if
			// another listener was set since the last search.
			app.manager.setRFstarBLEManagerListener(UpdateDialog.this);
			app.manager.startScanBluetoothDevice();
			startAnimLoading();
		}
	};

	@Override
	public void RFstarBLEManageListener(BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		Log.i(TAG, device.getName() + "\n" + device.getAddress());
		// The list does no filtering of its own, so a device reported twice appears twice; rssi
		// and scanRecord are not used.
		list_device.add(device);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void RFstarBLEManageStartScan() {
		Log.i(TAG, "开始搜索");
		// Clearing at scan start makes each search show only devices found during that search.
		list_device.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void RFstarBLEManageStopScan() {
		Log.i(TAG, "搜索完成");
		// The message appears only when the finished scan added no device.
		if(list_device.size()<1){
			showToast("没有找到可用设备");
		}
		stopAnimLoading();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The current device is disconnected only when both it and its bleService exist; its
		// broadcast delegate is cleared first.
		if(app.manager.cubicBLEDevice != null){
			if (app.manager.cubicBLEDevice.bleService!=null) {
				app.manager.cubicBLEDevice.setBLEBroadcastDelegate(null);
				app.manager.cubicBLEDevice.disconnectedDevice();
			}
		}
		if(app.manager.isScanning){
			app.manager.stopScanBluetoothDevice();
		}
		// The tapped row's position indexes list_device directly because the adapter is built on
		// that same list.
		customDialogListener.updateCallBack(list_device.get(position));
		dismiss();
	}

	/**
	 * Reuses one Toast and replaces its text, so repeated messages update the visible toast
	 * instead of queueing new ones.
	 */
	private void showToast(String text){
		if (customToast==null) {
			customToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			customToast.setText(text);
			customToast.setDuration(Toast.LENGTH_SHORT);
		}
		customToast.show();
	}
}
