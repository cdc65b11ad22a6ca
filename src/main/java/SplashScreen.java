import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class SplashScreen extends Node {
  private static final int positionTolerance = Game.settleEpsilon;
  private static final int velocityTolerance = Game.settleEpsilon;
  private static final int animationRate = 40;
  private int position;
  private int velocity;
  private int target;
  private byte frameIndex;
  private long deadline;
  private int state;
  private Font sprites;

  /**
   * A deadline of 0 makes the first update start the intro at once, and state -1 loads the
   * hands-on frames there.
   */
  final void enter() {
    this.deadline = 0L;
    this.state = -1;
    Game.startMenu(this, animationRate, 1, 0);
  }

  /**
   * State 7 starts a new game on its first update and then shows the hands-on screen with its two
   * text lines.
   */
  final void exit() {
    this.deadline = 0L;
    this.state = 7;
    Game.startMenu(this, animationRate, 1, 0);
  }

  private void loadFrames(boolean paramBoolean) {
    try {
      this.sprites = Font.load(paramBoolean ? "/handson.s2" : "/splash.s2", (byte[][])null);
      this.frameIndex = 0;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
  }

  private void unloadFrames() {
    this.sprites = null;
  }

  /**
   * States 0, 1, 3 and 4 draw the current frame centred vertically at the sliding position. State
   * 2 leaves the screen blank.
   */
  final void paint(Graphics paramGraphics) {
    Game.fillBackground(paramGraphics, 16777215);
    if ((this.state == 0) || (this.state == 1)) {
      short[] arrayOfShort = this.sprites.getFrameData(this.frameIndex);
      this.sprites.drawFrame(paramGraphics, Game.toScreenX(this.position) - (arrayOfShort[2] >> 1), Game.centerY - (arrayOfShort[3] >> 1), this.frameIndex, (byte)0);
    } else if (this.state != 2)
      if ((this.state == 3) || (this.state == 4)) {
        short[] arrayOfShort = this.sprites.getFrameData(this.frameIndex);
        this.sprites.drawFrame(paramGraphics, Game.toScreenX(this.position) - (arrayOfShort[2] >> 1), Game.centerY - (arrayOfShort[3] >> 1), this.frameIndex, (byte)0);
      } else if (this.state == 8) {
        short[] arrayOfShort = this.sprites.getFrameRect(1);
        int i = TextLoader.getWidth(7, false);
        int k = Game.screenBottom - i - 2;
        int m = TextLoader.getWidth(49, true);
        int n = TextLoader.getWidth(50, false);
        // Center the image in the space left between the two text lines
        int j = Game.screenLeft + 2 + m + (k - (Game.screenLeft + 2) - m - n - arrayOfShort[3] >> 1);
        this.sprites.drawFrame(paramGraphics, Game.centerX - (arrayOfShort[2] >> 1), j >= 0 ? j : 0, 1, (byte)0);
        // Text 49 goes midway between the top margin and the image, and never above that margin.
        int i1 = j - m <= Game.screenLeft + 2 ? Game.screenLeft + 2 : Game.screenLeft + 2 + (j - (Game.screenLeft + 2) - m >> 1);
        TextLoader.drawString(paramGraphics, 49, Game.centerX, i1, true, true, Game.maxTextWidth);
        int i2 = j + arrayOfShort[3];
        // Text 50 goes midway between the image bottom and the space kept above the bottom line.
        // It is clamped so it cannot sink into that space.
        int i3 = i2 >= k - n ? k - n : i2 + (k - n - i2 >> 1);
        TextLoader.drawString(paramGraphics, 50, Game.centerX, i3, true, true, Game.maxTextWidth);
        if (Game.inputArmed)
          Game.paintSoftKeys(paramGraphics, -103, 7, 256);
        else
          Game.paintSoftKeys(paramGraphics, -1, 7, 256);
      }
  }

  // Springs the position toward the target; returns true once it has settled.
  private boolean slide() {
    // When already at the target, nothing moves and settling is not reported again.
    if (this.position == this.target)
      return false;
    // This pulls toward the target by 50/256 of the gap and then keeps 170/256 of the velocity.
    // The long math keeps the fixed-point product from overflowing. Moving from 0 toward 25600 at
    // rest, velocity becomes 5000 and then 3320.
    this.velocity = ((int)(this.velocity + ((this.target - this.position) * 50L >> 8)));
    this.velocity = ((int)(this.velocity * 170L >> 8));
    this.position += this.velocity;
    if ((Math.abs(this.position - this.target) <= positionTolerance) && (Math.abs(this.velocity) <= velocityTolerance)) {
      this.position = this.target;
      this.velocity = 0;
      return true;
    }
    return false;
  }

  /**
   * A deadline of -1 means wait for the slide; once the deadline passes, the state advances one
   * step. The intro runs 0 slide in, 1 slide out, 2 language choice, 3 and 4 the same for each
   * splash frame, then 5 after the prompt. The outro holds state 8 until dismissed, then goes to
   * 6.
   */
  final void update() {
    if ((this.deadline >= 0L) && (Game.nowMillis >= this.deadline)) {
      if (this.state < 0) {
        this.state = 0;
        loadFrames(true);
        this.frameIndex = 1;
        this.position = (Node.toFixed(-this.sprites.getFrameData(this.frameIndex)[2]) >> 1);
        this.velocity = 15000;
        this.target = Node.toFixed(Game.centerX);
        this.deadline = -1L;
      } else if (this.state == 0) {
        this.state = 1;
        short[] arrayOfShort = this.sprites.getFrameData(this.frameIndex);
        // The new target is half a frame beyond the right edge, so the frame leaves the screen
        // fully.
        this.target = Node.toFixed(Game.rightEdge + (arrayOfShort[2] >> 1));
        this.deadline = -1L;
      } else if (this.state == 1) {
        this.sprites = null;
        System.gc();
        this.state = 2;
        if (TextLoader.stringCount > 1) {
          this.deadline = -1L;
          Menu.runLanguageList(this);
        }
        // This overrides the -1 above, so the next update proceeds whether or not a language list
        // was shown.
        this.deadline = Game.nowMillis;
      } else if ((this.state == 2) || (this.state == 4)) {
        if (this.state == 2)
          loadFrames(false);
        // loadFrames reset the index to 0, so frames 1 through frameTotal are shown in turn.
        if (this.frameIndex < this.sprites.frameCount) {
          this.state = 3;
          this.frameIndex = ((byte)(this.frameIndex + 1));
          this.position = (Node.toFixed(-this.sprites.getFrameData(this.frameIndex)[2]) >> 1);
          this.velocity = 15000;
          this.target = Node.toFixed(Game.centerX);
          this.deadline = -1L;
        } else {
          this.sprites = null;
          System.gc();
          try {
            TextLoader.loadText(ResourceTable.getOption(3));
          } catch (IOException localIOException) {
            throw new RuntimeException(localIOException.toString());
          }
          this.state = 5;
          this.deadline = -1L;
          // Setting 0 stores the answer: 0 when the prompt returns true, 1 otherwise.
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
        short[] arrayOfShort = this.sprites.getFrameData(this.frameIndex);
        this.target = Node.toFixed(Game.rightEdge + (arrayOfShort[2] >> 1));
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
      int i = Game.getKeys();
      if (this.state == 2) {
        return;
      }
      if ((this.state == 0) || (this.state == 3)) {
        // The 2 second hold is counted from the first slide step, not from when the frame settles.
        if (this.deadline < 0L)
          this.deadline = (Game.nowMillis + 2000L);
        slide();
      } else if ((this.state == 1) || (this.state == 4)) {
        slide();
        // The next state begins as soon as the spring carries the frame past its target.
        if (this.position > this.target) {
          this.deadline = Game.nowMillis;
        }
      } else if (this.state == 8) {
        // The 3 second timeout starts only when no key is pending. Bit 0x400 ends the screen at
        // once, while bits 0x300 end it only once input is armed.
        if ((this.deadline < 0L) && (Game.pendingKey < 0))
          this.deadline = (Game.nowMillis + 3000L);
        if ((i & 0x400) != 0) {
          this.deadline = Game.nowMillis;
        } else if (((i & 0x300) != 0) && (Game.inputArmed)) {
          this.deadline = Game.nowMillis;
        }
      }
    }
  }
}
