package com.tencent.tauth;

/** Stand-in for the QQ SDK's callback (the QQ SDK is not served by a registry). */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
