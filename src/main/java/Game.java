import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.samsung.util.AudioClip;

/**
 * The engine core: the full-screen Canvas the MIDlet shows, whose thread runs the program. Screens
 * are Nodes run modally by startMenu, which nest (a menu opened inside a level's update runs its
 * own loop). Input, the clip, the camera, time, the loading screen, sound and vibration are kept
 * here as static state.
 */
final class Game extends Canvas implements Runnable
{
    static MIDlet midlet;
    private static Game canvas;

    // This demo build's trial switch: it stays on.
    static final boolean isDemo = true;
    static final boolean extrasEnabled = true;
    // The -103 row these feed is never built.
    static final boolean aimEnabled = false;
    static Object aimTarget = null;
    static int colorMode = 0;

    static final short[] emptyRect = new short[4];

    // ---- Screen (pixels) ----
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static final int screenLeft = 0;
    static final int screenTop = 0;
    static int rightEdge;
    static int screenBottom;
    static int maxTextWidth;
    static final int sideGap = 2;
    static final int settleEpsilon = 256;

    // ---- Clip, as last set through setClip ----
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static int clipWidth;
    static int clipHeight;

    // ---- Camera, world units with 8 fractional bits ----
    static int posX;
    static int posY;
    static int viewWidth;
    static int viewHeight;
    static Node cameraTarget = null;
    static boolean fullRepaint = false;

    // ---- Time and animation ----
    static long nowMillis;
    static int blinkPhase;
    static int arrowGap;
    static int scrollPhase;
    private static long transitionStart = -1;
    private static boolean transitionForward;

    // ---- Input: bits 1 << game action, 0x200 left soft key, 0x400 right soft key ----
    private static int newKeys;
    private static int frameKeys;
    private static int heldKeys;
    static int keyCode;
    static int pendingKey = -1;
    static boolean inputArmed;
    private static boolean busy;

    // ---- Current screens ----
    static Node menuScreen = null;
    // Set while a node updates; the screens are painted between updates, never halfway through one.
    private static volatile boolean updating;
    private static Node active = null;
    private static int activeMask;

    // ---- Loading screen ----
    private static boolean loading;
    private static int loadingColor;
    private static boolean loadingBar;
    private static int progress;

    // ---- Shared assets ----
    static Font helpSprites;
    static Font hudFont;
    static AudioClip audioClip;
    static long soundReadyTime = 0;

    Game()
    {
        canvas = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        rightEdge = screenWidth;
        screenBottom = screenHeight;
        maxTextWidth = screenWidth - 16;
        viewWidth = Node.toFixed(screenWidth);
        viewHeight = Node.toFixed(screenHeight);
        nowMillis = System.currentTimeMillis();
        Node.random = new Random(nowMillis);
    }

