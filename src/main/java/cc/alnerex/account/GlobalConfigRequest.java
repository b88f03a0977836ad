/*
 * Volley GET request for /api/globalConfig that parses the response body into a JSONObject and
 * hands it to the listener given at construction, after the superclass's own delivery step.
 */
package cc.alnerex.account;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import cc.alnerex.net.RetryableRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfigRequest extends RetryableRequest<JSONObject> {
  private Response.Listener listener;

  public GlobalConfigRequest(Response.Listener listener, Response.ErrorListener errorListener) {
    super(Method.GET, "/api/globalConfig", errorListener);
    // Caching is off, so every fetch goes to the network instead of using a stored response.
    setShouldCache(false);
    this.listener = listener;
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    try {
      // Decodes with the charset given by HttpHeaderParser.parseCharset(response.headers).
      // Encoding or JSON failures become error results wrapped in ParseError.
      String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
      // On success the parsed object is delivered with a cache entry built from the response
      // headers.
      return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    } catch (JSONException je) {
      return Response.error(new ParseError(je));
    }
  }

  @Override
  protected void deliverResponse(JSONObject jobj) {
    super.deliverResponse(jobj);
    // Called after super.deliverResponse. The listener must not be null.
    listener.onResponse(jobj);
  }
}
