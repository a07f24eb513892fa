/*
 * Shows a grid of recommended apps loaded once from VSightDataManager, and opens an entry's URL
 * through an ACTION_VIEW intent when its cell is tapped. onCreate must call initData before
 * initActivity, because the adapter's getCount and the click listener both read the shared recom
 * list. initActivity computes a scale factor from screen height, and getView uses it for icon
 * size, text sizes and margins. Each cell's icon is decoded from the app's assets every time the
 * cell is bound.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.Model.RecommandInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import java.io.InputStream;
import java.util.List;

public class RecommandActivity extends Activity {
    
    /**
     * Filled by initData. The adapter and the click handler both index into it by grid position,
     * so its order is the display order.
     */
    List<RecommandInfo> recom;
    /**
     * Screen height relative to 800 pixels, times 1.5. For example, a 1280-pixel-high screen gives
     * 1280/800*1.5 = 2.4.
     */
    private double scale;
    /**
     * Display density. Dividing scaled pixel values by it turns them into the sp units that
     * setTextSize expects by default.
     */
    private float density;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: the grid adapter created in initActivity reads recom.size() as soon as
        // the grid lays out.
        initData();
        initActivity();
    }

    public void initActivity()
    {
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);                      // 设置无title    
        setContentView(R.layout.activity_recommand);
        
        TextView activity_title = (TextView) findViewById(R.id.activity_title);
        activity_title.setText("应用推荐");
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int hight = displayMetrics.heightPixels;
        density = displayMetrics.density;
        // The cast to double comes before the division, so the ratio is not truncated by integer
        // division.
        scale = (double)hight/800*1.5;
        
        ImageView left_button = (ImageView) findViewById(R.id.activity_topleft_button);
        left_button.setImageResource(R.drawable.back);
        left_button.setVisibility(View.VISIBLE);
        left_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switch(v.getId())
                {
                    case R.id.activity_topleft_button:
                        finish();
                        break;
                    default:
                    	break;
                }
            }
        });
        
        GridView ls = (GridView) findViewById(R.id.recommand_grid);
        ls.setAdapter(new RecommendAdapter());
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps directly to the recom index, because the adapter shows items
				// in list order.
				down(recom.get(position));
			}
		});
    }
    
    
    public void initData() {
        recom = VSightDataManager.LoadRecommandData(getApplicationContext());
    }
    
    /**
     * Hands the entry's URL to whichever app handles ACTION_VIEW for that URI. startActivity
     * throws ActivityNotFoundException if no app does.
     */
    public void down(RecommandInfo recommend)
    {
    	Intent intent = new Intent();  
        intent.setAction(Intent.ACTION_VIEW);  
        Uri content_url = Uri.parse(recommend.getUrl());  
        intent.setData(content_url);  
        startActivity(intent);  
    }

    /**
     * Binds recom entries to grid cells. getItem and getItemId return placeholders, so callers
     * must pair the position with recom instead.
     */
    class RecommendAdapter extends BaseAdapter
    {
        LayoutInflater inflater;
        public RecommendAdapter() {
            this.inflater = getLayoutInflater();
        }
        
        @Override
        public int getCount() {
            return recom.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one, otherwise inflates a fresh one.
            // Either way, the text and size fields are all rebound below.
            View usedView = null;
            if (convertView != null)
                usedView = convertView;
            else
                usedView = inflater.inflate(R.layout.recommand_list_item, null);
            ImageView im = (ImageView)usedView.findViewById(R.id.recom_list_image);
            TextView name = (TextView)usedView.findViewById(R.id.recom_list_name);
            TextView info = (TextView)usedView.findViewById(R.id.recom_list_info);
            TextView download = (TextView)usedView.findViewById(R.id.recom_download);
            name.setText(recom.get(position).getName());
            info.setText(recom.get(position).getInfo());
            ViewGroup.LayoutParams p = im.getLayoutParams();
            // Adding 0.5 before the int cast rounds to nearest. With scale 2.4, the icon becomes
            // 120x120 pixels.
            p.width = (int)(50*scale + 0.5f);
            p.height = (int)(50*scale + 0.5f);      
            im.setLayoutParams(p);
            // With scale 2.4 and density 2.0, the name is 24 sp, which renders as 48 px.
            name.setTextSize((float)(20*scale/density));
            info.setTextSize((float)(16*scale/density));
            download.setTextSize((float)(18*scale/density));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)download.getLayoutParams();
            // Sets top and right margins of 18*scale/density pixels. For example, 18*2.4/2 = 21.6,
            // which rounds to 22.
            lp.setMargins(0, (int)(18*scale/density + 0.5f), (int)(18*scale/density + 0.5f), 0);
            download.setLayoutParams(lp);
            
            Bitmap bm = null;
            InputStream is;
            try
            {
                is = getAssets().open(recom.get(position).getPhoto());
                bm = BitmapFactory.decodeStream(is);
                is.close();
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if(bm != null)im.setImageBitmap(bm);

            return usedView;
        }
    }
}
