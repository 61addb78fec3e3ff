/*
 * Keeps named stores of byte-array records in a static cache and persists each one to the
 * emulator's file for that name. open looks in the cache, then loads the file, then creates an
 * empty store. Every change through addRecord or setRecord rewrites the whole file via save.
 * Record IDs are the list index plus one, and a null slot stands for an ID with no data. The file
 * holds the version, the last-modified time and the record count, then each record as its length
 * followed by its bytes.
 */
package javax.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.ses.j2em.Emulator;

public final class RecordStore {

    /**
     * Cache of stores by name; only open adds to it, and only when it creates a new store; close
     * leaves entries in place.
     */
    private static Map stores;


    static {

        stores = new HashMap();

    }


    private String name;

    private ArrayList records;

    private boolean isOpen;

    private long lastModified;

    /**
     * Incremented by every save and restored by load, so it counts saves across runs of the
     * emulator.
     */
    private int version;


    private RecordStore( String storeName ) {

        name = storeName;

        records = new ArrayList();

        isOpen = true;

        lastModified = System.currentTimeMillis();

        version = 0;

    }


    private void ensureOpen() throws RecordStoreClosedException {

        if ( !isOpen ) {

            throw new RecordStoreClosedException();

        }

    }


    private void save() {

        lastModified = System.currentTimeMillis();

        ++version;

        final File file = Emulator.getInstance().getRecordStoreFile( name );

        try {

            // Parent directories are created first, because FileOutputStream cannot create a file
            // in a missing directory.
            file.getParentFile().mkdirs();


            final DataOutputStream out = new DataOutputStream( new FileOutputStream( file ) );


            out.writeInt( version );

            out.writeLong( lastModified );


            final int recordCount = records.size();

            out.writeInt( recordCount );


            for ( int i = 0; i < recordCount; ++i ) {

                final byte[] record = ( byte[] )records.get( i );


                if ( record != null ) {

                    out.writeInt( record.length );

                    out.write( record );

                } else {

                    // A null slot is written as length 0, so slot positions and IDs survive a
                    // reload.
                    out.writeInt( 0 );

                }

            }


            out.close();

        } catch ( FileNotFoundException e ) {

            e.printStackTrace();

        } catch ( IOException e ) {

            e.printStackTrace();

        }

    }


    /**
     * Copies from data index offset. The record goes into the first null slot, or is appended. For
     * example, with [a, null, c] it lands in slot 1 as ID 2; with [a, b] ID 3 is appended.
     */
    public final int addRecord( byte[] data, int offset, int numBytes ) throws RecordStoreClosedException {

        final byte[] record = new byte[ numBytes ];

        System.arraycopy( data, offset, record, 0, numBytes );


        // The copy above runs before this check, so a bad offset or length throws from arraycopy
        // even on a closed store.
        ensureOpen();


        int index;

        for ( index = 0; index < records.size() && records.get( index ) != null; ++index ) {

            // NOOP

        }


        final int recordID = index + 1;


        // recordID is at most the size only when the scan stopped on a null slot.
        if ( recordID <= records.size() ) {

            records.set( recordID - 1, record );

        } else {

            records.add( record );

        }


        save();


        return recordID;

    }


    /**
     * Closing twice throws. The store stays in the cache closed, and a later open opens it
     * again.
     */
    public final void close() throws RecordStoreClosedException {

        ensureOpen();


        isOpen = false;

    }


    public final int getRecordCount() throws RecordStoreClosedException {

        ensureOpen();


        // Counts every slot, null ones included, so it equals the highest valid ID.
        return records.size();

    }


    public final byte[] getRecord( int recordID ) throws RecordNotFoundException {

        ensureOpen();


        // IDs run from 1 to the slot count; an ID in range whose slot is null throws
        // RecordNotFoundException below instead.
        if ( recordID <= 0 || recordID > records.size() ) {

            throw new InvalidRecordIdException();

        }


        final byte[] record = ( byte[] )records.get( recordID - 1 );


        if ( record == null ) {

            throw new RecordNotFoundException();

        }


        return record;

    }


    /**
     * Lookup order is the cache, then the file, then a new empty store if createIfNecessary is
     * set; without it a missing store throws RecordStoreNotFoundException. A new store writes no
     * file until its first change.
     */
    public static RecordStore open( String recordStoreName, boolean createIfNecessary ) {

        RecordStore recordStore = ( RecordStore )stores.get( recordStoreName );

        if ( recordStore == null ) {

            recordStore = load( recordStoreName );

        }

        if ( recordStore == null && !createIfNecessary ) {

            throw new RecordStoreNotFoundException();

        }

        if ( recordStore == null ) {

            recordStore = new RecordStore( recordStoreName );

            stores.put( recordStoreName, recordStore );

        }

        // Reopens a cached store that close marked closed; new and loaded stores are already open
        // from the constructor.
        recordStore.isOpen = true;


        return recordStore;

    }


    public final void setRecord( int recordID, byte[] newData, int offset, int numBytes ) throws InvalidRecordIdException, RecordStoreClosedException {

        ensureOpen();


        if ( recordID <= 0 || recordID > records.size() ) {

            throw new InvalidRecordIdException();

        }


        // Copies from newData index offset; an empty slot may be filled this way.
        final byte[] record = new byte[ numBytes ];

        System.arraycopy( newData, offset, record, 0, numBytes );


        records.set( recordID - 1, record );


        save();

    }


    private static RecordStore load( String name ) {

        RecordStore recordStore = null;

        final File file = Emulator.getInstance().getRecordStoreFile( name );


        if ( file.exists() ) {

            try {

                final FileInputStream fileInputStream = new FileInputStream( file );

                recordStore = new RecordStore( name );

                final DataInputStream dataInputStream = new DataInputStream( fileInputStream );


                recordStore.version = dataInputStream.readInt();

                recordStore.lastModified = dataInputStream.readLong();


                final int recordCount = dataInputStream.readInt();

                recordStore.records.ensureCapacity( recordCount );


                for ( int i = 0; i < recordCount; ++i ) {

                    byte[] record = null;

                    final int recordSize = dataInputStream.readInt();


                    // A length of 0 is read back as a null slot, so an empty record saved earlier
                    // becomes a missing record after reload.
                    if ( recordSize != 0 ) {

                        record = new byte[ recordSize ];

                        dataInputStream.readFully( record );

                    }


                    recordStore.records.add( record );

                }


                dataInputStream.close();

            } catch ( FileNotFoundException e ) {

                // NOOP

            } catch ( IOException e ) {

                // On a read error the partly filled store is still returned, holding only the
                // records read before the failure.
                e.printStackTrace();

            }

        }


        return recordStore;

    }

}
