// Stand-in for the Giphy core SDK (com.giphy.sdk.core) CompletionHandler.
package com.giphy.sdk.core.network.api;

public interface CompletionHandler<T> {
    void onComplete(T result, Throwable e);
}
