package hk.obvotix.yuenlong;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Map of the first page of listings around Yuen Long, one marker per listing that has
 * coordinates. A tap on a marker's info window opens that listing's detail.
 */
public class MapSearchV2 extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
	Activity activity;
	MapView mapView;
	GoogleMap map;
	InitTask initTask;
	/**
	 * Whole dollars with grouping, e.g. 3500 as $3,500; a fraction is rounded off.
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	/**
	 * Parallel lists of the listings that have coordinates; index N belongs to the same listing in
	 * each and is the tag of its marker.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mCestate = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mSnippet = new ArrayList<String>();
	ArrayList<LatLng> mPosition = new ArrayList<LatLng>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity was set in onCreate, which runs before onCreateView.
		mapView = new MapView(activity);
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		return mapView;
	}

	// The map view's lifecycle follows this fragment's, as the Maps v2 MapView requires.
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		// Teardown calls reach the map view before the fragment's own, the reverse of onResume.
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// A new MapView is built with each view, so it is destroyed with the view, not with the
		// fragment.
		mapView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Centres the map on Yuen Long, then starts the download, whose results become markers.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.445, 114.022), 14));
		map.setOnInfoWindowClickListener(this);
		// The download starts only once the map exists, so onPostExecute can add markers to it.
		initTask = new InitTask();
		initTask.execute();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The tag is the marker's index into the m* lists; markers are added only in
		// onPostExecute, each one tagged.
		int i = (Integer) marker.getTag();
		Intent intent = new Intent(activity, PropDetail.class);
		Bundle b = new Bundle();
		b.putString("ref", mRef.get(i));
		b.putString("cestate", mCestate.get(i));
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		if (initTask != null) {
			// A cancelled task does not reach onPostExecute, so no markers or alert follow the
			// fragment's destruction.
			initTask.cancel(true);
		}
		super.onDestroy();
	}

	protected class InitTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return downloadXML();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// After a failure, entries parsed before the error stay in the lists but get no
			// markers.
			if (!result) {
				Dialog.connectionFailed(activity);
				return;
			}
			for (int i = 0; i < mRef.size(); i++) {
				Marker marker = map.addMarker(new MarkerOptions().position(mPosition.get(i)).title(mAddress.get(i)).snippet(mSnippet.get(i)));
				marker.setTag(i);
			}
		}
	}

	/**
	 * Downloads one unfiltered page of 20 results into the m* lists, skipping results without a
	 * latitude or longitude, and returns false on any network or parse error.
	 */
	public boolean downloadXML() {
		try {
			// start=0 and count=20 ask for the first page only; no search filter is sent.
			URL u = new URL("https://app.listing-host.example/agent/rss/property_search.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&start=0&count=20");

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the downloaded feed
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// The platform parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(u.openStream()));
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("result");

			for (int i = 0; i < nodeList.getLength(); i++) {
				NodeList tags = nodeList.item(i).getChildNodes();
				// Absent price, rent, greenform and coordinates stay null, which the checks below
				// test; the others default to empty.
				String ref = "", address = "", price = null, rent = null, cestate = "", greenform = null, lat = null, lng = null;

				for (int j = 0; j < tags.getLength(); j++) {
					Node node = tags.item(j);
					String name = node.getNodeName();
					String value = node.getTextContent().trim();

					// Empty tags, and the whitespace between tags, count as missing.
					if (value.length() == 0) {
						continue;
					} else if (name.equalsIgnoreCase("ref")) {
						ref = value;
					} else if (name.equalsIgnoreCase("address")) {
						address = value;
					} else if (name.equalsIgnoreCase("price")) {
						price = value;
					} else if (name.equalsIgnoreCase("rent")) {
						rent = value;
					} else if (name.equalsIgnoreCase("cestate")) {
						cestate = value;
					} else if (name.equalsIgnoreCase("greenform")) {
						greenform = value;
					} else if (name.equalsIgnoreCase("latitude")) {
						lat = value;
					} else if (name.equalsIgnoreCase("longitude")) {
						lng = value;
					}
				}

				if (lat == null || lng == null) {
					continue;
				}
				// A coordinate that is not a number throws here, and the whole download then
				// counts as failed.
				LatLng position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
				// PropList's wording; prices are in units of ten thousand, so "350" reads "$350萬".
				String snippet;
				if (price != null) {
					// A greenform tag of any value only swaps the label; the amount is formatted
					// the same way.
					snippet = (greenform != null ? "綠表 : " : "售價 : ") + amountFormat.format(Double.parseDouble(price)) + "萬";
				} else {
					// Rent is in whole dollars with no 萬; with neither price nor rent the line
					// reads "租金 : --".
					snippet = "租金 : " + (rent != null ? amountFormat.format(Double.parseDouble(rent)) : "--");
				}
				mRef.add(ref);
				mCestate.add(cestate);
				mAddress.add(address);
				mPosition.add(position);
				mSnippet.add(snippet);
			}

			return true;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}

		return false;
	}
}
