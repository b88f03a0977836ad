package cc.alnerex.receiver;

/** An owned product: the store's signed purchase data and its signature. */
public class Purchase {
    private final String sku;
    private final String token;
    private final String signedData;
    private final String signature;

    Purchase(String sku, String token, String signedData, String signature) {
        this.sku = sku;
        this.token = token;
        this.signedData = signedData;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getSignedData() {
        return signedData;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase " + sku + " " + signedData;
    }
}
