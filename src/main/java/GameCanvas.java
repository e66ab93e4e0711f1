/*
 * Runs the whole game on one canvas: a background thread polls input, calls repaint and waits at
 * least 30 ms per pass, and paint dispatches on the byte state to one screen method that both
 * draws and handles that screen's input. Key and touch callbacks on the UI thread only set fields
 * (keyState, lastKey, pointerDown, the touch point and drag deltas), which run() turns once per
 * frame into one-shot flags such as upPressed and selectPressed. Menu screens share one slide
 * animation held in slideOffset and slideVel, and a screen acts on its choice only when its
 * slide-out ends. Levels come from a packed resource, are pre-rendered into levelBackground by
 * buildLevel and hit-tested against hitObjects. High scores and the sound and vibration settings
 * persist in a single record of one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable for its game loop thread and PlayerListener, whose only use here is logging
 * events from the one-shot effect player.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * MIDlet that owns this canvas; used for Display lookups (vibration, switching to the name box
     * and back) and for notifyDestroyed when the player exits from the main menu.
     */
    private Main midlet;
    /**
     * Game loop thread; it is created together with the field but started only on the last line of
     * the constructor, after every field run() and paint read has been set.
     */
    private Thread thread = new Thread(this);
    /**
     * Current canvas size, refreshed by the constructor, sizeChanged and showNotify; run() treats
     * a width greater than the height as a landscape layout and shows the orientation warning.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Half of screenWidth and screenHeight, recomputed every time those change so centred drawing
     * follows the current size.
     */
    private int centerX;
    private int centerY;
    /**
     * Plain medium proportional font; createGlyphs renders all three bitmap glyph sets from it,
     * and level info text is measured and wrapped with it.
     */
    private Font defaultFont;
    private Font font;
    /**
     * Large bold font used for the highlighted menu row and for the emphasised lines on levels 75
     * and 102.
     */
    private Font boldFont;
    /**
     * Looping MIDI background music; the field is null whenever music is stopped, because
     * stopMusic closes the player and discards it.
     */
    private Player musicPlayer;
    /**
     * Single player for effects when mixing is not supported; each new effect closes and replaces
     * the previous one.
     */
    private Player sfxPlayer;
    /**
     * Five prefetched effect players used when mixing is supported, filled by loadSounds in the
     * order click, eggcrack, squeek, penguin, cheering, so slot numbers in playClip calls follow
     * that order.
     */
    private Player soundPlayers[];
    /**
     * When set, the constructor picks language 0 and reads the name shown for it, and the splash
     * ends on the language screen instead of the main menu; the constructor initialises it to
     * false.
     */
    private boolean isIsrael;
    /**
     * 0 selects the *_h text and title files, right-aligned help text and reversed line order in
     * level text; 1 selects the plain files such as english.txt and title.png.
     */
    private int language;
    /**
     * FPS counter state: lastFps is the frame count of the last whole second, frameCount the
     * frames painted since fpsTimer; both are updated only while showFps is on.
     */
    private int lastFps;
    private int frameCount;
    private long fpsTimer;
    /**
     * Progress through the eight-press direction sequence handled in run(); reaching 8 toggles
     * showFps and starts over at 0.
     */
    private int fpsSequenceStep;
    private boolean showFps;
    /**
     * Last touch position; pointerDragged also stores the movement since the previous event in
     * dragX and dragY, which screens read and then zero so that one drag event yields one scroll
     * step.
     */
    private int touchX;
    private int touchY;
    private int dragX;
    private int dragY;
    /**
     * True from pointerPressed until release, or until a screen or setState consumes the tap;
     * gameplay also sets it from the fire key.
     */
    private boolean pointerDown;
    /**
     * Bitmasks over the keyState bits 2 up, 4 down, 8 left, 16 right, 32 fire: heldKeys is the
     * snapshot taken this frame, newKeys holds only the bits that were not set in the previous
     * snapshot.
     */
    private int newKeys;
    private int heldKeys;
    /**
     * Raw code of the last pressed key, cleared on release, by setState and by most screens once
     * handled; run() also sets it to a soft key code while one of the two bottom corners is
     * touched.
     */
    private int lastKey;
    /**
     * Seven key codes filled by initKeyCodes: slots 0 and 1 are the two soft keys compared against
     * lastKey by every screen, slots 2 to 6 up, down, left, right and fire.
     */
    private int keyCodes[];
    /**
     * One-frame flags cleared and rebuilt by run() from newKeys; screens may also set them from
     * touch input during the same frame, so a tap and a key press take the same path.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean selectPressed;
    /**
     * Current screen; drawState lists which value draws which screen.
     */
    private byte state;
    /**
     * Selected row of the options, pause and language screens; the scrolling help screen reuses it
     * as the index of its top visible line, so every screen resets it to 0 when leaving.
     */
    private int menuIndex;
    /**
     * Selection on the main menu, kept apart from menuIndex so that returning from a sub-screen
     * shows the same item still selected.
     */
    private int mainMenuIndex;
    /**
     * Next loadAssets step, 0 to 5; any value of 6 or more means every asset group is loaded and
     * the splash may end.
     */
    private int loadStep;
    /**
     * Frames drawn in gameplay since startLevel reset it.
     */
    private long tickCount;
    /**
     * Time at which the splash logo stops waiting in the centre and starts sliding off to the
     * right.
     */
    private long logoTimeout;
    /**
     * Reference point of the game clock; levelTime is the time since it, and the pause menu moves
     * it forward by the paused span.
     */
    private long startTime;
    /**
     * Moment play was interrupted, set when pausing from gameplay, on standby and when the
     * orientation warning appears.
     */
    private long pauseStart;
    /**
     * User settings; the constructor sets them on, then loadRecords replaces them with the stored
     * values when a record exists.
     */
    private boolean musicOn;
    private boolean sfxOn;
    private boolean vibrateOn;
    /**
     * Set when the platform lists audio/x-wav among its content types; effects are then loaded as
     * .wav files instead of .amr files.
     */
    private boolean wavSupported;
    /**
     * Set from the supports.mixing system property; with it, effects use the five prefetched clip
     * players while music keeps playing, without it one effect player is used and music is stopped
     * during play.
     */
    private boolean mixingSupported;
    /**
     * Set by the name box's OK command on the UI thread; run() sees it on the game thread and
     * performs the save and table rebuild there.
     */
    private boolean saveRequested;
    /**
     * Elapsed game time in milliseconds, shown as mm:ss.hh during play and compared with
     * highScoreTimes at the end.
     */
    private int levelTime;
    /**
     * Ten high-score entries kept fastest first; a time of 0 marks an empty slot that any finished
     * game fills.
     */
    private int highScoreTimes[];
    private String highScoreNames[];
    /**
     * The canvas itself, kept so the anonymous command listener can hand it to setCurrent.
     */
    private GameCanvas selfRef;
    /**
     * Text box limited to six characters in which the player types a name after a qualifying
     * finish.
     */
    private TextBox nameInput;
    /**
     * Image cache with 65 slots: 0 logo, 1 and 2 strip fonts, 3 background, 4 and 5 menu buttons,
     * 6 title, 8 to 11 the check, back, pause and pointer icons, 15 and 16 the language icons, 17
     * to 60 level art loaded per level, 61 rewind, 62 to 64 the game previews.
     */
    public Image images[];
    /**
     * Lines shown by the high-score, help and about screens; the main menu rebuilds it for the
     * chosen screen just before switching.
     */
    private String textLines[];
    /**
     * Per-colour glyph images from createGlyphs: first one image per glyphChars entry, then one
     * per character from space to 'z'; drawBitmapText picks the set by the current Graphics
     * colour.
     */
    private Image blackGlyphs[];
    private Image whiteGlyphs[];
    private Image blueGlyphs[];
    /**
     * Splash logo position (left/right and top) and its per-frame velocity in the same two slots.
     */
    private int logoPos[];
    private int logoVel[];
    /**
     * Splash phase: 0 falling to mid-screen, 1 rising back to rest, 2 waiting and then sliding off
     * to the right.
     */
    private byte logoPhase;
    /**
     * Shared slide animation: while slideActive is set the screen moves out towards screenWidth,
     * otherwise a positive slideOffset is pulled back to 0; the velocity changes by slideAccel per
     * frame up to slideMaxVel.
     */
    private boolean slideActive;
    private int slideOffset;
    private int slideVel;
    private int slideAccel;
    private int slideMaxVel;
    /**
     * Mutable off-screen image a level is drawn into; it is copied into levelBackground and
     * released at the end of buildLevel.
     */
    private Image levelBuffer;
    private Graphics levelGraphics;
    /**
     * Pre-rendered level picture (background, objects, checkpoint art and info text), drawn whole
     * in every gameplay frame.
     */
    private Image levelBackground;
    /**
     * Size of the translucent band drawn behind the level's info text: full screen width, and one
     * font height plus 2 pixels per line.
     */
    private int textBlockWidth;
    private int textBlockHeight;
    /**
     * Per-level instruction text, one entry per level index including the retry screen at 104,
     * loaded by loadTexts.
     */
    private String infoLines[];
    /**
     * Level being played: values below 103 are regular levels, 103 is the last level, 104 is the
     * retry screen reached after a wrong tap or a failed timeout.
     */
    private int levelIndex;
    /**
     * Last checkpoint level built; the red retry button returns here at the cost of one life.
     */
    private int checkpointLevel;
    private int livesLeft;
    /**
     * Clickable objects of the current level in build order; hit testing walks them backwards so
     * that later, topmost objects win.
     */
    private Vector hitObjects;
    /**
     * Game cursor; keys move it, a touch jumps it to the touch point, and every hit test in
     * gameplay uses this point.
     */
    private int cursorX;
    private int cursorY;
    /**
     * When armed, the level ends by itself once levelTimeout passes, which buildLevel sets 4 s
     * after the build.
     */
    private boolean levelTimerArmed;
    private long levelTimeout;
    private long levelStartMillis;
    /**
     * Raw byte block of each level, read once by loadLevels and parsed afresh by buildLevel on
     * every visit.
     */
    private byte levelData[][];
    /**
     * Interface strings of the current language at fixed indexes: 0 time label, 1 lives label, 2
     * to 7 menu entries, 8 to 10 option names, 11 and 12 the on and off values, 13 and up words
     * used inside levels.
     */
    private String localStrings[];
    /**
     * Label shown for language 0 on the language screen, read from a text file and reordered only
     * when isIsrael is set.
     */
    private String hebrewName;
    /**
     * When true, enterStandby keeps the current state instead of opening the pause menu;
     * showNotify clears it.
     */
    public boolean suspended;
    /**
     * Result of hasPointerEvents; only changes the wording on the interrupted screen.
     */
    public boolean touchEnabled;
    /**
     * State before the most recent setState call; the interrupted and orientation screens return
     * to it.
     */
    public byte previousState;
    /**
     * Key bitmask written by keyPressed and keyReleased on the UI thread and sampled once per
     * frame by run().
     */
    private int keyState;
    /**
     * Characters that have their own glyph images, in glyph order; indexOfChar maps a character to
     * its position here and createGlyphs renders them first.
     */
    private final char glyphChars[];
    /**
     * Top of the first game preview on the more-games screen, in pixels.
     */
    public int scrollOffsetY;

    /**
     * Drawn while the screen is wider than tall, as white text on a blue (255) background; run()
     * leaves this state once the size is portrait again.
     */
    private void drawOrientationWarning(Graphics g)
    {
        fillScreen(g, 255);
        g.setColor(0xffffff);
        g.drawString("Unsupported Orientation", centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("Please switch to portrait mode", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Blue screen that waits for fire or a touch and then returns to the state recorded before it.
     */
    private void drawInterrupted(Graphics g)
    {
        fillScreen(g, 255);
        g.setColor(0xffffff);
        g.drawString("Interrupted!", centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(touchEnabled ? "Touch the screen to continue" : "Press Fire to continue", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        if(selectPressed || pointerDown)
        {
            // setState clears pointerDown but not selectPressed, so the flags are cleared here to
            // keep the same press from acting on the restored screen.
            setState(previousState);
            selectPressed = false;
            pointerDown = false;
        }
    }

    /**
     * Called from hideNotify and from the orientation check: silences the music and all five
     * clips, which stay loaded, then diverts play to the pause menu.
     */
    private void enterStandby()
    {
        log("GOING STANDBY");
        stopMusic();
        for(byte b = 0; b < 5; b++)
            stopSound(b);

        // Only gameplay or pause turns into the pause menu. pauseStart, set when play stops, lets
        // the pause menu shift startTime by the time spent away.
        if((state == 3 || state == 9) && !suspended)
        {
            if(state == 3)
                pauseStart = System.currentTimeMillis();
            setState((byte)9);
        }
    }

    /**
     * Player events are only logged; the listener is registered on sfxPlayer alone.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        log(event);
    }

    private static void log(String s)
    {
        System.out.println(s);
    }

    /**
     * Loads a resource into a byte array sized by available(), with a single read call; returns
     * null when an IOException is thrown.
     */
    private byte[] readResource(String s)
    {
        try
        {
            log((new StringBuffer()).append("Loading resource : ").append(s).toString());
            InputStream inputstream = getClass().getResourceAsStream(s);
            byte abyte0[] = new byte[inputstream.available()];
            inputstream.read(abyte0, 0, abyte0.length);
            inputstream.close();
            return abyte0;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return null;
    }

    /**
     * Draws one 7x13 cell from a horizontal font strip that starts at the space character: the
     * clip exposes only the cell and the strip is shifted left by 7 pixels per character code
     * above 32. For 'A' (65) the index is 33, so the strip is drawn at x - 231. The clip is reset
     * to the full screen afterwards.
     */
    private void drawGlyph(Graphics g, Image img, char chr, int x, int y)
    {
        g.setClip(x, y, 7, 13);
        int i = chr - 32;
        g.drawImage(img, x - 7 * i, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws text with a 7-pixel strip font: align 1 ends the text at x, 2 centres it on x, 4 also
     * lifts it 6 pixels and 3 lifts it 13 (the glyph height); any other value draws from x. "Game
     * Over" has 9 glyphs, 63 pixels, so align 2 starts it 31 pixels left of x.
     */
    private void drawAlignedText(Graphics g, Image img, String s, int x, int y, int align)
    {
        switch(align)
        {
        default:
            break;

        case 1:
            x -= 7 * s.length();
            break;

        case 2:
            x -= (7 * s.length()) >> 1;
            break;

        case 4:
            x -= (7 * s.length()) >> 1;
            y -= 6;
            break;

        case 3:
            x -= (7 * s.length()) >> 1;
            y -= 13;
            break;
        }
        for(int i = 0; i < s.length(); i++)
            drawGlyph(g, img, s.charAt(i), x + i * 7, y);

    }

    private static String padNumber(int value, int width)
    {
        String s;
        // The number is left-padded with zeros up to width characters; longer numbers stay as they
        // are. (7, 2) gives "07" and (123, 2) gives "123".
        for(s = (new Integer(value)).toString(); s.length() < width; s = (new StringBuffer()).append("0").append(s).toString());
        return s;
    }

    /**
     * Breaks s into lines that fit maxWidth in textFont, splitting after spaces and forcing a
     * break after each newline; returns null when any exception is thrown.
     */
    private String[] wrapText(Font textFont, String s, int maxWidth, int maxHeight)
    {
        String lines[] = null;
        try
        {
            Vector wrapped = new Vector();
            String line = "";
            boolean lastWord = false;
            while(!lastWord)
            {
                // The next break is whichever comes first of a newline and a space; l is its
                // position and the word runs up to and including that separator.
                int i = s.indexOf("\n");
                int l = s.indexOf(" ");
                if(i > -1 && (l == -1 || i < l))
                    l = i;
                String word;
                if(l > -1)
                {
                    // A word that is too wide on its own is cut from the end until its prefix
                    // fits; the remainder stays in s and is handled in the next round.
                    while(textFont.stringWidth(s.substring(0, l + 1)) > maxWidth) 
                        l--;
                    word = s.substring(0, l + 1);
                    s = s.substring(l + 1);
                } else
                {
                    lastWord = true;
                    word = s;
                }
                // Words are appended while the line still fits; otherwise the finished line is
                // stored and the word starts a new one. Tracing "ab cd\nef" with a wide limit: "ab
                // " and "cd\n" join into one line closed by the newline, and "ef" becomes the last
                // line.
                if(textFont.stringWidth((new StringBuffer()).append(line).append(word).toString()) <= maxWidth)
                {
                    line = (new StringBuffer()).append(line).append(word).toString();
                } else
                {
                    wrapped.addElement(line);
                    line = word;
                }
                // l equals i only when this word ended at a newline, which closes the line even
                // when more text would still fit.
                if(l > -1 && l == i)
                {
                    wrapped.addElement(line);
                    line = "";
                    continue;
                }
                if(lastWord)
                    wrapped.addElement(line);
            }

            lines = new String[wrapped.size()];
            int i1 = 0;
            for(Enumeration enumeration = wrapped.elements(); enumeration.hasMoreElements();)
            {
                StringBuffer stringbuffer = new StringBuffer();
                String entry = (String)enumeration.nextElement();
                // Newline and carriage-return characters are dropped (and logged) and every line
                // is trimmed, so the separator kept at the end of each word never shows.
                for(int j1 = 0; j1 < entry.length(); j1++)
                    if(entry.charAt(j1) == '\r' || entry.charAt(j1) == '\n')
                        log((new StringBuffer()).append("carriage return or line break found at ").append(j1).toString());
                    else
                        stringbuffer.append(entry.charAt(j1));

                lines[i1++] = stringbuffer.toString().trim();
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return lines;
    }

    /**
     * Creates a realized, prefetched player for a sound resource, choosing .wav when supported and
     * .amr otherwise, at full volume; on an exception it returns whatever player was created so
     * far, which may be null.
     */
    private Player createSound(String s)
    {
        Player player = null;
        try
        {
            String contentType = "audio/amr";
            String extension = ".amr";
            if(wavSupported)
            {
                contentType = "audio/x-wav";
                extension = ".wav";
            }
            InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append(s).append(extension).toString());
            player = Manager.createPlayer(inputstream, contentType);
            // Prefetching at load time acquires the media resources up front, so the later start
            // calls in playClip begin without a load step.
            player.realize();
            player.prefetch();
            VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
            volumecontrol.setLevel(100);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        catch(MediaException mediaexception)
        {
            mediaexception.printStackTrace();
        }
        return player;
    }

    /**
     * Shutdown path used before exit: writes the current high scores and settings without
     * inserting a new entry, then stops and closes the music, every clip and the effect player.
     */
    public final void releaseMedia()
    {
        saveRecords(false);
        log("Releasing media...");
        stopMusic();
        // Passing true releases each clip player, so all five slots are null afterwards.
        for(byte b = 0; b < 5; b++)
            stopSoundClip(b, true);

        stopSfx();
        log("Done.");
    }

    /**
     * Clip players are created only with mixing support; otherwise the slots stay null and every
     * effect goes through playSfx.
     */
    private void loadSounds()
    {
        if(mixingSupported)
        {
            soundPlayers[0] = createSound("/sounds/click");
            soundPlayers[1] = createSound("/sounds/eggcrack");
            soundPlayers[2] = createSound("/sounds/squeek");
            soundPlayers[3] = createSound("/sounds/penguin");
            soundPlayers[4] = createSound("/sounds/cheering");
        }
    }

    /**
     * Vibrates through the MIDlet's display for the given milliseconds, only while vibration is
     * enabled.
     */
    private void vibrate(int millis)
    {
        if(!vibrateOn)
        {
            return;
        } else
        {
            Display.getDisplay(midlet).vibrate(millis);
            return;
        }
    }

    /**
     * Stops, deallocates and closes the music player and clears the field, so the next playMusic
     * builds a new one.
     */
    private void stopMusic()
    {
        if(musicPlayer != null)
            try
            {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
            catch(MediaException mediaexception)
            {
                mediaexception.printStackTrace();
            }
    }

    /**
     * Starts the named MIDI file from /sounds/ looping at volume 70, replacing any music already
     * playing; does nothing while music is off.
     */
    private void playMusic(String s)
    {
        if(!musicOn)
        {
            return;
        }
        stopMusic();
        try
        {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/sounds/").append(s).append(".mid").toString()), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            // A loop count of -1 repeats the music until it is stopped.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            VolumeControl volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl");
            volumecontrol.setLevel(70);
        }
        catch(MediaException mediaexception)
        {
            mediaexception.printStackTrace();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            outofmemoryerror.printStackTrace();
        }
    }

    /**
     * Stops a clip but keeps it prefetched so playClip can start it again.
     */
    private void stopSound(int i)
    {
        stopSoundClip(i, false);
    }

    private void stopSoundClip(int i, boolean release)
    {
        if(soundPlayers[i] != null)
            try
            {
                soundPlayers[i].stop();
                if(release)
                {
                    soundPlayers[i].deallocate();
                    soundPlayers[i].close();
                    soundPlayers[i] = null;
                }
            }
            catch(MediaException mediaexception)
            {
                mediaexception.printStackTrace();
            }
    }

    /**
     * Tears down the one-shot effect player, removing this listener before closing it.
     */
    private void stopSfx()
    {
        if(sfxPlayer != null)
            try
            {
                sfxPlayer.stop();
                sfxPlayer.removePlayerListener(this);
                sfxPlayer.deallocate();
                sfxPlayer.close();
                sfxPlayer = null;
            }
            catch(MediaException mediaexception)
            {
                mediaexception.printStackTrace();
            }
    }

    private void playSfx(String s)
    {
        playSfxLoop(s, false);
    }

    /**
     * Plays one effect file from /sounds/ on the single effect player, optionally looping; the
     * previous effect is stopped and closed first, so only one effect sounds at a time.
     */
    private void playSfxLoop(String s, boolean loop)
    {
        log((new StringBuffer()).append("Playing ").append(s).toString());
        if(!sfxOn)
        {
            return;
        }
        stopSfx();
        try
        {
            String contentType = "audio/amr";
            String extension = ".amr";
            if(wavSupported)
            {
                contentType = "audio/x-wav";
                extension = ".wav";
            }
            sfxPlayer = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/sounds/").append((new StringBuffer()).append(s).append(extension).toString()).toString()), contentType);
            sfxPlayer.realize();
            sfxPlayer.prefetch();
            if(loop)
                sfxPlayer.setLoopCount(-1);
            sfxPlayer.start();
            sfxPlayer.addPlayerListener(this);
            log((new StringBuffer()).append("Duration: ").append(sfxPlayer.getDuration()).toString());
            VolumeControl volumecontrol = (VolumeControl)sfxPlayer.getControl("VolumeControl");
            volumecontrol.setLevel(100);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        catch(MediaException mediaexception)
        {
            mediaexception.printStackTrace();
        }
    }

    /**
     * Replays a preloaded clip from media time 1 microsecond; a null slot raises a
     * NullPointerException that is caught and printed, so the call then has no effect.
     */
    private void playClip(int i)
    {
        if(!sfxOn)
        {
            return;
        }
        try
        {
            soundPlayers[i].setMediaTime(1L);
            soundPlayers[i].start();
            log((new StringBuffer()).append("Duration: ").append(soundPlayers[i].getDuration()).toString());
        }
        catch(NullPointerException nullpointerexception)
        {
            nullpointerexception.printStackTrace();
        }
        catch(MediaException mediaexception)
        {
            mediaexception.printStackTrace();
        }
    }

    private void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Every state change goes through here: it records the old state for screens that return to it
     * and drops lastKey and pointerDown, so the key or touch that caused the change does not also
     * act on the new screen.
     */
    private void setState(byte newState)
    {
        previousState = state;
        state = newState;
        lastKey = 0;
        pointerDown = false;
        log((new StringBuffer()).append("Changing to state ").append(newState).toString());
    }

    /**
     * Draws a framed vertical track with a thumb (height - 4) / maxProgress tall whose top moves
     * down in proportion to progress. With height 512 and maxProgress 16 the thumb is 31 pixels
     * tall and at progress 15 starts 478 pixels below y. A maxProgress of 0 or less is treated as
     * 1.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int width, int height, int progress, int maxProgress)
    {
        if(maxProgress <= 0)
            maxProgress = 1;
        // The caller's colour is saved and restored, so drawing the bar leaves the Graphics colour
        // as it found it.
        int colorOld = g.getColor();
        g.setColor(192, 192, 192);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(128, 128, 128);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0xfafafa);
        g.drawRect(x, y, width, height);
        g.setColor(192, 192, 192);
        g.fillRect(x + 2, y + 2 + (((height - 4) * progress) / maxProgress), width - 4, (height - 4) / maxProgress);
        g.setColor(colorOld);
    }

    /**
     * Draws the back image at bottom left and the confirm image at bottom right, and -1 skips a
     * side; these corners match the 64x64 touch zones that run() maps to keyCodes[0] and
     * keyCodes[1].
     */
    private void drawNavArrows(Graphics g, int left, int right)
    {
        if(left != -1)
            g.drawImage(images[left], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        if(right != -1)
            g.drawImage(images[right], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Logs free and total heap before and after a System.gc() call; the printed percentage is free
     * memory over total, so 2,000,000 free of 8,000,000 prints 25%.
     */
    private void logMemory(Object obj)
    {
        long heapMax = Runtime.getRuntime().totalMemory();
        long heapFree = Runtime.getRuntime().freeMemory();
        int heapUsed = (int)((100L * heapFree) / heapMax);
        log((new StringBuffer()).append("Heap before: ").append(heapFree).append("/").append(heapMax).toString());
        log((new StringBuffer()).append("Mem usage: ").append(heapUsed).append("%").toString());
        System.gc();
        heapFree = Runtime.getRuntime().freeMemory();
        heapUsed = (int)((100L * heapFree) / heapMax);
        log((new StringBuffer()).append("Heap after: ").append(heapFree).append("/").append(heapMax).toString());
        log((new StringBuffer()).append("Mem usage: ").append(heapUsed).append("%").toString());
    }

    /**
     * Begins a new game at level 0 with three lives and a fresh clock, then builds level 0;
     * without mixing support the music is stopped for play.
     */
    private void startLevel(Graphics g)
    {
        menuIndex = 0;
        tickCount = 0L;
        levelTime = 50;
        startTime = levelStartMillis = System.currentTimeMillis();
        if(!mixingSupported)
            stopMusic();
        // Pending keys and taps are dropped so the press that started the game is not taken as a
        // tap in level 0.
        clearInput();
        levelIndex = 0;
        livesLeft = 3;
        buildLevel(g);
    }

    /**
     * Asks whether to quit: keyCodes[0] goes to the main menu and keyCodes[1] to the pause menu;
     * lastKey is consumed in every frame either way.
     */
    private void drawQuitConfirm(Graphics g)
    {
        g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
        drawAlignedText(g, images[2], "Really quit?", centerX, centerY - 8, 2);
        if(lastKey == keyCodes[0])
            setState((byte)2);
        if(lastKey == keyCodes[1])
            setState((byte)9);
        lastKey = 0;
    }

    /**
     * Shows the ten formatted lines of textLines as a table; fire or keyCodes[0] slides back to
     * the main menu.
     */
    private void drawHighScores(Graphics g)
    {
        int fontHeight = font.getHeight();
        // The table is centred vertically: ten lines of 20 pixels on a 640-high screen start at
        // 320 - 100 = 220, and the left edge is half the width of a sample full-length line left
        // of centre.
        int top = centerY - ((highScoreTimes.length * fontHeight) >> 1);
        g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        drawBitmapText(g, localStrings[3], centerX - slideOffset, 0, Graphics.HCENTER | Graphics.TOP);
        int halfWidth = font.stringWidth("00. 00:00:00 - ABCDEF") >> 1;
        for(int i = 0; i < highScoreTimes.length; i++)
            drawBitmapText(g, textLines[i], (centerX - halfWidth) - slideOffset, top + i * fontHeight, Graphics.TOP | Graphics.LEFT);

        drawNavArrows(g, 9, -1);
        // Slide-out: velocity grows by slideAccel (4) each frame up to slideMaxVel (64) and the
        // screen moves right; from 0 on a 360-wide screen the offsets run 4, 12, 24, 40 and so on
        // up to 364, so the state change comes on the 13th frame and the next screen starts from
        // that offset.
        if(slideActive)
        {
            if(slideOffset <= screenWidth)
            {
                if(slideVel < slideMaxVel)
                    slideVel += slideAccel;
                slideOffset += slideVel;
                if(slideOffset >= screenWidth)
                {
                    slideActive = false;
                    slideVel = 0;
                    menuIndex = 0;
                    setState((byte)2);
                    // Reloads the title image for the current language when slot 6 is empty, since
                    // the main menu draws it every frame.
                    if(images[6] == null)
                    {
                        logMemory(levelBackground);
                        if(language == 0) images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title_h.png").toString());
                        else images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title.png").toString());
                    }
                    return;
                }
            }
        } else
        if(slideOffset > 0)
        {
            // Slide-in: velocity falls by 4 per frame down to -64, so from 360 the offsets run
            // 356, 348, 336 and so on until they drop below 0 and are clamped to 0; input is read
            // only once the offset is 0 and no slide runs.
            if(slideVel > -slideMaxVel)
                slideVel -= slideAccel;
            slideOffset += slideVel;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                slideVel = 0;
            }
        } else
        if(lastKey == keyCodes[0] || selectPressed)
        {
            slideActive = true;
            pointerDown = false;
            lastKey = 0;
        }
    }

    /**
     * Any of keyCodes[0], fire or a touch returns to the main menu; lastKey and pointerDown are
     * consumed every frame.
     */
    private void drawGameOver(Graphics g)
    {
        fillScreen(g, 0xffffff);
        g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
        drawAlignedText(g, images[2], "Game Over", centerX, centerY - 8, 2);
        drawNavArrows(g, 9, -1);
        if(lastKey == keyCodes[0] || selectPressed || pointerDown)
            setState((byte)2);
        lastKey = 0;
        pointerDown = false;
    }

    /**
     * Shows textLines inside a dark box inset 10% on each side (x 36, y 64, 288 by 512 on a
     * 360x640 screen), starting at line menuIndex and showing as many lines as fit the font
     * height.
     */
    private void drawScrollingText(Graphics g)
    {
        int x = ((screenWidth * 10) / 100) - slideOffset;
        int y = (screenHeight * 10) / 100;
        int width = (screenWidth * 80) / 100;
        int viewHeight = (screenHeight * 80) / 100;
        g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        drawBitmapText(g, localStrings[5], centerX - slideOffset, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x3d3d3d);
        g.fillRect(x, y, width, viewHeight);
        g.setColor(16777215);
        g.drawRect(x, y, width, viewHeight);
        int lineCount = textLines.length;
        int visible = viewHeight / font.getHeight();
        // textBottom is capped at the line count, so a short text simply shows all its lines.
        int textBottom = menuIndex + visible;
        if(textBottom > lineCount)
            textBottom = lineCount;
        if(textLines != null)
        {
            // Language 0 lines are right-aligned 10 pixels inside the box, clear of the 8-pixel
            // scrollbar; other lines are left-aligned 2 pixels in.
            for(int j = menuIndex; j < textBottom; j++)
                if(language == 0)
                    drawBitmapText(g, textLines[j], (x + width) - 10, (((j - menuIndex) * font.getHeight()) + y) + 2, Graphics.TOP | Graphics.RIGHT);
                else
                    drawBitmapText(g, textLines[j], x + 2, (((j - menuIndex) * font.getHeight()) + y) + 2, Graphics.TOP | Graphics.LEFT);

        }
        // The bar appears only when the lines overflow; with 40 lines and 25 visible, menuIndex
        // runs 0 to 15 and maxProgress is 16.
        if(lineCount > visible)
            drawProgressBar(g, (x + width) - 8, y, 8, viewHeight, menuIndex, (lineCount - visible) + 1);
        drawNavArrows(g, 9, -1);
        if(slideActive)
        {
            if(slideOffset <= screenWidth)
            {
                if(slideVel < slideMaxVel)
                    slideVel += slideAccel;
                slideOffset += slideVel;
                if(slideOffset >= screenWidth)
                {
                    slideActive = false;
                    slideVel = 0;
                    menuIndex = 0;
                    setState((byte)2);
                }
            }
        } else
        if(slideOffset > 0)
        {
            if(slideVel > -slideMaxVel)
                slideVel -= slideAccel;
            slideOffset += slideVel;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                slideVel = 0;
            }
        } else
        {
            if(pointerDown)
            {
                // A drag inside the box scrolls: dragging up (negative dragY) shows later lines
                // and dragging down earlier ones; the delta is zeroed so each drag event moves one
                // line.
                if(isInside(touchX, touchY, x, y, width, viewHeight))
                    if(dragY < 0)
                        downPressed = true;
                    else
                    if(dragY > 0)
                        upPressed = true;
                dragY = dragX = 0;
            }
            // Up and down use isHeld here, so a held key scrolls one line every frame, while
            // upPressed and downPressed add one step per new press or drag.
            if(isHeld(2) || upPressed)
            {
                if(menuIndex > 0)
                    menuIndex = menuIndex - 1;
            } else
            if((isHeld(4) || downPressed) && menuIndex < lineCount - visible)
                menuIndex++;
            // Back resets menuIndex to 0 before sliding out because menuIndex doubles as the
            // scroll position of this screen.
            if(lastKey == keyCodes[0] || selectPressed)
            {
                menuIndex = 0;
                slideActive = true;
                lastKey = 0;
            }
        }
    }

    /**
     * Shows the logo, already scaled to 176x176 when the splash ended, from y 160 with the wrapped
     * about text centred below it; fire or keyCodes[0] slides back.
     */
    private void drawAbout(Graphics g)
    {
        g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        drawBitmapText(g, localStrings[6], centerX - slideOffset, 0, Graphics.HCENTER | Graphics.TOP);
        int oy = 160;
        g.drawImage(images[0], centerX - slideOffset, oy, Graphics.HCENTER | Graphics.TOP);
        oy += images[0].getHeight();
        for(int i = 0; i < textLines.length; i++)
            drawBitmapText(g, textLines[i], centerX - slideOffset, oy + (i * font.getHeight()), Graphics.HCENTER | Graphics.TOP);

        drawNavArrows(g, 9, -1);
        if(slideActive)
        {
            if(slideOffset <= screenWidth)
            {
                if(slideVel < slideMaxVel)
                    slideVel += slideAccel;
                slideOffset += slideVel;
                if(slideOffset >= screenWidth)
                {
                    slideActive = false;
                    slideVel = 0;
                    menuIndex = 0;
                    setState((byte)2);
                    logMemory(images[0]);
                }
                return;
            }
        } else
        if(slideOffset > 0)
        {
            if(slideVel > -slideMaxVel)
                slideVel -= slideAccel;
            slideOffset += slideVel;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                slideVel = 0;
            }
        } else
        if(lastKey == keyCodes[0] || selectPressed)
        {
            slideActive = true;
            lastKey = 0;
            pointerDown = false;
        }
    }

    /**
     * Seven buttons laid out from y 160 every 46 pixels, the lit image marking mainMenuIndex; a
     * confirm starts the slide-out and the chosen action runs only when the slide has ended.
     */
    private void drawMainMenu(Graphics g)
    {
        // Labels come from localStrings 2 to 7 with a fixed "More Games" entry placed before the
        // last one.
        String menuItems[] = {
            localStrings[2], localStrings[3], localStrings[4], localStrings[5], localStrings[6], "More Games", localStrings[7]
        };
        g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(images[6], centerX - slideOffset, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        int btnHeight = images[4].getHeight();
        for(int i = 0; i < menuItems.length; i++)
        {
            g.drawImage(images[mainMenuIndex != i ? 4 : 5], centerX - slideOffset, 160 + i * 46, Graphics.HCENTER | Graphics.TOP);
            if(mainMenuIndex == i)
                g.setFont(boldFont);
            // The label is centred vertically on the button using the current font, which is bold
            // for the selected item only.
            int yy = 160 + i * 46 + ((btnHeight - g.getFont().getHeight()) >> 1);
            drawBitmapText(g, menuItems[i], centerX - slideOffset, yy, Graphics.HCENTER | Graphics.TOP);
            if(mainMenuIndex == i)
                g.setFont(font);
        }

        drawNavArrows(g, -1, 8);
        if(slideActive)
        {
            if(slideOffset <= screenWidth)
            {
                if(slideVel < slideMaxVel)
                    slideVel += slideAccel;
                slideOffset += slideVel;
                if(slideOffset >= screenWidth)
                {
                    slideActive = false;
                    slideVel = 0;
                    // The help text is wrapped to this 80% box less 12 pixels, the same box
                    // drawScrollingText draws.
                    int viewWidth = (screenWidth * 80) / 100;
                    int viewHeight = (screenHeight * 80) / 100;
                    String s;
                    switch(mainMenuIndex)
                    {
                    // State 1 builds level 0 on the next paint and then switches to gameplay.
                    case 0:
                        logMemory(images[6]);
                        setState((byte)1);
                        break;

                    case 1:
                        logMemory(textLines);
                        // Each line reads like "1. 01:15.43 - NAME1": for 75432 ms the minutes are
                        // 1, the seconds 15 and the hundredths 43.
                        textLines = new String[10];
                        for(int i = 0; i < textLines.length; i++)
                            textLines[i] = (new StringBuffer()).append(i + 1).append(". ").append(padNumber(getMinutes(highScoreTimes[i]), 2)).append(":").append(padNumber(getSeconds(highScoreTimes[i]), 2)).append(".").append(padNumber(getHundredths(highScoreTimes[i]), 2)).append(" - ").append(reverseHebrew(highScoreNames[i])).toString();

                        setState((byte)10);
                        break;

                    case 2:
                        setState((byte)5);
                        break;

                    case 3:
                        // Help text is wrapped first and each display line is then reordered with
                        // reverseHebrew, so reordering works per line.
                        textLines = null;
                        if(language == 0)
                            s = readTextFile("/text/help_h.txt");
                        else
                            s = readTextFile("/text/help.txt");
                        textLines = wrapText(font, s, viewWidth - 12, viewHeight - 16);
                        for(int i = 0; i < textLines.length; i++)
                            textLines[i] = reverseHebrew(textLines[i]);

                        setState((byte)8);
                        break;

                    case 4:
                        textLines = null;
                        // The about text is read as raw bytes and decoded with the platform
                        // default encoding, unlike help, which goes through readTextFile as UTF-8.
                        s = new String(readResource("/text/about.txt"));
                        textLines = wrapText(font, s, screenWidth, screenHeight);
                        setState((byte)7);
                        break;

                    case 5:
                        setState((byte)19);
                        break;

                    case 6:
                        // Exiting saves the table and settings and releases every player before
                        // ending the MIDlet.
                        releaseMedia();
                        midlet.notifyDestroyed();
                        break;
                    }
                    return;
                }
            }
        } else
        if(slideOffset > 0)
        {
            if(slideVel > -slideMaxVel)
                slideVel -= slideAccel;
            slideOffset += slideVel;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                slideVel = 0;
            }
        } else
        {
            // A tap on a button selects it; a tap on the button that is already selected confirms
            // it.
            if(pointerDown)
                for(int i = 0; i < menuItems.length; i++)
                    if(isInside(touchX, touchY, centerX - (images[4].getWidth() >> 1), 160 + i * 46, images[4].getWidth(), images[4].getHeight()))
                    {
                        if(i != mainMenuIndex)
                            mainMenuIndex = i;
                        else
                            selectPressed = true;
                        pointerDown = false;
                        break;
                    }

            // Up and down wrap around the seven items.
            if(upPressed)
            {
                mainMenuIndex--;
                if(mainMenuIndex < 0)
                    mainMenuIndex = menuItems.length - 1;
            } else
            if(downPressed)
            {
                mainMenuIndex++;
                if(mainMenuIndex >= menuItems.length)
                    mainMenuIndex = 0;
            }
            // keyCodes[1] and fire confirm; the main menu has no back action.
            if(lastKey == keyCodes[1] || selectPressed)
                slideActive = true;
            lastKey = 0;
        }
    }

    /**
     * Toggles music, effects and vibration; each row shows the on/off value before its label in
     * language 0 and after it otherwise, joined by " : ", and the last row leaves.
     */
    private void drawOptionsMenu(Graphics g)
    {
        String menuItems[] = new String[4];
        if(language == 0)
        {
            menuItems[0] = (new StringBuffer()).append(musicOn ? localStrings[11] : localStrings[12]).append(" : ").append(localStrings[8]).toString();
            menuItems[1] = (new StringBuffer()).append(sfxOn ? localStrings[11] : localStrings[12]).append(" : ").append(localStrings[9]).toString();
            menuItems[2] = (new StringBuffer()).append(vibrateOn ? localStrings[11] : localStrings[12]).append(" : ").append(localStrings[10]).toString();
            menuItems[3] = (new StringBuffer()).append(localStrings[7]).toString();
        } else
        {
            menuItems[0] = (new StringBuffer()).append(localStrings[8]).append(" : ").append(musicOn ? localStrings[11] : localStrings[12]).toString();
            menuItems[1] = (new StringBuffer()).append(localStrings[9]).append(" : ").append(sfxOn ? localStrings[11] : localStrings[12]).toString();
            menuItems[2] = (new StringBuffer()).append(localStrings[10]).append(" : ").append(vibrateOn ? localStrings[11] : localStrings[12]).toString();
            menuItems[3] = (new StringBuffer()).append(localStrings[7]).toString();
        }
        g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        drawBitmapText(g, localStrings[4], centerX - slideOffset, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        int btnHeight = images[4].getHeight();
        for(int i = 0; i < menuItems.length; i++)
        {
            g.drawImage(images[menuIndex != i ? 4 : 5], centerX - slideOffset, 160 + i * 46, Graphics.HCENTER | Graphics.TOP);
            if(menuIndex == i)
                g.setFont(boldFont);
            int yy = 160 + i * 46 + ((btnHeight - g.getFont().getHeight()) >> 1);
            drawBitmapText(g, menuItems[i], centerX - slideOffset, yy, Graphics.HCENTER | Graphics.TOP);
            if(menuIndex == i)
                g.setFont(font);
        }

        drawNavArrows(g, 9, 8);
        if(slideActive)
        {
            if(slideOffset <= screenWidth)
            {
                if(slideVel < slideMaxVel)
                    slideVel += slideAccel;
                slideOffset += slideVel;
                if(slideOffset >= screenWidth)
                {
                    slideActive = false;
                    slideVel = 0;
                    menuIndex = 0;
                    setState((byte)2);
                    return;
                }
            }
        } else
        if(slideOffset > 0)
        {
            if(slideVel > -slideMaxVel)
                slideVel -= slideAccel;
            slideOffset += slideVel;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                slideVel = 0;
            }
        } else
        {
            if(pointerDown)
                for(int i = 0; i < menuItems.length; i++)
                    if(isInside(touchX, touchY, centerX - (images[4].getWidth() >> 1), 160 + i * 46, images[4].getWidth(), images[4].getHeight()))
                    {
                        if(i != menuIndex)
                            menuIndex = i;
                        else
                            selectPressed = true;
                        pointerDown = false;
                        break;
                    }

            if(upPressed)
            {
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = menuItems.length - 1;
            } else
            if(downPressed)
            {
                menuIndex++;
                if(menuIndex >= menuItems.length)
                    menuIndex = 0;
            }
            // keyCodes[0] leaves without changing anything; keyCodes[1], fire or a second tap acts
            // on the selected row.
            if(lastKey == keyCodes[0])
            {
                slideActive = true;
                menuIndex = 0;
            }
            if(lastKey == keyCodes[1] || selectPressed)
                switch(menuIndex)
                {
                case 0:
                    // Turning music off stops it at once; turning it on restarts the main theme.
                    musicOn = !musicOn;
                    if(!musicOn)
                        stopMusic();
                    else
                        playMusic("symphony");
                    break;

                case 1:
                    // Turning effects on plays a click as feedback, through clip 0 with mixing or
                    // the effect player without it.
                    sfxOn = !sfxOn;
                    if(sfxOn)
                        if(mixingSupported)
                            playClip(0);
                        else
                            playSfx("click");
                    break;

                case 2:
                    // Turning vibration on gives a 100 ms buzz as confirmation.
                    vibrateOn = !vibrateOn;
                    if(vibrateOn)
                        vibrate(100);
                    break;

                case 3:
                    slideActive = true;
                    break;
                }
            lastKey = 0;
        }
    }

    private void drawPauseMenu(Graphics g)
    {
        // Without mixing support the music row is left out, giving four rows instead of five, so
        // the two layouts below need their own switch on menuIndex.
        String menuItems[] = new String[mixingSupported ? 5 : 4];
        if(mixingSupported)
            if(language == 0)
            {
                menuItems[0] = "Resume";
                menuItems[1] = (new StringBuffer()).append(musicOn ? localStrings[11] : localStrings[12]).append(" : ").append(localStrings[8]).toString();
                menuItems[2] = (new StringBuffer()).append(sfxOn ? localStrings[11] : localStrings[12]).append(" : ").append(localStrings[9]).toString();
                menuItems[3] = (new StringBuffer()).append(vibrateOn ? localStrings[11] : localStrings[12]).append(" : ").append(localStrings[10]).toString();
                menuItems[4] = (new StringBuffer()).append(localStrings[7]).toString();
            } else
            {
                menuItems[0] = "Resume";
                menuItems[1] = (new StringBuffer()).append(localStrings[8]).append(" : ").append(musicOn ? localStrings[11] : localStrings[12]).toString();
                menuItems[2] = (new StringBuffer()).append(localStrings[9]).append(" : ").append(sfxOn ? localStrings[11] : localStrings[12]).toString();
                menuItems[3] = (new StringBuffer()).append(localStrings[10]).append(" : ").append(vibrateOn ? localStrings[11] : localStrings[12]).toString();
                menuItems[4] = (new StringBuffer()).append(localStrings[7]).toString();
            }
        else
        if(language == 0)
        {
            menuItems[0] = "Resume";
            menuItems[1] = (new StringBuffer()).append(sfxOn ? localStrings[11] : localStrings[12]).append(" : ").append(localStrings[9]).toString();
            menuItems[2] = (new StringBuffer()).append(vibrateOn ? localStrings[11] : localStrings[12]).append(" : ").append(localStrings[10]).toString();
            menuItems[3] = (new StringBuffer()).append(localStrings[7]).toString();
        } else
        {
            menuItems[0] = "Resume";
            menuItems[1] = (new StringBuffer()).append(localStrings[9]).append(" : ").append(sfxOn ? localStrings[11] : localStrings[12]).toString();
            menuItems[2] = (new StringBuffer()).append(localStrings[10]).append(" : ").append(vibrateOn ? localStrings[11] : localStrings[12]).toString();
            menuItems[3] = (new StringBuffer()).append(localStrings[7]).toString();
        }
        g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        drawBitmapText(g, "Paused", centerX - slideOffset, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        int btnHeight = images[4].getHeight();
        // Rows use the same 160 + 46 pixel layout as the main menu so the touch test below finds
        // them with the same formula.
        for(int i = 0; i < menuItems.length; i++)
        {
            g.drawImage(images[menuIndex != i ? 4 : 5], centerX - slideOffset, 160 + i * 46, Graphics.HCENTER | Graphics.TOP);
            if(menuIndex == i)
                g.setFont(boldFont);
            int yy = 160 + i * 46 + ((btnHeight - g.getFont().getHeight()) >> 1);
            drawBitmapText(g, menuItems[i], centerX - slideOffset, yy, Graphics.HCENTER | Graphics.TOP);
            if(menuIndex == i)
                g.setFont(font);
        }

        drawNavArrows(g, 9, 8);
        if(slideActive)
        {
            if(slideOffset <= screenWidth)
            {
                if(slideVel < slideMaxVel)
                    slideVel += slideAccel;
                slideOffset += slideVel;
                if(slideOffset >= screenWidth)
                {
                    slideActive = false;
                    slideVel = 0;
                    // Only the last row leaves the game; every other way out, including
                    // keyCodes[0], which resets menuIndex to 0, resumes play.
                    if(menuIndex == menuItems.length - 1)
                    {
                        // Without mixing, startLevel stopped the music, so quitting starts it
                        // again.
                        if(!mixingSupported)
                            playMusic("symphony");
                        setState((byte)2);
                        logMemory(levelBackground);
                        if(language == 0) images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title_h.png").toString());
                        else images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title.png").toString());
                    } else
                    {
                        setState((byte)3);
                    }
                    menuIndex = 0;
                    // The time spent paused is added to startTime and to the level's deadline.
                    long pausedFor = System.currentTimeMillis() - pauseStart;
                    startTime += pausedFor;
                    levelTimeout += pausedFor;
                    return;
                }
            }
        } else
        if(slideOffset > 0)
        {
            if(slideVel > -slideMaxVel)
                slideVel -= slideAccel;
            slideOffset += slideVel;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                slideVel = 0;
            }
        } else
        {
            if(pointerDown)
                for(int i = 0; i < menuItems.length; i++)
                    if(isInside(touchX, touchY, centerX - (images[4].getWidth() >> 1), 160 + i * 46, images[4].getWidth(), images[4].getHeight()))
                    {
                        if(i != menuIndex)
                            menuIndex = i;
                        else
                            selectPressed = true;
                        pointerDown = false;
                        break;
                    }

            if(upPressed)
            {
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = menuItems.length - 1;
            } else
            if(downPressed)
            {
                menuIndex++;
                if(menuIndex >= menuItems.length)
                    menuIndex = 0;
            }
            if(lastKey == keyCodes[0])
            {
                slideActive = true;
                menuIndex = 0;
            }
            // In both layouts Resume and the last row just start the slide-out; what happens next
            // is decided when the slide ends.
            if(lastKey == keyCodes[1] || selectPressed)
                if(mixingSupported)
                    switch(menuIndex)
                    {
                    case 0:
                        slideActive = true;
                        break;

                    case 1:
                        musicOn = !musicOn;
                        if(!musicOn)
                            stopMusic();
                        else
                            playMusic("symphony");
                        break;

                    case 2:
                        sfxOn = !sfxOn;
                        if(sfxOn)
                            if(mixingSupported)
                                playClip(0);
                            else
                                playSfx("click");
                        break;

                    case 3:
                        vibrateOn = !vibrateOn;
                        if(vibrateOn)
                            vibrate(100);
                        break;

                    case 4:
                        slideActive = true;
                        break;
                    }
                else
                    switch(menuIndex)
                    {
                    case 0:
                        slideActive = true;
                        break;

                    case 1:
                        sfxOn = !sfxOn;
                        if(sfxOn)
                            if(mixingSupported)
                                playClip(0);
                            else
                                playSfx("click");
                        break;

                    case 2:
                        vibrateOn = !vibrateOn;
                        if(vibrateOn)
                            vibrate(100);
                        break;

                    case 3:
                        slideActive = true;
                        break;
                    }
            lastKey = 0;
        }
    }

    /**
     * One gameplay frame: runs the shared slide logic, then in state 3 reads input, draws the
     * pre-rendered level with the clock or lives, hit-tests a tap or fire press against
     * hitObjects, advances levels, and finally applies the level timer.
     */
    private void drawGameplay(Graphics g)
    {
        tickCount++;
        if(slideActive)
        {
            if(slideOffset <= screenWidth)
            {
                if(slideVel < slideMaxVel)
                    slideVel += slideAccel;
                slideOffset += slideVel;
                if(slideOffset >= screenWidth)
                {
                    slideActive = false;
                    slideVel = 0;
                    menuIndex = 0;
                    setState((byte)2);
                    // Leaving play stops every clip or the effect player, restarts the theme and
                    // reloads the title image the main menu draws.
                    if(mixingSupported)
                    {
                        try
                        {
                            for(int i = 0; i < 5; i++)
                            {
                                if(soundPlayers[i] != null)
                                    soundPlayers[i].stop();
                                log((new StringBuffer()).append("stopping sound ").append(i).toString());
                            }

                        }
                        catch(MediaException mediaexception)
                        {
                            mediaexception.printStackTrace();
                        }
                    } else
                    {
                        stopSfx();
                    }
                    playMusic("symphony");
                    logMemory(levelBackground);
                    if(language == 0) images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title_h.png").toString());
                    else images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title.png").toString());
                }
            }
        } else
        if(slideOffset > 0)
        {
            if(slideVel > -slideMaxVel)
                slideVel -= slideAccel;
            slideOffset += slideVel;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                slideVel = 0;
            }
        }
        // The rest runs only while still in state 3, so a state change made by the slide above
        // skips input and drawing for this frame.
        if(state == 3)
        {
            // keyCodes[1] pauses at once, before any input is applied or anything is drawn in this
            // frame.
            if(lastKey == keyCodes[1])
            {
                setState((byte)9);
                pauseStart = System.currentTimeMillis();
                return;
            }
            // Keys move the cursor 8 pixels per frame while held, or one step for a numeric keypad
            // press seen in lastKey; it is clamped to the screen.
            if(isHeld(2) || lastKey == KEY_NUM2)
            {
                cursorY -= 8;
                if(cursorY < 0)
                    cursorY = 0;
            } else
            if(isHeld(4) || lastKey == KEY_NUM8)
            {
                cursorY += 8;
                if(cursorY > screenHeight)
                    cursorY = screenHeight;
            }
            if(isHeld(8) || lastKey == KEY_NUM4)
            {
                cursorX -= 8;
                if(cursorX < 0)
                    cursorX = 0;
            } else
            if(isHeld(16) || lastKey == KEY_NUM6)
            {
                cursorX += 8;
                if(cursorX > screenWidth)
                    cursorX = screenWidth;
            }
            // Fire acts as a tap at the cursor position.
            if(selectPressed)
                pointerDown = true;
            g.drawImage(levelBackground, 0, 0, 0);
            String timeString = (new StringBuffer()).append(padNumber(getMinutes(levelTime) % 60, 2)).append(":").append(padNumber(getSeconds(levelTime) % 60, 2)).append(".").append(padNumber(getHundredths(levelTime), 2)).toString();
            // Below 103 the clock runs and is shown at the bottom. At 103 it is frozen and shown
            // centred as the final time. At 104 the lives left are shown instead. startTime is set
            // only in startLevel and shifted by the pause menu, so the time covers the whole game
            // played, not one level and not the time spent paused.
            if(levelIndex < 103)
            {
                levelTime = (int)(System.currentTimeMillis() - startTime);
                if(language == 0)
                    drawBitmapText(g, (new StringBuffer()).append(timeString).append(localStrings[0]).toString(), 8, screenHeight - (font.getHeight() + 8), Graphics.TOP | Graphics.LEFT);
                else
                    drawBitmapText(g, (new StringBuffer()).append(localStrings[0]).append(timeString).toString(), 8, screenHeight - (font.getHeight() + 8), Graphics.TOP | Graphics.LEFT);
            } else
            if(levelIndex == 103)
            {
                if(language == 0)
                    drawBitmapText(g, (new StringBuffer()).append(timeString).append(localStrings[0]).toString(), screenWidth >> 1, (screenHeight >> 1) - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                else
                    drawBitmapText(g, (new StringBuffer()).append(localStrings[0]).append(timeString).toString(), screenWidth >> 1, (screenHeight >> 1) - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
            } else
            if(levelIndex == 104 && livesLeft > 0)
                if(language == 0)
                    drawBitmapText(g, (new StringBuffer()).append(livesLeft).append(localStrings[1]).toString(), 8, screenHeight - (font.getHeight() + 8), Graphics.TOP | Graphics.LEFT);
                else
                    drawBitmapText(g, (new StringBuffer()).append(localStrings[1]).append(livesLeft).toString(), 8, screenHeight - (font.getHeight() + 8), Graphics.TOP | Graphics.LEFT);
            drawNavArrows(g, -1, 10);
            g.drawImage(images[11], cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
            if(pointerDown)
            {
                // Objects are tested from last to first so the one drawn on top wins, and only the
                // first hit is handled; isInside includes the right and bottom edges.
                for(int i = hitObjects.size() - 1; i >= 0; i--)
                {
                    LevelObject obj = (LevelObject)hitObjects.elementAt(i);
                    if(isInside(cursorX, cursorY, obj.x, obj.y, obj.width, obj.height))
                    {
                        // The sound follows the object type: 36 egg crack, 27 to 31 penguin, 32 to
                        // 35 and 46 to 48 squeak, anything else a click.
                        if(mixingSupported)
                        {
                            if(obj.type == 36)
                                playClip(1);
                            else
                            if(obj.type == 27 || obj.type == 28 || obj.type == 29 || obj.type == 30 || obj.type == 31)
                                playClip(3);
                            else
                            if(obj.type == 32 || obj.type == 33 || obj.type == 34 || obj.type == 35 || obj.type == 46 || obj.type == 47 || obj.type == 48)
                                playClip(2);
                            else
                                playClip(0);
                        } else
                        if(obj.type == 36)
                            playSfx("eggcrack");
                        else
                        if(obj.type == 27 || obj.type == 28 || obj.type == 29 || obj.type == 30 || obj.type == 31)
                            playSfx("penguin");
                        else
                        if(obj.type == 32 || obj.type == 33 || obj.type == 34 || obj.type == 35 || obj.type == 46 || obj.type == 47 || obj.type == 48)
                            playSfx("squeek");
                        else
                            playSfx("click");
                        if(obj.correct)
                        {
                            // On the last level a correct tap ends the game: a qualifying time
                            // shows the name box, whose OK later sets saveRequested; otherwise the
                            // main menu returns.
                            if(levelIndex == 103)
                                if(qualifiesForHighScore())
                                {
                                    setState((byte)10);
                                    Display.getDisplay(midlet).setCurrent(nameInput);
                                } else
                                {
                                    setState((byte)2);
                                }
                            else
                            {
                                // From the retry screen (104) the increment goes past 103: the
                                // rewind object (type 49) restarts the game, any other correct
                                // object returns to the checkpoint with one life fewer. A miss on
                                // level 20 with 3 lives leads to 104, and the red button then sets
                                // levelIndex to 18 and lives to 2.
                                levelIndex++;
                                if(levelIndex > 103)
                                    if(obj.type == 49)
                                        startLevel(g);
                                    else
                                    {
                                        levelIndex = checkpointLevel;
                                        livesLeft--;
                                    }
                            }
                            log("NICE!");
                        } else
                        {
                            // Any wrong object leads to the retry screen with a 100 ms vibration.
                            levelIndex = 104;
                            log("IDIOT!");
                            vibrate(100);
                        }
                        // The next level is built at once inside this paint, replacing
                        // levelBackground and hitObjects; the loop stops because the list it walks
                        // has just been rebuilt.
                        buildLevel(g);
                        pointerDown = false;
                        break;
                    }
                }

            }
            // On timeout level 40 counts as a failure and goes to the retry screen; any other
            // armed level just moves on to the next index.
            if(levelTimerArmed && System.currentTimeMillis() > levelTimeout)
            {
                levelIndex = levelIndex != 40 ? levelIndex + 1 : 104;
                buildLevel(g);
            }
        }
    }

    /**
     * Hundredths within the current second; 75432 ms gives 43.
     */
    private static int getHundredths(int totalMillis)
    {
        return (totalMillis % 1000) / 10;
    }

    /**
     * Seconds within the current minute; 75432 ms gives 15.
     */
    private static int getSeconds(int totalMillis)
    {
        return (totalMillis / 1000) % 60;
    }

    /**
     * Minutes wrapped at 60; 75432 ms gives 1.
     */
    private static int getMinutes(int totalMillis)
    {
        return (totalMillis / 60000) % 60;
    }

    /**
     * True when levelTime beats at least one stored time or an empty slot (time 0) exists; a time
     * equal to a stored one does not qualify.
     */
    public final boolean qualifiesForHighScore()
    {
        for(int i = 0; i < 10; i++)
            if(levelTime < highScoreTimes[i] || highScoreTimes[i] == 0)
                return true;

        return false;
    }

    /**
     * Reads record 1 of "gamedata": ten pairs of UTF name and int time, then the music, effects
     * and vibration flags. A new or empty store gets NAME1 to NAME10 with time 0 and keeps the
     * current settings.
     */
    private void loadRecords()
    {
        try
        {
            int i = 0;
            RecordStore rsHigh = RecordStore.openRecordStore("gamedata", true);
            if(rsHigh.getNumRecords() > 0)
            {
                byte buffer[] = rsHigh.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                for(i = 0; i < 10; i++)
                {
                    highScoreNames[i] = dis.readUTF();
                    highScoreTimes[i] = dis.readInt();
                }

                musicOn = dis.readBoolean();
                sfxOn = dis.readBoolean();
                vibrateOn = dis.readBoolean();
                dis.close();
                bais.close();
            } else
            {
                for(i = 0; i < 10; i++)
                {
                    highScoreNames[i] = (new StringBuffer()).append("NAME").append(i + 1).toString();
                    highScoreTimes[i] = 0;
                }

            }
            rsHigh.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            rse.printStackTrace();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Writes the whole table and the three settings back as record 1, adding it when the store is
     * empty. With replace set, levelTime is first inserted under the name typed in nameInput.
     */
    private void saveRecords(boolean replace)
    {
        log("Saving...");
        String nickname = nameInput.getString();
        try
        {
            RecordStore rsHigh = RecordStore.openRecordStore("gamedata", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if(replace)
            {
                for(int i = 0; i < 10; i++)
                {
                    // The first slot that is slower or empty takes the new time and the entries
                    // below shift down by one, dropping the tenth. Times 5000, 7000, 0 with
                    // levelTime 6000 insert at index 1 and move 7000 to index 2.
                    if(levelTime < highScoreTimes[i] || highScoreTimes[i] == 0)
                    {
                        for(int j = 9; j > i; j--)
                        {
                            highScoreTimes[j] = highScoreTimes[j - 1];
                            highScoreNames[j] = highScoreNames[j - 1];
                        }

                        highScoreNames[i] = nickname;
                        highScoreTimes[i] = levelTime;
                        break;
                    }
                }

            }
            for(int i = 0; i < 10; i++)
            {
                dos.writeUTF(highScoreNames[i]);
                dos.writeInt(highScoreTimes[i]);
            }

            dos.writeBoolean(musicOn);
            dos.writeBoolean(sfxOn);
            dos.writeBoolean(vibrateOn);
            dos.close();
            byte record[] = baos.toByteArray();
            baos.close();
            if(rsHigh.getNumRecords() > 0)
                rsHigh.setRecord(1, record, 0, record.length);
            else
                rsHigh.addRecord(record, 0, record.length);
            rsHigh.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            rse.printStackTrace();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Probes key codes -127 to 126 by name to find the soft keys and directions; when several
     * names match, the highest matching code wins because later codes overwrite earlier ones.
     */
    private void initKeyCodes()
    {
        lastKey = 0;
        keyCodes = new int[7];
        for(int i = 0; i < keyCodes.length; i++)
            keyCodes[i] = 0;

        // These soft key defaults stay unless some key name contains SOFT, SELECTION or ACTION
        // together with 1 or LEFT, or 2 or RIGHT.
        keyCodes[0] = -6;
        keyCodes[1] = -7;
        // The defaults for slots 2 to 6 are the game action values. The soft key defaults stay
        // when no key name matches.
        keyCodes[2] = UP;
        keyCodes[3] = DOWN;
        keyCodes[4] = LEFT;
        keyCodes[5] = RIGHT;
        keyCodes[6] = FIRE;
        for(int keyCode = -127; keyCode < 127; keyCode++)
            try
            {
                // getKeyName throws IllegalArgumentException for codes the device does not use;
                // those codes, and a null name failing on toUpperCase, are skipped by the empty
                // catch blocks.
                String keyName = getKeyName(keyCode).toUpperCase();
                if(keyName.indexOf("SOFT") > -1 || keyName.indexOf("SELECTION") > -1 || keyName.indexOf("ACTION") > -1)
                {
                    if(keyName.indexOf("1") > -1 || keyName.indexOf("LEFT") > -1)
                        keyCodes[0] = keyCode;
                    if(keyName.indexOf("2") > -1 || keyName.indexOf("RIGHT") > -1)
                        keyCodes[1] = keyCode;
                }
                if(keyName.indexOf("UP") > -1)
                    keyCodes[2] = keyCode;
                if(keyName.indexOf("DOWN") > -1)
                    keyCodes[3] = keyCode;
                if(keyName.indexOf("LEFT") > -1)
                    keyCodes[4] = keyCode;
                if(keyName.indexOf("RIGHT") > -1)
                    keyCodes[5] = keyCode;
                if(keyName.indexOf("SELECT") > -1 || keyName.indexOf("FIRE") > -1 || keyName.indexOf("OK") > -1)
                    keyCodes[6] = keyCode;
            }
            catch(NullPointerException nullpointerexception) { }
            catch(IllegalArgumentException illegalarg) { }

    }

    /**
     * Sets defaults, measures the screen, wires the name box to the game thread, loads stored
     * scores and settings, finds the soft keys and the audio capabilities and finally starts the
     * loop thread; the first paint then shows the splash (state 0).
     */
    public GameCanvas(Main main)
    {
        soundPlayers = new Player[5];
        isIsrael = false;
        language = 0;
        lastFps = 0;
        frameCount = 0;
        fpsSequenceStep = 0;
        showFps = false;
        menuIndex = 0;
        mainMenuIndex = 0;
        loadStep = 0;
        tickCount = 0L;
        musicOn = true;
        sfxOn = true;
        vibrateOn = true;
        wavSupported = false;
        mixingSupported = false;
        saveRequested = false;
        nameInput = new TextBox("Enter your initials", "", 6, TextField.ANY);
        images = null;
        textLines = null;
        blackGlyphs = null;
        whiteGlyphs = null;
        blueGlyphs = null;
        logoPos = new int[2];
        logoVel = new int[2];
        slideActive = false;
        levelBuffer = null;
        levelGraphics = null;
        levelBackground = null;
        infoLines = null;
        hitObjects = new Vector();
        levelTimerArmed = false;
        levelTimeout = 0L;
        levelData = null;
        localStrings = null;
        hebrewName = null;
        suspended = false;
        touchEnabled = false;
        previousState = 0;
        keyState = 0;
        glyphChars = new char[] {
            '\u05B0', '\u05B1', '\u05B2', '\u05B3', '\u05B4', '\u05B5', '\u05B6', '\u05B7', '\u05B8', '\u05B9', 
            '\u05BB', '\u05BC', '\u05BD', '\u05BE', '\u05BF', '\u05C0', '\u05C1', '\u05C2', '\u05C3', '\u05D0', 
            '\u05D1', '\u05D2', '\u05D3', '\u05D4', '\u05D5', '\u05D6', '\u05D7', '\u05D8', '\u05D9', '\u05DA', 
            '\u05DB', '\u05DC', '\u05DD', '\u05DE', '\u05DF', '\u05E0', '\u05E1', '\u05E2', '\u05E3', '\u05E4', 
            '\u05E5', '\u05E6', '\u05E7', '\u05E8', '\u05E9', '\u05EA', '\u05F0', '\u05F1', '\u05F2', '\u05F3', 
            '\u05F4'
        };
        scrollOffsetY = 50;
        midlet = main;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        log((new StringBuffer()).append("Orig Screen: ").append(screenWidth).append("x").append(screenHeight).toString());
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        log((new StringBuffer()).append("Forced Screen: ").append(screenWidth).append("x").append(screenHeight).toString());
        log("Initializing variables...");
        setState((byte)0);
        // The logo starts centred left to right and 100 pixels above the top edge, then falls in
        // during the splash.
        logoPos[0] = screenWidth >> 1;
        logoPos[1] = -100;
        logoVel[0] = 0;
        logoVel[1] = 0;
        logoPhase = 0;
        dragY = dragX = touchY = touchX = 0;
        pointerDown = false;
        musicOn = true;
        sfxOn = true;
        vibrateOn = true;
        highScoreTimes = new int[10];
        highScoreNames = new String[10];
        selfRef = this;
        nameInput.addCommand(new Command("Ok", Command.OK, 1));
        // The OK command runs on the UI thread; it only flags the save and brings the canvas back,
        // and run() performs the write on the game thread.
        nameInput.setCommandListener(new CommandListener() {

            public final void commandAction(Command action, Displayable displayable)
            {
                if(action.getCommandType() == Command.OK)
                {
                    saveRequested = true;
                    Display.getDisplay(midlet).setCurrent(selfRef);
                }
            }
        }
        );
        // Called after the defaults above, so stored settings take precedence over them.
        loadRecords();
        if(isIsrael)
        {
            language = 0;
            hebrewName = readTextFile("/text/israel.txt");
            hebrewName = reverseHebrew(hebrewName);
        } else
        {
            language = 1;
        }
        initKeyCodes();
        logoTimeout = System.currentTimeMillis() + 2000L;
        selectPressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        fpsTimer = System.currentTimeMillis();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        defaultFont = font;
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // A null protocol asks for the content types of every protocol; any entry containing
        // audio/x-wav switches effects to WAV files.
        String contentTypes[] = Manager.getSupportedContentTypes(null);
        for(int i = 0; i < contentTypes.length; i++)
        {
            log(contentTypes[i]);
            if(contentTypes[i].toLowerCase().indexOf("audio/x-wav") > -1)
                wavSupported = true;
        }

        String mix = System.getProperty("supports.mixing");
        if(mix != null && mix.toLowerCase().indexOf("true") > -1)
            mixingSupported = true;
        // slideOffset starts at screenWidth so the first menu slides in from the right; the later
        // assignments are the ones in effect, acceleration 4 and a top speed of 64 pixels per
        // frame.
        slideOffset = screenWidth;
        slideVel = 0;
        slideAccel = 1;
        slideMaxVel = 32;
        slideAccel = 4;
        slideMaxVel = 64;
        // hasPointerEvents reports whether the device delivers touch events.
        touchEnabled = hasPointerEvents();
        thread.start();
    }

    /**
     * Only records the new size; run() compares width and height on its next pass to show or leave
     * the orientation warning.
     */
    public final void sizeChanged(int newWidth, int newHeight)
    {
        screenWidth = newWidth;
        screenHeight = newHeight;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        log((new StringBuffer()).append("size changed ").append(newWidth).append("x").append(newHeight).toString());
    }

    public final void hideNotify()
    {
        enterStandby();
    }

    /**
     * On return to the foreground the canvas re-enters full screen, re-reads its size, drops stale
     * input and restarts the theme; playMusic does nothing while music is off.
     */
    public final void showNotify()
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        lastKey = 0;
        pointerDown = false;
        upPressed = downPressed = rightPressed = leftPressed = selectPressed = false;
        log("shown");
        playMusic("symphony");
        suspended = false;
    }

    /**
     * Draws the current screen, then when enabled the FPS counter in green at top right, showing
     * the number of frames painted in the last whole second.
     */
    public final void paint(Graphics g)
    {
        g.setFont(font);
        drawState(g);
        if(showFps)
        {
            frameCount++;
            if(System.currentTimeMillis() - fpsTimer >= 1000L)
            {
                fpsTimer = System.currentTimeMillis();
                lastFps = frameCount;
                frameCount = 0;
            }
            g.setColor(0xff00);
            g.drawString((new StringBuffer()).append("FPS: ").append(lastFps).toString(), screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Records the raw code for soft-key checks and sets the keyState bit for numeric or
     * game-action directions and fire; getGameAction may throw for some codes, which leaves the
     * action at 0.
     */
    protected final void keyPressed(int keyCode)
    {
        lastKey = keyCode;
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch(IllegalArgumentException illegalarg) { }
        if(keyCode == KEY_NUM2 || gameAction == UP)
            keyState |= 2;
        if(keyCode == KEY_NUM8 || gameAction == DOWN)
            keyState |= 4;
        if(keyCode == KEY_NUM4 || gameAction == LEFT)
            keyState |= 8;
        if(keyCode == KEY_NUM6 || gameAction == RIGHT)
            keyState |= 16;
        if(keyCode == KEY_NUM5 || gameAction == FIRE)
            keyState |= 32;
    }

    /**
     * Clears lastKey and the matching bit, so a held direction stops moving on release.
     */
    protected final void keyReleased(int keyCode)
    {
        lastKey = 0;
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch(IllegalArgumentException illegalarg) { }
        if(keyCode == KEY_NUM2 || gameAction == UP)
            keyState &= ~2;
        if(keyCode == KEY_NUM8 || gameAction == DOWN)
            keyState &= ~4;
        if(keyCode == KEY_NUM4 || gameAction == LEFT)
            keyState &= ~8;
        if(keyCode == KEY_NUM6 || gameAction == RIGHT)
            keyState &= ~16;
        if(keyCode == KEY_NUM5 || gameAction == FIRE)
            keyState &= ~32;
    }

    /**
     * Clears the five direction and fire bits plus any pending key or tap.
     */
    private void clearInput()
    {
        keyState &= ~2;
        keyState &= ~4;
        keyState &= ~8;
        keyState &= ~16;
        keyState &= ~32;
        lastKey = 0;
        pointerDown = false;
    }

    /**
     * True when a bit in mask turned on since the previous frame.
     */
    private boolean isNewlyPressed(int mask)
    {
        if((newKeys & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * True when a bit in mask is down in this frame's snapshot.
     */
    private boolean isHeld(int mask)
    {
        if((heldKeys & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Game loop that never ends: handles orientation changes, turns keyState into held and new
     * bits and one-frame flags, maps touches on the bottom corners to soft keys, requests a
     * repaint, waits until 30 ms after the request and handles a pending high-score save.
     */
    public final void run()
    {
        while(true)
        {
            // In landscape the game goes to standby and the warning state; previousState ends up
            // as the screen before the warning, and from gameplay enterStandby moves to 9 first,
            // so returning lands on the pause menu.
            if(screenWidth > screenHeight)
            {
                if(state != 18 && state != 17)
                {
                    enterStandby();
                    setState((byte)18);
                    pauseStart = System.currentTimeMillis();
                }
            } else
            if(state == 18)
            {
                setState(previousState);
                // The splash positions its logo with centerX, which changed with the rotation.
                if(state == 0)
                    logoPos[0] = centerX;
                playMusic("symphony");
            }
            int currKeys = keyState;
            // Example: last frame held up (2) and this frame up and down (6): 6 ^ 2 is 4, masked
            // with 6 gives 4, so only down counts as new.
            newKeys = currKeys & (currKeys ^ heldKeys);
            heldKeys = currKeys;
            // The pressed flags are cleared every frame and set only for newly pressed bits, so a
            // menu moves one step per press.
            selectPressed = rightPressed = leftPressed = downPressed = upPressed = false;
            // the sequence up, up, down, down, left, right, left, right toggles the FPS counter
            if(isNewlyPressed(8))
            {
                leftPressed = true;
                // Left is expected at steps 4 and 6, right at 5 and 7, up at 0 and 1 and down at 2
                // and 3; any other new direction sends the sequence back to 0.
                if(fpsSequenceStep == 4 || fpsSequenceStep == 6)
                    fpsSequenceStep = fpsSequenceStep + 1;
                else
                    fpsSequenceStep = 0;
            } else
            if(isNewlyPressed(16))
            {
                rightPressed = true;
                if(fpsSequenceStep == 5 || fpsSequenceStep == 7)
                    fpsSequenceStep = fpsSequenceStep + 1;
                else
                    fpsSequenceStep = 0;
            }
            // Vertical keys are checked after horizontal ones, so a new vertical and a new
            // horizontal press in the same frame both act on the sequence.
            if(isNewlyPressed(2))
            {
                upPressed = true;
                if(fpsSequenceStep == 0 || fpsSequenceStep == 1)
                    fpsSequenceStep = fpsSequenceStep + 1;
                else
                    fpsSequenceStep = 0;
            } else
            if(isNewlyPressed(4))
            {
                downPressed = true;
                if(fpsSequenceStep == 2 || fpsSequenceStep == 3)
                    fpsSequenceStep = fpsSequenceStep + 1;
                else
                    fpsSequenceStep = 0;
            }
            if(fpsSequenceStep == 8)
            {
                showFps = !showFps;
                fpsSequenceStep = 0;
            }
            if(isNewlyPressed(32))
                selectPressed = true;
            int w = 64;
            int h = 64;
            // Touches inside the bottom 64x64 corners act as soft keys: the right corner as
            // keyCodes[1], the left one as keyCodes[0], matching drawNavArrows.
            if(pointerDown)
            {
                if(isInside(touchX, touchY, screenWidth - w, screenHeight - h, w, h))
                    lastKey = keyCodes[1];
                if(isInside(touchX, touchY, 0, screenHeight - h, w, h))
                    lastKey = keyCodes[0];
            }
            // repaint only queues a paint; the loop then yields until 30 ms after the request, so
            // one pass takes at least 30 ms.
            long frameEnd = System.currentTimeMillis() + 30L;
            repaint();
            while(System.currentTimeMillis() < frameEnd)
                Thread.yield();
            // The save runs here on the game thread after the name box's OK; the table lines are
            // rebuilt in the same format the main menu uses before the high-score screen is shown.
            if(saveRequested)
            {
                saveRecords(true);
                saveRequested = false;
                logMemory(textLines);
                textLines = new String[10];
                for(int i = 0; i < textLines.length; i++)
                    textLines[i] = (new StringBuffer()).append(i + 1).append(". ").append(padNumber(getMinutes(highScoreTimes[i]), 2)).append(":").append(padNumber(getSeconds(highScoreTimes[i]), 2)).append(".").append(padNumber(getHundredths(highScoreTimes[i]), 2)).append(" - ").append(reverseHebrew(highScoreNames[i])).toString();

                setState((byte)10);
            }
        }
    }

    /**
     * Maps state values to screens: 0 splash, 1 start a game, 2 main menu, 3 gameplay, 4 game
     * over, 5 options, 6 quit question, 7 about, 8 help text, 9 pause, 10 high scores, 16
     * language, 17 interrupted, 18 orientation warning, 19 more games; any other value draws
     * nothing.
     */
    private void drawState(Graphics g)
    {
        switch(state)
        {
        case 0:
            drawSplash(g);
            return;

        case 1:
            // Level 0 is built during this paint and play begins on the next frame.
            startLevel(g);
            setState((byte)3);
            return;

        case 2:
            drawMainMenu(g);
            return;

        case 3:
            drawGameplay(g);
            return;

        case 4:
            drawGameOver(g);
            return;

        case 5:
            drawOptionsMenu(g);
            return;

        case 6:
            drawQuitConfirm(g);
            return;

        case 7:
            drawAbout(g);
            return;

        case 8:
            drawScrollingText(g);
            return;

        case 9:
            drawPauseMenu(g);
            return;

        case 10:
            drawHighScores(g);
            return;

        case 16:
            drawLanguageSelect(g);
            return;

        case 17:
            drawInterrupted(g);
            return;

        case 18:
            drawOrientationWarning(g);
            return;

        case 19:
            drawMoreGames(g);
            return;
        }
    }

    /**
     * A touch also moves the game cursor, so gameplay hit-tests exactly where the finger landed.
     */
    protected final void pointerPressed(int x, int y)
    {
        touchX = x;
        touchY = y;
        cursorX = x;
        cursorY = y;
        pointerDown = true;
    }

    /**
     * Stores the movement since the last pressed or dragged point and moves the touch point along,
     * so consecutive events give small deltas that screens turn into scroll steps.
     */
    protected final void pointerDragged(int newX, int newY)
    {
        dragX = newX - touchX;
        dragY = newY - touchY;
        touchX = newX;
        touchY = newY;
        log((new StringBuffer()).append("delta ").append(dragX).append(":").append(dragY).toString());
    }

    protected final void pointerReleased(int x, int y)
    {
        pointerDown = false;
    }

    /**
     * Loads an image resource, logging and returning null when it cannot be read.
     */
    private Image loadImage(String s)
    {
        Image img = null;
        try
        {
            log((new StringBuffer()).append("Loading ").append(s).toString());
            img = Image.createImage(s);
        }
        catch(IOException ioexception)
        {
            log((new StringBuffer()).append(s).append(" not found!").toString());
        }
        return img;
    }

    /**
     * Loads assets one group per call so the splash can draw progress between steps: 0 logo and
     * fonts, 1 background, icons and buttons (pause and normal button made half transparent), 2
     * pointer, 3 rewind icon, 4 language icons and the three glyph sets, 5 previews, level data,
     * clips and the theme. loadStep grows on every call.
     */
    private void loadAssets(Graphics g)
    {
        String PATH = "/360x640/";
        switch(loadStep)
        {
        default:
            break;

        case 0:
            images = new Image[65];
            images[0] = loadImage("/CMI_LOGO_240x240.png");
            images[1] = loadImage("/font7x13smoothedgesb.png");
            images[2] = loadImage("/font7x13smoothedges.png");
            break;

        case 1:
            images[3] = loadImage((new StringBuffer()).append(PATH).append("bg.jpg").toString());
            images[8] = loadImage((new StringBuffer()).append(PATH).append("check.png").toString());
            images[9] = loadImage((new StringBuffer()).append(PATH).append("back.png").toString());
            images[10] = loadImage((new StringBuffer()).append(PATH).append("pause.png").toString());
            images[10] = applyAlphaMask(images[10]);
            images[4] = loadImage((new StringBuffer()).append(PATH).append("button.png").toString());
            images[4] = applyAlphaMask(images[4]);
            images[5] = loadImage((new StringBuffer()).append(PATH).append("button_lit.png").toString());
            break;

        case 2:
            images[11] = loadImage("/pointer.png");
            break;

        case 3:
            images[61] = loadImage((new StringBuffer()).append("/shared/rewind.png").toString());
            break;

        case 4:
            images[16] = loadImage((new StringBuffer()).append("/uk.png").toString());
            images[15] = loadImage((new StringBuffer()).append("/israel.png").toString());
            blackGlyphs = createGlyphs(defaultFont, 0, "Black");
            whiteGlyphs = createGlyphs(defaultFont, 0xffffff, "White");
            blueGlyphs = createGlyphs(defaultFont, 255, "Blue");
            System.gc();
            break;

        case 5:
            for(int i = 0; i < 3; i++)
                images[62 + i] = loadImage((new StringBuffer()).append(PATH).append((new StringBuffer()).append("mg").append(i).append(".jpg").toString()).toString());

            loadLevels();
            loadSounds();
            playMusic("symphony");
            break;
        }
        loadStep++;
    }

    /**
     * Splash: loads step 0 at once so the logo exists, drops the logo to mid-screen, brings it
     * back up to rest, waits 2 s while the remaining steps load under a progress bar, then slides
     * it off to the right and opens the first screen.
     */
    private void drawSplash(Graphics g)
    {
        if(loadStep == 0 || logoPhase == 2 && loadStep < 6)
            loadAssets(g);
        fillScreen(g, 0xffffff);
        g.drawImage(images[0], logoPos[0] - (images[0].getWidth() >> 1), logoPos[1], Graphics.TOP | Graphics.LEFT);
        if(logoPhase == 0)
        {
            if(logoVel[1] < 10)
                logoVel[1]++;
            logoPos[1] += logoVel[1];
            if(logoPos[1] >= screenHeight >> 1)
                logoPhase = 1;
        } else
        if(logoPhase == 1)
        {
            if(logoVel[1] > -10)
                logoVel[1]--;
            logoPos[1] += logoVel[1];
            // The shift binds after the subtraction, so the rest position is (screenHeight -
            // logoHeight) / 2; with 640 and 240 that is 200.
            if(logoPos[1] <= screenHeight - images[0].getHeight() >> 1)
            {
                logoPos[1] = screenHeight - images[0].getHeight() >> 1;
                logoPhase = 2;
                logoTimeout = System.currentTimeMillis() + 2000L;
            }
        } else
        if(logoPhase == 2)
            if(logoTimeout < System.currentTimeMillis())
            {
                if(logoVel[0] < 10)
                    logoVel[0]++;
                logoPos[0] += logoVel[0];
                if(logoPos[0] > screenWidth + (images[0].getWidth() >> 1))
                {
                    logoPos[0] = screenWidth;
                    // The splash ends only after all six load steps; until then the logo is put
                    // back at the right edge and the check repeats on later frames.
                    if(loadStep >= 6)
                    {
                        // The logo is shrunk once here and stays that size for the about screen.
                        images[0] = scaleImage(images[0], 176, 176);
                        setState((byte)2);
                        if(isIsrael) setState((byte)16);
                        else
                        {
                            setState((byte)2);
                            language = 1;
                            images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title.png").toString());
                            loadTexts();
                        }
                        logMemory(images[1]);
                        logMemory(images[2]);
                    }
                }
            } else
            {
                g.setColor(0x0b9fd2);
                // The bar fills 300 * loadStep / 6 pixels, so 150 after three steps.
                g.fillRect((screenWidth >> 1) - 150, screenHeight - g.getFont().getHeight() * 2, (300 * loadStep) / 6, g.getFont().getHeight());
                g.setColor(0);
                g.drawRect((screenWidth >> 1) - 150, screenHeight - g.getFont().getHeight() * 2, 300, g.getFont().getHeight());
                g.drawString("LOADING", screenWidth >> 1, screenHeight - g.getFont().getHeight() * 3, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\251 All rights reserved", screenWidth >> 1, screenHeight - g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
    }

    /**
     * Copies the pixels out, resamples them with scalePixels and builds a new RGB image with its
     * alpha kept.
     */
    private Image scaleImage(Image image, int newWidth, int newHeight)
    {
        int srcRgb[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(srcRgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int rgb[] = scalePixels(srcRgb, image.getWidth(), image.getHeight(), newWidth, newHeight);
        return Image.createRGBImage(rgb, newWidth, newHeight, true);
    }

    // nearest-neighbour resampling
    private static int[] scalePixels(int srcPixels[], int srcWidth, int srcHeight, int targetWidth, int targetHeight)
    {
        // Each target pixel takes the source pixel at the proportionally scaled position, rounded
        // down; scaling 240 wide to 176, target column 100 reads source column 136.
        int newPixels[] = new int[targetWidth * targetHeight];
        for(int y = 0; y < targetHeight; y++)
        {
            int srcY = (y * srcHeight) / targetHeight;
            for(int x = 0; x < targetWidth; x++)
            {
                int srcX = (x * srcWidth) / targetWidth;
                newPixels[(targetWidth * y) + x] = srcPixels[srcX + (srcY * srcWidth)];
            }

        }

        return newPixels;
    }

    /**
     * Inclusive on all four edges: a 64-wide box at 10 accepts positions from 10 to 74.
     */
    private static boolean isInside(int x, int y, int objX, int objY, int objWidth, int objHeight)
    {
        if(x >= objX && x <= objX + objWidth && y >= objY && y <= objY + objHeight)
            return true;
        else
            return false;
    }

    /**
     * Position of chr in glyphChars, or 0 when it is absent, so a character in the checked range
     * without its own glyph draws the first one.
     */
    private byte indexOfChar(char chr)
    {
        for(byte i = 0; i < glyphChars.length; i++)
            if(chr == glyphChars[i])
                return i;

        return 0;
    }

    /**
     * Draws text with the pre-rendered glyph sets: first sums glyph widths to apply the Graphics
     * anchor bits, then draws each glyph from the black, white or blue set chosen by the current
     * colour, with any other colour using the blue set.
     */
    private void drawBitmapText(Graphics g, String s, int x, int y, int align)
    {
        int ofsX = 0;
        int charHeight = 0;
        int strOfsX = 0;
        int strOfsY = 0;
        int strWidth = 0;
        for(int i = 0; i < s.length(); i++)
        {
            char chr = s.charAt(i);
            if(chr != '\n' && chr != '\r')
                if(chr >= '\u05B0' && chr <= '\u05F4')
                    strWidth += blackGlyphs[indexOfChar(chr)].getWidth();
                else
                if(chr >= ' ' && chr <= 'z')
                    strWidth += blackGlyphs[glyphChars.length + (chr - 32)].getWidth();
        }

        // Every glyph is aligned with the first glyph's height.
        charHeight = blackGlyphs[0].getHeight();
        // The alignment takes the Graphics anchor bits. TOP and LEFT have no effect.
        if((align & Graphics.HCENTER) != 0)
            strOfsX -= strWidth >> 1;
        else
        if((align & Graphics.RIGHT) != 0)
            strOfsX -= strWidth;
        if((align & Graphics.VCENTER) != 0)
            strOfsY -= charHeight >> 1;
        else
        if((align & Graphics.BOTTOM) != 0)
            strOfsY -= charHeight;
        x += strOfsX;
        y += strOfsY;
        Image charSet[] = g.getColor() == 0 ? blackGlyphs : g.getColor() == 0xffffff ? whiteGlyphs : blueGlyphs;
        for(int i = 0; i < s.length(); i++)
        {
            char chr = s.charAt(i);
            if(chr != '\n' && chr != '\r')
                if(chr >= '\u05B0' && chr <= '\u05F4')
                {
                    int hebrewOfs = indexOfChar(chr);
                    g.drawImage(charSet[hebrewOfs], ofsX + x, y, Graphics.TOP | Graphics.LEFT);
                    // Advances always come from the black set; all three sets are rendered from
                    // the same font and so have the same widths.
                    ofsX += blackGlyphs[hebrewOfs].getWidth();
                } else
                if(chr >= ' ' && chr <= 'z')
                {
                    int ofs = glyphChars.length + (chr - 32);
                    if(levelIndex == 89 && chr == '@')
                    {
                        // this level hides a clickable egg in its text
                        g.drawImage(scaleImage(loadImage("/shared/egg.png"), defaultFont.getHeight(), defaultFont.charWidth(chr)), ofsX + x, y, Graphics.TOP | Graphics.LEFT);
                        // The egg becomes a correct hit object of type 36 and disarms the level
                        // timer, so the level waits for it to be found.
                        LevelObject obj = new LevelObject();
                        obj.x = ofsX + x;
                        obj.y = y;
                        obj.width = defaultFont.getHeight();
                        obj.height = defaultFont.charWidth(chr);
                        obj.color = 0xffffff;
                        obj.type = 36;
                        obj.correct = true;
                        hitObjects.addElement(obj);
                        levelTimerArmed = false;
                        log("added hack egg");
                    } else
                    {
                        g.drawImage(charSet[ofs], ofsX + x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    ofsX += blackGlyphs[ofs].getWidth();
                }
        }

    }

    /**
     * Renders every glyph of a font in one colour: each character is drawn on a magenta image, its
     * pixels are read back, magenta-like pixels made transparent, and an RGB image with alpha
     * stored. The result holds glyphChars.length images followed by 91 for the characters from
     * space to 'z'.
     */
    private Image[] createGlyphs(Font font, int color, String colorName)
    {
        int dstIndex = 0;
        Vector tmpVec = new Vector();
        log((new StringBuffer()).append("Generating ").append(colorName).append(" bitmap font, please wait...").toString());
        for(int i = 0; i < glyphChars.length; i++)
        {
            Image glyphImage = null;
            Graphics gr = null;
            int glyphWidth = font.charWidth(glyphChars[i]);
            int glyphHeight = font.getHeight();
            // A zero-width character still gets a 1-pixel image so createImage receives a valid
            // size.
            if(glyphWidth <= 0)
                glyphWidth = 1;
            glyphImage = Image.createImage(glyphWidth, glyphHeight);
            gr = glyphImage.getGraphics();
            gr.setColor(0xff00ff);
            gr.fillRect(0, 0, glyphWidth, glyphHeight);
            gr.setColor(color);
            gr.setFont(font);
            gr.drawChar(glyphChars[i], glyphWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            int tmpRGB[] = new int[glyphWidth * glyphHeight];
            glyphImage.getRGB(tmpRGB, 0, glyphWidth, 0, 0, glyphWidth, glyphHeight);
            // magenta-ish background pixels become transparent
            for(int px = 0; px < glyphWidth * glyphHeight; px++)
            {
                int r = (tmpRGB[px] >> 16) & 0xff;
                int g = (tmpRGB[px] >> 8) & 0xff;
                int b = tmpRGB[px] & 0xff;
                // The test is loose so edge pixels mixed with magenta are removed too; black,
                // white and blue text survive because each fails the red, green or blue bound.
                if(r > 128 && g < 128 && b > 128)
                    tmpRGB[px] = 0;
            }

            glyphImage = Image.createRGBImage(tmpRGB, glyphWidth, glyphHeight, true);
            tmpVec.addElement(glyphImage);
            glyphImage = null;
            gr = null;
            tmpRGB = null;
        }

        log((new StringBuffer()).append("last char ").append(91).toString());
        for(char c = 0; c < 91; c++)
        {
            char chr = (char)(' ' + c);
            int glyphWidth = font.charWidth(chr);
            int glyphHeight = font.getHeight();
            if(glyphWidth <= 0)
                glyphWidth = 1;
            // These six letters get 1.5 times the font height, so 16 pixels become 24.
            if(chr == 'f' || chr == 'g' || chr == 'j' || chr == 'p' || chr == 'q' || chr == 'y')
                glyphHeight += glyphHeight >> 1;
            Image glyphImage = Image.createImage(glyphWidth, glyphHeight);
            Graphics gr = glyphImage.getGraphics();
            gr.setColor(0xff00ff);
            gr.fillRect(0, 0, glyphWidth, glyphHeight);
            gr.setColor(color);
            gr.setFont(font);
            gr.drawChar(chr, glyphWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            int tmpRGB[] = new int[glyphWidth * glyphHeight];
            glyphImage.getRGB(tmpRGB, 0, glyphWidth, 0, 0, glyphWidth, glyphHeight);
            for(int px = 0; px < glyphWidth * glyphHeight; px++)
            {
                int r = (tmpRGB[px] >> 16) & 0xff;
                int g = (tmpRGB[px] >> 8) & 0xff;
                int b = tmpRGB[px] & 0xff;
                if(r > 128 && g < 128 && b > 128)
                    tmpRGB[px] = 0;
            }

            glyphImage = Image.createRGBImage(tmpRGB, glyphWidth, glyphHeight, true);
            tmpVec.addElement(glyphImage);
            glyphImage = null;
            gr = null;
            tmpRGB = null;
        }
        log((new StringBuffer()).append("Total chars: ").append(tmpVec.size()).toString());
        Image ch[] = new Image[tmpVec.size()];
        dstIndex = 0;
        for(Enumeration e = tmpVec.elements(); e.hasMoreElements();)
            ch[dstIndex++] = (Image)e.nextElement();

        return ch;
    }

    // reverses the string for right-to-left display, keeping runs of non-Hebrew characters in their original order
    private static String reverseHebrew(String str)
    {
        StringBuffer reversed = new StringBuffer();
        int i = str.length() - 1;
        do
        {
            if(i < 0)
                break;
            char chr = str.charAt(i);
            if(chr >= '\u05B0')
                reversed.append(chr);
            else
            {
                int lastIndex = i;
                while(i >= 0) 
                {
                    chr = str.charAt(i);
                    if(chr >= '\u05B0')
                        break;
                    i--;
                }
                // The inner loop stopped one position before the run, so i steps forward to the
                // run's first character.
                i++;
                for(int j = i; j <= lastIndex; j++)
                    reversed.append(str.charAt(j));

            }
            i--;
        } while(true);
        return reversed.toString();
    }

    /**
     * Reads a whole resource as UTF-8, one character at a time, and returns the text trimmed.
     */
    private String readTextFile(String fname)
    {
        StringBuffer strOut = null;
        InputStreamReader isr = null;
        try
        {
            InputStream ins;
            if((ins = getClass().getResourceAsStream(fname)) == null)
                throw new Exception("File Does Not Exist");
            isr = new InputStreamReader(ins, "UTF-8");
            strOut = new StringBuffer();
            int chr;
            while((chr = isr.read()) > -1) 
                strOut.append((char)chr);
            isr.close();
            isr = null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return strOut.toString().trim();
    }

    /**
     * Splits a UTF-8 resource into trimmed lines: carriage returns are dropped, newlines end a
     * line and '|' becomes an embedded newline that wrapText later breaks on, so "a|b\nc" gives
     * "a\nb" and "c". With rev set every line goes through reverseHebrew.
     */
    private String[] readLines(String fname, boolean rev)
    {
        log((new StringBuffer()).append("Loading utf8 file: ").append(fname).toString());
        Vector lines = new Vector();
        InputStreamReader isr = null;
        StringBuffer strTemp = null;
        try
        {
            InputStream ins;
            if((ins = getClass().getResourceAsStream(fname)) == null)
                throw new Exception("File Does Not Exist");
            isr = new InputStreamReader(ins, "UTF-8");
            strTemp = new StringBuffer();
            int chr;
            while((chr = isr.read()) > -1) 
                if(chr == '\r');
                else
                if(chr == '\n')
                {
                    lines.addElement(strTemp.toString().trim());
                    strTemp.delete(0, strTemp.length());
                } else
                if(chr == '|')
                    strTemp.append('\n');
                else
                    strTemp.append((char)chr);
            // The text after the last newline is always added, so a file ending in a newline
            // yields a final empty line.
            lines.addElement(strTemp.toString().trim());
            strTemp.delete(0, strTemp.length());
            isr.close();
            isr = null;
            strTemp = null;
        }
        catch(Exception ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }
        String hebTemp[] = new String[lines.size()];
        int l = 0;
        for(Enumeration e = lines.elements(); e.hasMoreElements();)
            if(rev)
                hebTemp[l++] = reverseHebrew((String)e.nextElement());
            else
                hebTemp[l++] = (String)e.nextElement();

        return hebTemp;
    }

    /**
     * Fills a rectangle with a colour that carries alpha by drawing a buffer with drawRGB and
     * alpha processing, which fillRect cannot do; 0x40ffffff gives a faint white wash.
     */
    private static void fillRGBRect(Graphics g, int x, int y, int width, int height, int color)
    {
        int buffer[] = new int[width * height];
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = color;

        g.drawRGB(buffer, 0, width, x, y, width, height, true);
    }

    /**
     * Sets every non-transparent pixel to alpha 0x80 while keeping its colour, so 0xff336699
     * becomes 0x80336699; fully transparent pixels stay transparent.
     */
    private static Image applyAlphaMask(Image img)
    {
        int buffer[] = new int[img.getWidth() * img.getHeight()];
        img.getRGB(buffer, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for(int i = 0; i < buffer.length; i++)
            if((buffer[i] & 0xff000000) != 0)
                buffer[i] = buffer[i] & 0xffffff | 0x80000000;

        img = Image.createRGBImage(buffer, img.getWidth(), img.getHeight(), true);
        return img;
    }

    /**
     * Chooses between two languages with left and right (wrapping), or a tap on the icon, which
     * acts as right; fire or keyCodes[1] applies the choice, loads the title and texts and opens
     * the main menu. menuIndex 0 matches icon 15 and language 0, 1 matches icon 16 and English.
     */
    private void drawLanguageSelect(Graphics g)
    {
        String languages[] = {
            hebrewName, "English"
        };
        g.drawImage(images[3], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(images[15 + menuIndex], screenWidth >> 1, (screenHeight >> 1) - 48, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        drawBitmapText(g, "Select Language", screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        drawBitmapText(g, (new StringBuffer()).append("<< ").append(languages[menuIndex]).append(" >>").toString(), screenWidth >> 1, (screenHeight >> 1) + 64, Graphics.HCENTER | Graphics.TOP);
        drawNavArrows(g, -1, 8);
        if(pointerDown && isInside(touchX, touchY, (screenWidth - images[15 + menuIndex].getWidth()) >> 1, (screenHeight >> 1) - 48, images[15 + menuIndex].getWidth(), images[15 + menuIndex].getHeight()))
        {
            rightPressed = true;
            pointerDown = false;
        }
        if(leftPressed)
        {
            menuIndex--;
            if(menuIndex < 0)
                menuIndex = 1;
        } else
        if(rightPressed)
        {
            menuIndex++;
            if(menuIndex > 1)
                menuIndex = 0;
        }
        if(selectPressed || lastKey == keyCodes[1])
        {
            language = menuIndex;
            setState((byte)2);
            logMemory(images[15]);
            logMemory(images[16]);
            if(language == 0) images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title_h.png").toString());
            else images[6] = loadImage((new StringBuffer()).append("/360x640/").append("title.png").toString());
            loadTexts();
            menuIndex = 0;
        }
        lastKey = 0;
    }

    /**
     * Loads the interface strings and per-level texts for the current language; both go through
     * reverseHebrew, which leaves lines without high characters unchanged.
     */
    private void loadTexts()
    {
        if(language == 0)
        {
            localStrings = readLines("/text/hebrew.txt", true);
            infoLines = readLines("/text/infos_h.txt", true);
        } else
        {
            localStrings = readLines("/text/english.txt", true);
            infoLines = readLines("/text/infos.txt", true);
        }
    }

    private static void drawTriangleOutline(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x1, y1, x3, y3);
    }

    /**
     * Reads /shared/levels: an int count, then for each level an int length followed by that many
     * bytes, filled with one read call per level.
     */
    private void loadLevels()
    {
        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/shared/levels"));
            int i = dis.readInt();
            levelData = new byte[i][];
            for(int j = 0; j < i; j++)
            {
                int t_len = dis.readInt();
                log((new StringBuffer()).append("Reading level ").append(j).append(" size ").append(t_len).toString());
                levelData[j] = new byte[t_len];
                dis.read(levelData[j], 0, t_len);
            }

            dis.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Prepares the level at levelIndex: fills hitObjects from levelData or with the fixed retry
     * layout for 104, arms the timer, then draws background, objects, checkpoint art and info text
     * into an off-screen image that becomes levelBackground.
     */
    private void buildLevel(Graphics tmpGraphics)
    {
        levelTimerArmed = true;
        hitObjects.removeAllElements();
        System.gc();
        // Retry screen: a rewind object (type 49) in the middle, or, with lives left, moved left
        // beside a red button (type 20) placed 8 pixels right of centre; both count as correct. On
        // a 360-wide screen the pair starts at 108 and 188 from the left.
        if(levelIndex == 104)
        {
            LevelObject obj = new LevelObject();
            obj.x = (screenWidth >> 1) - 32;
            obj.y = (screenHeight >> 1) + 16;
            obj.width = 64;
            obj.height = 64;
            obj.color = 0xffffff;
            obj.type = 49;
            obj.correct = true;
            hitObjects.addElement(obj);
            if(livesLeft > 0)
            {
                obj.x = (screenWidth >> 1) - 64 - 8;
                LevelObject obj2 = new LevelObject();
                obj2.x = (screenWidth >> 1) + 8;
                obj2.y = (screenHeight >> 1) + 16;
                obj2.width = 64;
                obj2.height = 64;
                obj2.color = 0xffffff;
                obj2.type = 20;
                obj2.correct = true;
                hitObjects.addElement(obj2);
            }
            levelTimerArmed = false;
        } else
        {
            int objCount = 0;
            try
            {
                // Each object record holds four ints scaled into the object's placement and size,
                // an int colour, a byte type, a boolean correct flag and, for type 24 only, a UTF
                // label.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(levelData[levelIndex]));
                objCount = dis.readInt();
                for(int i = 0; i < objCount; i++)
                {
                    // level coordinates are stored for a 240x320 layout
                    LevelObject obj = new LevelObject();
                    // Both axes are scaled by screenWidth. For screenWidth 360 a stored first
                    // value of 120 gives 360 * (20 + 100) / 240 = 180, and a stored second value
                    // of 160 gives 360 * (60 + 150) / 320 = 236.
                    obj.x = (((screenWidth * (20 + ((200 * dis.readInt()) / 240))) / 240));
                    obj.y = (((screenWidth * (60 + ((300 * dis.readInt()) / 320))) / 320));
                    obj.width = (((screenWidth * ((200 * dis.readInt()) / 240))) / 240);
                    obj.height = (((screenWidth * ((300 * dis.readInt()) / 320))) / 320);
                    obj.color = dis.readInt();
                    obj.type = dis.readByte();
                    obj.correct = dis.readBoolean();
                    if(obj.type == 24)
                        obj.label = dis.readUTF();
                    hitObjects.addElement(obj);
                    log((new StringBuffer()).append("Object added ").append(i).append(obj.correct ? " correct" : " wrong").toString());
                    // One correct object is enough to disarm the timer.
                    if(obj.correct && levelIndex != 40)
                    {
                        levelTimerArmed = false;
                    }
                    // On level 103 every object is centred left to right, 16 pixels above the
                    // bottom edge.
                    if(levelIndex == 103)
                    {
                        obj.x = (screenWidth - obj.width) >> 1;
                        obj.y = screenHeight - obj.height - 16;
                    }
                }

                dis.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        log((new StringBuffer()).append("Level ").append(levelIndex).toString());
        levelTimeout = System.currentTimeMillis() + 4000L;
        // Info text is wrapped to the screen width minus 5, and its band is one font height plus 2
        // pixels tall per line.
        String lines[] = wrapText(defaultFont, infoLines[levelIndex], screenWidth - 5, screenHeight - 16);
        textBlockWidth = screenWidth;
        textBlockHeight = (font.getHeight() + 2) * lines.length;
        Image imgObj = null;
        log("Rendering bg, objects and level info...");
        levelBackground = null;
        System.gc();
        levelBuffer = Image.createImage(screenWidth, screenHeight);
        levelGraphics = levelBuffer.getGraphics();
        levelGraphics.drawImage(images[3], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        Enumeration vec = hitObjects.elements();
        while(vec.hasMoreElements()) 
        {
            LevelObject obj = (LevelObject)vec.nextElement();
            // Types 1, 21, 22 and 24 are drawn as shapes or text; the rest map to image resources
            // loaded into images on demand and scaled to the object's size, and unknown types draw
            // nothing.
            switch(obj.type)
            {
            case 1:
                // On checkpoint levels a type 1 rectangle becomes a one-line box filling the right
                // half, moved up by its own height and labelled with localStrings[13] in white.
                if(levelIndex == 18 || levelIndex == 29 || levelIndex == 45 || levelIndex == 66 || levelIndex == 90 || levelIndex == 103)
                {
                    obj.x = centerX;
                    obj.width = centerX;
                    obj.height = font.getHeight() + 2;
                    obj.y -= obj.height;
                }
                levelGraphics.setColor(obj.color);
                levelGraphics.fillRect(obj.x, obj.y, obj.width, obj.height);
                levelGraphics.setColor(0);
                levelGraphics.drawRect(obj.x, obj.y, obj.width, obj.height);
                if(levelIndex == 18 || levelIndex == 29 || levelIndex == 45 || levelIndex == 66 || levelIndex == 90 || levelIndex == 103)
                {
                    levelGraphics.setColor(0xffffff);
                    drawBitmapText(levelGraphics, localStrings[13], obj.x + (obj.width >> 1), obj.y, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 21:
                levelGraphics.setColor(obj.color);
                // Arc sizes equal to the box turn the rounded rectangle into an ellipse.
                levelGraphics.fillRoundRect(obj.x, obj.y, obj.width, obj.height, obj.width, obj.height);
                levelGraphics.setColor(0);
                levelGraphics.drawRoundRect(obj.x, obj.y, obj.width, obj.height, obj.width, obj.height);
                break;

            case 22:
                levelGraphics.setColor(obj.color);
                levelGraphics.fillTriangle(obj.x + (obj.width >> 1), obj.y, obj.x, obj.y + obj.height, obj.x + obj.width, obj.y + obj.height);
                levelGraphics.setColor(0);
                drawTriangleOutline(levelGraphics, obj.x + (obj.width >> 1), obj.y, obj.x, obj.y + obj.height, obj.x + obj.width, obj.y + obj.height);
                break;

            case 24:
                // In language 0 a fixed set of English labels is replaced by localStrings 14 to
                // 22; any other label is drawn as stored.
                if(language == 0)
                    if(obj.label.equals("Happy face") || obj.label.equals("A happy face"))
                        obj.label = localStrings[14];
                    else
                    if(obj.label.equals("Egg"))
                        obj.label = localStrings[15];
                    else
                    if(obj.label.equals("Duck"))
                        obj.label = localStrings[16];
                    else
                    if(obj.label.equals("Penguin"))
                        obj.label = localStrings[17];
                    else
                    if(obj.label.equals("Circle") || obj.label.equals("A circle"))
                        obj.label = localStrings[18];
                    else
                    if(obj.label.equals("Rectangle"))
                        obj.label = localStrings[19];
                    else
                    if(obj.label.equals("Triangle"))
                        obj.label = localStrings[20];
                    else
                    if(obj.label.equals("Square"))
                        obj.label = localStrings[21];
                    else
                    if(obj.label.equals("A sad face"))
                        obj.label = localStrings[22];
                drawBitmapText(levelGraphics, obj.label, obj.x, obj.y, Graphics.TOP | Graphics.LEFT);
                break;

            default:
                Image scaledImg = null;
                boolean isImage = true;
                switch(obj.type)
                {
                case 27:
                    if(images[39] == null)
                        images[39] = loadImage((new StringBuffer()).append("/shared/penguin0.png").toString());
                    imgObj = images[39];
                    break;

                case 28:
                    if(images[40] == null)
                        images[40] = loadImage((new StringBuffer()).append("/shared/penguin1.png").toString());
                    imgObj = images[40];
                    break;

                case 29:
                    if(images[41] == null)
                        images[41] = loadImage((new StringBuffer()).append("/shared/penguin2.png").toString());
                    imgObj = images[41];
                    break;

                case 30:
                    if(images[42] == null)
                        images[42] = loadImage((new StringBuffer()).append("/shared/penguin3.png").toString());
                    imgObj = images[42];
                    break;

                case 31:
                    if(images[43] == null)
                        images[43] = loadImage((new StringBuffer()).append("/shared/penguin4.png").toString());
                    imgObj = images[43];
                    break;

                case 32:
                    if(images[44] == null)
                        images[44] = loadImage((new StringBuffer()).append("/shared/duck0.png").toString());
                    imgObj = images[44];
                    break;

                case 33:
                    if(images[45] == null)
                        images[45] = loadImage((new StringBuffer()).append("/shared/duck1.png").toString());
                    imgObj = images[45];
                    break;

                case 34:
                    if(images[46] == null)
                        images[46] = loadImage((new StringBuffer()).append("/shared/duck2.png").toString());
                    imgObj = images[46];
                    break;

                case 35:
                    if(images[47] == null)
                        images[47] = loadImage((new StringBuffer()).append("/shared/duck3.png").toString());
                    imgObj = images[47];
                    break;

                case 36:
                    if(images[48] == null)
                        images[48] = loadImage((new StringBuffer()).append("/shared/egg.png").toString());
                    imgObj = images[48];
                    break;

                case 37:
                    if(images[49] == null)
                        images[49] = loadImage((new StringBuffer()).append("/shared/cracked_egg.png").toString());
                    imgObj = images[49];
                    break;

                case 46:
                    if(images[58] == null)
                        images[58] = loadImage((new StringBuffer()).append("/shared/duckx0.png").toString());
                    imgObj = images[58];
                    break;

                case 47:
                    if(images[59] == null)
                        images[59] = loadImage((new StringBuffer()).append("/shared/duckx2.png").toString());
                    imgObj = images[59];
                    break;

                case 48:
                    if(images[60] == null)
                        images[60] = loadImage((new StringBuffer()).append("/shared/duckx3.png").toString());
                    imgObj = images[60];
                    break;

                case 43:
                    if(images[55] == null)
                        images[55] = loadImage((new StringBuffer()).append("/shared/add.png").toString());
                    imgObj = images[55];
                    break;

                case 44:
                    if(images[56] == null)
                        images[56] = loadImage((new StringBuffer()).append("/shared/sub.png").toString());
                    imgObj = images[56];
                    break;

                case 41:
                    if(images[53] == null)
                        images[53] = loadImage((new StringBuffer()).append("/shared/mul.png").toString());
                    imgObj = images[53];
                    break;

                case 42:
                    if(images[54] == null)
                        images[54] = loadImage((new StringBuffer()).append("/shared/div.png").toString());
                    imgObj = images[54];
                    break;

                case 45:
                    if(images[57] == null)
                        images[57] = loadImage((new StringBuffer()).append("/shared/startover.png").toString());
                    imgObj = images[57];
                    break;

                case 9:
                    if(images[24] == null)
                        images[24] = loadImage((new StringBuffer()).append("/shared/addition.png").toString());
                    imgObj = images[24];
                    break;

                case 23:
                    if(images[36] == null)
                        images[36] = loadImage((new StringBuffer()).append("/shared/2plus2.png").toString());
                    imgObj = images[36];
                    break;

                case 25:
                    if(images[37] == null)
                        images[37] = loadImage((new StringBuffer()).append("/shared/2.png").toString());
                    imgObj = images[37];
                    break;

                case 26:
                    if(images[38] == null)
                        images[38] = loadImage((new StringBuffer()).append("/shared/3.png").toString());
                    imgObj = images[38];
                    break;

                case 3:
                    if(images[18] == null)
                        images[18] = loadImage((new StringBuffer()).append("/shared/1.png").toString());
                    imgObj = images[18];
                    break;

                case 4:
                    if(images[19] == null)
                        images[19] = loadImage((new StringBuffer()).append("/shared/4.png").toString());
                    imgObj = images[19];
                    break;

                case 5:
                    if(images[20] == null)
                        images[20] = loadImage((new StringBuffer()).append("/shared/ball.png").toString());
                    imgObj = images[20];
                    break;

                case 6:
                    if(images[21] == null)
                        images[21] = loadImage((new StringBuffer()).append("/shared/balloon.png").toString());
                    imgObj = images[21];
                    break;

                case 7:
                    if(images[22] == null)
                        images[22] = loadImage((new StringBuffer()).append("/shared/cat.jpg").toString());
                    imgObj = images[22];
                    break;

                case 8:
                    if(images[23] == null)
                        images[23] = loadImage((new StringBuffer()).append("/shared/dog.jpg").toString());
                    imgObj = images[23];
                    break;

                case 10:
                    if(images[25] == null)
                        images[25] = loadImage((new StringBuffer()).append("/shared/r.png").toString());
                    imgObj = images[25];
                    break;

                case 2:
                    if(images[17] == null)
                        images[17] = loadImage((new StringBuffer()).append("/shared/happyface.png").toString());
                    imgObj = images[17];
                    break;

                case 11:
                    if(images[26] == null)
                        images[26] = loadImage((new StringBuffer()).append("/shared/sadface.png").toString());
                    imgObj = images[26];
                    break;

                case 38:
                    if(images[50] == null)
                        images[50] = loadImage((new StringBuffer()).append("/shared/diamond0.png").toString());
                    imgObj = images[50];
                    break;

                case 39:
                    if(images[51] == null)
                        images[51] = loadImage((new StringBuffer()).append("/shared/diamond1.png").toString());
                    imgObj = images[51];
                    break;

                case 14:
                    if(images[29] == null)
                        images[29] = loadImage((new StringBuffer()).append("/shared/w.png").toString());
                    imgObj = images[29];
                    break;

                case 15:
                    if(images[30] == null)
                        images[30] = loadImage((new StringBuffer()).append("/shared/x.png").toString());
                    imgObj = images[30];
                    break;

                case 40:
                    if(images[52] == null)
                        images[52] = loadImage((new StringBuffer()).append("/shared/pentagon.png").toString());
                    imgObj = images[52];
                    break;

                case 12:
                    if(images[27] == null)
                        images[27] = loadImage((new StringBuffer()).append("/shared/squareprism.png").toString());
                    imgObj = images[27];
                    break;

                case 13:
                    if(images[28] == null)
                        images[28] = loadImage((new StringBuffer()).append("/shared/triprism.png").toString());
                    imgObj = images[28];
                    break;

                case 16:
                    if(images[31] == null)
                        images[31] = loadImage((new StringBuffer()).append("/shared/button_yellow.png").toString());
                    imgObj = images[31];
                    break;

                case 17:
                    if(images[32] == null)
                        images[32] = loadImage((new StringBuffer()).append("/shared/button_blue.png").toString());
                    imgObj = images[32];
                    break;

                case 18:
                    if(images[33] == null)
                        images[33] = loadImage((new StringBuffer()).append("/shared/button_green.png").toString());
                    imgObj = images[33];
                    break;

                case 19:
                    if(images[34] == null)
                        images[34] = loadImage((new StringBuffer()).append("/shared/button_orange.png").toString());
                    imgObj = images[34];
                    break;

                case 20:
                    if(images[35] == null)
                        images[35] = loadImage((new StringBuffer()).append("/shared/button_red.png").toString());
                    imgObj = images[35];
                    break;

                case 49:
                    imgObj = images[61];
                    break;

                default:
                    isImage = false;
                    break;
                }
                if(isImage)
                {
                    scaledImg = scaleImage(imgObj, obj.width, obj.height);
                    levelGraphics.drawImage(scaledImg, obj.x, obj.y, Graphics.TOP | Graphics.LEFT);
                    scaledImg = null;
                }
                break;
            }
            System.gc();
        }
        imgObj = null;
        // Slots 17 to 60 are freed after every build, so each level reloads the art it uses; the
        // rewind icon in slot 61 stays loaded.
        for(int k = 17; k < 61; k++)
            images[k] = null;

        // Levels 0, 18, 29, 45, 66, 90 and 103 are checkpoints; all of them except 0 also show an
        // image and play the cheering sound.
        if(levelIndex == 0 || levelIndex == 18 || levelIndex == 29 || levelIndex == 45 || levelIndex == 66 || levelIndex == 90 || levelIndex == 103)
        {
            checkpointLevel = levelIndex;
            log("Checkpoint set");
            if(levelIndex > 0)
            {
                String checkpointImg;
                if(levelIndex <= 18)
                    checkpointImg = "/shared/jack_ass.jpg";
                else
                if(levelIndex <= 29)
                    checkpointImg = "/shared/moron.jpg";
                else
                if(levelIndex <= 45)
                    checkpointImg = "/shared/brilliant.jpg";
                else
                if(levelIndex <= 66)
                    checkpointImg = "/shared/smart_boy.jpg";
                else
                if(levelIndex <= 90)
                    checkpointImg = "/shared/genius.jpg";
                else
                    checkpointImg = "/shared/graduate.jpg";
                Image tmp_img = loadImage(checkpointImg);
                // The image is scaled from the 240x320 layout: on 360x640 a 120x160 image becomes
                // 180x320 and is drawn with its right edge at the centre and its top at
                // mid-height.
                int t_w = (tmp_img.getWidth() * screenWidth) / 240;
                int t_h = (tmp_img.getHeight() * screenHeight) / 320;
                tmp_img = scaleImage(tmp_img, t_w, t_h);
                levelGraphics.drawImage(tmp_img, centerX - t_w, centerY, Graphics.TOP | Graphics.LEFT);
                if(mixingSupported)
                    playClip(4);
                else
                    playSfx("cheering");
                tmp_img = null;
                checkpointImg = null;
            }
        }
        // The text is drawn last so it lies over the objects and checkpoint art.
        drawLevelText(levelGraphics, lines, 0, 8, textBlockWidth, textBlockHeight);
        logMemory(lines);
        lines = null;
        // An immutable copy is kept and the mutable buffer and its Graphics are dropped.
        levelBackground = Image.createImage(levelBuffer);
        levelBuffer = null;
        levelGraphics = null;
        System.gc();
    }

    /**
     * Draws the level's lines top-down over a translucent white band, starting 8 pixels down;
     * language 0 draws them in reverse order, text[length - 1 - i] at step i.
     */
    private void drawLevelText(Graphics g, String text[], int x, int y, int blockWidth, int blockHeight)
    {
        fillRGBRect(g, 0, 0, blockWidth, blockHeight, 0x40ffffff);
        g.setFont(defaultFont);
        int t_x = 0;
        int t_y = 0;
        for(int i = 0; i < text.length; i++)
        {
            g.setColor(0);
            // On level 75 the line "RED", or in language 0 the line drawn last, which is text[0],
            // is drawn in blue bold character by character and centred on the block.
            if(levelIndex == 75 && (text[i].equals("RED") || language == 0 && i == text.length - 1))
            {
                g.setColor(255);
                g.setFont(boldFont);
                int t_ofs = 0;
                String rtl_str = text[language != 0 ? i : (text.length - 1) - i];
                t_x = boldFont.stringWidth(rtl_str);
                t_x = x - (t_x >> 1);
                for(int j = 0; j < rtl_str.length(); j++)
                {
                    g.drawChar(rtl_str.charAt(j), t_x + t_ofs + (blockWidth >> 1), t_y + y, Graphics.TOP | Graphics.LEFT);
                    t_ofs += boldFont.charWidth(rtl_str.charAt(j));
                }

                rtl_str = null;
                t_y += boldFont.getHeight() + 1;
                g.setFont(defaultFont);
            } else
            if(levelIndex == 102 && (text[i].equals("SMALLER") || language == 0 && i == text.length - 1))
            {
                // On level 102 the line "SMALLER", or the last-drawn line in language 0, is drawn
                // green in bold on a magenta image, the magenta keyed out, and the result scaled
                // to twice its size before being centred.
                String rtl_str = text[language != 0 ? i : (text.length - 1) - i];
                Image tmp_img = null;
                Graphics tmp_g = null;
                int t_ofs = 0;
                t_x = boldFont.stringWidth(rtl_str);
                int t_h = boldFont.getHeight();
                tmp_img = Image.createImage(t_x, t_h);
                tmp_g = tmp_img.getGraphics();
                tmp_g.setColor(0xff00ff);
                tmp_g.fillRect(0, 0, t_x, t_h);
                tmp_g.setColor(65280);
                tmp_g.setFont(boldFont);
                for(int j = 0; j < rtl_str.length(); j++)
                {
                    tmp_g.drawChar(rtl_str.charAt(j), t_ofs, 0, Graphics.TOP | Graphics.LEFT);
                    t_ofs += boldFont.charWidth(rtl_str.charAt(j));
                }

                int t_rgb[] = new int[t_x * t_h];
                tmp_img.getRGB(t_rgb, 0, t_x, 0, 0, t_x, t_h);
                for(int px = 0; px < t_x * t_h; px++)
                {
                    int r = (t_rgb[px] >> 16) & 0xff;
                    int gr = (t_rgb[px] >> 8) & 0xff;
                    int b = t_rgb[px] & 0xff;
                    // Only exact magenta is keyed out here, unlike the looser test in
                    // createGlyphs.
                    if(r == 255 && gr == 0 && b == 255)
                        t_rgb[px] = 0;
                }

                tmp_img = Image.createRGBImage(t_rgb, t_x, t_h, true);
                tmp_img = scaleImage(tmp_img, t_x * 2, t_h * 2);
                g.drawImage(tmp_img, centerX, t_y + y, Graphics.HCENTER | Graphics.TOP);
                t_y += t_h * 2;
                tmp_img = null;
                tmp_g = null;
                t_rgb = null;
            } else
            {
                drawBitmapText(g, text[language != 0 ? i : (text.length - 1) - i], (blockWidth >> 1) + x, t_y + y, Graphics.HCENTER | Graphics.TOP);
                t_y += font.getHeight() + 1;
            }
        }

        g.setFont(font);
    }

    /**
     * Lists three game previews 160 pixels apart from scrollOffsetY, each label 128 pixels below
     * its image; drags set the up and down flags, and fire or keyCodes[0] slides back to the main
     * menu.
     */
    private void drawMoreGames(Graphics g)
    {
        String gameLabels[] = {
            "Balloon Pop", "Animal Wonders", "3-Card Monte"
        };
        g.drawImage(images[3], 0, centerY, Graphics.LEFT | Graphics.VCENTER);
        g.setColor(0);
        g.drawString("More Games", centerX - slideOffset, 0, Graphics.HCENTER | Graphics.TOP);
        for(int i = 0; i < 3; i++)
        {
            g.drawImage(images[62 + i], (screenWidth >> 1) - slideOffset, (i * 160) + scrollOffsetY, Graphics.HCENTER | Graphics.TOP);
            g.drawString(gameLabels[i], (screenWidth >> 1) - slideOffset, (i * 160) + scrollOffsetY + 128, Graphics.HCENTER | Graphics.TOP);
        }

        drawNavArrows(g, 9, -1);
        if(slideActive)
        {
            if(slideOffset <= screenWidth)
            {
                if(slideVel < slideMaxVel)
                    slideVel += slideAccel;
                slideOffset += slideVel;
                if(slideOffset >= screenWidth)
                {
                    slideActive = false;
                    slideVel = 0;
                    menuIndex = 0;
                    setState((byte)2);
                    return;
                }
            }
        } else
        if(slideOffset > 0)
        {
            if(slideVel > -slideMaxVel)
                slideVel -= slideAccel;
            slideOffset += slideVel;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                slideVel = 0;
            }
        } else
        {
            if(pointerDown)
            {
                if(dragY < 0)
                    downPressed = true;
                else
                if(dragY > 0)
                    upPressed = true;
                dragY = 0;
            }
            if(upPressed)
            {
                if(scrollOffsetY < 50)
                    scrollOffsetY += 16;
            } else
            if(downPressed && scrollOffsetY > 530)
                scrollOffsetY -= 16;
            if(lastKey == keyCodes[0] || selectPressed)
            {
                slideActive = true;
                lastKey = 0;
                pointerDown = false;
            }
        }
    }
}
