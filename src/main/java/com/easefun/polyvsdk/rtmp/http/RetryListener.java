/*
 * Callback base class; HttpRequest calls onRetry before each retry.
 */
package com.easefun.polyvsdk.rtmp.http;

public abstract class RetryListener {
    public void onRetry(long retryCount) {
    }

    public abstract void onError(String errorMessage, int retryCount);
}
