/*
 * Runs a single-screen arcade platform game on a MIDP canvas. runLoop loads every image, then
 * moves through the title, level intro and play screens by way of the state field until an exit is
 * asked for. playLevel reads each level's tiles and start spots from a map resource. Each frame it
 * polls keys into hold counts, moves the hero and chasers through updateCharacter, steps a
 * patrolling walker, scores pickups and draws straight into the passed Graphics. The flags paused,
 * hidden, menuDone and toTitle are written by system callbacks or command listeners and polled by
 * these loops, and loadImages must fill images before anything is drawn.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import game.GameMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the soft-key canvas; run() is the Runnable body, and in this class it is started only by
 * playLevel to begin the theme tune on a helper thread.
 */
public class GameCanvas extends SoftkeyCanvas implements Runnable {
  /**
   * Return values of showTitle, showLevelStart and playLevel, which runLoop switches on; exit()
   * also sets STATE_EXIT to stop showTitle's polling loop and runLoop.
   */
  public static final int STATE_TITLE = 0;
  public static final int STATE_LEVEL_START = 1;
  public static final int STATE_PLAY = 2;
  public static final int STATE_EXIT = 3;

  public boolean enabled;
  public boolean backRequested;
  /**
   * Score of the current game; playLevel resets it to zero and it carries over from map to map
   * within one game.
   */
  public int score;

  /**
   * Dark blue fill behind the board, the score strip and the border bands, built once in the
   * constructor.
   */
  private int bgColor;

  /**
   * Alternative frame sequences for the two animated tile kinds. drawAnimatedTile and drawBoard
   * pick one set per tile by level % 3 and index it with curAnim modulo the set's length, so
   * two-frame and three-frame sets cycle independently.
   */
  private int[] animSet = { 45, 87 };
  private int[] animSet2 = { 46, 88 };
  private int[] animSet3 = { 99, 100, 101 };
  /**
   * Animation step for the animated tiles; zeroed when a map loads and raised every 20 ticks of
   * animTicks in playLevel.
   */
  private int curAnim = 0;
  /**
   * Each row is {sprite id, source x, source y, width, height} inside images[0]. Ids 0 to 15 hold
   * the hero's poses, chosen as pose + 4 × walk step, plus the landing-dust frame 14; rows with
   * zero size clip to an empty area, so those ids draw nothing.
   */
  public int[][] tileFrames = {
      { 0, 0, 0, 17, 17 }, 
      { 1, 18, 0, 17, 17 }, 
      { 2, 36, 0, 17, 17 }, 
      { 3, 54, 0, 17, 17 }, 
      { 4, 72, 0, 17, 17 }, 
      { 5, 0, 18, 17, 17 }, 
      { 6, 18, 18, 17, 17 }, 
      { 7, 36, 18, 17, 17 }, 
      { 8, 54, 18, 17, 17 }, 
      { 9, 72, 18, 17, 17 }, 
      { 10, 0, 36, 17, 17 }, 
      { 11, 18, 36, 17, 17 }, 
      { 12, 0, 0, 0, 0 }, 
      { 13, 0, 0, 0, 0 }, 
      { 14, 54, 36, 17, 17 }, 
      { 15, 36, 36, 17, 17 } };

  /**
   * Same layout for the sheet in images[1]; chasers are drawn from these ids as 16 + pose + 4 ×
   * walk step.
   */
  public int[][] pieceFrames = { 
      { 16, 0, 0, 17, 17 }, 
      { 17, 18, 0, 17, 17 }, 
      { 18, 36, 0, 17, 17 }, 
      { 19, 54, 0, 17, 17 }, 
      { 20, 72, 0, 17, 17 }, 
      { 21, 0, 18, 17, 17 }, 
      { 22, 18, 18, 17, 17 }, 
      { 23, 36, 18, 17, 17 }, 
      { 24, 54, 18, 17, 17 }, 
      { 25, 72, 18, 17, 17 }, 
      { 26, 0, 36, 17, 17 }, 
      { 27, 18, 36, 17, 17 }, 
      { 28, 36, 36, 17, 17 }, 
      { 29, 54, 36, 17, 17 }, 
      { 30, 72, 36, 17, 17 }, 
      { 31, 0, 0, 0, 0 } };

  /**
   * Same layout for the sheet in images[2]; ids 73 to 82 are the digits 0 to 9, so drawNumber and
   * drawProgressDigits draw digit d as sprite 73 + d.
   */
  public int[][] numberFrames = {
      { 73, 0, 0, 12, 18 }, 
      { 74, 13, 0, 12, 18 }, 
      { 75, 26, 0, 12, 18 }, 
      { 76, 39, 0, 12, 18 }, 
      { 77, 52, 0, 12, 18 }, 
      { 78, 0 , 19, 12, 18 }, 
      { 79, 13, 19, 12, 18 }, 
      { 80, 26, 19, 12, 18 }, 
      { 81, 39, 19, 12, 18 }, 
      { 82, 52, 19, 12, 18 }, 
      { 83, 0, 0, 0, 0},
      { 84, 0, 0, 0, 0},
      { 85, 0, 0, 0, 0}};

  /**
   * Highest level reached; read when a game starts and written after each cleared level.
   */
  public HighestLevelStore progress = new HighestLevelStore();
  private Sound themeSound = null; 
  private Sound startSound = null;
  private Sound selectSound = null;
  private Sound loseSound = null;
  private Sound clearSound = null;
  public GameMidlet game;
  public boolean ready = false;
  /**
   * Filled by loadImages; besides the three sheets, drawSprite turns sprite ids 32 to 56 into slot
   * id − 29 and ids from 86 upward into slot id − 58.
   */
  public Image[] images;
  /**
   * When set, game over puts keyState back to -1.
   */
  public boolean restartFlag;
  /**
   * When nonzero, playLevel counts a loop down from this value each frame instead of sleeping 50
   * ms; runLoop sets it to zero.
   */
  public int delay;
  /**
   * Level index 0 to 23; levels 12 and up reuse the maps of 0 to 11 and add a second chaser.
   */
  public int level;
  /**
   * Bit n is set once level n is cleared; the top bit is cleared when a new best score is reached.
   */
  public int clearedMask;
  public int bestScore;
  /**
   * playLevel waits while this equals 1 before a map starts; game over sets it to -1 when
   * restartFlag is set.
   */
  public int keyState = -1;
  /**
   * Set by runLoop; paintSoftKeys measures the right label with it, so it must be set before a
   * right command is painted.
   */
  public Font font = null;
  /**
   * True between hideNotify and showNotify; paint and onCommand do nothing while it is set, and
   * showTitle stops polling keys.
   */
  public volatile boolean hidden = false;
  /**
   * Current screen; runLoop switches on it, and exit() may set STATE_EXIT from another thread,
   * which showTitle's loop checks.
   */
  public int state = STATE_TITLE;
  public boolean started = false;
  private Image startIcon = null;
  private Image pauseIcon = null;
  private Image stopIcon = null;
  private Image menuIcon = null;
  /**
   * Set when Title is picked on an intro or result screen; playLevel then ends the game without
   * playing, returns to the title and clears the flag.
   */
  public boolean toTitle = false;
  /**
   * Held true while the theme or a jingle owns the sound; playLevel starts a new theme thread only
   * when it is false, a life remains and no title return is pending.
   */
  public boolean themePlaying = false;
  /**
   * Makes the clear jingle play only once per clear; reset when the theme restarts.
   */
  public boolean levelDone = false;
  /**
   * Set by the command listeners of showStageIntro and showResult; both screens wait on it.
   */
  public boolean menuDone = false;
  /**
   * Set when a key other than groups 4 and 5 is pressed during an intro or result animation; if
   * none was, the soft-key bar is shown for 8 s afterwards.
   */
  public boolean anyKeyPressed = false;

  /**
   * Asks playLevel for a full redraw of background, tiles and lives on the next frame; otherwise
   * only the cells around moving figures are redrawn.
   */
  public boolean repaintNeeded;
  /**
   * Key groups: keyHeld[i] counts the frames in which the pressed-key bitmask shares a bit with
   * keyMasks[i]. The game reads group 0 as up, 1 as down, 2 as left, 3 as right, 4 as pause in
   * play and start on the title, 5 as the title's menu and 6 as jump.
   */
  public int[] keyMasks = { 131076, 524544, 65552, 262208, 2097152, 4194304, 1048609 };
  /**
   * One hold counter per key group, from 0 to 2; updateKeyHolds returns this same array on every
   * call.
   */
  public int[] keyHeld;

  /**
   * Finds the row whose first entry is idx by a linear scan; an unknown id gets a fresh row of
   * zeros, whose zero width and height give an empty clip.
   */
  public int[] findTileRegion(int idx) {
    for (int i = 0; i < tileFrames.length; i++) {
      if (tileFrames[i][0] == idx)
        return tileFrames[i];
    }
    return new int[5];
  }
  /**
   * Same search over pieceFrames.
   */
  public int[] findPieceRegion(int idx) {
    for (int i = 0; i < pieceFrames.length; i++) {
      if (pieceFrames[i][0] == idx)
        return pieceFrames[i];
    }
    return new int[5];
  }

  /**
   * Same search over numberFrames; ids 83 to 85 have zero size and draw nothing.
   */
  public int[] findGlyphRegion(int idx) {
    for (int i = 0; i < numberFrames.length; i++) {
      if (numberFrames[i][0] == idx)
        return numberFrames[i];
    }
    return new int[5];
  }

  /**
   * Draws sprite spr by id range: 0–15 clipped from images[0], 16–31 from images[1], 57–85 from
   * images[2], 32–56 as whole images[spr − 29] and 86 upward as whole images[spr − 58]. For a
   * sheet, the clip is set to the frame and the sheet is drawn shifted back by the frame's source
   * offset, then the clip is reset. Example: sprite 7 at (10, 20) moves to (13, 30), clips 13, 30,
   * 17, 17 and draws the sheet at (−23, 12).
   */
  public void drawSprite(Graphics g, int spr, int x, int y, int grav) {
    // Sprite 56 and sprites 89 to 98 are full-screen title, intro and result art, so they skip the
    // 3 px by 10 px board offset that every other sprite gets.
    if (spr == 56 || (spr >= 89 && spr <= 98)) {
      // these sprites are drawn without the board offset
    } else {
      x += 3;
      y += 10;
    }
    if (spr <= 15) {
      int[] fr = findTileRegion(spr);
      if (images[0] != null) {
        g.setClip(x, y, fr[3], fr[4]);
        g.drawImage(images[0], x - fr[1], y - fr[2], grav);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
      }
    } else if (spr <= 31) {
      int[] fr = findPieceRegion(spr);
      if (images[1] != null) {
        g.setClip(x, y, fr[3], fr[4]);
        g.drawImage(images[1], x - fr[1], y - fr[2], grav);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
      }
    } else if (spr <= 56) {
      g.drawImage(images[spr - 29], x, y, grav);
    } else if (spr <= 85) {
      int[] fr = findGlyphRegion(spr);
      if (images[2] != null) {
        g.setClip(x, y, fr[3], fr[4]);
        g.drawImage(images[2], x - fr[1], y - fr[2], grav);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
      }
    } else {
      g.drawImage(images[spr - 58], x, y, grav);
    }
  }

