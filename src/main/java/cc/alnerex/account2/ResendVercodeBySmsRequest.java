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
 * POSTs pNum, plus byTTS when requested, to "/app/resendVercodeBySMS".
 */
public class ResendVercodeBySmsRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    /**
     * Capacity 2 covers both possible keys; it is only a sizing hint.
     */
    private Map<String, String>   params = new HashMap<String, String>(2);

    public ResendVercodeBySmsRequest( String pNum, boolean byTts, 
                                o.b_2<String> listener, 
                                        o.a_2 errorListener) {
        // method 1: POST
        super(1, "/app/resendVercodeBySMS", errorListener);

        super.a(false);

        this.listener = listener;

        params.put("pNum", pNum);
        // With byTts false the key is absent rather than set to "0".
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
        return params;
    }

    @Override
    protected void a(JSONObject domain) {
        // The base class handles the result first; the listener runs only if that returns
        // normally.
        super.a(domain);
        this.listener.a(domain);
    }

}
