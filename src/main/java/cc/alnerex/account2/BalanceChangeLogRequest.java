package cc.alnerex.account2;

import com.android.b.l;
import com.android.b.o;
import cc.alnerex.net.RetryableRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET of the balance change log for one uid; the token is not in the URL but added by b().
 */
public class BalanceChangeLogRequest extends RetryableRequest<JSONObject> {

    private o.b_2 listener;
    private String token;

    /**
     * A value of -99 for before, after or limit drops that parameter, so -99 itself can never be
     * sent. Example: uid 5, after 100, the others -99 gives "?uid=5&after=100".
     */
    public BalanceChangeLogRequest( int uid, String token,
                                    long before, long after, int limit,
                                    o.b_2 listener, 
                                    o.a_2 errorListener) {

        // method 0: GET; -99 leaves the optional query parameter out
        super(0, "/api/getBalanceChangeLog?uid=" + uid
                        + (before != -99 ? "&before=" + before : "")
                        + (after != -99  ? "&after=" + after : "")
                        + (limit != -99  ? "&limit=" + limit : "")
                        , errorListener);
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
        // If super.b() returns null, null is passed back and no token is added.
        if(mapHeader != null) {
            mapHeader.put("token", token);
        }
		return mapHeader;
	}

}
