package com.samsung.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the handset's com.samsung.util.AudioClip, which this machine does not have: a clip
 * loaded from a resource and played through MMAPI (javax.microedition.media) where the emulator
 * has it. Only the members the game calls are here.
 */
public class AudioClip
{
    public static final int TYPE_WAV = 0;

    private final byte[] data;
    private Player player;

    public AudioClip(int type, String name) throws IOException
    {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null)
            throw new IOException(name + " not found");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        data = out.toByteArray();
    }

    /** Plays the clip loop times at volume 0..5. */
    public void play(int loop, int volume) throws IOException, MediaException
    {
        player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
        player.realize();
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null)
            control.setLevel(volume * 20);
        player.setLoopCount(loop);
        player.start();
    }

    public void stop() throws MediaException
    {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
