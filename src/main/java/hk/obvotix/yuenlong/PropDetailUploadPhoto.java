/*
 * Shows a chosen photo as a scaled bitmap and uploads it as a JPEG in a multipart POST, with a
 * progress dialog, then returns a result to the caller. onChangeLocale reads the image path,
 * source and property keys from the intent extras and loads the bitmap. uploadOnClick starts
 * ImageUploadTask, which reads that shared bitmap on a background thread, and onDestroy recycles
 * it. The task's onPostExecute checks the server's first reply line and, on success, asks whether
 * to continue before finishing with RESULT_OK or RESULT_CANCELED.
 */
package hk.obvotix.yuenlong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class PropDetailUploadPhoto extends ABActivity {
	private Activity activity;
	private String pRef,pWebser;
	private int pImageFrom;
	String pImagePath;
	Uri imageUri;
	private Bitmap bitmap=null;
	/**
	 * Size passed to Utils.getThumbnail; the upload compresses this loaded bitmap, not the file at
	 * pImagePath.
	 */
	final int IMAGE_SIZE=900;
	
	/**
	 * Compared with the imageFrom extra to pick the follow-up question after a successful upload.
	 */
	private static final int UPLOAD_FROM_CAMERA=1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.propdetailuploadphoto);
		
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	pImagePath=extras.getString("imagePath");
        	pImageFrom=extras.getInt("imageFrom");
        	pRef=extras.getString("ref");
        	pWebser=extras.getString("webser");
        }
		
        imageUri=Uri.parse(pImagePath);
        bitmap=Utils.getThumbnail(this,imageUri,IMAGE_SIZE);
		ImageView imageView=(ImageView)findViewById(R.id.imageView);
		imageView.setImageBitmap(bitmap);
		activity=this;
	}
	
	public void uploadOnClick(View v){
		if (bitmap!=null){
			ImageUploadTask imageUploadTask=new ImageUploadTask();
			imageUploadTask.execute();
		}
	}
	public void cancelOnClick(View v){
		setResult(RESULT_CANCELED,new Intent());
		finish();
	}
	@Override
	public void onDestroy(){
		// Recycling frees the pixel memory, and nulling the field makes a later uploadOnClick do
		// nothing instead of using a recycled bitmap.
		if (bitmap!=null){
			bitmap.recycle();
			bitmap=null;
		}
		super.onDestroy();
	}
	
	protected class ImageUploadTask extends AsyncTask<HttpResponse, Integer, String> {
     ProgressDialog pd;
     long totalSize;
        protected void onPreExecute() {
        pd=new ProgressDialog(activity);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(Language.MyLocalizedString(activity, R.string.Uploading_Photo_DT_DT_DT));
        pd.setCancelable(false);
        pd.show();
	}
        protected String doInBackground(HttpResponse... urls) {
           try{
        	   String photoType="upload_unit";
        	   // The toggle sets the op value that goes into both the query string and the
        	   // checksum: checked gives upload_view, otherwise upload_unit.
        	   if(((ToggleButton) findViewById(R.id.buttonUnitView)).isChecked()){
        		   photoType="upload_view";
        	   }

        	   // request checksum: MD5 of the request fields plus a shared salt
        	   String cid=Utils.md5(pRef+pWebser+photoType+"YOUR_UPLOAD_SALT");
        	   HttpClient httpClient= new DefaultHttpClient();
        	   BasicHttpContext httpContext=new BasicHttpContext();
        	   HttpPost httpPost = new HttpPost("https://backend.homes-portal.example/admin/app_property_uploadphoto.php?"+"ref="+pRef+"&webser="+pWebser+"&op="+photoType+"&cid="+cid);
        	   CustomMultipartEntity multipartContent=new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {

					@Override
					public void transferred(long num) {
					// Percent of bytes written, e.g. 450000 of 900000 gives 50; totalSize is set
					// before execute, so it is known when this first fires.
					publishProgress((int)(((float)num/(float)totalSize) * 100));
					
					}
			});
        	   ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	   // JPEG at quality 85 in memory; the whole byte array becomes the single part
        	   // imgfile[] with file name AndroidPhoto.jpg.
        	   bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        	   byte[] data = bos.toByteArray();
        	   ByteArrayBody bab=new ByteArrayBody(data,"AndroidPhoto.jpg");
        	   multipartContent.addPart("imgfile[]", bab);

        	   httpPost.setEntity(multipartContent);
        	   totalSize = multipartContent.getContentLength();
        	   HttpResponse response = httpClient.execute(httpPost, httpContext);
        	   BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        	   // Only the first reply line is kept; onPostExecute compares it with
        	   // UPLOADCOMPLETE_200.
        	   String sResponse = reader.readLine();
        	   // one client per post: shutting it down releases its connection
        	   httpClient.getConnectionManager().shutdown();
        	   return sResponse;
           } catch (Exception e) {
               // Any failure, network errors included, becomes the string Error, which
               // onPostExecute shows as the try-again message.
               return "Error";
           }
	}

	 protected void onProgressUpdate(Integer... progress) {
	     pd.setProgress(progress[0]);
	     }
	 
 protected void onPostExecute(String result) {

     pd.dismiss();
     try{
		 if (result!=null && result.equals("UPLOADCOMPLETE_200")){
			 AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			 builder.setTitle(Language.MyLocalizedString(activity, R.string.Upload_Complete));
			 // Camera photos ask whether to take another and others ask for the next choice;
			 // either button finishes the activity, Complete with RESULT_OK and OK with
			 // RESULT_CANCELED.
			 if (pImageFrom==UPLOAD_FROM_CAMERA){
				 builder.setMessage(Language.MyLocalizedString(activity, R.string.Take_photo_again_QM));
			 }else{
				 builder.setMessage(Language.MyLocalizedString(activity, R.string.Choose_next_photo_QM));
			 }
			 builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 Intent iMsg = new Intent();
					 activity.setResult(RESULT_OK,iMsg);
					 activity.finish();
				 }
			 });
			 builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 Intent iMsg = new Intent();
						 activity.setResult(RESULT_CANCELED,iMsg);
						 activity.finish();
					}		
			 });
			 AlertDialog ad=builder.create();
			 ad.show();		
		 }else{
			 AlertDialog.Builder builder=new AlertDialog.Builder(activity);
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
