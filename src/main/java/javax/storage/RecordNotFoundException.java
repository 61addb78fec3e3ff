package javax.storage;

/**
 * The record ID is valid but its slot holds no record.
 */
public class RecordNotFoundException
extends Exception
{
    private static final long serialVersionUID = 1L;

    public RecordNotFoundException()
    {
        super();
    }
}
