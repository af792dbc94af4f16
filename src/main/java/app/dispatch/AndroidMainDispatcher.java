package app.dispatch;

/**
 * Declares no members of its own; all behaviour comes from HandlerDispatcher.
 */
public final class AndroidMainDispatcher extends HandlerDispatcher {
}
