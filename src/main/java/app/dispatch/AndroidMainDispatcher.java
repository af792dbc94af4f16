package app.dispatch;

/**
 * Declares no members of its own; all behaviour comes from S0.m_2.
 */
public final class AndroidMainDispatcher extends S0.m_2 {
}
