/*
 * Runs the game as a full-screen canvas and holds the static references that every other part
 * reads: renderer, panels, game data, menus, state machine and store. start launches a thread that
 * calls repaint and serviceRepaints about every 83 ms. Each paint first applies any state change
 * asked for since the last frame, then clears the screen and draws the current state. keyPressed
 * sends each key to the same state's handler. paint and keyPressed both synchronize on this
 * canvas, so a key is never handled halfway through a frame.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and the hub that joins its parts. A frame thread paints about 12 frames a
 * second; each paint runs one frame of the current state and each key goes to that state.
 */
final class GameContext extends Canvas implements Runnable
{
    /**
     * The length of one frame; run sleeps for whatever part of it the paint did not use.
     */
    static final int FRAME_MILLIS = 83;
    static Renderer renderer;
    static PanelRenderer panel;
    static GameData data;
    static TradeWorkshopPanel dialog;
    static GameMenuPanel menu;
    static SystemMenu systemMenu;
    static QuestView questView;
    static WorldMap world;
    static StateMachine stateMachine;
    /**
     * Set by changeState and by a chest that has closed; the next paint clears it and enters
     * nextState before it draws.
     */
    static boolean stateChangePending;
    static boolean dirty;
    static PaymentService store;
    static FieldView field;
    /**
     * stop sets this to null and the loop in run compares it with its own thread each frame, so
     * the loop ends after the current frame. volatile makes that null visible to the frame thread,
     * and a later start leaves the old thread without a match.
     */
    private volatile Thread thread;
    private int titleCursor;

    GameContext() {
        this.setFullScreenMode(true);
        renderer = new Renderer();
        panel = new PanelRenderer();
        dialog = new TradeWorkshopPanel();
        // The dialog's position and its panel's position begin at the same offset from the
        // screen's centre.
        dialog.posX = renderer.centerX - 79;
        dialog.posY = renderer.centerY - 89;
        dialog.panelX = dialog.posX;
        dialog.panelY = dialog.posY;
        menu = new GameMenuPanel();
        systemMenu = new SystemMenu();
        questView = new QuestView();
        stateMachine = new StateMachine();
        store = new PaymentService();
        field = new FieldView();
    }

    /**
     * The image at path in the program's resources, or null when there is none.
     */
    static Image loadImage(final String path) {
        // createImage throws IOException for a missing or unreadable resource; callers get null
        // instead and must check for it.
        try {
            return Image.createImage(path);
        }
        catch (final IOException e) {
            return null;
        }
    }

    static void fillColor(final int rgb) {
        renderer.g.setColor(rgb);
    }

    static void fillColorRgb(final int r, final int g, final int b) {
        renderer.g.setColor(r, g, b);
    }

    /**
     * Sets the colour of wrapped text, and of the strings drawn next.
     */
    static void textColor(final int rgb) {
        renderer.textRgb = rgb;
        renderer.g.setColor(rgb);
    }

    static void textColorRgb(final int r, final int g, final int b) {
        // Packs the parts as 0xRRGGBB, so 255, 0, 0 gives 16711680; each part must be 0 to 255, or
        // it spills into the next one.
        textColor(r << 16 | g << 8 | b);
    }

    /**
     * Asks for state at the next frame and puts the system page back on menu screen screen; with
     * closeMenu the menu is closed.
     */
    static void changeState(final int state, final int screen, final boolean closeMenu) {
        // Nothing changes now: paint applies nextState at the start of the next frame, before it
        // draws.
        stateMachine.nextState = state;
        stateChangePending = true;
        menu.screen = screen;
        // With closeMenu false, menuOpen keeps its value.
        if (closeMenu) {
            stateMachine.menuOpen = false;
        }
    }

    final void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    final void stop() {
        this.thread = null;
    }

    public final void run() {
        final Thread self = Thread.currentThread();
        while (this.thread == self) {
            final long begin = System.currentTimeMillis();
            this.repaint();
            // serviceRepaints waits for paint to finish, so the measured time includes the
            // drawing.
            this.serviceRepaints();
            try {
                // A 30 ms frame sleeps 53 ms. A 100 ms frame gives 83 - 100 = -17, so it sleeps 1
                // ms and the thread still yields.
                Thread.sleep(DrawUtil.max(1, FRAME_MILLIS - (int)(System.currentTimeMillis() - begin)));
            }
            catch (final InterruptedException e) {
                // An interrupt ends the frame loop.
                return;
            }
        }
    }

