package cc.alnerex.net;

import android.content.Context;

import cc.alnerex.R;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Maps an error object to a user-facing string, taken from resources or from the server reply.
 */
public class ErrorMessages
{
    public static String getErrorMessage (Object error, Context context)
    {
        // Tests run in this order, so an error matching an earlier test never reaches a later one.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.error_timeout);
        } else if (isServerOrAuthError(error)) {
            return getServerErrorMessage(error, context);
        } else if (isNetworkError(error)) {
            return context.getResources().getString(R.string.error_network);
        } else {
            return context.getResources().getString(R.string.error_unknown);
        }
    }

    private static boolean isNetworkError (Object error) {
        return (error instanceof NoConnectionError) || (error instanceof NetworkError);
    }

    private static String getServerErrorMessage (Object error, Context context)
    {
        // Only errors passing isServerOrAuthError arrive here; the cast throws if such an
        // error is not a VolleyError.
        VolleyError volleyError = (VolleyError) error;
        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            // 401  Unauthorized: this might involve credentials being incorrect.
            // 404  This might be that the server doesn't exist or has an incorrect address.
            // 422  Unprocessable Entity (WebDAV)
            // 500  Internal Server Error
            final int status = response.statusCode;
            // For these statuses the body is read as a JSON string map and its "error" value is
            // returned. Any other status gets the server-down text.
            if (status == 401 || status == 404 || status == 422 || status == 500) {
                try {
                    // Decoded with the platform default charset.
                    String jsonValues = new String(response.data);
                    Map<String, String> errorMessages = new Gson().fromJson(jsonValues,
                            new TypeToken<Map<String, String>>() {}.getType());
                    if (errorMessages != null && errorMessages.containsKey("error")) {
                        return errorMessages.get("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Used when parsing fails or the body has no "error" key; falls back to the unknown-error text.
                String message = volleyError.getMessage();
                return message != null ? message : context.getResources().getString(R.string.error_unknown);
            } else {
                // Server is probably down
                return context.getResources().getString(R.string.error_server_down);
            }
        } else {
            // Without a response object there is no status to inspect.
            return context.getResources().getString(R.string.error_unknown);
        }
    }

    private static boolean isServerOrAuthError (Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }
}
