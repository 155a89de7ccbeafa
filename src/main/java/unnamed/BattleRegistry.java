/*
 * Keeps ItemPanel screens keyed by their stage value in a parallel int array and Vector, where
 * entry i of each refers to the same screen and count says how many are in use. register adds a
 * screen, or disposes and replaces the one already held for that stage. clearAll disposes every
 * panel and returns to the unallocated state.
 */
package unnamed;

import java.util.Vector;

public final class BattleRegistry
{
    private static int      count = 0;           
    private static int[]    ids = null;         
    private static Vector   screens = null;    

    public static void register(ItemPanel screen)
    {
        // Storage is allocated on first register, and again after clearAll sets it back to null.
        if (ids == null)
        {
            ids = new int[10];
            screens = new Vector();
        }

        if (!ArrayUtil.contains(ids, count, screen.stage))
        {
            ids = ArrayUtil.insert(ids, count, screen.stage);
            screens.addElement(screen);
            count++;
        }
        else
        {
            // replace the screen already registered under this id
            int i = count - 1;
            // contains just found the stage, so this backward search stops on its index before i
            // drops below zero.
            for (; i >= 0 && ids[i] != screen.stage; i--)
            {
            }
            ((ItemPanel)screens.elementAt(i)).dispose();
            screens.setElementAt(screen, i);
        }
    }

    public static ItemPanel find(int stage)
    {
        if (ids == null) return null;
        for (int i = count - 1; i >= 0; i--)
        {
            if (ids[i] == stage)
            {
                return (ItemPanel)screens.elementAt(i);
            }
        }
        return null;
    }

    public static void unregister(int stage)
    {
        if (ids == null) return;
        for (int i = count - 1; i >= 0; i--)
        {
            if (ids[i] == stage)
            {
                // The array entry and the Vector element are removed at the same index so the two
                // stay aligned.
                ids = ArrayUtil.remove(ids, count, i);
                ((ItemPanel)screens.elementAt(i)).dispose();
                screens.removeElementAt(i);
                count--;
                return;
            }
        }
    }

    public static void clearAll()
    {
        if (screens != null)
        {
            for (int i = screens.size() - 1; i >= 0; i--)
            {
                ((ItemPanel)screens.elementAt(i)).dispose();
                screens.removeElementAt(i);
            }
            screens = null;
        }
        count = 0;
        ids = null;
    }
}
