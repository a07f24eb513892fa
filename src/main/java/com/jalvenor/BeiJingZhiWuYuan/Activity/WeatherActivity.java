/*
 * Runs one background task per creation. The task fetches the service's reply as JSON and checks
 * retCode. It turns each entry of "days" into a Weather, matches the entry's weather text against
 * the asset mapping to pick a picture, and adds the "current" values to the first entry.
 * onPostExecute then fills today's block and up to three forecast rows on the main thread, or
 * shows a toast when the list is null or empty. The activity itself is the back button's click
 * listener.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenor.BeiJingZhiWuYuan.Model.ServerLetManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.Weather;
import com.jalvenor.BeiJingZhiWuYuan.Model.WeatherMapData;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Today's conditions and the next three days' forecast for the garden, asked of the service off
 * the main thread. Each day's picture is the one weatherMapping.xml gives for its weather.
 */
public class WeatherActivity extends Activity implements View.OnClickListener
{
    /**
     * Row r holds the view ids for the forecast day at result index r + 1, in this order: date
     * line, weather text, picture, temperature and wind line.
     */
    private static final int[][] FORECAST_VIEWS = {
            {R.id.wea_data_211, R.id.wea_data_212, R.id.wea_image211, R.id.wea_data_213},
            {R.id.wea_data_221, R.id.wea_data_222, R.id.wea_image221, R.id.wea_data_223},
            {R.id.wea_data_231, R.id.wea_data_232, R.id.wea_image231, R.id.wea_data_233}};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_weather);

        TextView activity_title = (TextView) findViewById(R.id.activity_title);
        activity_title.setText("天气");

        ImageView left_button = (ImageView) findViewById(R.id.activity_topleft_button);
        left_button.setImageResource(R.drawable.back);
        left_button.setVisibility(View.VISIBLE);
        left_button.setOnClickListener(this);

        new WeatherTask().execute();
    }

    @Override
    public void onClick(View v)
    {
        // Only the back button is registered with this listener, so any click finishes the screen.
        finish();
    }

    /**
     * Returns today first, then the following days; null when the reply's retCode is not "1" or
     * the reply can't be read.
     */
    class WeatherTask extends AsyncTask<String, Void, List<Weather>> {

        @Override
        protected List<Weather> doInBackground(String... params) {
            try {
                // A reply that isn't a JSON object fails the cast and ends in the catch below, so
                // the task returns null.
                JSONObject reply = (JSONObject) new JSONTokener(ServerLetManager.getWeather("北京植物园")).nextValue();
                if (!"1".equals(reply.getString("retCode")))
                    return null;
                // The mapping is read on this background thread on every request, and only after
                // the retCode check passes.
                List<WeatherMapData> mapping = VSightDataManager.loadWeatherMappingData(WeatherActivity.this);
                JSONObject current = reply.getJSONObject("current");
                JSONArray days = reply.getJSONArray("days");
                List<Weather> weathers = new ArrayList<Weather>();
                for (int i = 0; i < days.length(); i++) {
                    JSONObject day = days.getJSONObject(i);
                    Weather weather = new Weather();
                    weather.setsDay(day.getString("day"));
                    weather.setsWeek(day.getString("week"));
                    weather.setsWeather(day.getString("weather"));
                    weather.setsTemp(day.getString("temp"));
                    weather.setsWind(day.getString("wind"));
                    // Names must match exactly. With several matches the last one wins; with none,
                    // setsImgs is never called for that day.
                    for (WeatherMapData data : mapping) {
                        if (data.getName().equals(weather.getsWeather()))
                            weather.setsImgs(data.getPhoto());
                    }
                    // Only the first entry gets the current temperature, humidity and advice, so
                    // the reply's days must start with today.
                    if (i == 0) {
                        weather.setsCurTemp(current.getString("temp"));
                        weather.setsCurHumidity(current.getString("humidity"));
                        weather.setsCurAdvice(current.getString("advice"));
                    }
                    weathers.add(weather);
                }
                return weathers;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Weather> result) {
            super.onPostExecute(result);
            if (result == null || result.isEmpty()) {
                Toast.makeText(WeatherActivity.this, "天气信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            Weather today = result.get(0);
            showImage(R.id.wea_image1, today);
            setText(R.id.wea_data, today.getsDay() + " " + today.getsWeek());
            setText(R.id.wea_wendu, today.getsCurTemp());
            setText(R.id.wea_data_1, today.getsWeather() + " " + today.getsTemp());
            setText(R.id.wea_data_2, today.getsWind() + " 湿度" + today.getsCurHumidity());
            setText(R.id.wea_data_3, today.getsCurAdvice());
            // Both bounds apply. With 5 entries only indices 1 to 3 are shown; with 2 entries only
            // the first row is filled and the other rows keep their layout text.
            for (int i = 1; i < result.size() && i <= FORECAST_VIEWS.length; i++) {
                Weather day = result.get(i);
                int[] views = FORECAST_VIEWS[i - 1];
                setText(views[0], day.getsDay() + " " + day.getsWeek());
                setText(views[1], day.getsWeather());
                showImage(views[2], day);
                setText(views[3], day.getsTemp() + " " + day.getsWind());
            }
        }
    }

    private void setText(int id, String text)
    {
        ((TextView) findViewById(id)).setText(text);
    }

    private void showImage(int id, Weather weather)
    {
        // A day without a picture path leaves its image view unchanged.
        if (weather.getsImgs() == null)
            return;
        try {
            // The path is an asset path taken from the mapping; a missing asset only prints the
            // stack trace.
            InputStream in = getAssets().open(weather.getsImgs());
            ((ImageView) findViewById(id)).setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
