/*
 * Runs a paddle built from two end pieces around a row of middle segments, which slides sideways
 * under held keys, can carry a ball and fires a pair of lasers. Each update counts down the laser
 * recoil and moves active lasers, hitting the first brick each one crosses. It then turns keys
 * into damped acceleration, keeps the paddle inside the grid's side bounds and collects any
 * power-ups it overlaps. A held ball is placed from the paddle every update, and positionBall also
 * precomputes the launch direction that paintAt can draw as a guide. The static sprites Font must
 * be set before reset builds the lasers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The paddle width grows in segments, speedLevel picks from speeds, and a held ball
 * rides on it until released.
 */
final class Paddle extends Node {
  static Font sprites = null;
  AnimatedSprite[] lasers;
  int speedLevel;
  int segments;
  /**
   * Box returned by getBounds: x and y offsets, width and height, in pixels relative to position;
   * getWidth adds the x offset on both sides.
   */
  short[] offsets;
  /**
   * Fixed-point x offset of the held ball from position[0], converted to pixels only when drawn.
   */
  int ballOffset;
  /**
   * Frames of laser recoil: paint lowers the paddle by this many pixels while update counts it
   * down.
   */
  byte cooldown;
  Ball heldBall;
  static final int speeds[] = { 400, 800, 1200 };
  /**
   * Reused box from computeBounds for the power-up overlap test; entries 0 and 2 are its x edges
   * and receive the wall correction.
   */
  private static int[] scratch = new int[4];

  Paddle() {
    this.lasers = null;
    this.offsets = new short[4];
    this.speedLevel = 1;
    this.segments = -1;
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
    // -1 matches no real count, so the setSize(1, 1) at the end always rebuilds the offsets and
    // width.
    this.segments = -1;
    this.heldBall = null;
    this.cooldown = 0;
    this.offsets[0] = 0;
    this.offsets[1] = 0;
    this.offsets[2] = 0;
    this.offsets[3] = 0;
    // The lasers are built once and reused. Flag 2 marks them idle, which fireLasers requires of
    // both.
    if (this.lasers == null) {
      this.lasers = new AnimatedSprite[2];
      for (int i = 0; i < this.lasers.length; i++) {
        this.lasers[i] = new AnimatedSprite(sprites);
        this.lasers[i].reset();
        this.lasers[i].type = 21;
        this.lasers[i].setFlag(2, true);
        this.lasers[i].velocity[0] = 0;
        this.lasers[i].velocity[1] = -3000;
        // Their rate stays 0, so AnimatedSprite.update leaves this frame fixed; Paddle.update
        // moves them instead.
        this.lasers[i].frameIndex = sprites.poses[0][3];
      }
    }
    // Places the paddle at current's centre x, half a cell plus the paddle height above current's
    // bottom.
    setPosition(current.getCenterX(), current.getBottom() - getPixelHeight() - (BrickLevel.cellSize >> 1));
    setSize(1, 1);
  }

  final void attachBall(Ball ball) {
    reset();
    ball.reset();
    // Flag 1024 lets positionBall slide the ball along the paddle as it moves, until releaseBall
    // clears it. The contains check keeps the paddle in the sprite list only once.
    setAndClearFlags(1024, 2);
    if (!BrickLevel.sprites.contains(this)) {
      BrickLevel.sprites.addElement(this);
    }
    catchBall(ball, getPixelWidth() >> 1);
  }

  final void catchBall(Ball ball, int offset) {
    // Only one ball is held; a previous one is launched rather than dropped.
    if (this.heldBall != null) {
      releaseBall();
    }
    this.heldBall = ball;
    this.ballOffset = offset;
    ball.velocity[1] = (ball.velocity[0] = 0);
    ball.setFlag(2, true);
    positionBall();
  }

  final void releaseBall() {
    setFlag(1024, false);
    // Launches from the same point that positionBall aimed from. moveTo then gets a span from the
    // paddle's left edge to its right edge, widened by one ball width, and the ball rejoins the
    // sprite list.
    this.heldBall.launch(this.position[0] + this.ballOffset, this.position[1] + Node.toFixed(this.offsets[1]) - Ball.halfSize, 0, 1000);

    int left = this.position[0] + Node.toFixed(this.offsets[0]) - Ball.halfSize;
    int right = left + Node.toFixed(this.offsets[2]) + this.heldBall.getPixelWidth();

    this.heldBall.moveTo(this.heldBall.position[0], this.heldBall.position[1], 1, left, 0, right, 0);
    BrickLevel.sprites.addElement(this.heldBall);
    this.heldBall = null;
  }

