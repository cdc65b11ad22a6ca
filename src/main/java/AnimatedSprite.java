/*
 * Plays frame animations from a shared Font and draws the current frame at the node's screen
 * position. setFrames or setPose picks a frame sequence and a rate; a null sequence means all of
 * the Font's frames. update then moves a signed, 1-based frameIndex, and getFrame turns it into
 * the frame number that paint and getBounds use.
 */
import javax.microedition.lcdui.Graphics;

final class AnimatedSprite extends Node {
  private int tick;
  byte frameIndex;
  Font data;
  byte flags;
  int rate;
  byte[] frames;

  AnimatedSprite() {
    this.frames = null;
    this.tick = 0;
    this.frameIndex = 0;
    this.flags = 0;
    this.data = null;
    this.rate = 0;
  }

  AnimatedSprite(Font font) {
    this();
    setData(font);
  }

  final void setData(Font font) {
    this.data = font;
    this.tick = 0;
    this.frames = null;
    this.frameIndex = 1;
  }

  final void reset() {
    super.reset();
    this.tick = 0;
    this.frameIndex = 1;
    this.frames = null;
    this.rate = 0;
    setFlag(128, true);
  }

  final void update() {
    if ((this.rate == 0) || (this.frameIndex == 0))
      return;
    int steps;
    int count;
    // Each call adds 256, so rate is ticks per frame in 8.8 fixed point. With rate 512 the first
    // call gives 0 steps and the second gives 1, while a negative rate gives negative steps and
    // plays backward. The tick restarts at 0 after any advance, so the remainder is dropped.
    this.tick += 256;
    if ((steps = this.tick / this.rate) != 0) {
      count = this.frames == null ? this.data.frameCount : this.frames.length;
      int index;
      if (this.frameIndex < 0)
        index = -this.frameIndex;
      else {
        index = this.frameIndex;
      }
      // Only the magnitude moves here; the sign of frameIndex is put back at the end.
      index = index - 1 + steps;
      // On running off either end, flag 128 wraps around; without it the index sticks at the last
      // or first frame. Flag 64 is raised in both cases.
      if (steps > 0) {
        if (index >= count) {
          if (hasFlag(128))
            index %= count;
          else {
            index = (byte)(count - 1);
          }
          setFlag(64, true);
        }
      } else if (index < 0) {
        // Backward wrap: with 4 frames, index = -1 becomes 3.
        if (hasFlag(128))
          index = (byte)(count + index % count);
        else {
          index = 0;
        }
        setFlag(64, true);
      }
      this.tick = 0;
      index++;
      this.frameIndex = (byte)(this.frameIndex < 0 ? -index : index);
    }
  }

  final int getFrame() {
    if (this.frames == null) {
      return this.frameIndex;
    }
    if (this.frameIndex < 0) {
      return -this.frames[(-this.frameIndex - 1)];
    }
    return this.frames[(this.frameIndex - 1)];
  }

  final void drawFrame(Graphics g, int x, int y, int frame, byte flipFlag)
  {
    if (Game.inRange(x, y, this.data.frame))
      this.data.drawFrame(g, x, y, frame, flipFlag);
  }

  final void paint(Graphics g)
  {
    int frame = getFrame();
    drawFrame(g, Game.toScreenX(this.position[0]), Game.toScreenY(this.position[1]), frame, this.flags);
  }

  final int getHeight()
  {
    return this.data.frame[3];
  }

  final int getWidth() {
    return this.data.frame[2];
  }

  final int getFrameCount()
  {
    if (this.frames == null) {
      return this.data.frameCount;
    }
    return this.frames.length;
  }

  final void setFrames(byte[] sequence, int newRate, boolean loop) {
    this.frames = sequence;
    this.rate = newRate;
    setFlag(128, loop);
    setFlag(64, false);
    this.tick = 0;
    // A backward rate starts on the last position, so stepping down plays the whole sequence.
    this.frameIndex = newRate < 0 ? (byte)getFrameCount() : 1;
  }

  final void setPose(int pose, boolean loop, boolean backward)
  {
    setFrames(this.data.poses[pose], (backward ? -this.data.poseSpeeds[pose] : this.data.poseSpeeds[pose]) << 8, loop);
  }

  final short[] getBounds()
  {
    return this.data.getFrameData(getFrame());
  }
}
