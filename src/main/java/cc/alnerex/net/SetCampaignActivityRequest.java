package cc.alnerex.net;

import com.android.b.a_2;
import com.android.b.a.e_2;
import com.android.b.j;
import com.android.b.l;
import com.android.b.o;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a campaign activity id for a user and hands back the parsed JSON body.
 */
public class SetCampaignActivityRequest extends RetryableRequest<JSONObject>
{
  /**
   * Sized for the three fields set below.
   */
  private Map<String, String> params = new HashMap<String, String>(3);
  private o.b_2 listener;

  public SetCampaignActivityRequest(int userId, String userToken, int actId, o.b_2 listener, o.a_2 errorListener)
  {
    // 1 = POST
    super(1, "/campaign/setUserCampaignAcitivity", errorListener);
    super.a(false);

    this.listener = listener;

    params.put("uid", Integer.toString(userId));
    params.put("token", userToken);
    params.put("actId", Integer.toString(actId));
  }

  @Override
  protected o<JSONObject> a(j response)
  {
    // Charset and JSON failures come back as error results rather than exceptions.
    try {
      String jsonString = new String(response.b, e_2.a(response.c));
      return o.a(new JSONObject(jsonString), e_2.a(response));
    } catch (UnsupportedEncodingException e) {
      return o.a(new l(e));
    } catch (JSONException je) {
      return o.a(new l(je));
    }
  }

  @Override
  public Map<String, String> a() throws a_2 {
    return params;
  }

  @Override
  protected void a(JSONObject response)
  {
    // The base handler starts stats reporting before the listener runs.
    super.a(response);
    this.listener.a(response);
  }
}
