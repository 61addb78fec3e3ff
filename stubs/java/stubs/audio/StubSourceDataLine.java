// A stand-in audio device for machines without sound hardware: it takes audio at its real rate
// and discards it.
package stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.SourceDataLine;

/**
 * A SourceDataLine that plays nothing but keeps time: while started, its buffer empties at the
 * frame rate, and write blocks while the buffer is full, so a writer is held to the real rate.
 */
final class StubSourceDataLine
extends StubDataLine
implements SourceDataLine
{
    private int bufferFrames;

    // Frames written since the line was opened.
    private long written;

    // Frames played by markNanos; while running, playing goes on from there at the frame rate.
    private long playedMark;
    private long markNanos;

    private boolean running;

    // Raised by stop, flush and close: a write under way returns what it has written.
    private int breaks;

    StubSourceDataLine( StubMixer mixer, AudioFormat format )
    {
        super( mixer, SourceDataLine.class, format );
    }

    /** Frames played since the line was opened: never more than were written. */
    private long played()
    {
        if ( !running )
        {
            return playedMark;
        }

        return Math.min( written, playedMark + framesIn( System.nanoTime() - markNanos ) );
    }

    // SourceDataLine

    @Override
    public void open( AudioFormat format, int bufferSize )
    {
        checkFormat( format );

        synchronized ( this )
        {
            if ( open )
            {
                return;
            }

            this.format = format;

            final int frames = bufferSize > 0 ? bufferSize / format.getFrameSize() : ( int )( format.getFrameRate() / 2 );

            bufferFrames = Math.max( 1, frames );
            written = 0;
            playedMark = 0;
            running = false;
            open = true;
        }

        mixer.lineOpened( this );
        send( LineEvent.Type.OPEN );
    }

    @Override
    public void open( AudioFormat format )
    {
        open( format, AudioSystem.NOT_SPECIFIED );
    }

    @Override
    public void open()
    {
        open( getFormat() );
    }

    @Override
    public int write( byte[] b, int off, int len )
    {
        final int frameSize = getFormat().getFrameSize();

        if ( len % frameSize != 0 )
        {
            throw new IllegalArgumentException( "not a whole number of frames: " + len );
        }

        if ( off < 0 || len < 0 || off + len > b.length )
        {
            throw new ArrayIndexOutOfBoundsException( "off " + off + ", len " + len );
        }

        int done = 0;

        synchronized ( this )
        {
            final int breaksAtStart = breaks;

            while ( done < len && open && breaks == breaksAtStart )
            {
                final long now = played();

                if ( running && now >= written )
                {
                    // The line ran dry: playing goes on from the new data, from now.
                    playedMark = written;
                    markNanos = System.nanoTime();
                }

                final long free = bufferFrames - ( written - now );

                if ( free > 0 )
                {
                    final long frames = Math.min( free, ( len - done ) / frameSize );

                    written += frames;
                    done += ( int )frames * frameSize;
                    continue;
                }

                try
                {
                    if ( running )
                    {
                        // Wait until the frames still to be written have room, at most the buffer.
                        final long needed = Math.min( bufferFrames, ( len - done ) / frameSize );

                        wait( Math.max( 1, nanosFor( needed ) / 1_000_000 ) );
                    }
                    else
                    {
                        wait();
                    }
                }
                catch ( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return done;
    }

    // DataLine

    @Override
    public synchronized void drain()
    {
        while ( open && running && played() < written )
        {
            try
            {
                wait( Math.max( 1, nanosFor( written - played() ) / 1_000_000 ) );
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public synchronized void flush()
    {
        playedMark = played();
        markNanos = System.nanoTime();
        written = playedMark;
        ++breaks;
        notifyAll();
    }

    @Override
    public void start()
    {
        synchronized ( this )
        {
            if ( !open || running )
            {
                return;
            }

            markNanos = System.nanoTime();
            running = true;
            notifyAll();
        }

        send( LineEvent.Type.START );
    }

    @Override
    public void stop()
    {
        synchronized ( this )
        {
            if ( !running )
            {
                return;
            }

            playedMark = played();
            running = false;
            ++breaks;
            notifyAll();
        }

        send( LineEvent.Type.STOP );
    }

    @Override
    public synchronized boolean isRunning()
    {
        return running;
    }

    @Override
    public synchronized boolean isActive()
    {
        return running && played() < written;
    }

    @Override
    public synchronized int getBufferSize()
    {
        return bufferFrames * getFormat().getFrameSize();
    }

    @Override
    public synchronized int available()
    {
        return ( int )( bufferFrames - ( written - played() ) ) * getFormat().getFrameSize();
    }

    @Override
    public synchronized long getLongFramePosition()
    {
        return played();
    }

    // Line

    @Override
    public void close()
    {
        final boolean wasRunning;

        synchronized ( this )
        {
            if ( !open )
            {
                return;
            }

            wasRunning = running;
            playedMark = played();
            running = false;
            open = false;
            ++breaks;
            notifyAll();
        }

        mixer.lineClosed( this );

        if ( wasRunning )
        {
            send( LineEvent.Type.STOP );
        }

        send( LineEvent.Type.CLOSE );
    }
}
