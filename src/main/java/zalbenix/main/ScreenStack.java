/*
 * Abstract base for the login and game screens. It keeps a stack of ItemPanel pages with the top
 * page as currentPage, and each stage appears on the stack at most once. Key presses, releases and
 * pointer taps go to the top page, or to ActionHandler when the page maps the key to an action
 * code. A 20-entry slot array holds values such as the main page id in slot 1, and setting paused
 * blocks all input. Subclasses provide tick, paint and the onReset hook run by clearPages.
 */
package zalbenix.main;

import javax.microedition.lcdui.Graphics;

import unnamed.BattleRegistry;
import unnamed.GameContext;
import unnamed.ItemPanel;
import unnamed.ItemTable;
import unnamed.TextElement;

public abstract class ScreenStack {
    protected ItemPanel[] pages = null;
    protected int pageCount = 0;
    protected ItemPanel currentPage = null;
    /**
     * Index of the topmost page whose isActive is true, or 0; containsPage does not search below
     * it.
     */
    protected int activeIndex = 0;
    /**
     * A zero entry means unset, and getValue reports it as -2.
     */
    private int[] slots = new int[20];
    protected boolean paused = false;

    protected ScreenStack(GameContext dm) {
    }

    public final void onCommand(int command) {
        if (!this.paused && this.currentPage != null) {
            // findLink gives an action code, or -1 when the key has no link. An unlinked command
            // 11 opens the panel stored in slot 7 when that id is positive; any other key goes to
            // the page.
            int action = this.currentPage.findLink(command);
            if (action != -1) {
                ActionHandler.getInstance();
                ActionHandler.handleAction(action);
            } else if (command == 11) {
                action = this.getValue(7);
                if (action > 0) {
                    ItemPanel newPanel = BattleRegistry.find(action);
                    this.pushPage(newPanel);
                }
            } else {
                this.currentPage.handleKey(command);
            }
        }
    }

    public final void onKeyRelease(int command) {
        if (!this.paused) {
            if (this.currentPage != null) {
                // A link of -2 consumes the release, so the page's onKeyRelease is skipped.
                if (this.currentPage.findLink(command) == -2) {
                    return;
                }

                this.currentPage.onKeyRelease(command);
            }
        }
    }

    public void onPointer(int x, int y) {
        if (!this.paused && this.currentPage != null) {
            ItemPanel mainPage = this.getMainPage();
            if (this.currentPage != null) {
                int action;
                // The touch keyboard is tried first, then taps inside the current page. Taps on
                // the main page's 40-pixel left or right strip become keys 9 and 10, and any tap
                // on the main page clears the pointer.
                if ((action = ClientSetup.touchKeyboard(x, y)) != -1) {
                    this.currentPage.handleKey(action);
                    return;
                }

                if (GameContext.isPointerInRect(this.currentPage.originX, this.currentPage.originY, ItemTable.panelWidths[this.currentPage.typeIndex], ItemTable.panelHeights[this.currentPage.typeIndex])) {
                    this.currentPage.onFire(x, y);
                    return;
                }
            }

            if (mainPage != null && GameContext.isPointerInRect(mainPage.originX, mainPage.originY, ItemTable.panelWidths[mainPage.typeIndex], ItemTable.panelHeights[mainPage.typeIndex])) {
                if (GameContext.isPointerInRect(mainPage.originX, mainPage.originY, 40, ItemTable.panelHeights[mainPage.typeIndex])) {
                    this.currentPage.handleKey(9);
                } else if (GameContext.isPointerInRect(mainPage.originX + ItemTable.panelWidths[mainPage.typeIndex] - 40, mainPage.originY, 40, ItemTable.panelHeights[mainPage.typeIndex])) {
                    this.currentPage.handleKey(10);
                }

                GameContext.clearPointer();
            }

        }
    }

    public final void setValue(int index, int value) {
        this.slots[index] = value;
    }

    public final int getValue(int index) {
        // Example: after setValue(7, 0), getValue(7) returns -2, so a slot 7 check in onCommand
        // treats it as not set.
        return this.slots[index] != 0 ? this.slots[index] : -2;
    }