    /**
     * One frame: a state asked for since the last frame is entered, then the state is drawn.
     */
    protected final synchronized void paint(final Graphics g) {
        // The Graphics handed to paint is only valid during this call, and the helpers read it
        // through renderer, so it is stored again every frame.
        renderer.g = g;
        // Clears any clip left by the last frame's drawing.
        DrawUtil.resetClip();
        if (stateChangePending) {
            stateChangePending = false;
            // The state is entered before the switch, so the new state is drawn in this same
            // frame.
            enter(stateMachine.nextState);
        }
        // Black over the whole 320 by 240 screen, so every state draws on a clean frame.
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        switch (stateMachine.state) {
            case StateMachine.TITLE: {
                this.drawTitle();
                break;
            }
            case StateMachine.CHEST: {
                // When the chest reports that it is done, the return to the field goes through the
                // pending flag and is entered next frame.
                if (!dialog.updateChest()) {
                    stateMachine.nextState = StateMachine.FIELD;
                    stateChangePending = true;
                }
                break;
            }
            case StateMachine.SHOP: {
                dialog.drawShop();
                // The confirm box is drawn after the shop, so it appears on top of it.
                if (dialog.confirmMode != 0) {
                    dialog.drawConfirm();
                }
                break;
            }
            case StateMachine.SMITHY: {
                dialog.drawSmithy();
                break;
            }
            // Every state without its own case draws the field, or the menu over it.
            default: {
                if (stateMachine.menuOpen) {
                    drawMenu();
                }
                else {
                    field.draw();
                }
                break;
            }
        }
    }

    protected final synchronized void keyPressed(final int key) {
        switch (stateMachine.state) {
            case StateMachine.TITLE: {
                this.handleTitleKey(key);
                break;
            }
            case StateMachine.CHEST: {
                dialog.handleChestKey(key);
                break;
            }
            case StateMachine.SHOP: {
                // A false answer sets the state directly, without going through enter.
                if (!dialog.handleShopKey(key)) {
                    stateMachine.state = StateMachine.FIELD;
                }
                break;
            }
            case StateMachine.SMITHY: {
                if (!dialog.handleSmithyKey(key)) {
                    stateMachine.state = StateMachine.FIELD;
                }
                break;
            }
            default: {
                if (stateMachine.menuOpen) {
                    handleMenuKey(key);
                }
                else {
                    field.handleKey(key);
                }
                break;
            }
        }
    }

    /**
     * States 2 and 3 buy a mall offer and go on to the field; the title closes the menu.
     */
    private static void enter(final int state) {
        stateMachine.state = state;
        // Returning to the title always closes the menu, so it is not open on the next game.
        if (state == StateMachine.TITLE) {
            stateMachine.menuOpen = false;
        }
        else if (state == StateMachine.BUY_OFFER || state == StateMachine.BUY_OFFER + 1) {
            // BUY_OFFER gives offer 0 and BUY_OFFER + 1 gives offer 1. The state then becomes
            // FIELD at once, so these two states are never drawn.
            buyOffer(state - StateMachine.BUY_OFFER);
            stateMachine.state = StateMachine.FIELD;
        }
    }

