/*
 * Shows one branch's details, passed in as string extras, and lets the user phone, email or map
 * that branch. onCreate copies the extras into fields and starts InitTask. Its onPostExecute fills
 * the views on the UI thread, wires the phone and email rows, and swaps the loading layout for the
 * main one. Phoning goes through call(), which checks the CALL_PHONE permission and runs again
 * from onRequestPermissionsResult once the permission is granted. The map row opens a maps URL
 * built from the latitude and longitude extras.
 */
package hk.obvotix.yuenlong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BranchDetail extends ABActivity {
    InitTask initTask;
    /**
     * Set in onCreate to this activity; the settings intent takes the package name from it and the
     * permission dialog uses it as its context.
     */
    Activity activity;

    private String pName;
    private String pPhoto;
    private String pCaddress;
    private String pEaddress;
    private String pTel;
    private String pFax;
    private String pEmail;
    private String pMap;
    private String dLatitude;
    private String dLongitude;
    int lastCount = 0;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so that
     * this request's result can be told apart from others.
     */
    static final int REQUEST_PERMISSIONS_PHONE_CALL =101;

    /**
     * One downloader serves both the photo and the map image in InitTask.onPostExecute.
     */
    ImageDownloader imageDownloader = new ImageDownloader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.branchdetail);

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        setTitle("分行詳情");

        // Each field stays null if the activity was started without extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pName = extras.getString("name");
            pPhoto = extras.getString("photo");
            pCaddress = extras.getString("caddress");
            pEaddress = extras.getString("eaddress");
            pTel = extras.getString("tel");
            pFax = extras.getString("fax");
            pEmail = extras.getString("email");
            pMap = extras.getString("map");
            dLatitude = extras.getString("latitude");
            dLongitude = extras.getString("longitude");
        }

        activity = BranchDetail.this;
        initTask = new InitTask();
        initTask.execute(BranchDetail.this);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The background step does no work. The task only defers filling the views to onPostExecute,
     * which runs on the UI thread after onCreate has returned.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        protected String doInBackground(Context... contexts) {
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

            ImageView imagePhoto = (ImageView) findViewById(R.id.imagePhoto);
            // A photo is fetched only for a non-empty URL; otherwise the view keeps what the
            // layout gives it.
            if (pPhoto.length() > 0) {
                imageDownloader.download(pPhoto, imagePhoto);
            }

            // An empty value shows "--" instead of blank text.
            setDetailTextViewMultiLine(R.id.textCaddress, pCaddress, "--");
            setDetailTextViewMultiLine(R.id.textEaddress, pEaddress, "--");
            setDetailTextView(R.id.textTel, pTel, "--");
            setDetailTextView(R.id.textFax, pFax, "--");
            setDetailTextView(R.id.textEmail, pEmail, "--");

            // Tapping the phone row asks for confirmation first. Only the dialog button wired to
            // call() dials; the other button just closes the dialog.
            findViewById(R.id.tablerowTel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BranchDetail.this);
                    alertDialogBuilder.setTitle("致電"+pName+"?");
                    alertDialogBuilder.setNegativeButton("確定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            call();
                        }
                    });
                    alertDialogBuilder.setPositiveButton("取消",null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            // The single stored address becomes the whole recipient list handed to the email
            // chooser.
            findViewById(R.id.tablerowEmail).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String[] to={pEmail};
                    email(to);
                }
            });

            // The map section stays hidden unless a map image URL was supplied.
            if (pMap.length() > 0) {
                ImageView imageMap = (ImageView) findViewById(R.id.imageMap);
                imageDownloader.download(pMap, imageMap);

                findViewById(R.id.layoutMap).setVisibility(View.VISIBLE);
            }

            // This runs last, so the main layout appears only after every view above has been
            // filled.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a send intent with an empty subject and body. The message/rfc822 type aims it at
     * email apps, and the chooser lets the user pick one.
     */
    private void email(String[] to) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, "請選擇電子郵件應用程式"));
    }

    /**
     * The three setters share one rule: an empty value shows defValue, and any other value is
     * shown as it is. For example, pFax "" with defValue "--" shows "--".
     */
    public void setHeaderTextView(int id, String value, String defValue) {
        TextView view = (TextView) findViewById(id);

        if (value.length() == 0) {
            view.setText(defValue);
        } else {
            view.setText(value);
        }
    }

    public void setDetailTextViewMultiLine(int id, String value, String defValue) {
        TextView view = (TextView) findViewById(id);

        if (value.length() == 0) {
            view.setText(defValue);
        } else {
            view.setText(value);
        }
    }

    public void setDetailTextView(int id, String value, String defValue) {
        TextView view = (TextView) findViewById(id);

        if (value.length() == 0) {
            view.setText(defValue);
        } else {
            view.setText(value);
        }
    }

    /**
     * Reached from the dialog's confirm button and, after a grant, from
     * onRequestPermissionsResult. Without the permission, it either asks the system or offers the
     * settings page, depending on the rationale check. With the permission, it dials pTel unless
     * pTel is empty.
     */
    public void call() {
        String number = pTel;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Until the user has refused once, the system prompt is requested directly; after a
            // refusal the user is sent to the app's settings page instead of re-asking.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);
            } else {
                String sMsg = "本程式程需使用 [電話] 功能,現在設定權限允許使用?";

                showMessageOKCancel(sMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettingsConfigActivity();
                    }
                });
            }
        } else {

            // Any exception from building or starting the call intent is caught, and the method
            // returns without further action.
            try {
                if (!number.equals("")) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // For example, pTel "23456789" gives the URI tel:23456789.
                    callIntent.setData(Uri.parse("tel:" + number));
                    startActivity(callIntent);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Only the phone-call request code is handled. Calling call() again rechecks the permission,
     * which now passes, so the number is dialled.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_PHONE_CALL:
                // an interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call();
                }
                break;
        }
    }

    /**
     * Opens this app's system settings page so the user can grant the phone permission by hand.
     * The no-history and exclude-from-recents flags keep that screen off the back stack and out of
     * the recents list.
     */
    private void startAppSettingsConfigActivity() {
        Intent appSettingIntent = new Intent();
        appSettingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appSettingIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        appSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appSettingIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(appSettingIntent);
    }

    /**
     * The positive button runs the listener; the negative button only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("好", listener)
                .setNegativeButton( "不要", null)
                .create()
                .show();
    }

    /**
     * Example: latitude 22.44 and longitude 114.03 give the query q=loc:22.44,114.03.
     */
    public void mapOnClick(View v) {
        String map = "http://maps.google.com/maps?q=loc:"+dLatitude+","+dLongitude;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(map));
        startActivity(i);
    }
}
