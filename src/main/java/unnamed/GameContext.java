/*
 * A full-screen MIDP Canvas that owns one game-loop thread and the shared ImageRegionDrawer, whose
 * monitor guards the current screen, the suspended flag and painting. Each loop pass that is not
 * suspended and has a screen records lastFrameTime. It then runs an idle network check, or shows a
 * dialog on a timed-out connection. It dispatches at most one pointer and key event per input
 * interval, ticks the screen and repaints. Finally it sleeps so passes run about 40 ms apart. Key
 * and pointer callbacks only store state in static fields that the loop consumes. start must run
 * first, because the constructor creates the renderer that the synchronized methods lock on.
 */
package unnamed;

import zalbenix.main.ClientSetup;
import zalbenix.main.GameMIDlet;
import zalbenix.main.ScreenStack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameContext extends Canvas implements Runnable
{
    /**
     * checkInterval is the interval between idle network checks, and Integer.MAX_VALUE means frozen.
     * baseCheckInterval is never below 1000 ms.
     */
    private static int              baseCheckInterval = 1000; 
    private static int              checkInterval     = 1000; 

    /**
     * Created by the first constructor call and registered with SpriteRegistry; its monitor is the
     * lock for screen, suspension and painting.
     */
    public static ImageRegionDrawer renderer       = null;


    /**
     * Key code stored by keyPressed and waiting for the loop; 0 means none.
     */
    private static int              pendingKeyCode = 0;     
    /**
     * keyHeld stays true from a press until release, or until the loop stops repeating the key.
     * keyAccepting blocks further presses until keyReleased or resetKeys.
     */
    private static boolean          keyHeld = false;            
    private static boolean          keyAccepting = true;      

 
    /**
     * Minimum milliseconds between two input dispatches in the loop.
     */
    private static int              inputIntervalMs = 50;    


    private static long             lastInputTime = 0;

    /**
     * Pointer position recorded on press; -1 while no pointer is down.
     */
    private static int              pointerX = -1;       
    private static int              pointerY = -1;      
    private static boolean          pointerDown = false;  

    /**
     * Starts true, so the loop does no work until resume is called.
     */
    private boolean                 suspended = true;          

    private Thread                  gameThread = null;          

    private static ScreenStack      currentScreen = null; 

    private static GameContext      instance = null;    
    /**
     * Start time of the current loop pass; the pass pacing and Frame.update both measure against
     * it.
     */
    public static long              lastFrameTime = 0;   
    private static long             lastNetworkCheck = 0; 
    
   
    private static int   maxFrameTime = 0;                         

    private GameContext()
    {
    }

    
    /**
     * The renderer is built only if none exists yet, and then the loop thread is started on this
     * instance.
     */
    private GameContext(GameMIDlet midlet, boolean fullScreen)
    {
        setFullScreenMode(fullScreen);

        if (renderer == null)
        {
            renderer = new ImageRegionDrawer(ClientSetup.viewWidth, ClientSetup.viewHeight);
            SpriteRegistry.setDrawer(renderer);
        }

        gameThread = new Thread(this);
        gameThread.start();
    }

    
    public static void setBaseCheckInterval(int delay)
    {
        // The new base reaches checkInterval only at the next unfreeze. Example: 500 becomes 1000,
        // while 2500 stays 2500.
        if (delay >= 1000)
        {
            baseCheckInterval = delay;
        }
        else
        {
            baseCheckInterval = 1000;
        }
    }

   
    public static boolean isFrozen()
    {
        if (checkInterval == Integer.MAX_VALUE)
        {
            return true;
        }
        return false;
    }

   
    public static void freeze()
    {
        // Integer.MAX_VALUE ms is far longer than any normal gap, so the idle check in run no
        // longer fires.
        checkInterval = Integer.MAX_VALUE;
    }

   
    public static void unfreeze()
    {
        checkInterval = baseCheckInterval;
    }

    
    public static void start(GameMIDlet midlet, boolean fullScreen)
    {
        // Only the first call builds the instance; later calls are ignored, whatever their
        // arguments.
        if (instance == null)
        {
            instance = new GameContext(midlet, fullScreen);
        }
    }

    
    public static GameContext getInstance()
    {
        return instance;
    }

   
    public static void trackMaxFrameTime(int value)
    {
        if (value > 10 && maxFrameTime < value)
            maxFrameTime = value;
    }

   
    public static void markNetworkCheck()
    {
        // Resetting this time postpones the next idle check in run by a full checkInterval.
        lastNetworkCheck = System.currentTimeMillis();
    }

   
    public final void run()
    {
        ItemPanel dialog;
        TextElement titleText;
        TextItem loginBtn;
        TextItem exitBtn;

        while (true)
        {
            try
            {
                while (true)
                {
                    // Waits for resume or setCurrentScreen to notify. The check runs again after
                    // each wake, and at least every 100 ms, since a notify between the check and
                    // the wait is lost.
                    if (isSuspended())
                    {
                        synchronized (this)
                        {
                            wait(100);
                        }
                        continue;
                    }
                    if (getCurrentScreen() != null)
                    {
                        lastFrameTime = System.currentTimeMillis();

                        // While the connection is idle, currentScreen.isBusy is called at most
                        // once per checkInterval.
                        if (!ConnectionThread.isActive())
                        {
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastNetworkCheck >= checkInterval)
                            {
                                lastNetworkCheck = System.currentTimeMillis();
                                currentScreen.isBusy();
                            }
                        }
                        else if (ConnectionThread.isTimedOut())
                        {
                            // connection lost: offer to go back to login or quit
                            if (!ConnectionThread.resetConnection())
                            {
                                // Checks are frozen first. The dialog registered under the stage
                                // given by the screen's value 12 is then reused: its item -1 and
                                // items 0 and 1 get new labels and action ids, and it is pushed on
                                // top. Those items must be a TextElement and two TextItems, or the
                                // casts throw and the outer catch prints the error.
                                checkInterval = Integer.MAX_VALUE;
                                dialog = BattleRegistry.find(currentScreen.getValue(12));
                                if (dialog != null)
                                {
                                    titleText = (TextElement)dialog.getItemById(-1);
                                    loginBtn = (TextItem)dialog.getItemById(0);
                                    exitBtn = (TextItem)dialog.getItemById(1);

                                    titleText.setLabel("联网失败，请选择返回位置");
                                    loginBtn.setActionId(0x100000E);
                                    loginBtn.setText("返回登录");
                                    exitBtn.setActionId(0x1000007);
                                    exitBtn.setText("退出游戏");
                                    currentScreen.pushPage(dialog);
                                }
                            }
                        }

                        // Input is handled at most once per inputIntervalMs, so a held key repeats
                        // at that rate, 50 ms by default.
                        if (System.currentTimeMillis() - lastInputTime >= inputIntervalMs)
                        {
                            // A pointer that stays down is sent to the screen every interval until
                            // pointerReleased or clearPointer.
                            if (ClientSetup.keypadEnabled && pointerDown)
                            {
                                currentScreen.onPointer(pointerX, pointerY);
                            }
                            int keyIndex = -1;
                            if (pendingKeyCode != 0)
                            {
                                byte[] keyTable = ClientSetup.keyTable;
                                // The screen receives the key code's index in
                                // ClientSetup.keyTable, or -1 when it is absent. Codes are
                                // compared against bytes, so any code outside -128..127 gives -1.
                                for (int i = 0; i < keyTable.length; i++)
                                {
                                    if (pendingKeyCode == keyTable[i])
                                    {
                                        keyIndex = i;
                                        break;
                                    }
                                }

                                currentScreen.onCommand(keyIndex);
                                // keys 0..7 keep repeating while a page is open
                                if (currentScreen.peekPage() == null ||
                                    (keyIndex != 2 && keyIndex != 3 && keyIndex != 0 && keyIndex != 1 && keyIndex != 4 && keyIndex != 5 && keyIndex != 6 && keyIndex != 7))
                                {
                                    keyHeld = false;
                                }
                            }
                            // A held repeating key is handled again on the next interval.
                            // Otherwise the screen handles the key's release and the pending
                            // code is cleared.
                            if (!keyHeld)
                            {
                                if (pendingKeyCode != 0)
                                {
                                    currentScreen.onKeyRelease(keyIndex);
                                }
                                clearPendingKey();
                            }
                            lastInputTime = System.currentTimeMillis();
                        }
                        // tick runs under the renderer lock so it cannot interleave with paint or
                        // a screen change.
                        synchronized (renderer)
                        {
                            currentScreen.tick();
                        }
                        repaint();

                        serviceRepaints();

                        // A clock that reads earlier than lastFrameTime counts as a pass of 0 ms.
                        // Example: a 15 ms pass sleeps 25 ms, while a pass of 40 ms or more sleeps
                        // 1 ms.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime < lastFrameTime)
                            currentTime = lastFrameTime;
                        Thread.sleep(
                        		currentTime - lastFrameTime < 40
                        		? 40 - currentTime + lastFrameTime
                        		: 1);
                    }
                }
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                // An exception only ends the inner loop; the outer loop starts it again, so the
                // thread keeps running.
                ex.printStackTrace();
            }
        }
    }

   
    /**
     * Reads under the renderer lock, so a change made by resume on another thread is seen.
     */
    private boolean isSuspended()
    {
        boolean result;
        synchronized (renderer)
        {
            result = suspended;
        }
        return result;
    }

   
    public final void resume(boolean keepScreen)
    {
        synchronized (renderer)
        {
            if (suspended)
            {
                suspended = false;
                if (!suspended)
                {
                    synchronized (this)
                    {
                        // Wakes the loop's wait before its 100 ms timeout.
                        notify();
                    }
                }
            }
        }
    }

   
    public final void setCurrentScreen(ScreenStack screen)
    {
        synchronized (renderer)
        {
            if (currentScreen != screen)
            {
                currentScreen = screen;
                // Only a change to a non-null screen wakes the loop; setting null just stores it.
                if (screen != null)
                {
                    synchronized (this)
                    {
                        notify();
                    }
                }
            }
        }
    }

  
    public static ScreenStack getCurrentScreen()
    {
        ScreenStack result = null;
        synchronized (renderer)
        {
            result = currentScreen;
        }
        return result;
    }

    
    public final void hideNotify()
    {
        // Only enters and leaves the renderer lock, so it waits for any paint or tick in progress.
        synchronized (renderer)
        {
        }
    }

   
    public final void showNotify()
    {
        synchronized (renderer)
        {
        }
    }

    
    public static void resetKeys()
    {
        // Lets the next keyPressed be stored again, just as keyReleased does.
        keyAccepting = true;
        keyHeld = false;
    }

    
    protected final void keyPressed(int keyCode)
    {
        // One press is stored until release: keyAccepting drops to false, and a press while
        // keyHeld is true keeps the older pending code.
        if (isShown() && keyAccepting)
        {
            if (!keyHeld)
            {
                pendingKeyCode = keyCode;
            }
            keyHeld = true;
            keyAccepting = false;
        }
    }

   
    protected final void keyReleased(int keyCode)
    {
        keyAccepting = true;
        keyHeld = false;
    }

    
    protected final void pointerPressed(int x, int y)
    {
        if (!ClientSetup.keypadEnabled)
        {
            return;
        }
        // Only the first press position is kept until the pointer is cleared.
        if (!pointerDown)
        {
            pointerDown = true;
            pointerX = x;
            pointerY = y;
        }
    }

    
    protected final void pointerReleased(int x, int y)
    {
        clearPointer();
    }

    
    public static void clearPointer()
    {
        pointerDown = false;
        pointerX = -1;
        pointerY = -1;
    }

   
    public static void clearPendingKey()
    {
        pendingKeyCode = 0;
        // Needs a current screen, because peekPage is called on it without a null check.
        ItemPanel page = currentScreen.peekPage();
        if (page != null)
        {
            page.resetRepeat();
        }
    }

   
    public static boolean isPointerInRect(int x, int y, int width, int height)
    {
        // The left and top edges are inside and the right and bottom ones outside. With no pointer
        // down, the -1 position fails any rectangle starting at 0 or more.
        if (pointerX >= x && pointerY >= y && pointerX < x + width && pointerY < y + height)
        {
            return true;
        }
        return false;
    }

    public static void log(Object msg)
    {
        System.out.println(msg);
    }

    protected final void paint(Graphics graphics)
    {
        synchronized (renderer)
        {
            // The maxWidth by maxHeight area is filled first. Then either the screen stack or the
            // logo, gauge and tip are drawn over it.
            SpriteRegistry.fillRect(graphics, 0, 0, 0, ClientSetup.maxWidth, ClientSetup.maxHeight);
            if (currentScreen != null)
            {
                currentScreen.paint(graphics);
            }
            else
            {
                ClientSetup.drawLogo(graphics, 0, 0);
                ClientSetup.drawGauge(graphics);
                ClientSetup.drawTip(graphics, 0, 0);
            }
        }
    }
}
