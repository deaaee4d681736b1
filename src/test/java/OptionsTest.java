/*
 * Drives the options list and checks each switch on two sides: the stored preference and the part
 * that acts on it, which is the audio manager for sound and the feedback object for vibration. The
 * emulated device is wrapped in a proxy so that every vibrate call is recorded. At the end the
 * test rebuilds the settings from the stored pages, as the start does, and expects both switches
 * to be still off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The options screen switches sound and vibration; both take effect at once and are kept. */
public class OptionsTest
{
    static final int SOUND_PROMPT = 14 * 8193;
    /**
     * These are indices in the options list; NO is the entry in the sound prompt.
     */
    static final int SOUND_ON = 0, SOUND_OFF = 1, VIBRATION_ON = 2, VIBRATION_OFF = 3, NO = 1;

    Emulator game;
    final List<Integer> vibrations = new ArrayList<>();

    /** Moves the selection of the list on view to item and presses fire. */
    void choose(int item) throws Exception
    {
        // Presses at most 10 keys each way, after which the assertion fails if the item was not
        // reached, instead of looping on.
        for (int i = 0; i < 10 && StartTest.selected(game) < item; i++)
        {
            game.key(Emulator.DOWN);
        }
        for (int i = 0; i < 10 && StartTest.selected(game) > item; i++)
        {
            game.key(Emulator.UP);
        }
        assertEquals(item, StartTest.selected(game));
        game.key(Emulator.FIRE);
    }

    boolean showing(int key) throws Exception
    {
        return game.waitFor(5000, () -> StartTest.showing(game, key));
    }

    Object audio() throws Exception
    {
        return game.call("GameLogic", "audioManager");
    }

    boolean soundOn() throws Exception
    {
        Object prefs = game.call("GameLogic", "preferences");
        boolean on = (Boolean) game.call(prefs, "isEnabled", (byte) 0);
        // Preference flag 0 is sound, and a mismatch with the engine's soundEnabled fails here, so
        // every call also checks that the engine followed the setting.
        assertEquals("the sound engine follows the setting", on, game.get(audio(), "soundEnabled"));
        return on;
    }

    boolean vibrationOn() throws Exception
    {
        Object prefs = game.call("GameLogic", "preferences");
        boolean on = (Boolean) game.call(prefs, "isEnabled", (byte) 1);
        assertEquals("the vibrator follows the setting", on, game.get(game.call("GameLogic", "getFeedback"), "enabled"));
        return on;
    }

    /** Plays sound effect -32 (dice stopped) and returns the host Player it got, or null. */
    Object playEffect() throws Exception
    {
        assertTrue("the sound table holds the effect", (Boolean) game.call(audio(), "play", -32));
        // Reads slot 1 of the audio manager after the play; a null channel there means no host
        // Player was made.
        Object channel = game.get(((Object[]) game.get(audio(), "slots"))[1], "channel");
        return channel == null ? null : game.get(channel, "player");
    }

    /** A wrong answer vibrates (through the controller the game uses); returns the vibrations seen. */
    int wrongAnswerVibrations() throws Exception
    {
        vibrations.clear();
        // The list is cleared first, so the count holds only the vibrate calls this pulse causes
        // on the device.
        game.call(game.call("AppHost", "getSoundController"), "pulse", 400);
        return vibrations.size();
    }

    @Test
    public void soundAndVibrationSwitchAtOnceAndAreKept() throws Exception
    {
        game = Emulator.start("Force-Locale: en");
        // record Display.vibrate calls of the device
        final Object device = org.microemu.device.DeviceFactory.getDevice();
        // The proxy implements Device, forwards every call unchanged to the original device, and
        // records the first argument of each vibrate call.
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) Proxy.newProxyInstance(
                device.getClass().getClassLoader(), new Class<?>[] {org.microemu.device.Device.class}, (p, m, a) -> {
                    if (m.getName().equals("vibrate"))
                    {
                        vibrations.add((Integer) a[0]);
                    }
                    return m.invoke(device, a);
                }));
        assertTrue("the options come first", showing(StartTest.OPTIONS));
        assertTrue(soundOn());
        assertNotNull("sound on: a host player is created and started", playEffect());

        choose(SOUND_OFF);
        assertFalse(soundOn());
        assertNull("the playing sound stops at once", game.get(((Object[]) game.get(audio(), "slots"))[1], "channel"));
        // Switching sound off opens the sound prompt; NO closes it and returns to the options with
        // sound still off.
        assertTrue("sound off brings up the sound prompt", showing(SOUND_PROMPT));
        choose(NO);
        assertTrue(showing(StartTest.OPTIONS));
        assertFalse(soundOn());
        assertNull("sound off: no player", playEffect());

        choose(SOUND_ON);
        assertTrue(soundOn());
        assertNotNull("sound on again: the effect plays", playEffect());
        assertTrue("the options stay", showing(StartTest.OPTIONS));

        assertTrue(vibrationOn());
        assertEquals(1, wrongAnswerVibrations());
        choose(VIBRATION_OFF);
        // A vibrate call with 0 shows that the running vibration was stopped.
        assertTrue("switching off stops the running vibration", game.waitFor(5000, () -> vibrations.contains(0)));
        assertFalse(vibrationOn());
        assertEquals(0, wrongAnswerVibrations());
        choose(VIBRATION_ON);
        assertTrue(vibrationOn());
        assertEquals(1, wrongAnswerVibrations());

        // Keep sound and vibration off, then read the settings back the way the start does
        // (advanceLoading step 4: the save pages from the record store into the settings record).
        choose(VIBRATION_OFF);
        choose(SOUND_OFF);
        assertTrue(showing(SOUND_PROMPT));
        choose(NO);
        assertTrue(showing(StartTest.OPTIONS));
        // Both flags are set to true first, so reading false after the reload shows the values
        // came from the stored pages.
        game.call("Counter", "setPrimaryEnabled", true);
        game.call("Counter", "setSecondaryEnabled", true);
        Object pages = game.type("GameController").getConstructor(int.class).newInstance(1);
        assertEquals(3, game.call(pages, "completeMenuPages"));
        assertFalse("sound stays off after a restart", soundOn());
        assertFalse("vibration stays off after a restart", vibrationOn());
    }
}
