/*
 * Shows a paged list of property search results fetched as XML, filtered by criteria taken from
 * the launching intent's extras. onCreate reads the criteria and starts InitTask, which builds the
 * query string, downloads the first page of up to 20 records and, in onPostExecute, formats it and
 * installs a ListAdapter. That adapter then loads further pages through cacheInBackground and
 * appendCachedData as the list scrolls. Each page is parsed by downloadXML into the d-prefixed
 * arrays, which appendRecord turns into the m-prefixed display lists and then drops. Changing the
 * segment selection clears everything and starts a fresh task.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PropList extends ABActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Search criteria from the intent extras; -1 means the criterion was absent, and
	 * createQueryString then adds nothing for it.
	 */
	int searchInfoDistrict, searchInfoLstype, searchInfoLevel, searchInfoUsage, searchInfoArea, searchInfoSaleable,
			searchInfoPrice, searchInfoRent;
	String searchInfoBuilding;
	SegmentedRadioGroup segmentLstype;
	private InitTask initTask;
	/**
	 * Buffers for the page just downloaded, one slot per result element; downloadXML fills them
	 * and appendRecord reads them and sets them back to null.
	 */
	private String[] dRef, dThumbnail, dAddress, dGross, dSaleable, dPrice, dFloor, dRent, dUpdate, dStockno, dCestate,
			dGreenform, dHosprice;
	ListView proplistview;
	String[] sortItems;
	/**
	 * Display strings collected across every page loaded so far, each list holding one entry per
	 * record, so one index gives one record in all of them.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mThumbnail = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mSaleable = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mRent = new ArrayList<String>();
	ArrayList<String> mUpdate = new ArrayList<String>();
	ArrayList<String> mStockno = new ArrayList<String>();
	ArrayList<String> mCestate = new ArrayList<String>();
	ArrayList<String> mShowarea = new ArrayList<String>();
	ArrayList<String> mGreenform = new ArrayList<String>();
	ArrayList<String> mHosprice = new ArrayList<String>();

	/**
	 * Offset of the next page to request; appendRecord advances it by lastCount and reloadActivity
	 * resets it to 0.
	 */
	int recordStart = 0;
	/**
	 * Page size; a page shorter than this is taken as the last one when deciding whether to show
	 * the loading row.
	 */
	final int recordCount = 20;
	/**
	 * Number of records in the latest page; stays 0 when a download fails.
	 */
	int lastCount = 0;
	private LayoutInflater inflater = null;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private Activity activity;
	/**
	 * Formats a parsed amount with grouping and no decimals, e.g. 1234567.0 becomes "$1,234,567".
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	/**
	 * Stays false until onCreate has set the initial segment, so the checks made there do not
	 * trigger a reload.
	 */
	private boolean isReload = false;
	private int isGfChecked;
	private String queryString;
	View viewLoading, viewNoRecord;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.proplist);
		setTitle(Language.MyLocalizedString(this, R.string.Search_Results));
		proplistview = (ListView) findViewById( R.id.listView);

		viewLoading = findViewById(R.id.layoutLoading);
		viewNoRecord = findViewById(R.id.layoutNoRecord);

		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			searchInfoDistrict = bundle.getInt("district", -1);
			searchInfoLstype = bundle.getInt("lstype", -1);
			searchInfoLevel = bundle.getInt("level", -1);
			searchInfoUsage = bundle.getInt("usage", -1);
			searchInfoBuilding = bundle.getString("building", "");
			searchInfoArea = bundle.getInt("area", -1);
			searchInfoSaleable = bundle.getInt("saleable", -1);

			
			searchInfoPrice = bundle.getInt("price", -1);
			searchInfoRent = bundle.getInt("rent", -1);
		
		}
		if (searchInfoBuilding == null) {
			searchInfoBuilding = "";
		}
		segmentLstype = (SegmentedRadioGroup) findViewById(R.id.segmentLstype);
		segmentLstype.setOnCheckedChangeListener(this);
		// The listener is already registered, but isReload is still false here, so these calls
		// only set the visible selection; the first load comes from the task started below.
		if (searchInfoLstype == 0) {
			segmentLstype.check(R.id.btnAll);
		} else if (searchInfoLstype == 1) {
			segmentLstype.check(R.id.btnS);
		} else if (searchInfoLstype == 2) {
			segmentLstype.check(R.id.btnL);
		}

		this.sortItems = getResources().getStringArray(R.array.listing_sort_list);
	
		isReload = true;

		activity = this;
		initTask = new InitTask();
		// The background task builds the query and fetches the first page off the main thread.
		initTask.execute(this);

	}

	/**
	 * Resets the screen to its loading state and reloads from the first page with the current
	 * criteria.
	 */
	private void reloadActivity() {
		viewLoading.setVisibility(View.VISIBLE);
		viewNoRecord.setVisibility(View.GONE);
		findViewById(R.id.layoutList).setVisibility(View.GONE);
		// All display lists are cleared together so they stay index-aligned with the new results.
		mRef.clear();
		mThumbnail.clear();
		mAddress.clear();
		mGross.clear();
		mSaleable.clear();
		mPrice.clear();
		mFloor.clear();
		mRent.clear();
		mUpdate.clear();
		mStockno.clear();
		mCestate.clear();
		mShowarea.clear();
		mGreenform.clear();
		mHosprice.clear();
		this.recordStart = 0;

		// An AsyncTask instance can be executed only once, so the running one is cancelled and a
		// new one is started.
		initTask.cancel(true);
		initTask = new InitTask();
		initTask.execute(this);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (group == this.segmentLstype) {
			// Ignores changes made while onCreate sets the initial segment.
			if (!this.isReload) {
				return;
			}
			// A checked id other than the three buttons leaves the type at 0, which adds no type
			// filter to the query.
			Integer listTypeInt = 0;
			if (checkedId == R.id.btnAll) {
				listTypeInt = 0;
			} else if (checkedId == R.id.btnS) {
				listTypeInt = 1;
			} else if (checkedId == R.id.btnL) {
				listTypeInt = 2;
			}
			this.searchInfoLstype = listTypeInt;
			reloadActivity();
		}
	}

	/**
	 * Rebuilds queryString from the current criteria as a run of "&name=value" pairs that is
	 * appended to the request URL; values outside each switch's cases add nothing. For example
	 * district 0, type 2 and rent 3 give "&district=ALL&rent1=1&rent1=10000&rent2=15000".
	 */
	public void createQueryString() {
		this.queryString = "";

		
		switch (this.searchInfoDistrict) {
		case -1:
			break;
		case 0:
			this.queryString += "&district=ALL";
			break;
		case 1:
			this.queryString += "&district=NYL";
			break;
		case 2:
			this.queryString += "&district=NTM";
			break;
		}
		
		// Type 1 asks for a minimum price and type 2 for a minimum rent; 0 adds no filter.
		switch (this.searchInfoLstype) {
		case 1:
			this.queryString += "&price1=0.001";
			break;
		case 2:
			this.queryString += "&rent1=1";
			break;
		}

		switch (this.searchInfoUsage) {
		case 1:
			this.queryString += "&usage=V";
			break;
		case 2:
			this.queryString += "&usage=M";
			break;
		case 3:
			this.queryString += "&webselect=A";
			break;
		case 4:
			this.queryString += "&webselect=B";
			break;
		case 5:
			this.queryString += "&webselect=C";
			break;
		}

		// Only positive levels are sent.
		if (this.searchInfoLevel > 0) {
			this.queryString += "&level=" + this.searchInfoLevel;
		}

		if (this.searchInfoBuilding.length() > 0) {
			try {
				// The building text is URL-encoded as UTF-8, so a space goes out as "+".
				String t = URLEncoder.encode(searchInfoBuilding, "UTF-8");
				this.queryString += "&bldg=" + t;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Each bucket sends a lower and upper bound; the top bucket sends only the lower one.
		switch (this.searchInfoArea) {
		case -1:
			break;
		case 1:
			this.queryString += "&area1=1&area2=300";
			break;
		case 2:
			this.queryString += "&area1=300&area2=600";
			break;
		case 3:
			this.queryString += "&area1=600&area2=1000";
			break;
		case 4:
			this.queryString += "&area1=1000";
			break;
		}

		switch (this.searchInfoSaleable) {
		case -1:
			break;
		case 1:
			this.queryString += "&saleable1=1&saleable2=300";
			break;
		case 2:
			this.queryString += "&saleable1=300&saleable2=600";
			break;
		case 3:
			this.queryString += "&saleable1=600&saleable2=1000";
			break;
		case 4:
			this.queryString += "&saleable1=1000";
			break;
		}

		// These price bounds are appended after any price bound from the type filter above, so
		// both can appear in the query.
		switch (this.searchInfoPrice) {
		case -1:
			break;
		case 1:
			this.queryString += "&price1=0.001&price2=1.999";
			break;
		case 2:
			this.queryString += "&price1=2&price2=3";
			break;
		case 3:
			this.queryString += "&price1=3&price2=4";
			break;

		case 4:
			this.queryString += "&price1=4&price2=5";
			break;
		case 5:
			this.queryString += "&price1=5&price2=6";
			break;
		case 6:
			this.queryString += "&price1=6&price2=7";
			break;
		case 7:
			this.queryString += "&price1=7&price2=8";
			break;
		case 8:
			this.queryString += "&price1=8&price2=10";
			break;
		case 9:
			this.queryString += "&price1=10&price2=13";
			break;
		case 10:
			this.queryString += "&price1=13&price2=15";
			break;
		case 11:
			this.queryString += "&price1=15";
			break;
		}

		switch (this.searchInfoRent) {
		case -1:
			break;
		case 1:
			this.queryString += "&rent1=1&rent2=6999";
			break;
		case 2:
			this.queryString += "&rent1=7000&rent2=10000";
			break;
		case 3:
			this.queryString += "&rent1=10000&rent2=15000";
			break;
		case 4:
			this.queryString += "&rent1=15000&rent2=20000";
			break;
		case 5:
			this.queryString += "&rent1=20000";
			break;
		}

	}

	@Override
	public void onDestroy() {
		// Detaching the adapter before teardown stops the list from asking it for rows.
		if (proplistview != null) {
			proplistview.setAdapter(null);
		}
		// Cancels a first-page download still running when the activity goes away.
		initTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Downloads one page starting at offset start with at most stop records, parses it into the
	 * d-prefixed arrays and sets lastCount; returns true only when the whole parse succeeds.
	 */
	public boolean downloadXML(int start, int stop) {

		// Reset first so that any failure leaves the page count at 0.
		lastCount = 0;

		boolean result = false;

		try {
			// The request carries the agent code, device details, the current queryString and the
			// paging values; createQueryString must already have run.
			URL u = new URL("https://app.listing-host.example/agent/rss/property_search.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + start + "&count=" + stop);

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
			// Every element named "result" anywhere in the document counts as one record.
			NodeList nodeList = doc.getElementsByTagName("result");

			// Every buffer is sized to the number of <result> elements, so a result missing a
			// field, or with it empty, leaves null at that index.
			lastCount = nodeList.getLength();
			dRef = new String[lastCount];
			dThumbnail = new String[lastCount];
			dAddress = new String[lastCount];
			dGross = new String[lastCount];
			dSaleable = new String[lastCount];
			dPrice = new String[lastCount];
			dFloor = new String[lastCount];
			dRent = new String[lastCount];
			dUpdate = new String[lastCount];
			dStockno = new String[lastCount];
			dCestate = new String[lastCount];
			dGreenform = new String[lastCount];
			dHosprice = new String[lastCount];

			for (int i = 0; i < lastCount; i++) {
				Node node = nodeList.item(i);

				NodeList tags = node.getChildNodes();

				// Only direct children of each result are read; tag names match case-insensitively
				// and unknown tags are skipped.
				for (int j = 0; j < tags.getLength(); j++) {
					Node tag = tags.item(j);

					String tagName = tag.getNodeName();
					// A tag with no text child has no first child and is left out like a missing one.
					if (tag.getFirstChild() == null) continue;

					if (tagName.equalsIgnoreCase("ref")) {
						dRef[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("thumbnail")) {
						dThumbnail[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("address")) {
						dAddress[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("gross")) {
						dGross[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("saleable")) {
						dSaleable[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("price")) {
						dPrice[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("floor")) {
						dFloor[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("rent")) {
						dRent[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("update")) {
						dUpdate[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("stockno")) {
						dStockno[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("cestate")) {
						dCestate[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("greenform")) {
						dGreenform[i] = tag.getFirstChild().getNodeValue().trim();

					} else if (tagName.equalsIgnoreCase("hosprice")) {
						dHosprice[i] = tag.getFirstChild().getNodeValue().trim();

					}
				}

			}

			// Reached only when every result was parsed, so no record is half-stored when true is
			// returned.
			result = true;
		}
		catch (Exception e) {
			// A failed download or parse counts as an empty page, so callers show no new rows.
			lastCount = 0;
			System.out.println("XML Pasing Excpetion = " + e);
		}

		return result;
	}

	/**
	 * Formats the page held in the d-prefixed arrays and adds exactly one entry to every
	 * m-prefixed list per record, using a placeholder where a field is missing; downloadXML must
	 * have run just before it.
	 */
	public void appendRecord() {
		try {
			for (int i = 0; i < lastCount; i++) {
				// An amount that is not a plain number shows as missing, so every list still gets
				// this row.
				dPrice[i] = number(dPrice[i]);
				dHosprice[i] = number(dHosprice[i]);
				dRent[i] = number(dRent[i]);

				if (dRef[i] != null) {
					mRef.add(dRef[i]);
				} else {
					mRef.add("");
				}

				if (dThumbnail[i] != null) {
					mThumbnail.add(dThumbnail[i]);

				} else {
					mThumbnail.add("");
				}

				if (dAddress[i] != null) {
					mAddress.add(dAddress[i]);
				} else {
					mAddress.add("");
				}

				if (dGross[i] != null) {
					mGross.add("建築 : " + dGross[i] + "呎");
				} else {
					mGross.add("建築 : --");
				}

				if (dSaleable[i] != null) {
					mSaleable.add("實用 : " + dSaleable[i] + "呎");
				} else {
					mSaleable.add("實用 : --");
				}

				// A record with both a green-form value and a valid price shows the price under
				// the green-form label; with only a price it shows under the sale label; with no
				// price it shows "--".
				if (dGreenform[i] != null && dPrice[i] != null) {
					// The value has already passed number(), so this parse succeeds.
					Double d = Double.parseDouble(dPrice[i]);
					mPrice.add("綠表 : " + amountFormat.format(d) + "萬");
					mGreenform.add(dGreenform[i]);
				} else if (dPrice[i] != null) {
					Double d = Double.parseDouble(dPrice[i]);
					mPrice.add("售價 : " + amountFormat.format(d) + "萬");
					mGreenform.add("");
				} else {
					mPrice.add("售價 : --");
					// Keeps the green-form list aligned even when the price is missing.
					mGreenform.add(dGreenform[i] != null ? dGreenform[i] : "");
				}

				if (dHosprice[i] != null) {
					Double d = Double.parseDouble(dHosprice[i]);
					mHosprice.add("連地價 : " + amountFormat.format(d) + "萬");
				} else {
					mHosprice.add("");
				}

				if (dRent[i] != null) {
					Double d = Double.parseDouble(dRent[i]);
					mRent.add("租金 : " + amountFormat.format(d));
				} else {
					mRent.add("租金 : --");
				}

				if (dFloor[i] != null) {
					mFloor.add(dFloor[i]);
				} else {
					mFloor.add("");
				}

				if (dUpdate[i] != null) {
					mUpdate.add(dUpdate[i]);
				} else {
					mUpdate.add("--");
				}

				if (dStockno[i] != null) {
					mStockno.add("編號 : " + dStockno[i]);
				} else {
					mStockno.add("編號 : --");
				}

				if (dCestate[i] != null) {
					mCestate.add(dCestate[i]);
				} else {
					mCestate.add("");
				}

			}

			// Moves the next request offset past this page, e.g. from 0 to 20 after a full first
			// page.
			recordStart += lastCount;

			// The buffers are dropped once copied into the display lists.
			dRef = null;
			dThumbnail = null;
			dAddress = null;
			dGross = null;
			dSaleable = null;
			dPrice = null;
			dFloor = null;
			dRent = null;
			dUpdate = null;
			dStockno = null;
			dCestate = null;
			dGreenform = null;
			dHosprice = null;

		} catch (Exception e) {
			System.out.println("error" + e);
		}
	}

	/**
	 * The amount itself when it is a plain number, else null.
	 */
	private String number(String amount) {
		// Double.parseDouble throws on null and on text like "1,200", so both yield null and the
		// amount shows as missing.
		try {
			Double.parseDouble(amount);
			return amount;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Wraps an ArrayAdapter of record indexes; the endless wrapper shows an extra pending row at
	 * the end and fetches the next page when it is reached.
	 */
	class ListAdapter extends EndlessAdapter {

		ListAdapter(ArrayList<Integer> list) {
			// The wrapped items are only the indexes 0, 1, 2 and so on, which match positions in
			// the display lists; getView builds the real rows.
			super(new ArrayAdapter<Integer>(PropList.this, R.layout.proplistitem, R.id.textAddress, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// The pending row hides the normal item content.
			View row = getLayoutInflater().inflate(R.layout.proplistitem, parent, false);
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			// A spinner shows only when the previous page was full, since a short page means no
			// more results are expected.
			if (lastCount == recordCount) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
			return (row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Positions past the wrapped items belong to the pending row, which the super call
				// below supplies.
				if (position < getWrappedAdapter().getCount()) {
					final View rootView;
					// A recycled row already carries its ViewHolder, so child lookups happen once
					// per row.
					if (convertView == null) {
						rootView = inflater.inflate(R.layout.proplistitem, parent, false);
						ViewHolder holder = new ViewHolder();
						holder.imageThumbnail = (ImageView) rootView.findViewById(R.id.imageThumbnail);
						holder.textAddress = (TextView) rootView.findViewById(R.id.textAddress);
						holder.textGross = (TextView) rootView.findViewById(R.id.textGross);
						holder.textSaleable = (TextView) rootView.findViewById(R.id.textSaleable);
						holder.textPrice = (TextView) rootView.findViewById(R.id.textPrice);
						holder.textFloor = (TextView) rootView.findViewById(R.id.textFloor);
						holder.textRent = (TextView) rootView.findViewById(R.id.textRent);
						holder.textUpdate = (TextView) rootView.findViewById(R.id.textUpdate);
						holder.textStockno = (TextView) rootView.findViewById(R.id.textStockno);
						holder.tableRowArea = rootView.findViewById(R.id.tableRowArea);

						rootView.setTag(holder);
					} else {
						rootView = convertView;
					}

					ViewHolder holder = (ViewHolder) rootView.getTag();
					holder.textAddress.setText(mAddress.get(position));
					holder.textGross.setText(mGross.get(position));
					holder.textSaleable.setText(mSaleable.get(position));
					holder.textPrice.setText(mPrice.get(position));
					holder.textRent.setText(mRent.get(position));
					holder.textUpdate.setText(mUpdate.get(position));
					holder.textStockno.setText(mStockno.get(position));
					holder.textFloor.setText(mFloor.get(position));

					// Records without a thumbnail show the placeholder image instead of starting a
					// download.
					if (!mThumbnail.get(position).equals("")) {
						imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);
						holder.imageThumbnail.setVisibility(View.VISIBLE);
					} else {
						holder.imageThumbnail.setImageResource(R.drawable.placeholder);
						holder.imageThumbnail.setVisibility(View.VISIBLE);
					}

					return (rootView);
				}
			} catch (Exception e) {
				System.out.println("error " + e);
			}
			// Also reached when binding a row throws, which hands the position to the endless
			// wrapper's own view.
			return (super.getView(position, convertView, parent));
		}

		@Override
		protected boolean cacheInBackground() {
			// Runs off the main thread; it only fills the page buffers, and returning false means
			// no further pages are requested.
			downloadXML(recordStart, recordCount);
			return (lastCount > 0);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void appendCachedData() {
			// Runs after cacheInBackground; appendRecord must add to the display lists before the
			// new indexes are added to the adapter.
			if (lastCount > 0) {
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
				appendRecord();
				// New indexes continue from the current count, e.g. 20 to 39 for the second page.
				int start = a.getCount();
				for (int i = 0; i < lastCount; i++) {
					a.add(start + i);
				}
			}
		}

	}

	/**
	 * Loads the first page in the background and then shows either the list or the no-results
	 * view.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... context) {

			// The inflater is set before any row is built.
			inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Rebuilt on each run so a changed segment selection reaches the query.
			createQueryString();
			boolean XMLDownloaded = downloadXML(recordStart, recordCount);
			if (!XMLDownloaded) {
				return "XMLERROR";
			} else {
				return "COMPLETE";
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed download shows a connection dialog and then falls through to the no-results
			// view, since lastCount is 0.
			if(result.equals("XMLERROR")){
				Dialog.connectionFailed(activity);				
			}
			viewLoading.setVisibility(View.GONE);

			viewNoRecord = findViewById(R.id.layoutNoRecord);

			View layoutList = findViewById(R.id.layoutList);

			if (lastCount == 0) {
				viewNoRecord.setVisibility(View.VISIBLE);
				layoutList.setVisibility(View.GONE);
				
			} else {
				viewNoRecord.setVisibility(View.GONE);
				layoutList.setVisibility(View.VISIBLE);
				ArrayList<Integer> records = new ArrayList<Integer>();
				// Fills the display lists and seeds the adapter with indexes 0 to lastCount - 1.
				if (lastCount > 0) {
					appendRecord();
					for (int i = 0; i < lastCount; i++) {
						records.add(i);
					}
				}

				ListAdapter adapter = new ListAdapter(records);
				proplistview.setAdapter(adapter);

				proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Clicks on the pending row at the end have no record and are ignored.
						if (position < mRef.size()) {
							Intent i = new Intent(PropList.this, PropDetail.class);
							Bundle b = new Bundle();
							// The detail screen receives only the record's ref and cestate values.
							b.putString("ref", mRef.get(position));
							b.putString("cestate", mCestate.get(position));
							i.putExtras(b);
							startActivity(i);
						}
					}
				});
			}

		}

	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById calls.
	 */
	public static class ViewHolder {
		public ImageView imageThumbnail;
		public TextView textAddress, textGross, textSaleable, textPrice, textFloor, textStockno, textRent, textUpdate;
		public View tableRowArea;
	}

}
