package cc.alnerex.net;

import com.android.b.a_2;
import com.android.b.a.e_2;
import com.android.b.j;
import com.android.b.o;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts the inbox range for a user; the response body is never parsed.
 */
public class SysMessageInboxRequest extends RetryableRequest<JSONObject>
{
	private Map<String, String> params = new HashMap<String, String>(4);
	private o.b_2 listener;

	public SysMessageInboxRequest(String token, int uid, long first, long last,
			o.b_2 listener, o.a_2 errorListener)
    {
        // 1 = POST
        super(1, "/api/sysMessageInbox", errorListener);
        super.a(false);

        this.listener = listener;

		params.put("token", token);
		params.put("uid", String.valueOf(uid));
        
        // Bounds of 0 or below are left out of the form entirely.
        if (first > 0)
        	params.put("fid", Long.toString(first));
        if (last > 0)
        	params.put("bid", Long.toString(last));
    }

	@Override
	protected o<JSONObject> a(j response)
	{
		// Always an empty object, so the listener learns only that the call succeeded.
		return o.a(new JSONObject(), e_2.a(response));
	}

	@Override
	public Map<String, String> a() throws a_2 {
		return params;
	}

	@Override
	protected void a(JSONObject response)
	{
		super.a(response);
		this.listener.a(response);
	}
}
