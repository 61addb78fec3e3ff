// A stand-in audio device for machines without sound hardware: it takes audio at its real rate
// and discards it.
package stubs.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * What the stand-in lines share: their mixer, format, open state and listeners. They have no
 * controls.
 */
abstract class StubDataLine
implements DataLine
{
    /** The format of a line opened without one: CD quality, as Java's synthesizer asks. */
    static final AudioFormat DEFAULT_FORMAT = new AudioFormat( 44100f, 16, 2, true, false );

    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

    final StubMixer mixer;

    private final Class<? extends Line> lineClass;

    AudioFormat format;

    boolean open;

    StubDataLine( StubMixer mixer, Class<? extends Line> lineClass, AudioFormat format )
    {
        this.mixer = mixer;
        this.lineClass = lineClass;
        this.format = format != null ? format : DEFAULT_FORMAT;
    }

    /** Whether every number of the format is given, so the line can time it. */
    static boolean isComplete( AudioFormat format )
    {
        return format != null
            && format.getSampleRate() > 0
            && format.getFrameRate() > 0
            && format.getFrameSize() > 0
            && format.getChannels() > 0
            && format.getSampleSizeInBits() > 0;
    }

    static void checkFormat( AudioFormat format )
    {
        if ( !isComplete( format ) )
        {
            throw new IllegalArgumentException( "format not supported: " + format );
        }
    }

    /** Frames of the current format that take the given nanoseconds to play. */
    final long framesIn( long nanos )
    {
        return ( long )( nanos * ( double )format.getFrameRate() / 1e9 );
    }

    /** Nanoseconds that the given frames take to play. */
    final long nanosFor( long frames )
    {
        return ( long )Math.ceil( frames * 1e9 / format.getFrameRate() );
    }

    /** Tells the listeners; call it holding no lock. */
    final void send( LineEvent.Type type )
    {
        final LineEvent event = new LineEvent( this, type, getLongFramePosition() );

        for ( LineListener listener : listeners )
        {
            try
            {
                listener.update( event );
            }
            catch ( RuntimeException e )
            {
                e.printStackTrace();
            }
        }
    }

    // DataLine

    @Override
    public final synchronized AudioFormat getFormat()
    {
        return format;
    }

    @Override
    public final long getMicrosecondPosition()
    {
        return ( long )( getLongFramePosition() * 1e6 / getFormat().getFrameRate() );
    }

    @Override
    public int getFramePosition()
    {
        return ( int )getLongFramePosition();
    }

    @Override
    public final float getLevel()
    {
        return AudioSystem.NOT_SPECIFIED;
    }

    // Line

    @Override
    public final Line.Info getLineInfo()
    {
        return new DataLine.Info( lineClass, getFormat() );
    }

    @Override
    public final synchronized boolean isOpen()
    {
        return open;
    }

    @Override
    public final Control[] getControls()
    {
        return new Control[ 0 ];
    }

    @Override
    public final boolean isControlSupported( Control.Type control )
    {
        return false;
    }

    @Override
    public final Control getControl( Control.Type control )
    {
        throw new IllegalArgumentException( "no controls" );
    }

    @Override
    public final void addLineListener( LineListener listener )
    {
        if ( listener != null )
        {
            listeners.add( listener );
        }
    }

    @Override
    public final void removeLineListener( LineListener listener )
    {
        listeners.remove( listener );
    }
}
