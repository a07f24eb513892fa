/*
 * Shows the sightseeing tours as a vertical list of sight rows for one tour entry and path, with a
 * left slide-in panel that lists every tour entry and path. The panel is a scrolled LinearLayout
 * whose horizontal offset is driven by finger drags on the main list (through the touch listener
 * and moveEvent) and by a Handler that repeats message 100 to step the offset 100 pixels at a
 * time. Choosing a path in the panel, or a route stored for onResume, builds a new
 * LocalTourAdapter, releases the old adapter's bitmaps and closes the panel. Tapping a sight row
 * opens SightInfoActivity with that sight's data, and the top-right button opens the map screen
 * for the current tour and path.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenor.BeiJingZhiWuYuan.Model.BeaconActionManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.MyMemManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.SightInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.TourEntryInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.TourPathInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import java.util.Calendar;

public class NaviTabActivity extends Activity implements OnClickListener
{
	/**
	 * Screen size relative to a 480x800 reference, times 1.5, so on a 480x800 screen both are 1.5
	 * and every design size below is multiplied by it; a 720x1280 screen gives 2.25 and 2.4.
	 */
	private double height_scale;
	private double width_scale;
	/**
	 * Pixels per density-independent unit, used to turn scaled pixel text sizes into the unit that
	 * setTextSize(float) expects.
	 */
	private float density;
	/**
	 * Indices into tour_info for the entry and path shown in the main list; they are also sent to
	 * the map screen.
	 */
	private int cur_tour;
	private int cur_path;
	/**
	 * Time of the last back press that showed the exit toast; 0 means the first press always shows
	 * it.
	 */
	private long exitTime = 0L;

	private ListView all_view;
	private LocalTourAdapter m_tour_views;

	private LinearLayout pop_view;
	private LinearLayout pop_view_inside;
	private ListView tour_view;
	/**
	 * Direction the Handler animation moves the panel: 1 opens it toward offset 0, 0 closes it
	 * toward pop_view_width.
	 */
	private int move_direction;
	private int pop_view_width;
	private int pop_view_hight;
	/**
	 * Horizontal scroll offset of pop_view: pop_view_width keeps the panel fully off to the left,
	 * 0 shows it fully.
	 */
	private int pop_view_moved_x;
	/**
	 * True while message-100 steps are running; taps, the open button and vertical list scrolling
	 * are held back while it is set.
	 */
	private boolean isAnimated;
	/**
	 * Set only when the panel has reached offset 0 by animation or drag, and cleared once it is
	 * fully closed.
	 */
	private boolean pop_view_is_onShow;
	private TourEntryInfo[] tour_info;
	private LayoutInflater inflater;
	private Handler m_handler;
	/**
	 * Gesture lock for the current touch: 0 undecided, 1 horizontal drag moves the panel, 2
	 * vertical scroll goes to the list.
	 */
	private int which_viw_moved;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, otherwise the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_navi_tab);

		VSightDataManager sightManager = new VSightDataManager(this);
		sightManager.LoadData();
		tour_info = sightManager.getTours();

		inflater = getLayoutInflater();

		// 设置顶部标题为 _title
		String _title = "北京植物园";
		((TextView) findViewById(R.id.activity_title)).setText(_title);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		density = displayMetrics.density;
		height_scale = (double) height / 800 * 1.5;
		width_scale = (double) width / 480 * 1.5;

		// Panel width is 80% of the screen; on a 480 px wide screen that is 384, and the offset
		// starts at 384 so the panel begins hidden.
		pop_view_width = (int) (width * 0.8);
		pop_view_moved_x = pop_view_width;
		pop_view_is_onShow = false;

		pop_view = (LinearLayout) findViewById(R.id.left_pop_list_view);
		pop_view_inside = (LinearLayout) findViewById(R.id.left_pop_list_view_inside);
		ViewGroup.LayoutParams p = pop_view_inside.getLayoutParams();
		p.width = pop_view_width;
		pop_view_hight = p.height;
		pop_view_inside.setLayoutParams(p);
		// Scrolled fully off-screen and GONE so it neither shows nor takes touches until it is
		// opened.
		pop_view.scrollTo(pop_view_moved_x, 0);
		pop_view.setVisibility(View.GONE);

		m_handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// Message 103 scrolls the path list back to its first row; it is sent 500 ms after
				// a path is chosen, once the panel has closed.
				if (msg.what == 103)
				{
					tour_view.setSelection(0);
				}
				if (msg.what == 100)
				{
					isAnimated = true;
					int x;

					// Opening step: with width 384 the offset goes 384, 284, 184, 84, 0, the last
					// step clamped to 0, each step re-posting message 100 until 0 is reached.
					if (move_direction == 1 && pop_view_moved_x > 0)
					{
						x = pop_view_moved_x - 100;
						x = x < 0 ? 0 : x;
						pop_view_moved_x = x;
						pop_view.scrollTo(pop_view_moved_x, 0);
						if (pop_view_moved_x > 0)
						{
							this.sendEmptyMessage(100);
						}
						else
						{
							pop_view_is_onShow = true;
							isAnimated = false;
						}
					}
					else if (move_direction == 0
							&& pop_view_moved_x < pop_view_width)
					{
						// Closing step, clamped to pop_view_width; when it gets there the panel is
						// hidden again and both flags are cleared.
						x = pop_view_moved_x + 100;
						x = x > pop_view_width ? pop_view_width : x;
						pop_view_moved_x = x;
						pop_view.scrollTo(pop_view_moved_x, 0);
						if (pop_view_moved_x < pop_view_width)
						{
							this.sendEmptyMessage(100);
						}
						else
						{
							pop_view.setVisibility(View.GONE);
							pop_view_is_onShow = false;
							isAnimated = false;
						}
					}
					else
					{
						// Already at the target edge for this direction, so the animation only
						// clears its flag.
						isAnimated = false;
					}
				}
			}
		};

		ImageView left_button = (ImageView) findViewById(R.id.activity_topleft_button);
		left_button.setImageResource(R.drawable.luxian);
		left_button.setVisibility(View.VISIBLE);
		left_button.setOnClickListener(this);

		ImageView right_button = (ImageView) findViewById(R.id.activity_topright_button);
		right_button.setImageResource(R.drawable.luxian_p);
		right_button.setVisibility(View.VISIBLE);
		right_button.setOnClickListener(this);

		all_view = (ListView) findViewById(R.id.tour_list);
		cur_tour = 0;
		cur_path = 0;
		// The list starts on the first path of the first tour entry.
		m_tour_views = new LocalTourAdapter(this.cur_tour, this.cur_path);
		all_view.setAdapter(m_tour_views);
		all_view.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id)
			{
				// Taps are ignored while the panel is shown or moving, and row 0 is the header,
				// not a sight.
				if (!pop_view_is_onShow && !isAnimated && pos != 0)
				{
					System.out.println(">>>> cur path=" + cur_path + ";cur_tour="
							+ cur_tour);
					// Row pos maps to sight pos-1 because LocalTourAdapter puts the header at row
					// 0.
					SightInfo my_sight = tour_info[cur_tour].paths[cur_path].sight[pos - 1];
					Intent intent = new Intent(NaviTabActivity.this,
							SightInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", my_sight.name);
					bundle.putString("voice", my_sight.voicefile);
					bundle.putString("image", my_sight.logoimagefile);
					bundle.putString("info", my_sight.introduce);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Returning true consumes the event so the ListView neither scrolls nor clicks; returning
		// false lets the list handle it normally.
		all_view.setOnTouchListener(new OnTouchListener()
		{
			private float begin_x;
			private float begin_y;
			private int fingers;
			private boolean move_model;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				float now_x;
				float now_y;
				int moved_x;
				int moved_y;

				// Masking strips the pointer index so secondary-finger down and up events match
				// their cases.
				switch (action & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_DOWN:
						// Each new gesture starts undecided, with one finger down.
						fingers = 1;
						begin_x = event.getX();
						begin_y = event.getY();
						move_model = false;
						which_viw_moved = 0;
						break;

					case MotionEvent.ACTION_UP:
						// Only a gesture locked to horizontal is consumed here; taps and vertical
						// scrolls fall through to the shared return logic.
						fingers = 0;
						if (which_viw_moved == 1)
						{
							if (move_model)
							{
								// A drag released midway is finished by the animation in the last
								// drag direction. A drag released at 0 leaves the panel marked as
								// shown, one released fully closed marks it hidden.
								if (pop_view_moved_x > 0
										&& pop_view_moved_x < pop_view_width)
								{
									isAnimated = true;
									m_handler.sendEmptyMessage(100);
								}
								else if (pop_view_moved_x <= 0)
								{
									pop_view_is_onShow = true;
								}
								else
								{
									pop_view_is_onShow = false;
								}
								move_model = false;
							}
							which_viw_moved = 0;
							return true;
						}
						which_viw_moved = 0;
						break;

					case MotionEvent.ACTION_MOVE:
						// With two or more fingers down the panel is not moved.
						if (fingers >= 2)
						{
							move_model = false;
							break;
						}
						now_x = event.getX();
						now_y = event.getY();
						// Deltas are measured from the last handled point, so a rightward finger
						// motion gives a negative moved_x, which lowers the offset and opens the
						// panel.
						moved_x = (int) (begin_x - now_x);
						moved_y = (int) (begin_y - now_y);
						// Motion under 10 px on both axes is treated as jitter and neither locks
						// the gesture nor moves the panel.
						if (Math.abs(moved_x) < 10 && Math.abs(moved_y) < 10)
						{
							break;
						}
						// Once locked vertical, the list keeps scrolling unless the panel is
						// shown, in which case the event is swallowed.
						if (which_viw_moved == 2)
						{
							return pop_view_is_onShow;
						}
						if (which_viw_moved == 0)
						{
							// The first real motion decides the lock: mostly vertical goes to the
							// list only when the panel is hidden and idle, otherwise it is
							// swallowed without moving the panel.
							if (Math.abs(moved_x) < Math.abs(moved_y))
							{
								if (!pop_view_is_onShow && !isAnimated)
								{
									which_viw_moved = 2;
									return false;
								}
								else
								{
									return true;
								}
							}
							else
							{
								which_viw_moved = 1;
							}
						}
						// Marks that a drag happened so ACTION_UP knows to finish or settle the
						// panel.
						move_model = true;
						moveEvent(moved_x, moved_y);
						// The start point moves to the current one so the next moveEvent gets only
						// the new delta.
						begin_x = now_x;
						begin_y = now_y;
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						++fingers;
						break;

					case MotionEvent.ACTION_POINTER_UP:
						--fingers;
						break;

					default:
						return false;
				}
				// While the panel is shown or animating every event is consumed, which keeps the
				// list underneath still; a horizontal lock is consumed too.
				if (isAnimated || pop_view_is_onShow)
				{
					return true;
				}
				else if (which_viw_moved == 2)
				{
					return false;
				}
				else if (which_viw_moved == 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		});

		tour_view = (ListView) findViewById(R.id.left_pop_list);
		tour_view.setAdapter(new LocalPathAdapter());
		tour_view.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id)
			{
				// Tags come from LocalPathAdapter: "title" for entry headers, which do nothing,
				// and "tour,path" indices for path rows.
				String tag = (String) v.getTag();
				if (!tag.equals("title"))
				{
					LocalTourAdapter l_tour_views;
					String[] idx = tag.split(",");
					cur_tour = Integer.parseInt(idx[0]);
					cur_path = Integer.parseInt(idx[1]);
					// The new adapter is set before the old one releases its bitmaps, so the list
					// never draws a recycled bitmap.
					l_tour_views = new LocalTourAdapter(cur_tour, cur_path);
					all_view.setAdapter(l_tour_views);
					all_view.invalidate();
					m_tour_views.releaseImageResource();
					m_tour_views = l_tour_views;
					// Closes the panel after a choice.
					move_direction = 0;
					m_handler.sendEmptyMessage(100);
					m_handler.sendEmptyMessageDelayed(103, 500);
				}
			}
		});
	}

	/**
	 * Builds every panel row up front: for each tour entry one header row tagged "title", then one
	 * row per path tagged "i,j". Two entries with 3 and 2 paths give 7 rows: title, 0,0, 0,1, 0,2,
	 * title, 1,0, 1,1.
	 */
	class LocalPathAdapter extends BaseAdapter
	{
		private View[] m_view;

		public LocalPathAdapter()
		{
			int i;
			int j;
			int all_count;
			int now_idx;
			TextView tv;
			TextView tv1;
			TextView tv2;
			LinearLayout tour_item;
			RelativeLayout tour_item_1;
			ImageView tour_image_1;
			ImageView tour_image_11;
			ViewGroup.LayoutParams pp;

			all_count = 0;
			for (i = 0; i < tour_info.length; ++i)
			{
				all_count += tour_info[i].paths.length;
			}
			// One slot per path plus one header slot per entry.
			m_view = new View[all_count + tour_info.length];
			now_idx = 0;
			for (i = 0; i < tour_info.length; ++i)
			{
				m_view[now_idx] = inflater.inflate(R.layout.path_list_item_entry, null);
				tv = (TextView) m_view[now_idx].findViewById(R.id.tour_entry);
				tv.setText(tour_info[i].name);
				m_view[now_idx].setTag("title");

				tour_item = (LinearLayout) m_view[now_idx].findViewById(R.id.tour_item);
				pp = tour_item.getLayoutParams();
				// Row height 40 design units; with height_scale 1.5 this is (int)(60 + 0.5) = 60
				// px, the +0.5 rounding to the nearest pixel.
				pp.height = (int) (height_scale * 40 + 0.5);
				tour_item.setLayoutParams(pp);

				tour_image_1 = (ImageView) m_view[now_idx].findViewById(R.id.tour_image);
				pp = tour_image_1.getLayoutParams();
				pp.height = (int) (height_scale * 20 + 0.5);
				pp.width = (int) (width_scale * 30 + 0.5);
				tour_image_1.setLayoutParams(pp);

				// 18 design units scaled to pixels, then divided by density; on a 480x800 screen
				// with density 1.5 this gives 18.
				tv.setTextSize((float) (height_scale * 18 / density));
				++now_idx;

				for (j = 0; j < tour_info[i].paths.length; ++j)
				{
					m_view[now_idx] = inflater.inflate(R.layout.path_list_item_normal, null);
					tv1 = (TextView) m_view[now_idx].findViewById(R.id.tour_path);
					tv1.setText(tour_info[i].paths[j].name);
					tv1.setTextSize((float) (height_scale * 16 / density));
					// The tag holds the entry and path indices parsed back by the panel's click
					// listener.
					m_view[now_idx].setTag(i + "," + j);

					tv2 = (TextView) m_view[now_idx].findViewById(R.id.tour_path_tip);
					tv2.setTextSize((float) (height_scale * 20 / density));

					tour_item_1 = (RelativeLayout) m_view[now_idx].findViewById(R.id.tour_item);
					pp = tour_item_1.getLayoutParams();
					pp.height = (int) (height_scale * 37 + 0.5);
					tour_item_1.setLayoutParams(pp);

					tour_image_11 = (ImageView) m_view[now_idx].findViewById(R.id.image_flag);
					pp = tour_image_11.getLayoutParams();
					pp.height = (int) (height_scale * 20 + 0.5);
					pp.width = (int) (width_scale * 20 + 0.5);
					tour_image_11.setLayoutParams(pp);
					++now_idx;
				}
			}
		}

		public void releaseImageResource()
		{
		}

		@Override
		public int getCount()
		{
			return m_view.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return m_view[position];
		}
	}

	/**
	 * Prebuilds the rows for one path: row 0 shows the path name, rows 1..n show sights 1..n with
	 * their position numbers, and row n uses the end layout. Each sight image is kept in m_bitmap
	 * so releaseImageResource can free it.
	 */
	class LocalTourAdapter extends BaseAdapter
	{
		private View[] m_view;
		private Bitmap[] m_bitmap;

		public LocalTourAdapter(int entry, int path_idx)
		{
			int i;
			TextView tv;
			ImageView iv;
			TextView tv1;
			TextView tv2;

			ImageView iBackground;
			AbsoluteLayout.LayoutParams p5;
			AbsoluteLayout.LayoutParams p4;
			AbsoluteLayout.LayoutParams p3;
			AbsoluteLayout.LayoutParams p2;
			AbsoluteLayout.LayoutParams p1;
			ViewGroup.LayoutParams pp;
			AbsoluteLayout iFrame;
			ImageView gang;
			ImageView dian;

			// The path must have sight_counts at least 1, because the end row reads
			// sight[sight_counts - 1].
			TourPathInfo tour_path = tour_info[entry].paths[path_idx];

			// n sights take n+1 rows because of the header, but need only n bitmaps.
			m_view = new View[tour_path.sight_counts + 1];
			m_bitmap = new Bitmap[tour_path.sight_counts];

			m_view[0] = inflater.inflate(R.layout.tour_list_item_first, null);
			tv = (TextView) m_view[0].findViewById(R.id.tour_name);
			tv.setText(tour_path.all_name);

			ImageView timeView = (ImageView) m_view[0].findViewById(R.id.image_time);
			p5 = (AbsoluteLayout.LayoutParams) timeView.getLayoutParams();
			// The time image is placed 230 design units from the left; at width_scale 1.5 that is
			// 345 px.
			p5.x = (int) (230 * width_scale + 0.5);
			timeView.setLayoutParams(p5);

			// Rows 1 to n-1 use the normal layout; the last sight gets the end layout after the
			// loop.
			for (i = 1; i < tour_path.sight_counts; ++i)
			{
				m_view[i] = inflater.inflate(R.layout.tour_list_item_normal, null);
				tv1 = (TextView) m_view[i].findViewById(R.id.sight_name);
				tv1.setText(tour_path.sight[i - 1].name);
				iv = (ImageView) m_view[i].findViewById(R.id.image_sight);
				// Row i shows sight i-1 and stores its bitmap at the same index.
				m_bitmap[i - 1] = MyMemManager.readBitMapByLimit(					
						NaviTabActivity.this, tour_path.sight[i - 1].logoimagefile);
				iv.setImageBitmap(m_bitmap[i - 1]);

				iFrame = (AbsoluteLayout) m_view[i].findViewById(R.id.tour_fisrt_frame);
				pp = iFrame.getLayoutParams();
				pp.height = (int) (width_scale * 120 + 0.5);
				iFrame.setLayoutParams(pp);

				p1 = (AbsoluteLayout.LayoutParams) iv.getLayoutParams();
				p1.width = (int) (width_scale * 257 + 0.5);
				p1.height = (int) (width_scale * 120 + 0.5);
				iv.setLayoutParams(p1);

				iBackground = (ImageView) m_view[i].findViewById(R.id.image_background);
				p2 = (AbsoluteLayout.LayoutParams) iBackground.getLayoutParams();
				p2.width = (int) (width_scale * 257 + 0.5);
				p2.height = (int) (width_scale * 120 + 0.5);
				iBackground.setLayoutParams(p2);

				gang = (ImageView) m_view[i].findViewById(R.id.image_gang);
				p3 = (AbsoluteLayout.LayoutParams) gang.getLayoutParams();
				p3.height = (int) (width_scale * 120 + 0.5);
				gang.setLayoutParams(p3);

				dian = (ImageView) m_view[i].findViewById(R.id.image_dian);
				p4 = (AbsoluteLayout.LayoutParams) dian.getLayoutParams();
				p4.y = (int) (width_scale * 51 + 0.5);
				dian.setLayoutParams(p4);

				tv2 = (TextView) m_view[i].findViewById(R.id.text_position);
				tv2.setText(String.valueOf(i));
				p5 = (AbsoluteLayout.LayoutParams) tv2.getLayoutParams();
				p5.y = (int) (width_scale * 48 + 0.5);
				tv2.setLayoutParams(p5);
			}
			m_view[tour_path.sight_counts] = inflater.inflate(
					R.layout.tour_list_item_end, null);
			tv1 = (TextView) m_view[tour_path.sight_counts].findViewById(R.id.sight_name);
			// The last sight fills row n and bitmap n-1, so all n sights are covered once.
			tv1.setText(tour_path.sight[tour_path.sight_counts - 1].name);
			iv = (ImageView) m_view[tour_path.sight_counts].findViewById(R.id.image_sight);
			m_bitmap[tour_path.sight_counts - 1] = MyMemManager.readBitMapByLimit(
					NaviTabActivity.this,
					tour_path.sight[tour_path.sight_counts - 1].logoimagefile);
			iv.setImageBitmap(m_bitmap[tour_path.sight_counts - 1]);

			iFrame = (AbsoluteLayout) m_view[tour_path.sight_counts].findViewById(R.id.tour_fisrt_frame);
			pp = iFrame.getLayoutParams();
			pp.height = (int) (width_scale * 120 + 0.5);
			iFrame.setLayoutParams(pp);
			p1 = (AbsoluteLayout.LayoutParams) iv.getLayoutParams();
			p1.width = (int) (width_scale * 257 + 0.5);
			p1.height = (int) (width_scale * 120 + 0.5);
			iv.setLayoutParams(p1);
			iBackground = (ImageView) m_view[tour_path.sight_counts].findViewById(R.id.image_background);
			p2 = (AbsoluteLayout.LayoutParams) iBackground.getLayoutParams();
			p2.width = (int) (width_scale * 257 + 0.5);
			p2.height = (int) (width_scale * 120 + 0.5);
			iBackground.setLayoutParams(p2);
			gang = (ImageView) m_view[tour_path.sight_counts].findViewById(R.id.image_gang);
			p3 = (AbsoluteLayout.LayoutParams) gang.getLayoutParams();
			// The end row's connector is half the height of the others (60 instead of 120), unlike
			// the normal rows.
			p3.height = (int) (width_scale * 60 + 0.5);
			gang.setLayoutParams(p3);
			dian = (ImageView) m_view[tour_path.sight_counts].findViewById(R.id.image_dian);
			p4 = (AbsoluteLayout.LayoutParams) dian.getLayoutParams();
			p4.y = (int) (width_scale * 51 + 0.5);
			dian.setLayoutParams(p4);
			tv2 = (TextView) m_view[tour_path.sight_counts].findViewById(R.id.text_position);
			tv2.setText(String.valueOf(tour_path.sight_counts));
			p5 = (AbsoluteLayout.LayoutParams) tv2.getLayoutParams();
			p5.y = (int) (width_scale * 48 + 0.5);
			tv2.setLayoutParams(p5);
		}

		/**
		 * Recycles every bitmap this adapter loaded; it must only run after the adapter has been
		 * replaced in the list.
		 */
		public void releaseImageResource()
		{
			int i;
			for (i = 0; i < m_bitmap.length; ++i)
			{
				// Skipping bitmaps that are already recycled lets this run more than once on the
				// same adapter without failing.
				if (!m_bitmap[i].isRecycled())
				{
					m_bitmap[i].recycle();
				}
			}
			System.gc();
		}

		@Override
		public int getCount()
		{
			return m_view.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return m_view[position];
		}
	}

	/**
	 * Applies a route stored elsewhere through VSightDataManager, switching the list to that tour
	 * and path and closing the panel.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		VSightDataManager dataManager = new VSightDataManager(this);
		String v = dataManager.getMenuRouteData();
		// Both null and empty mean no pending route.
		if (v != null && !v.equals(""))
		{
			System.out.println(">>>>>>> NaviTabActivity on recieved msg");
			// Cleared before use so the same route is applied only once, not on every resume.
			dataManager.clearMenuRouteData();
			
			// The stored value needs at least three ';'-separated fields: field 1 is the tour
			// index, field 2 the path index or "t".
			String[] dd = v.split(";");
			cur_tour = Integer.parseInt(dd[1]);
			
			cur_path = choice_path(dd[2]);
			
			System.out.println(">>>>>>> NaviTabActivity on recieved msg ->" + cur_tour + "," +cur_path);
			LocalTourAdapter l_tour_views = new LocalTourAdapter(cur_tour, cur_path);
			all_view.setAdapter(l_tour_views);
			all_view.invalidate();
			// As in the panel click handler, the old bitmaps are released only after the new
			// adapter is in place.
			m_tour_views.releaseImageResource();
			m_tour_views = l_tour_views;
			move_direction = 0;
			m_handler.sendEmptyMessage(100);
		}
	}
	
	/**
	 * Returns a path index: "t" in any case picks one by season from the current month, and any
	 * other text must be an integer or parseInt throws.
	 */
	private int choice_path(String path){
		int mm;
		
		if(path.equalsIgnoreCase("t"))
		{
			// Calendar.MONTH is zero-based, so +1 gives 1-12; July gives 6+1 = 7, which maps to
			// path 1, and January gives 1, which maps to 3.
			mm = Calendar.getInstance().get(Calendar.MONTH);
			mm = mm+1;
			switch(mm)
			{
			case 12:
			case 1:
			case 2:
				mm = 3;
				break;
			case 3:
			case 4:
			case 5:
				mm = 0;
				break;
			case 6:
			case 7:
			case 8:
				mm = 1;
				break;
			case 9:
			case 10:
			case 11:
				mm = 2;
				break;
			default:
				mm = 0;
			}
		}
		else
		{
			mm = Integer.parseInt(path);
		}
		
		return mm;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.activity_topleft_button:
			// Only a hidden, idle panel is opened from this button; closing is done by dragging or
			// by choosing a path.
			if (!pop_view_is_onShow && !isAnimated)
			{
				// Made visible before the animation starts, since a GONE panel would not be drawn
				// while it scrolls.
				if (pop_view.getVisibility() == View.GONE)
				{
					pop_view.setVisibility(View.VISIBLE);
				}
				if (isAnimated)
				{
					if (move_direction == 0)
					{
						move_direction = 1;
					}
					else
					{
						move_direction = 0;
					}
				}
				else
				{
					if (pop_view_is_onShow)
					{
						move_direction = 0;
					}
					else
					{
						move_direction = 1;
					}
					m_handler.sendEmptyMessage(100);
				}
			}

			break;
		case R.id.activity_topright_button:
			// Type 2 plus the current indices tell the map screen which path to show.
			Intent intent = new Intent(this, positionOfMapAcitivty.class);
			Bundle bundle = new Bundle();
			bundle.putInt("Type", 2);
			bundle.putInt("cur_tour", cur_tour);
			bundle.putInt("cur_path", cur_path);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the panel by one drag delta, keeps the offset within 0..pop_view_width and records the
	 * drag direction for a possible finishing animation.
	 */
	private void moveEvent(int moved_x, int moved_y)
	{
		int x;

		// Example with width 384: at 384, dragging 50 px to the right gives moved_x -50, so x is
		// 334 and the direction is 1 (open).
		x = pop_view_moved_x + moved_x;
		x = x < 0 ? 0 : x;
		x = x > pop_view_width ? pop_view_width : x;
		// An unchanged clamped offset, such as dragging further while already at an edge, leaves
		// the direction and visibility alone.
		if (x != pop_view_moved_x)
		{
			if (pop_view.getVisibility() == View.GONE)
			{
				pop_view.setVisibility(View.VISIBLE);
			}
			if (moved_x < 0)
			{
				move_direction = 1;
			}
			else
			{
				move_direction = 0;
			}
			pop_view_moved_x = x;
			pop_view.scrollTo(pop_view_moved_x, 0);
		}
		// A fully closed panel is hidden so it stops taking space and touches.
		if (pop_view_moved_x >= pop_view_width)
		{
			if (pop_view.getVisibility() == View.VISIBLE)
			{
				pop_view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean onkeyflag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// A first back press, or one more than 2000 ms after the last toast, only shows the
			// toast and restarts the window; a second press within 2000 ms leaves through
			// BeaconActionManager.backToHome.
			if ((System.currentTimeMillis() - exitTime) > 2000)  
			{
				Toast.makeText(this.getApplicationContext(), "再按一次退出应用",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis(); 
			}
			else
			{
				BeaconActionManager.backToHome(this);
			}
			// Back is always reported handled so the default finish of this activity does not run.
			onkeyflag = true;
		}
		else
		{
			onkeyflag = super.onKeyDown(keyCode, event);
		}
		return onkeyflag;
	}
}
