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
 * POSTs pNum, oldPassword and newPassword to "/app/changePassword"; the listener gets the parsed
 * JSON.
 */
public class ChangePasswordRequest extends RetryableRequest<JSONObject> {

    private o.b_2                      listener;
    private Map<String, String>        params = new HashMap<String, String>(3);

    public ChangePasswordRequest(  String pNum, 
                                   String oldPassword, 
                                   String newPassword, 
                            o.b_2<JSONObject> listener, 
                                    o.a_2 errorListener) {
        // method 1: POST
        super(1, "/app/changePassword", errorListener);

        super.a(false);

        this.listener = listener;

        params.put("pNum",        pNum);
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
    }

    @Override
    protected o<JSONObject> a(com.android.b.j response) {
        try
        {
            // A bad charset or a body that is not JSON ends in the catches below, which return the
            // error wrapped in l instead of throwing.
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
        // Base handling runs first; the listener runs only if that call returns normally.
        super.a(domain);
        this.listener.a(domain);
    }

}
