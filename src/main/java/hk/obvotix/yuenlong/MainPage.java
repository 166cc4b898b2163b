/*
 * Shows two grids of "hot list" property listings read from a remote XML feed and opens detail or
 * listing screens from them. onViewCreated wires the two buttons and starts InitTask. InitTask
 * downloads and parses the feed on a worker thread into two groups of parallel field arrays, one
 * from item1 elements and one from item2 elements. On the UI thread it then gives each grid a
 * HotListAdapter over one group's building, size, price and thumbnail arrays. A tapped cell's
 * position indexes that group's reference array to open PropDetail, so all arrays of a group must
 * stay aligned by index.
 */
package hk.obvotix.yuenlong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainPage extends Fragment {

	static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;
	

	
	// For Hot List
	String[] dRef;
	/**
	 * One entry per item1 element, all arrays of this group sharing that element's index; the
	 * fields ending in 2 do the same for item2.
	 */
	String[] dDistrict;
	String[] dBuilding;
	String[] dSize;
	String[] dPrice;
	String[] dRent;
	String[] dThumbnail;
	String[] dRef2;
	String[] dDistrict2;
	String[] dBuilding2;
	String[] dSize2;
	String[] dPrice2;
	String[] dRent2;
	String[] dThumbnail2;
	ImageDownloader imageDownloader;
    Activity activity;
    View rootView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across activity recreation keeps the parsed arrays and rootView,
        // and onCreate is not run again for it.
        setRetainInstance(true);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a retained instance the view built earlier is handed back rather than inflated again,
        // so it keeps its adapters and listeners.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.main_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The retained instance outlives a rotation's old activity, so it takes the current one.
        activity = getActivity();
        // Each new view gets a new downloader, which both grid adapters share through this field;
        // it is set before InitTask starts, so it exists when getView runs.
        imageDownloader = new ImageDownloader();
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        ImageView btnListing = (ImageView) rootView.findViewById(R.id.btnlisting);
        btnListing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listingOnClick();
            }
        });

        rootView.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreListOnClick();
            }
        });

        // A fresh fetch runs each time the view is created, and it reassigns every data array.
        new InitTask().execute(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Caches one cell's child views so that getView looks them up only when a cell is inflated.
     */
    private static class ViewHolderHotlist  {
		TextView textViewBldg;
		TextView textViewArea;
		TextView textViewPrice;
		ImageView photoView;		
	}
	
	/**
	 * Reads four parallel arrays by the same position, so they must be at least as long as
	 * bldgName.
	 */
	public class HotListAdapter extends BaseAdapter {
		
	    private Context context;

	    private final String[] bldgName;
	    private final String[] dArea;
	    private final String[] dPrice;
	    private final String[] dPhoto;
	    
	    private LayoutInflater inflater = null;
	    
	    private HotListAdapter(Context context, String[] bldgName, String[] dArea, String[] dPrice, String[] dPhoto) {
	        this.context = context;

	        this.bldgName = bldgName;
	        this.dArea = dArea;
	        this.dPrice = dPrice;
	        this.dPhoto = dPhoto;
	    }
	    
		public int getCount() {
			// InitTask sizes all of a group's arrays from one node count, so the building array's
			// length matches the others.
			return bldgName.length;
		}
		
		public Object getItem(int position) {
			// Can be null when the feed item had no building element or an empty one.
			return bldgName[position];
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        ViewHolderHotlist viewHolder;
	        
	        if (convertView == null) {
	            // inflate the layout
	            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.hotlistitem, null);
	            
	            // set up the ViewHolder
	            viewHolder = new ViewHolderHotlist();
	            viewHolder.textViewBldg = (TextView) convertView.findViewById(R.id.textBuilding);
	            viewHolder.textViewArea = (TextView) convertView.findViewById(R.id.textArea);
	            viewHolder.textViewPrice = (TextView) convertView.findViewById(R.id.textPrice);
	            viewHolder.photoView = (ImageView) convertView.findViewById(R.id.imagePhoto);

	            // store the holder with the view.
	            convertView.setTag(viewHolder);
	        }
	        else{
	            // reuse the holder instead of calling findViewById() again
	            viewHolder = (ViewHolderHotlist) convertView.getTag();
	        }

	        // tag the text views with their position
	        viewHolder.textViewBldg.setTag(position);
	        viewHolder.textViewArea.setTag(position);
	        viewHolder.textViewPrice.setTag(position);
	        
	        // fill in the item for this position
	        viewHolder.textViewBldg.setText(bldgName[position]);
	        viewHolder.textViewArea.setText(dArea[position]);
	        viewHolder.textViewPrice.setText(dPrice[position]);

	        // An empty or missing thumbnail shows the placeholder.
	        if (dPhoto[position] != null && dPhoto[position].length()>0) {
	        	// The URL and the target view go to the shared downloader; a blank string such as
	        	// "" takes the placeholder branch.
	        	imageDownloader.download(dPhoto[position], viewHolder.photoView);
	        }
	        else {
	        	viewHolder.photoView.setImageResource(R.drawable.placeholder);
	        }

	        return convertView;
	    }

	}
	
	/**
	 * doInBackground runs on a worker thread and returns "OK" or "ERROR"; onPostExecute reads that
	 * result on the UI thread after the arrays are written.
	 */
	private class InitTask extends AsyncTask<Context, Integer, String> {
		
		protected String doInBackground(Context... params) {

			try {
				// The path segment comes from the app_agent_dir string resource.
				URL url = new URL("https://app.property.hk/" + getResources().getString(R.string.app_agent_dir) + "/rss/hotlist2.php?os=android");

				// build a document from the URL stream
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(url.openStream()));
				// Merging adjacent text nodes makes getFirstChild return an element's whole text
				// as one node.
				doc.getDocumentElement().normalize();

				// Matches item1 elements anywhere in the feed, in document order, and that order
				// becomes the array index.
				NodeList node1 = doc.getElementsByTagName("item1");
				int node1Length = node1.getLength();

				// Arrays are sized from the item1 count. Fields missing from an item, or empty, stay
				// null at that index.
				dRef = new String[node1Length];
				dDistrict = new String[node1Length];
				dBuilding = new String[node1Length];
				dSize = new String[node1Length];
				dPrice = new String[node1Length];
				dRent = new String[node1Length];
				dThumbnail = new String[node1Length];

				for (int i = 0; i < node1.getLength(); i++) {

					Node item = node1.item(i);
					NodeList itemDetail = item.getChildNodes();
					// Children include whitespace text nodes between elements; they have no child
					// of their own, so the continue below skips them.
					for (int j = 0; j < itemDetail.getLength(); j++) {

						Node elm = itemDetail.item(j);
						String eName = elm.getNodeName();
						// An empty element has no first child and is left out like a missing one.
						if (elm.getFirstChild() == null) continue;

						// Names are matched ignoring case, so a Building or BUILDING element also
						// fills dBuilding; when a field repeats within one item, the last one
						// wins.
						if (eName.equalsIgnoreCase("building")) {
							dBuilding[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("ref")) {
							dRef[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("district")) {
							dDistrict[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("size")) {
							dSize[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("price")) {
							dPrice[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("rent")) {
							dRent[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("thumbnail")) {
							dThumbnail[i] = elm.getFirstChild().getNodeValue().trim();
						}
					}
				}

				// Same parsing as for item1, into the second group's arrays.
				NodeList node2 = doc.getElementsByTagName("item2");
				int node2Length = node2.getLength();

				dRef2 = new String[node2Length];
				dDistrict2 = new String[node2Length];
				dBuilding2 = new String[node2Length];
				dSize2 = new String[node2Length];
				dPrice2 = new String[node2Length];
				dRent2 = new String[node2Length];
				dThumbnail2 = new String[node2Length];

				for (int i = 0; i < node2.getLength(); i++) {
					
					Node item = node2.item(i);
					NodeList itemDetail = item.getChildNodes();
					for (int j = 0; j < itemDetail.getLength(); j++) {
						
						Node elm = itemDetail.item(j);
						String eName = elm.getNodeName();
						if (elm.getFirstChild() == null) continue;
						
						if (eName.equalsIgnoreCase("building")) {
							dBuilding2[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("ref")) {
							dRef2[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("district")) {
							dDistrict2[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("size")) {
							dSize2[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("price")) {
							dPrice2[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("rent")) {
							dRent2[i] = elm.getFirstChild().getNodeValue().trim();
						} else if (eName.equalsIgnoreCase("thumbnail")) {
							dThumbnail2[i] = elm.getFirstChild().getNodeValue().trim();
						}						
					}
				}
			}
			catch (Exception e) {
				// Any failure, from network or parsing, ends here. The grids are then never
				// populated, and the arrays may be partly filled.
				Dialog.connectionFailed(activity);
				System.out.println("XML Pasing Excpetion = " + e);
				return "ERROR";
			}
			return "OK";
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On "ERROR" neither grid gets an adapter.
			if (!result.equals("ERROR")) {
                try {
                    GridView gridView = (GridView) rootView.findViewById(R.id.hotListGridView);
                    // The size array is passed in the adapter's area slot, so a listing's size
                    // appears in textArea.
                    gridView.setAdapter(new HotListAdapter(activity, dBuilding, dSize, dPrice, dThumbnail));
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // A grid position equals the array index, so, for example, the third
                            // cell (position 2) opens dRef[2].
                            openItem(position);
                        }
                    });

                    GridView gridView2 = (GridView) rootView.findViewById(R.id.hotListGridView2);
                    gridView2.setAdapter(new HotListAdapter(activity, dBuilding2, dSize2, dPrice2, dThumbnail2));
                    gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            openItem2(position);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
	}
	
	public void openItem (int location) {
		// A blank or missing reference means there is no detail page, so the tap does nothing.
		if (dRef[location] == null || dRef[location].length()==0)
			return;

		// The detail screen receives the listing reference and an empty cestate extra.
		Intent intent = new Intent(activity, PropDetail.class);
		Bundle extras = new Bundle();
		extras.putString("ref", dRef[location]);
		extras.putString("cestate", "");
		intent.putExtras(extras);
		startActivity(intent);
	}
	
	public void openItem2 (int location) {
		if (dRef2[location] == null || dRef2[location].length()==0)
			return;

		Intent intent = new Intent(activity, PropDetail.class);
		Bundle extras = new Bundle();
		extras.putString("ref", dRef2[location]);
		extras.putString("cestate", "");
		intent.putExtras(extras);
		startActivity(intent);
	}

	public void listingOnClick() {
		// Opens the search screen with no extras.
		Intent intent = new Intent(activity, PropSearcherActivity.class);
		startActivity(intent);
	}

    public void moreListOnClick() {
        // An empty building extra is passed to the listing screen.
        Intent intent = new Intent(activity, PropList.class);
        Bundle extras = new Bundle();
        extras.putString("building", "");
        intent.putExtras(extras);
        startActivity(intent);
    }
}
