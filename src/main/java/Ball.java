/*
 * Moves a ball in fixed-point level coordinates each frame. update can steer it from held keys,
 * then advances it by its velocity, reflects it off the level bounds, traces its path through the
 * brick grid and tests it against every collidable sprite. Paddles can catch the ball or deflect
 * it by where it lands. setDirection is where bounces flip velocity signs, and it also drives the
 * loop-breaking counter bounceCount. The static resumeTime and hitPoint are shared by all balls:
 * resumeTime gates both the ghost state (flag 256) and the bomb power, and hitPoint is scratch
 * space for collision points and for markNearbyTiles' cell list.
 */
import javax.microedition.lcdui.Graphics;

final class Ball extends Node
{
	/**
	 * Length that checkCollision scales its predicted bounce direction to: five grid cells in
	 * level units.
	 */
	final static int stepSize = 5 * BrickLevel.cellSize;
	static Font sprites = null;
	/**
	 * halfWidth is half the width of sprite frame 1 in pixels; halfSize is the same radius in
	 * fixed-point, used to inflate every box the ball is tested against so the ball can be handled
	 * as a point.
	 */
	static int halfWidth;
	static int halfSize;
	/**
	 * Shared by all balls and set to 1300 by reset; every normalize call here rescales velocity to
	 * this length.
	 */
	static int speed;
	/**
	 * Side of the last bounce (0 to 3) or -1; paintAt uses it to choose a squashed frame and then
	 * resets it.
	 */
	int facing = -1;
	/**
	 * Scratch buffer shared by all balls: a crossing point from projectPointBounded (axes swapped
	 * for top and bottom sides), or up to 16 packed cells in markNearbyTiles.
	 */
	static int[] hitPoint = new int[16];
	/**
	 * Bounces since the last brick hit or paddle-top hit; once it passes 10, setDirection bends
	 * the path to break repeating loops.
	 */
	int bounceCount = 0;
	int hitSide = -1;
	/**
	 * Filled by checkCollision: the predicted paddle contact point and the bounce direction scaled
	 * to stepSize.
	 */
	int[] sweepStart = new int[2];
	int[] sweepEnd = new int[2];
	/**
	 * Deadline in Game.nowMillis time: until it passes, the ghost flag cannot clear and the bomb
	 * power stays off.
	 */
	private static long resumeTime;
	
	final static void setSpriteSheet(Font sheet)
	{
		sprites = sheet;
		halfWidth = sprites.getFrameRect(1)[2] >> 1;
		halfSize = toFixed(halfWidth);
	}
	
	final void reset()
	{
		super.reset();
		type = 17;
		velocity[0] = velocity[1] = 0;
		resumeTime = 0L;
		speed = 1300;
	}
	
	final void launch(int x, int y, int vx, int vy)
	{
		setFlag(2, false);
		setPosition(x, y);
		velocity[0] = vx;
		velocity[1] = vy;
		// Only the direction of (vx, vy) is kept; normalize sets its length to speed.
		normalize(velocity, speed);
	}
	
	final void setDirection(int dir)
	{
		// Direction 0 makes x velocity non-positive and 2 makes it non-negative, 1 and 3 do the
		// same for y, and -1 reverses both axes.
		facing = dir;

		if ((dir == 0 && velocity[0] > 0) || 
			(dir == 2 && velocity[0] < 0) || 
			dir == -1)
			velocity[0] *= -1;

		if ((dir == 1 && velocity[1] > 0) || 
			(dir == 3 && velocity[1] < 0) || 
			dir == -1)
			velocity[1] *= -1;

		// After many bounces without a hit, steepen the flatter axis
		if (bounceCount > 10)
		{
			// Doubling the smaller component changes the angle; for example (200, 1284) becomes
			// (400, 1284) before being rescaled to speed.
			if (Math.abs(velocity[0]) < Math.abs(velocity[1]))
				velocity[0] <<= 1;
			else
				velocity[1] <<= 1;

			Node.normalize(velocity, speed);
			bounceCount = 0;
		}
	}

