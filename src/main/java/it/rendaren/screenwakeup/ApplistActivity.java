/*
 * Shows every installed application as a checkable row and saves the checked package names to the
 * preference "checked" as a string separated by ";". onCreate makes an empty list and an adapter
 * that shares it. loadListView fills and sorts that list on a background thread, then attaches the
 * adapter and the click handler on the UI thread. Clicks flip the checked flag on the shared
 * items, and onDestroy writes the checked names back, but only once the list has loaded.
 */
package it.rendaren.screenwakeup;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplistActivity extends ListActivity {
	/**
	 * The activity, the background task and the adapter all use this one list; it is filled only
	 * in doInBackground, before the adapter is attached to any view.
	 */
	private ArrayList<AppInfo> appList;
	private MultiChoiceAdapter multiChoiceAdapter;
	/**
	 * Stays null until onPostExecute runs, so onDestroy uses it to tell whether loading finished.
	 */
	private ListView lv;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applist);
        
        appList = new ArrayList<AppInfo>();
        multiChoiceAdapter = new MultiChoiceAdapter(this, appList);
        
        loadListView();
        
       
    }
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around the background scan, so the
	 * progress view is shown and hidden from the right thread.
	 */
	void loadListView(){
		new AsyncTask<Void, Void, Void>() {
			LinearLayout progress;
			
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				progress = (LinearLayout) findViewById(R.id.progress);
				// The layout may have no view with this id, so every use of it checks for null.
				if(progress!=null){
					progress.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// The stored value has the form onDestroy writes, such as "com.x;com.y;", with a
				// ";" after each name; it is empty when nothing was saved.
				String checkedPackages = ScreenWakeUpService.prefs.getString("checked", "");
				PackageManager pm = getPackageManager();
		   		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		   		
	            for (ApplicationInfo packageInfo : packages) {	          
	            	AppInfo item = new AppInfo();
	            	
	            	item.setAppName(packageInfo.loadLabel(pm).toString());
	            	item.setPackage(packageInfo.packageName);
	            	item.setIcon(packageInfo.loadIcon(pm));
	            	// Matching takes the ";" on both sides, so "a.b" does not match the entry "c.a.b;".
	            	item.setChecked((";"+checkedPackages).contains(";"+packageInfo.packageName+";"));
	            	
	            	appList.add(item);
	            }
	            
	          //sort in alphabetical order
	            Collections.sort(appList, new Comparator<AppInfo>() {
	                public int compare(AppInfo app1, AppInfo app2) {
	                	return (app1.getAppName().compareToIgnoreCase(app2.getAppName()));
	                }
	             });
	            
				return null;
				
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(progress!=null){
					progress.setVisibility(View.GONE);
				}
				
				lv = getListView();
		        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		        lv.setAdapter(multiChoiceAdapter);
		        // The checkbox of each row is drawn from AppInfo, not from the ListView's own
		        // choice state, so a click must change the model and then redraw.
		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	            	@Override 
	            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 		
	            		appList.get(position).setChecked(!appList.get(position).getChecked());	           			
	            		// Redraws the visible rows so each checkbox is bound again from the
	            		// changed item.
	            		lv.invalidateViews();
	            	}
	            });
			}
		}.execute();
	}
	   
	public class MultiChoiceAdapter  extends BaseAdapter {
	    private LayoutInflater mInflater;
	    /**
	     * Holds the same list object as the activity, so getCount and getView see every item added
	     * to it.
	     */
	    private ArrayList<AppInfo> appList;
	    
	    public MultiChoiceAdapter(Context context, ArrayList<AppInfo> results) {
			appList = results;
	        mInflater = LayoutInflater.from(context);
	    }
	
	    @Override
	    public int getCount() {
	    	return appList.size();
	    }
	
	    @Override
	    public Object getItem(int position) {
	    	return appList.get(position);
	    }
	
	    @Override
	    public long getItemId(int position) {
	    	return position;
	    }
		
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        
	    	ViewHolder holder;
	        // Rows are reused when they scroll: a new row gets its child views looked up once and
	        // stored in a ViewHolder tag, and a reused row reads them back from the tag.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.listrow, null);
	            holder = new ViewHolder();
	            holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
	            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
	            holder.packageName = (TextView) convertView.findViewById(R.id.package_name);
	            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
	            holder.row = (RelativeLayout) convertView.findViewById(R.id.listrow);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        holder.icon.setImageDrawable(appList.get(position).getIcon());
	        holder.appName.setText(appList.get(position).getAppName());
		    holder.packageName.setText(appList.get(position).getPackage());
		    // Set on every bind, because a reused row still shows the checkbox state of the item
		    // it showed before.
		    holder.checkBox.setChecked(appList.get(position).getChecked());
	        		    
	        return convertView;
	    }
	
	    class ViewHolder {
	    	ImageView icon;
	        TextView appName;
	        TextView packageName;
	        CheckBox checkBox;
	        RelativeLayout row;
	    }
	}
	
	/**
	 * Holds one row's data; the name and package start as "" and the icon starts as null.
	 */
	public class AppInfo {
	    private String app_name = "";
	    private String package_name = "";
	    private Drawable icon;
	    private boolean checked;

	    public void setAppName(String app_name) {
	           this.app_name = app_name;
	    }

	    public String getAppName() {
	    	   return app_name;
	    }
	    
	    public void setPackage(String package_name) {
	           this.package_name = package_name;
	    }

	    public String getPackage() {
	    	   return package_name;
	    }
	       
	    public void setIcon(Drawable icon) {
	           this.icon  = icon;
	    }

	    public Drawable getIcon() {
	    	   return icon;
	    }
	    
	    public void setChecked(boolean checked) {
	           this.checked  = checked;
	    }

	    public boolean getChecked() {
	    	   return checked;
	    }
	}
	
	@Override
	public void onDestroy(){
		// Before the list has loaded nothing is saved, so the stored selection stays as it was.
		if(lv==null){
			super.onDestroy();
			return;
		}
		// Uses the sorted list order with a ";" after each name; for example, checked "a.b" and
		// "c.d" give "a.b;c.d;", and no checked items give "".
		StringBuilder sb=new StringBuilder();
		for(AppInfo a : appList){
			if(a.checked){
				sb.append(a.package_name);
				sb.append(";");
			}
		}
		
		SharedPreferences.Editor editor = ScreenWakeUpService.prefs.edit();
		
		editor.putString("checked", sb.toString());
		// commit writes the preferences before returning, so the selection is saved before the
		// activity goes away.
		editor.commit();
		super.onDestroy();
	}
}
