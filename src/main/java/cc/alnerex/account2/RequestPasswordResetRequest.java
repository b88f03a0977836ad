package cc.alnerex.account2;

import com.android.b.l;
import com.android.b.o;
import cc.alnerex.net.RetryableRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs pNum, plus byTTS when requested, to "/app/requestResetPassword".
 */
public class RequestPasswordResetRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    private Map<String, String>   params = new HashMap<String, String>(2);

    public RequestPasswordResetRequest(   String pNum, boolean byTts, 
                                o.b_2<String> listener, 
                                        o.a_2 errorListener) {
        // method 1: POST
        super(1, "/app/requestResetPassword", errorListener);

        super.a(false);

        this.listener = listener;

        params.put("pNum", pNum);
        // byTTS is sent as "1" when true and left out entirely when false; no "0" value is ever
        // sent.
        if(byTts) params.put("byTTS", "1");
    }

    @Override
    protected o<JSONObject> a(com.android.b.j response) {
        try
        {
            String                    jsonString = new String(response.b, com.android.b.a.e_2.a(response.c));
            return o.a(new JSONObject(jsonString), com.android.b.a.e_2.a(response));
        }
        catch (UnsupportedEncodingException e) {
            return o.a(new l(e));
        }
        catch (JSONException e) {
            return o.a(new l(e));
        }
    }

    @Override
    public Map<String, String> a() throws com.android.b.a_2 {
        // The same map is returned on every call, so edits made through it stay in the request.
        return params;
    }

    @Override
    protected void a(JSONObject domain) {
        super.a(domain);
        this.listener.a(domain);
    }

}
