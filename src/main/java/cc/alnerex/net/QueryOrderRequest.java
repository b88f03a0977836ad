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
 * Posts a prepay id to the WeChat order query and passes the parsed JSON body to the listener.
 */
public class QueryOrderRequest extends RetryableRequest<JSONObject>
{
    private Map<String, String> params = new HashMap<String, String>(4);
    private o.b_2 listener;

    public QueryOrderRequest(String uEmail, int uId, String prepayId, o.b_2 listener, o.a_2 errorListener)
    {
        // 1 = POST
        super(1, "/buy/weChat/queryOrder", errorListener);
        super.a(false);

        this.listener = listener;

        // As in the prepay request, "token" carries the uEmail argument.
        params.put("token", uEmail);
        params.put("uid", String.valueOf(uId));
        params.put("prepayId", prepayId);
    }

    @Override
    protected o<JSONObject> a(j response)
    {
        // Charset and JSON failures become error results, so the listener only ever sees a parsed
        // object.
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
        // Stats reporting is started before the listener runs.
        super.a(response);
        this.listener.a(response);
    }
}
