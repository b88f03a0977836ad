package cc.alnerex.account;

import cc.alnerex.net.RetryableRequest;

import com.android.b.a.e_2;
import com.android.b.j;
import com.android.b.l;
import com.android.b.o;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for "/api/globalConfig" that parses the body as one JSON object.
 */
public class GlobalConfigRequest extends RetryableRequest<JSONObject> {
  private o.b_2 listener;

  public GlobalConfigRequest(o.b_2 listener, o.a_2 errorListener) {
    super(0, "/api/globalConfig", errorListener);
    super.a(false);
    this.listener = listener;
  }

  @Override
  protected o<JSONObject> a(j response) {
    try {
      // Decodes with the charset given by e_2.a(response.c). Encoding or JSON failures become
      // error results wrapped in l.
      String jsonString = new String(response.b, e_2.a(response.c));
      return o.a(new JSONObject(jsonString), e_2.a(response));
    } catch (UnsupportedEncodingException e) {
      return o.a(new l(e));
    } catch (JSONException je) {
      return o.a(new l(je));
    }
  }

  @Override
  protected void a(JSONObject jobj) {
    super.a(jobj);
    // Called after super.a. The listener must not be null.
    listener.a(jobj);
  }
}
