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
 * Posts the WeChat prepay form and hands the parsed JSON body to the listener.
 */
public class PrepayRequest extends RetryableRequest<JSONObject>
{
    private Map<String, String> params = new HashMap<String, String>(4);
    private o.b_2 listener;

    public PrepayRequest(String uEmail, int uId, String productId, String feeType, o.b_2 listener, o.a_2 errorListener)
    {
        // 1 = POST
        super(1, "/buy/weChat/prepay", errorListener);
        super.a(false);

        this.listener = listener;

        // The "token" field is filled from the uEmail argument, as the constructor receives it.
        params.put("token", uEmail);
        params.put("uid", String.valueOf(uId));
        params.put("productId", productId);
        params.put("feeType", feeType);
    }

    @Override
    protected o<JSONObject> a(j response)
    {
        // A body in an unknown charset, or one that is not a JSON object, comes back as an error
        // result instead of being thrown.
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
        // The base handler starts the stats report thread first; the listener runs afterwards on
        // this thread.
        super.a(response);
        this.listener.a(response);
    }
}
