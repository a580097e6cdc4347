/*
 * Drives a three-page guide inside one inflated layout: a page of four body-part buttons, a page
 * describing the chosen part, and a page showing its large image. onClick routes every tap;
 * fstToSnd and sndTotrd move forward and goBack moves back, each sliding pages with setAnim.
 * current_page and current_buwei record where the user is and which part was picked. isListener
 * and the btn_check listener are switched off on pages where those buttons must not react. The
 * back button belongs to the host Activity's layout; fstToSnd shows it and it is hidden again when
 * returning to the first page.
 */
package com.garnera.sayesportable.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.sayesportable.activity.R;

import java.util.List;

@SuppressLint("ValidFragment")
public class FragmentGuide extends Fragment implements View.OnClickListener {

	/**
	 * Used to inflate the layout, read resources and load animations, and cast to Activity to
	 * reach the back button.
	 */
	private Context context;
	private View view_main;
	private List<View> views;
	
	/**
	 * The context must be an Activity, because initView casts it to find the back button.
	 */
	public FragmentGuide(Context context) {
		this.context = context;
	}
	
	//选择部位部分的View
	private LinearLayout llayout_fst_view ;
	private LinearLayout btn_jianbu;
	private LinearLayout btn_beibu;
	private LinearLayout btn_yaobu;
	private LinearLayout btn_sizhi;
	
	//选择穴点部分的View
	private RelativeLayout rlayout_snd_view ;
	private Animation animation_in;
	private Animation animation_out;
	//   穴点展示界面
	private RelativeLayout rlayout_trd_view ;
	
	
	/**
	 * isListener starts true so the part buttons respond on the first page; isBack is true while
	 * the guide is past the first page and is exposed through isBack and setBack.
	 */
	private boolean isListener = true;
	private boolean isBack = false;
	public boolean isBack() {
		return isBack;
	}
	public void setBack(boolean isBack) {
		this.isBack = isBack;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The passed inflater and container are ignored; the view is rebuilt from context on every
		// call, which also binds the back button again.
		initView();

		return view_main;
	}
	
	private RelativeLayout rlayout_back;
	
	private void initView(){
		view_main = LayoutInflater.from(context).inflate(R.layout.fragment_guide, null);
		llayout_fst_view = (LinearLayout)view_main.findViewById(R.id.llayout_fst_view);
		rlayout_snd_view = (RelativeLayout)view_main.findViewById(R.id.llayout_snd_view);
		rlayout_trd_view = (RelativeLayout) view_main.findViewById(R.id.rlayout_trd_view);
		
		// Looked up in the Activity's view tree, not the fragment's, so the Activity's content
		// must already contain ralyout_back when this runs, or findViewById returns null and the
		// next line throws.
		rlayout_back = (RelativeLayout) ((Activity)context).findViewById(R.id.ralyout_back);
		rlayout_back.setOnClickListener(this);
		
		setListener();
		
		// btn_check is bound here; sndTotrd unbinds it on the third page and the page-2 case of
		// goBack binds it again.
		view_main.findViewById(R.id.btn_check).setOnClickListener(this);
	}
	
	private void setListener(){
		// Passing null detaches the fragment, so the four part buttons ignore taps while the
		// second or third page is shown.
		if(isListener){
			view_main.findViewById(R.id.btn_jianbu).setOnClickListener(this);
			view_main.findViewById(R.id.btn_beibu).setOnClickListener(this);
			view_main.findViewById(R.id.btn_yaobu).setOnClickListener(this);
			view_main.findViewById(R.id.btn_sizhi).setOnClickListener(this);
		}else{
			view_main.findViewById(R.id.btn_jianbu).setOnClickListener(null);
			view_main.findViewById(R.id.btn_beibu).setOnClickListener(null);
			view_main.findViewById(R.id.btn_yaobu).setOnClickListener(null);
			view_main.findViewById(R.id.btn_sizhi).setOnClickListener(null);
		}
		
	}
	
	private int current_page;// 0, 在第一页, 如果 current_page = 1 ,为第二页
	
	//设置第二页动画   第一页--》第二页
	private void fstToSnd(int img, int colorbg, int colortxt, int txt_buwei, int txt_introduce) {
		current_page = 1;
		isBack = true;
		isListener = false;
		// The part buttons are detached before the slide starts, so another tap during the
		// animation cannot start a second transition.
		setListener() ;
		
		rlayout_back.setVisibility(View.VISIBLE);
		rlayout_snd_view.setBackgroundResource(colorbg);
		view_main.findViewById(R.id.img_buwei).setBackgroundResource(img);
		view_main.findViewById(R.id.btn_check).setBackgroundResource(colortxt);
		
		((TextView)view_main.findViewById(R.id.tv_buwei)).setTextColor(context.getResources().getColor(colortxt));
		((TextView)view_main.findViewById(R.id.tv_buwei)).setText(context.getResources().getString(txt_buwei));
		((TextView)view_main.findViewById(R.id.tv_introduce)).setTextColor(context.getResources().getColor(colortxt));
		((TextView)view_main.findViewById(R.id.tv_introduce)).setText(context.getResources().getString(txt_introduce));
		// The first page slides out left and is left INVISIBLE when its animation ends, while the
		// second page becomes VISIBLE as it slides in.
		setAnim(llayout_fst_view, rlayout_snd_view, R.anim.slide_left_out, R.anim.slide_left_in);
	}
	
	
	
