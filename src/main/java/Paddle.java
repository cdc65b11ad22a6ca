import javax.microedition.lcdui.Graphics;

/**
 * The paddle width grows in segments (lastSide), speedLevel picks from speeds, and a held ball
 * rides on it until released.
 */
final class Paddle extends Node {
  static Font sprites = null;
  AnimatedSprite[] wheels;
  int speedLevel;
  int lastSide;
  short[] offsets;
  int ballOffset;
  byte cooldown;
  Ball heldBall;
  static final int speeds[] = { 400, 800, 1200 };
  private static int[] scratch = new int[4];

  Paddle() {
    this.wheels = null;
    this.offsets = new short[4];
    this.speedLevel = 1;
    this.lastSide = -1;
    this.heldBall = null;
    this.cooldown = 0;
  }

  public final String toString() {
    return "Paddle(" + super.toString() + ")";
  }

  final void reset() {
    super.reset();
    this.velocity[0] = 0;
    this.velocity[1] = 0;
    setFlag(8, true);
    this.type = 18;
    this.lastSide = -1;
    this.heldBall = null;
    this.cooldown = 0;
    this.offsets[0] = 0;
    this.offsets[1] = 0;
    this.offsets[2] = 0;
    this.offsets[3] = 0;
    // The wheels are built once and reused. Flag 2 marks them idle, which launchWheels requires of
    // both.
    if (this.wheels == null) {
      this.wheels = new AnimatedSprite[2];
      for (int i = 0; i < this.wheels.length; i++) {
        this.wheels[i] = new AnimatedSprite(sprites);
        this.wheels[i].reset();
        this.wheels[i].type = 21;
        this.wheels[i].setFlag(2, true);
        this.wheels[i].velocity[0] = 0;
        this.wheels[i].velocity[1] = -3000;
        this.wheels[i].frameIndex = sprites.labelBytes[0][3];
      }
    }
    // The paddle is raised above the bottom limit by its half width plus half a cell.
    setPosition(current.getCenterX(), current.getBottom() - getPixelHeight() - (BrickLevel.cellSize >> 1));
    setSize(1, 1);
  }

  final void attachBall(Ball paramBall) {
    reset();
    paramBall.reset();
    setAndClearFlags(1024, 2);
    if (!BrickLevel.sprites.contains(this)) {
      BrickLevel.sprites.addElement(this);
    }
    // The ball starts held at the middle of the paddle.
    catchBall(paramBall, getPixelWidth() >> 1);
  }

  final void catchBall(Ball paramBall, int paramInt) {
    // Only one ball is held at a time, so a previous one is launched first.
    if (this.heldBall != null) {
      releaseBall();
    }
    this.heldBall = paramBall;
    this.ballOffset = paramInt;
    paramBall.velocity[1] = (paramBall.velocity[0] = 0);
    paramBall.setFlag(2, true);
    positionBall();
  }

  final void releaseBall() {
    setFlag(1024, false);
    this.heldBall.launch(this.position[0] + this.ballOffset, this.position[1] + Node.toFixed(this.offsets[1]) - Ball.halfSize, 0, 1000);

    // The horizontal limits span the paddle's top surface, widened by one ball size.
    int i = this.position[0] + Node.toFixed(this.offsets[0]) - Ball.halfSize;
    int j = i + Node.toFixed(this.offsets[2]) + this.heldBall.getPixelWidth();

    this.heldBall.moveTo(this.heldBall.position[0], this.heldBall.position[1], 1, i, 0, j, 0);
    BrickLevel.sprites.addElement(this.heldBall);
    this.heldBall = null;
  }

