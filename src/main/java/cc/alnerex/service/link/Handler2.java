package cc.alnerex.service.link;

/**
 * A callback that a data helper calls back into when it needs something it can't get locally,
 * e.g. a profile fetched from the server.
 */
public interface Handler2 {
    Object handle(Object... args);
}
