package cc.alnerex.event;

public class StatusCodeMapper {

    // maps a response status to the code used in reports, -1 when unknown
    public static short mapStatusCode(int rsp) {
        int ec;
        // 404 and 405 share code 5. Every result fits in a short, for example 999 maps to 4.
        switch (rsp) {
            case 200:
                ec = 0;
                break;
            case 999:
                ec = 4;
                break;
            case 404:
            case 405:
                ec = 5;
                break;
            case 997:
                ec = 1;
                break;
            default:
                ec = -1;
                break;
        }

        return (short) ec;
    }

}
