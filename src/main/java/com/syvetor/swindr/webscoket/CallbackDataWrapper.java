package com.syvetor.swindr.webscoket;

/**
 * Carries a callback and its result to the main thread.
 */
public class CallbackDataWrapper<T> {

    private final ICallback callback;
    private final T data;

    public CallbackDataWrapper(ICallback callback, T data) {
        this.callback = callback;
        this.data = data;
    }

    public ICallback getCallback() {
        return callback;
    }

    public T getData() {
        return data;
    }
}
