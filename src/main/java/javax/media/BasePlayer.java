package javax.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a player's listeners and tells them its events. Events may come from the audio threads,
 * so listeners may be added and told from any thread.
 */
public abstract class BasePlayer
implements Player
{
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    public void addPlayerListener( PlayerListener listener )
    {
        if ( listener != null )
        {
            listeners.add( listener );
        }
    }

    /**
     * Tells every listener, in the order they were added, the event and its data.
     */
    protected void notifyListeners( String event, Object data )
    {
        for ( PlayerListener listener : listeners )
        {
            listener.playerUpdate( this, event, data );
        }
    }
}