  /**
   * The speed level is clamped to 0..2. Width changes only when the segment count does: two end
   * pieces plus segmentCount middle segments. The paddle shifts left by half the growth to stay
   * centred, and a held ball keeps its relative place.
   */
  final void setSize(int segmentCount, int level) {
    if (level < 0) {
      this.speedLevel = 0;
    } else if (level >= speeds.length) {
      this.speedLevel = (speeds.length - 1);
    } else
      this.speedLevel = level;
    if (segmentCount != this.segments) {
      int oldWidth = getPixelWidth();
      this.segments = segmentCount;
      short[] endRect = sprites.getFrameData(sprites.poses[0][1]);
      this.offsets[0] = endRect[0];
      this.offsets[1] = endRect[1];
      this.offsets[3] = endRect[3];
      int segmentWidth = sprites.getFrameRect(sprites.poses[0][0])[2];
      endRect = sprites.getFrameRect(sprites.poses[0][1]);
      // Shift binds looser than the additions, so this is twice the end piece's reach past its
      // data offset, plus the segments. An end rect at x 0, width 6, with offset 0 and 8-pixel
      // segments gives 12 + 3 * 8 = 36 for three segments.
      this.offsets[2] = ((short)((endRect[0] + endRect[2] - this.offsets[0] << 1) + segmentWidth * segmentCount));
      int newWidth = getPixelWidth();
      this.position[0] -= (newWidth - oldWidth >> 1);
      if (this.heldBall != null)
        this.ballOffset = (this.ballOffset * newWidth / oldWidth);
    }
  }

  final void update()
  {
    // The recoil counts down even while flag 512 skips the rest of the update.
    if (this.cooldown > 0) {
      this.cooldown = ((byte)(this.cooldown - 1));
    }
    if (hasFlag(512)) {
      return;
    }
    // Active lasers rise by their velocity. Every cell row crossed since the last step is checked,
    // so a fast laser cannot skip a brick.
    for (int i = 0; i < this.lasers.length; i++) {
      if (!this.lasers[i].hasFlag(2)) {
        this.lasers[i].prevPosition[1] = this.lasers[i].position[1];
        this.lasers[i].position[1] += this.lasers[i].velocity[1];
        int laserHeight = this.lasers[i].getPixelHeight();
        int centerX = this.lasers[i].getCenterX();

        int cellX = BrickLevel.toCellX(centerX);
        int toRow = BrickLevel.toCellY(this.lasers[i].position[1] + laserHeight);
        int fromRow = BrickLevel.toCellY(this.lasers[i].prevPosition[1] + laserHeight);
        boolean stopped = false;

        // Walk the cells crossed this step; the first solid one is hit and stops the laser
        for (int row = fromRow; (row >= toRow) && (row >= 0); row--) {
          if ((stopped = BrickLevel.isCellSet(BrickLevel.occupancy, cellX, row))) {
            BrickLevel.hitBrick(cellX, row);
            break;
          }
        }

        // Passing the top of the grid also retires the laser.
        if ((!stopped) && (this.lasers[i].position[1] + laserHeight < BrickLevel.cellBounds[1][0])) {
          stopped = true;
        }
        if (stopped) {
          this.lasers[i].setFlag(2, true);
        }
      }
    }
    int keys = Game.getHeldKeys();
    int accel = 0;
    // One press releases a held ball and, with flag 2048, also fires the lasers.
    if ((keys & 0x300) != 0) {
      if (this.heldBall != null) {
        releaseBall();
      }
      if (hasFlag(2048)) {
        fireLasers();
      }
    }
    // 0x4 accelerates toward smaller x and 0x20 toward larger; flag 256 swaps the two.
    if ((keys & 0x4) != 0)
      accel = -speeds[this.speedLevel];
    else if ((keys & 0x20) != 0) {
      accel = speeds[this.speedLevel];
    }
    if (hasFlag(256)) {
      accel = -accel;
    }
    this.velocity[0] += accel;
    // Coasting or reversing keeps only 40/256 of the velocity each step, a hard brake. Holding a
    // direction keeps 200/256, so speed settles near a * 200 / 56, about 2857 for level 1's 800.
    if ((accel == 0) || ((accel < 0) && (this.velocity[0] > 0)) || ((accel > 0) && (this.velocity[0] < 0)))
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

    int correction = 0;

    if (this.position[0] != this.prevPosition[0]) {
      int edge = 0;
      // A side only counts when moving toward it. Pushing into the wall stops the paddle; drifting
      // into it rebounds at 160/256 of the speed, so -1000 becomes 625.
      if (((edge = getLeft()) < BrickLevel.cellBounds[0][0]) && (this.velocity[0] < 0)) {
        correction = BrickLevel.cellBounds[0][0] - edge;
        if (accel < 0)
          this.velocity[0] = 0;
        else
          this.velocity[0] = (this.velocity[0] * 160 / -256);
      }
      else if (((edge = BrickLevel.cellBounds[0][1] - getRight()) < 0) && (this.velocity[0] > 0))
      {
        correction = edge;
        if (accel > 0)
          this.velocity[0] = 0;
        else {
          this.velocity[0] = (this.velocity[0] * 160 / -256);
        }
      }

      // The position and the scratch box move together, so the power-up test sees the corrected
      // place.
      if (correction != 0) {
        this.position[0] += correction;
        scratch[0] += correction;
        scratch[2] += correction;
      }
    }

    int count = BrickLevel.sprites.size();
    for (int n = 0; n < count; n++) {
      Node node;
      AnimatedSprite powerUp;
      // Every sprite matching checkFlag(16, 2) that overlaps the paddle box is marked with flag
      // 256 and applied by its type.
      if ((node = (Node)BrickLevel.sprites.elementAt(n)).checkFlag(16, 2)) {
        if (node.intersects(scratch)) {
          powerUp = (AnimatedSprite)node;
          powerUp.setFlag(256, true);
          BrickLevel.applyPowerUp(powerUp.type);
          // The sound plays only for a valid power-up, while applyPowerUp runs regardless.
          if (BrickLevel.isGoodPowerUp(powerUp.type))
            BrickLevel.queueSound(3);
        }
      }
    }
    // Runs after the move, so the held ball follows this step's position.
    if (this.heldBall != null)
      positionBall();
  }

