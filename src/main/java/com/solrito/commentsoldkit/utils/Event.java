package com.solrito.commentsoldkit.utils;

/**
 * A value handed to observers once: {@link #getContentIfNotHandled()} gives it the first time only,
 * {@link #peek()} always. The content may be null.
 */
public class Event<T> {

    private final T content;
    private boolean hasBeenHandled = false;

    public Event(T content) {
        this.content = content;
    }

    public boolean getHasBeenHandled() {
        return hasBeenHandled;
    }

    /** The content, or null when it was already taken. */
    public T getContentIfNotHandled() {
        if (hasBeenHandled) {
            return null;
        }
        // Marked before returning, so later callers get null; with null content, only
        // getHasBeenHandled tells taken from empty.
        hasBeenHandled = true;
        return content;
    }

    public T peek() {
        return content;
    }
}
