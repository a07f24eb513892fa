/*
 * Shows a beacon-triggered notice whose wording depends on the action and parameter extras,
 * alongside the beacon_id extra. The Open button starts the matching screen for that action, then
 * marks the beacon's action popped and passes its last_pop_time to the data manager. The Cancel
 * button only marks the action canceled. Both buttons finish the notice, and the back key is
 * swallowed, so these buttons are the way the notice is closed.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.Model.BeaconAction;
import com.jalvenor.BeiJingZhiWuYuan.Model.BeaconActionManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.SightInfo;
import com.jalvenor.BeiJingZhiWuYuan.R;

public class BeaconNoticeActivity extends Activity {

	
	/**
	 * Extras from the launching intent, kept in fields so that the button listeners created in
	 * onCreate can read them later.
	 */
	private String action;
	private String beacon_id;
	private String paramerter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	
		
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acitivty_beacon_notice);
		beacon_id = getIntent().getStringExtra("beacon_id");
		action = getIntent().getStringExtra("action");
		paramerter = getIntent().getStringExtra("parameter");
		
		TextView content = (TextView) findViewById(R.id.notice_content);
				
		// These are independent ifs, not a chain; an action matching none of them leaves the text
		// as the layout defines it.
		if (action.equalsIgnoreCase("route-line")) {
			// The route parameter is ';'-separated and only the first segment is shown; for
			// example "A;B;C" displays "A", while the full string is still forwarded as
			// user_route.
			String[] cur_rount = paramerter.split(";");
			content.setText("欢迎进入北京植物园"+ cur_rount[0] + ",导览请点击'查看'按钮");
			
		}
		if (action.equalsIgnoreCase("sight-info")) {
			content.setText("欢迎进入北京植物园"+ paramerter + "景点,详情请点击!!!");
		}
		
		if (action.equalsIgnoreCase("intro-info")) {
			content.setText("欢迎进入北京植物园" + paramerter + ",详情请点击!!!");
		}
		Button  OpenButton = (Button) findViewById(R.id.command_open);
		OpenButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// An else-if chain, so exactly one branch runs; an unknown action just closes the
				// notice without marking the beacon action.
				if (action.equalsIgnoreCase("route-line")) {
					System.out.println(">>>>> do route-line action");
					
					 Intent m_intent = new Intent(BeaconNoticeActivity.this,MainNavigatorActivity.class);
					 m_intent.putExtra("user_route", paramerter);
				     // CLEAR_TOP drops activities above an existing MainNavigatorActivity in the
				     // task, which hands this intent to transNavigateParameter in its onCreate or
				     // onNewIntent.
				     m_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					 startActivity(m_intent);	
					
					 BeaconActionManager mgr=new BeaconActionManager(BeaconNoticeActivity.this);
					 BeaconAction a = mgr.getManagerInstance().getActionById(beacon_id);
					 System.out.println(">>>> !!!action msg ->" + a.beacon_id + "," +a.action + "," + a.parameter);
					 // Marks the action popped, then gives its beacon_id and last_pop_time to
					 // setActionLastDoTime; the other two branches repeat this same bookkeeping.
					 a.setPoped();
					 mgr.getManagerInstance().getDataManager().setActionLastDoTime(a.beacon_id, a.last_pop_time);
					 
				     BeaconNoticeActivity.this.finish();
				}else if (action.equalsIgnoreCase("sight-info")) {
					System.out.println(">>>>> do sight-info action");
					BeaconActionManager ba = new BeaconActionManager(BeaconNoticeActivity.this);
					// Looks the sight up by the parameter text, then copies its name, voice file,
					// logo image and introduction into the extras for SightInfoActivity.
					SightInfo cur_sport = ba.getManagerInstance().getSightByName(paramerter);
					Intent m_intent = new Intent(BeaconNoticeActivity.this, SightInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", cur_sport.name);
					bundle.putString("voice", cur_sport.voicefile);
					bundle.putString("image", cur_sport.logoimagefile);
					bundle.putString("info", cur_sport.introduce);
					m_intent.putExtras(bundle);
					m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(m_intent);
					 BeaconActionManager mgr=new BeaconActionManager(BeaconNoticeActivity.this);
					 BeaconAction a = mgr.getManagerInstance().getActionById(beacon_id);
					 System.out.println(">>>> !!!action msg ->" + a.beacon_id + "," +a.action + "," + a.parameter);
					 a.setPoped();
					 mgr.getManagerInstance().getDataManager().setActionLastDoTime(a.beacon_id, a.last_pop_time);
					 
				      BeaconNoticeActivity.this.finish();
					
				}else if (action.equalsIgnoreCase("intro-info")) {
					System.out.println(">>>>> do intro-info action");
					BeaconActionManager ba = new BeaconActionManager(BeaconNoticeActivity.this);
					ba.getManagerInstance().getSightByName(paramerter);
					// This branch passes no extras, so the parameter only affects the notice text
					// and the discarded lookup above.
					Intent m_intent = new Intent(BeaconNoticeActivity.this, BeautySpotIntroduceActivity.class);
					
					m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(m_intent);
					 BeaconActionManager mgr=new BeaconActionManager(BeaconNoticeActivity.this);
					 BeaconAction a = mgr.getManagerInstance().getActionById(beacon_id);
					 System.out.println(">>>> !!!action msg ->" + a.beacon_id + "," +a.action + "," + a.parameter);
					 a.setPoped();
					 mgr.getManagerInstance().getDataManager().setActionLastDoTime(a.beacon_id, a.last_pop_time);
				      BeaconNoticeActivity.this.finish();
				} else{
					BeaconNoticeActivity.this.finish();
				}
				
			}
			
			
		});
		Button CancelButton = (Button) findViewById(R.id.command_cancel);
		CancelButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				System.out.println(">>>>> cancel a action");
				BeaconActionManager mgr=new BeaconActionManager(BeaconNoticeActivity.this);
				 BeaconAction a = mgr.getManagerInstance().getActionById(beacon_id);
				 System.out.println(">>>> !!!!action msg ->" + a.beacon_id + "," +a.action + "," + a.parameter);
				 // Unlike Open, cancelling calls setCanceled and stores no time through the data
				 // manager.
				 a.setCanceled();
			     BeaconNoticeActivity.this.finish();
				
			}
			
			
		});
	}
	 /**屏蔽返回键*/      
	  @Override    
	  public boolean onKeyDown(int keyCode, KeyEvent event)    
	  {         
	      // Only the down event of the back key is intercepted, and super is not called for it.
	      if(keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN)   
	      {                 
	    	  return false;
	      }                
	      return super.onKeyDown(keyCode, event);    
	  }
}
