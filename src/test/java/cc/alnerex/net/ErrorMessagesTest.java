package cc.alnerex.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cc.alnerex.R;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static ServerError serverError(int status, String body) {
        return new ServerError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8),
                null, false));
    }

    @Test
    public void showsTheServersOwnErrorText() {
        assertEquals("Wrong password",
                ErrorMessages.getErrorMessage(serverError(422, "{\"error\":\"Wrong password\"}"), context));
    }

    @Test
    public void fallsBackToItsOwnTextsByErrorKind() {
        assertEquals(context.getString(R.string.error_server_down),
                ErrorMessages.getErrorMessage(serverError(503, "{\"error\":\"busy\"}"), context));
        assertEquals(context.getString(R.string.error_timeout),
                ErrorMessages.getErrorMessage(new TimeoutError(), context));
        assertEquals(context.getString(R.string.error_network),
                ErrorMessages.getErrorMessage(new NoConnectionError(), context));
        assertEquals(context.getString(R.string.error_unknown),
                ErrorMessages.getErrorMessage(new ServerError(), context));
    }

    @Test
    public void aServerErrorPageWithoutAnErrorKeyGetsTheUnknownErrorText() {
        assertEquals(context.getString(R.string.error_unknown),
                ErrorMessages.getErrorMessage(serverError(500, "<html>Internal Server Error</html>"), context));
    }
}
