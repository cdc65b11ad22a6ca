import javax.microedition.lcdui.Graphics;

/**
 * frameIndex is 1-based, and its sign is carried through every step unchanged. A value of 0 stops
 * animation.
 */
final class AnimatedSprite extends Node {
  private int tick;
  byte frameIndex;
  Font data;
  byte flags;
  int rate;
  byte[] frames;

  static {
    (new byte[1])[0] = 0;
  }

  AnimatedSprite() {
    this.frames = null;
    this.tick = 0;
    this.frameIndex = 0;
    this.flags = 0;
    this.data = null;
    this.rate = 0;
  }

  AnimatedSprite(Font paramFont) {
    this();
    setData(paramFont);
  }

  final void setData(Font paramFont) {
    this.data = paramFont;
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

  /**
   * Each update adds 256 to tick, and tick/rate frames are stepped, backward when rate is
   * negative. With rate 768 (speed 3 shifted by 8), one frame passes every third update.
   */
  final void update() {
    if ((this.rate == 0) || (this.frameIndex == 0))
      return;
    int i;
    int j;
    this.tick += 256;
    if ((i = this.tick / this.rate) != 0) {
      j = this.frames == null ? this.data.frameCount : this.frames.length;
      int k;
      if (this.frameIndex < 0)
        k = -this.frameIndex;
      else {
        k = this.frameIndex;
      }
      // Wrapping works 0-based, then 1 is added back.
      k = k - 1 + i;
      if (i > 0) {
        // Past the end, flag 128 loops and otherwise the index clamps to the last frame. Either
        // way flag 64 marks that the end was reached.
        if (k >= j) {
          if (hasFlag(128))
            k %= j;
          else {
            k = (byte)(j - 1);
          }
          setFlag(64, true);
        }
      } else if (k < 0) {
        // Backward wrap: with 4 frames, k = -1 becomes 3.
        if (hasFlag(128))
          k = (byte)(j + k % j);
        else {
          k = 0;
        }
        setFlag(64, true);
      }
      // Any leftover tick is dropped after each step.
      this.tick = 0;
      k++;
      this.frameIndex = (byte)(this.frameIndex < 0 ? -k : k);
    }
  }

  final int getFrame() {
    if (this.frames == null) {
      return this.frameIndex;
    }
    if (this.frameIndex < 0) {
      // The table entry takes the sign of frameIndex.
      return -this.frames[(-this.frameIndex - 1)];
    }
    return this.frames[(this.frameIndex - 1)];
  }

  final void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, byte paramByte)
  {
    if (Game.inRange(paramInt1, paramInt2, this.data.frame))
      this.data.drawFrame(paramGraphics, paramInt1, paramInt2, paramInt3, paramByte);
  }

  final void paint(Graphics paramGraphics)
  {
    int i = getFrame();
    drawFrame(paramGraphics, Game.toScreenX(this.position[0]), Game.toScreenY(this.position[1]), i, this.flags);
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

  final void setFrames(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean) {
    this.frames = paramArrayOfByte;
    this.rate = paramInt;
    setFlag(128, paramBoolean);
    setFlag(64, false);
    this.tick = 0;
    // A negative rate plays backward, so it starts on the last frame.
    this.frameIndex = paramInt < 0 ? (byte)getFrameCount() : (byte)1;
  }

  final void setPose(int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    setFrames(this.data.labelBytes[paramInt], (paramBoolean2 ? -this.data.labelIds[paramInt] : (int)this.data.labelIds[paramInt]) << 8, paramBoolean1);
  }

  final short[] getBounds()
  {
    return this.data.getFrameData(getFrame());
  }
}