    /**
     * The program: options, text, splash, saved progress, then the title loop until exit.
     */
    public final void run()
    {
        try {
            ResourceTable.checkVersion(midlet);
            // The stored language is checked against the languages of the table, so it comes first.
            TextLoader.loadTable();
            ResourceTable.loadOptions(midlet);
            // The arrows, soft-key icons and clip serve every menu, the language list and the
            // sound prompt included, so they come before the splash.
            Menu.arrows = Font.load("/arrows.s2", null);
            hudFont = Font.load("/hud.s2", null);
            audioClip = new AudioClip(AudioClip.TYPE_WAV, "/sound.wav");
            new SplashScreen().enter();
            BrickLevel.loadProgress();

            boolean firstRun = true;
            while (true) {
                int choice = Menu.runTitleMenu(firstRun);
                firstRun = false;
                if (choice == 24) {
                    flushInput();
                    short play = Menu.runYesNoMenu(null, false, 4096);
                    if (play == 26)
                        new SplashScreen().exit();
                    else if (play != 25)
                        continue;
                    playLevel(true);
                } else if (choice == 23) {
                    playLevel(false);
                } else {
                    // The exit was confirmed inside runTitleMenu.
                    ResourceTable.syncData();
                    midlet.notifyDestroyed();
                    return;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Runs a level until it raises flag 1 (or another flag of its active mask), then answers
     * BrickLevel.dispose with flag 2.
     */
    private static void playLevel(boolean resume) throws IOException
    {
        BrickLevel.startLevel(resume);
        // The picker does not load a level yet, so the level is made active here as well.
        setActive(BrickLevel.current, 0x11);
        BrickLevel level = BrickLevel.current;
        startMenu(active, 62, activeMask, 0);
        level.setFlag(2, true);
        level.dispose();
        active = null;
        cameraTarget = null;
        resetView();
    }

    /** The erase of a new game: the saved progress is dropped and read back empty. */
    static final void newGame()
    {
        BrickLevel.clearProgress();
        BrickLevel.loadProgress();
    }

    /** Loads the sheets of play and help. */
    static final void loadAssets() throws IOException
    {
        Ball.setSpriteSheet(Font.load("/ball.s2", null));
        Paddle.sprites = Font.load("/paddle.s2", null);
        BrickLevel.capsuleSprites = Font.load("/items.s2", null);
        helpSprites = Font.load("/help.s2", null);
        endLoading();
    }

    // =====================================================================
    // Modal runs
    // =====================================================================

    /**
     * Makes node current and updates and repaints it every frameMs until it has a flag of mask or
     * timeout ms (0: none) have passed, then puts the previous node back.
     */
    static final void startMenu(Node node, int frameMs, int mask, int timeout)
    {
        Node previous = menuScreen;
        node.setFlag(mask, false);
        menuScreen = node;
        inputArmed = heldKeys == 0;
        long end = System.currentTimeMillis() + timeout;
        while (!node.hasAnyFlag(mask) && (timeout == 0 || nowMillis < end)) {
            long start = System.currentTimeMillis();
            tick(start);
            updating = true;
            node.update();
            updating = false;
            followCamera();
            canvas.repaint();
            canvas.serviceRepaints();
            long rest = frameMs - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    // The emulator interrupts the program's thread when the MIDlet is destroyed.
                    throw new RuntimeException(e.toString());
                }
            }
        }
        menuScreen = previous;
    }

    private static synchronized void tick(long time)
    {
        nowMillis = time;
        blinkPhase = (int) (time >> 9) & 1;
        arrowGap = (int) (time >> 8) & 1;
        scrollPhase++;
        frameKeys = newKeys;
        newKeys = 0;
    }

    /** The node the level loop drives, and the flags that end it. */
    static final void setActive(Node node, int mask)
    {
        active = node;
        activeMask = mask;
    }

    /**
     * Shows node without running it. A nonzero anchor is a Graphics anchor that places the node on
     * the screen (3 centres it).
     */
    static final void setMenu(Node node, int anchor)
    {
        menuScreen = node;
        if (node != null && anchor != 0)
            node.alignTo(posX + Node.toFixed(centerX), posY + Node.toFixed(centerY), anchor, false);
        canvas.repaint();
    }

    static final Node currentMenu()
    {
        return menuScreen;
    }

    /**
     * Busy marks that a dialog already holds the player (a paused level behind a menu, or a
     * pending exit), so an interruption does not ask the level for its pause menu.
     */
    static final void setBusy(boolean value)
    {
        busy = value;
    }

    static final void refresh()
    {
        canvas.repaint();
    }

    // =====================================================================
    // Painting
    // =====================================================================

    protected final void paint(Graphics g)
    {
        setClip(g, 0, 0, screenWidth, screenHeight);
        if (loading) {
            fillBackground(g, loadingColor);
            if (loadingBar) {
                g.setColor(0xFFFFFF);
                g.drawRect(9, centerY - 3, screenWidth - 19, 6);
                g.fillRect(11, centerY - 1, (screenWidth - 22) * progress / 100, 3);
            }
            return;
        }
        if (updating)
            return;
        if (menuScreen == null) {
            fillBackground(g, 0);
            return;
        }
        menuScreen.paint(g);
        setClip(g, 0, 0, screenWidth, screenHeight);
        menuScreen.paintOverlay(g);
        setClip(g, 0, 0, screenWidth, screenHeight);
        // A transition closes a black curtain over the screen from one side for 250 ms.
        long age = nowMillis - transitionStart;
        if (transitionStart >= 0 && age < 250) {
            int w = (int) (screenWidth * (250 - age) / 250);
            g.setColor(0);
            g.fillRect(transitionForward ? 0 : screenWidth - w, 0, w, screenHeight);
        }
    }

    static final void beginTransition(boolean forward)
    {
        transitionStart = nowMillis;
        transitionForward = forward;
    }

    static final void setClip(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        clipLeft = x;
        clipTop = y;
        clipWidth = w;
        clipHeight = h;
        clipRight = x + w;
        clipBottom = y + h;
    }

    /** Fills with the colour set before. */
    static final void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static final void fillBackground(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Draws a menu panel and clips to its inside. */
    static final void paintPanel(Graphics g, int x, int y, int w, int h)
    {
        Menu.paintFrame(g, x, y, w, h, 1, 0xB8CCF4, 0x203060);
        setClip(g, x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Draws the soft-key labels along the bottom, slid in by open (0..256). An id of 0 or more is
     * a text id, -21..-24 and -103 are icons of hudFont, -1 draws nothing.
     */
    static final void paintSoftKeys(Graphics g, int left, int right, int open)
    {
        int y = screenBottom - (9 * open >> 8) + 1;
        paintSoftKey(g, left, screenLeft + 2, y, false);
        paintSoftKey(g, right, rightEdge - 2, y, true);
    }

    private static void paintSoftKey(Graphics g, int id, int x, int y, boolean alignRight)
    {
        if (id >= 0) {
            TextLoader.drawString(g, id, alignRight ? x - TextLoader.getMaxWidth(id) : x, y, true, false, 0);
        } else if (id != -1) {
            int frame = id == -103 ? 5 : -20 - id;
            hudFont.drawFrame(g, alignRight ? x - hudFont.frame[2] : x, y, frame, 0);
        }
    }

    /** True when rect, placed at x, y, shows on the screen. */
    static final boolean inRange(int x, int y, short[] rect)
    {
        return Node.overlaps(x + rect[0], y + rect[1], x + rect[0] + rect[2], y + rect[1] + rect[3], 0, 0, screenWidth, screenHeight);
    }

    // =====================================================================
    // Loading screen
    // =====================================================================

    /** Shows the loading screen in colour, from progress percent, with a bar when bar is 1. */
    static final void showLoading(int color, int percent, int bar)
    {
        loading = true;
        loadingColor = color;
        loadingBar = bar == 1;
        setProgress(percent, true);
    }

    static final void setProgress(int percent, boolean now)
    {
        progress = percent;
        canvas.repaint();
        if (now)
            canvas.serviceRepaints();
    }

    static final int getProgress()
    {
        return progress;
    }

    static final void endLoading()
    {
        loading = false;
        canvas.repaint();
    }

    // =====================================================================
    // Camera
    // =====================================================================

    static final int toScreenX(int x)
    {
        return screenLeft + Node.toPixels(x - posX);
    }

    static final int toScreenY(int y)
    {
        return screenTop + Node.toPixels(y - posY);
    }

    /** Puts the view back at the level's start: centred, with the paddle's row in view. */
    static final void resetView()
    {
        posX = 0;
        posY = BrickLevel.current == null ? 0 : BrickLevel.current.getPixelHeight();
        keepInside();
        fullRepaint = true;
    }

    /** Moves the view; with inside set it stays inside the level. */
    static final void moveCursor(int dx, int dy, boolean inside)
    {
        posX += dx;
        posY += dy;
        if (inside)
            keepInside();
    }

    // A level narrower or lower than the view is centred across and kept at the top.
    private static void keepInside()
    {
        if (BrickLevel.current == null) {
            posX = posY = 0;
            return;
        }
        int spareX = BrickLevel.current.getPixelWidth() - viewWidth;
        int spareY = BrickLevel.current.getPixelHeight() - viewHeight;
        posX = spareX <= 0 ? spareX >> 1 : Math.max(0, Math.min(posX, spareX));
        posY = spareY <= 0 ? 0 : Math.max(0, Math.min(posY, spareY));
    }

    // Eases the view toward the camera target each frame; fullRepaint jumps there at once.
    private static void followCamera()
    {
        if (cameraTarget == null)
            return;
        int x = cameraTarget.position[0] - (viewWidth >> 1);
        int y = cameraTarget.position[1] - (viewHeight >> 1);
        if (fullRepaint) {
            posX = x;
            posY = y;
            fullRepaint = false;
        } else {
            posX += (x - posX) >> 2;
            posY += (y - posY) >> 2;
        }
        keepInside();
    }

    // =====================================================================
    // Input
    // =====================================================================

    /** The key bits for a raw key code. */
    static final int getKeyState(int code)
    {
        if (code == -6 || code == -21)
            return 0x200;
        if (code == -7 || code == -22)
            return 0x400;
        try {
            int action = canvas.getGameAction(code);
            return action == 0 ? 0 : 1 << action;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected final void keyPressed(int code)
    {
        int bits = getKeyState(code);
        synchronized (Game.class) {
            keyCode = code;
            newKeys |= bits;
            heldKeys |= bits;
            pendingKey = heldKeys;
        }
    }

    protected final void keyReleased(int code)
    {
        int bits = getKeyState(code);
        synchronized (Game.class) {
            heldKeys &= ~bits;
            if (heldKeys == 0) {
                pendingKey = -1;
                inputArmed = true;
            }
        }
    }

    /** Keys pressed this frame. */
    static final int getKeys()
    {
        return frameKeys;
    }

    /** Keys held down. */
    static final int getHeldKeys()
    {
        return heldKeys;
    }

    static final void consumeKey()
    {
        frameKeys = 0;
        keyCode = 0;
    }

    static final synchronized void flushInput()
    {
        newKeys = 0;
        frameKeys = 0;
        keyCode = 0;
        inputArmed = heldKeys == 0;
    }

    protected final void hideNotify()
    {
        if (!busy && BrickLevel.current != null)
            BrickLevel.current.setFlag(524288, true);
    }

    // =====================================================================
    // Options and devices
    // =====================================================================

    static final void onOptionChanged(int option, int value)
    {
        if (menuScreen != null)
            menuScreen.onEvent(option, value);
    }

    static final void vibrate(int ms)
    {
        if (ResourceTable.isOptionActive(2))
            Display.getDisplay(midlet).vibrate(ms);
    }
}
