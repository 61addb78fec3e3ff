// A stand-in audio device for machines without sound hardware: it takes audio at its real rate
// and discards it.
package stubs.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * A Clip that plays nothing but keeps time: while it runs, its frame position moves through the
 * data at the frame rate, looping as asked, and when it reaches the end it stops and sends STOP.
 * getFramePosition is the position in the clip; getLongFramePosition counts the frames played
 * since the clip was opened, loops included.
 */
final class StubClip
extends StubDataLine
implements Clip
{
    private static Timer timer;

    private byte[] data = new byte[ 0 ];
    private int frameLength;

    private int loopStart;
    private int loopEnd;

    // While stopped, the position; while running, where this run started.
    private int position;

    // Frames played since opening, by the start of this run when running.
    private long played;

    private boolean running;

    // The current run: begun at startNanos, loops more loops, ends after runFrames frames.
    private long startNanos;
    private int loops;
    private long runFrames;
    private TimerTask ending;

    StubClip( StubMixer mixer, AudioFormat format )
    {
        super( mixer, Clip.class, format );
    }

    private static synchronized Timer timer()
    {
        if ( timer == null )
        {
            timer = new Timer( "stand-in clip", true );
        }

        return timer;
    }

    // The run: start at position, play to loopEnd, back to loopStart loops times, then to the end.

    private boolean loopsInRun()
    {
        return loops != 0 && position <= loopEnd;
    }

    private long framesOfRun()
    {
        if ( !loopsInRun() )
        {
            return frameLength - position;
        }

        if ( loops == LOOP_CONTINUOUSLY )
        {
            return Long.MAX_VALUE;
        }

        final long loopLength = loopEnd + 1 - loopStart;

        return ( loopEnd + 1 - position ) + loops * loopLength + ( frameLength - ( loopEnd + 1 ) );
    }

    private long elapsed()
    {
        return Math.min( runFrames, framesIn( System.nanoTime() - startNanos ) );
    }

    /** The position in the clip after elapsed frames of the run. */
    private int positionAfter( long elapsed )
    {
        if ( !loopsInRun() )
        {
            return ( int )Math.min( frameLength, position + elapsed );
        }

        final long first = loopEnd + 1 - position;

        if ( elapsed < first )
        {
            return ( int )( position + elapsed );
        }

        elapsed -= first;

        final long loopLength = loopEnd + 1 - loopStart;

        if ( loops == LOOP_CONTINUOUSLY || elapsed < loops * loopLength )
        {
            return ( int )( loopStart + elapsed % loopLength );
        }

        return ( int )Math.min( frameLength, loopEnd + 1 + elapsed - loops * loopLength );
    }

    /** The loops still to come after elapsed frames of the run. */
    private int loopsAfter( long elapsed )
    {
        if ( !loopsInRun() || loops == LOOP_CONTINUOUSLY )
        {
            return loops;
        }

        final long first = loopEnd + 1 - position;

        if ( elapsed < first )
        {
            return loops;
        }

        return ( int )Math.max( 0, loops - 1 - ( elapsed - first ) / ( loopEnd + 1 - loopStart ) );
    }

    /** Ends the run where it is now; returns whether there was one. */
    private boolean halt()
    {
        return running && halt( elapsed() );
    }

    /** Ends the run after elapsed of its frames. */
    private boolean halt( long elapsed )
    {

        final int loopsLeft = loopsAfter( elapsed );

        position = positionAfter( elapsed );
        loops = loopsLeft;
        played += elapsed;
        running = false;

        if ( ending != null )
        {
            ending.cancel();
            ending = null;
        }

        notifyAll();

        return true;
    }

    /** Begins a run from position with loops loops. */
    private void run( int count )
    {
        loops = count;
        runFrames = framesOfRun();
        startNanos = System.nanoTime();
        running = true;

        if ( runFrames != Long.MAX_VALUE )
        {
            final TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    end( this );
                }
            };

            ending = task;
            timer().schedule( task, Math.max( 0, nanosFor( runFrames ) / 1_000_000 + 1 ) );
        }
    }

    /** The run of the task has played out: stop at its end. */
    private void end( TimerTask task )
    {
        synchronized ( this )
        {
            if ( ending != task )
            {
                return;
            }

            halt( runFrames );
        }

        send( LineEvent.Type.STOP );
    }

    // Clip

    @Override
    public void open( AudioFormat format, byte[] data, int offset, int bufferSize )
    {
        checkFormat( format );

        synchronized ( this )
        {
            if ( open )
            {
                throw new IllegalStateException( "clip is already open" );
            }

            this.format = format;
            this.data = new byte[ bufferSize - bufferSize % format.getFrameSize() ];
            System.arraycopy( data, offset, this.data, 0, this.data.length );
            frameLength = this.data.length / format.getFrameSize();
            loopStart = 0;
            loopEnd = frameLength - 1;
            position = 0;
            played = 0;
            loops = 0;
            running = false;
            open = true;
        }

        mixer.lineOpened( this );
        send( LineEvent.Type.OPEN );
    }

    @Override
    public void open( AudioInputStream stream ) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[ 8192 ];

        for ( int n; ( n = stream.read( buffer ) ) > 0; )
        {
            bytes.write( buffer, 0, n );
        }

        final byte[] all = bytes.toByteArray();

        open( stream.getFormat(), all, 0, all.length );
    }

    @Override
    public synchronized int getFrameLength()
    {
        return frameLength;
    }

    @Override
    public synchronized long getMicrosecondLength()
    {
        return ( long )( frameLength * 1e6 / format.getFrameRate() );
    }

    @Override
    public synchronized void setFramePosition( int frames )
    {
        final boolean wasRunning = halt();

        position = Math.max( 0, Math.min( frameLength, frames ) );

        if ( wasRunning )
        {
            run( loops );
        }
    }

    @Override
    public void setMicrosecondPosition( long microseconds )
    {
        setFramePosition( ( int )( microseconds * getFormat().getFrameRate() / 1e6 ) );
    }

    @Override
    public synchronized void setLoopPoints( int start, int end )
    {
        final int last = end == -1 ? frameLength - 1 : end;

        if ( start < 0 || start >= frameLength || last < start || last >= frameLength )
        {
            throw new IllegalArgumentException( "loop points " + start + ", " + end + " in " + frameLength + " frames" );
        }

        loopStart = start;
        loopEnd = last;
    }

    @Override
    public void loop( int count )
    {
        if ( count < 0 && count != LOOP_CONTINUOUSLY )
        {
            throw new IllegalArgumentException( "loop count " + count );
        }

        synchronized ( this )
        {
            if ( !open )
            {
                return;
            }

            halt();
            run( count );
        }

        send( LineEvent.Type.START );
    }

    @Override
    public int getFramePosition()
    {
        synchronized ( this )
        {
            return running ? positionAfter( elapsed() ) : position;
        }
    }

    // DataLine

    @Override
    public void start()
    {
        synchronized ( this )
        {
            if ( !open || running )
            {
                return;
            }

            run( 0 );
        }

        send( LineEvent.Type.START );
    }

    @Override
    public void stop()
    {
        final boolean stopped;

        synchronized ( this )
        {
            stopped = halt();
        }

        if ( stopped )
        {
            send( LineEvent.Type.STOP );
        }
    }

    @Override
    public synchronized void drain()
    {
        while ( running && runFrames != Long.MAX_VALUE )
        {
            try
            {
                wait( Math.max( 1, nanosFor( runFrames - elapsed() ) / 1_000_000 ) );
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void flush()
    {
        // A clip keeps all its data: nothing waits to be played.
    }

    @Override
    public synchronized boolean isRunning()
    {
        return running;
    }

    @Override
    public synchronized boolean isActive()
    {
        return running;
    }

    @Override
    public synchronized int getBufferSize()
    {
        return data.length;
    }

    @Override
    public int available()
    {
        return 0;
    }

    @Override
    public synchronized long getLongFramePosition()
    {
        return running ? played + elapsed() : played;
    }

    // Line

    @Override
    public void open()
    {
        throw new IllegalArgumentException( "a clip is opened with its data" );
    }

    @Override
    public void close()
    {
        final boolean stopped;

        synchronized ( this )
        {
            if ( !open )
            {
                return;
            }

            stopped = halt();
            open = false;
        }

        mixer.lineClosed( this );

        if ( stopped )
        {
            send( LineEvent.Type.STOP );
        }

        send( LineEvent.Type.CLOSE );
    }
}
