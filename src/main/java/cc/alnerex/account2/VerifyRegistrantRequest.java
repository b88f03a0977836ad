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
 * POSTs pNum, verCode and password to "/app/verifyRegistrant"; unlike the other requests, the
 * result also carries the server's Date header.
 */
public class VerifyRegistrantRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    private Map<String, String>   params = new HashMap<String, String>(3);

    public VerifyRegistrantRequest ( String pNum, 
                                     String verCode, 
                                     String password, 
                                o.b_2<String> listener, 
                                        o.a_2 errorListener) {
        // method 1: POST
        super(1, "/app/verifyRegistrant", errorListener);

        super.a(false);

        this.listener = listener;

        params.put("pNum",     pNum);
        params.put("verCode",  verCode);
        params.put("password", password);
    }

    @Override
    protected o<JSONObject> a(com.android.b.j response) {
        try
        {
            String    jsonString = new String(response.b, com.android.b.a.e_2.a(response.c));
            // Invalid JSON fails here and goes to the catches, so the Date step never runs for
            // such a body.
            o<JSONObject>        res    = o.a(new JSONObject(jsonString), com.android.b.a.e_2.a(response));
            // pass the server's Date header on inside the result
            res.a.put("Date", response.c.get("Date"));
            return res;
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
        return params;
    }

    @Override
    protected void a(JSONObject domain) {
        super.a(domain);
        this.listener.a(domain);
    }

}
