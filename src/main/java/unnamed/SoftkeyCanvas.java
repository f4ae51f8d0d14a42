package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia FullCanvas with a back buffer and a bar for two soft keys at the bottom.
 * Key presses are kept as bit flags and reported through onCommand().
 * The soft keys (-6 / -7, mapped to 21 / 22) forward their commands to the command listener.
 */
abstract public class SoftkeyCanvas extends FullCanvas {

    /** Color of the separator line as RGB value. */
    public static final int lineColor = rgb(0, 0, 0);
    /** Color of the bar as RGB value. */
    public static final int barColor = rgb(255, 255, 255);
    /** Color of labels as RGB value. */
    public static final int textColor = rgb(0, 0, 0);

    /** Reference to the label Command for the left soft key. */
    public Command leftCommand;
    /** Reference to the label Command for the right soft key. */
    public Command rightCommand;
    /** True while the bar slides in. */
    public static boolean barShowing = false;


    /**
     * Key bit layout: bits 0-9 keys 0-9, 0x400 star, 0x800 key code 11, 0x10000-0x100000 left, up,
     * right, down and fire game actions, 0x200000 and 0x400000 the left and right soft keys.
     */
    private int pressedKeys;
    // command listener to use Command callbacks forwards
    private CommandListener commandListener = null;
    /**
     * Cleared after a game action is dispatched, so the raw key event for the same press reaches
     * onCommand() only when the key has no game action.
     */
    private boolean keyEventsEnabled = true;
    // press counters per key slot, a release is only reported when the count drops to 0
    private int[] keyCounts = new int[20];

    /** The back buffer used as double buffer. */
    public static Image buffer = null;
    private long barDeadline = 0;
    private int animationLength = 1;
    private int animationStep = 0;
        
    /**
     * Called on key events.
     *
     * @param type int 0 when the key was pressed, 1 when it was released.
     * @param keyCode int The index of the key.
     */
    public void onCommand(int type, int keyCode) {
        // do nothing here
    }
    /**
     * Constructs a SoftkeyCanvas object.
     */
    public SoftkeyCanvas() {
        // The buffer is static and shared by all instances; only the first canvas creates it, at
        // that canvas's size.
        if (buffer == null) {//no else
            buffer = Image.createImage(getWidth(), getHeight());
        }
        // init values
        barDeadline = System.currentTimeMillis();
        animationLength = 1;
        animationStep = 1;
    }
    /**
     * Sets the label of a soft key of the Canvas.
     *
     * @param id int The id of the button (0 = left, 1 = right).
     * @param label String The label of the soft key (e.g. "Quit").
     */
    public final void setSoftKeyLabel(int id, String label) {
        if (id == 0) { // left
            if (label == null) {
                leftCommand = null;
            } else {
                leftCommand = new Command(label, Command.SCREEN, 1);
            }
        } else if (id == 1) { // right
            if (label == null) {
                rightCommand = null;
            } else {
                rightCommand = new Command(label, Command.SCREEN, 2);
            }
        }
        // show the new label
        repaint();
    }
    /**
     * Returns the currently pressed keys and clears the soft key flags,
     * reporting their release.
     *
     * @return int The currently pressed keys.
     */
    public final int consumePressedKeys() {
        // The old value is returned, so a caller still sees a soft key press once before the flag
        // is cleared.
        int cacheKeys = pressedKeys;
        // Soft keys are one-shot: their bits are cleared when read, reporting a release even while
        // the key is still held.
        if ((pressedKeys & 0x200000) != 0) {
            pressedKeys &= ~0x200000;
            onCommand(1, 21);
        }
        if ((pressedKeys & 0x400000) != 0) {
            pressedKeys &= ~0x400000;
            onCommand(1, 22);
        }
        return cacheKeys;
    }
    /**
     * Resets the keys and the key counter.
     */
    public final void resetKeys() {
        pressedKeys = 0;

        // Clearing the counts stops older unbalanced presses from holding back release events.
        for (int i = 0; i < keyCounts.length; i++) {
            keyCounts[i] = 0;
        }
    }
    /**
     * Returns the graphics of the back buffer, creating the buffer if needed.
     *
     * @return Graphics The graphics of the back buffer.
     */
    public final Graphics getBufferGraphics() {
        if (buffer == null) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
        return buffer.getGraphics();
    }