	private boolean bounceOffWalls()
	{
		boolean bounced = false;

		// Axis 0 is x and axis 1 is y; the velocity sign check means a ball already moving back
		// inside is not reflected again.
		for (int i = 0; i < 2; i++)
		{
			int fromMin;

			if ((fromMin = position[i] - halfSize - BrickLevel.cellBounds[i][0]) < 0 && velocity[i] < 0)
			{
				setDirection(i == 0 ? 2 : 3);
				position[i] = BrickLevel.cellBounds[i][0] + halfSize;
				bounceCount++;
				BrickLevel.queueSound(0);
				bounced = true;
			}
			else
			{
				int pastMax;

				if ((pastMax = position[i] + halfSize - BrickLevel.cellBounds[i][1]) > 0 && velocity[i] > 0)
				{
					boolean allowed = true;

					if (i == 1)
					{
						// The bottom edge reflects only while the meter has charge, and each such
						// bounce spends one unit; at zero the ball passes through and update later
						// flags it lost.
						if (BrickLevel.meterValue > 0)
						{
							BrickLevel.meterValue--;
							BrickLevel.queueSound(4);
							setFlag(256, false);
						}
						else
							allowed = false;
					}

					if (allowed)
					{
						setDirection(i == 0 ? 0 : 1);
						position[i] = BrickLevel.cellBounds[i][1] - halfSize;
						bounceCount++;
						BrickLevel.queueSound(0);
						bounced = true;
					}
				}
			}
		}

		// update uses this result after a sprite collision to detect a ball pinned against a wall.
		return bounced;
	}

