/*
 * Receives upload progress as whole percentages and a result in which null means success.
 */
package cc.alnerex.util;

public interface UploadCallback {
    void onProgress(int percent);
    void onResult(String result); // null means succeeded
    void onFinish();
}
