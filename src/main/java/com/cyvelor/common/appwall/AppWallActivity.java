/*
 * Shows a list of promoted apps that are not yet installed, along with an animated cartoon face
 * and a banner ad. onCreate builds the AppWallAdapter for the list, starts the hand-waving
 * greeting and loads the ad, and onResume restyles the views through SkinSettings. Each tap on a
 * list row stores the tapped package in mPkgName and plays one of four face animations chosen from
 * mClickCount. The tap also schedules mRunnable on mHandler to open that package's store page
 * after 1200 ms. onDestroy cancels any pending runnable, releases the adapter and destroys the ad
 * view.
 */
package com.cyvelor.common.appwall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelor.common.customdialog.R;
import com.cyvelor.common.skins.SkinSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AppWallActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Intent extra key for the ad unit id, read in onCreate.
	 */
	public static final String AD_ID = "ad_id";
	ImageView mHand;
    ImageView mEyes;
    ImageView mMouth;
    TextView mTalk;
    int      mClickTime;
    /**
     * Package of the last tapped row. mRunnable reads it when it fires, so a later tap made before
     * the delay ends replaces the target.
     */
    String   mPkgName;
    /**
     * Starts at a random value and grows by one per tap; its value modulo 4 picks the face
     * animation, so the first animation shown varies between launches.
     */
    int      mClickCount;
    Handler  mHandler = new Handler();
    AppWallAdapter mAdapter;
    Runnable       mRunnable = new Runnable()
    {
		@Override
		public void run() 
		{
			if ( mPkgName != null )
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPkgName)));
		}
    };
    private AdView adView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // ad_id stays null only when there is no launching intent; a missing or empty extra falls
        // back to the fixed string below.
        String ad_id = null;
        Intent intent = getIntent();
        if ( intent != null )
        {
        	ad_id = intent.getStringExtra(AD_ID);
        	if ( ad_id == null || ad_id.length() == 0 )
        		ad_id = "YOUR_AD_UNIT_ID";
        }
        setContentView(R.layout.app_wall);
        // Math.random() is in [0,1), so the start value is 0 to 99; for example, 0.413 gives 41.
        mClickCount  = (int)(Math.random() * 100);
        mPkgName     = null;
        mAdapter     = new AppWallAdapter(this);
        ListView lv = (ListView) findViewById(R.id.promote_list);
        lv.setOnItemClickListener(this);
        lv.setAdapter(mAdapter);
        mClickTime = 0;
        mHand = (ImageView)findViewById(R.id.hand);
        mEyes = (ImageView)findViewById(R.id.eyes);
        mMouth = (ImageView)findViewById(R.id.mouth);
        mTalk  = (TextView)findViewById(R.id.talk_text);
        // The four views must be looked up before this call, because it sets images and text on
        // them.
        playActionWaveHand();
        // When every promoted app is already installed the list is empty, so the greeting text is
        // replaced.
        if ( mAdapter.getCount() == 0 )
        	mTalk.setText(R.string.app_wall_talk_all_installed);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(ad_id);

        // Requests from the emulator and from the listed device id are marked as coming from test
        // devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")
                .build();
        // The banner is created in code and added into the ad_parent layout rather than declared
        // in the layout file.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ad_parent);
        layout.addView(adView);
        adView.loadAd(adRequest);
    }
    
    protected void onPause()
    {
        // The AdView gets pause, resume and destroy calls that follow the activity lifecycle.
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }
    
    protected void onDestroy()
    {
        mHand = null;
        mEyes = null;
        mMouth = null;
        mTalk = null;
        // Cancelling the pending store launch before teardown keeps a tap made just before closing
        // from starting an activity after destroy.
        mHandler.removeCallbacks(mRunnable);
        mAdapter.release();
        mAdapter = null;
        if ( adView != null)
        {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    /**
     * Stops any animation on all three face parts so the next action starts from a still face;
     * every play method calls this first.
     */
    private void clearAllAnim()
    {
    	mHand.clearAnimation();
    	mEyes.clearAnimation();
    	mMouth.clearAnimation();
    }
    
    /**
     * Greeting pose: the default eyes and mouth are shown while the hand rotates from 0 to 30
     * degrees around a pivot at 71.5% of its width and 51% of its height. Each direction takes
     * 1000 ms and the motion reverses forever, so one full wave lasts 2 s.
     */
    private void playActionWaveHand()
    {
    	clearAllAnim();
    	mEyes.setImageResource(R.drawable.eyes_1);
    	mMouth.setImageResource(R.drawable.mouth_1);
    	mHand.setImageResource(R.anim.anim_wave_hand);
    	RotateAnimation ra = new RotateAnimation(0, 30, Animation.RELATIVE_TO_SELF,0.715f,
    			Animation.RELATIVE_TO_SELF,0.510917f); 
    	ra.setRepeatCount(Animation.INFINITE);
    	ra.setDuration(1000);
    	ra.setRepeatMode(Animation.REVERSE);
    	mHand.startAnimation(ra);
    	mTalk.setText(R.string.app_wall_talk_1);
    }
    
    /**
     * The eyes bob down by 1% of their own height and back up, 200 ms each way.
     */
    private void playActionSmile1()
    {
    	clearAllAnim();
    	mEyes.setImageResource(R.drawable.eyes_2);
    	mMouth.setImageResource(R.drawable.mouth_2);
    	TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0.01f); 
    	ta.setRepeatCount(Animation.INFINITE);
    	ta.setDuration(200);
    	ta.setRepeatMode(Animation.REVERSE);
    	mEyes.startAnimation(ta);
    	mTalk.setText(R.string.app_wall_smile_1_text);
    }
    
    /**
     * Uses the same eye bob as playActionSmile1, plus a mouth that pulses between 100% and 120%
     * size around a fixed point inside the mouth image.
     */
    private void playActionSmile2()
    {
    	clearAllAnim();
    	mEyes.setImageResource(R.drawable.eyes_2);
    	mMouth.setImageResource(R.drawable.mouth_3);
    	TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0.01f); 
    	ta.setRepeatCount(Animation.INFINITE);
    	ta.setDuration(200);
    	ta.setRepeatMode(Animation.REVERSE);
    	mEyes.startAnimation(ta);
    	ScaleAnimation sa = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF,0.535f,
    			Animation.RELATIVE_TO_SELF,0.4349776f);
    	sa.setRepeatCount(Animation.INFINITE);
    	sa.setDuration(200);
    	sa.setRepeatMode(Animation.REVERSE);
    	mMouth.startAnimation(sa);
    	mTalk.setText(R.string.app_wall_smile_2_text);
    }
    
    /**
     * The eyes pulse up to 150% and the mouth up to 110%, each taking 200 ms per direction.
     */
    private void playActionSmile3()
    {
    	clearAllAnim();
    	mEyes.setImageResource(R.drawable.eyes_3);
    	mMouth.setImageResource(R.drawable.mouth_3);
    	ScaleAnimation sa = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF,0.53f,
    			Animation.RELATIVE_TO_SELF,0.24663678f);
    	sa.setRepeatCount(Animation.INFINITE);
    	sa.setDuration(200);
    	sa.setRepeatMode(Animation.REVERSE);
    	mEyes.startAnimation(sa);
    	ScaleAnimation sa1 = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF,0.535f,
    			Animation.RELATIVE_TO_SELF,0.4349776f);
    	sa1.setRepeatCount(Animation.INFINITE);
    	sa1.setDuration(200);
    	sa1.setRepeatMode(Animation.REVERSE);
    	mMouth.startAnimation(sa1);
    	mTalk.setText(R.string.app_wall_smile_3_text);
    }
 
    /**
     * Only the mouth bobs, by 1% of its height, while the eyes keep the default image.
     */
    private void playActionSmile4()
    {
    	clearAllAnim();
    	mEyes.setImageResource(R.drawable.eyes_1);
    	mMouth.setImageResource(R.drawable.mouth_4);
    	TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0,
    												   Animation.RELATIVE_TO_SELF, 0.01f); 
    	ta.setRepeatCount(Animation.INFINITE);
    	ta.setDuration(200);
    	ta.setRepeatMode(Animation.REVERSE);
    	mMouth.startAnimation(ta);
    	mTalk.setText(R.string.app_wall_smile_4_text);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// An out-of-range position gives null, which mRunnable ignores.
		mPkgName = mAdapter.getPromotePkgName(position);
		mClickCount++;
		playOneAction();
		// Cancelling before posting keeps at most one launch pending, so taps less than 1200 ms
		// apart restart the delay and only the last tapped app opens.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 1200);
	}
	
	/**
	 * Cycles the four smiles in order as mClickCount grows. For example, a count of 41 becomes 42
	 * after a tap, and 42 % 4 = 2 plays playActionSmile3.
	 */
	private void playOneAction()
	{
		int index = mClickCount % 4;
		switch ( index )
		{
		case 0:
			playActionSmile1();
			break;
		case 1:
			playActionSmile2();
			break;
		case 2:
			playActionSmile3();
			break;
		default:
			playActionSmile4();
			break;
		}
	}
	
	/**
	 * Applies skin style 2 to the title bar, background, list divider and separator. It runs from
	 * onResume, so a skin changed elsewhere shows on return.
	 */
	private void updateUI()
	{
		SkinSettings.setTitleAndBg(this, R.id.main_title, R.id.parent_layout, 2);
		SkinSettings.setTitleTextColor(this, R.id.activity_name, 2);
		ListView promoteList	 = (ListView)	findViewById(R.id.promote_list);							
		promoteList.setDivider(getResources().getDrawable(SkinSettings.getSeparator(this, 2)));				
		ImageView separator	 = (ImageView)	findViewById(R.id.separator_1);						
		separator.setBackgroundResource(SkinSettings.getSeparator(this, 2));
	}
	
	protected void onResume()
	{
		if ( adView != null )
			adView.resume();
		super.onResume();
		updateUI();
	}
}