  /**
   * The speed level is clamped to 0..2. Width changes only when the segment count does: two end
   * pieces plus paramInt1 middle segments. The paddle shifts left by half the growth to stay
   * centred, and a held ball keeps its relative place.
   */
  final void setSize(int paramInt1, int paramInt2) {
    if (paramInt2 < 0) {
      this.speedLevel = 0;
    } else if (paramInt2 >= speeds.length) {
      this.speedLevel = (speeds.length - 1);
    } else
      this.speedLevel = paramInt2;
    if (paramInt1 != this.lastSide) {
      int i = getPixelWidth();
      this.lastSide = paramInt1;
      short[] arrayOfShort = sprites.getFrameData(sprites.labelBytes[0][1]);
      this.offsets[0] = arrayOfShort[0];
      this.offsets[1] = arrayOfShort[1];
      this.offsets[3] = arrayOfShort[3];
      int j = sprites.getFrameRect(sprites.labelBytes[0][0])[2];
      arrayOfShort = sprites.getFrameRect(sprites.labelBytes[0][1]);
      this.offsets[2] = ((short)((arrayOfShort[0] + arrayOfShort[2] - this.offsets[0] << 1) + j * paramInt1));
      int k = getPixelWidth();
      this.position[0] -= (k - i >> 1);
      if (this.heldBall != null)
        this.ballOffset = (this.ballOffset * k / i);
    }
  }

  final void update()
  {
    // cooldown is also the downward paint offset, giving a short recoil after a launch.
    if (this.cooldown > 0) {
      this.cooldown = ((byte)(this.cooldown - 1));
    }
    if (hasFlag(512)) {
      return;
    }
    // Active wheels rise by their velocity. Every cell row crossed since the last step is checked,
    // so a fast wheel cannot skip a brick.
    for (int i = 0; i < this.wheels.length; i++) {
      if (!this.wheels[i].hasFlag(2)) {
        this.wheels[i].prevPosition[1] = this.wheels[i].position[1];
        this.wheels[i].position[1] += this.wheels[i].velocity[1];
        int j = this.wheels[i].getPixelHeight();
        int k = this.wheels[i].getCenterX();

        int n = BrickLevel.toCellX(k);
        int m = BrickLevel.toCellY(this.wheels[i].position[1] + j);
        int i2 = BrickLevel.toCellY(this.wheels[i].prevPosition[1] + j);
        boolean bool = false;

        // Walk the cells crossed this step; the first solid one is hit and stops the wheel
        for (int i3 = i2; (i3 >= m) && (i3 >= 0); i3--) {
          if ((bool = BrickLevel.isCellSet(BrickLevel.occupancy, n, i3))) {
            BrickLevel.hitBrick(n, i3);
            break;
          }
        }

        // Passing the top of the grid also retires the wheel.
        if ((!bool) && (this.wheels[i].position[1] + j < BrickLevel.cellBounds[1][0])) {
          bool = true;
        }
        if (bool) {
          this.wheels[i].setFlag(2, true);
        }
      }
    }
    int i = Game.getHeldKeys();
    int j = 0;
    if ((i & 0x300) != 0) {
      if (this.heldBall != null) {
        releaseBall();
      }
      if (hasFlag(2048)) {
        launchWheels();
      }
    }
    if ((i & 0x4) != 0)
      j = -speeds[this.speedLevel];
    else if ((i & 0x20) != 0) {
      j = speeds[this.speedLevel];
    }
    // Flag 256 reverses the controls.
    if (hasFlag(256)) {
      j = -j;
    }
    this.velocity[0] += j;
    // With no input, or when reversing, only 40/256 of the velocity is kept so the paddle stops
    // quickly; while pushing, 200/256 is kept. Holding at level 1 (800) tends to about 2857, where
    // (v + 800) * 200/256 = v.
    if ((j == 0) || ((j < 0) && (this.velocity[0] > 0)) || ((j > 0) && (this.velocity[0] < 0)))
    {
      this.velocity[0] = (this.velocity[0] * 40 / 256);
      this.velocity[1] = (this.velocity[1] * 40 / 256);
    } else {
      this.velocity[0] = (this.velocity[0] * 200 / 256);
      this.velocity[1] = (this.velocity[1] * 200 / 256);
    }

    this.prevPosition[0] = this.position[0];
    this.prevPosition[1] = this.position[1];
    this.position[0] += this.velocity[0];
    this.position[1] += this.velocity[1];
    computeBounds(this.position[0], this.position[1], scratch);

    int k = 0;

    if (this.position[0] != this.prevPosition[0]) {
      int m = 0;
      if (((m = getLeft()) < BrickLevel.cellBounds[0][0]) && (this.velocity[0] < 0)) {
        k = BrickLevel.cellBounds[0][0] - m;
        // Pressing into the wall stops the paddle dead. Otherwise it bounces back at 160/256 of
        // its speed.
        if (j < 0)
          this.velocity[0] = 0;
        else
          this.velocity[0] = (this.velocity[0] * 160 / -256);
      }
      else if (((m = BrickLevel.cellBounds[0][1] - getRight()) < 0) && (this.velocity[0] > 0))
      {
        k = m;
        if (j > 0)
          this.velocity[0] = 0;
        else {
          this.velocity[0] = (this.velocity[0] * 160 / -256);
        }
      }

      // The bounds in scratch move with the correction, so the pickup test uses the corrected box.
      if (k != 0) {
        this.position[0] += k;
        scratch[0] += k;
        scratch[2] += k;
      }
    }

    int m = BrickLevel.sprites.size();
    for (int n = 0; n < m; n++) {
      Node localNode;
      AnimatedSprite localAnimatedSprite;
      if ((localNode = (Node)BrickLevel.sprites.elementAt(n)).checkFlag(16, 2)) {
        if (localNode.intersects(scratch)) {
          localAnimatedSprite = (AnimatedSprite)localNode;
          localAnimatedSprite.setFlag(256, true);
          BrickLevel.applyPowerUp(localAnimatedSprite.type);
          // The sound plays only for a valid power-up, while applyPowerUp runs regardless.
          if (BrickLevel.isGoodPowerUp(localAnimatedSprite.type))
            BrickLevel.queueSound(3);
        }
      }
    }
    if (this.heldBall != null)
      positionBall();
  }

