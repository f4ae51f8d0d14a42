package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import unnamed.BaseMidlet;
import unnamed.GameCanvas;
import unnamed.HighScoreEntry;
import unnamed.HighScoreTable;
import unnamed.ScreenSwitcher;
import unnamed.SettingsStore;
import unnamed.StringTable;

/**
 * GameMidlet that manages the UI flow for the game.
 * It switches the UI between the game canvas and menus.
 */
public class GameMidlet extends BaseMidlet implements CommandListener, Runnable {
    /**
     * Shared by the menu, the command handlers and the save thread; it is created in onStart() and
     * must exist before quit() runs.
     */
    private GameCanvas canvas;
    private List menu;
    private Form highscoreForm;
    private String playerName;

    /** The highscores. */
    public HighScoreTable highscores;
    /** The strings used by the application. */
    public static StringTable texts;

    private String locale;
    private SettingsStore settings;

    /**
     * Creates the menus and canvas and shows the canvas.
     */
    public void onStart() {
        // Created before the try so that get() calls later in onStart() find a table even when
        // loading throws.
        texts = new StringTable();

        // try to load strings for locale, default is 'en'
        try {
            locale = System.getProperty("microedition.locale");
            if (locale != null && locale.length() >= 2) {
                // Only the two-letter language part is kept, so "de-DE" selects "/text/de.bin".
                locale = locale.substring(0, 2).toLowerCase();
            } else {
                locale = "en";
            }

            // A missing locale file makes load() return false, so English is loaded instead; an
            // IOException skips this fallback and leaves the table empty.
            if (!texts.load(this, "/text/" + locale + ".bin")) {
                locale = "en";
                texts.load(this, "/text/en.bin");
            }
        } catch (Exception e) {
            // ignore, continue without loaded strings
        }

        highscores = new HighScoreTable();

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        canvas = new GameCanvas(this);

        // show the canvas and get the graphics of its back buffer
        ScreenSwitcher.show(canvas);
        // The back buffer is static in SoftkeyCanvas, so these Graphics draw on the image that
        // paint() copies to the screen.
        Graphics g = canvas.getBufferGraphics();

        // init font in back buffer
        g.setFont(font);

        // Slot 0 of the table is read as the best score; an empty table leaves bestScore
        // unchanged.
        if (highscores.entries[0] != null) {
            canvas.bestScore = highscores.entries[0].score;
        }

        // init settings, setting 0 is the sound flag (on by default)
        settings = new SettingsStore(this, new int[]{0, 1, 2});
        // A stored -1 means "unset", so on first start getSetting() writes 1 and sound starts
        // switched on.
        canvas.soundOn = settings.getSetting(0, (byte) 1) != 0;

        String[] frmMenu = texts.get("frmMenu");
        // Entry 0 of "frmMenu" is the list title and entries 1..n are the items, so item index i
        // uses icon_i.png.
        menu = new List(frmMenu[0], List.IMPLICIT);

        // Add icons to menu; an item whose icon fails to load is appended without one, so the
        // menu indices 0..4 used in commandAction() stay in place.
        for (int i = 1; i < frmMenu.length; i++) {
            Image icon = null;
            try {
                icon = Image.createImage("/images/icon_" + i + ".png");
            } catch (Exception e) {
            }
            menu.append(frmMenu[i], icon);
        }

        menu.addCommand(new Command(texts.get("cmdTitle")[0], Command.BACK, 1));
        menu.addCommand(new Command(texts.get("cmdOK")[0], Command.OK, 2));
        menu.setCommandListener(this);

        // run the main loop in another thread and quit when it ends
        Thread loop = new Thread() {
            // The loop thread owns the game; when runLoop() returns, the whole MIDlet is shut
            // down.
            public void run() {
                // run main loop
                getScreen(GameMidlet.this).runLoop(g, font, font.getBaselinePosition());
                quit();
            }
        };
        loop.start();
    }

