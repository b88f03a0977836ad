package cc.alnerex.account2;

import com.android.b.l;
import com.android.b.o;
import cc.alnerex.net.RetryableRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET of "/credit/getUserCredit" for one uid; the token is not in the URL but added by b().
 */
public class UserCreditRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    private String token;

    /**
     * uid goes into the query as decimal text, so 7 gives "?uid=7".
     */
    public UserCreditRequest(  int uid, String token,
                            o.b_2 listener, 
                            o.a_2 errorListener) {
        // method 0: GET
        super(0, "/credit/getUserCredit?uid=" + uid, errorListener);
		super.a(false);

		this.token = token;
		this.listener = listener;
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
    protected void a(JSONObject domain) {
        super.a(domain);
        this.listener.a(domain);
    }

    @Override
	public Map<String, String> b() throws com.android.b.a_2 {
        Map<String, String> mapHeader = super.b();
        // A null map from super.b() is returned as is, without the token.
        if(mapHeader != null) {
            mapHeader.put("token", token);
        }
		return mapHeader;
	}

}