	final void update()
	{
		if (hasFlag(64))
		{
			int keys;

			// Each held direction adds 1000, and the sum is damped to 160/256; holding one key
			// from rest gives 625, then 1015, and settles near 1666.
			if (((keys = Game.getHeldKeys()) & 2) != 0)
				velocity[1] -= 1000;
			else if ((keys & 0x40) != 0)
				velocity[1] += 1000;

			if ((keys & 4) != 0)
				velocity[0] -= 1000;
			else if ((keys & 0x20) != 0)
				velocity[0] += 1000;

			velocity[0] = velocity[0] * 160 / 256;
			velocity[1] = velocity[1] * 160 / 256;
		}

		// The previous position is the start of the swept segment used by brick tracing and sprite
		// tests.
		prevPosition[0] = position[0];
		prevPosition[1] = position[1];
		position[0] += velocity[0];
		position[1] += velocity[1];
		bounceOffWalls();

		if (hasFlag(256))
		{
			// Ghost mode ends only after resumeTime and once the ball's centre is in a free cell,
			// so the ball is not released inside a brick.
			if (Game.nowMillis > resumeTime && !BrickLevel.isCellSet(BrickLevel.occupancy, BrickLevel.toCellX(position[0]), BrickLevel.toCellY(position[1])))
				setFlag(256, false);
		}
		else
		{
			// traceBricks reports a contact on the segment through BrickLevel's path fields; a
			// pathDirection of -1 is handled below as a corner contact.
			if (BrickLevel.traceBricks(prevPosition[0], prevPosition[1], position[0], position[1]))
			{
				boolean hit = false;
				int pathCellX = BrickLevel.pathCellX;
				int pathCellY = BrickLevel.pathCellY;
				int pathX = BrickLevel.pathX;
				int pathY = BrickLevel.pathY;
				int pathDirection = BrickLevel.pathDirection;
				// The bomb power acts only while bombRange is positive and resumeTime has passed,
				// so for two seconds after markNearbyTiles runs, contacts use ordinary hits.
				boolean powered = BrickLevel.bombRange > 0 && Game.nowMillis > resumeTime;

				if (pathDirection == -1)
				{
					// nextX and nextY step one cell back toward where the ball came from on each
					// axis; which of them is occupied decides which velocity component flips.
					int nextX = pathCellX + (prevPosition[0] < position[0] ? -1 : 1);
					int nextY = pathCellY + (prevPosition[1] < position[1] ? -1 : 1);
					boolean blockedX = BrickLevel.isCellSet(BrickLevel.occupancy, nextX, pathCellY);
					boolean blockedY = BrickLevel.isCellSet(BrickLevel.occupancy, pathCellX, nextY);

					if (powered)
						hit = markNearbyTiles(BrickLevel.bombRange) > 0;

					// With both neighbours free the ball met a lone corner and reverses fully.
					// With only one neighbour free, the component on that neighbour's axis flips.
					// With both blocked it hits one neighbour, trying the second only if the first
					// gives no hit, and reverses.
					if (!blockedX && !blockedY)
					{
						if (!powered)
							hit = BrickLevel.hitBrick(pathCellX, pathCellY);

						setDirection(-1);
					}
					else if (!blockedX)
					{
						if (!powered)
							hit = BrickLevel.hitBrick(pathCellX, pathCellY);

						setDirection(prevPosition[0] < position[0] ? 0 : 2);
					}
					else if (!blockedY)
					{
						if (!powered)
							hit = BrickLevel.hitBrick(pathCellX, pathCellY);

						setDirection(prevPosition[1] < position[1] ? 1 : 3);
					}
					else
					{
						if (!powered)
							hit = BrickLevel.hitBrick(nextX, pathCellY) || BrickLevel.hitBrick(pathCellX, nextY);

						setDirection(-1);
					}
				}
				else
				{
					if (powered)
						hit = markNearbyTiles(BrickLevel.bombRange) > 0;
					else
						hit = BrickLevel.hitBrick(pathCellX, pathCellY);

					setDirection(pathDirection);
				}

				// Placing the ball one unit past the contact point along its new velocity keeps
				// the next trace from starting on the brick surface.
				position[0] = pathX + (velocity[0] < 0 ? -1: 1);
				position[1] = pathY + (velocity[1] < 0 ? -1 : 1);

				// Only a real brick hit clears bounceCount; a miss counts toward the loop breaker
				// in setDirection.
				if (hit)
				{
					bounceCount = 0;
					BrickLevel.queueSound(2);
				}
				else
				{
					bounceCount++;
					BrickLevel.queueSound(0);
				}
			}

			for (int i = 0, n = BrickLevel.sprites.size(); i < n; i++)
			{
				Node other;

				// Flag 8 marks sprites to test; a paddle (type 18) is tested only while the ball
				// moves down or level, so it is never hit from below.
				if ((other = (Node) BrickLevel.sprites.elementAt(i)).hasFlag(8) && (other.type != 18 || position[1] >= prevPosition[1]))
				{
					// Expand the other sprite's bounds by the ball radius
					short[] offsets = other.getBounds();
					int left = other.position[0] + toFixed(offsets[0]) - halfSize;
					int top = other.position[1] + toFixed(offsets[1]) - halfSize;
					int right = left + toFixed(offsets[2]) + (halfSize << 1);
					int bottom = top + toFixed(offsets[3]) + (halfSize << 1);
					int side = -1;

					// If the ball started inside the inflated box, the other sprite moved into it,
					// so that sprite's own motion picks the side; vertical motion is checked last
					// and wins.
					if (overlaps(left, top, right, bottom, prevPosition[0], prevPosition[1], prevPosition[0], prevPosition[1]))
					{
						if (other.prevPosition[0] != other.position[0])
						{
							if (other.prevPosition[0] > other.position[0])
							{
								side = 0;
								hitPoint[0] = left;
								hitPoint[1] = position[1];
							}
							else
							{
								side = 2;
								hitPoint[0] = right;
								hitPoint[1] = position[1];
							}
						}

						if (other.prevPosition[1] != other.position[1])
						{
							if (other.prevPosition[1] > other.position[1])
							{
								side = 1;
								hitPoint[0] = top;
								hitPoint[1] = position[0];
							}
							else
							{
								side = 3;
								hitPoint[0] = bottom;
								hitPoint[1] = position[0];
							}
						}
					}
					else
					{
						// Otherwise the swept segment is tested against each edge it crosses from
						// outside, and side is set only when projectPointBounded returns true.
						if (prevPosition[0] <= left && position[0] > left)
						{
							if (Node.projectPointBounded(prevPosition[0], prevPosition[1], position[0], position[1], left, top, bottom, hitPoint))
								side = 0;
						}
						else if (prevPosition[0] >= right && position[0] < right)
						{
							if (Node.projectPointBounded(prevPosition[0], prevPosition[1], position[0], position[1], right, top, bottom, hitPoint))
								side = 2;
						}

						// Top and bottom are tested only when no left or right hit was found.
						// projectPointBounded receives the axes swapped.
						if (side < 0)
						{
							if (prevPosition[1] <= top && position[1] > top)
							{
								if (Node.projectPointBounded(prevPosition[1], prevPosition[0], position[1], position[0], top, left, right, hitPoint))
									side = 1;
							}
							else if (prevPosition[1] >= bottom && position[1] < bottom)
							{
								if (Node.projectPointBounded(prevPosition[1], prevPosition[0], position[1], position[0], bottom, left, right, hitPoint))
									side = 3;
							}
						}
					}

					if (side >= 0)
					{
						int hitX, hitY;

						// Undo the axis swap used for top and bottom contacts.
						if (side == 0 || side == 2)
						{
							hitX = hitPoint[0];
							hitY = hitPoint[1];
						}
						else
						{
							hitX = hitPoint[1];
							hitY = hitPoint[0];
						}

						if (other.type == 18)
						{
							if (side == 1)
							{
								int offset, needMove = 1;
						
								// A catching paddle (flag 128) holds the ball only when the
								// contact offset is at least halfSize and at most getWidth() minus
								// halfSize; otherwise moveTo bounces it at an angle set by the
								// offset.
								if (other.hasFlag(128) && (offset = hitX - other.position[0]) >= halfSize && offset <= other.getWidth() - halfSize)
								{
									((Paddle) other).catchBall(this, offset);
									needMove = 0;
								}
								
								if (needMove != 0)
									moveTo(hitX, hitY, side, left, top, right, bottom);
								
								((Paddle) other).cooldown = 1;
							}
							else
							{	
								// On a paddle's side or underside the ball is reflected; if that
								// pushes it into a wall, it is squeezed, so it turns ghost for 1.5
								// s and skips bricks until free.
								position[0] = hitX;
								position[1] = hitY;
								setDirection(side);

								if (bounceOffWalls())
								{
									setFlag(256, true);
									resumeTime = Game.nowMillis + 1500L;
								}
							}

							BrickLevel.queueSound(1);
						}
						else
						{
							position[0] = hitX;
							position[1] = hitY;
							setDirection(side);

							// Type 20 sprites get the same squeeze check; other types only reflect
							// the ball.
							if (other.type == 20 && bounceOffWalls())
							{
								setFlag(256, true);
								resumeTime = Game.nowMillis + 1500L;
							}
						}
					}
				}
			}
		}

		// Flag 2 marks the ball as lost; launch clears it.
		if (getTop() > BrickLevel.limitY)
			setFlag(2, true);
	}

