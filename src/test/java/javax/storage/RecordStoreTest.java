/*
 * Checks RecordStore's record ids, copying from offsets, closing, reopening and saving, with every
 * store file kept in a temporary folder for each test. Before each test the j2em.storage property
 * points at that folder. After the test the earlier value is put back or cleared, so other tests
 * see the setting they started with.
 */
package javax.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ses.j2em.Emulator;

/**
 * RecordStore keeps the stores it creates in a static cache, so every test uses names of its own.
 */
class RecordStoreTest
{
    /**
     * JUnit gives each test a new, empty folder.
     */
    @TempDir
    Path folder;

    private String previousFolder;

    @BeforeEach
    void storeInTheTempFolder()
    {
        previousFolder = System.getProperty( "j2em.storage" );
        System.setProperty( "j2em.storage", folder.toString() );
    }

    @AfterEach
    void restoreTheFolder()
    {
        if ( previousFolder == null )
        {
            System.clearProperty( "j2em.storage" );
        }
        else
        {
            System.setProperty( "j2em.storage", previousFolder );
        }
    }

    private static String unique( String name )
    {
        // A random UUID suffix gives each test a store name the cache has not seen.
        return name + "-" + UUID.randomUUID();
    }

    @Test
    void addRecordReturnsTheIdThatGetRecordReads() throws Exception
    {
        final RecordStore store = RecordStore.open( unique( "ids" ), true );

        final int first = store.addRecord( new byte[] { 1 }, 0, 1 );
        final int second = store.addRecord( new byte[] { 2, 3 }, 0, 2 );

        // Ids start at 1 and rise by one per record, and since id 3 was never added, reading it
        // throws.
        assertEquals( 1, first );
        assertEquals( 2, second );
        assertArrayEquals( new byte[] { 1 }, store.getRecord( first ) );
        assertArrayEquals( new byte[] { 2, 3 }, store.getRecord( second ) );
        assertThrows( InvalidRecordIdException.class, () -> store.getRecord( 3 ) );
    }

    @Test
    void openAfterCloseGivesTheStoreOpenAgain() throws Exception
    {
        final String name = unique( "reopen" );

        RecordStore.open( name, true ).close();

        // Opening by name again after close gives a working store with no records yet.
        final RecordStore again = RecordStore.open( name, true );

        assertEquals( 0, again.getRecordCount() );
        assertEquals( 1, again.addRecord( new byte[] { 7 }, 0, 1 ) );

        again.close();

        // The closed handle rejects calls, but the record added through it is still there when the
        // store is opened anew.
        assertThrows( RecordStoreClosedException.class, again::getRecordCount );
        assertArrayEquals( new byte[] { 7 }, RecordStore.open( name, true ).getRecord( 1 ) );
    }

    @Test
    void openWithoutCreateThrowsForAMissingStoreAndCreatesNone()
    {
        final String name = unique( "missing" );

        assertThrows( RecordStoreNotFoundException.class, () -> RecordStore.open( name, false ) );
        // The second call shows that the first one created nothing.
        assertThrows( RecordStoreNotFoundException.class, () -> RecordStore.open( name, false ) );
    }

    @Test
    void addRecordAndSetRecordCopyFromTheOffset() throws Exception
    {
        final RecordStore store = RecordStore.open( unique( "offset" ), true );

        // Three bytes from index 2 are copied, and setRecord then takes two bytes from index 1 and
        // replaces the record even though its length changes.
        final int id = store.addRecord( new byte[] { 9, 9, 1, 2, 3 }, 2, 3 );

        assertArrayEquals( new byte[] { 1, 2, 3 }, store.getRecord( id ) );

        store.setRecord( id, new byte[] { 9, 4, 5, 9 }, 1, 2 );

        assertArrayEquals( new byte[] { 4, 5 }, store.getRecord( id ) );
    }

    @Test
    void recordsSurviveAFreshLoadFromTheFile() throws Exception
    {
        final String name = unique( "saved" );
        final RecordStore store = RecordStore.open( name, true );

        store.addRecord( new byte[] { 1, 2 }, 0, 2 );
        store.addRecord( new byte[] { 3 }, 0, 1 );
        // Record 1 is replaced with 5,6,7 before close, so the file must hold the newest contents.
        store.setRecord( 1, new byte[] { 5, 6, 7 }, 0, 3 );
        store.close();

        final File saved = Emulator.getInstance().getRecordStoreFile( name );

        // The store file lands in the temporary folder set before the test.
        assertEquals( folder.toFile(), saved.getParentFile() );

        // The store just written stays cached: load its file under a name never opened.
        final String copy = unique( "copy" );

        Files.copy( saved.toPath(), Emulator.getInstance().getRecordStoreFile( copy ).toPath() );

        // A name never opened has no cached store, so opening it without create must read the
        // copied file.
        final RecordStore loaded = RecordStore.open( copy, false );

        assertEquals( 2, loaded.getRecordCount() );
        assertArrayEquals( new byte[] { 5, 6, 7 }, loaded.getRecord( 1 ) );
        assertArrayEquals( new byte[] { 3 }, loaded.getRecord( 2 ) );
    }
}
