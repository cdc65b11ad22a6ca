/*
 * Runs the start-up splash as a timed state machine. enter slides the /handson.s2 frame in from
 * the left, holds it two seconds and slides it off right. An optional language list follows, then
 * each /splash.s2 frame shown the same way, then a prompt whose answer sets option 0. exit shows a
 * still screen for up to three seconds or until a key. update changes state once nowMillis reaches
 * deadline, a deadline of -1 means waiting on a slide or menu, and paint draws what the state
 * shows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class SplashScreen extends Node {
  private static final int positionTolerance = Game.settleEpsilon;
  private static final int velocityTolerance = Game.settleEpsilon;
  private static final int frameMs = 40;
  private int slideX;
  private int slideVelocity;
  private int target;
  private byte frameIndex;
  private long deadline;
  private int state;
  private Font sprites;

  final void enter() {
    // A zero deadline has already passed, so the first update takes the start transition at once.
    this.deadline = 0L;
    this.state = -1;
    Game.startMenu(this, frameMs, 1, 0);
  }

  final void exit() {
    this.deadline = 0L;
    this.state = 7;
    Game.startMenu(this, frameMs, 1, 0);
  }

  private void loadFrames(boolean handsOn) {
    try {
      this.sprites = Font.load(handsOn ? "/handson.s2" : "/splash.s2", null);
      this.frameIndex = 0;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void unloadFrames() {
    this.sprites = null;
  }

  final void paint(Graphics g) {
    Game.fillBackground(g, 16777215);
    // States 0, 1, 3 and 4 draw the current frame centred on slideX and the vertical middle; state
    // 2 shows only the white background.
    if ((this.state == 0) || (this.state == 1)) {
      short[] rect = this.sprites.getFrameData(this.frameIndex);
      this.sprites.drawFrame(g, Game.toScreenX(this.slideX) - (rect[2] >> 1), Game.centerY - (rect[3] >> 1), this.frameIndex, 0);
    } else if (this.state != 2)
      if ((this.state == 3) || (this.state == 4)) {
        short[] rect = this.sprites.getFrameData(this.frameIndex);
        this.sprites.drawFrame(g, Game.toScreenX(this.slideX) - (rect[2] >> 1), Game.centerY - (rect[3] >> 1), this.frameIndex, 0);
      } else if (this.state == 8) {
        short[] imageRect = this.sprites.getFrameRect(1);
        int softKeyHeight = TextLoader.getHeight(7, false);
        int bottom = Game.screenBottom - softKeyHeight - 2;
        int topTextHeight = TextLoader.getHeight(49, true);
        int bottomTextHeight = TextLoader.getHeight(50, false);
        // Center the image in the space left between the two text lines
        int imageY = Game.screenLeft + 2 + topTextHeight + (bottom - (Game.screenLeft + 2) - topTextHeight - bottomTextHeight - imageRect[3] >> 1);
        this.sprites.drawFrame(g, Game.centerX - (imageRect[2] >> 1), imageY >= 0 ? imageY : 0, 1, 0);
        // Each text line is centred in the gap beside the image, or pinned to the top margin or
        // bottom limit when that gap is too small.
        int topTextY = imageY - topTextHeight <= Game.screenLeft + 2 ? Game.screenLeft + 2 : Game.screenLeft + 2 + (imageY - (Game.screenLeft + 2) - topTextHeight >> 1);
        TextLoader.drawString(g, 49, Game.centerX, topTextY, true, true, Game.maxTextWidth);
        int imageBottom = imageY + imageRect[3];
        int bottomTextY = imageBottom >= bottom - bottomTextHeight ? bottom - bottomTextHeight : imageBottom + (bottom - bottomTextHeight - imageBottom >> 1);
        TextLoader.drawString(g, 50, Game.centerX, bottomTextY, true, true, Game.maxTextWidth);
        if (Game.inputArmed)
          Game.paintSoftKeys(g, -103, 7, 256);
        else
          Game.paintSoftKeys(g, -1, 7, 256);
      }
  }

  // Springs the position toward the target; returns true once it has settled.
  private boolean slide() {
    if (this.slideX == this.target)
      return false;
    // A spring with 50/256 pull and 170/256 damping. From x 0 toward 25600 at rest, velocity
    // becomes 5000 and then 3320, and x moves to 3320.
    this.slideVelocity = ((int)(this.slideVelocity + ((this.target - this.slideX) * 50L >> 8)));
    this.slideVelocity = ((int)(this.slideVelocity * 170L >> 8));
    this.slideX += this.slideVelocity;
    // It snaps only when both distance and speed are within Game.settleEpsilon, so it does not
    // stop in mid-overshoot.
    if ((Math.abs(this.slideX - this.target) <= positionTolerance) && (Math.abs(this.slideVelocity) <= velocityTolerance)) {
      this.slideX = this.target;
      this.slideVelocity = 0;
      return true;
    }
    return false;
  }

  final void update() {
    if ((this.deadline >= 0L) && (Game.nowMillis >= this.deadline)) {
      if (this.state < 0) {
        this.state = 0;
        loadFrames(true);
        this.frameIndex = 1;
        // slideX starts at minus half the frame width in fixed point, with a push of 15000 toward
        // the centre target.
        this.slideX = (Node.toFixed(-this.sprites.getFrameData(this.frameIndex)[2]) >> 1);
        this.slideVelocity = 15000;
        this.target = Node.toFixed(Game.centerX);
        this.deadline = -1L;
      } else if (this.state == 0) {
        this.state = 1;
        short[] rect = this.sprites.getFrameData(this.frameIndex);
        this.target = Node.toFixed(Game.rightEdge + (rect[2] >> 1));
        this.deadline = -1L;
      } else if (this.state == 1) {
        // The first frame set is dropped and collected before the next is loaded. The deadline is
        // -1 while a language list runs and is then set to now, so the next update loads the
        // splash frames.
        this.sprites = null;
        System.gc();
        this.state = 2;
        if (TextLoader.languageCount > 1) {
          this.deadline = -1L;
          Menu.runLanguageList(this);
        }
        this.deadline = Game.nowMillis;
      } else if ((this.state == 2) || (this.state == 4)) {
        if (this.state == 2)
          loadFrames(false);
        // loadFrames reset the index to 0, so frames 1 through frameCount are shown in turn.
        if (this.frameIndex < this.sprites.frameCount) {
          this.state = 3;
          this.frameIndex = ((byte)(this.frameIndex + 1));
          this.slideX = (Node.toFixed(-this.sprites.getFrameData(this.frameIndex)[2]) >> 1);
          this.slideVelocity = 15000;
          this.target = Node.toFixed(Game.centerX);
          this.deadline = -1L;
        } else {
          this.sprites = null;
          System.gc();
          try {
            TextLoader.loadText(ResourceTable.getOption(3));
          } catch (IOException e) {
            throw new RuntimeException(e.toString());
          }
          this.state = 5;
          this.deadline = -1L;
          if (Menu.runPrompt((short)6, 0, this))
            ResourceTable.setOption(0, 0);
          else
            ResourceTable.setOption(0, 1);
          this.deadline = Game.nowMillis;
          setFlag(1, true);
          unloadFrames();
        }
      } else if (this.state == 3) {
        this.state = 4;
        short[] rect = this.sprites.getFrameData(this.frameIndex);
        this.target = Node.toFixed(Game.rightEdge + (rect[2] >> 1));
        this.deadline = -1L;
      } else if (this.state == 7) {
        this.state = 8;
        Game.newGame();
        loadFrames(true);
        this.deadline = -1L;
      } else if (this.state == 8) {
        this.state = 6;
        setFlag(1, true);
        unloadFrames();
      }
    } else {
      int keys = Game.getKeys();
      // State 2 has no animation and only waits for its deadline.
      if (this.state == 2) {
        return;
      }
      if ((this.state == 0) || (this.state == 3)) {
        // Entering a hold state starts the two-second timer once, while the slide keeps settling
        // toward the centre.
        if (this.deadline < 0L)
          this.deadline = (Game.nowMillis + 2000L);
        slide();
      } else if ((this.state == 1) || (this.state == 4)) {
        slide();
        // A slide out ends as soon as it passes the off-screen target, without waiting to settle.
        if (this.slideX > this.target) {
          this.deadline = Game.nowMillis;
        }
      } else if (this.state == 8) {
        // The three-second timer starts once no key is pending. 0x400 ends the screen at once;
        // fire keys do so only while Game.inputArmed.
        if ((this.deadline < 0L) && (Game.pendingKey < 0))
          this.deadline = (Game.nowMillis + 3000L);
        if ((keys & 0x400) != 0) {
          this.deadline = Game.nowMillis;
        } else if (((keys & 0x300) != 0) && (Game.inputArmed)) {
          this.deadline = Game.nowMillis;
        }
      }
    }
  }
}
