/*
 * Hosts three tab fragments (operation, guide, setting) that a RadioGroup switches through
 * FragmentTabAdapter inside R.id.frame_main. It also ends the process if the user declines the
 * Bluetooth request, and it exits only on a second back press within two seconds. Clicking the
 * back layout registers the activity as the guide fragment's ViewBack, and back() answers that
 * callback.
 */
package com.garnera.sayesportable.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garnera.sayesportable.adapter.FragmentTabAdapter;
import com.garnera.sayesportable.app.App;
import com.garnera.sayesportable.fragment.FragmentGuide;
import com.garnera.sayesportable.fragment.FragmentOperation;
import com.garnera.sayesportable.fragment.FragmentSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示MainActivity界面
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,FragmentGuide.ViewBack{
	private FragmentGuide fm_gd;
	private RadioGroup radioGroup;
	private final String TAG = "MainActivity";
	private App app = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {				
		// The fragments take constructor arguments and are built anew below, so their saved state
		// is not handed back: the system could neither rebuild them nor avoid doubling them.
		super.onCreate(null);

		setContentView(R.layout.activity_main);
		app = (App) getApplication();
		initView();
	}
	/**
	 * 初始化界面 
	 */
	private void initView(){
		radioGroup=(RadioGroup) findViewById(R.id.rg_main);
		// Checks the first radio button before the adapter is built, so the group must already
		// have at least one child or getChildAt(0) returns null.
		radioGroup.check(radioGroup.getChildAt(0).getId());
		findViewById(R.id.ralyout_back).setOnClickListener(this);
		// No reference is kept; the adapter is constructed only for the work its constructor does.
		new FragmentTabAdapter(this, getFragments(),R.id.frame_main,radioGroup);
	}
	/**
	 * 新建三个Fragment界面
	 * @return 返回用于管理的Fragment集合
	 */
	private List<Fragment> getFragments(){
		// The order of the adds is the order handed to the adapter: operation at 0, guide at 1,
		// setting at 2.
		List<Fragment> list_fragment = new ArrayList<Fragment>();
		FragmentOperation fm_op = new FragmentOperation(this,app);
		list_fragment.add(fm_op);
		// Kept in a field because onClick later registers the activity on this same instance.
		fm_gd = new FragmentGuide(this);
		list_fragment.add(fm_gd);
		FragmentSetting fm_set = new FragmentSetting(this,app);
		list_fragment.add(fm_set);
		return list_fragment;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// Other request codes are ignored, and result codes other than OK and CANCELED do nothing.
		if (requestCode ==app.manager.REQUEST_CODE) {
			// Refusing Bluetooth ends the whole process.
			if (resultCode == RESULT_OK) {
				Log.i(TAG, "蓝牙已经开启");
			}
			if (resultCode == RESULT_CANCELED) {
				//取消开启蓝牙
				finish();
				System.exit(0);
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {		
		super.onResume();
	}


	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}

	/**
	 * True only during the two seconds after a first back press.
	 */
	private boolean isExit;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			// Returning false without calling super keeps the default back handling from running.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 退出应用程序 
	 */
	private void exit() {

		if (!isExit) {
			isExit = true;
			Toast toast = Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT);
			toast.show();
			// 利用handler延迟发送更改状态信息
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}
	/**
	 * Any message clears the flag; only the delayed message sent from exit() is posted to it.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			isExit = false;
		}
	};
	@Override
	public void onClick(View v) {
		fm_gd.setViewBack(this);		
	}
	@Override
	public int back(int i) {
		// Maps 1 to 0 and 2 to 1; any other value, say 3, also hides the back layout and returns
		// 2.
		int result = 1;
		if (i == 1) {
			result = 0;
		}else if(i == 2){
			result = 1;
		}else{
			findViewById(R.id.ralyout_back).setVisibility(View.GONE);
			result = 2;
		}
		return result;
	}



}
