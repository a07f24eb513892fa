/*
 * Loads fixed sight, tour, topic, photo, beacon and recommendation data from asset files, and
 * keeps a few user values in the private "config" SharedPreferences. The JSON assets are read as
 * GBK text. LoadData parses the sight file first and then the tour file, whose paths point at
 * SightInfo objects from the sight map by name. The results go into static fields that every
 * instance shares, written under the static lock and handed out by getTours and getSights. Topic,
 * photo and beacon data are parsed again on each call and never cached, and those readers return
 * null when their file cannot be read or parsed.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VSightDataManager {
	
	private Context ct = null;
	
	private SharedPreferences sp;
	/**
	 * One editor, opened in the constructor, is reused by every setter of this instance. Each
	 * setter commits right after its put, so the write has finished when the setter returns.
	 */
	private SharedPreferences.Editor editor;
	
    /**
     * Maps a sight name to its SightInfo. It is static, so every instance shares it, and only a
     * successful LoadData sets it. It is null before that, or when the sight file lists no sights.
     */
    private static Map<String, SightInfo> m_sight = null;
    /**
     * Tour entries from the tour file, replaced together with m_sight, so the sight slots in the
     * tours refer to objects in the current map.
     */
    private static TourEntryInfo[] m_tour = null;
    /**
     * Public, so other code can lock on the same monitor. LoadData holds it while parsing and
     * while swapping the two static fields, but getTours and getSights read those fields without
     * it.
     */
    public static final Object m_lock = new Object();
    private static boolean m_haveLoadedData = false;
    private static boolean m_isChangedData = false;
    /**
     * Asset file names, opened through AssetManager relative to the assets root.
     */
    private static String m_tourFileName = "tour_path.dat";
    private static String m_sightFileName = "sight_info.dat";
    private static String m_zoneFileName = "map_zone.dat";
    private static String m_topicFileName = "topic_info.dat";
    private static String m_photosFileName = "photo_album.dat";
    private static String m_beaconActionFileName = "beacon_config.dat";


    public static final String BIND_PHONE = "bind_phone";

    public VSightDataManager(Context ct)
    {
    	this.ct = ct;
    	sp = ct.getSharedPreferences("config", Context.MODE_PRIVATE);
    	editor = sp.edit();
        
    }

    public String getPhone(){
        // Returns an empty string when no phone has been bound.
        return sp.getString(BIND_PHONE,"");
    }

    public void setPhone(String phone){
        editor.putString(BIND_PHONE, phone);
        editor.commit();
    }

    public long getActionLastDoTime(String action_tag) {
        // Returns -1 when nothing was stored for this tag; otherwise the value is whatever the
        // caller stored, for example a value from getNowTime.
        return sp.getLong(action_tag, -1);
    }
    
    public void setActionLastDoTime(String action_tag, long time) {
    	editor.putLong(action_tag, time);
    	editor.commit();
    }
    public long getNowTime(){
        // Current time in milliseconds since the epoch. The Calendar's default time zone does not
        // change this millisecond value.
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        return date.getTime();
    }

    public void setMenuRouteData(String route){
        editor.putString("menu_route_data", route);
        editor.commit();
    }
    public String getMenuRouteData(){
        // Returns null only if the route was never set. After clearMenuRouteData it returns an
        // empty string instead, so callers have to check for both.
        return sp.getString("menu_route_data", null);
    }
    public void clearMenuRouteData(){
        editor.putString("menu_route_data", "");
        editor.commit();
    }

    /**
     * Returns 1 on success and -1 without a Context. It returns -2 or -4 when the sight or tour
     * asset cannot be read, and -3 or -5 when that file's JSON fails, including a missing key or a
     * wrong type. The statics are assigned only after both files parse, so any failure keeps the
     * earlier data.
     */
    public int LoadData() {
    	
        if(ct == null)
        	return -1;

        synchronized(VSightDataManager.m_lock) {
            String line;
            StringBuffer strb = new StringBuffer();
            BufferedReader br = null;
            Map<String, SightInfo> sight = null;
            TourEntryInfo[] tour = null;
            
            try {
            
	        	InputStream is =  ct.getAssets().open(VSightDataManager.m_sightFileName);
	            // Lines are appended with no separator, so line breaks are dropped; the JSON still
	            // parses wherever a break fell between tokens.
	            br = new BufferedReader(new InputStreamReader(is, "GBK"));
	            while((line = br.readLine()) != null)
	            	strb.append(line);
            }
            catch(Exception ex){
            	return -2;	//sight file not readable
            }
            finally {
            	if(br != null) {
            		try {
            			br.close();
            		}
            		catch(Exception e){}
            	}
            }
            try {
            	// The cast expects an object at the top level. org.json's getJSONArray throws on a
            	// missing "sights" key, which ends in the -3 return.
            	JSONObject all_sights_obj = (JSONObject)(new JSONTokener(strb.toString()).nextValue());
	            JSONArray sights_obj = all_sights_obj.getJSONArray("sights");
	            if(sights_obj != null && sights_obj.length() > 0) {
	            	// The map is keyed by name, so of two entries with the same name only the
	            	// later one is kept, and any tour naming that sight gets the later object.
	            	sight = new HashMap<String, SightInfo>();
		            for(int i=0; i<sights_obj.length(); ++i) {
		            	JSONObject sight_obj = sights_obj.getJSONObject(i);
		            	
		            	SightInfo sight_info = new SightInfo();
		                sight_info.name = sight_obj.getString("name");
		                sight_info.introduce = sight_obj.getString("intro");
		                sight_info.logoimagefile = sight_obj.getString("pic");
		                sight_info.voicefile = sight_obj.getString("voice");
		                // getDouble also accepts a numeric string; any other value throws and
		                // gives -3.
		                sight_info.longitude = sight_obj.getDouble("longitude");
		                sight_info.latitude = sight_obj.getDouble("latitude");
		                
		                sight.put(sight_info.name, sight_info);
		            }
	            }
            }
	        catch(JSONException ex) {
	        	return -3;
	        }
            
	        // A fresh buffer keeps the tour text from being appended after the sight text.
	        strb = new StringBuffer();
	        try {
	        	InputStream is =  ct.getAssets().open(VSightDataManager.m_tourFileName);
	            br = new BufferedReader(new InputStreamReader(is, "GBK"));
	            while((line = br.readLine()) != null)
	            	strb.append(line);
	        }
	        catch(Exception ex){
	        	return -4;	//tour file not readable
	        }
	        finally {
	        	if(br != null) {
	        		try {
	        			br.close();
	        		}
	        		catch(Exception e){}
	        	}
	        }
	        
	        try {
	        	JSONObject all_tours_obj = (JSONObject)(new JSONTokener(strb.toString()).nextValue());
	            JSONArray tours_obj = all_tours_obj.getJSONArray("tour_paths");
	            if(tours_obj != null && tours_obj.length() > 0) {
	            	// Indices follow file order. path_counts and sight_counts mirror the lengths
	            	// of the arrays they describe, and paths or sight stay null when the count is
	            	// 0. For example, an entry with 2 paths, the first listing 3 sights, gives
	            	// path_counts 2 and paths[0].sight_counts 3.
	            	tour = new TourEntryInfo[tours_obj.length()];
		            for(int i=0; i<tours_obj.length(); ++i) {
		            	
		            	JSONObject tour_obj = tours_obj.getJSONObject(i);

		            	tour[i] = new TourEntryInfo();
		                tour[i].name = tour_obj.getString("entry");
		                JSONArray paths_obj = tour_obj.getJSONArray("tour_path");
		                if(paths_obj != null && paths_obj.length() > 0) {
		                    tour[i].path_counts = paths_obj.length();
		                    tour[i].paths = new TourPathInfo[paths_obj.length()];
		                    for(int j=0; j<paths_obj.length(); ++j) {
		                    	tour[i].paths[j] = new TourPathInfo();
		                    	
		                        JSONObject path_obj = paths_obj.getJSONObject(j);
		                        tour[i].paths[j].name = path_obj.getString("name");
		                        tour[i].paths[j].all_name = path_obj.getString("all_name");
		                        tour[i].paths[j].time = path_obj.getString("time");
		                        tour[i].paths[j].sight_counts = 0;
		                        JSONArray sights_obj = path_obj.getJSONArray("sights");
		                        if(sights_obj != null && sights_obj.length() > 0) {
		                        	tour[i].paths[j].sight = new SightInfo[sights_obj.length()];
		                        	tour[i].paths[j].sight_counts =  sights_obj.length();
		                        	for(int k=0; k<sights_obj.length(); ++k) {
		                        		JSONObject sight_obj = sights_obj.getJSONObject(k);
		                        		String sight_name = sight_obj.getString("sight");
		                        		// Slots share the SightInfo objects held in the sight map.
		                        		// A name missing from the sight file, or a sight file
		                        		// with no sights, leaves a null slot.
		                        		tour[i].paths[j].sight[k] = sight != null ? sight.get(sight_name) : null;
		                        	}
		                        }
		                    }
		                }else {
		                	tour[i].path_counts = 0;
		                }
		            }
	            }
	        }
	        catch(JSONException ex) {
	        	System.out.println(ex.getMessage());
	        	return -5;
	        }
	        
	        // Both fields are set while the lock is held, so another LoadData cannot interleave
	        // its own assignments with these.
	        VSightDataManager.m_sight = sight;
	        VSightDataManager.m_tour = tour;

            return 1;
        }//lock
    }

    /**
     * These return the shared static objects themselves. Callers see null until a LoadData call
     * has succeeded.
     */
    public TourEntryInfo[] getTours(){return m_tour;}
    public Map<String, SightInfo> getSights(){return m_sight;}
    
   @SuppressWarnings("finally")
   public static String readAssetsFileText(Context context, String file_name) {
   	BufferedReader reader_buffer = null;
   	StringBuffer text_buffer = new StringBuffer();
	   String string = null;
   	try {
       InputStream stream = context.getAssets().open(file_name);
       reader_buffer = new BufferedReader(new InputStreamReader(stream, "GBK"));
       while((string = (reader_buffer.readLine())) != null)
           text_buffer.append(string);
       string = text_buffer.toString();
   	} catch (Exception ex) {
   		string = null;
   	} finally {
   		if(reader_buffer != null) {
   			try {
   				reader_buffer.close();
   			} catch(Exception ex) {}
   		}
   	}
   	return string;
   }
   /**
    * Reads topic_info.dat on every call. It returns null without a Context, on a read or parse
    * failure, or when the "topics" array is empty. Each topic needs all eight keys, and a single
    * missing key makes the whole result null.
    */
   public TopicInfo[] getAllTopics() {
   if(ct == null)
   	return null;

       String line;
       StringBuffer strb = new StringBuffer();
       BufferedReader br = null;
       TopicInfo[] topics = null;
       
      try {
       
        InputStream is =  ct.getAssets().open(VSightDataManager.m_topicFileName);
           br = new BufferedReader(new InputStreamReader(is, "GBK"));
           while((line = br.readLine()) != null)
           	strb.append(line);
       }
       catch(Exception ex){
       	return null;	//topic file not readable
       }
       finally {
       	if(br != null) {
       		try {
       			br.close();
       		}
       		catch(Exception e){}
       	}
       }
       try {
       	JSONTokener jsonTokener = new JSONTokener(strb.toString());
           JSONObject all_topics_obj = (JSONObject)jsonTokener.nextValue();
           JSONArray topics_obj = all_topics_obj.getJSONArray("topics");
           if(topics_obj != null && topics_obj.length() > 0) {
           	topics = new TopicInfo[topics_obj.length()];
           	for(int i=0; i<topics_obj.length(); ++i) {
               	
               	JSONObject topic_obj = topics_obj.getJSONObject(i);
               	
               	topics[i] = new TopicInfo();
               	topics[i].Name = topic_obj.getString("name");
               	topics[i].logoFileName = topic_obj.getString("logo");
               	topics[i].E_name = topic_obj.getString("E_name");
               	topics[i].bref_info = topic_obj.getString("bref");
               	topics[i].infoFileName = topic_obj.getString("info");
               	topics[i].longitude = topic_obj.getDouble("longitude");
               	topics[i].latitude = topic_obj.getDouble("latitude");
               	topics[i].period = topic_obj.getString("period");
           	}
           }
       }
	       catch(JSONException ex) {
	       	topics = null;
	       }
       

       return topics;
   }
   
   public TopicInfo[] getAllTopicsByCurMonth() {

	   TopicInfo[] _topics = null;
       
       Calendar cld = Calendar.getInstance();
       // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December,
       // the numbering the periods use.
       int _month = 1 + cld.get(Calendar.MONTH);
       TopicInfo[] topics = getAllTopics();
       if(topics == null || topics.length < 1)
    	   return _topics;
       
       String[] months = null;
       ArrayList<TopicInfo> _llist = new ArrayList<TopicInfo>();
       int _start, _end;
       for(int i=0 ; i < topics.length; i++){
    	   // Every period needs both parts as integers. Otherwise parseInt or the months[1] lookup
    	   // throws here.
    	   months = topics[i].period.split("-");
    	   _start = Integer.parseInt(months[0]);
    	   _end = Integer.parseInt(months[1]);
    	   // Both bounds are inclusive. In April (4), a period "3-5" matches and "5-8" does not; a
    	   // period whose start is greater than its end matches no month.
    	   if(_month >= _start && _month <= _end)	{
    		   _llist.add(topics[i]);
    	   }
       }
       // Returns null rather than an empty array when no topic matches.
       if(_llist.size() >= 1) {
    	   _topics = new TopicInfo[_llist.size()];
    	   for(int i=0; i<_llist.size(); ++i)
    		   _topics[i] = _llist.get(i);
       }
       
   return _topics;
   }
   /**
    * Deserializes weatherMapping.xml into WeatherMapData objects. The alias maps each <weather>
    * element to that class, and XStream fills its fields from child elements with the same names.
    * The unchecked cast needs the XML root to describe a list.
    */
   public static List<WeatherMapData> loadWeatherMappingData(Context context) {

       XStream xStream = new XStream(new DomDriver());
       xStream.alias("weather", WeatherMapData.class);//设置别名

       InputStream in = null;
       try {
           in = context.getAssets().open("weatherMapping.xml");
       } catch (IOException e) {
           e.printStackTrace();
       }
       try {
           return (List<WeatherMapData>) xStream.fromXML(in);
       } finally {
           // Closes the stream whether or not parsing throws.
           try { if (in != null) in.close(); } catch (IOException e) {}
       }
   }

   /**
    * Follows the same read-and-parse pattern as getAllTopics, on photo_album.dat. It returns null
    * without a Context, on a read or parse failure, or when the "photo_album" array is empty.
    */
   public PhotoInfo[] getAllPhotoAlbum() {
	   if(ct == null)
		   return null;

       String line;
       StringBuffer strb = new StringBuffer();
       BufferedReader br = null;
       PhotoInfo[] albums = null;
       
      try {
       
        InputStream is =  ct.getAssets().open(VSightDataManager.m_photosFileName);
           br = new BufferedReader(new InputStreamReader(is, "GBK"));
           while((line = br.readLine()) != null)
           	strb.append(line);
       }
       catch(Exception ex){
       	return null;	//no found the photo name file
       }
       finally {
       	if(br != null) {
       		try {
       			br.close();
       		}
       		catch(Exception e){}
       	}
       }
       try {
       	JSONTokener jsonTokener = new JSONTokener(strb.toString());
           JSONObject all_albums_obj = (JSONObject)jsonTokener.nextValue();
           JSONArray album_obj = all_albums_obj.getJSONArray("photo_album");
           if(album_obj != null && album_obj.length() > 0) {
        	    albums = new PhotoInfo[album_obj.length()];
           	for(int i=0; i<album_obj.length(); ++i) {
               	
               	JSONObject photo_obj = album_obj.getJSONObject(i);
               	
               	albums[i] = new PhotoInfo();
               	albums[i].setName(photo_obj.getString("name"));
               	albums[i].setFileName(photo_obj.getString("file"));

           	}
           }
       }
	       catch(JSONException ex) {
	    	   albums = null;
	       }
       

       return albums;
   }

    /**
     * Reads the "beacon-filers" array of beacon_config.dat and keeps uuid, major and minor as
     * strings. getBeaconActions reads the "beacon-action" array of the same file and parses major
     * and minor as longs instead.
     */
    public BeaconFiler[] getBeaconFilers() {
        if(ct == null)
            return null;

        String line;
        StringBuffer strb = new StringBuffer();
        BufferedReader br = null;
        BeaconFiler[] filers = null;

        try {

            InputStream is =  ct.getAssets().open(VSightDataManager.m_beaconActionFileName);
            br = new BufferedReader(new InputStreamReader(is, "GBK"));
            while((line = br.readLine()) != null)
                strb.append(line);
        }
        catch(Exception ex){
            return null;	//beacon config file not readable
        }
        finally {
            if(br != null) {
                try {
                    br.close();
                }
                catch(Exception e){}
            }
        }
        try {
            JSONTokener jsonTokener = new JSONTokener(strb.toString());
            JSONObject all_filers_obj = (JSONObject)jsonTokener.nextValue();
            JSONArray filer_obj = all_filers_obj.getJSONArray("beacon-filers");
            if(filer_obj != null && filer_obj.length() > 0) {
                filers = new BeaconFiler[filer_obj.length()];
                for(int i=0; i<filer_obj.length(); ++i) {

                    JSONObject filter_obj = filer_obj.getJSONObject(i);

                    filers[i] = new BeaconFiler();
                    filers[i].uuid = filter_obj.getString("uuid");
                    filers[i].major = filter_obj.getString("major");
                    filers[i].minor = filter_obj.getString("minor");

                }
            }
        }
        catch(JSONException ex) {
            filers = null;
        }


        return filers;
    }