  final void positionBall()
  {
    // While flag 1024 is set, the ball slides across the paddle in step with the paddle's place in
    // the field. At the left wall it sits halfSize from the left end, and at the right wall
    // halfSize from the right end.
    if (hasFlag(1024)) {
      int i = getPixelWidth();
      int j = BrickLevel.cellBounds[0][0];
      int k = BrickLevel.cellBounds[0][1] - i;
      int m = k - j;
      int n = i - (Ball.halfSize << 1);
      this.ballOffset = (Ball.halfSize + (this.position[0] - j) * n / m);
    }
    this.heldBall.hitSide = 1;
    this.heldBall.sweepStart[0] = (this.position[0] + this.ballOffset);
    this.heldBall.sweepStart[1] = (this.position[1] + Node.toFixed(this.offsets[1]) - Ball.halfSize);

    int i = this.position[0] + Node.toFixed(this.offsets[0]) - Ball.halfSize;
    int j = i + Node.toFixed(this.offsets[2]) + this.heldBall.getPixelWidth();

    // This fills sweepEnd with the aim preview that paintAt draws when effect 8192 is on.
    this.heldBall.computeBounceOffset(this.heldBall.sweepStart[0], this.heldBall.sweepStart[1], this.heldBall.hitSide, i, 0, j, 0, this.heldBall.sweepEnd);

    Node.normalize(this.heldBall.sweepEnd, Ball.stepSize);
  }

  final void paint(Graphics paramGraphics) {
    paintAt(paramGraphics, Game.toScreenX(this.position[0]), Game.toScreenY(this.position[1]) + this.cooldown);
  }