  final void positionBall()
  {
    // Maps the paddle's place between the side bounds onto the ball's place along the paddle. At
    // the left bound the offset is Ball.halfSize and at the right bound it is width -
    // Ball.halfSize, so between the bounds the ball stays over the paddle.
    if (hasFlag(1024)) {
      int width = getPixelWidth();
      int minX = BrickLevel.cellBounds[0][0];
      int maxX = BrickLevel.cellBounds[0][1] - width;
      int range = maxX - minX;
      int ballRange = width - (Ball.halfSize << 1);
      this.ballOffset = (Ball.halfSize + (this.position[0] - minX) * ballRange / range);
    }
    // hitSide 1, with the same start point and span as releaseBall, lets computeBounceOffset
    // predict the launch direction, which is scaled to Ball.stepSize for the aim guide.
    this.heldBall.hitSide = 1;
    this.heldBall.sweepStart[0] = (this.position[0] + this.ballOffset);
    this.heldBall.sweepStart[1] = (this.position[1] + Node.toFixed(this.offsets[1]) - Ball.halfSize);

    int left = this.position[0] + Node.toFixed(this.offsets[0]) - Ball.halfSize;
    int right = left + Node.toFixed(this.offsets[2]) + this.heldBall.getPixelWidth();

    this.heldBall.computeBounceOffset(this.heldBall.sweepStart[0], this.heldBall.sweepStart[1], this.heldBall.hitSide, left, 0, right, 0, this.heldBall.sweepEnd);

    Node.normalize(this.heldBall.sweepEnd, Ball.stepSize);
  }

  final void paint(Graphics g) {
    paintAt(g, Game.toScreenX(this.position[0]), Game.toScreenY(this.position[1]) + this.cooldown);
  }

