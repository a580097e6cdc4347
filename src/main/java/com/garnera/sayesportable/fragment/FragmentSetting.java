/*
 * Shows a settings page of four rows, each opening a dialog that is given a title from a string
 * resource and the App instance. initView inflates the layout and registers the fragment as click
 * listener for all four rows. onClick picks the dialog by comparing the clicked view, shows it,
 * and then resizes its window through setDialogHeight to 80 percent of the display height.
 */
package com.garnera.sayesportable.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.app.App;
import com.garnera.sayesportable.views.AboutDialog;
import com.garnera.sayesportable.views.ExplainDialog;
import com.garnera.sayesportable.views.NamedDialog;
import com.garnera.sayesportable.views.UpdateDialog;

@SuppressLint("ValidFragment")
public class FragmentSetting extends Fragment implements View.OnClickListener {

	private Context context;
	private View view_main;
	private App app;
	
	/**
	 * context inflates the layout and is handed to every dialog; app is passed on unchanged to
	 * every dialog.
	 */
	public FragmentSetting(Context context, App app) {
		this.context = context;
		this.app = app;
	}
	
	
	private LinearLayout btn_named;
	private LinearLayout btn_update;
	private LinearLayout btn_explain;
	private LinearLayout btn_about;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initView();

		return view_main;
	}
	
	private void initView(){
		
		// A fresh view is inflated each time onCreateView runs and the row fields are rebound to
		// it, so the identity checks in onClick match the current view.
		view_main = LayoutInflater.from(context).inflate(R.layout.fragment_setting, null);
		btn_named = (LinearLayout) view_main.findViewById(R.id.btn_named);
		btn_update = (LinearLayout) view_main.findViewById(R.id.btn_update);
		btn_explain = (LinearLayout) view_main.findViewById(R.id.btn_explain);
		btn_about = (LinearLayout) view_main.findViewById(R.id.btn_about);

		btn_named.setOnClickListener(this);
		btn_update.setOnClickListener(this);
		btn_explain.setOnClickListener(this);
		btn_about.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		// The click source is matched by identity against the buttons bound in initView, so only
		// one branch runs.
		if(v == btn_named){
			// Titles are read through getActivity, which returns null once the fragment is
			// detached; the listener only shows the name the dialog returns in a toast.
			NamedDialog namedDialog = new NamedDialog(context, getActivity().getResources().getString(R.string.btn_update_name),new NamedDialog.OnCustomDialogListener() {
				@Override
				public void back(String name) {
					Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
				}
			}, app);
			namedDialog.show();
			// Resized after show so the change applies to the window already on screen.
			setDialogHeight(namedDialog);
		}
		if(v == btn_update){
			UpdateDialog.get(context, getActivity(). getResources().getString(R.string.btn_update_device),app).show();
			setDialogHeight(UpdateDialog.get(context, getActivity(). getResources().getString(R.string.btn_update_device),app));
		}
		if(v == btn_explain){
			ExplainDialog explainDialog = new ExplainDialog(context, getActivity().getResources().getString(R.string.btn_explain),app);
			explainDialog.show();
			setDialogHeight(explainDialog);
		}
		if(v == btn_about){
			AboutDialog aboutDialog = new AboutDialog(context, getActivity().getResources().getString(R.string.btn_about),app);
			aboutDialog.show();
			setDialogHeight(aboutDialog);
		}
	}
	
	//设置Dialog 的高度
	private void setDialogHeight(Dialog dialog){
		Window dialogWindow = dialog.getWindow();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		// getHeight is in pixels: a 1920-pixel-high display gives (int)(1920 * 0.8) = 1536, and
		// the width is left as it was.
		lp.height = (int) (d.getHeight() * 0.8); // 高度设置为屏幕的0.8
		dialogWindow.setAttributes(lp);
	}
}
