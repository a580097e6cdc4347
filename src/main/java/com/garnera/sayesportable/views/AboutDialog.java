/*
 * Shows a fixed about screen as a dialog whose title comes from the constructor, and closes it
 * when its cancel button is tapped. The title is applied only in onCreate, so it must be given
 * before the dialog is first shown.
 */
package com.garnera.sayesportable.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.app.App;

public class AboutDialog extends Dialog{

	public interface OnCustomDialogListener {
		public void back(String name);
	}
	
	
	private String title_name;
	private Context context=null;
	private App app;
	
	public AboutDialog(Context context, String title_name, App app) {
		super(context);
		this.context=context;
		this.app=app;
		this.title_name=title_name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, otherwise the cancel button lookup returns
		// null.
		setContentView(R.layout.dialog_about);
		setTitle(title_name);
		Button clickBtn = (Button) findViewById(R.id.btn_about_cancel);
		clickBtn.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
}