/**
 * Each action entry needs tag, uuid, major, minor, action, parameter and frequency. major, minor
 * and frequency must be numbers or numeric strings, and a single bad entry makes the whole result
 * null.
 */
public BeaconAction[] getBeaconActions() {
	   if(ct == null)
		   return null;

       String line;
       StringBuffer strb = new StringBuffer();
       BufferedReader br = null;
       BeaconAction[] beaconActions = null;
       
      try {
       
        InputStream is =  ct.getAssets().open(VSightDataManager.m_beaconActionFileName);
           br = new BufferedReader(new InputStreamReader(is, "GBK"));
           while((line = br.readLine()) != null)
           	strb.append(line);
       }
       catch(Exception ex){
       	return null;	//beacon config file not readable
       }
       finally {
       	if(br != null) {
       		try {
       			br.close();
       		}
       		catch(Exception e){}
       	}
       }
       try {
       	JSONTokener jsonTokener = new JSONTokener(strb.toString());
           JSONObject all_actions_obj = (JSONObject)jsonTokener.nextValue();
           JSONArray action_obj = all_actions_obj.getJSONArray("beacon-action");
           if(action_obj != null && action_obj.length() > 0) {
        	   beaconActions = new BeaconAction[action_obj.length()];
           	for(int i=0; i<action_obj.length(); ++i) {
               	
               	JSONObject action_beacon_obj = action_obj.getJSONObject(i);
               	
               	beaconActions[i] = new BeaconAction();
               	beaconActions[i].beacon_id = action_beacon_obj.getString("tag");
               	beaconActions[i].uuid = action_beacon_obj.getString("uuid");
               	beaconActions[i].major = action_beacon_obj.getLong("major");
               	beaconActions[i].minor = action_beacon_obj.getLong("minor");
               	beaconActions[i].action = action_beacon_obj.getString("action");
               	beaconActions[i].parameter = action_beacon_obj.getString("parameter");
               	beaconActions[i].frequency = action_beacon_obj.getInt("frequency");
               	
           	}
           }
       }
	       catch(JSONException ex) {
	    	   beaconActions = null;
	       }
       

       return beaconActions;
   }



    /**
     * Follows the same XStream pattern as loadWeatherMappingData, reading recommend.xml with each
     * <point> element mapped to RecommandInfo.
     */
    public static List<RecommandInfo> LoadRecommandData(Context context) {
        XStream xStream = new XStream(new DomDriver());
        xStream.alias("point", RecommandInfo.class);
        InputStream in = null;
        try {
            in = context.getAssets().open("recommend.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            return (List<RecommandInfo>) xStream.fromXML(in);
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) {}
        }
    }

}