    /**
     * Asks the store for a mall offer: 10000 gold or 100 jade, granted only when it is paid.
     */
    private static void buyOffer(final int offer) {
        // Nothing is granted unless the store reports the purchase as paid. Either way a message
        // shows for 26 frames, about 2 s at 83 ms each.
        if (store.purchase(offer)) {
            if (offer == 0) {
                GameMenuPanel.addMoney(10000);
            }
            else {
                data.progress.jade += 100;
            }
            data.showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 26);
        }
        else {
            data.showMessage("\u6ca1\u6709\u8d2d\u4e70\u3002", 26);
        }
    }

    private void drawTitle() {
        final String[] options = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f" };
        renderer.drawString(renderer.centerX, 50, "\u6b66\u4fa0\u89d2\u8272\u626e\u6f14\u6e38\u620f", 17, 16494365);
        for (int i = 0; i < options.length; ++i) {
            // The two rows are 34 pixels apart. Row 1's box starts at 156 and its text at 161, so
            // the text sits 5 pixels inside the box.
            if (i == this.titleCursor) {
                fillColorRgb(251, 176, 29);
                renderer.drawRect(renderer.centerX - 50, 122 + i * 34, 100, 26);
            }
            renderer.drawString(renderer.centerX, 127 + i * 34, options[i], 17, 16777215);
        }
        // The message is drawn last, so it covers the options.
        if (dialog.messageActive != 0) {
            dialog.drawMessage();
        }
    }

    /**
     * New game starts the new-game data; continue reads the game that the system page saved.
     */
    private void handleTitleKey(final int key) {
        // While a message shows it takes every key, so the cursor cannot move and no option can be
        // chosen.
        if (dialog.messageActive != 0) {
            dialog.handleMessageKey(key);
            return;
        }
        switch (key) {
            case -1:
            case 116:
            case -2:
            case 98: {
                // With two options, 1 - titleCursor flips between 0 and 1, so any of these four
                // keys toggles the cursor.
                this.titleCursor = 1 - this.titleCursor;
                DrawUtil.playSound(4);
                break;
            }
            case -5:
            case 103: {
                if (this.titleCursor == 0) {
                    // A fresh WorldMap and GameData replace any game played earlier.
                    world = new WorldMap();
                    data = new GameData();
                    data.newGame();
                }
                else if (!systemMenu.load(0)) {
                    dialog.messageText = "\u6ca1\u6709\u4fdd\u5b58\u7684\u6e38\u620f\u3002";
                    dialog.messageActive = 1;
                    dialog.messageElapsed = 0;
                    dialog.messageDuration = 26;
                    break;
                }
                stateMachine.state = StateMachine.FIELD;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Opens the menu over the field with the tab row focused.
     */
    static void openMenu() {
        stateMachine.menuOpen = true;
        // inactive set means the tab row has the focus, not the page.
        menu.inactive = true;
        menu.helpOpen = false;
        menu.mode = 0;
        menu.subMenuOpen = false;
    }

    private static void drawMenu() {
        menu.drawTabs();
        switch (menu.selectedTab) {
            case 0: {
                menu.drawStatusPage();
                break;
            }
            case 1: {
                if (menu.mode == 1) {
                    menu.drawEquipListPage();
                }
                else {
                    menu.drawEquipPage();
                }
                break;
            }
            case 2: {
                menu.drawItemPage();
                break;
            }
            case 3: {
                menu.drawSkillPage();
                break;
            }
            case 4: {
                menu.drawQuestPage();
                break;
            }
            default: {
                menu.drawSystemPage();
                break;
            }
        }
    }

    /**
     * On the tab row left and right pick the page, fire enters it, u opens the page's help and
     * the soft key closes the menu. Inside a page the key goes to the page, and a false answer returns to the tab row.
     * An open help window takes the key and closes.
     */
    private static void handleMenuKey(final int key) {
        if (menu.helpOpen) {
            menu.helpOpen = false;
            return;
        }
        if (menu.inactive) {
            switch (key) {
                case -3:
                case 102: {
                    // Adding 5 modulo 6 steps left and wraps around: tab 0 goes to 5.
                    menu.selectedTab = (menu.selectedTab + 5) % 6;
                    break;
                }
                case -4:
                case 104: {
                    // Steps right and wraps around: tab 5 goes to 0.
                    menu.selectedTab = (menu.selectedTab + 1) % 6;
                    break;
                }
                case -5:
                case 103: {
                    // Every page's cursors, scroll positions and modes are reset here, so a page
                    // always opens in its first state.
                    menu.inactive = false;
                    menu.cursor = 0;
                    menu.pageOffset = 0;
                    menu.listScroll = 0;
                    menu.mode = 0;
                    menu.inShortcutGrid = false;
                    menu.pendingAction = 0;
                    menu.pendingIndex = -1;
                    menu.screen = 6;
                    menu.skillListMode = true;
                    menu.inQuestList = true;
                    break;
                }
                // Closing the menu still falls through to the sound below. The help key and
                // unhandled keys return before the sound plays.
                case -7: {
                    stateMachine.menuOpen = false;
                    break;
                }
                case 117: {
                    // The help text is chosen by the tab currently selected.
                    renderer.setText(menu.helpTexts[menu.selectedTab], (short)1, 6, false);
                    menu.helpOpen = true;
                    return;
                }
                default: {
                    return;
                }
            }
            DrawUtil.playSound(4);
            return;
        }
        boolean stay;
        switch (menu.selectedTab) {
            case 0: {
                stay = menu.handleStatusKey(key);
                break;
            }
            case 1: {
                // In the equipment list mode the handler's answer is not read, so this page always
                // keeps the focus.
                stay = true;
                if (menu.mode == 1) {
                    menu.handleEquipListKey(key);
                }
                else {
                    stay = menu.handleEquipPageKey(key);
                }
                break;
            }
            case 2: {
                stay = menu.handleInventoryKey(key);
                break;
            }
            case 3: {
                stay = menu.handleSkillKey(key);
                break;
            }
            case 4: {
                stay = menu.handleQuestKey(key);
                break;
            }
            default: {
                stay = menu.handleSystemKey(key);
                break;
            }
        }
        // A page that answers false gives the focus back to the tab row.
        if (!stay) {
            menu.inactive = true;
        }
    }
}
