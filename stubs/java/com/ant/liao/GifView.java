// Stand-in for the third-party GifView widget, which no registry serves: it shows the GIF
// resource it is given (its first frame) like an ImageView.
package com.ant.liao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

	public enum GifImageType {
		WAIT_FINISH, SYNC_DECODER, COVER
	}

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		setImageResource(resId);
	}

	/** Only the first frame shows, so how frames are decoded changes nothing. */
	public void setGifImageType(GifImageType type) {
	}
}
