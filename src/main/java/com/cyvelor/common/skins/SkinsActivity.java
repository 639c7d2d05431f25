/*
 * Shows the skin_names array in a list with a banner ad underneath. The position of the tapped row
 * is stored as the skin index, so the order of that array must match SkinSettings' arrays. The ad
 * unit id comes from the AD_ID extra of the starting intent.
 */
package com.cyvelor.common.skins;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvelor.common.customdialog.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Lists the skins; a tap stores the choice and closes, so the caller recolours on resume.
 */
public class SkinsActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String AD_ID = "ad_id";
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skins);
		ListView lv = (ListView) findViewById(R.id.skin_list);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.skin_names)));
		lv.setOnItemClickListener(this);

		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getIntent().getStringExtra(AD_ID));
		((LinearLayout) findViewById(R.id.ad_parent)).addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SkinSettings.setSkin(this, position);
		finish();
	}

	@Override
	protected void onPause() {
		// Pause, resume and destroy are each forwarded to the AdView so the ad follows the
		// activity's lifecycle.
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		adView.resume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The AdView is destroyed before super.onDestroy, which releases the ad along with the
		// screen.
		adView.destroy();
		super.onDestroy();
	}
}
