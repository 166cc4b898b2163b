/*
 * Holds one ImageView in a static field shared by all callers; both methods ignore their context
 * argument.
 */
package hk.obvotix.yuenlong;

import android.content.Context;
import android.widget.ImageView;

public class PropListImage{
	
	private static ImageView imageview;
	
	public static ImageView getImageView(Context context) {
		return imageview;
	}

	public static void setImageView(Context context, ImageView imageview) {
		PropListImage.imageview = imageview;
	}
}
