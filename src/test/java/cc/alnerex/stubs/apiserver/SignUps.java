package cc.alnerex.stubs.apiserver;

import com.google.gson.JsonObject;

/** An API server on which a test signs users up and in with the texted code, as the app does. */
public class SignUps extends ApiServer {
    private String code;

    public SignUps() {
        super(0, null);
    }

    @Override
    protected void sendSms(String pNum, String text) {
        code = text.replaceAll("\\D", "");
    }

    /** Signs pNum up and in: its uid and ticket. */
    public synchronized Object[] signUp(String pNum) {
        createRegistrant(pNum);
        verifyRegistrant(pNum, code, "h");
        JsonObject in = authenticate(pNum, "h");
        return new Object[]{in.get("uid").getAsInt(), in.get("token").getAsString()};
    }
}
