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
 * POSTs pNum, verCode and the new password to "/app/resetPasswordByVercode".
 */
public class ResetPasswordByVercodeRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    private Map<String, String>   params = new HashMap<String, String>(3);

    public ResetPasswordByVercodeRequest(  String pNum, 
                                           String verCode, 
                                           String password, 
                                o.b_2<String> listener, 
                                        o.a_2 errorListener) {
        // method 1: POST
        super(1, "/app/resetPasswordByVercode", errorListener);

        super.a(false);

        this.listener = listener;

        // HashMap accepts null values, so a null argument is stored here, not rejected.
        params.put("pNum",     pNum);
        params.put("verCode",  verCode);
        params.put("password", password);
    }

    @Override
    protected o<JSONObject> a(com.android.b.j response) {
        try
        {
            // The catches below turn a bad charset or a non-JSON body into a returned l instead of
            // an exception.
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
        // The same map instance is returned on every call.
        return params;
    }

    @Override
    protected void a(JSONObject domain) {
        super.a(domain);
        this.listener.a(domain);
    }

}
