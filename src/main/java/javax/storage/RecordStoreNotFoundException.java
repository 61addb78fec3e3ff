package javax.storage;

/**
 * No record store has the name, and open was not asked to create one.
 */
public class RecordStoreNotFoundException
extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public RecordStoreNotFoundException()
    {
        super();
    }
}
