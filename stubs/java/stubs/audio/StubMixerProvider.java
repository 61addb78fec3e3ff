// A stand-in audio device for machines without sound hardware: it takes audio at its real rate
// and discards it.
package stubs.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers the one stand-in mixer to Java Sound (registered in META-INF/services). Java Sound asks
 * the system's own providers first, so where real sound hardware exists it is used instead.
 */
public final class StubMixerProvider
extends MixerProvider
{
    @Override
    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { StubMixer.INFO };
    }

    @Override
    public Mixer getMixer( Mixer.Info info )
    {
        if ( info != null && !StubMixer.INFO.equals( info ) )
        {
            throw new IllegalArgumentException( "not the stand-in mixer: " + info );
        }

        return StubMixer.INSTANCE;
    }
}
