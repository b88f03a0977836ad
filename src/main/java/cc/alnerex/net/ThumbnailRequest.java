package cc.alnerex.net;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/**
 * Downloads a user's photo and decodes it to a Bitmap at full size.
 */
public class ThumbnailRequest extends ImageRequest
{
	public ThumbnailRequest(String url, int uid, Response.Listener<Bitmap> listener,
			Response.ErrorListener errorListener)
	{
		super(url, listener, 0, 0, Bitmap.Config.ARGB_8888, errorListener);
	}
}
