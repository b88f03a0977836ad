package cc.alnerex.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.VolleyLog;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a photo as a multipart form; both the body and its content type come from one entity.
 */
public class PhotoUploadRequest extends RetryableRequest<JSONObject>
{
	private final Response.Listener<JSONObject> listener;
	private HttpEntity entity;
  
	public PhotoUploadRequest(int uId, String uToken, File photoFile,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "/profile/upload_photo", errorListener);
		this.listener = listener;

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("uid", String.valueOf(uId));
		builder.addTextBody("token", uToken);
		builder.addBinaryBody("photo", photoFile);
		// The entity is built once here and written again on every getBody() call, so each retry sends
		// the same parts.
		this.entity = builder.build();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
	{
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		super.deliverResponse(response);
		this.listener.onResponse(response);
	}

	@Override
	public String getBodyContentType() {
		// Taken from the same entity that getBody() writes, so the header and the body stay paired.
		return this.entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The whole encoded photo is held in memory. On IOException the message is logged and
		// the request fails with an error instead of sending a partial body.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			this.entity.writeTo(bos);
		} catch (IOException e) {
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
			throw new AuthFailureError("Could not write the multipart body", e);
		}
		return bos.toByteArray();
	}
}
