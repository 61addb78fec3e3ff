/*
 * Playback control shared by the players: rewind, loop count, start and stop.
 */
package javax.media;

public interface Player
{
    void rewind() throws PlayerException;
   
    void setLoopCount(int count);
    
    void start() throws PlayerException;
    
    void stop();
}
