package javax.media;

/**
 * A player could not do what was asked of it (the cause is in the message).
 */
public class PlayerException
extends Exception
{
    private static final long serialVersionUID = 1L;

    public PlayerException( String message )
    {
        super( message );
    }
}
