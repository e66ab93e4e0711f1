package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's media device, which MicroEmulator lacks: its own Manager reports no
 * content types and its players have no VolumeControl. This one reports the two types the game
 * plays and hands out SilentPlayer, which keeps a player's state and plays nothing. It must come
 * before MicroEmulator's jar on the classpath.
 */
public final class Manager
{

    public static String[] getSupportedContentTypes(String protocol)
    {
        return new String[] {
            "audio/midi", "audio/x-wav"
        };
    }

    public static Player createPlayer(InputStream stream, String type)
        throws IOException, MediaException
    {
        if(!"audio/midi".equals(type) && !"audio/x-wav".equals(type))
            throw new MediaException((new StringBuffer()).append("Unsupported content type ").append(type).toString());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        int n;
        while((n = stream.read(buffer)) > -1)
            data.write(buffer, 0, n);
        stream.close();
        return new SilentPlayer(data.toByteArray(), type);
    }
}
