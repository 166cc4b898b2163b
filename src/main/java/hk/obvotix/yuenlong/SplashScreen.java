package hk.obvotix.yuenlong;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

/**
 * Shows the splash layout for about two seconds, then opens MainActivity, but only when a network
 * connection is present.
 */
public class SplashScreen extends Activity {
	Thread	mSplashThread;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
		final SplashScreen splashScreen = this;
        mSplashThread = new Thread(){
			@Override
			public void run(){
				try {
					synchronized(this){
						// Timed wait on the thread's own monitor gives the delay; an interrupt
						// from onDestroy ends it without opening the main screen.
						wait(2000);
					}
				} catch(InterruptedException ex){
					return;
				}
				Intent intent = new Intent();
				intent.setClass(splashScreen, MainActivity.class);	
				startActivity(intent);
				finish();
			}
		};
		// With no connection the timer thread is never started, so the app stays here behind the
		// failure dialog.
		if (!checkInternetConnection()) {
			Dialog.connectionFailed(this);
		} else {
			mSplashThread.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving, or a rotation that makes a new splash, ends this one's delay.
		mSplashThread.interrupt();
	}

	/**
	 * False when there is no active network or it is not both available and connected.
	 */
	public boolean checkInternetConnection() {
		ConnectivityManager connec = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		if ( connec.getActiveNetworkInfo() == null ||
		     !connec.getActiveNetworkInfo().isAvailable() || 
		     !connec.getActiveNetworkInfo().isConnected() ) {
		     return false;
		} else {
		     return true;
		}
	}
}
