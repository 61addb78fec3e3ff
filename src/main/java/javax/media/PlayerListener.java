package javax.media;

/**
 * Told of a player's events: "started", "stopped" and "endOfMedia".
 */
public interface PlayerListener
{
    void playerUpdate( Player player, String event, Object data );
}
