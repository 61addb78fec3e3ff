/*
 * Checks how a ClipPlayer loops and restarts by playing a quarter-second tone built in memory and
 * watching the Clip the player opens. clipOf lists the open Clips before and after it builds the
 * player, and the new one is the player's Clip. Each test drives the player and then asserts on
 * that Clip's STOP event, frame positions and running state, with timeouts well above the sound's
 * length.
 */
package javax.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;

/**
 * Plays a WAV made here through a ClipPlayer. The player keeps its Clip to itself, so the test
 * finds it among the open lines of the mixers; on a machine without sound hardware the stand-in
 * audio device of stubs/ provides it.
 */
class ClipPlayerTest
{
    // A quarter second of a 440 Hz tone, 8000 frames a second.
    private static final int FRAMES = 2000;
    /**
     * 2000 frames at 8000 frames a second last 2000 / 8000 = 0.25 s.
     */
    private static final long LENGTH_MS = 250;

    private static byte[] wav() throws Exception
    {
        // Signed 16-bit mono little-endian audio, so each frame is two bytes with the low byte
        // first.
        final AudioFormat format = new AudioFormat( 8000f, 16, 1, true, false );
        final byte[] pcm = new byte[ FRAMES * 2 ];

        for ( int i = 0; i < FRAMES; ++i )
        {
            // A peak of 8000 stays well inside the signed 16-bit range, and at 440 Hz one cycle
            // spans about 18 samples.
            final int sample = ( int )( 8000 * Math.sin( 2 * Math.PI * 440 * i / 8000.0 ) );

            // The low byte comes before the high byte to match the little-endian format: 8000 is
            // 0x1F40 and is written as 0x40, 0x1F. For a negative sample, the arithmetic shift
            // keeps the sign in the high byte.
            pcm[ 2 * i ] = ( byte )sample;
            pcm[ 2 * i + 1 ] = ( byte )( sample >> 8 );
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The stream's length of 2000 frames tells the writer how much of the array goes into the
        // WAVE data.
        AudioSystem.write( new AudioInputStream( new ByteArrayInputStream( pcm ), format, FRAMES ), AudioFileFormat.Type.WAVE, out );

        return out.toByteArray();
    }

    /**
     * Lists the Clips among the open source lines of every mixer that AudioSystem knows.
     */
    private static List<Clip> openClips()
    {
        final List<Clip> clips = new ArrayList<>();

        for ( Mixer.Info info : AudioSystem.getMixerInfo() )
        {
            for ( Line line : AudioSystem.getMixer( info ).getSourceLines() )
            {
                if ( line instanceof Clip )
                {
                    clips.add( ( Clip )line );
                }
            }
        }

        return clips;
    }

    /** A ClipPlayer of the WAV and the Clip it opened. */
    private static Clip clipOf( ClipPlayer[] player ) throws Exception
    {
        // A Clip that was already open before the player was built does not count, so exactly one
        // new Clip must appear.
        final List<Clip> before = openClips();

        // The one-element array hands the player back to the caller along with the returned Clip.
        player[ 0 ] = new ClipPlayer( new ByteArrayInputStream( wav() ) );

        final List<Clip> opened = openClips();

        opened.removeAll( before );
        assertEquals( 1, opened.size(), "the player opened one clip" );

        return opened.get( 0 );
    }

    @Test
    void theLoopCountIsHowManyTimesItPlaysInAll() throws Exception
    {
        final ClipPlayer[] player = new ClipPlayer[ 1 ];
        final Clip clip = clipOf( player );
        final CountDownLatch stopped = new CountDownLatch( 1 );
        final long[] stoppedAt = new long[ 1 ];

        clip.addLineListener( event -> {
            if ( event.getType() == LineEvent.Type.STOP )
            {
                stoppedAt[ 0 ] = System.nanoTime();
                stopped.countDown();
            }
        } );

        // The Clip holds all 2000 frames, so the whole WAV was decoded.
        assertEquals( FRAMES, clip.getFrameLength() );

        player[ 0 ].setLoopCount( 2 );

        final long startedAt = System.nanoTime();

        player[ 0 ].start();

        assertTrue( stopped.await( 3, TimeUnit.SECONDS ), "the clip stops after playing twice" );

        final long ms = ( stoppedAt[ 0 ] - startedAt ) / 1_000_000;

        // Two plays take 2 × 250 = 500 ms, and 20 ms of slack gives a floor of 480 ms.
        assertTrue( ms >= 2 * LENGTH_MS - 20, "played for " + ms + " ms" );
        // Twice through in all, not once and not three times.
        assertEquals( 2L * FRAMES, clip.getLongFramePosition() );
        // The long position counts every frame played, 2 × 2000, while the int position stands at
        // the clip's end, 2000.
        assertEquals( FRAMES, clip.getFramePosition() );
    }

    @Test
    void aClipThatPlayedToItsEndStartsAgainFromTheBeginning() throws Exception
    {
        final ClipPlayer[] player = new ClipPlayer[ 1 ];
        final Clip clip = clipOf( player );
        final CountDownLatch stopped = new CountDownLatch( 1 );

        clip.addLineListener( event -> {
            if ( event.getType() == LineEvent.Type.STOP )
            {
                stopped.countDown();
            }
        } );

        player[ 0 ].start();

        assertTrue( stopped.await( 3, TimeUnit.SECONDS ), "the clip plays once to its end" );

        // Starting a clip that sits at its end must rewind it, or it would stop at once.
        player[ 0 ].start();

        assertTrue( clip.isRunning(), "playing again" );
        // A position under 1000 frames, the first 125 ms, means it began near frame 0.
        assertTrue( clip.getFramePosition() < FRAMES / 2, "from the beginning" );
    }

    @Test
    void loopCountMinusOneLoopsUntilStopped() throws Exception
    {
        final ClipPlayer[] player = new ClipPlayer[ 1 ];
        final Clip clip = clipOf( player );

        player[ 0 ].setLoopCount( -1 );
        player[ 0 ].start();
        // 750 ms is three lengths of the clip, long enough to get past the second time through.
        Thread.sleep( 3 * LENGTH_MS );

        assertTrue( clip.isRunning(), "still looping" );
        assertTrue( clip.getLongFramePosition() > 2L * FRAMES, "past the second time through" );

        player[ 0 ].stop();

        assertFalse( clip.isRunning() );
    }
}