    /**
     * Called when the MIDlet is destroyed.
     * @param unconditional True when the MIDlet cannot reject the destruction.
     */
    public void destroyApp(boolean unconditional) {
        // Destruction always goes through quit(), which also stops the canvas.
        quit();
    }

    /**
     * Closes the canvas and notifies the AMS that the application is destroyed.
     */
    public void quit() {
        // The canvas is stopped before notifyDestroyed() so the loop thread does not keep drawing
        // after the AMS destroys the MIDlet.
        canvas.exit();
        notifyDestroyed();
    }

    /**
     * Shows the application menu.
     */
    public void showMenu() {
        // A true hidden flag marks the canvas as covered by another screen; the show-canvas
        // branches set it back to false.
        canvas.hidden = true;
        ScreenSwitcher.show(menu);
    }

    /**
     * Pauses the canvas when the MIDlet is paused.
     */
    public void pauseApp() {
        super.pauseApp();
        canvas.pause();
    }

    /**
     * Shows the dialog that lets the player enter his name for the highscore.
     */
    public void showHighscoreEntry() {
        Command cmd;

        // A score of 0 never asks for a name, even when the table still has free slots.
        if (canvas.score > 0 && highscores.qualifies(canvas.score)) {
            canvas.hidden = true;

            String[] frmEnterHighscores = texts.get("frmEnterHighscores");
            Form frmEnter = new Form(frmEnterHighscores[0]);
            for (int i = 1; i < frmEnterHighscores.length; i++) {
                if (i == 2) {
                    // The item at index 2 of the string entry becomes the name field, which is
                    // form item 1 because the title string takes index 0; commandAction() reads
                    // that item with get(1).
                    frmEnter.append(new TextField(frmEnterHighscores[i], "", 12, 0));
                } else {
                    frmEnter.append(frmEnterHighscores[i]);
                }
            }
            // Command type BACK but OK label: commandAction() matches on the label, so this
            // reaches the save branch and not the back branch.
            cmd = new Command(texts.get("cmdOK")[0], Command.BACK, 1);
            frmEnter.addCommand(cmd);
            frmEnter.setCommandListener(this);
            ScreenSwitcher.show(frmEnter);
        }
    }