	/**
	 * 第二页会进入第一页
	 * 第三页会进入第二页
	 */
	private void goBack() {
		// From page 1 the part buttons are bound again, the second page slides right to reveal the
		// first, and the back button is hidden; from page 2 the check button is bound again and
		// the third page slides away; any other value does nothing.
		switch (current_page) {
		case 1:
			isBack = false;
			isListener = true;
			setListener() ;
			setAnim(rlayout_snd_view, llayout_fst_view, R.anim.slide_right_out, R.anim.slide_right_in);
			rlayout_back.setVisibility(View.GONE);
			break;
		case 2:
			isBack = true;
			current_page = 1;
			view_main.findViewById(R.id.btn_check).setOnClickListener(this);
			setAnim(rlayout_trd_view, rlayout_snd_view, R.anim.slide_right_out, R.anim.slide_right_in);
			break;

		default:
			break;
		}

	}

	private int current_buwei;// 当前的部位
	
	private void sndTotrd() {
		// current_buwei was set in onClick before fstToSnd, with 0 to 3 following the order
		// jianbu, beibu, yaobu, sizhi; any other value keeps the previous background.
		switch (current_buwei) {
		case 0:
			rlayout_trd_view.setBackgroundResource(R.drawable.img_jianbu_big);
			break;
		case 1:
			rlayout_trd_view.setBackgroundResource(R.drawable.img_beibu_big);
			break;
		case 2:
			rlayout_trd_view.setBackgroundResource(R.drawable.img_yaobu_big);
			break;
		case 3:
			rlayout_trd_view.setBackgroundResource(R.drawable.img_sizhi_big);
			break;
		default:
			break;
		}
		isBack = true;
		current_page = 2;
		// Detaching btn_check keeps taps on the hidden second page from running this method again;
		// goBack restores it.
		view_main.findViewById(R.id.btn_check).setOnClickListener(null);
		setAnim(rlayout_snd_view, rlayout_trd_view, R.anim.slide_left_out, R.anim.slide_left_in);
	}

	/**
	 * 
	 * @param viewOut:  上一页
	 * @param viewIn ： 下一页
	 * @param out： 出场动画
	 * @param in： 入场动画
	 */
	private void setAnim(final View viewOut, final View viewIn, int out,int in) {
		// Each call loads fresh animations and overwrites both fields, so only the latest pair is
		// held.
		animation_out = AnimationUtils.loadAnimation(context, out);
		animation_out.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				viewIn.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the finished animation before hiding keeps viewOut from being drawn at
				// its end transform; INVISIBLE keeps its layout space, unlike GONE.
				viewOut.clearAnimation();
				viewOut.setVisibility(View.INVISIBLE);
			}
		});
		viewOut.startAnimation(animation_out);
		
		animation_in = AnimationUtils.loadAnimation(context, in);
		animation_in.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				viewIn.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		viewIn.startAnimation(animation_in);
	}
	
	public interface ViewBack{
		public int  back(int i);
	}
	private ViewBack viewBack;
	public ViewBack getViewBack() {
		return viewBack;
	}
	public void setViewBack(ViewBack viewBack) {
		this.viewBack = viewBack;
	}

	@Override
	public void onClick(View v) {
		// Ids come from two trees: ralyout_back from the Activity and the rest from the fragment
		// layout. Each part button stores its index in current_buwei before calling fstToSnd, and
		// sndTotrd reads that index later.
		switch (v.getId()) {
		case R.id.ralyout_back:
			goBack();
			break;
		case R.id.btn_jianbu:
			current_buwei = 0;
			fstToSnd(R.drawable.img_jianbu_small, R.color.btn_jianbu_n,
					R.color.tv_jianbu, R.string.tv_jianbu,
					R.string.tv_jianbu_introduce);
			break;
		case R.id.btn_beibu:
			current_buwei = 1;
			fstToSnd(R.drawable.img_beibu_small, R.color.btn_beibu_n,
					R.color.tv_beibu, R.string.tv_beibu,
					R.string.tv_beibu_introduce);
			break;
		case R.id.btn_yaobu:
			current_buwei = 2;
			fstToSnd(R.drawable.img_yaobu_small, R.color.btn_yaobu_n,
					R.color.tv_yaobu, R.string.tv_yaobu,
					R.string.tv_yaobu_introduce);
			break;
		case R.id.btn_sizhi:
			current_buwei = 3;
			fstToSnd(R.drawable.img_sizhi_small, R.color.btn_sizhi_n,
					R.color.tv_sizhi, R.string.tv_sizhi,
					R.string.tv_sizhi_introduce);
			break;
		case R.id.btn_check:
			
			sndTotrd();
			break;
		default:
			break;
		}
	}

}
