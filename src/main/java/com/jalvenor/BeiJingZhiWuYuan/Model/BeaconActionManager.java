/*
 * Keeps one process-wide BA_Manager that loads sights, beacon actions and filters, connects to the
 * beacon service and turns beacon-entry events into screens or notifications. The first
 * constructor call builds and initialises it under a static lock; later calls reuse it and ignore
 * their Context. Once the service connects, filters are added, listeners registered and scanning
 * started. Each in-range event is matched to a BeaconAction and checked with can_pop_by_this_time.
 * It then either opens BeaconNoticeActivity when the app is in the foreground, or posts a
 * notification and stores the pop time through VSightDataManager.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.jalvenor.BeiJingZhiWuYuan.Activity.BeaconNoticeActivity;
import com.jalvenor.BeiJingZhiWuYuan.Activity.BeautySpotIntroduceActivity;
import com.jalvenor.BeiJingZhiWuYuan.Activity.MainNavigatorActivity;
import com.jalvenor.BeiJingZhiWuYuan.Activity.SightInfoActivity;
import com.jalvenor.beacon.support.BeaconManager;
import com.jalvenor.beacon.support.IBeacon;

import java.util.Map;

public class BeaconActionManager {	
	
	/**
	 * Shared by all BeaconActionManager objects; null until the first constructor has run
	 * initBeacon.
	 */
	private static BA_Manager mg = null;
	private static Object service_obj_lock = new Object();	
	
	public BeaconActionManager(Context ct)
	{
		// Creation and initBeacon run once even if several threads construct at the same time;
		// initBeacon runs while the lock is held.
		synchronized (service_obj_lock) {
			if( mg == null ) {
				mg = new BA_Manager(ct);
				mg.initBeacon();
			}
		}
	}
	
	/**
	 * Returns the shared instance, which exists once any constructor has returned.
	 */
	public BA_Manager getManagerInstance() {
		return mg;
	}
	
	public class BA_Manager {
		private Map<String ,SightInfo> m_sights = null;
		
		private BeaconManager m_beaconManager = null;
		private BeaconAction[] m_beacons = null;			
		private BeaconFiler[] m_filer = null;		
		private Context m_tx = null;
		
		/**
		 * Set by initBeacon; false when checkAvailability reports below zero, in which case
		 * m_beaconManager stays null.
		 */
		private boolean isSupportedBeacon;
		
		private VSightDataManager dataManager;
		
		public  BA_Manager(Context tx) {
			m_tx = tx;
			dataManager = new VSightDataManager(m_tx);
		}		
	
		private void initBeacon() {
			
			dataManager.LoadData();
			m_sights = dataManager.getSights();
			m_beacons = dataManager.getBeaconActions();
			if( m_beacons != null && 
				m_beacons.length > 0 ) {
				// Copies each action's stored pop time back in. Values of 0 or less leave
				// last_pop_time at 0, which lets the first check in every frequency mode pass.
				for(int i=0;i<m_beacons.length;i++) {
					long t = dataManager.getActionLastDoTime(
							m_beacons[i].beacon_id);
					if(t > 0 )
						m_beacons[i].last_pop_time = t;
				}
			}
			
			m_filer = dataManager.getBeaconFilers();
			
			int iRet = BeaconManager.checkAvailability(m_tx);
			// A negative result skips the service entirely; sights, actions and filters are still
			// loaded for the other methods.
			if( iRet < 0 ) {
				isSupportedBeacon = false;
				return;
			}		
			
			isSupportedBeacon = true;
			m_beaconManager = new BeaconManager(m_tx);
			// Everything below runs in onConnected once the service is bound, after m_beacons and
			// m_filer were filled above.
			m_beaconManager.Connect(new BeaconManager.OnBeaconServiceConnectedListener()
			{
				@Override
				public void onConnected() {

					// Each filter is registered at the most specific level its strings allow:
					// uuid+major+minor, uuid+major, or uuid alone. A minor without a major is not
					// used, and a non-numeric major or minor makes Long.parseLong throw here.
					if( m_filer != null && 
						m_filer.length > 0 ) {
						for(int i=0;i<m_filer.length;i++){
							if( m_filer[i].major != null && 
								m_filer[i].major.equals("") == false && 
								m_filer[i].minor != null && 
								m_filer[i].minor.equals("") == false ) {
								m_beaconManager.addBeaconFiler(m_filer[i].uuid,
										Long.parseLong(m_filer[i].major),
										Long.parseLong(m_filer[i].minor),
										true,false
										);
							}
							else if( m_filer[i].major != null && 
									m_filer[i].major.equals("") == false ) {
								m_beaconManager.addBeaconFiler(m_filer[i].uuid,
										Long.parseLong(m_filer[i].major),
										true,false
										);
							}
							else {
								m_beaconManager.addBeaconFiler(
										m_filer[i].uuid,
										true,false
										);
							}							
						}
					}					
                	m_beaconManager.registMonitorDataChangedListener(new BeaconManager.onBeaconMonitorDataChangedListener()
                	{
						@Override
						public void onBeaconMonitorDataChanged(IBeacon beacon,
								boolean inScope) {
							System.out.println(">>>Beacon Manager recieved Moniter changed msg => "+inScope);
							System.out.println(">>>Beacon Manager recieved Beacon info -> "+
									beacon.getBluetoothAddress() + "," +
									beacon.getProximityUuid() + "," +
									beacon.getMajor() + "," + 
									beacon.getMinor() + "," + 
									String.format("%.2fm", beacon.getAccuracy()) + "," + 
									beacon.getRssi() + "DB"
									);
							// Takes the first action whose uuid, major and minor match; unmatched
							// beacons and out-of-range events do nothing.
							boolean finded = false;
							int idx = -1;
		    				if( m_beacons != null && m_beacons.length > 0 ) {
		    					for(int i=0;i<m_beacons.length;i++) {
		    						if( m_beacons[i].isThisBeacon(beacon.getProximityUuid(),
		    								beacon.getMajor(),beacon.getMinor()) ) {
		    							finded = true;
		    							idx = i;
		    							break;
		    						}
		    					}
		    				}
		    				if( finded && inScope ) {
		    					System.out.println(">>>>>beacon finded where monited !!!");		    				
		    					doBeaconActionWhenInArea(m_beacons[idx]);
		    				}							
						}                		
                	});									
                	
                	m_beaconManager.registRingDataChangedListener(new BeaconManager.onBeaconRingDataChangedListener()
                	{
						@Override
						public void onBeaconRingDataChanged(IBeacon beacon) {
						}
					});	
                	
                	// Scanning starts only after the filters and both listeners are in place.
                	if( m_beaconManager != null ) {
                		m_beaconManager.startLookBeacons();
                	}
												
				}				
			});
		} 
		
		/**
		 * The dialog appears only when checkAvailability returns 0. tx must be able to host a
		 * dialog, while the settings screen is started from m_tx with FLAG_ACTIVITY_NEW_TASK,
		 * which Android requires when starting from a context that is not an Activity.
		 */
		public void askBloothIsOpen(Context tx) {
			int iRet = BeaconManager.checkAvailability(m_tx);
			if( iRet == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(tx);
				builder.setCancelable(false);			
				builder.setTitle("提示");
				builder.setPositiveButton("设   置",new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which) {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						m_tx.startActivity(intent);
						dialog.dismiss();
					}
				});
				
				builder.setNegativeButton("取   消",new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});

				builder.setMessage("请打开蓝牙，允许‘北京植物园’应用连接到配件。");
				
				AlertDialog openBlueToothDialog = builder.create();
				openBlueToothDialog.show();	
			}
		}
		
		/**
		 * The three action names are checked independently and case-insensitively, and any other
		 * name does nothing. In the foreground, the notice activity receives parameter, action and
		 * beacon_id, and last_pop_time is left unchanged. Only the notification branches call
		 * setPoped and store the time.
		 */
		private void doBeaconActionWhenInArea(BeaconAction action) {
			System.out.println(">>>>>>>>"+action.beacon_id);
			if( !action.can_pop_by_this_time() ) {
				System.out.println(">>>>>> over time ,can't do action!!!!!");
				return;
			}			
			if( action.action.equalsIgnoreCase("route-line") ) {
				if(m_beaconManager.isCurAppRunInForeGroundModel()) {
					System.out.println(">>>>> do route-line action fore ground");
    				Intent m_intent = new Intent(m_tx,BeaconNoticeActivity.class);
	    			m_intent.putExtra("parameter", action.parameter);
	    			m_intent.putExtra("action", "route-line");
	    			m_intent.putExtra("beacon_id", action.beacon_id);
    				m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				m_tx.startActivity(m_intent);					
				}
				else {
					System.out.println(">>>>> do route-line action");
	    			String s_user_route = action.parameter;
	    			// parameter is read as ';'-separated. Its first item is the place name in the
	    			// message, and the whole string goes to MainNavigatorActivity as user_route
	    			// for transNavigateParameter.
	    			String[] cur_rount = action.splitParameters(";");
	    			String v = "欢迎进入北京植物园"+cur_rount[0]+",详情请点击!!!";
	    			Intent m_intent = new Intent(m_tx,MainNavigatorActivity.class);
	    			m_intent.putExtra("user_route", s_user_route);
	    			m_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				m_beaconManager.sendNotifyMessage("北京植物园导游通知", v, m_intent);
    				// setPoped comes before the save so the stored value is the new last_pop_time,
    				// and any cancel delay is cleared.
    				action.setPoped();
    				dataManager.setActionLastDoTime(action.beacon_id, action.last_pop_time);
				}
			}
			if( action.action.equalsIgnoreCase("sight-info") ) {
				if(m_beaconManager.isCurAppRunInForeGroundModel()) {
    				Intent m_intent = new Intent(m_tx,BeaconNoticeActivity.class);
	    			m_intent.putExtra("parameter", action.parameter);
	    			m_intent.putExtra("action", "sight-info");
	    			m_intent.putExtra("beacon_id", action.beacon_id);
    				m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				m_tx.startActivity(m_intent);					
				}
				else {
					System.out.println(">>>>> do sight-info action");
	    			//sight name
	    			
					SightInfo cur_sport = m_sights.get(action.parameter);
					// cur_sport is looked up with parameter as the key into m_sights loaded by
					// initBeacon; its name, voice file, logo and introduction go into the Bundle
					// below.
					String v = "欢迎进入北京植物园"+cur_sport.name+"景点,详情请点击!!!";
	    			
					Intent m_intent = new Intent(m_tx,SightInfoActivity.class);
	    			Bundle bundle = new Bundle();
	    			bundle.putString("name",cur_sport.name);
	    			bundle.putString("voice",cur_sport.voicefile);
	    			bundle.putString("image",cur_sport.logoimagefile);
	    			bundle.putString("info",cur_sport.introduce);
	    			m_intent.putExtras(bundle);
	        		m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				m_beaconManager.sendNotifyMessage("北京植物园景点通知", v, m_intent);
    				action.setPoped();
    				dataManager.setActionLastDoTime(action.beacon_id, action.last_pop_time);
				}
			}
			if( action.action.equalsIgnoreCase("intro-info") ) {
				if(m_beaconManager.isCurAppRunInForeGroundModel()) {
    				Intent m_intent = new Intent(m_tx,BeaconNoticeActivity.class);
	    			m_intent.putExtra("parameter", action.parameter);
	    			m_intent.putExtra("action", "intro-info");
	    			m_intent.putExtra("beacon_id", action.beacon_id);
    				m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				m_tx.startActivity(m_intent);						
				}
				else {
					System.out.println(">>>>> do intro-info action");
	    			// parameter is used directly as the place text; the introduction activity is
	    			// started without extras.
	    			String begin_info = action.parameter;	    			
	    			String v = "欢迎进入北京植物园"+begin_info+",详情请点击!!!";
	    			
	    			Intent m_intent = new Intent(m_tx,BeautySpotIntroduceActivity.class);
	        		m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    			
    				m_beaconManager.sendNotifyMessage("北京植物园景点通知", v, m_intent);
    				action.setPoped();
    				dataManager.setActionLastDoTime(action.beacon_id, action.last_pop_time);
				}
			}
		}
		
		/**
		 * Reads the route that the route-line notification put into the intent and passes it to
		 * the data manager; returns false when the intent carries none.
		 */
		public boolean transNavigateParameter(Intent intent) {
			String s_user_route = intent.getStringExtra("user_route");
			if( s_user_route != null ) {
				dataManager.setMenuRouteData(s_user_route);
				return true;
			}
			return false;		
		}
		
		/**
		 * Looks the name up in the map loaded by initBeacon, so initBeacon must have run first.
		 */
		public SightInfo getSightByName(String name) {
			return m_sights.get(name);
		}
		
		/**
		 * Linear search that returns the first action with this id, or null; beacon_id must not be
		 * null because equals is called on it.
		 */
		public BeaconAction getActionById(String beacon_id) {
			if( m_beacons != null && m_beacons.length > 0 ) {
				for(int i=0;i<m_beacons.length;i++) {
					if( beacon_id.equals(m_beacons[i].beacon_id) )
						return m_beacons[i];
				}
			}
			return null;
		}
		
		public VSightDataManager getDataManager() {
			return dataManager;
		}
	}
	
	/**
	 * Shows the launcher home screen by starting a MAIN intent with the HOME category; no activity
	 * of this app is finished here.
	 */
	public  static void backToHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(intent);	      
	}	
}
