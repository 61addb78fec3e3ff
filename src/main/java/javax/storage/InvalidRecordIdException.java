package javax.storage;

/**
 * The record ID is outside 1 to the store's record count.
 */
public class InvalidRecordIdException
extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public InvalidRecordIdException()
    {
        super();
    }
}