  final void paintAt(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    int i = 0; int j = 0; int k = 0; int m = 0;

    // Off-screen paddle: show an arrow at the nearest edge instead
    if (paramInt1 >= Game.rightEdge) {
      i = 3;
      j = Game.rightEdge;
      m = 0 - Game.sideGap;
    } else if (paramInt1 + getWidth() <= Game.screenLeft) {
      i = 1;
      j = Game.screenLeft;
      m = 0 + Game.sideGap;
    } else if (paramInt2 > Game.screenBottom) {
      i = 4;
      j = paramInt1 + (getWidth() >> 1);
      k = 0 - Game.sideGap;
    }
    if (i != 0) {
      int n = Game.screenLeft + Game.hudFont.frame[2];
      if (j < n) {
        j = n;
      } else {
        int i1 = Game.rightEdge - Menu.sharedResource.frame[3] - Game.hudFont.frame[2];
        if (j > i1)
          j = i1;
      }

      Menu.sharedResource.drawFrame(paramGraphics, j + m, Game.screenBottom - Game.hudFont.frame[3] - Menu.sharedResource.frame[3] + k, i, (byte)0);
    } else {
      // Pose 2 replaces the end piece while flag 2048 is set. The far end reuses that piece with a
      // negated frame index.
      int n = sprites.labelBytes[0][hasFlag(2048) ? 2 : 1];
      int i1 = sprites.labelBytes[0][0];
      short[] arrayOfShort = sprites.getFrameRect(n);
      short[] arrayOfShort1 = sprites.getFrameRect(i1);
      sprites.drawFrame(paramGraphics, paramInt1, paramInt2, n, (byte)0);
      int i2 = paramInt1 + (arrayOfShort[0] + arrayOfShort[2]);
      for (int i3 = 0; i3 < this.lastSide; i3++) {
        sprites.drawFrame(paramGraphics, i2, paramInt2, i1, (byte)0);
        i2 += arrayOfShort1[2];
      }
      sprites.drawFrame(paramGraphics, i2, paramInt2, -n, (byte)0);
    }

    if (current.hasFlag(8192)) {
      // The preview is drawn for each moving ball with a hit side, and for the held ball.
      for (int n = 0; n < BrickLevel.balls.length; n++) {
        if (((!BrickLevel.balls[n].hasFlag(2)) && (BrickLevel.balls[n].hitSide >= 0)) || (BrickLevel.balls[n] == this.heldBall))
        {
          int i1 = Game.toScreenX(BrickLevel.balls[n].sweepStart[0]);
          int i2 = Game.toScreenY(BrickLevel.balls[n].sweepStart[1]);
          int i3 = i1 + Node.toPixels(BrickLevel.balls[n].sweepEnd[0]);
          int i4 = i2 + Node.toPixels(BrickLevel.balls[n].sweepEnd[1]);

          paramGraphics.setColor(16777215);
          paramGraphics.drawLine(i1, i2, i3, i4);
          sprites.drawFrame(paramGraphics, i3 - (sprites.frame[2] >> 1), i4 - (sprites.frame[3] >> 1), sprites.labelBytes[0][4], (byte)0);
        }
      }
    }

    if (this.heldBall != null)
      this.heldBall.paintAt(paramGraphics, paramInt1 + Node.toPixels(this.ballOffset), paramInt2 + this.offsets[1] - Ball.halfWidth);
  }

  final int getWidth()
  {
    return this.offsets[2] + (this.offsets[0] << 1);
  }

  final int getHeight() {
    return sprites.frame[3];
  }

  final short[] getBounds() {
    return this.offsets;
  }

  final int getDepth() {
    // This returns Integer.MAX_VALUE - 1.
    return 2147483646;
  }

  final void launchWheels() {
    // Both wheels must be idle. They fire as a pair from two anchor points on the paddle and leave
    // a 2-frame recoil.
    if ((!this.wheels[0].hasFlag(2)) || (!this.wheels[1].hasFlag(2)))
      return;
    this.wheels[0].anchorTo(this, 0x24, 20, false, false);
    this.wheels[0].setFlag(2, false);
    BrickLevel.sprites.addElement(this.wheels[0]);

    this.wheels[1].anchorTo(this, 40, 24, false, false);
    this.wheels[1].setFlag(2, false);
    BrickLevel.sprites.addElement(this.wheels[1]);

    this.cooldown = 2;

    BrickLevel.queueSound(5);
  }
}
