/*
 * Lists VIP products from the server and runs one purchase when a row is tapped. requestPay
 * creates an order, GooglePlayBilling.purchase is called with the order's trx_id, and the purchase
 * data and signature it returns go to VerifyGooglePay. Every request shows dialog_loading and
 * stops it in both callbacks, and failures are left to BaseCallback.onFail. purchaseInfos, filled
 * by GetVIPLevel, is the row source, so a row's position is also its product's index.
 */
package com.syvetor.swindr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.billing.GooglePlayBilling;
import com.syvetor.swindr.model.OrderInfo;
import com.syvetor.swindr.model.PurchaseInfo;
import com.syvetor.swindr.model.PurchaseInfoList;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

//VIP purchase: product -> order -> Google Play -> verified order -> VIP
public class ActivityPayVIP extends ActivityBase implements AdapterView.OnItemClickListener {

	private ListView listview_products;
	/**
	 * Null until GetVIPLevel succeeds. Until then the list has no adapter, so there is no row to
	 * tap.
	 */
	private List<PurchaseInfo> purchaseInfos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payvip);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.vip_title));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);

		//index: the VIP feature the user came for
		TextView tv_vip_tip = (TextView) findViewById(R.id.tv_vip_tip);
		// The index picks the tip from vip_tips and must lie within that array; 0 is used when the
		// extra is missing.
		tv_vip_tip.setText(getResources().getStringArray(R.array.vip_tips)[getIntent().getIntExtra("index", 0)]);
		listview_products = (ListView) findViewById(R.id.listview_products);
		listview_products.setOnItemClickListener(this);
		GetVIPLevel();
	}

	private void GetVIPLevel() {
		if (dialog_loading != null) dialog_loading.create().show();
		ApiClient.getApiService().getVIPLevel(token).enqueue(new BaseCallback<PurchaseInfoList>() {
			@Override
			protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList data) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				purchaseInfos = data.vips;
				List<String> names = new ArrayList<>();
				for (PurchaseInfo info : purchaseInfos) {
					// Each row reads vip_product filled with the product's title and amount, in
					// the same order as purchaseInfos.
					names.add(getResources().getString(R.string.vip_product, info.title, info.amount));
				}
				listview_products.setAdapter(new ArrayAdapter<>(ActivityPayVIP.this, android.R.layout.simple_list_item_1, names));
			}

			@Override
			protected void onFail(Call<Result<PurchaseInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<PurchaseInfoList>> response) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	private void RequestPay(final String product_id) {
		if (dialog_loading != null) dialog_loading.create().show();
		ApiClient.getApiService().requestPay(token, product_id).enqueue(new BaseCallback<OrderInfo>() {
			@Override
			protected void onSuccess(Call<Result<OrderInfo>> call, OrderInfo data) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				// The billing call is made directly in the callback and its result used at once.
				// Null means the purchase did not go through; otherwise index 0 is the purchase
				// data and index 1 the signature.
				String[] purchase = GooglePlayBilling.purchase(product_id, data.trx_id);
				if (purchase == null) {
					Toast.makeText(ActivityPayVIP.this, getResources().getString(R.string.vip_pay_fail), Toast.LENGTH_SHORT).show();
				} else {
					// The order's trx_id goes with the purchase so the server can match it to the
					// order it created.
					VerifyGooglePay(purchase[0], purchase[1], data.trx_id);
				}
			}

			@Override
			protected void onFail(Call<Result<OrderInfo>> call, @Nullable Throwable t, @Nullable Response<Result<OrderInfo>> response) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	private void VerifyGooglePay(String purchase_data, String signature, String trx_id) {
		if (dialog_loading != null) dialog_loading.create().show();
		ApiClient.getApiService().VerifyGooglePay(token, purchase_data, signature, trx_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				Toast.makeText(ActivityPayVIP.this, getResources().getString(R.string.vip_pay_success), Toast.LENGTH_SHORT).show();
				//the profile reloads from the server
				Intent intent = new Intent();
				intent.setAction("com.syvetor.swindr.refreshuserinfo_1");
				sendBroadcast(intent);
				// The screen closes only after the refresh broadcast is sent; a failed check
				// leaves it open.
				finish();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows were built in purchaseInfos order, so the position indexes the matching product.
		RequestPay(purchaseInfos.get(position).id);
	}
}
