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
 * POSTs only pNum to "/app/createRegistrant"; the listener receives the parsed JSON.
 */
public class CreateRegistrantRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    /**
     * Capacity 1 is only a sizing hint; the map grows if more parameters are added.
     */
    private Map<String, String>   params = new HashMap<String, String>(1);

    public CreateRegistrantRequest(  String pNum, 
                            o.b_2<String> listener, 
                                    o.a_2 errorListener) {
        // method 1: POST
        super(1, "/app/createRegistrant", errorListener);

        super.a(false);

        this.listener = listener;

        params.put("pNum", pNum);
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
        // Base handling runs first, then the listener; an exception in the base call skips the
        // listener.
        super.a(domain);
        this.listener.a(domain);
    }

}
