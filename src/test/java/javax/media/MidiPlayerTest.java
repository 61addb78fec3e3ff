/*
 * Checks MidiPlayer's start, stop, rewind and loop count against the events the player reports. A
 * one-note sequence is written once as MIDI file bytes. Each test builds a player on those bytes,
 * and the player's listener queues every event with its arrival time, which next then takes in
 * order with a timeout. The time between "started" and "endOfMedia" shows whether the player began
 * from the start and how many times it played.
 */
package javax.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plays a 400 ms sequence through Java's sequencer and synthesizer; on a machine without sound
 * hardware the stand-in audio device of stubs/ takes the sound.
 */
class MidiPlayerTest
{
    // One note of 384 ticks at 480 ticks a quarter and the default 120 beats a minute.
    private static final long LENGTH_MS = 400;

    /**
     * Written once before all tests, and each player reads its own stream over the same bytes.
     */
    private static byte[] midi;

    private record Event( String name, long nanos )
    {
    }

    /**
     * The listener may report from another thread, and the blocking queue lets next wait for an
     * event with a timeout.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void writeSequence() throws Exception
    {
        // 480 ticks per quarter note is the resolution the 384-tick note is counted in.
        final Sequence sequence = new Sequence( Sequence.PPQ, 480 );
        final Track track = sequence.createTrack();

        track.add( new MidiEvent( new ShortMessage( ShortMessage.NOTE_ON, 0, 60, 100 ), 0 ) );
        // The note-off at tick 384 is the track's last event and so sets the sequence's length.
        track.add( new MidiEvent( new ShortMessage( ShortMessage.NOTE_OFF, 0, 60, 0 ), 384 ) );

        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Writes a type 0 file, which holds a single track.
        MidiSystem.write( sequence, 0, out );
        midi = out.toByteArray();
    }

    private MidiPlayer newPlayer()
    {
        final MidiPlayer player = new MidiPlayer( new ByteArrayInputStream( midi ) );

        player.addPlayerListener( ( source, event, data ) -> {
            assertSame( player, source );
            events.add( new Event( event, System.nanoTime() ) );
        } );

        return player;
    }

    /**
     * Fails unless the next event arrives within the timeout and carries the expected name, so
     * events must come in exactly the order asserted.
     */
    private Event next( String expected, long timeoutMs ) throws InterruptedException
    {
        final Event event = events.poll( timeoutMs, TimeUnit.MILLISECONDS );

        assertNotNull( event, "no \"" + expected + "\" within " + timeoutMs + " ms" );
        assertEquals( expected, event.name() );

        return event;
    }

    private static long millisBetween( Event from, Event to )
    {
        return ( to.nanos() - from.nanos() ) / 1_000_000;
    }

    @Test
    void startStopAndTheEndAreReportedAndAStartAfterTheEndPlaysAgain() throws Exception
    {
        final MidiPlayer player = newPlayer();

        player.start();
        next( "started", 1000 );
        Thread.sleep( 100 );
        // Stopping 100 ms in, well before the end, leaves a paused position for the next start to
        // resume from.
        player.stop();
        next( "stopped", 1000 );

        player.start();
        next( "started", 1000 );
        next( "endOfMedia", 3000 );

        // Ended: start rewinds and plays the whole sequence again.
        player.start();

        final Event started = next( "started", 1000 );
        final Event ended = next( "endOfMedia", 3000 );

        // A full play takes 400 ms, so at least 320 ms shows the player did not resume at the end
        // and finish at once.
        assertTrue( millisBetween( started, ended ) >= LENGTH_MS - 80, "played again from the start: " + millisBetween( started, ended ) + " ms" );
    }

    @Test
    void theLoopCountIsHowManyTimesItPlaysInAll() throws Exception
    {
        final MidiPlayer player = newPlayer();

        player.setLoopCount( 2 );
        player.start();

        final Event started = next( "started", 1000 );
        final Event ended = next( "endOfMedia", 5000 );
        final long ms = millisBetween( started, ended );

        // Twice is 800 ms; three times (a repeat count of 2) would be 1200.
        assertTrue( ms >= 2 * LENGTH_MS - 100 && ms < 2 * LENGTH_MS + 300, "played for " + ms + " ms" );
        // No further event within one more length rules out a third play.
        assertNull( events.poll( LENGTH_MS, TimeUnit.MILLISECONDS ), "nothing after the end" );
    }

    @Test
    void loopCountMinusOneLoopsUntilStopped() throws Exception
    {
        final MidiPlayer player = newPlayer();

        player.setLoopCount( -1 );
        player.start();
        next( "started", 1000 );

        // No "endOfMedia" within three lengths, 1200 ms, means the player kept looping.
        assertNull( events.poll( 3 * LENGTH_MS, TimeUnit.MILLISECONDS ), "still looping" );

        player.stop();
        next( "stopped", 1000 );
        // Stop ends the looping, and no event follows within one length.
        assertNull( events.poll( LENGTH_MS, TimeUnit.MILLISECONDS ), "nothing after the stop" );
    }

    @Test
    void rewindWhileStoppedPlaysFromTheBeginning() throws Exception
    {
        final MidiPlayer player = newPlayer();

        player.start();
        next( "started", 1000 );
        // Stopped 300 ms in, a resume would reach the end after about 100 ms.
        Thread.sleep( LENGTH_MS * 3 / 4 );
        player.stop();
        next( "stopped", 1000 );

        // rewind while stopped moves back to the start, so the next start plays the full 400 ms.
        player.rewind();
        player.start();

        final Event started = next( "started", 1000 );
        final Event ended = next( "endOfMedia", 3000 );

        assertTrue( millisBetween( started, ended ) >= LENGTH_MS - 80, "played from the start: " + millisBetween( started, ended ) + " ms" );
    }
}
