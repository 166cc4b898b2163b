/*
 * Lists up to ten saved building names from the default shared preferences and opens PropList for
 * the one tapped. onChangeLocale sets the layout and starts InitTask, which reads the preference
 * keys into dName off the UI thread. Its onPostExecute copies them into mName through appendRecord
 * and attaches a ListAdapter over their index positions. lastCount carries how many records are
 * waiting between the task, appendRecord and the adapter.
 */
package hk.obvotix.yuenlong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class PropHis extends ABActivity {
	private Activity activity;
	ListView listview;
	ArrayList<String> mName=new ArrayList<String>();
	private LayoutInflater inflater;
	private InitTask initTask;
	/**
	 * Keys are this prefix plus an index, prophis_record0 through prophis_record9 for recordCount
	 * 10.
	 */
	final String propHisPrefix="prophis_record";
	final int recordCount=10;
	private String[] dName;
	int lastCount=0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	}
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
		setTitle(Language.MyLocalizedString(this, R.string.View_Records));
	    setContentView(R.layout.prophis);

	    listview=(ListView)findViewById(R.id.listView);
    
	    activity=this;
		initTask=new InitTask();
		initTask.execute(this);
	}

	
	@Override
	public void onDestroy(){
		if (listview!=null){
			listview.setAdapter(null);
		}
		super.onDestroy();
	}
	
	
	public static class ViewHolder {
        public TableRow tablerowItem;
        public TextView textName;
    }


	class ListAdapter extends EndlessAdapter {
		  ListAdapter(ArrayList<Integer> list) {
			  super(new ArrayAdapter<Integer>(PropHis.this, R.layout.prophisitem, R.id.textName, list));
		  }
		  protected View getPendingView(ViewGroup parent) {
			  return getLayoutInflater().inflate(R.layout.prophisitem, parent,false);
		  }
		  public View getView(int position, View convertView, ViewGroup parent) {
			  // Positions inside the wrapped list bind the name at the same index of mName,
			  // reusing a tagged ViewHolder when a recycled view is given; later positions go to
			  // the EndlessAdapter base.
			  if (position < getWrappedAdapter().getCount()) {
		  
				ViewHolder holder;
				View v=convertView;
				if (convertView==null){
		            v = inflater.inflate(R.layout.prophisitem,parent, false);
		       		holder=new ViewHolder();
		       		holder.textName=(TextView) v.findViewById(R.id.textName);
		       		v.setTag(holder);
				}else{
					holder=(ViewHolder)v.getTag();
				}
				holder.textName.setText(mName.get(position));
				return(v);
			  }
			  return(super.getView(position, convertView, parent));
		  }

		  /**
		   * Resets lastCount and returns false, so appendCachedData finds nothing to add and no
		   * records beyond the first batch appear.
		   */
		  protected boolean cacheInBackground() {
			  lastCount=0;
			return(false);
		  }
		  
		  protected void appendCachedData() {
		      if (lastCount>0) {
		        @SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a=(ArrayAdapter<Integer>)getWrappedAdapter();
				appendRecord();
				int p=a.getCount();
				for(int i=0;i<lastCount;i++){
			          a.add(p+i);
			        }

		      }
		  }

	}


	protected class InitTask extends AsyncTask<Context, Integer, String>{

	    @Override
	    protected String doInBackground(Context... parms) {
	    	
	    	// inflater is set here, before onPostExecute attaches the adapter whose getView uses
	    	// it.
	    	inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dName=new String[recordCount];
			
			SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(activity);
			
			for (int i = 0; i < recordCount; i++) {
				// A missing key yields an empty string, so dName always holds ten entries.
				dName[i]=prefs.getString(propHisPrefix+i, "");
		    }
			lastCount=recordCount;
	    	return("COMPLETE");
	    }
	    
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }
	
	    // can use UI thread here
	   @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	
	   @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	      
	       
	       findViewById(R.id.layoutLoading).setVisibility(View.GONE);
	       listview.setVisibility(View.VISIBLE);  
			
	      ArrayList<Integer> a=new ArrayList<Integer>();
		    // Adds indices 0 to 9, one per record; list items are positions into mName, not the
		    // names themselves.
		    if (lastCount>0){
		    	appendRecord();
		    	for(int i=0;i<lastCount;i++){
		        	a.add(i);
		    	}
		    }
		    
			ListAdapter adapter=new ListAdapter(a);
			
			listview.setAdapter(adapter);
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long id) {
					// Rows whose name is empty, from unset keys, do nothing on tap.
					if (pos<mName.size()){
						String v=mName.get(pos);
						if (v.length()>0){
							Intent iMsg = new Intent(PropHis.this, PropList.class);
		        			Bundle bAdd = new Bundle();
		        			bAdd.putString("building", v);
		        			iMsg.putExtras(bAdd);
		        			startActivity(iMsg);
						}
					}
				}
			});
	        
	    }

	  }
	/**
	 * Copies the first lastCount names into mName and clears dName, so it may run only once per
	 * loaded batch.
	 */
	public void appendRecord(){
		int i;
		for(i=0;i<lastCount;i++){
			mName.add(dName[i]);
		}
		dName=null;
	}
	
	
}
