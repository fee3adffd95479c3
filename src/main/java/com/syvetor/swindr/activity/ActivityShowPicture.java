/*
 * Shows one picture full screen. The image is decoded from a base64 string passed in the intent,
 * and screen time is reported to Umeng analytics.
 */
package com.syvetor.swindr.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.utils.MarketUtils;
import com.umeng.analytics.MobclickAgent;

public class ActivityShowPicture extends Activity {

	private String base64Pic;
	
	private ImageView img_picture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showpicture);
		
		initParam();
		
		initView();
		
		setView();
		
	}
	
	private void initParam(){
		base64Pic = getIntent().getStringExtra("base64Pic");
	}
	
	private void initView(){
		img_picture = (ImageView)findViewById(R.id.img_picture);
	}
	
	private void setView(){
		// The extra must be non-null and start with a prefix as long as R.string.pic_before. Those
		// leading characters are cut off, and only the remainder is decoded as base64.
		Bitmap bitmap = MarketUtils.base64ToBitmap(base64Pic.substring(getResources().getString(R.string.pic_before).length()));
		img_picture.setImageBitmap(bitmap);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Umeng needs onResume and onPause paired on every visit to measure time spent on the screen.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);//友盟统计账号
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);//友盟统计账号
	}
}
