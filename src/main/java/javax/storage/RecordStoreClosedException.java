package javax.storage;

/**
 * The record store is closed: open it again before using it.
 */
public class RecordStoreClosedException
extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public RecordStoreClosedException()
    {
        super();
    }
}
