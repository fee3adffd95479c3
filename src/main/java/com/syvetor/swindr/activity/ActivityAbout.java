/*
 * Shows the about screen: the shared top bar with a back button, and the client version that
 * MarketUtils.GetClientVersion reports, filled into the label_version string.
 */
package com.syvetor.swindr.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.utils.MarketUtils;

public class ActivityAbout extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		SetContentLayout((LinearLayout) findViewById(R.id.layout));
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.label_about));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		// This call comes after the top bar setters because ActivityBase reads them while it
		// builds the bar. The version text is set after it.
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.tv_version)).setText(getResources().getString(R.string.label_version, MarketUtils.GetClientVersion(this)));
	}
}
