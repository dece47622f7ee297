package com.solrito.commentsoldkit.api;

/**
 * The answer of one request made through {@link CSServiceManager#makeRequest}. Declared in Java
 * without nullability annotations, so Kotlin callers may override with nullable or non-null types.
 */
public interface CSCallback<T> {
    /**
     * obj is null when a 2xx answer has no body.
     */
    void onSuccess(T obj);

    /**
     * Gets a CSServiceException for a non-2xx status or a missing sign-in; otherwise the network
     * or parsing failure itself.
     */
    void onError(Throwable t);
}
