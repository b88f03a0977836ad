package cc.alnerex.net;

import com.android.b.a_2;
import com.android.b.a.e_2;
import com.android.b.j;
import com.android.b.l;
import com.android.b.o;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts Google purchase data with its signature for validation and passes the parsed JSON reply
 * on.
 */
public class GoogleValidateRequest extends RetryableRequest<JSONObject>
{
	private Map<String, String> params = new HashMap<String, String>(4);
	private o.b_2 listener;

	public GoogleValidateRequest(int uId, String uEmail, String signedData, String signature,
			o.b_2 listener, o.a_2 errorListener)
    {
        // 1 = POST
        super(1, "/buy/google/validate", errorListener);
        super.a(false);

        this.listener = listener;

		// "token" carries the uEmail argument.
		params.put("token", uEmail);
		params.put("uid", String.valueOf(uId));
		params.put("signedData", signedData);
		params.put("signature", signature);
    }

	@Override
	protected o<JSONObject> a(j response)
	{
		// Charset and JSON failures are returned as error results, not thrown.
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
	public Map<String, String> a() throws a_2 {
		return params;
	}

	@Override
	protected void a(JSONObject response)
	{
		// Stats reporting starts before the listener.
		super.a(response);
		this.listener.a(response);
	}
}
