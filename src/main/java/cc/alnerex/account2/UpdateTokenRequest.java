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
 * POSTs uid and token to "/api/updateToken"; here the token is a parameter, not added by b() as in
 * the credit and balance requests.
 */
public class UpdateTokenRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    private Map<String, String>   params = new HashMap<String, String>(2);

    public UpdateTokenRequest(  int uid, 
                                String token, 
                            o.b_2 listener, 
                                    o.a_2 errorListener) {
        // method 1: POST
        super(1, "/api/updateToken", errorListener);

        super.a(false);

        this.listener = listener;

        // uid is sent as decimal text, so 42 becomes "42" and -1 becomes "-1".
        params.put("uid", String.valueOf(uid));
        params.put("token", token);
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
        return params;
    }

    @Override
    protected void a(JSONObject domain) {
        // Base handling runs before the listener.
        super.a(domain);
        this.listener.a(domain);
    }

}