    /** Paints the back buffer and the softkey bar. */
    public void paint(Graphics g) {
        g.drawImage(SoftkeyCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        paintBar(g);
    }


    /** Draws the softkey bar. */
    public final void paintBar(Graphics g) {
        // check if bar is currently animated
        if (barShowing) {
            animationStep++;

            // The slide-in ends after animationLength paints; the bar then stays in place until
            // barDeadline passes.
            if (animationStep >= animationLength) {
                barShowing = false;
                animationStep = 0;
            }

        } else if (barDeadline != 0 && System.currentTimeMillis() > barDeadline) {
            animationStep++;

            // After the slide-out ends, nothing is drawn, so the bar stays hidden.
            if (animationStep > animationLength) {
                return;
            }
        }

        int angle = 0;
        int barY = 0;
        if (barShowing) {
            // Integer division: with 20 pixels and 3 ticks each step moves 6 pixels, so the bar
            // stops at 18 pixels, and with more than 20 ticks it never moves.
            barY = getHeight() - (animationStep * (20 / animationLength));
        } else {
            // At step 0 the bar is fully visible (y = height - 20) and each step drops it by 20 /
            // animationLength pixels.
            barY = getHeight() - 20 + (animationStep * (20 / animationLength));
        }

        g.setColor(barColor);
        g.fillRect(0, barY, getWidth(), 20);

        g.setColor(lineColor);
        g.drawLine(0, barY, getWidth(), barY);

        paintSoftKeys(g, barY);
    }

    /** Paints the softkey labels below the y line. */
    public void paintSoftKeys(Graphics g, int y) {
        // print labels of soft keys
        g.setColor(textColor);
        if (leftCommand != null) {
            g.drawString(leftCommand.getLabel(), 5, y + 5, Graphics.LEFT | Graphics.TOP);
        }
        if (rightCommand != null) {
            g.drawString(rightCommand.getLabel(), getWidth() - 5, y + 5, Graphics.RIGHT | Graphics.TOP);
        }
    }
    /** Stops the animation of the softbar. */
    public void hideBarNow() {
        // set values
        barShowing = false;
        barDeadline = 0;
        animationLength = 1;
        animationStep = 0;
        repaint();
    }
    /**
     * Display the softkey bar.
     * @param time The delay in milliseconds before the bar starts to hide.
     * @param ticks int The number of ticks how fast the bar should raise (more ticks = slowly).
     */
    public void showBar(long time, int ticks) {
        // barShowing is static, so starting a slide-in affects every SoftkeyCanvas instance.
        barShowing = true;
        barDeadline = System.currentTimeMillis() + time;
        // A tick count of 0 or less keeps the previous animation length, which also avoids a
        // division by zero in paintBar().
        if (ticks > 0) {
            animationLength = ticks;
        }
        animationStep = 0;
        repaint();
    }
    /**
     * Hides the softkey bar.
     * @param time The delay in milliseconds before the bar starts to hide.
     * @param ticks int The number of ticks how fast the bar should drop (more ticks = slowly).
     */
    public void hideBar(long time, int ticks) {
        barShowing = false;
        barDeadline = System.currentTimeMillis() + time;
        if (ticks > 0) {
            animationLength = ticks;
        }
        animationStep = 0;
        repaint();
    }

    public final void keyPressed(int keyCode) {
        // re-active key events
        keyEventsEnabled = true;
        // increase key counter
        keyCounts[mapKey(keyCode, true)]++;
        // Each press raises two counters, one for its game-action slot and one for its key-code
        // slot; keys without a mapping share slot 0.
        keyCounts[mapKey(keyCode, false)]++;

        // The game-action dispatch runs first and on the raw code, as in keyReleased(), since
        // getGameAction() may throw for the mapped codes 21 and 22. It can clear keyEventsEnabled
        // before the key-code dispatch of the same press.
        dispatchKey(keyCode, true, true);

        // map soft key codes -6 / -7 to 21 / 22
        if (keyCode == -6) {
            // The soft key codes are mapped to 21 and 22 only after counting, so mapKey() on the
            // raw code puts them in slot 0.
            keyCode = 21;
        } else if (keyCode == -7) {
            keyCode = 22;
        }

        dispatchKey(keyCode, true, false);
    }


    public final void keyReleased(int keyCode) {
        // re-active key events
        keyEventsEnabled = true;
        // decrease key counter
        int keykey = mapKey(keyCode, true);
        int keykeyy = mapKey(keyCode, false);
        // A release lowers both slots that the press raised; a release is only reported when a
        // slot drops to zero.
        keyCounts[keykey]--;
        keyCounts[keykeyy]--;

        // only report the release if keyCount is 0
        if (keyCounts[keykey] <= 0) {
            dispatchKey(keyCode, false, true);
            keyCounts[keykey] = 0;
        }
        if (keyCounts[keykeyy] <= 0) {
            dispatchKey(keyCode, false, false);
            keyCounts[keykeyy] = 0;
        }
        // release the mapped soft keys
        if (keyCode == -6) {
            // The soft keys are released under their mapped codes, since -6 and -7 match no case
            // in dispatchKey().
            dispatchKey(21, false, false);
        } else if (keyCode == -7) {
            dispatchKey(22, false, false);
        }
    }

    /**
     * Sets or clears the bit of a key and reports the key event.
     * If action is true the key is looked up by its game action, otherwise by its key code.
     *
     * @param keyCode int The keyCode.
     * @param pressed boolean True if the key is pressed.
     * @param action boolean True if keyCode is handled as a game action.
     */
    private void dispatchKey(int keyCode, boolean pressed, boolean action) {
        if (action) {
            // Each game action sets its bit, reports key 16-20 and stops the raw key event for
            // this press from reaching onCommand().
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                    if (pressed) {
                        pressedKeys |= 0x10000;
                        onCommand(0, 16);
                    } else {
                        pressedKeys &= ~0x10000;
                        onCommand(1, 16);
                    }
                    keyEventsEnabled = false;
                    return;

                case Canvas.RIGHT:
                    if (pressed) {
                        pressedKeys |= 0x40000;
                        onCommand(0, 18);
                    } else {
                        pressedKeys &= ~0x40000;
                        onCommand(1, 18);
                    }
                    keyEventsEnabled = false;
                    return;

                case Canvas.UP:
                    if (pressed) {
                        pressedKeys |= 0x20000;
                        onCommand(0, 17);
                    } else {
                        pressedKeys &= ~0x20000;
                        onCommand(1, 17);
                    }
                    keyEventsEnabled = false;
                    return;
                case Canvas.DOWN:
                    if (pressed) {
                        pressedKeys |= 0x80000;
                        onCommand(0, 19);
                    } else {
                        pressedKeys &= ~0x80000;
                        onCommand(1, 19);
                    }
                    keyEventsEnabled = false;
                    return;

                case Canvas.FIRE:
                    if (pressed) {
                        pressedKeys |= 0x100000;
                        onCommand(0, 20);
                    } else {
                        pressedKeys &= ~0x100000;
                        onCommand(1, 20);
                    }
                    keyEventsEnabled = false;
                    return;
            }
        } else {
            switch (keyCode) {
                case 11:
                    if (pressed) {
                        pressedKeys |= 0x800;
                        // The raw key bit is always updated, but onCommand() fires only when no
                        // game action of the same key was just reported.
                        if (keyEventsEnabled) {
                            onCommand(0, 11);
                        }
                    } else {
                        pressedKeys &= ~0x800;
                        if (keyEventsEnabled) {
                            onCommand(1, 11);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM0:
                    if (pressed) {
                        pressedKeys |= 1;
                        if (keyEventsEnabled) {
                            onCommand(0, 0);
                        }
                    } else {
                        pressedKeys &= ~1;
                        if (keyEventsEnabled) {
                            onCommand(1, 0);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM1:
                    if (pressed) {
                        pressedKeys |= 2;
                        if (keyEventsEnabled) {
                            onCommand(0, 1);
                        }
                    } else {
                        pressedKeys &= ~2;
                        if (keyEventsEnabled) {
                            onCommand(1, 1);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM2:
                    if (pressed) {
                        pressedKeys |= 4;
                        if (keyEventsEnabled) {
                            onCommand(0, 2);
                        }
                    } else {
                        pressedKeys &= ~4;
                        if (keyEventsEnabled) {
                            onCommand(1, 2);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM3:
                    if (pressed) {
                        pressedKeys |= 8;
                        if (keyEventsEnabled) {
                            onCommand(0, 3);
                        }
                    } else {
                        pressedKeys &= ~8;
                        if (keyEventsEnabled) {
                            onCommand(1, 3);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM4:
                    if (pressed) {
                        pressedKeys |= 0x10;
                        if (keyEventsEnabled) {
                            onCommand(0, 4);
                        }
                    } else {
                        pressedKeys &= ~0x10;
                        if (keyEventsEnabled) {
                            onCommand(1, 4);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM5:
                    if (pressed) {
                        pressedKeys |= 0x20;
                        if (keyEventsEnabled) {
                            onCommand(0, 5);
                        }
                    } else {
                        pressedKeys &= ~0x20;
                        if (keyEventsEnabled) {
                            onCommand(1, 5);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM6:
                    if (pressed) {
                        pressedKeys |= 0x40;
                        if (keyEventsEnabled) {
                            onCommand(0, 6);
                        }
                    } else {
                        pressedKeys &= ~0x40;
                        if (keyEventsEnabled) {
                            onCommand(1, 6);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM7:
                    if (pressed) {
                        pressedKeys |= 0x80;
                        if (keyEventsEnabled) {
                            onCommand(0, 7);
                        }
                    } else {
                        pressedKeys &= ~0x80;
                        if (keyEventsEnabled) {
                            onCommand(1, 7);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM8:
                    if (pressed) {
                        pressedKeys |= 0x100;
                        if (keyEventsEnabled) {
                            onCommand(0, 8);
                        }
                    } else {
                        pressedKeys &= ~0x100;
                        if (keyEventsEnabled) {
                            onCommand(1, 8);
                        }
                    }
                    return;

                // user pressed a number key on the keypad
                case Canvas.KEY_NUM9:
                    if (pressed) {
                        pressedKeys |= 0x200;
                        if (keyEventsEnabled) {
                            onCommand(0, 9);
                        }
                    } else {
                        pressedKeys &= ~0x200;
                        if (keyEventsEnabled) {
                            onCommand(1, 9);
                        }
                    }
                    return;

                // user pressed the star key
                case Canvas.KEY_STAR:
                    if (pressed) {
                        pressedKeys |= 0x400;
                        if (keyEventsEnabled) {
                            onCommand(0, 10);
                        }
                    } else {
                        pressedKeys &= ~0x400;
                        if (keyEventsEnabled) {
                            onCommand(1, 10);
                        }
                    }
                    return;

                // user pressed the left soft key
                case 21:
                    if (pressed) {
                        pressedKeys |= 0x200000;
                        onCommand(0, 21);
                        // Pressing a soft key forwards its Command to the listener, which may get
                        // a null Command when no label is set.
                        if (commandListener != null) {
                            commandListener.commandAction(leftCommand, this);
                        }
                    } else {
                        pressedKeys &= ~0x200000;
                        onCommand(1, 21);
                    }
                    return;

                // user pressed the right soft key
                case 22:
                    if (pressed) {
                        pressedKeys |= 0x400000;
                        onCommand(0, 22);
                        if (commandListener != null) {
                            commandListener.commandAction(rightCommand, this);
                        }
                    } else {
                        pressedKeys &= ~0x400000;
                        onCommand(1, 22);
                    }
                    return;
            }
        }
    }
    /**
     * Sets the command listener of that canvas.
     * In many cases this is you MIDlet intance.
     * 
     * @param commandListener The commandListener to set 
     */
    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }
    /**
     * Adds a command op the current command set of this canvas.
     *
     * Screen, OK, Help and Item commands are placed on the right key.
     * Back, Cancel and Exit commands are placed on the left key.
     *
     * @param command
     */
    public void addCommand(Command command) {
        // Commands of other types, such as STOP, are ignored; a new command of a type replaces the
        // old one on that key.
        if (command != null) {
            // put commands where they belong to
            switch (command.getCommandType()) {
                // right soft key
                case Command.SCREEN:
                case Command.OK:
                case Command.HELP:
                case Command.ITEM:
                    rightCommand = command;
                    break;
                // left soft key
                case Command.BACK:
                case Command.CANCEL:
                case Command.EXIT:
                    leftCommand = command;
                    break;
            }
        }
    }
    /**
     * Removes a command op the current command set of this canvas.
     * @param command
     */
    public void removeCommand(Command command) {
        if (command != null) {
            if (rightCommand != null && command.equals(rightCommand)) {
                rightCommand = null;
            }
            if (leftCommand != null && command.equals(leftCommand)) {
                leftCommand = null;
            }
        }
    }
    /**
     * Returns a keyCounts slot: 1-5 for game actions, 6-19 for key codes, 0 for anything unmapped.
     */
    private int mapKey(int keyCode, boolean keyIsGameAction) {
        if (keyIsGameAction) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    return 1;
                case Canvas.LEFT:
                    return 3;
                case Canvas.RIGHT:
                    return 4;
                case Canvas.DOWN:
                    return 2;
                case Canvas.FIRE:
                    return 5;
                default:
                    return 0;
            }
        }

        switch (keyCode) {
            case 11:
                return 17;
            case Canvas.KEY_STAR:
                return 16;
            case Canvas.KEY_NUM0:
                return 6;
            case Canvas.KEY_NUM1:
                return 7;
            case Canvas.KEY_NUM2:
                return 8;
            case Canvas.KEY_NUM3:
                return 9;
            case Canvas.KEY_NUM4:
                return 10;
            case Canvas.KEY_NUM5:
                return 11;
            case Canvas.KEY_NUM6:
                return 12;
            case Canvas.KEY_NUM7:
                return 13;
            case Canvas.KEY_NUM8:
                return 14;
            case Canvas.KEY_NUM9:
                return 15;
            case 21:
                return 18;
            case 22:
                return 19;
            default:
                return 0;
        }
    }
    /** Returns a compact int value for the given color. */
    public static int rgb(int red, int green, int blue) {
        // Each channel is masked to 8 bits and packed as 0xRRGGBB; for example rgb(255, 0, 0)
        // gives 0xFF0000.
        return ((red & 0xff) << 16) + ((green & 0xff) << 8) + (blue & 0xff);
    }
}
