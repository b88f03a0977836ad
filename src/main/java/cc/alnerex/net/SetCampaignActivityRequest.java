/*
 * Posts a user id, token and activity id to the campaign endpoint and forwards the server's JSON
 * object to the listener. The three form fields are set once and returned by getParams on each
 * attempt, so a host switch by the retry policy resends them unchanged.
 */
package cc.alnerex.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCampaignActivityRequest extends RetryableRequest<JSONObject>
{
  private Map<String, String> params = new HashMap<String, String>(3);
  private Response.Listener listener;

  public SetCampaignActivityRequest(int userId, String userToken, int actId, Response.Listener listener, Response.ErrorListener errorListener)
  {
    super(Method.POST, "/campaign/setUserCampaignAcitivity", errorListener);
    setShouldCache(false);

    this.listener = listener;

    params.put("uid", Integer.toString(userId));
    params.put("token", userToken);
    params.put("actId", Integer.toString(actId));
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
  {
    try {
      // Undecodable or non-object bodies become a ParseError and reach the error listener instead.
      String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
      return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    } catch (JSONException je) {
      return Response.error(new ParseError(je));
    }
  }

  @Override
  public Map<String, String> getParams() throws AuthFailureError {
    return params;
  }

  @Override
  protected void deliverResponse(JSONObject response)
  {
    // super first starts the asynchronous stats report that also updates host priority; only then
    // does the listener run.
    super.deliverResponse(response);
    this.listener.onResponse(response);
  }
}
