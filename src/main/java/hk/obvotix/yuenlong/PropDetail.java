/*
 * Shows one listing and the actions on it. onCreate reads the ref and cestate extras and starts
 * InitTask, whose background half downloads the feed filtered by them into detail. Its
 * onPostExecute, on the UI thread, reads detail through field and money to fill the views, saves
 * the estate to the viewing history and reveals the main layout. The buttons pass ref, webser or
 * price onward; a photo upload runs pickImage, onActivityResult, then PropDetailUploadPhoto, whose
 * return can restart the pick.
 */
package hk.obvotix.yuenlong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PropDetail extends ABActivity {
    InitTask initTask;
    Activity activity;

    /**
     * Never null after onCreate: a missing extra becomes "", so the URL and the extras sent onward
     * need no null check.
     */
    private String pRef;
    private String pCestate;
    /**
     * The text of each child element of the first <result>, keyed by its lower-case tag name; an
     * element with no text is left out.
     */
    private final HashMap<String, String> detail = new HashMap<String, String>();

    /**
     * The two sources double as request codes and as imageFrom values; REQUEST_UPLOAD differs from
     * both, so onActivityResult can tell an upload's return from a picker's.
     */
    static final int FROM_CAMERA = 1;
    static final int FROM_GALLERY = 2;
    static final int REQUEST_UPLOAD = 3;
    /**
     * History keys run prophis_record0 to prophis_record9, one per slot up to recordCount.
     */
    static final String propHisPrefix = "prophis_record";
    static final int recordCount = 10;

    /**
     * The source of the photo being uploaded, and the MediaStore entry the camera writes into.
     */
    private int imageFrom;
    /**
     * Set only by pickImage for the camera; the gallery's Uri comes back in the result intent
     * instead.
     */
    private Uri imageUri;

    ImageDownloader imageDownloader = new ImageDownloader();
    DecimalFormat amountFormat = new DecimalFormat("$#,##0");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.propdetail);

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        setTitle("物業詳情");

        // getExtras is null when the intent carries none.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pRef = extras.getString("ref");
            pCestate = extras.getString("cestate");
        }
        if (pRef == null) pRef = "";
        if (pCestate == null) pCestate = "";

        // activity must be set before execute, as doInBackground reads it; the Context passed to
        // execute is not read.
        activity = PropDetail.this;
        initTask = new InitTask();
        initTask.execute(PropDetail.this);
    }

    /**
     * Downloads the listing and fills the views; the result is "XMLERROR" when the download or
     * parse fails, "NORECORD" when the feed has no <result> and "COMPLETE" otherwise.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        protected String doInBackground(Context... contexts) {
            try {
                String url = "https://app.listing-host.example/agent/rss/property_search.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&start=0&count=20" + "&ref=" + pRef;
                // The estate filter is added only when there is one, URL-encoded as UTF-8; pRef
                // goes in as given.
                if (pCestate.length() > 0) {
                    url += "&bldg=" + URLEncoder.encode(pCestate, "UTF-8");
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities from the downloaded feed
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // The platform parser does not support these features
                }
                Document doc = factory.newDocumentBuilder().parse(new InputSource(new URL(url).openStream()));
                doc.getDocumentElement().normalize();
                // Only the first result is read, whatever count the request asks for.
                NodeList nodeList = doc.getElementsByTagName("result");
                if (nodeList.getLength() == 0) {
                    return "NORECORD";
                }
                NodeList children = nodeList.item(0).getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node node = children.item(j);
                    // The element check skips the whitespace text between tags; a tag holding only
                    // spaces is stored as "", so it still counts for containsKey and field returns
                    // "" instead of the default.
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getFirstChild() != null) {
                        detail.put(node.getNodeName().toLowerCase(), node.getFirstChild().getNodeValue().trim());
                    }
                }
                return "COMPLETE";
            } catch (Exception e) {
                System.out.println("XML Pasing Excpetion = " + e);
                return "XMLERROR";
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The spinner goes in every outcome; XMLERROR then shows both the alert and the
            // no-record layout, NORECORD only the layout.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            if (result.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }
            if (!result.equals("COMPLETE")) {
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
                return;
            }

            String address = field("address", "");
            if (address.length() > 0) {
                setTitle(address);
            }

            ImageView imagePhoto = (ImageView) findViewById(R.id.imagePhoto);
            if (field("thumbnail", "").length() > 0) {
                imageDownloader.download(field("thumbnail", ""), imagePhoto);
            } else {
                imagePhoto.setImageResource(R.drawable.placeholder);
            }

            setText(R.id.textEstate, field("cestate", "--"));
            setText(R.id.textFloor, field("floor", "--"));
            // Prices are in units of ten thousand, so "350" shows as "$350萬"; a green form price
            // takes the 綠表 label in place of 售價.
            String price = money(field("price", null));
            // A price that is absent or not a number, e.g. "TBC", gives "售價 : --" and, below,
            // hides the mortgage button.
            if (price == null) {
                setText(R.id.textPrice, "售價 : --");
            } else {
                setText(R.id.textPrice, (detail.containsKey("greenform") ? "綠表 : " : "售價 : ") + price + "萬");
            }
            // Rent has no 萬 unit: "12000" shows as "租金 : $12,000".
            String rent = money(field("rent", null));
            setText(R.id.textRent, "租金 : " + (rent == null ? "--" : rent));
            // Areas are shown as given with 呎 appended, e.g. "700" as "建築 : 700呎".
            setText(R.id.textGross, "建築 : " + (detail.containsKey("gross") ? field("gross", "") + "呎" : "--"));
            setText(R.id.textSaleable, "實用 : " + (detail.containsKey("saleable") ? field("saleable", "") + "呎" : "--"));
            setText(R.id.textStockno, "編號 : " + field("stockno", "--"));
            setText(R.id.textUpdate, "更新日期 : " + field("update", "--"));

            // The calculator is offered only for a listing with a sale price.
            if (price == null) {
                findViewById(R.id.buttonMortgage).setVisibility(View.GONE);
            }

            // The history is written only after a complete load; an empty estate is skipped inside
            // saveRecord.
            saveRecord(field("cestate", ""));

            findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The default stands only for an absent tag, not for an empty value.
     */
    private String field(String tag, String defValue) {
        String value = detail.get(tag);
        return value == null ? defValue : value;
    }

    /**
     * Formats a feed amount as "$12,000"; null when the amount is absent or not a number.
     */
    private String money(String value) {
        try {
            // A null value makes parseDouble throw, caught like a bad number, so both give null;
            // "1234567.8" gives "$1,234,568".
            return amountFormat.format(Double.parseDouble(value));
        } catch (Exception e) {
            return null;
        }
    }

    private void setText(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    /**
     * Puts the estate first in the viewing records that PropHis lists, dropping an earlier entry
     * of the same name and anything past the tenth.
     */
    private void saveRecord(String estate) {
        if (estate.length() == 0) {
            return;
        }
        // The new estate goes in first, then up to ten stored names, skipping blanks and repeats,
        // so the list can reach eleven and the write below keeps the first ten. With A, B, C
        // stored, viewing B writes B, A, C and blanks slots 3 to 9.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<String> records = new ArrayList<String>();
        records.add(estate);
        for (int i = 0; i < recordCount; i++) {
            String name = prefs.getString(propHisPrefix + i, "");
            if (name.length() > 0 && !records.contains(name)) {
                records.add(name);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < recordCount; i++) {
            editor.putString(propHisPrefix + i, i < records.size() ? records.get(i) : "");
        }
        editor.commit();
    }

    public void enquiryOnClick(View v) {
        Intent intent = new Intent(this, PropEnquiry.class);
        intent.putExtra("ref", pRef);
        // webser is "" when the feed lacks it.
        intent.putExtra("webser", field("webser", ""));
        startActivity(intent);
    }

    public void mortgageOnClick(View v) {
        Intent intent = new Intent(this, MortActivity.class);
        // The raw feed price, in units of ten thousand such as "350", or "" when absent.
        intent.putExtra("price", field("price", ""));
        startActivity(intent);
    }

    public void uploadPhotoOnClick(View v) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"相機", "相簿"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pickImage(which == 0 ? FROM_CAMERA : FROM_GALLERY);
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens the camera, saving into a new MediaStore entry, or the gallery; the request code is
     * the source.
     */
    private void pickImage(int from) {
        // Kept so that a return from the upload can reopen the same source.
        imageFrom = from;
        Intent intent;
        if (from == FROM_CAMERA) {
            // The camera writes into this new, empty entry, named in EXTRA_OUTPUT.
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        // The request code is the source, so onActivityResult knows which Uri to use.
        startActivityForResult(intent, from);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Upload returns are handled before the RESULT_OK check, as they count on RESULT_CANCELED.
        if (requestCode == REQUEST_UPLOAD) {
            // PropDetailUploadPhoto answers RESULT_CANCELED for "the next one" and for cancel.
            if (resultCode == RESULT_CANCELED) {
                // Each such return opens the picker again; leaving the picker without a choice
                // ends the loop, since that result is not RESULT_OK below.
                pickImage(imageFrom);
            }
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        // The camera's image is at imageUri, given to it in EXTRA_OUTPUT; the gallery gives its
        // Uri in data.
        Uri uri = requestCode == FROM_CAMERA ? imageUri : (data != null ? data.getData() : null);
        if (uri != null) {
            Intent intent = new Intent(this, PropDetailUploadPhoto.class);
            intent.putExtra("imagePath", uri.toString());
            intent.putExtra("imageFrom", requestCode);
            intent.putExtra("ref", pRef);
            intent.putExtra("webser", field("webser", ""));
            // REQUEST_UPLOAD routes its return to the first branch above.
            startActivityForResult(intent, REQUEST_UPLOAD);
        }
    }
}
