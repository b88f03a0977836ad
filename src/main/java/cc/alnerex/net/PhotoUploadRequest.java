package cc.alnerex.net;

import c.a.a.a.k_2;
import c.a.a.a.g.a.k;

import com.android.b.a_2;
import com.android.b.a.e_2;
import com.android.b.j;
import com.android.b.l;
import com.android.b.o;
import com.android.b.u;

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
	private final o.b_2<JSONObject> listener;
	private k_2 entity;
  
	public PhotoUploadRequest(int uId, String uToken, File photoFile,
      o.b_2<JSONObject> listener, o.a_2 errorListener) {
		// 1 = POST
		super(1, "/profile/upload_photo", errorListener);
		this.listener = listener;

		k g = k.a();
		g.a("uid", String.valueOf(uId));
		g.a("token", uToken);
		g.a("photo", photoFile);
		// The entity is built once here and written again on every e() call, so each retry sends
		// the same parts.
		this.entity = g.c();
	}

	@Override
	protected o<JSONObject> a(j response)
	{
		try {
			String jsonString = new String(response.b, e_2.a(response.c));
			return o.a(new JSONObject(jsonString), e_2.a(response));
		} catch (UnsupportedEncodingException e) {
			return o.a(new l(e));
		} catch (JSONException je) {
			return o.a(new l(je));
		}
	}

	@Override
	protected void a(JSONObject response) {
		super.a(response);
		this.listener.a(response);
	}

	@Override
	public String d() {
		// Taken from the same entity that e() writes, so the header and the body stay paired.
		return this.entity.d().d();
	}

	@Override
	public byte[] e() throws a_2 {
		// The whole encoded photo is held in memory. On IOException the message is logged and
		// whatever was written so far is returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			this.entity.a(bos);
		} catch (IOException e) {
			u.c("IOException writing to ByteArrayOutputStream");
		}
		return bos.toByteArray();
	}
}
