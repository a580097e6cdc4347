/*
 * Lets the user rename the connected Bluetooth device. onCreate shows the current name from the
 * shared ConnectState next to an input field. The OK button first checks for a connected device,
 * writeFF91 then rejects an empty entry, and writeData passes "ff90", "ff91" and the name's bytes
 * to writeValue before recording the new name in ConnectState. The dialog closes after every
 * click, whether or not anything was written.
 */
package com.garnera.sayesportable.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.app.App;
import com.garnera.sayesportable.models.ConnectState;

public class NamedDialog extends Dialog{

	
	public interface OnCustomDialogListener {
		public void back(String name);
	}
	
	private String title_name;
	private Context context=null;
	private EditText etName;
	private App app;
	
	private OnCustomDialogListener customDialogListener;
	
	
	public NamedDialog(Context context, String title_name, OnCustomDialogListener customDialogListener, App app) {
		super(context);
		this.context=context;
		this.app=app;
		this.title_name=title_name;
		this.customDialogListener=customDialogListener;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_named);
		setTitle(title_name);
		TextView tvName = (TextView) findViewById(R.id.tv_current_name);
		// The label string and the stored name are joined with no separator, so any spacing must
		// come from the label resource.
		tvName.setText(context.getResources().getString(R.string.tv_current_name)+ConnectState.get().getDevice_name());
		etName = (EditText) findViewById(R.id.edit_named);
		Button clickBtn = (Button) findViewById(R.id.btn_named_ok);
		clickBtn.setOnClickListener(clickListener);
	}
	
	
	

	


	public void writeFF91(){
		// Only an exactly empty string is rejected; a name made of spaces passes and is sent as
		// is.
		if(!etName.getText().toString().equals("")){
			// getBytes uses the platform default charset, UTF-8 on Android, so a two-character
			// Chinese name becomes six bytes.
			writeData("ff91", etName.getText().toString().getBytes());
		}else{
			Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void writeData(String type, byte[] data){
		// Checked again here because writeFF91 is public; with no device nothing is written and no
		// message appears.
		if (app.manager.cubicBLEDevice!=null) {
			app.manager.cubicBLEDevice.writeValue("ff90", type, data);
			// The local name is updated right after writeValue returns, without waiting for any
			// reply from the device.
			ConnectState.get().setDevice_name(etName.getText().toString());
			Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (app.manager.cubicBLEDevice==null) {
				Toast.makeText(context, "请连接设备后再做更改", Toast.LENGTH_SHORT).show();
			}else{
				writeFF91();
			}
			// Runs in both branches, so a failed or rejected rename still closes the dialog.
			dismiss();
		}
	};
}
