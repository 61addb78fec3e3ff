package javax.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public final class ClipPlayer
extends BasePlayer
{
    private AudioInputStream    stream;
    private Clip                clip;
    // 0 until loaded, 100 once played to its end, 300 when stopped, 400 while playing
    private int                 state;
    private int                 loopCount;

    public ClipPlayer( InputStream in )
    {
        try
        {
            // AudioSystem needs mark/reset support to detect the format, which the
            // BufferedInputStream supplies.
            stream = AudioSystem.getAudioInputStream( in instanceof BufferedInputStream ? in : new BufferedInputStream( in ) );
            clip = AudioSystem.getClip();
            clip.open( stream );
            // End point -1 means the last frame, so looping covers the whole clip.
            clip.setLoopPoints( 0, -1 );
            // A clip that stops on its own has played to its end, so the next start rewinds.
            clip.addLineListener( event -> {
                if ( event.getType() == LineEvent.Type.STOP && state == 400 && !clip.isRunning() )
                {
                    state = 100;
                }
            } );
            // With 0, start plays the clip once with no repeats.
            loopCount = 0;
            state = 300;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    // Player implementation

    @Override
    public final void rewind() throws PlayerException
    {
        if ( state == 400 )
        {
            return;
        }

        if ( state == 0 )
        {
            throw new IllegalStateException();
        }

        try
        {
            if ( clip.isRunning() )
            {
                clip.stop();
            }

            clip.setFramePosition( 0 );
            state = 300;
        }
        catch ( Exception e )
        {
            throw new PlayerException( e.getMessage() );
        }
    }

    @Override
    public final void setLoopCount( int count )
    {
        // This only takes effect on the next start, because loop(loopCount) is called nowhere
        // else. -1 loops forever; n plays n times in all, which is n - 1 repeats for the clip.
        loopCount = count == -1 ? Clip.LOOP_CONTINUOUSLY : count - 1;
    }

    @Override
    public final void start() throws PlayerException
    {
        switch ( state )
        {
            case 0:
                throw new IllegalStateException();

            case 100:
            case 200:
                rewind();
                break;

            case 400:
                return;

            default:
                break;
        }
        // Plays from the current frame position; unlike MidiPlayer, no listeners are notified.
        clip.loop( loopCount );
        state = 400;
    }

    @Override
    public final void stop()
    {
        if ( state == 0 )
        {
            throw new IllegalStateException();
        }

        clip.stop();
        state = 300;
    }
}
