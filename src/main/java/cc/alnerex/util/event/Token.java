package cc.alnerex.util.event;

/**
 * Dummy class whose instances are used as tokens.
 */
public class Token {
}
