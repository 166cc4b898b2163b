/*
 * Collects a buyer enquiry for one property and posts it as a multipart form, showing send
 * progress and returning RESULT_OK after a confirmed send. onCreate reads the ref and webser
 * extras, binds the input fields and computes the request checksum once. sendOnClick validates the
 * fields, URL-encodes the non-empty ones into the contact fields and starts EnquiryUploadTask,
 * which reads those fields on a background thread. checkPermissions and onRequestPermissionsResult
 * form a separate path that ends in setView.
 */
package hk.obvotix.yuenlong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class PropEnquiry extends ABActivity {
	Activity activity;
	String pRef,pWebser;
	String sourceid,sourcetype,cid;
	EditText editTextContactTel,editTextContactEmail,editTextContactName,editTextContactMsg;
	CheckBox checkBoxContactView;
	
	String stringTel,stringEmail,stringName,stringMsg;
	/**
	 * Hold the raw text during validation and the URL-encoded text once validation passes; empty
	 * fields stay empty strings, and these values are what the task sends.
	 */
	String contactName="",contactTel="",contactEmail="",contactView="",contactMsg="";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propenquiry);

	    activity=this;
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pRef = extras.getString("ref");
			pWebser = extras.getString("webser");
        }
		
		editTextContactTel=(EditText)findViewById(R.id.editTextContactTel);
		editTextContactEmail=(EditText)findViewById(R.id.editTextContactEmail);
		editTextContactName=(EditText)findViewById(R.id.editTextContactName);
		checkBoxContactView=(CheckBox)findViewById(R.id.checkBoxContactView);
		editTextContactMsg=(EditText)findViewById(R.id.editTextContactMsg);

		
		// Fixed source values that feed both the checksum and the posted form, so the two must
		// stay in step.
		sourceid=" ";
		sourcetype="A";
		// request checksum: MD5 of the request fields plus a shared salt
		cid=Utils.md5(pRef+pWebser+sourceid+sourcetype+"YOUR_ENQUIRY_SALT");

	}

	public void sendOnClick(View v){ 
		
		// Raw text is read first so the checks below test exactly what was typed.
		contactName=editTextContactName.getText().toString();
		contactEmail=editTextContactEmail.getText().toString();
		contactTel=editTextContactTel.getText().toString();
		contactMsg=editTextContactMsg.getText().toString();
		String msg="";
		// Checks run in order and only the first failure is shown: a name, then a phone or email,
		// then a message unless the viewing box is ticked. E.g. name and email filled, message
		// empty, box ticked passes.
		if (contactName.length()==0){
			msg=Language.MyLocalizedString(this, R.string.Please_enter_your_name);
		}else if (contactTel.length()==0 && contactEmail.length()==0){
			msg=Language.MyLocalizedString(this, R.string.Please_input_phone_or_email);
		}else if (contactMsg.length()==0 && checkBoxContactView.isChecked()==false){
			msg=Language.MyLocalizedString(this, R.string.Please_input_message);
		}
		
		if (msg.length()>0){
			AlertDialog.Builder builder=new AlertDialog.Builder(this,R.style.PopupDialogTheme);
			builder.setTitle(Language.MyLocalizedString(this, R.string.Buyer_Enquiry));
			builder.setMessage(msg);
			builder.setPositiveButton(Language.MyLocalizedString(this, R.string.OK), null);
			builder.show();	
			
		}else{
		
			// Each non-empty field is URL-encoded as UTF-8, so "a b" is sent as "a+b"; if encoding
			// throws, the raw text already stored above is kept.
			stringName=editTextContactName.getText().toString();
			if (stringName.length()>0){
				try {		
					contactName=URLEncoder.encode(stringName,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			stringTel=editTextContactTel.getText().toString();
			if (stringTel.length()>0){
				try {
					contactTel=URLEncoder.encode(stringTel,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			stringEmail=editTextContactEmail.getText().toString();
			if (stringEmail.length()>0){
				try {
					contactEmail=URLEncoder.encode(stringEmail,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// The checkbox is sent as the text 1 or 0.
			if (checkBoxContactView.isChecked()){
				contactView="1";
			}else{
				contactView="0";
			}
			stringMsg=editTextContactMsg.getText().toString();
			if (stringMsg.length()>0){
				try {
					contactMsg=URLEncoder.encode(stringMsg,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		
	    // A new task per click, since an AsyncTask instance can execute only once.
	    EnquiryUploadTask enquiryUploadTask=new EnquiryUploadTask();
	    enquiryUploadTask.execute();
		}
  }
	 
	/**
	 * Permissions that checkPermissions asks for at run time.
	 */
	private static final String[] REQUIRED_SDK_PERMISSIONS = new String[]{
	    Manifest.permission.GET_ACCOUNTS,
	    Manifest.permission.READ_PHONE_STATE};

	static final int REQUEST_CODE_ASK_PERMISSIONS = 101;

	/**
	 * Collects the permissions not yet granted and requests only those; when none is missing it
	 * calls onRequestPermissionsResult itself with an all-granted array, so setView runs on both
	 * paths.
	 */
	protected void checkPermissions() {
	    final List<String> missingPermissions = new ArrayList<String>();
	    // check all required dynamic permissions
	    for (final String permission : REQUIRED_SDK_PERMISSIONS) {
	        final int result = ContextCompat.checkSelfPermission(this, permission);
	        if (result != PackageManager.PERMISSION_GRANTED) {
	            missingPermissions.add(permission);
	        }
	    }
	    if (!missingPermissions.isEmpty()) {
	        // request all missing permissions
	        final String[] permissions = missingPermissions
	                .toArray(new String[missingPermissions.size()]);
	        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
	    } else {
	        final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
	        Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
	        onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS,
	                grantResults);
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Grant results are not read: a matching request code alone runs setView, whether or not
	    // the user allowed the permissions.
	    if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
	    	setView();
	    }
	}

	// nothing to refresh once permissions are handled
	public void setView() {}

	
	 protected class EnquiryUploadTask extends AsyncTask<HttpResponse, Integer, String> {
	     ProgressDialog pd;
	     long totalSize;

	        protected void onPreExecute() {
		        pd=new ProgressDialog(activity);
		        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        pd.setMessage(Language.MyLocalizedString(activity, R.string.Sending_the_message_DT_DT_DT));
		        pd.setCancelable(false);
		        pd.show();
		}
	        protected String doInBackground(HttpResponse... urls) {
	           try{
	        	   HttpClient httpClient= new DefaultHttpClient();
	        	   BasicHttpContext httpContext=new BasicHttpContext();
	        	   HttpPost httpPost = new HttpPost("https://backend.homes-portal.example/admin/app_property_enquiry.php");
	        	   CustomMultipartEntity multipartContent=new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
						// Percent of bytes written, e.g. 300 of 1200 gives 25; totalSize is taken
						// from the entity before execute, so it is set when transfer starts.
						publishProgress((int)(((float)num/(float)totalSize) * 100));
						}
					});
			// Field names are what the server reads; the contact values go as the already
			// URL-encoded text inside each StringBody.
			multipartContent.addPart("ref",new StringBody(pRef));
			multipartContent.addPart("webser",new StringBody(pWebser));
			multipartContent.addPart("sourceid",new StringBody(sourceid));
			multipartContent.addPart("sourcetype",new StringBody(sourcetype));
			// cid was computed in onCreate from the ref, webser, sourceid and sourcetype values
			// sent in the four parts above.
			multipartContent.addPart("cid",new StringBody(cid));
			multipartContent.addPart("contactname", new StringBody(contactName));
			multipartContent.addPart("contacttel", new StringBody(contactTel));
			multipartContent.addPart("contactemail", new StringBody(contactEmail));
			multipartContent.addPart("contactview", new StringBody(contactView));
			multipartContent.addPart("contactmsg", new StringBody(contactMsg));
			httpPost.setEntity(multipartContent);
			totalSize = multipartContent.getContentLength();

	           HttpResponse response = httpClient.execute(httpPost, httpContext);
    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
    // Only the first reply line is kept and compared with UPLOADCOMPLETE_200 in onPostExecute.
    String sResponse = reader.readLine();
    // one client per post: shutting it down releases its connection
    httpClient.getConnectionManager().shutdown();
    return sResponse;

	           } catch (Exception e) {
	               // Any failure maps to Error, so onPostExecute shows the try-again message and
	               // the form stays open.
	               return "Error";
	           }
	       
	   }

	     protected void onProgressUpdate(Integer... progress) {
	         pd.setProgress(progress[0]);
	     }
	     
	        protected void onPostExecute(String result) {

	         pd.dismiss();
	         try{
				 // Success offers a single Complete button that returns RESULT_OK and finishes;
				 // any other reply leaves the activity open with its input intact.
				 if (result!=null && result.equals("UPLOADCOMPLETE_200")){
					 AlertDialog.Builder builder=new AlertDialog.Builder(activity,R.style.PopupDialogTheme);
					 builder.setMessage(Language.MyLocalizedString(activity, R.string.Your_enquiry_have_been_sent_EM));
					 builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 Intent iMsg = new Intent();
							 activity.setResult(RESULT_OK,iMsg);
							 activity.finish();
						 }
					 });
					 AlertDialog ad=builder.create();
					 ad.show();		
				 }else{
					 AlertDialog.Builder builder=new AlertDialog.Builder(activity,R.style.PopupDialogTheme);
					 
					 builder.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
					 
					 builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
					 
					 AlertDialog ad=builder.create();
					 ad.show();
				 }
	         } catch (Exception ex) {
	       
	        }
	    }

	      
	 }
	
}