    /**
     * Called when an command is invoked by the user.
     *
     * The menu also reacts to its 'OK' command, so the user can invoke the action for the
     * highlighted menu item by pressing that command.
     *
     * @param c Command The invoked command.
     * @param s Displayable The canvas or screen that is currently shown.
     */
    public void commandAction(Command c, Displayable s) {
        // Commands are told apart by their localized labels, so two commands with the same text in
        // one language share a branch.
        String cmdName = c.getLabel();
        // menu selection: select command or 'OK' on the menu
        if ((c == List.SELECT_COMMAND)
                || (cmdName.equals(texts.get("cmdOK")[0]) && s == menu)) {

            // The cases follow the item order in "frmMenu": 0 scores, 1 options, 2 instructions, 3
            // about, 4 quit.
            switch (menu.getSelectedIndex()) {
                case -1: // nothing is selected -> set canvas as current
                    canvas.hidden = false;
                    ScreenSwitcher.show(canvas);
                    break;

                case 0:
                    String[] frmHighscores = texts.get("frmHighscores");
                    highscoreForm = new Form(frmHighscores[0]);

                    HighScoreEntry[] entries = highscores.entries;
                    for (int i = 0; i < entries.length; i++) {
                        if (entries[i] != null) {
                            highscoreForm.append((i + 1) + ". "
                                    + entries[i].name + " "
                                    + entries[i].score + "\n");
                        }
                    }

                    // fill form with placeholders
                    if (highscoreForm.size() == 0) {
                        // The placeholder strings are shown only when no score entry was added, so
                        // an empty table still shows text.
                        for (int i = 1; i < frmHighscores.length; i++) {
                            highscoreForm.append(frmHighscores[i]);
                        }
                    }

                    highscoreForm.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, 2));
                    highscoreForm.setCommandListener(this);
                    ScreenSwitcher.show(highscoreForm);
                    break;

                case 1: // options screen
                    String[] frmOptions = texts.get("frmOptions");
                    List optionsForm = new List(frmOptions[0], List.MULTIPLE);
                    optionsForm.append(frmOptions[1], null);

                    // One flag per list item; the options list has only the sound item.
                    optionsForm.setSelectedFlags(new boolean[]{canvas.soundOn});

                    optionsForm.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, 2));
                    optionsForm.setCommandListener(this);
                    ScreenSwitcher.show(optionsForm);
                    break;

                case 2: // usage and controls
                    String[] frmInstructions = texts.get("frmInstructions");
                    Form instructions = new Form(frmInstructions[0]);
                    instructions.append(frmInstructions[1]);
                    instructions.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, 2));
                    instructions.setCommandListener(this);
                    ScreenSwitcher.show(instructions);
                    break;

                case 3: // about us
                    // Replaces ${app.locale} in the about texts with the locale chosen in
                    // onStart().
                    String[] frmAbout = texts.getWithParams("frmAbout",
                            new String[]{"app.locale"}, new String[]{locale});
                    Form aboutUs = new Form(frmAbout[0]);
                    for (int i = 1; i < frmAbout.length; i++) {
                        aboutUs.append(frmAbout[i] + "\n");
                    }
                    aboutUs.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, 2));
                    aboutUs.setCommandListener(this);
                    ScreenSwitcher.show(aboutUs);
                    break;

                case 4: // quit
                    quit();
                    break;
            }

            // 'OK' on the highscore entry form saves the entered name
        } else if (cmdName.equals(texts.get("cmdOK")[0])) {
            // Only the highscore form reaches this branch, because OK on the menu is handled
            // above; item 1 is the TextField added in showHighscoreEntry().
            playerName = ((TextField) ((Form) s).get(1)).getString().trim();
            // start thread which saves highscores
            new Thread(this).start();

            // 'Back' returns from the menu to the canvas, from other screens to the menu
        } else if (cmdName.equals(texts.get("cmdBack")[0])) {
            if (s == menu) {
                canvas.hidden = false;
                ScreenSwitcher.show(canvas);
            } else {
                // store options results
                if (s instanceof List) {
                    // The options list is the only List screen with a Back command apart from the
                    // menu, so only it gets here; flag 0 is the sound item.
                    boolean[] flags = new boolean[3];
                    ((List) s).getSelectedFlags(flags);
                    canvas.soundOn = flags[0];
                    settings.setSetting(0, (byte) (canvas.soundOn ? 1 : 0));
                }
                ScreenSwitcher.show(menu);
            }

            // 'Title' returns to the canvas
        } else if (cmdName.equals(texts.get("cmdTitle")[0])) {
            canvas.hidden = false;
            ScreenSwitcher.show(canvas);

        } else if (cmdName.equals(texts.get("cmdExit")[0])) {
            quit();
        }
    }

    /**
     * Saves the entered highscore in its own thread and then shows the highscore list.
     */
    public void run() {
        // Saving runs off the UI callback thread, and this method then calls commandAction()
        // itself to show the updated list.
        highscores.add(playerName, canvas.score);
        // After an add, entry 0 holds the best score, so it is not null here.
        canvas.bestScore = highscores.entries[0].score;
        // select the highscore entry of the menu to show the list
        menu.setSelectedIndex(0, true);
        // Calling the handler with SELECT_COMMAND builds the highscore form as if the user chose
        // menu item 0.
        commandAction(List.SELECT_COMMAND, menu);
    }

    /**
     * Returns the gamescreen.
     * @return GameCanvas The gamescreen.
     */
    public static GameCanvas getScreen(GameMidlet app) {
        return app.canvas;
    }
}
