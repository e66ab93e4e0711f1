/*
 * Walks the player life cycle one state at a time and tells listeners of STARTED, STOPPED, CLOSED
 * and VOLUME_CHANGED, but media time moves only through setMediaTime.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for a phone's media player, handed out by the stand-in Manager: there is no audio
 * device, so it plays nothing. It keeps the player's state, media time and volume,
 * tells its listeners of changes, and is its own VolumeControl. The duration is read from the
 * data by the JDK's sound file readers.
 */
final class SilentPlayer implements Player, VolumeControl
{

    private final String contentType;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long mediaTime;
    private int level = 100;
    private boolean muted;

    SilentPlayer(byte data[], String type)
    {
        contentType = type;
        long length = TIME_UNKNOWN;
        try
        {
            if(type.equals("audio/midi"))
            {
                length = MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
            } else
            {
                AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
                length = (long)((audio.getFrameLength() * 1000000L) / audio.getFormat().getFrameRate());
            }
        }
        catch(Exception exception) { }
        duration = length;
    }

    private void notifyListeners(String event, Object eventData)
    {
        for(int i = 0; i < listeners.size(); i++)
            ((PlayerListener)listeners.elementAt(i)).playerUpdate(this, event, eventData);

    }

    public void realize()
    {
        if(state == UNREALIZED)
            state = REALIZED;
    }

    public void prefetch()
    {
        realize();
        if(state == REALIZED)
            state = PREFETCHED;
    }

    /**
     * Unlike a JSR-135 player, which throws IllegalStateException once closed and posts
     * END_OF_MEDIA when playback ends, this stub does neither, and media time never advances.
     */
    public void start()
    {
        prefetch();
        if(state == PREFETCHED)
        {
            state = STARTED;
            notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
        }
    }

    public void stop()
    {
        if(state == STARTED)
        {
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public void deallocate()
    {
        stop();
        if(state == PREFETCHED)
            state = REALIZED;
    }

    public void close()
    {
        if(state != CLOSED)
        {
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
        }
    }

    /**
     * A real player throws IllegalStateException here while UNREALIZED or CLOSED, but this stub
     * clamps in any state.
     */
    public long setMediaTime(long now)
    {
        mediaTime = now < 0L ? 0L : duration != TIME_UNKNOWN && now > duration ? duration : now;
        return mediaTime;
    }

    public long getMediaTime()
    {
        return mediaTime;
    }

    public int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setLoopCount(int count)
    {
        // Nothing plays, so there is nothing to repeat.
    }

    public void addPlayerListener(PlayerListener listener)
    {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    public Control[] getControls()
    {
        return new Control[] {
            this
        };
    }

    public Control getControl(String type)
    {
        return type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl") ? this : null;
    }

    public void setMute(boolean mute)
    {
        muted = mute;
        notifyListeners(PlayerListener.VOLUME_CHANGED, this);
    }

    public boolean isMuted()
    {
        return muted;
    }

    public int setLevel(int newLevel)
    {
        level = newLevel < 0 ? 0 : newLevel > 100 ? 100 : newLevel;
        notifyListeners(PlayerListener.VOLUME_CHANGED, this);
        return level;
    }

    public int getLevel()
    {
        return level;
    }
}
