// A stand-in audio device for machines without sound hardware: it takes audio at its real rate
// and discards it.
package stubs.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * A mixer with any number of SourceDataLines and Clips for PCM audio of any rate, size and
 * channel count. It has no target lines, no controls and no synchronisation.
 */
final class StubMixer
implements Mixer
{
    static final Mixer.Info INFO = new Mixer.Info( "Stand-in mixer", "stubs", "Takes audio at its real rate and discards it", "1.0" )
    {
    };

    static final StubMixer INSTANCE = new StubMixer();

    private static final AudioFormat[] FORMATS = {
        new AudioFormat( AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false ),
        new AudioFormat( AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true ),
        new AudioFormat( AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false ),
        new AudioFormat( AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true ),
    };

    private static final Line.Info[] SOURCE_INFOS = {
        new DataLine.Info( SourceDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED ),
        new DataLine.Info( Clip.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED ),
    };

    private final List<Line> openLines = new CopyOnWriteArrayList<>();

    private StubMixer()
    {
    }

    void lineOpened( Line line )
    {
        openLines.add( line );
    }

    void lineClosed( Line line )
    {
        openLines.remove( line );
    }

    // Mixer

    @Override
    public Mixer.Info getMixerInfo()
    {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo()
    {
        return SOURCE_INFOS.clone();
    }

    @Override
    public Line.Info[] getTargetLineInfo()
    {
        return new Line.Info[ 0 ];
    }

    @Override
    public Line.Info[] getSourceLineInfo( Line.Info info )
    {
        final List<Line.Info> matching = new ArrayList<>();

        for ( Line.Info supported : SOURCE_INFOS )
        {
            if ( info.matches( supported ) )
            {
                matching.add( supported );
            }
        }

        return matching.toArray( new Line.Info[ 0 ] );
    }

    @Override
    public Line.Info[] getTargetLineInfo( Line.Info info )
    {
        return new Line.Info[ 0 ];
    }

    @Override
    public boolean isLineSupported( Line.Info info )
    {
        return getSourceLineInfo( info ).length > 0;
    }

    @Override
    public Line getLine( Line.Info info ) throws LineUnavailableException
    {
        if ( !isLineSupported( info ) )
        {
            throw new IllegalArgumentException( "not supported: " + info );
        }

        AudioFormat format = null;

        if ( info instanceof DataLine.Info )
        {
            for ( AudioFormat wanted : ( ( DataLine.Info )info ).getFormats() )
            {
                if ( StubDataLine.isComplete( wanted ) )
                {
                    format = wanted;
                    break;
                }
            }
        }

        if ( Clip.class.isAssignableFrom( info.getLineClass() ) )
        {
            return new StubClip( this, format );
        }

        return new StubSourceDataLine( this, format );
    }

    @Override
    public int getMaxLines( Line.Info info )
    {
        return isLineSupported( info ) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines()
    {
        return openLines.toArray( new Line[ 0 ] );
    }

    @Override
    public Line[] getTargetLines()
    {
        return new Line[ 0 ];
    }

    @Override
    public void synchronize( Line[] lines, boolean maintainSync )
    {
        throw new IllegalArgumentException( "synchronisation is not supported" );
    }

    @Override
    public void unsynchronize( Line[] lines )
    {
        throw new IllegalArgumentException( "synchronisation is not supported" );
    }

    @Override
    public boolean isSynchronizationSupported( Line[] lines, boolean maintainSync )
    {
        return false;
    }

    // Line: the mixer is always open.

    @Override
    public Line.Info getLineInfo()
    {
        return new Line.Info( Mixer.class );
    }

    @Override
    public void open()
    {
    }

    /**
     * Closing does nothing here and isOpen still returns true afterwards, unlike the Line
     * contract, under which a closed line reports false from isOpen.
     */
    @Override
    public void close()
    {
    }

    @Override
    public boolean isOpen()
    {
        return true;
    }

    @Override
    public Control[] getControls()
    {
        return new Control[ 0 ];
    }

    @Override
    public boolean isControlSupported( Control.Type control )
    {
        return false;
    }

    @Override
    public Control getControl( Control.Type control )
    {
        throw new IllegalArgumentException( "no controls" );
    }

    /**
     * Listeners are dropped rather than kept, so they never hear of an OPEN or CLOSE event,
     * whereas a Line normally tells its registered listeners when it opens or closes.
     */
    @Override
    public void addLineListener( LineListener listener )
    {
    }

    @Override
    public void removeLineListener( LineListener listener )
    {
    }
}
