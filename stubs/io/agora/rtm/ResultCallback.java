package io.agora.rtm;

/** Stand-in for the Agora RTM SDK (not served): the outcome of an asynchronous call. */
public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
