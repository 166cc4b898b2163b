/*
 * Downloads the branch list as XML, shows it in a ListView and opens BranchDetail when a row is
 * tapped. InitTask runs downloadXML off the UI thread, which parses each <item> into the parallel
 * d* arrays. onPostExecute then calls appendRecord, which copies them into the parallel m* lists
 * and turns null into "". The list adapter holds only integer positions, and getView reads each
 * row's text from the m* lists at that position. All m* lists must therefore stay the same length
 * and in the same order. lastCount carries the size of the latest batch between these steps.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BranchList extends Fragment {

    /**
     * Obtained in InitTask.doInBackground; getView uses it to inflate rows.
     */
    private LayoutInflater inflater = null;

    Activity activity;
    ListView listview;
    View rootView;
    InitTask initTask;

    /**
     * Hold one downloaded batch, where index i is the i-th <item>. appendRecord drains them and
     * sets them back to null.
     */
    private String[] dRef;
    private String[] dPhoto;
    private String[] dName;
    private String[] dCaddress;
    private String[] dEaddress;
    private String[] dTel;
    private String[] dFax;
    private String[] dEmail;
    private String[] dMap;
    private String[] dLat;
    private String[] dLng;

    /**
     * Accumulated records, one entry per branch in every list; a list position equals the adapter
     * position.
     */
    ArrayList<String> mRef = new ArrayList<String>();
    ArrayList<String> mPhoto = new ArrayList<String>();
    ArrayList<String> mName = new ArrayList<String>();
    ArrayList<String> mCaddress = new ArrayList<String>();
    ArrayList<String> mEaddress = new ArrayList<String>();
    ArrayList<String> mTel = new ArrayList<String>();
    ArrayList<String> mFax = new ArrayList<String>();
    ArrayList<String> mEmail = new ArrayList<String>();
    ArrayList<String> mMap = new ArrayList<String>();
    ArrayList<String> mLat = new ArrayList<String>();
    ArrayList<String> mLng = new ArrayList<String>();

    /**
     * Number of records moved into the m* lists so far; appendRecord advances it.
     */
    int recordStart = 0;
    /**
     * A batch of exactly this size makes the pending row show its loading indicator.
     */
    final int recordCount = 20;
    /**
     * Size of the most recent batch. downloadXML sets it, appendRecord and appendCachedData read
     * it, and cacheInBackground resets it to 0.
     */
    int lastCount = 0;

    ImageDownloader imageDownloader = new ImageDownloader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the fields, arrays and rootView survive a configuration change of the
        // host activity.
        setRetainInstance(true);

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained fragment keeps its inflated view, so later calls return that same view
        // instead of inflating a new one.
        if (rootView != null) {
            return rootView;
        } else {
            rootView = inflater.inflate(R.layout.branchlist, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The retained instance outlives a rotation's old activity, so it takes the current one.
        activity = getActivity();

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        //  get the listview
        listview = (ListView) rootView.findViewById(R.id.listView);

        initTask = new InitTask();
        initTask.execute(activity);
    }

    /**
     * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the list is not
     * filled once the fragment is being destroyed.
     */
    public void onDestroy() {
        if (listview != null) {
            listview.setAdapter(null);
        }
        initTask.cancel(true);

        super.onDestroy();
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public ImageView imagePhoto;
        public TextView textName;
        public TextView textTel;
        public TextView textFax;
    }

    /**
     * Runs the network download on a background thread, then builds the list on the UI thread.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... contexts) {
            // The inflater is set here before any row is built, because getView inflates rows
            // with it.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (!downloadXML()) {
                return "XMLERROR";
            }

            return "COMPLETE";
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A failed download reports the error. Because downloadXML reset lastCount to 0, the
            // code then falls into the no-record layout below.
            if (result.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }

            rootView.findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            if (lastCount == 0) {
                rootView.findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            } else {
                listview.setVisibility(View.VISIBLE);

                // The item values are only the positions 0 to lastCount-1; for example, 3 branches
                // give [0, 1, 2].
                ArrayList<Integer> list = new ArrayList<Integer>();

                if (lastCount > 0) {
                    appendRecord();

                    for (int i=0; i<lastCount; i++) {
                        list.add(i);
                    }
                }

                listview.setAdapter(new BranchList.ListAdapter(list));

                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Ignores positions past the loaded records, such as a trailing pending
                        // row.
                        if (position < mRef.size()) {
                            Intent myIntent = new Intent(activity, BranchDetail.class);

                            // These keys match the ones BranchDetail reads from its extras.
                            Bundle bundle = new Bundle();
                            bundle.putString("ref", mRef.get(position));
                            bundle.putString("photo", mPhoto.get(position));
                            bundle.putString("name", mName.get(position));
                            bundle.putString("caddress", mCaddress.get(position));
                            bundle.putString("eaddress", mEaddress.get(position));
                            bundle.putString("tel", mTel.get(position));
                            bundle.putString("fax", mFax.get(position));
                            bundle.putString("email", mEmail.get(position));
                            bundle.putString("map", mMap.get(position));
                            bundle.putString("latitude", mLat.get(position));
                            bundle.putString("longitude", mLng.get(position));
                            myIntent.putExtras(bundle);

                            startActivity(myIntent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches and parses the branch feed and returns true only if the whole parse finishes. It
     * runs on InitTask's background thread because it opens a network stream. Any exception leaves
     * lastCount at 0 and returns false, which doInBackground turns into "XMLERROR".
     */
    public boolean downloadXML() {
        boolean result = false;
        lastCount = 0;

        try {
            // The path segment comes from the app_agent_dir string resource, and the query string
            // comes from Utils.getDeviceInfoUrl.
            URL url = new URL("https://app.property.hk/" + getResources().getString(R.string.app_agent_dir) + "/rss/branch.php?" + Utils.getDeviceInfoUrl(activity));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(url.openStream()));
            // normalize merges adjacent text nodes, so each tag's first child holds that tag's
            // whole text.
            document.getDocumentElement().normalize();
            NodeList nodeListItem = document.getElementsByTagName("item");
            // One slot per <item>; tags missing from an item, or empty, leave null in that slot,
            // which appendRecord turns into "".
            lastCount = nodeListItem.getLength();

            dRef = new String[lastCount];
            dPhoto = new String[lastCount];
            dName = new String[lastCount];
            dCaddress = new String[lastCount];
            dEaddress = new String[lastCount];
            dTel = new String[lastCount];
            dFax = new String[lastCount];
            dEmail = new String[lastCount];
            dMap = new String[lastCount];
            dLat = new String[lastCount];
            dLng = new String[lastCount];

            for (int i = 0; i < lastCount; i++) {
                Node nodeItem = nodeListItem.item(i);
                NodeList nodeTag = nodeItem.getChildNodes();

                // Tags are matched case-insensitively, and unknown tags are skipped. If a tag
                // repeats within one item, the last one wins. Example: <TEL> 23456789 </TEL>
                // stores "23456789" in dTel[i].
                for (int j = 0; j < nodeTag.getLength(); j++) {
                    Node node = nodeTag.item(j);
                    String strNode = node.getNodeName();
                    // An empty tag has no first child and is left out like a missing one.
                    if (node.getFirstChild() == null) continue;

                    if (strNode.equalsIgnoreCase("ref")) {
                        dRef[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("photo")) {
                        dPhoto[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("name")) {
                        dName[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("caddress")) {
                        dCaddress[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("eaddress")) {
                        dEaddress[i] = node.getFirstChild().getNodeValue().trim();
                    }  else if (strNode.equalsIgnoreCase("tel")) {
                        dTel[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("fax")) {
                        dFax[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("email")) {
                        dEmail[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("map")) {
                        dMap[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("latitude")) {
                        dLat[i] = node.getFirstChild().getNodeValue().trim();
                    } else if (strNode.equalsIgnoreCase("longitude")) {
                        dLng[i] = node.getFirstChild().getNodeValue().trim();
                    }
                }
            }

            result = true;
        } catch (Exception e) {
            // Reset so that nothing downstream reads arrays that may be only partly filled.
            lastCount = 0;
            System.out.println("XML Pasing Excpetion = " + e);
        }

        return result;
    }

    /**
     * Must follow a successful downloadXML. It reads lastCount entries from each d* array and
     * appends one value per entry to every m* list, which keeps the lists aligned, then drops the
     * arrays. Example: lastCount 3 with dFax[1] null adds "" at that spot, so mFax grows by 3 like
     * the other lists.
     */
    public void appendRecord() {

        for (int i=0; i<lastCount; i++) {
            if (dRef[i] != null) {
                mRef.add(dRef[i]);
            } else {
                mRef.add("");
            }
            if (dPhoto[i] != null) {
                mPhoto.add(dPhoto[i]);
            } else {
                mPhoto.add("");
            }
            if (dName[i] != null) {
                mName.add(dName[i]);
            } else {
                mName.add("");
            }
            if (dCaddress[i] != null) {
                mCaddress.add(dCaddress[i]);
            } else {
                mCaddress.add("");
            }
            if (dEaddress[i] != null) {
                mEaddress.add(dEaddress[i]);
            } else {
                mEaddress.add("");
            }
            if (dTel[i] != null) {
                mTel.add(dTel[i]);
            } else {
                mTel.add("");
            }
            if (dFax[i] != null) {
                mFax.add(dFax[i]);
            } else {
                mFax.add("");
            }
            if (dEmail[i] != null) {
                mEmail.add(dEmail[i]);
            } else {
                mEmail.add("");
            }
            if (dMap[i] != null) {
                mMap.add(dMap[i]);
            } else {
                mMap.add("");
            }
            if (dLat[i] != null) {
                mLat.add(dLat[i]);
            } else {
                mLat.add("");
            }
            if (dLng[i] != null) {
                mLng.add(dLng[i]);
            } else {
                mLng.add("");
            }
        }

        recordStart = recordStart + lastCount;
        dRef = null;
        dPhoto = null;
        dName = null;
        dCaddress = null;
        dEaddress = null;
        dTel = null;
        dFax = null;
        dEmail = null;
        dMap = null;
        dLat = null;
        dLng = null;
    }

    /**
     * Wraps a plain ArrayAdapter of positions in an EndlessAdapter. Rows for loaded positions are
     * built here from the m* lists, and positions past them are left to the EndlessAdapter.
     */
    class ListAdapter extends EndlessAdapter {
        ListAdapter(ArrayList<Integer> list) {
            // R.id.textName only satisfies the ArrayAdapter constructor; getView builds the real
            // rows itself.
            super(new ArrayAdapter<Integer>(activity,
                    R.layout.branchlistitem,
                    R.id.textName,
                    list));
        }

        /**
         * Builds a placeholder row with the item layout hidden. Its loading layout is made visible
         * only when the last batch was full: a batch of 20 shows it, while a batch of 7 does not.
         */
        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.branchlistitem, null);

            row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

            if (lastCount == recordCount) {
                row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }

            return(row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (position < getWrappedAdapter().getCount()) {
                final ViewHolder holder;

                // A recycled row already carries its holder in its tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.branchlistitem, null);

                    holder = new ViewHolder();
                    holder.imagePhoto = (ImageView) convertView.findViewById(R.id.imagePhoto);
                    holder.textName = (TextView) convertView.findViewById(R.id.textName);
                    holder.textTel = (TextView) convertView.findViewById(R.id.textTel);
                    holder.textFax = (TextView) convertView.findViewById(R.id.textFax);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.textName.setText(mName.get(position));
                // The phone line is always labelled, but the fax label is added only when a fax
                // exists, so an empty fax leaves a blank line.
                holder.textTel.setText("電話 : " + mTel.get(position));

                String sFax = mFax.get(position);
                if (sFax.length() > 0) { sFax = "傳真 : " + sFax; }
                holder.textFax.setText(sFax);

                // An empty photo URL shows the placeholder image, so a recycled row does not keep
                // another branch's photo.
                if (!mPhoto.get(position).equals("")) {
                    imageDownloader.download(mPhoto.get(position), holder.imagePhoto);
                } else {
                    holder.imagePhoto.setImageResource(R.drawable.placeholder);
                }

                return convertView;
            } else {
                return(super.getView(position, convertView, parent));
            }
        }

        /**
         * Resets lastCount to 0 and returns false. As a result, appendCachedData adds nothing and
         * later pending rows get no loading indicator.
         */
        @Override
        protected boolean cacheInBackground() {
            lastCount = 0;
            return false;
        }

        /**
         * Appends the latest batch after the rows the adapter already holds. With 20 rows and
         * lastCount 5, appendRecord extends the m* lists to 25, and positions 20 to 24 are added.
         */
        @Override
        protected void appendCachedData() {
            if (lastCount > 0) {
                ArrayAdapter<Integer> adapter = (ArrayAdapter) getWrappedAdapter();
                appendRecord();
                // appendRecord does not change the adapter, so intStart is still the old row
                // count.
                int intStart = adapter.getCount();
                for (int i=0; i<lastCount; i++) {
                    adapter.add(intStart+i);
                }
            }
        }
    }
}
