package cc.alnerex.net;

import com.android.b.a_2;
import com.android.b.a.e_2;
import com.android.b.j;
import com.android.b.l;
import com.android.b.o;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.alnerex.util.PhoneUtils;

/**
 * GET with all query values in the path; the token is sent as a header, not in the URL.
 */
public class SysMessagesRequest extends RetryableRequest<JSONObject>
{
    private String token;
    private o.b_2 listener;

    public SysMessagesRequest(String token, int uid, String version, String l, String lang,
    		o.b_2 listener, o.a_2 errorListener)
    {
        // 0 = GET
        super(0, "/api/sysMessages?uid=" + uid + "&v=" + version + "&p=1&l=" + l + "&c=" + lang, errorListener);
        super.a(false);

        this.token = token;
        this.listener = listener;
    }
    
    @Override
    protected o<JSONObject> a(j response)
    {
        try {
            String jsonString = new String(response.b, e_2.a(response.c));
            JSONObject json = new JSONObject();
            // A blank body yields an object without "messages". Any other body must be a JSON
            // array, or the request fails with a parse error.
            if (!PhoneUtils.isBlank(jsonString)) {
            	json.put("messages", new JSONArray(jsonString));
            }
            return o.a(json, e_2.a(response));
        } catch (UnsupportedEncodingException e) {
            return o.a(new l(e));
        } catch (JSONException je) {
            return o.a(new l(je));
        }
    }

    @Override
    protected void a(JSONObject response)
    {
        super.a(response);
        this.listener.a(response);
    }

    @Override
	public Map<String, String> b() throws a_2 
	{
    	// The base returns a new map on each call, so adding the token here does not carry over to
    	// other requests.
    	Map<String, String> headers = super.b();
    	if (headers != null)
    		headers.put("token", token);
    	
		return headers;
	}
}