	final void paint(Graphics g)
	{
		paintAt(g, Game.toScreenX(position[0]), Game.toScreenY(position[1]));
	}

	final void paintAt(Graphics g, int x, int y)
	{
		// A ghost ball is drawn only while Game.arrowGap is zero.
		if (!hasFlag(256) || Game.arrowGap == 0)
		{
			x -= sprites.frame[2] >> 1;
			y -= sprites.frame[3] >> 1;

			byte[] frames;
			// Pose 1 is used while the bomb power is active; within a pose, entry 0 is the normal
			// frame, 2 the horizontally squashed one and 1 the vertically squashed one.
			byte frame = (frames = sprites.poses[BrickLevel.bombRange > 0 && Game.nowMillis > resumeTime ? 1 : 0])[0];
			short[] bounds = sprites.getFrameRect(frame);

			// Swap to a squashed frame and keep its contact edge aligned
			if (facing == 0 || facing == 2)
			{
				frame = frames[2];
				short[] squashedBounds = sprites.getFrameRect(frame);

				// Facing 0 lines up right edges and 2 left edges; facing 1 lines up bottom edges
				// and 3 top edges.
				if (facing == 0)
					x += bounds[0] + bounds[2] - (squashedBounds[0] + squashedBounds[2]);
				else
					x += bounds[0] - squashedBounds[0];
			}
			else if (facing == 1 || facing == 3)
			{
				frame = frames[1];
				short[] squashedBounds = sprites.getFrameRect(frame);

				if (facing == 1)
					y += bounds[1] + bounds[3] - (squashedBounds[1] + squashedBounds[3]);
				else
					y += bounds[1] - squashedBounds[1];
			}

			sprites.drawFrame(g, x, y, frame, 0);
		}

		// Clearing facing means the squash shows only on the first paint after a bounce.
		facing = -1;
	}

	final int getWidth()
	{
		return sprites.frame[2];
	}

	final int getHeight()
	{
		return sprites.frame[3];
	}

