/*
 * Checks how MBERenderer plays sounds. An effect plays in the shared SoundPool at the music
 * stream's volume. Music uses a single MediaPlayer, which is kept while the same track plays,
 * replaced for another track and released on stop.
 */
package com.syravan.mbedemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

public class SoundTest extends GameScreenBase {
    @Test
    public void effectsPlayInTheirSlotAtTheMusicVolume() {
        AudioManager audio = (AudioManager) mbe.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        renderer.playSound(3, 0);
        // 0x7f040003 is 0x7f040000 + 3, the same base-plus-slot scheme the music URIs below use.
        // The last playback is the one just made.
        List<ShadowSoundPool.Playback> plays = shadowOf(MBERenderer.soundPool).getResourcePlaybacks(0x7f040003);
        ShadowSoundPool.Playback played = plays.get(plays.size() - 1);
        // The effect's volume is the stream's level divided by its maximum, here 7 over
        // getStreamMaxVolume.
        assertEquals(7f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), played.leftVolume, 0.001f);
        // A non-zero entry in playedSounds marks slot 3 as played.
        assertNotEquals(0, MBERenderer.playedSounds[3]);
    }

    @Test
    public void musicPlaysInOnePlayerAndRetriesAfterAFailure() {
        renderer.playSound(10, -1); // the player cannot be made: nothing is current
        // -1 marks that no music is current.
        assertEquals(-1, MBERenderer.lastPlayedMusic);

        // Registers 60-second media for tracks 10 and 11 so the shadow player can prepare them.
        for (int id = 10; id <= 11; id++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.syravan.mbedemo/" + (0x7f040000 + id)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        renderer.playSound(10, -1);
        MediaPlayer menu = MBERenderer.musicPlayer;
        assertTrue(menu.isPlaying());
        assertTrue(menu.isLooping());
        renderer.playSound(10, -1); // still playing: kept
        assertSame(menu, MBERenderer.musicPlayer);
        renderer.pauseSound(10);
        assertFalse(menu.isPlaying());
        renderer.resumeSound(10);
        assertTrue(menu.isPlaying());

        renderer.playSound(11, 0);
        // Starting track 11 releases the old player (state END) and makes a new one. The new one
        // does not loop, since the second argument is 0, not -1.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(menu).getState());
        assertFalse(MBERenderer.musicPlayer.isLooping());
        renderer.stopSound(11);
        // Stopping releases this player too and resets lastPlayedMusic to -1.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(MBERenderer.musicPlayer).getState());
        assertEquals(-1, MBERenderer.lastPlayedMusic);
    }
}