  final void paintAt(Graphics g, int x, int y)
  {
    int arrowFrame = 0; int arrowX = 0; int shiftY = 0; int shiftX = 0;

    // Off-screen paddle: show an arrow at the nearest edge instead
    if (x >= Game.rightEdge) {
      arrowFrame = 3;
      arrowX = Game.rightEdge;
      shiftX = 0 - Game.sideGap;
    } else if (x + getWidth() <= Game.screenLeft) {
      arrowFrame = 1;
      arrowX = Game.screenLeft;
      shiftX = 0 + Game.sideGap;
    } else if (y > Game.screenBottom) {
      arrowFrame = 4;
      arrowX = x + (getWidth() >> 1);
      shiftY = 0 - Game.sideGap;
    }
    if (arrowFrame != 0) {
      // The arrow is kept inside the screen by one HUD glyph width on each side and drawn just
      // above the bottom HUD row; the shift nudges it inward by sideGap.
      int minX = Game.screenLeft + Game.hudFont.frame[2];
      if (arrowX < minX) {
        arrowX = minX;
      } else {
        int maxX = Game.rightEdge - Menu.arrows.frame[3] - Game.hudFont.frame[2];
        if (arrowX > maxX)
          arrowX = maxX;
      }

      Menu.arrows.drawFrame(g, arrowX + shiftX, Game.screenBottom - Game.hudFont.frame[3] - Menu.arrows.frame[3] + shiftY, arrowFrame, 0);
    } else {
      // Flag 2048 swaps in pose entry 2 for the end pieces. Segments are laid edge to edge after
      // the near end, and the far end uses the negated frame number.
      int endFrame = sprites.poses[0][hasFlag(2048) ? 2 : 1];
      int segmentFrame = sprites.poses[0][0];
      short[] endRect = sprites.getFrameRect(endFrame);
      short[] segmentRect = sprites.getFrameRect(segmentFrame);
      sprites.drawFrame(g, x, y, endFrame, 0);
      int drawX = x + (endRect[0] + endRect[2]);
      for (int i = 0; i < this.segments; i++) {
        sprites.drawFrame(g, drawX, y, segmentFrame, 0);
        drawX += segmentRect[2];
      }
      sprites.drawFrame(g, drawX, y, -endFrame, 0);
    }

    // When current has flag 8192, each ball without flag 2 whose hitSide is not negative, plus the
    // held ball, gets a white line from its sweep start along its sweep vector, with a marker
    // centred at the end.
    if (current.hasFlag(8192)) {
      for (int n = 0; n < BrickLevel.balls.length; n++) {
        if (((!BrickLevel.balls[n].hasFlag(2)) && (BrickLevel.balls[n].hitSide >= 0)) || (BrickLevel.balls[n] == this.heldBall))
        {
          int startX = Game.toScreenX(BrickLevel.balls[n].sweepStart[0]);
          int startY = Game.toScreenY(BrickLevel.balls[n].sweepStart[1]);
          int endX = startX + Node.toPixels(BrickLevel.balls[n].sweepEnd[0]);
          int endY = startY + Node.toPixels(BrickLevel.balls[n].sweepEnd[1]);

          g.setColor(16777215);
          g.drawLine(startX, startY, endX, endY);
          sprites.drawFrame(g, endX - (sprites.frame[2] >> 1), endY - (sprites.frame[3] >> 1), sprites.poses[0][4], 0);
        }
      }
    }

    if (this.heldBall != null)
      this.heldBall.paintAt(g, x + Node.toPixels(this.ballOffset), y + this.offsets[1] - Ball.halfWidth);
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
    return Integer.MAX_VALUE - 1;
  }

  final void fireLasers() {
    // Both lasers must be idle. They fire as a pair from two anchor points on the paddle and leave
    // a 2-frame recoil.
    if ((!this.lasers[0].hasFlag(2)) || (!this.lasers[1].hasFlag(2)))
      return;
    // Each shot adds both lasers to the sprite list again; update retires them with flag 2 when
    // they hit a brick or pass the grid top.
    this.lasers[0].anchorTo(this, 0x24, 20, false, false);
    this.lasers[0].setFlag(2, false);
    BrickLevel.sprites.addElement(this.lasers[0]);

    this.lasers[1].anchorTo(this, 40, 24, false, false);
    this.lasers[1].setFlag(2, false);
    BrickLevel.sprites.addElement(this.lasers[1]);

    this.cooldown = 2;

    BrickLevel.queueSound(5);
  }
}
