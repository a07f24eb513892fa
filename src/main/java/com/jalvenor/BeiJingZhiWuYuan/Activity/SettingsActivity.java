/*
 * Settings screen that shows the size of the temporary-file cache, clears that cache, and binds or
 * unbinds a phone number kept by VSightDataManager. Cache sizing and clearing run in AsyncTasks,
 * so the TempFileManager work happens off the UI thread. Each task's onPostExecute then updates
 * the cacheSize label. The phone number is edited in a dialog that showPhoneBindDialog builds on
 * demand. Its bind button validates input with checkPhoneNumber before storing it and updating the
 * bindPhone label, and onClick dispatches the three clickable areas by view id.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenor.BeiJingZhiWuYuan.Model.TempFileManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

public class SettingsActivity extends Activity implements View.OnClickListener
{
    /**
     * One instance for the activity's lifetime, shared by both background tasks.
     */
    private TempFileManager m_tfm;
    private TextView cacheSize;
    private TextView bindPhone;
    /**
     * Rebuilt on every showPhoneBindDialog call. The button handlers look views up through this
     * field rather than capturing locals.
     */
    private Dialog bindDialog;
    
    private VSightDataManager m_vdm;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);          // 设置无title 

        setContentView(R.layout.activity_settings);
        
        m_tfm = new TempFileManager();
        m_vdm = new VSightDataManager(this);
        
        TextView activity_title = (TextView) findViewById(R.id.activity_title);
        activity_title.setText("设置");
        
        ImageView left_button = (ImageView) findViewById(R.id.activity_topleft_button);
        left_button.setImageResource(R.drawable.back);
        left_button.setVisibility(View.VISIBLE);
        left_button.setOnClickListener(this);
        
        LinearLayout setPhone = (LinearLayout)findViewById(R.id.command_set_phone);
        setPhone.setOnClickListener(this);
        
        LinearLayout clearStorage = (LinearLayout)findViewById(R.id.command_clear_storage);
        clearStorage.setOnClickListener(this);

        cacheSize = (TextView)findViewById(R.id.storage_size);
        // The size is read in the background. Until onPostExecute runs, the label keeps its layout
        // text.
        ChcheSizeTask sizeTask = new ChcheSizeTask();
        sizeTask.execute();
        
        bindPhone = (TextView)findViewById(R.id.bind_phone);
        // A null or empty stored number counts as unbound.
        String phone = m_vdm.getPhone();
        if(phone!= null && !phone.equals("")){
            bindPhone.setText("("+phone+")");
        }else{
            bindPhone.setText("(未绑定)");
        }
    }


    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.command_set_phone:
                showPhoneBindDialog();
                break;
            case R.id.command_clear_storage:
                // A new task is created on each click, because an AsyncTask instance can only be
                // executed once.
                DeleteTask deleteTask = new DeleteTask();
                deleteTask.execute();
                break;
            case R.id.activity_topleft_button:
                finish();
                break;
            default:
            	break;
        }
        
    }

    
    /**
     * Returns the byte count as a string, or null when it is zero, so onPostExecute only formats
     * non-zero sizes.
     */
    class ChcheSizeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            long size = m_tfm.getTempFilePathSize();
            if(size != 0){
                return String.valueOf(size);
            }else{
                return null;
            }
            
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result != null){
                // The string is parsed back to a long here. A positive value, for example "2048",
                // is passed through FormetFileSize and shown in parentheses; anything else shows
                // the empty label.
                if(Long.parseLong(result) > 0){
                     cacheSize.setText("("+m_tfm.FormetFileSize(Long.parseLong(result))+")");
                }else{
                     cacheSize.setText("(空)");
                }
            }else{
                cacheSize.setText("(空)");
            }
            
        }
    }
    
    class DeleteTask extends AsyncTask<String, Void, String> {
        /**
         * Created in onPreExecute on the UI thread and cancelled in onPostExecute, so the dialog
         * spans the whole clear operation.
         */
        ProgressDialog pd;
        @Override
        protected String doInBackground(String... params) {
            m_tfm.clearTempFiles();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(SettingsActivity.this, "", "正在清空缓存");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.cancel();
            // Sets the label to the empty text directly rather than re-running ChcheSizeTask.
            cacheSize.setText("(空)");
            Toast.makeText(SettingsActivity.this, "已经清空缓存", Toast.LENGTH_SHORT).show();
        }
    }
    
    // An empty number is accepted (unbinds); otherwise 11 digits starting with 13/14/15/17/18
    private boolean checkPhoneNumber(String cellPhone)
    {
        // A null input falls through to the final else and returns false. An 11-character input
        // must pass the digit loop first, then the prefix check. For example, "13912345678"
        // passes, "12912345678" fails on its second digit, and "1391234567x" returns false inside
        // the loop.
        boolean result = true;
        if(cellPhone != null && cellPhone.equals("")){
            result = true;
        }else if(cellPhone != null && cellPhone.length()== 11)
    	{
    		for(int i=0; i<cellPhone.length(); i++)
    		{
    			if (!(cellPhone.charAt(i) >= '0' && cellPhone.charAt(i) <= '9'))
    			{
    				return false;
    			}
    		}

    		if (cellPhone.charAt(0) == '1'&& 
	            (cellPhone.charAt(1) == '3' ||
			     cellPhone.charAt(1)=='4' ||
			     cellPhone.charAt(1)=='5' || 
			     cellPhone.charAt(1)=='8' ||
			     cellPhone.charAt(1)=='7'))
            {
    		    result = true;
    		}
    		else
    		{
    			result = false;
    		}
    	}
        else
        {
            result = false;
        }
    	return result;
    }

    
    /**
     * Each call creates a new dialog, and the bind and cancel handlers are attached after show().
     */
    public void showPhoneBindDialog(){
        bindDialog = new Dialog(this);
        bindDialog.setContentView(R.layout.view_bind_phone_dialog);
        bindDialog.setTitle("绑定手机号码");
        // Touching outside does not close the dialog, so it closes only through its buttons or the
        // back key.
        bindDialog.setCanceledOnTouchOutside(false);
        TextView phoneNumber = (TextView)bindDialog.findViewById(R.id.bind_phone_number);
        // Prefills the field with the stored number, so confirming without edits stores the same
        // number again.
        phoneNumber.setText(m_vdm.getPhone());
        bindDialog.show();
        
        Button bind = (Button)bindDialog.findViewById(R.id.command_bind);
        bind.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
          
                TextView phone = (TextView)bindDialog.findViewById(R.id.bind_phone_number);
                String phoneNum = phone.getText().toString();
                // On invalid input, the error text replaces the field's contents and the dialog
                // stays open. That text would itself fail validation if submitted.
                if(! checkPhoneNumber(phoneNum)){
                    ((TextView)bindDialog.findViewById(R.id.bind_phone_number)).setText("号码有误");
                }else{
                    if(phoneNum != null && !phoneNum.equals("")){
                        bindPhone.setText("("+phoneNum+")");
                        m_vdm.setPhone(phoneNum);
                    }else{
                        bindPhone.setText("(未绑定)");
                        // Empty input unbinds by storing an empty string, which onCreate later
                        // reads as unbound.
                        m_vdm.setPhone("");
                    }
                    bindDialog.dismiss();
                }
            }
        });
        
        Button cancel = (Button)bindDialog.findViewById(R.id.command_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                bindDialog.dismiss();
            }
        });
        
    }
}