    public void pushPage(ItemPanel panel) {
        if (panel != null) {
            int level = panel.stage;
            if (this.pages == null) {
                this.pages = new ItemPanel[10];
            }

            // A push is skipped when the top page already has this stage; otherwise any older page
            // with the stage is removed first. Example: stages [2, 5, 7] plus stage 5 gives [2, 7,
            // 5]. The array starts at 10 slots and grows by 5.
            if (this.pageCount <= 0 || this.pages[this.pageCount - 1].stage != level) {
                this.removePage(level);
                if (this.pageCount == this.pages.length) {
                    ItemPanel[] grown = new ItemPanel[this.pageCount + 5];
                    System.arraycopy(this.pages, 0, grown, 0, this.pageCount);
                    this.pages = grown;
                }

                this.pages[this.pageCount++] = panel;
                this.currentPage = panel;
                // The new top page refocuses its stored focus id, and activeIndex is recomputed
                // because the pushed page may be active.
                this.currentPage.focusById(this.currentPage.getFocusId());
                this.updateActiveIndex();
            }
        }
    }

    public int popPage() {
        int stage = -1;
        if (this.pageCount > 0) {
            // Returns the stage of the page removed, or -1 when the stack was already empty.
            stage = (this.pages[--this.pageCount]).stage;
            if (this.pageCount == 0) {
                this.currentPage = null;
            } else {
                this.currentPage = this.pages[this.pageCount - 1];
            }

            if (this.currentPage != null) {
                this.currentPage.focusById(this.currentPage.getFocusId());
            }

            this.updateActiveIndex();
        }

        return stage;
    }

    public final boolean removePage(int level) {
        for (int i = this.pageCount - 1; i >= 0; --i) {
            if ((this.pages[i]).stage == level) {
                // Only the topmost page with that stage is removed and later pages shift down one
                // place. currentPage is not updated, so callers such as pushPage must set it.
                System.arraycopy(this.pages, i + 1, this.pages, i, this.pageCount - i - 1);
                --this.pageCount;
                return true;
            }
        }

        return false;
    }

    public final void updateActiveIndex() {
        this.activeIndex = 0;
        if (this.pageCount > 0) {
            for (int i = this.pageCount - 1; i >= 0; --i) {
                if ((this.pages[i]).isActive()) {
                    this.activeIndex = i;
                    return;
                }
            }

        }
    }

    public final void popUntil(int level) {
        // Pops until the top page has the given stage. If that stage is not on the stack, the
        // whole stack is emptied, which is why ActionHandler checks containsPage first.
        for (int top = this.topPageId(); top != -1 && top != level; top = this.topPageId()) {
            this.popPage();
        }

    }

    public final ItemPanel peekPage() {
        return this.pageCount == 0 ? null : this.pages[this.pageCount - 1];
    }

    public final int topPageId() {
        ItemPanel panel;
        return (panel = this.peekPage()) == null ? -1 : panel.stage;
    }

    public final boolean containsPage(int stage) {
        // A negative stage or an empty stack gives false, and the search stops at activeIndex.
        if (stage >= 0 && this.pageCount != 0) {
            for (int i = this.pageCount - 1; i >= 0 && i >= this.activeIndex; --i) {
                if (stage == (this.pages[i]).stage) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public final void setTitle(String title) {
        if (title != null) {
            TextElement label;
            // Item 0 of the main page must be a TextElement; its label is changed only when it
            // differs from the new title.
            if (this.getMainPage() != null && !(label = (TextElement) this.getMainPage().getItemById(0)).getLabel().equals(title)) {
                label.setLabel(title);
            }
        }
    }

    public final ItemPanel getMainPage() {
        ItemPanel result = null;
        // Slot 1 holds the main page's panel id; 0 means there is no main page.
        if (this.slots[1] != 0) {
            result = BattleRegistry.find(this.slots[1]);
        }

        return result;
    }

    public abstract void tick();

    public abstract void paint(Graphics g);

    public final void clearPages() {
        // Held under GameContext.renderer. An exception from dispose is only logged, leaving the stack
        // partly cleared and onReset not called.
        synchronized (GameContext.renderer) {
            int i = 0;

            try {
                for (; i < this.pageCount; ++i) {
                    (this.pages[i]).dispose();
                    this.pages[i] = null;
                }

                this.pageCount = 0;
                this.pages = null;
                this.currentPage = null;
                this.activeIndex = 0;
                this.onReset();
            } catch (Exception e) {
                GameContext.log(e.toString());
            }

        }
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBusy() {
        return false;
    }

    protected abstract void onReset();
}