  /**
   * Loads the five tone sounds inside one try block, so the first failure leaves that sound and
   * every later one null; playSound and stopSound swallow the exception a null sound raises.
   */
  public GameCanvas(GameMidlet game) {
    bgColor = ColorUtil.rgb(0,  0, 0x66);
    this.game = game;
    // One hold counter per key group.
    keyHeld = new int[keyMasks.length];
    try {
    startSound = new Sound(readResource("/sound/start.ott"),
          Sound.FORMAT_TONE);
    selectSound = new Sound(readResource("/sound/select.ott"),
        Sound.FORMAT_TONE);
    clearSound = new Sound(readResource("/sound/clear.ott"),
        Sound.FORMAT_TONE);
    loseSound = new Sound(readResource("/sound/lose.ott"),
        Sound.FORMAT_TONE);
    themeSound = new Sound(readResource("/sound/theme.ott"),
        Sound.FORMAT_TONE);
    }catch(Exception ex){}
  }
  public boolean soundOn = true;
  public boolean musicEnabled = true;
  
  /**
   * Plays the sound once when sound is on; any failure, including a null sound, is ignored.
   */
  public void playSound(Sound sound) {
    if (!soundOn) return;
    try {
      sound.play(1);
    }catch (Exception ex) {
    }
  }
  /**
   * Stops the sound when sound is on, ignoring any failure.
   */
  public void stopSound(Sound sound) {
    if (!soundOn) return;
    try {
      sound.stop();
    }catch (Exception ex) {
    }
  }
  /**
   * Copies a resource into a byte array in 1 KB chunks; a missing resource or a read error ends
   * the copy and returns what was read so far, possibly an empty array.
   */
  private byte[] readResource(String resource) {
    InputStream stream = this.getClass().getResourceAsStream(resource);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      byte[] temp = new byte[1024];
      int len = -1;
      while ((len = stream.read(temp)) != -1)
        baos.write(temp, 0, len);
      stream.close();
    } catch(Exception ex) {
    }
    return baos.toByteArray();
  }
  
  /**
   * Retries image loading until a pass completes without any Throwable, then plays the start sound
   * and drives the screen state machine; it returns 0 only when state becomes STATE_EXIT. The
   * stage argument is passed on to showLevelStart and playLevel.
   */
  public int runLoop(Graphics g, Font f, int stage) {
    this.font = f;
    while (true) {
      try {
        repaintNeeded = true;
        delay = 0;
        // A fresh 70-slot array on each attempt, so a failed attempt leaves nothing in the new
        // array.
        images = new Image[110-40];
        loadImages(g);
      } catch (Throwable e) {
        // loading failed, try again
        continue;
      }
      this.state = STATE_TITLE;
      playSound(this.startSound);
      while (true) {
        switch (this.state) {
        case STATE_TITLE:
          if (!started) {
            started = true;
          }
          this.state = showTitle(g, false);
          break;
        case STATE_LEVEL_START:
          this.themePlaying = false;
          // Resumes from the stored highest level; 24 or more, stored after the last level, starts
          // again at level 0, and -1 is turned into level 0 by showLevelStart.
          int stageNum = progress.highestLevel;
          if (stageNum >= 24) {
            stageNum = 0;
          }
          this.level = stageNum;
          this.state = showLevelStart(g, stage);
          break;
        case STATE_PLAY:
          // Clears a pause left over, for example by hideNotify on the title, before playLevel
          // first reads paused.
          paused = false;
          this.state = playLevel(g, stage);
          // playLevel can return while the theme is still playing, so it is stopped before the
          // next screen.
          stopSound(themeSound);
          break;
        case STATE_EXIT:
          return 0;
        }
      }
    }
  }

  /**
   * Called when the canvas leaves the screen: paused makes playLevel wait for Continue or Title,
   * and resetKeys is called for the held keys.
   */
  public void hideNotify() {
    System.out.println("hideNotify called");
    hidden = true;
    paused = true;
    resetKeys();
  }

  public void showNotify() {
    hidden = false;
  }

  public void pause() {
    paused = true;
  }

  /**
   * Skips painting while the canvas is hidden.
   */
  public void paint(Graphics g) {
    if (hidden) {
      return;
    }
    super.paint(g);
  }
  /**
   * Volatile because hideNotify, pause() and onCommand set it from other threads while playLevel's
   * loops poll it.
   */
  private volatile boolean paused;
  public void exit() {
    this.state = STATE_EXIT;
  }

  /**
   * Shows the splash and a progress bar while loading images 0 to 110 into consecutive slots, then
   * loads the four soft-key icons. A missing or unreadable numbered image is skipped and takes no
   * slot; an IOException from the splash or an icon leaves the method, and runLoop then retries.
   */
  private void loadImages(Graphics g) throws IOException {
    // drawSprite maps sprite 56 to images[27], so the splash goes there first and can be drawn
    // before the loop packs the numbered files from slot 0.
    images[27] = Image.createImage("/images/img56.png");
    int currentProgress = 0;
    int labelHeight = g.getFont().getHeight();
    int progressTotal = 55;
    int progressStep = 1;
    // Bar frame width: 55 px of fill plus 3 px of border, 58 in all.
    int progressMax = progressStep * progressTotal + 1 + 2;
    int progressHeight = 8;
    int progressTop = (this.getHeight() - labelHeight - 2 - progressHeight)
        / 2 + 20;
    g.setColor(0, 0, 0);
    g.fillRect(0, -10, this.getWidth(), this.getHeight() + 10);
    drawSprite(g, 56, this.getWidth() / 2, 0,
        Graphics.TOP | Graphics.HCENTER);
    repaint();
    serviceRepaints();
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    int u = 0;
    // 111 files are tried; the bar advances on even i, 56 times, and its width is capped at 55 px
    // so the last step stays inside the frame.
    for (int i = 0; i <= 110; i++) {
      try {
        // u advances only on success, so each found image takes the next slot, and the slot
        // numbers drawSprite relies on depend on which files exist.
        images[u] = Image.createImage("/images/img" + i + ".png");
        u++;
      } catch (Exception ex) {
      }

      if (i % 2 == 0) {
        ++currentProgress;
        int currentProgressWidth = progressStep * currentProgress;
        if (currentProgressWidth > progressTotal) {
          currentProgressWidth = progressTotal;
        }

        // progress bar
        drawButton(g, 100, 100 + 75, progressMax, progressHeight,
            currentProgressWidth);

        repaint();
        serviceRepaints();
        sleepMs(1);
      }
    }
    startIcon = Image.createImage("/images/start.png");
    pauseIcon = Image.createImage("/images/pause.png");
    stopIcon = Image.createImage("/images/stop.png");
    menuIcon = Image.createImage("/images/menu.png");
    System.gc();
  }

  /**
   * Draws a light frame w × h with cut corners at (x, y), a dark inner track and a reddish fill p
   * px wide with two lighter stripes. With h = 8 the stripe height hh is 3 and the top highlight
   * xx is 1.
   */
  private void drawButton(Graphics g, int x, int y, int w, int h, int p) {
    int hh = (h - 2) / 2;
    int xx = (hh / 3);
    // draw main button shape
    g.setColor(rgb(200, 200, 200));
    g.fillRect(x + 1, y, w - 2, h);
    g.fillRect(x, y + 1, w, h - 2);
    // bright stripe
    g.setColor(rgb(255, 255, 255));
    g.fillRect(x, y + (h - hh) / 2 + 1, w - 2, hh - 2);
    // grey background
    g.setColor(rgb(60, 60, 60));
    g.fillRect(x + 2, y + 1, w - 4, h - 2);
    // progress bar
    g.setColor(rgb(255, 128, 128));
    g.fillRect(x + 2, y + 1, p, h - 2);
    // highlight
    g.setColor(rgb(255, 152, 152));
    g.fillRect(x + 2, y + (h - hh) / 2 + 1, p, hh);
    // main highlight
    g.setColor(rgb(255, 182, 182));
    g.fillRect(x + 2, y + (h - xx) / 2 + 1, p, xx);
  }

  /**
   * Draws the left label at x 20 with an icon at x 5: the pause icon when the label is the pause
   * text, otherwise the start icon. The right label is right-aligned, and its icon sits left of it
   * at an offset of the label's width: the menu icon for the menu text, the stop icon for the
   * title text, and no icon for any other label.
   */
  public void paintSoftKeys(Graphics g, int y) {
      g.setColor(textColor);
      if (leftCommand != null) {
        g.drawString(leftCommand.getLabel(), 20, y + 5, Graphics.LEFT | Graphics.TOP);
        String label = leftCommand.getLabel();
        if (label.equals(GameMidlet.texts.get("cmdPause")[0])) {
          g.drawImage(pauseIcon, 5, y + 6, Graphics.LEFT | Graphics.TOP);
        } else {
          g.drawImage(startIcon, 5, y + 6, Graphics.LEFT | Graphics.TOP);
        }
      }
      if (rightCommand != null) {
        g.drawString(rightCommand.getLabel(), getWidth() - 5, y + 5, Graphics.RIGHT | Graphics.TOP);
        String label = rightCommand.getLabel();
        if (label.equals(GameMidlet.texts.get("cmdMenu")[0])) {
          g.drawImage(menuIcon, getWidth() - 22 - font.stringWidth(label), y + 6, Graphics.LEFT | Graphics.TOP);
        } else {
          if (label.equals(GameMidlet.texts.get("cmdTitle")[0])) {
            g.drawImage(stopIcon, getWidth() - 20 - font.stringWidth(label), y + 6, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
  }

  /**
   * Hands over to the high score entry on the running midlet; any failure there is ignored, so the
   * caller still returns to the title.
   */
  public void finishGame() {
    try {
      ((GameMidlet) BaseMidlet.getInstance()).showHighscoreEntry();
    } catch (Throwable ex) {
    }
  }

  /**
   * Sleeps for the given milliseconds, ignoring interruption.
   */
  public void sleepMs(int time) {
    try {
      Thread.sleep(time);
    } catch (Throwable ex) {
    }
  }

  /**
   * Used only while a game is paused: 21 resumes, 22 resumes and asks playLevel to leave to the
   * title. A pause left by hideNotify on the title does not take the title's soft keys.
   */
  public void onCommand(int type, int keys) {
    if (hidden) {
      return;
    }
    if (paused && type == 0 && state == STATE_PLAY) {
      consumePressedKeys();
      if (keys == 21) {
        paused = false;
      } else if (keys == 22) {
        // backRequested is set before paused is cleared, because playLevel stops waiting as soon
        // as paused turns false and then reads backRequested.
        backRequested = true;
        paused = false;
      }
    }
  }
  /**
   * Gives the map slot in data.map for a level. Slots are 96 bytes apart, so level 3 maps to slot
   * 6 and its data starts at byte 576; unknown values fall back to slot 0.
   */
  private int mapLevelToStage(int level2) {
    // levels 12..23 reuse the maps of levels 0..11
    if (level2 >= 12) {
      level2 -= 12;
    }
    switch (level2) {
    case 0: return 4;
    case 1: return 3;
    case 2: return 0;
    case 3: return 6;
    case 4: return 8;
    case 5: return 9;
    case 6: return 10;
    case 7: return 11;
    case 8: return 14;
    case 9: return 15;
    case 10: return 17;
    case 11: return 18;
    default: return 0;
    }
  }

  /**
   * Helper-thread body: waits one second, then plays the theme once; playLevel starts a new thread
   * for each start or restart of the theme.
   */
  public void run() {
      try {Thread.sleep(1000);}catch(Exception ex){}
      playSound(themeSound);
    }
  
  /**
   * Plays one game from the current level until game over, the last level, Title chosen in pause,
   * or a pending toTitle; each of these returns STATE_TITLE. The outer loop reloads a map after
   * every lost life or cleared level, and the inner loop runs one frame per pass. score and life
   * are declared outside both loops, so they carry from map to map.
   */
  public int playLevel(Graphics g, int stageNum) {
    score = 0;
    // The counter is decremented after each loss and the game ends when it drops below zero, so
    // the fourth loss ends the game.
    int life = 3;

    // The theme starts on a helper thread after one second, unless the game is about to return to
    // the title.
    if (!toTitle) {
      new Thread(this).start();
      themePlaying = true;
    }

    while (true) {
      // walker holds x, y, the movement mode (0 left, 1 right, 2 up-left, 3 up-right, 4 down-left,
      // 5 down-right), an animation counter, and the previous x and y.
      int[] walker = new int[6];
      curAnim = 0;
      System.gc();

      // Row 0 is the hero, rows 1 and 2 are chasers. Entries: 0 x, 1 y, 2 horizontal drift, 3
      // vertical speed (negative is up), 4 pose (0 down, 1 up, 2 right, 3 left, 15 stunned), 5
      // walk step, 6 frames fallen, 7 spring phase, 8 chaser heading, 9 death or respawn count, 10
      // and 11 start x and y, 12 dust frames left.
      int[][] actors = new int[3][13];
      int doorY = 0;
      int doorX = 0;
      int frameCount = 0;
      int chaserCount = 0;
      int animTicks = 0;
      int pieceValue = 0;
      int piecesLeft = 0;
      int lastPieceKind = 0;
      // Only the clear tally lowers timeLeft, so a clear turns 9000 into 4500 points over nine
      // frames.
      int timeLeft = 9000;
      // Rows 0 to 8 come from the file and row 9 is a solid floor; rows 10 and 11 stay zero, so
      // probes that reach just past the floor read empty cells.
      int[][] map = new int[12][10];
      // Any read error is swallowed, and the level then plays with whatever part of the map and
      // start spots was read.
      try {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/maps/data.map"));
        // Each map takes 96 bytes: 90 tile bytes in rows of 10, then a cell x and y for each of
        // the three actors.
        dis.skip(mapLevelToStage(this.level) * 96);
        for (int y = 0; y < 9; y++) {
          for (int x = 0; x < 10; x++) {
            // The low 6 bits keep the tile id, drawn as sprite 32 + id. Bit 0x1000 alone marks a
            // climbable cell, 0x3000 a solid one and 0x4000 a collectable piece; tile 19 marks the
            // door's left cell.
            map[y][x] = dis.readByte() & 0xff;
            if (map[y][x] == 19) {
              doorX = x;
              doorY = y;
            }
            if (map[y][x] == 14 || map[y][x] == 13) {
              // collectable pieces
              map[y][x] |= 0x4000;
              piecesLeft++;
            } else {
              if (map[y][x] == 15) {
                map[y][x] |= 0x1000;
              } else {
                if (map[y][x] == 16 || map[y][x] == 17 || map[y][x] == 18) {
                  map[y][x] |= 0x3000;
                }
              }
            }
            map[9][x] = 22;
            map[9][x] |= 0x3000;
          }
        }
        for (int x = 0; x < 3; x++) {
          // Start spots are stored in cells and scaled to pixels by 17; entries 10 and 11 keep
          // them for chaser respawns.
          actors[x][0] = actors[x][10] = dis.readByte() * 17;
          actors[x][1] = actors[x][11] = dis.readByte() * 17;
        }
        dis.close();
        // The walker starts on the bottom line (y 136 = 8 × 17) heading right, at the first
        // non-solid cell of row 8, or at x 0 if every cell there is solid.
        walker[0] = 0;
        walker[1] = 136;
        walker[2] = 1;
        walker[3] = 0;
        walker[4] = 0;
        walker[5] = 0;
        for (int x = 0; x < 10; x++) {
          if ((map[8][x] & 0x3000) == 0) {
            walker[0] = x * 17;
            break;
          }
        }
        // Levels 6 and 18 start the walker at cell 5 (x 85) on row 7 (y 119); levels 8 and 20 only
        // move it to x 85.
        if ((level % 12) == 6) {
          walker[0] = 85;
          walker[1] = 119;
        } else if ((level % 12) == 8) {
          walker[0] = 85;
        }
        System.out.println("d08 = " + this.level);
        // Chasers with an index above chaserCount are never updated or drawn, so the first 12
        // levels have one chaser.
        if (level >= 12) {
          chaserCount = 2;
        } else {
          chaserCount = 1;
        }
      } catch (Exception ex) {
      }
      System.gc();
      boolean heroDead = false;
      int clear = 0;
      int deathFrames = 0;
      // -1 closed, 1 opened when the last piece is taken, 2 while the clear tally runs; the door
      // is drawn from it after the board each frame.
      int doorState = -1;
      repaintNeeded = true;
      // busy-wait while the key state is 1
      while (keyState == 1) {
      }
      // main game loop
      while (true) {
        if (paused) { // stall while in pause mode
          setSoftKeyLabel(0, GameMidlet.texts.get("cmdContinue")[0]);
          setSoftKeyLabel(1, GameMidlet.texts.get("cmdTitle")[0]);
          hideBarNow();
          repaint();
          serviceRepaints();
          sleepMs(100);
          // Forces a full board redraw on the first frame after the pause ends.
          repaintNeeded = true;
          continue;
        }
        
        // control game speed
        if (delay != 0) {
          // A nonzero delay replaces the 50 ms sleep with a counting loop, so frame speed then
          // depends on the processor.
          for (int i = delay; i > 0; i--) {
          }
        } else {
          sleepMs(50);
        }
        // get key
        int keys[] = pollInput();
        // pause requested
        if (keys[4] >= 1) {
          // keys[4] pauses: the soft keys switch to Continue and Title, the theme stops and this
          // thread loops until onCommand clears paused; backRequested then means Title was chosen.
          setSoftKeyLabel(0, GameMidlet.texts.get("cmdContinue")[0]);
          setSoftKeyLabel(1, GameMidlet.texts.get("cmdTitle")[0]);
          hideBarNow();
          repaint();
          serviceRepaints();
          try { Thread.sleep(10); } catch (InterruptedException ex) {}
          paused = true;
          stopSound(themeSound);
          while (paused) {
            // wait for response;
          }
          playSound(themeSound);
          if (backRequested) {
            this.finishGame();
            backRequested = false;
            return STATE_TITLE;
          }
          repaintNeeded = true;
        }
        // Play goes on while toTitle is clear (and, if paused was set again meanwhile, keys[5] is
        // not held); otherwise the code after this block ends the game and returns to the title.
        if (keys[5] < 1 && !toTitle || !paused && !toTitle) {
          // Inside LEVEL, a normal frame ends with continue; break LEVEL ends a cleared map, and
          // falling out of the block counts as a lost life.
          LEVEL: {
            // actors[0][9] of 4 or more means the hero is in the respawn phase, so game logic is
            // skipped and the hero counts as dead.
            if (actors[0][9] < 4) {
              // check whether the hero reached the exit
              if (!heroDead && (clear != 0 || piecesLeft == 0
                  && actors[0][1] + 8 >= (doorY + 0) * 17 && actors[0][1] + 3 <= (doorY + 1) * 17
                  && actors[0][0] + 8 >= (doorX + 0) * 17 && actors[0][0] + 3 <= (doorX + 2) * 17)) {
                // The exit test above needs every piece taken and the hero's box overlapping the
                // two door cells; once clear is set it passes on every frame until the tally ends.
                if (!levelDone) {
                  levelDone = true;
                  themePlaying = true;
                  playSound(clearSound);
                }
                this.setSoftKeyLabel(0, null);
                this.setSoftKeyLabel(1, null);
                clear = 1;
                if (doorState != 2) {
                  repaintNeeded = true;
                  doorState = 2;
                }
                // count the remaining time into the score
                int bonus = 0;
                if (timeLeft >= 1000) {
                  bonus = 500;
                  timeLeft -= 1000;
                } else if (timeLeft >= 100) {
                  bonus = 50;
                  timeLeft -= 100;
                } else if (timeLeft >= 10) {
                  bonus = 5;
                  timeLeft -= 10;
                } else if (timeLeft >= 1) {
                  bonus = 1;
                  timeLeft--;
                }
                score += bonus;
                // A zero bonus means timeLeft is used up: the finished screen is held for 4 s and
                // LEVEL is left with heroDead false, which advances the level.
                if (bonus == 0) {
                  sleepMs(4000);
                  this.themePlaying = false;
                  break LEVEL;
                }
              } else if (!heroDead) {
                // Touching the walker is fatal: the hero is hit when its x is from 4 px left of
                // the walker's x to 20 px right of it and its y is within −3 to 4 px of the
                // walker's y.
                int dx = actors[0][0] - walker[0];
                int dy = actors[0][1] - walker[1];
                if (dx >= -4 && dx <= 20 && dy >= -3 && dy <= 4) {
                  heroDead = true;
                }
                // A chaser in play (count 9 at zero) kills within 4 px sideways and −3 to 4 px
                // vertically. Within one cell it gives near-miss points (13 − |ex| + 13 − |ey|) /
                // 2 on every frame: gaps of 10 and 5 add 5, and gaps over 13 lower the sum, so 17
                // and 17 give −4.
                for (int i = 1; i <= chaserCount; i++) {
                  if (actors[i][9] == 0) {
                    int ex = actors[0][0] - actors[i][0];
                    int ey = actors[0][1] - actors[i][1];
                    if (ex >= -4 && ex <= 4 && ey >= -3 && ey <= 4) {
                      stopSound(themeSound);
                      heroDead = true;
                    }
                    if (ex >= -17 && ex <= 17 && ey >= -17 && ey <= 17) {
                      if (ex < 0) {
                        ex = -ex;
                      }
                      if (ey < 0) {
                        ey = -ey;
                      }
                      score += (13 - ex + (13 - ey)) / 2;
                    }
                  }
                }
                // Pickups test four points, at offsets 3 and 9 inside the hero's box, with the
                // column wrapped by % 10. Taking the same kind as the previous piece doubles its
                // value (300, 600, 1200, …), and any other kind resets it to 300.
                if (actors[0][1] >= -3) {
                  for (int oy = 3; oy <= 9; oy += 6) {
                    for (int ox = 3; ox <= 9; ox += 6) {
                      int cy = (actors[0][1] + oy) / 17;
                      int cx = (actors[0][0] + ox) / 17 % 10;
                      if ((map[cy][cx] & 0x4000) != 0) {
                        playSelect(300);
                        if (lastPieceKind == (map[cy][cx] & 0x3f)) {
                          pieceValue *= 2;
                        } else {
                          pieceValue = 300;
                        }
                        score += pieceValue;
                        lastPieceKind = map[cy][cx] & 0x3f;
                        map[cy][cx] = 0;
                        // Taking the last piece opens the door and redraws its two cells at once.
                        if (--piecesLeft == 0) {
                          doorState = 1;
                          drawSprite(g, 32 + (map[doorY][doorX] & 0x3f), (doorX + 0) * 17, doorY * 17, Graphics.TOP | Graphics.LEFT);
                          drawSprite(g, 32 + (map[doorY][doorX + 1] & 0x3f), (doorX + 1) * 17, doorY * 17, Graphics.TOP | Graphics.LEFT);
                        }
                      }
                    }
                  }
                }
                // animTicks rises twice per frame, so the board is redrawn at the first
                // increment to 10 and the animation advances every 10 frames.
                if (++animTicks == 10) {
                  drawBoard(g, map);
                }
                if (++animTicks >= 20) {
                  curAnim++;
                  drawBoard(g, map);
                  animTicks = 0;
                }
                // The hero moves every frame; the chasers below move only on odd frames, at half
                // its rate.
                updateCharacter(g, actors[0], map, keys, true);
                frameCount++;
                if ((frameCount & 1) != 0) {
                  // Chasers are handled from the last to the first. Each gets a fresh key array
                  // that updateCharacter reads like player input; a held key is written as 2, so
                  // each step is 3 px.
                  for (int i = chaserCount; i >= 1; i--) {
                    int[] key = new int[keyMasks.length];
                    int mx = actors[i][0];
                    int my = actors[i][1];
                    if (actors[i][9] == 0) {
                      // A chaser steers only with footing below. It reverses at the board edges,
                      // below x 0 or past 153. It jumps when the cell below and ahead has no
                      // footing, the cell ahead and above is not solid and no climbable cell is
                      // beside it. It turns back at a solid wall half a step ahead while neither
                      // rising nor falling.
                      if ((probeCell(map, mx, my, 0, 1) & 0x10001000) != 0) {
                        if (actors[i][8] != 0) {
                          if (mx + actors[i][8] < 0 && actors[i][8] < 0) {
                            actors[i][8] = -actors[i][8];
                          }
                          if (mx + actors[i][8] > 153 && actors[i][8] > 0) {
                            actors[i][8] = -actors[i][8];
                          }
                          if ((probeCell(map, mx, my, actors[i][8] * 2, 4) & 0x1000) == 0
                              && (probeCell(map, mx, my, actors[i][8] * 3, -6) & 0x2000) == 0
                              && (probeCell(map, mx, my, -1, 0) & 0x10001000) == 0
                              && (probeCell(map, mx, my, 1, 0) & 0x10001000) == 0) {
                            key[6] = 1;
                          }
                          if ((probeCell(map, mx, my, actors[i][8] / 2, 0) & 0x20002000) != 0 && actors[i][3] >= 0 && actors[i][6] == 0) {
                            actors[i][8] = -actors[i][8];
                          }
                        }
                        // With no heading, or when it is in the same 3 px band of y as the hero,
                        // the chaser heads toward the hero's side.
                        if (actors[i][8] == 0 || actors[0][1] / 3 == my / 3) {
                          if (actors[0][0] < mx) {
                            actors[i][8] = -2;
                          } else {
                            actors[i][8] = 2;
                          }
                        }
                      }
                      // Near a column boundary (x % 17 within ±2) a chaser may change level. If
                      // the hero is higher, it climbs when a climbable cell is beside it, and
                      // otherwise jumps when a climbable cell lies just above. If the hero is
                      // lower, it climbs down when nothing solid is below.
                      if (mx % 17 >= -2 && mx % 17 <= 2) {
                        if (actors[0][1] / 3 < my / 3) {
                          if ((probeCell(map, mx + 1, my, -1, 0) & 0x10001000) == 0 && (probeCell(map, mx - 1, my, 1, 0) & 0x10001000) == 0) {
                            int above = probeCell(map, mx, my, 0, -5);
                            if ((above & 0x30000000) == 0x10000000 || (above & 0x3000) == 0x1000) {
                              key[6] = 1;
                              actors[i][8] = 0;
                            }
                          } else {
                            actors[i][8] = 0;
                            key[0] = 2;
                          }
                        }
                        if (actors[0][1] / 3 > my / 3) {
                          int below = probeCell(map, mx, my, 0, 1);
                          if ((below & 0x20000000) != 0x20000000 && (below & 0x2000) != 0x2000) {
                            key[1] = 2;
                            actors[i][8] = 0;
                          }
                        }
                      }
                      // A chaser still counting a fall (entry 6 above 0) with no heading picks one
                      // toward the hero and drops any climb keys.
                      if (actors[i][8] == 0 && actors[i][6] > 0) {
                        if (actors[0][0] < mx) {
                          actors[i][8] = -2;
                        } else {
                          actors[i][8] = 2;
                        }
                        key[1] = 0;
                        key[0] = 0;
                      }
                      if (actors[i][8] < 0) {
                        key[2] = 2;
                      }
                      if (actors[i][8] > 0) {
                        key[3] = 2;
                      }
                      updateCharacter(g, actors[i], map, key, false);
                    } else {
                      // A chaser in its death or respawn count still goes through updateCharacter;
                      // from count 4 it is put back on its start spot with no heading.
                      updateCharacter(g, actors[i], map, key, false);
                      if (actors[i][9] >= 4) {
                        actors[i][8] = 0;
                        actors[i][0] = actors[i][10];
                        actors[i][1] = actors[i][11];
                      }
                    }
                  }
                  // Redraws the block of cells around the walker, columns hx − 1 to hx + 2 and
                  // rows hy − 1 to hy + 1, to erase its last frame; cells off the map throw, and
                  // the empty catches skip them.
                  int hx = (walker[0] + 0) / 17 % 10;
                  int hy = (walker[1] + 0) / 17 % 10;
                  try {
                    drawAnimatedTile(g, 32 + (map[hy][hx] & 0x3f), hx * 17, hy * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy + 1][hx] & 0x3f), hx * 17, (hy + 1) * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy - 1][hx] & 0x3f), hx * 17, (hy - 1) * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy][hx + 1] & 0x3f), (hx + 1) * 17, hy * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy + 1][hx + 1] & 0x3f), (hx + 1) * 17, (hy + 1) * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy - 1][hx + 1] & 0x3f), (hx + 1) * 17, (hy - 1) * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy][hx + 2] & 0x3f), (hx + 2) * 17, hy * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy + 1][hx + 2] & 0x3f), (hx + 2) * 17, (hy + 1) * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy - 1][hx + 2] & 0x3f), (hx + 2) * 17, (hy - 1) * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy][hx - 1] & 0x3f), (hx - 1) * 17, hy * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy + 1][hx - 1] & 0x3f), (hx - 1) * 17, (hy + 1) * 17);
                  } catch (Exception ex) {
                  }
                  try {
                    drawAnimatedTile(g, 32 + (map[hy - 1][hx - 1] & 0x3f), (hx - 1) * 17, (hy - 1) * 17);
                  } catch (Exception ex) {
                  }
                  // Keeps the position before this step in entries 4 and 5.
                  walker[4] = walker[0];
                  walker[5] = walker[1];
                  int hc = getCell(map, walker[0], walker[1], 0, 0);
                  // Moves the walker 2 px per odd frame. Modes 0 and 1 walk left or right and turn
                  // at the board edges. On the upper line (y ≤ 119) they turn at a solid cell
                  // ahead and start the diagonal descent (4, 5) where nothing solid is below the
                  // next cell. On the bottom line they turn at a solid cell, or climb diagonally
                  // (2, 3) when the space above it is open. Diagonal modes end at y 119 or 136.
                  switch (walker[2]) {
                  case 0:
                    if (walker[0] < 0) {
                      walker[2] = 1;
                      walker[0] = 1;
                    } else if (walker[1] <= 119) {
                      int front = getCell(map, walker[0] + 17, walker[1], 0, 0);
                      if (!isBlocked(getCell(map, walker[0] + 17, walker[1] + 20, 0, 0))) {
                        walker[2] = 4;
                      } else if (isBlocked(front)) {
                        walker[2] = 1;
                        walker[0] += 2;
                      } else {
                        walker[0] -= 2;
                      }
                    } else if (isBlocked(hc)) {
                      if (isBlocked(getCell(map, walker[0] + 7, walker[1], 0, 0))) {
                        if (isBlocked(getCell(map, walker[0] + 7, walker[1] - 14, 0, 0))) {
                          walker[2] = 1;
                        } else {
                          walker[2] = 2;
                        }
                      } else {
                        walker[0] -= 2;
                      }
                    } else {
                      walker[0] -= 2;
                    }
                    break;
                  case 1: {
                    int ahead = getCell(map, walker[0] + 34, walker[1], 0, 0);
                    if (walker[0] > 136) {
                      walker[2] = 0;
                      walker[0] = 135;
                    } else if (walker[1] <= 119) {
                      int front = getCell(map, walker[0] + 17, walker[1], 0, 0);
                      if (!isBlocked(getCell(map, walker[0] + 17, walker[1] + 17, 0, 0))) {
                        walker[2] = 5;
                        walker[0] += 2;
                      } else if (isBlocked(front)) {
                        walker[2] = 0;
                        walker[0] -= 2;
                      } else {
                        walker[0] += 2;
                      }
                    } else if (isBlocked(ahead)) {
                      if (isBlocked(getCell(map, walker[0] + 34, walker[1] - 10, 0, 0))) {
                        walker[2] = 0;
                      } else {
                        walker[2] = 3;
                      }
                    } else {
                      walker[0] += 2;
                    }
                    break;
                  }
                  case 2:
                    if (walker[1] <= 119) {
                      walker[2] = 0;
                      walker[1] = 119;
                    } else {
                      walker[0] -= 2;
                      walker[1] -= 2;
                    }
                    break;
                  case 3:
                    if (walker[1] <= 119) {
                      walker[2] = 1;
                      walker[1] = 119;
                    } else {
                      walker[0] += 2;
                      walker[1] -= 2;
                    }
                    break;
                  case 4:
                    if (walker[1] >= 136) {
                      walker[2] = 0;
                      walker[1] = 136;
                    } else {
                      walker[0] -= 2;
                      walker[1] += 2;
                    }
                    break;
                  case 5:
                    if (walker[1] >= 136) {
                      walker[2] = 1;
                      walker[1] = 136;
                    } else {
                      walker[0] += 2;
                      walker[1] += 2;
                    }
                    break;
                  default:
                    break;
                  }
                }
              } else { // the hero is dead
                // On the first dead frame the soft keys are cleared and the lose jingle plays.
                // Frames 1 to 19 then flash sprites 108 and 109 every 200 ms, after which the hero
                // is moved to y 250, below the board, so the drawing loop starts its count.
                if (deathFrames == 0) {
                  setSoftKeyLabel(0, null);
                  setSoftKeyLabel(1, null);
                  themePlaying = true;
                  playSound(loseSound);
                }
                if (++deathFrames < 20) {
                  drawSprite(g, 108 + deathFrames % 2, actors[0][0], actors[0][1], Graphics.TOP | Graphics.LEFT);
                  this.repaint();
                  this.serviceRepaints();
                  sleepMs(200);
                } else {
                  actors[0][1] = 250;
                  themePlaying = false;
                }
              } // hero dead

              // A full redraw also puts the pause label back on the left soft key, unless the
              // level is cleared or the hero is dead.
              if (repaintNeeded) {
                if (clear == 0 && !heroDead) {
                  this.setSoftKeyLabel(0, GameMidlet.texts.get("cmdPause")[0]);
                  this.setSoftKeyLabel(1, null);
                  this.hideBar(3000L, 20);
                }

                g.setColor(bgColor);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());

                // Only rows 0 to 9 are drawn; rows 10 and 11 of map are never shown.
                for (int y = 0; y < 10; y++) {
                  for (int x = 0; x < 10; x++) {
                    drawAnimatedTile(g, 32 + (map[y][x] & 0x3f), x * 17, y * 17);
                  }
                }
                g.setColor(bgColor);
                g.fillRect(0, 170, 170, 40);
                // Spare lives are drawn from x 120, each one offset by the width of images[28],
                // the image behind sprite 86.
                for (int j = 0; j < life; j++) {
                  drawSprite(g, 86, 120 + j * images[28].getWidth(), 170, Graphics.TOP | Graphics.LEFT);
                }
              }

              // An open door shows sprite 55 half a cell into its left cell; during the tally the
              // left cell is covered by sprite 0 and sprite 55 sits in the right cell.
              if (doorState == 1) {
                drawSprite(g, 55, doorX * 17 + 8, doorY * 17, Graphics.TOP | Graphics.LEFT);
              }
              if (doorState == 2) {
                drawSprite(g, 0, doorX * 17 + 0, doorY * 17, Graphics.TOP | Graphics.LEFT);
                drawSprite(g, 55, doorX * 17 + 17, doorY * 17, Graphics.TOP | Graphics.LEFT);
              }

              // Chasers are drawn before the hero, so the hero appears on top. Hero sprites are 0
              // + pose + 4 × step and chaser sprites 16 + pose + 4 × step, and the hero is hidden
              // during the clear tally.
              for (int i = chaserCount; i >= 0; i--) {
                int pOffset;
                if (i == 0) {
                  pOffset = 0;
                } else {
                  pOffset = 16;
                }
                if (clear == 0 || i != 0) {
                  // An actor above y 147 with no count running is drawn normally. One clamped at y
                  // 147 by updateCharacter, or already counting, goes to the else branch.
                  if (actors[i][1] < 147 && actors[i][9] <= 0) {
                    int offset = pOffset + actors[i][4] + actors[i][5] * 4;
                    drawSprite(g, offset, actors[i][0], actors[i][1], Graphics.TOP | Graphics.LEFT);
                    // Wrap copies: an actor partly past the left edge is also drawn 170 px to the
                    // right, and one past x 153 also at x − 170 (written −17 + (x − 153)); the
                    // border bands drawn below hide the spill.
                    if (actors[i][0] < 0) {
                      drawSprite(g, offset, actors[i][0] + 170, actors[i][1], Graphics.TOP | Graphics.LEFT);
                    } else if (actors[i][0] > 153) {
                      drawSprite(g, offset, -17 + (actors[i][0] - 153), actors[i][1], Graphics.TOP | Graphics.LEFT);
                    }
                    // Dust from a hard landing is drawn over the actor for as many frames as entry
                    // 12 holds.
                    if (actors[i][12] > 0) {
                      drawSprite(g, 14, actors[i][0], actors[i][1], Graphics.TOP | Graphics.LEFT);
                      actors[i][12]--;
                    }
                    // The walker is drawn after each actor, so it stays on top; each call also
                    // advances its step counter in modes 0 and 1.
                    drawCharacter(g, walker, heroDead);
                  } else {
                    // A hero at count 0 here has just reached the bottom and is marked dead.
                    // Counts 0 to 3 flash a two-frame sprite and counts 4 to 9 step through
                    // sprites 40 to 42; the count wraps to 0 at 10, and for the hero count 4 ends
                    // LEVEL as a lost life on the next frame.
                    if (actors[i][9] < 4) {
                      if (actors[i][9] == 0 && i == 0) {
                        heroDead = true;
                      }
                      drawSprite(g, 17 + (actors[i][9] >> 1 & 1), actors[i][0], actors[i][1], Graphics.TOP | Graphics.LEFT);
                    } else {
                      drawSprite(g, 40 + (actors[i][9] - 4 >> 1), actors[i][0], actors[i][1], Graphics.TOP | Graphics.LEFT);
                    }
                    if (++actors[i][9] >= 10) {
                      actors[i][9] = 0;
                    }
                    drawCharacter(g, walker, heroDead);
                  }
                }
              }
              // The score digits end at x 100 on the bottom strip. The 3 px side bands and the 10
              // px top band are then refilled to cover sprites that spilled past the board.
              drawNumber(g, 100, 170, score);
              g.setColor(bgColor);
              g.fillRect(0, 0, 3, this.getHeight());
              g.fillRect(this.getWidth()-3, 0, 3, this.getHeight());
              g.fillRect(0, 0, this.getWidth(), 10);
              // During the death animation the frame skips the flush below, because the death
              // branch has already painted and slept.
              if (heroDead && deathFrames != 0 && deathFrames < 20) {
                repaintNeeded = true;
                continue;
              }
              repaint();
              serviceRepaints();
              // Restarts the theme on a new thread after a jingle, as long as lives remain and no
              // title return is pending.
              if (!themePlaying && !toTitle && life > 0) {
                themePlaying = true;
                levelDone = false;
                new Thread(this).start();
              }
              repaintNeeded = false;
              continue;
            }
            heroDead = true;
          }

          sleepMs(100);
          // A new best score is kept in bestScore and clears the top bit of clearedMask.
          if (bestScore < score) {
            clearedMask &= 0x7fffffff;
            bestScore = score;
          }
          // For a cleared map, the code adds the remaining time (zero after a full tally), sets
          // bit level of clearedMask, advances the level and stores it. Level 24 ends the game
          // with the final result screen, and level 12 shows the midway result and goes on.
          if (!heroDead) {
            score += timeLeft;
            clearedMask |= 1 << this.level;
            this.level++;
            progress.setHighestLevel(level);
            if (this.level >= 24) {
              showResult(g);
              finishGame();
              return STATE_TITLE;
            } else if (this.level == 12) {
              showResult(g);
            }
            // The intro is skipped when a Title choice is pending; the next pass through the frame
            // loop then ends the game.
            if (!toTitle) showLevelStart(g, stageNum);
          }
          // life is decremented only after a death. Below zero, the theme stops, a game-over
          // banner shows over the board for 3 s, the screen is cleared and the high score entry
          // follows.
          if (heroDead && --life < 0) {
            if (this.restartFlag)
              keyState = -1;
            stopSound(themeSound);
            if (this.level < 24) {
              this.setSoftKeyLabel(0, null);
              this.setSoftKeyLabel(1, null);
              g.setColor(0xf9f400);
              g.fillRect(0, 98, this.getWidth(), 15);
              g.setColor(0xffffff);
              g.drawString(
                  GameMidlet.texts.get("txtGameOver")[0],
                  this.getWidth() / 2,
                  100,
                  Graphics.TOP | Graphics.HCENTER);
              repaint();
              serviceRepaints();
              sleepMs(3000);
            }
            g.setColor(bgColor);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            repaint();
            serviceRepaints();
            finishGame();
            return STATE_TITLE;
          }
          // reload the level
          break;
        }
        // Reached only when toTitle is set, or when a pause was set again with keys[5] held; the
        // game ends at once and the flag is cleared.
        finishGame();
        this.toTitle = false;
        return STATE_TITLE;
      } // end of main loop
    }
  }

  /**
   * A cell blocks the walker when it carries either 0x3000 bit, except a climbable cell holding
   * tile 15 with only bit 0x1000. Example: 22 | 0x3000 blocks, while 15 | 0x1000 and any plain id
   * do not.
   */
  public boolean isBlocked(int cvx) {
    if ((cvx & 0x3000) == 0)
      return false;
    if (cvx == 15 + 0x1000) {
      return false;
    }
    if (cvx >= 0x05 && cvx <= 0x14) {
      return true;
    }
    return true;
  }

  /**
   * Draws the walker from its mode: modes 0, 2 and 4 use sprites 102 and 103, modes 1, 3 and 5 use
   * sprites 104 and 105, alternating on the step counter. The counter advances only in modes 0 and
   * 1 while the hero lives, and other modes draw nothing.
   */
  public void drawCharacter(Graphics g, int[] walker, boolean heroDead) {
    try {
      switch (walker[2]) {
      case 0:
        if (!heroDead) {
          walker[3]++;
        }
        break;
      case 1:
        if (!heroDead) {
          walker[3]++;
        }
        // fall through
      case 3:
      case 5:
        drawSprite(g, 104 + walker[3] % 2, walker[0], walker[1],
            Graphics.LEFT | Graphics.TOP);
        return;
      case 2:
      case 4:
        break;
      default:
        return;
      }
      drawSprite(g, 102 + walker[3] % 2, walker[0], walker[1],
          Graphics.LEFT | Graphics.TOP);
    } catch (Exception ex) {
      System.out.println("err..");
    }
  }

  /**
   * Moves one character one frame from its key hold array; isHero is true for the hero, whose falls
   * can stun it.
   */
  public void updateCharacter(Graphics g, int[] actor, int[][] map, int[] key,
      boolean isHero) {
    // airborne ends as 1 after a full-speed drop or on a spring, and as 0 once the actor has
    // footing; walking, climbing and jumping keys are read only when it is 0.
    int airborne = 0;
    // redraw the tiles behind the character
    int mx0 = (actor[0] + 170) / 17 % 10;
    int mx1 = (actor[0] + 186) / 17 % 10;
    int my = (actor[1] + 0) / 17;
    if (my >= 0 && my < 10) {
      drawAnimatedTile(g, 32 + (map[my][mx0] & 0x3f), mx0 * 17, my * 17);
      if (mx0 != mx1) {
        drawAnimatedTile(g, 32 + (map[my][mx1] & 0x3f), mx1 * 17, my * 17);
      }
      int my2 = (actor[1] + 16) / 17;
      if (my2 >= 0 && my2 < 10) {
        drawAnimatedTile(g, 32 + (map[my2][mx0] & 0x3f), mx0 * 17, my2 * 17);
        if (mx0 != mx1) {
          drawAnimatedTile(g, 32 + (map[my2][mx1] & 0x3f), mx1 * 17, my2 * 17);
        }
      }
    }
    // A stunned hero (pose 15) ignores direction keys; only a jump from firm footing clears the
    // stun.
    if (actor[4] == 15) {
      key[3] = 0;
      key[2] = 0;
      key[1] = 0;
      key[0] = 0;
    }
    // Rising: the actor tries to move up by its current speed, with the drift doubled near the top
    // of the arc (speed −3 to −1). A blocked diagonal step has its drift cut toward zero, and each
    // fully blocked attempt loses one unit of speed and tries a shorter step. Example: a jump
    // leaves speed −6 after the closing increment, so the hero rises 6, 5, 4, 3, 2 and 1 px on
    // later frames, 21 px in all.
    if (actor[3] <= 0) { // moving upwards
      int d = actor[2];
      for (int i = -actor[3]; i > 0; i--) {
        if (d != 0) {
          if (actor[3] >= -3) {
            d = 2 * d;
          }
          while (d != 0) {
            if ((probeCell(map, actor[0], actor[1], d, -i) & 0x2000) == 0) {
              actor[1] -= i;
              actor[0] += d;
              break;
            }
            if (d < 0) {
              d++;
              continue;
            }
            d--;
          }
          if (d != 0) {
            break;
          }
          if ((probeCell(map, actor[0], actor[1], d, 0) & 0x20002000) != 0) {
            actor[2] = 0;
          }
          actor[3]++;
        } else {
          if ((probeCell(map, actor[0], actor[1], 0, -i) & 0x20002000) == 0) {
            actor[1] -= i;
            break;
          }
          actor[3]++;
        }
      }
    } else {
      // falling
      if ((probeCell(map, actor[0] + 1, actor[1], -1, 0) & 0x10001000) == 0
          && (probeCell(map, actor[0] - 1, actor[1], 1, 0) & 0x10001000) == 0) {
        int d = actor[3];
        airborne = 1;
        // The full speed is tried first, then shorter drops. If the full drop is blocked, airborne
        // becomes 0 and the actor settles with the largest free shorter drop; drift is applied
        // only on a full-speed drop, doubled at speed 1.
        while (d > 0) {
          if ((probeCell(map, actor[0], actor[1], 0, d) & 0x10001000) != 0) {
            airborne = 0;
            d--;
            continue;
          }
          actor[1] += d;
          actor[6]++;
          int dx = actor[2];
          if (actor[3] <= 1) {
            dx = 2 * dx;
          }
          while (dx != 0 && airborne != 0) {
            if ((probeCell(map, actor[0], actor[1], dx, 0) & 0x20002000) == 0) {
              actor[0] += dx;
              break;
            }
            actor[2] = 0;
            if (dx < 0) {
              dx++;
              continue;
            }
            dx--;
          }
          break;
        }
      }
      // On touchdown after a fall, when neither foot cell is tile 16: a fall of more than 6 frames
      // stuns the hero if no climbable cell is beside it, more than 2 frames shows two frames of
      // dust, and the fall count resets. Tile 16 runs the spring sequence instead.
      if (actor[6] > 0) {
        int below = probeCell(map, actor[0], actor[1], 0, 1);
        if ((below & 0x3f0000) != 0x100000 && (below & 0x3f) != 16) {
          if (airborne == 0) {
            if (actor[6] > 6) {
              int leftWall = probeCell(map, actor[0] + 1, actor[1], -1, 0);
              int rightWall = probeCell(map, actor[0] - 1, actor[1], 1, 0);
              if ((leftWall & 0x30000000) != 0x10000000 && (leftWall & 0x3000) != 0x1000
                  && (rightWall & 0x30000000) != 0x10000000 && (rightWall & 0x3000) != 0x1000 && isHero) {
                actor[4] = 15;
                actor[2] = 0;
                actor[5] = 0;
              }
            }
            if (actor[6] > 2) {
              actor[12] = 2;
            }
            actor[6] = 0;
          }
        } else {
          // landed on a spring tile
          int lx = (actor[0] + 174) / 17 % 10;
          int rx = (actor[0] + 181) / 17 % 10;
          int ty = (actor[1] + 17) / 17;
          if (actor[7] == 0) {
            if ((map[ty][lx] & 0x3f) != 16) {
              lx = rx;
            }
            drawSprite(g, 53, lx * 17, ty * 17, Graphics.TOP | Graphics.LEFT);
            actor[1] += 3;
            actor[7]++;
          } else if (actor[7] <= 3) {
            if ((map[ty][lx] & 0x3f) != 16) {
              lx = rx;
            }
            drawSprite(g, 53, lx * 17, ty * 17, Graphics.TOP | Graphics.LEFT);
            actor[7]++;
          } else {
            if (actor[3] >= -6 && (key[6] < 1 || key[6] > 5)) {
              actor[3] = -8;
            } else {
              actor[3] = -10;
            }
            // veer in the air
            if (actor[2] == 0) {
              if (key[2] != 0) {
                actor[2] = -1;
              }
              if (key[3] != 0) {
                actor[2] = 1;
              }
            }
            actor[1] += actor[2];
            actor[1] -= 7;
            actor[7] = 0;
            actor[6] /= 2;
          }
          airborne = 1;
        }
      }
      // Grounded: speed is zeroed and at most one movement key acts, checked in the order up,
      // down, left, right. Each moves 3 × count / 2 px, so 1 px on the first frame of a press and
      // 3 px while held, and the step is shortened until its target is free.
      if (airborne == 0) {
        actor[3] = 0;
        if (key[0] != 0 && actor[4] != 15) {
          // climb up
          if ((probeCell(map, actor[0], actor[1], -1, 0) & 0x10001000) != 0
              || (probeCell(map, actor[0], actor[1], 1, 0) & 0x10001000) != 0) {
            int i = 3 * key[0] / 2;
            while (i > 0) {
              int profile;
              if (((profile = probeCell(map, actor[0], actor[1], 0, -i)) & 0x20002000) != 0) {
                i--;
                continue;
              }
              actor[1] -= i;
              if ((profile & 0x30003000) == 0x10000000) {
                actor[0] = (actor[0] + 170) / 17 % 10 * 17 + 0;
              }
              if ((profile & 0x30003000) == 0x1000) {
                actor[0] = (actor[0] + 170) / 17 % 10 * 17 + 17;
              }
              break;
            }
          }
          actor[2] = 0;
          actor[4] = 1;
          actor[5] = (actor[5] & 1) + 1;
        } else if (key[1] != 0 && actor[4] != 15) {
          // climb down
          int i = 3 * key[1] / 2;
          while (i > 0) {
            int profile;
            if (((profile = probeCell(map, actor[0], actor[1], 0, i)) & 0x20002000) != 0) {
              i--;
              continue;
            }
            actor[1] += i;
            if ((profile & 0x30003000) == 0x10000000) {
              actor[0] = (actor[0] + 170) / 17 % 10 * 17 + 0;
            }
            if ((profile & 0x30003000) == 0x1000) {
              actor[0] = (actor[0] + 170) / 17 % 10 * 17 + 17;
            }
            break;
          }
          actor[4] = 0;
          actor[2] = 0;
          actor[5] = (actor[5] & 1) + 1;
        } else if (key[2] != 0 && actor[4] != 15) {
          // walk left
          actor[2] = -key[2];
          int i = 3 * key[2] / 2;
          while (i > 0) {
            int profile = probeCell(map, actor[0], actor[1], -i, 0);
            if ((profile & 0x20000000) == 0x20000000) {
              i--;
              continue;
            }
            actor[0] -= i;
            if ((profile & 0x2000) == 0x2000) {
              actor[1] = actor[1] / 17 * 17;
            }
            break;
          }
          actor[4] = 3;
          actor[5] = (actor[5] & 1) + 1;
        } else if (key[3] != 0 && actor[4] != 15) {
          // walk right
          actor[2] = key[3];
          int i = 3 * key[3] / 2;
          while (i > 0) {
            int profile = probeCell(map, actor[0], actor[1], i, 0);
            if ((profile & 0x20000000) == 0x20000000) {
              i--;
              continue;
            }
            actor[0] += i;
            if ((profile & 0x2000) == 0x2000) {
              actor[1] = actor[1] / 17 * 17;
            }
            break;
          }
          actor[4] = 2;
          actor[5] = (actor[5] & 1) + 1;
        } else if (actor[4] != 15) {
          actor[5] = 0;
          actor[2] = 0;
        }
        // A jump needs footing below. It starts at speed −7, or −4 while stunned, and is refused
        // while the actor stands in a ladder column with no solid cell below; footing alone clears
        // the stun.
        if (key[6] == 1) {
          // jump
          int below = probeCell(map, actor[0], actor[1], 0, 1);
          if ((below & 0x10001000) != 0) {
            if ((below & 0x20002000) != 0 || (probeCell(map, actor[0] + 1, actor[1], -1, 0) & 0x10001000) == 0
                && (probeCell(map, actor[0] - 1, actor[1], 1, 0) & 0x10001000) == 0) {
              if (actor[4] != 15) {
                actor[3] = -7;
              } else {
                actor[3] = -4;
              }
            }
            if (actor[4] == 15) {
              actor[4] = 0;
            }
          }
        }
      }
    }
    // wrap around horizontally
    if (actor[0] <= -9) {
      actor[0] += 170;
    }
    if (actor[0] >= 161) {
      actor[0] -= 170;
    }
    // Gravity: speed grows by 1 each frame, up to 9 px.
    if (++actor[3] > 9) {
      actor[3] = 9;
    }
    // The bottom clamp at y 147 also stops all motion; playLevel treats an actor at 147 as fallen
    // off and runs its death count.
    if (actor[1] > 147) {
      actor[1] = 147;
      actor[3] = 0;
      actor[2] = 0;
    }
  }

  /**
   * Returns the raw cell under pixel (x, y), with row and column wrapped by % 10. A negative
   * coordinate gives an index out of range, which prints a message and returns 0, an empty cell.
   */
  public int getCell(int[][] map, int x, int y, int mx, int my) {
    try {
      return map[y / 17 % 10][x / 17 % 10];
    } catch (Exception ex) {
      System.out.println("************************* getMapAttribute2()");
      return 0;
    }
  }

  /**
   * Samples the cells the actor's box would touch after moving by (mx, my); the box spans x + 4 to
   * x + 11 and y + 4 to y + 16, and columns add 170 so negative x wraps. Horizontal probes (my 0)
   * return the upper cell << 16 plus the lower one, vertical probes (mx 0) the left cell << 16
   * plus the right one, and diagonals a single cell. So 0x20002000 tests either half, and
   * 0x10000000 tests only the upper or left cell. A row above the map returns 0.
   */
  public int probeCell(int[][] map, int x, int y, int mx, int my) {
    if (my == 0) {
      int xc;
      if (mx < 0) {
        xc = (x + mx + 174) / 17 % 10;
      } else {
        xc = (x + mx + 181) / 17 % 10;
      }
      final int y1 = (y + 4) / 17;
      if (y1 < 0) {
        return 0;
      }
      return (map[y1][xc] << 16) + map[(y + 16) / 17][xc];
    }
    if (mx == 0) {
      int yc;
      if (my < 0) {
        yc = (y + my + 4) / 17;
      } else {
        yc = (y + my + 16) / 17;
      }
      if (yc < 0) {
        return 0;
      }
      return (map[yc][(x + 174) / 17 % 10] << 16) + map[yc][(x + 181) / 17 % 10];
    }
    int xc;
    if (mx < 0) {
      xc = (x + mx + 174) / 17 % 10;
    } else {
      xc = (x + mx + 181) / 17 % 10;
    }
    int yc;
    if (my < 0) {
      yc = (y + my + 4) / 17;
    } else {
      yc = (y + my + 16) / 17;
    }
    if (yc < 0) {
      return 0;
    }
    return map[yc][xc];
  }

  /**
   * Clears the screen and shows the intro for the coming level: a stored progress of −1 starts at
   * level 0 with intro 1, otherwise the intro for level + 1. It always answers STATE_PLAY, and a
   * Title choice reaches playLevel through toTitle instead.
   */
  public int showLevelStart(Graphics g, int stageNum) {
    int stage = progress.highestLevel;
    g.setColor(bgColor);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    if (stage == -1) {
      level = 0;
      showStageIntro(g, 1);
      return STATE_PLAY;
    }
    showStageIntro(g, level + 1);
    return STATE_PLAY;
  }

  /**
   * Shows the progress track for stages 1 to 12, with 13 to 24 shown as 1 to 12, and blocks until
   * the OK or Title command sets menuDone. The track builds up over 12 steps of about 0.5 s each,
   * and Title also sets toTitle. The commands and the listener are removed before returning.
   */
  public void showStageIntro(Graphics g, int stage) {
    anyKeyPressed = false;
    if (stage > 12) stage -= 12;
    menuDone = false;
    setSoftKeyLabel(0, null);
    setSoftKeyLabel(1, null);
    Command okCommand, titleCommand;
    hideBar(0L, 1);
    repaint();
    serviceRepaints();
    sleepMs(1);
    // OK is given Command.BACK and Title Command.OK; the listener tells them apart by label text,
    // not by type.
    okCommand = new Command(
        GameMidlet.texts.get("cmdOK")[0], Command.BACK, 1);
    addCommand(okCommand);
    titleCommand = new Command(
        GameMidlet.texts.get("cmdTitle")[0], Command.OK, 2);
    addCommand(titleCommand);
    setCommandListener(new CommandListener() {
      public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (label.equals(GameMidlet.texts.get("cmdOK")[0])) {
          menuDone = true;
        } else {
          menuDone = true;
          toTitle = true;
        }
      }
    });
    g.setColor(0, 0, 0);
    g.fillRect(0, -10, this.getWidth(), this.getHeight() + 10);
    // i runs from 1 to 12 because the test increments it before the body; the track painters
    // compare this step against their thresholds.
    for (int i = 0; i++ < 12;) {
      drawSprite(g, 89, this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
      drawTrackTop(g, i, stage);
      drawTrackRight(g, i, stage);
      drawTrackBottom(g, stage);
      drawProgressDigits(g, stage);
      drawTrackLeft(g, i, stage);
      repaint();
      serviceRepaints();
      int k = 0;
      try {
        for (; k < 50; k++) {
          sleepMs(10);
          int keys = this.consumePressedKeys();
          // 0x200000 and 0x400000 equal keyMasks[4] and keyMasks[5], so only other keys count as a
          // press here and hide the bar.
          if (keys != 0 && (keys & 0x200000) == 0 && (keys & 0x400000) == 0) {
            this.hideBar(5000L, 20);
            anyKeyPressed = true;
          }
          this.repaint();
        }
      } catch (Exception ex) {
      }
      if (menuDone) break;
    }
    if (!anyKeyPressed && !menuDone) {
      this.showBar(8000L, 20);
    }
    // Polls every 10 ms until a command arrives; key presses only hide the bar again.
    while (!menuDone) {
      try {
        Thread.sleep(10);
        if (consumePressedKeys() != 0) {
          this.hideBar(5000L, 20);
        }
        this.repaint();
      } catch (Exception ex) {
      }
    }
    this.setCommandListener(null);
    if (okCommand != null) this.removeCommand(okCommand);
    if (titleCommand != null) this.removeCommand(titleCommand);
    this.setSoftKeyLabel(0, null);
    this.setSoftKeyLabel(1, null);
  }

  /**
   * Draws one track piece for each stage up to the current one, at fixed spots; earlier pieces
   * appear at once and the current stage's piece from step 5 of the animation.
   */
  public void drawTrackTop(Graphics g, int index, int stageIndex) {
    int y = 0;
    if (stageIndex >= 1) {
      if (stageIndex != 1 || index > 4) {
        drawSprite(g, 90, 17, 158 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 2) {
      if (stageIndex != 2 || index > 4) {
        drawSprite(g, 95, 82, 143 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 3) {
      if (stageIndex != 3 || index > 4) {
        drawSprite(g, 95, 109, 143 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 4) {
      if (stageIndex != 4 || index > 4) {
        drawSprite(g, 95, 109, 107 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 5) {
      if (stageIndex != 5 || index > 4) {
        drawSprite(g, 95, 82, 107 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 6) {
      if (stageIndex != 6 || index > 4) {
        drawSprite(g, 95, 38, 107 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 7) {
      if (stageIndex != 7 || index > 4) {
        drawSprite(g, 95, 38, 71 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 8) {
      if (stageIndex != 8 || index > 4) {
        drawSprite(g, 95, 82, 71 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 9) {
      if (stageIndex != 9 || index > 4) {
        drawSprite(g, 95, 109, 71 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 10) {
      if (stageIndex != 10 || index > 4) {
        drawSprite(g, 95, 109, 21 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 11) {
      if (stageIndex != 11 || index > 4) {
        drawSprite(g, 95, 82, 21 + y, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  /**
   * Draws only the current stage's blinking marker, from step 6 on, alternating sprites 92 and 93
   * on odd and even steps.
   */
  public void drawTrackRight(Graphics g, int index, int stage) {
    if (index < 6) return;
    int xo = 0;
    int yo = 0;
    if (stage == 1) {
      drawSprite(g, 92 + (index) % 2, 43 + xo, 160 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 2) {
      drawSprite(g, 92 + (index) % 2, 87 + xo, 154 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 3) {
      drawSprite(g, 92 + (index) % 2, 114 + xo, 154 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 4) {
      drawSprite(g, 92 + (index) % 2, 114 + xo, 118 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 5) {
      drawSprite(g, 92 + (index) % 2, 87 + xo, 118 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 6) {
      drawSprite(g, 92 + (index) % 2, 43 + xo, 118 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 7) {
      drawSprite(g, 92 + (index) % 2, 43 + xo, 82 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 8) {
      drawSprite(g, 92 + (index) % 2, 87 + xo, 82 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 9) {
      drawSprite(g, 92 + (index) % 2, 114 + xo, 82 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 10) {
      drawSprite(g, 92 + (index) % 2, 114 + xo, 32 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 11) {
      drawSprite(g, 92 + (index) % 2, 87 + xo, 32 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
    if (stage == 12) {
      drawSprite(g, 92 + (index) % 2, 50 + xo, 31 + yo,
          Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Same scheme as drawTrackTop with sprite 94 for stages 2 to 12, the current piece appearing
   * from step 3; stages 2, 6 and 8 add two pieces each.
   */
  public void drawTrackLeft(Graphics g, int index, int stageIndex) {
    if (stageIndex >= 2) {
      if (stageIndex != 2 || index > 2) {
        drawSprite(g, 94, 63, 163, Graphics.LEFT | Graphics.TOP);
        drawSprite(g, 94, 73, 153, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 3) {
      if (stageIndex != 3 || index > 2) {
        drawSprite(g, 94, 103, 153, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 4) {
      if (stageIndex != 4 || index > 2) {
        drawSprite(g, 94, 117, 134, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 5) {
      if (stageIndex != 5 || index > 2) {
        drawSprite(g, 94, 103, 117, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 6) {
      if (stageIndex != 6 || index > 2) {
        drawSprite(g, 94, 73, 117, Graphics.LEFT | Graphics.TOP);
        drawSprite(g, 94, 63, 114, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 7) {
      if (stageIndex != 7 || index > 2) {
        drawSprite(g, 94, 44, 98, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 8) {
      if (stageIndex != 8 || index > 2) {
        drawSprite(g, 94, 63, 83, Graphics.LEFT | Graphics.TOP);
        drawSprite(g, 94, 73, 80, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 9) {
      if (stageIndex != 9 || index > 2) {
        drawSprite(g, 94, 103, 80, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 10) {
      if (stageIndex != 10 || index > 2) {
        drawSprite(g, 94, 117, 56, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 11) {
      if (stageIndex != 11 || index > 2) {
        drawSprite(g, 94, 103, 31, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (stageIndex >= 12) {
      if (stageIndex != 12 || index > 2) {
        drawSprite(g, 94, 71, 31, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  /**
   * Draws sprite 91 on the spot of every stage already passed, those below stageIndex; it does not
   * change during the animation.
   */
  public void drawTrackBottom(Graphics g, int stageIndex) {
    int y = 0;
    if (stageIndex > 1) {
      drawSprite(g, 91, 42, 159 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 2) {
      drawSprite(g, 91, 86, 149 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 3) {
      drawSprite(g, 91, 113, 149 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 4) {
      drawSprite(g, 91, 113, 113 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 5) {
      drawSprite(g, 91, 86, 113 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 6) {
      drawSprite(g, 91, 42, 113 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 7) {
      drawSprite(g, 91, 42, 77 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 8) {
      drawSprite(g, 91, 86, 77 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 9) {
      drawSprite(g, 91, 113, 77 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 10) {
      drawSprite(g, 91, 113, 27 + y, Graphics.LEFT | Graphics.TOP);
    }
    if (stageIndex > 11) {
      drawSprite(g, 91, 86, 27 + y, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Draws the stage as two digits at (153, 179) and (161, 179), with the tens digit 0 or 1: stage
   * 7 draws sprites 73 and 80, stage 11 draws sprite 74 twice.
   */
  public void drawProgressDigits(Graphics g, int stage) {
    if (stage < 10) {
      drawSprite(g, 73, 153, 179, Graphics.LEFT | Graphics.TOP);
      drawSprite(g, 73 + stage, 161, 179, Graphics.LEFT | Graphics.TOP);
    } else {
      int d = stage - 10;
      drawSprite(g, 74, 153, 179, Graphics.LEFT | Graphics.TOP);
      drawSprite(g, 73 + d, 161, 179, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Result screen after level 12 (midway, with OK and Title) or after the last level (OK only). It
   * flashes sprites 97 and 98 over the art five times at about 0.8 s each, polling keys as
   * showStageIntro does, then waits for a command; Title also sets toTitle.
   */
  public void showResult(Graphics g) {
    anyKeyPressed = false;
    Command okCommand = null, titleCommand = null;
    this.setSoftKeyLabel(0, null);
    this.setSoftKeyLabel(1, null);
    menuDone = false;
    hideBar(0L, 1);
    repaint();
    serviceRepaints();
    sleepMs(1);
    okCommand = new Command(
        GameMidlet.texts.get("cmdOK")[0], Command.BACK, 1);
    addCommand(okCommand);
    if (level == 12) {
      titleCommand = new Command(
          GameMidlet.texts.get("cmdTitle")[0], Command.OK, 2);
      addCommand(titleCommand);
    }
    this.setCommandListener(new CommandListener() {
      public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (label.equals(GameMidlet.texts.get("cmdOK")[0])) {
          menuDone = true;
        } else {
          menuDone = true;
          toTitle = true;
        }
      }
    });
    int i = 0;
   g.setColor(0, 0, 0);
   g.fillRect(0, 0, this.getWidth(), this.getHeight());
   drawSprite(g, 96, this.getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
   repaint();
   serviceRepaints();
   sleepMs(800);

    while (i++ < 5) {
      drawSprite(g, 96, this.getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
      drawSprite(g, level == 12 ? 107 : 106, 0, 0, Graphics.LEFT | Graphics.TOP);
      
      drawSprite(g, 97 + ((i) % 2), 0, 0, Graphics.LEFT | Graphics.TOP);
      repaint();
      serviceRepaints();
      for (int k = 0; k < 80; k++) {
        sleepMs(10);
        int keys = this.consumePressedKeys();
        if (keys != 0 && (keys & 0x200000) == 0 && (keys & 0x400000) == 0) {
          this.hideBar(5000L, 20);
          anyKeyPressed = true;
        }
        this.repaint();
      }
      if (menuDone) break;
    }
    if (!anyKeyPressed && !menuDone) {
      this.showBar(8000L, 20);
    }
    while (!menuDone) {
      try {
        Thread.sleep(10);
        if (consumePressedKeys() != 0) {
          this.hideBar(5000L, 20);
        }
        this.repaint();        
      } catch (Exception ex) {
      }
    }
    
    this.setCommandListener(null);
    if (okCommand != null) this.removeCommand(okCommand);
    if (titleCommand != null) this.removeCommand(titleCommand);
    this.setSoftKeyLabel(0, null);
    this.setSoftKeyLabel(1, null);
  }
  
  /**
   * Draws the title, puts Start and Menu on the soft keys and polls keys. Group 4 returns
   * STATE_LEVEL_START, and the loop ends with STATE_EXIT once exit() sets state. Group 5 opens the
   * midlet's menu and any other key hides the bar.
   */
  public int showTitle(Graphics g, boolean endingRecurred) {
    int result = 0;
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    drawSprite(g, 56, this.getWidth()/2, 0, Graphics.TOP | Graphics.HCENTER);
    repaint();
    serviceRepaints();
    
    this.setSoftKeyLabel(0, GameMidlet.texts.get("cmdStart")[0]);
    this.setSoftKeyLabel(1, GameMidlet.texts.get("cmdMenu")[0]);
 
    this.showBar(5000L, 20);

    BOX: {
      System.out.println("**************************");
      this.resetKeys();
      while (state != STATE_EXIT) {
        if (hidden) continue;
        int fired = this.consumePressedKeys();
        if (fired != 0) {
          int[] keys = updateKeyHolds(fired);
          if (keys[4] != 0) {
            result = STATE_LEVEL_START;
            break BOX;
          }
          if (keys[5] != 0) {
            ((GameMidlet) BaseMidlet.getInstance()).showMenu();
          } else {
            this.hideBar(5000L, 20);
          }
        } else {
          sleepMs(10);
        }
        this.repaint();
      }
      result = STATE_EXIT;
    }
    return result;
  }

  /**
   * Clears the strip from x 0 to x + 20 and draws the number right to left, one 12 px digit per
   * step, ending at x. Example: 4500 at x 100 draws 0, 0, 5 and 4 at 88, 76, 64 and 52; the
   * do-while draws a single 0 for zero.
   */
  public void drawNumber(Graphics g, int x, int y, int nExp) {
    g.setColor(bgColor);
    g.fillRect(0, y, x + 20, 30);
    final int dw = 12;
    do {
      int keta = nExp % 10;
      nExp /= 10;
      x -= dw;
      drawSprite(g, 73 + keta, x, y, Graphics.TOP | Graphics.LEFT);
    } while (nExp != 0);
  }
  
  // read the keys and return the hold counters of all key groups
  public int[] pollInput() {
    // A failing read counts as no key pressed.
    int keyState = 0;
    try {
      keyState = consumePressedKeys();
    } catch (Exception ex) {}
    return updateKeyHolds(keyState);
  }

  /**
   * For each group the counter drops to 0 when none of its bits is set, and otherwise rises by
   * one, capped at 2. A press therefore reads 1 on its first frame and 2 afterwards, which
   * updateCharacter's 3 × count / 2 turns into steps of 1 px and then 3 px.
   */
  public int[] updateKeyHolds(int keyState) {
    try {
      for (int m, i = 0; i < keyMasks.length; i++) {
        m = keyMasks[i];
        if ((keyState & m) != 0) {
          keyHeld[i]++;
          if (keyHeld[i] > 2) {
            keyHeld[i] = 2;
          }
        } else {
          keyHeld[i] = 0;
        }
      }
    } catch (Exception ex) {}
    return keyHeld;
  }
  
  /**
   * Plays the pickup sound when sound is on.
   */
  public void playSelect(int delta) {
    if (!soundOn) return;
    playSound(selectSound);
  }

  /**
   * Sprites 45 and 46, tile ids 13 and 14 (the collectable pieces), are animated. Each picks one
   * of the three frame sets by level % 3, the two kinds in different pairings, and the frame by
   * curAnim; any other sprite is drawn as it is.
   */
  public void drawAnimatedTile(Graphics g, int tileNum, int x, int y) {
    if (tileNum == 46) {
      if ((level % 3) == 0) {
        drawSprite(g, animSet2[curAnim % animSet2.length], x,y, Graphics.TOP | Graphics.LEFT);
      } else if ((level % 3) == 1) {
        drawSprite(g, animSet[curAnim % animSet.length], x,y, Graphics.TOP | Graphics.LEFT);
      } else {
        drawSprite(g, animSet3[curAnim % animSet3.length], x,y, Graphics.TOP | Graphics.LEFT);
      }
    } else if (tileNum == 45) {
      if ((level % 3) == 0) {
        drawSprite(g, animSet[curAnim % animSet.length], x,y, Graphics.TOP | Graphics.LEFT);
      } else if ((level % 3) == 1) {
        drawSprite(g, animSet3[curAnim % animSet3.length], x,y, Graphics.TOP | Graphics.LEFT);
      } else {
        drawSprite(g, animSet2[curAnim % animSet2.length], x,y, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      drawSprite(g, tileNum, x,y, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Redraws only the animated piece cells across the board, choosing sets the same way as
   * drawAnimatedTile, so their frame changes without a full redraw.
   */
  public void drawBoard(Graphics g, int[][] map) {
    int x, y;
    for (y = 0; y < 10; y++) {
      for (x = 0; x < 10; x++) {
        int index = 0x003f & map[y][x];
        if ((index + 32) == 46) {
          if ((level % 3) == 0) {
            drawSprite(g, animSet2[curAnim % animSet2.length], x * 17, y * 17, Graphics.TOP | Graphics.LEFT);
          } else if ((level % 3) == 1) {
            drawSprite(g, animSet[curAnim % animSet.length], x * 17, y * 17, Graphics.TOP | Graphics.LEFT);
          } else {
            drawSprite(g, animSet3[curAnim % animSet3.length], x * 17, y * 17, Graphics.TOP | Graphics.LEFT);
          }
        } else if ((index + 32) == 45) {
          if ((level % 3) == 0) {
            drawSprite(g, animSet[curAnim % animSet.length], x * 17, y * 17, Graphics.TOP | Graphics.LEFT);
          } else if ((level % 3) == 1) {
            drawSprite(g, animSet3[curAnim % animSet3.length], x * 17, y * 17, Graphics.TOP | Graphics.LEFT);
          } else {
            drawSprite(g, animSet2[curAnim % animSet2.length], x * 17, y * 17, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }    
  }
}