	/**
	 * Writes a direction from the box centre toward the contact, with the contact side's axis
	 * fixed at half the box size; on the top of a box 100 wide, a hit 25 right of centre gives
	 * (25, -50), steeper near the centre and 45 degrees at the ends.
	 */
	final void computeBounceOffset(int x, int y, int side, int left, int top, int right, int bottom, int[] out)
	{
		if (side == 0 || side == 2)
		{
			int half = ((bottom - top) >> 1);
			out[0] = side == 0 ? -half : half;
			out[1] = y - (top + half);
		}
		else if (side == 1 || side == 3)
		{
			int half = ((right - left) >> 1);
			out[0] = x - (left + half);
			out[1] = side == 1 ? -half : half;
		}
	}

	/**
	 * Used for paddle-top hits: velocity takes its angle from where on the paddle the ball landed,
	 * and bounceCount restarts.
	 */
	final void moveTo(int x, int y, int side, int left, int top, int right, int bottom)
	{
		position[0] = x;
		position[1] = y;
		computeBounceOffset(x, y, side, left, top, right, bottom, velocity);
		normalize(velocity, speed);
		facing = side;
		bounceCount = 0;
	}

	final int getLeft()
	{
		return position[0] - halfSize;
	}

	final int getTop()
	{
		return position[1] - halfSize;
	}

	final int getRight()
	{
		return position[0] + halfSize;
	}

	final int getBottom()
	{
		return position[1] + halfSize;
	}

	/**
	 * Predicts a hit on the paddle's top during the next step without moving the ball; hitSide
	 * stays -1 when none is found, including when the ball has no vertical speed.
	 */
	final void checkCollision(Paddle paddle)
	{
		hitSide = -1;

		if (velocity[1] == 0)
			return;

		short[] offsets = paddle.offsets;
		int left = paddle.position[0] + toFixed(offsets[0]) - halfSize;
		int top = paddle.position[1] + toFixed(offsets[1]) - halfSize;
		int right = left + toFixed(offsets[2]) + (halfSize << 1);
		int bottom = top + toFixed(offsets[3]) + (halfSize << 1);
		int nextX = position[0] + velocity[0];
		int nextY = position[1] + velocity[1];

		if (position[1] <= top && velocity[1] > 0)
			if (projectPointBounded(position[1], position[0], nextY, nextX, top, left, right, hitPoint))
				hitSide = 1;

		// hitPoint holds the top-edge crossing as (y, x), so it is swapped back into (x, y) here.
		if (hitSide >= 0)
		{
			sweepStart[0] = hitPoint[1];
			sweepStart[1] = hitPoint[0];
			computeBounceOffset(sweepStart[0], sweepStart[1], hitSide, left, top, right, bottom, sweepEnd);
			Node.normalize(sweepEnd, stepSize);
		}
	}

	/**
	 * Collects at most 16 brick cells, the length of hitPoint, around the ball, breaks them and
	 * returns how many were found.
	 */
	final int markNearbyTiles(int range)
	{
		// The search covers a square range+2 cells across, centred on the ball. For example,
		// bombRange 1 gives 3 cells.
		range += 2;
		int minX = BrickLevel.toCellX(position[0] - ((range * BrickLevel.cellSize) >> 1));
		int maxX = BrickLevel.toCellX(position[0] + ((range * BrickLevel.cellSize) >> 1));
		int minY = BrickLevel.toCellY(position[1] - ((range * BrickLevel.cellSize) >> 1));
		int maxY = BrickLevel.toCellY(position[1] + ((range * BrickLevel.cellSize) >> 1));
		int count;
		int i, cx, cy, cell;

		// Each found cell is packed as (x << 16) | y
		for (i = count = 0, cx = minX; cx <= maxX && count < hitPoint.length; cx++)
			for (cy = minY; cy <= maxY && count < hitPoint.length; cy++)
				if ((cell = BrickLevel.pickBrick(cx, cy, true)) != -1)
				{
					BrickLevel.cellGrid[cell >> 16][cell & 0xFFFF] |= 1 << 24;
					hitPoint[count++] = cell;
				}

		// Only the first broken brick can get a power-up; the others pass 0.
		for (i = 0; i < count; i++)
			BrickLevel.breakBrick(hitPoint[i] >> 16, hitPoint[i] & 0xFFFF, i == 0 ? BrickLevel.pickPowerUp(BrickLevel.powerUpRarity, 1, 16) : 0);

		current.setFlag(512, true);
		// With bombRange 1, range is 3 here and the vibration value is 10.
		Game.vibrate((range - 1) * 5);
		// The two-second delay also keeps the bomb power off until it passes.
		resumeTime = Game.nowMillis + 2000L;
		return count;
	}
}
