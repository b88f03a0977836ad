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
 * POSTs pNum and password to "/app/authenticate"; the parsed JSON goes to the listener.
 */
public class AuthenticateRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    private Map<String, String>   params = new HashMap<String, String>(2);

    public AuthenticateRequest(  String pNum, 
                                 String password, 
                            o.b_2<String> listener, 
                                    o.a_2 errorListener) {
        // method 1: POST
        super(1, "/app/authenticate", errorListener);

        super.a(false);

        // The listener is not checked here; a null one fails only when a result is delivered.
        this.listener = listener;

        params.put("pNum",     pNum);
        params.put("password", password);
    }

    @Override
    protected o<JSONObject> a(com.android.b.j response) {
        try
        {
            // Both failure kinds are caught below and returned wrapped in l, never thrown.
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
        return params;
    }

    @Override
    protected void a(JSONObject domain) {
        super.a(domain);
        this.listener.a(domain);
    }

}
