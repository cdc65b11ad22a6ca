/*
 * Builds and runs one node of a menu tree. An init method sets the mode, payload and flags, and
 * layout measures the node, recursing into groups and clipping anything wider than the space
 * given. paint then draws it using layout's width and height, so layout must run before paint.
 * handleInput reads Game key state, changes option values through ResourceTable and reports press
 * or release actions to the Menu, while onEvent applies option changes pushed from outside and
 * lays the node out again. Focus is flag 16384 and the mode 8 key-wait state is flag 4096, and a
 * group passes focus, input and events on to its children.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu layout node whose behaviour depends on mode: 1 and 8 show a label above an option value, 3
 * shows text by id, 2 shows text from an object, 6 shows an animated sprite, 7 holds child nodes,
 * and 0 lays out as empty. The type of payload follows the mode: short[] options, the text object,
 * an AnimatedSprite or a MenuItem[].
 */
final class MenuItem extends Node
{
	private int mode;
	/**
	 * Text id for modes 1, 8 and 3; for mode 7 it is the index of the active child, or -1 when no
	 * child is marked.
	 */
	private short index;
	private Object payload;
	/**
	 * Current choice for an option; itemId is the option id used to read and write ResourceTable.
	 */
	byte optionValue;
	short itemId;
	/**
	 * -1 means no action is reported to the Menu.
	 */
	private short pressAction = -1;
	private short releaseAction = -1;
	private byte marginLeft = 0;
	private byte marginTop = 0;
	private byte marginRight = 0;
	private byte marginBottom = 0;
	/**
	 * Width limit of the last layout, or the full unclipped width when clipping happened; width
	 * and height include the margins.
	 */
	private int maxWidth = 0;
	private int width;
	private int height;

	MenuItem()
	{
	}

	MenuItem(int margin)
	{
		this(margin, margin, margin, margin);
	}

	/**
	 * Arguments come in top, bottom, left, right order.
	 */
	MenuItem(int top, int bottom, int left, int right)
	{
		setMargins(top, bottom, left, right);
	}

	private void init(int optionId, short titleId, short[] choices, byte selected, int style)
	{
		reset();
		// Option items always carry flag 1024, so paint treats their x as a centre.
		setFlag(style | 1024, true);
		this.payload = choices;
		this.index = titleId;
		this.optionValue = selected;
		this.itemId = (short) optionId;

		// A first choice of -102 selects mode 8, whose value is taken from a raw key code rather
		// than cycled, and which reports press action -24.
		if (choices[0] == -102)
		{
			mode = 8;
			setActions((short) -24, (short) -1);
		}
		else
			mode = 1;
	}

	final void initOption(int optionId, int style)
	{
		short titleId = ResourceTable.optionTitles[optionId];
		short[] choices = ResourceTable.optionChoices[optionId];
		byte selected = ResourceTable.optionValues[optionId];
		// Adds flag 1 << 20 to the caller's style; the title, choices and stored value all come
		// from ResourceTable by option id.
		init(optionId, titleId, choices, selected, style | 1 << 20);
	}

	final void initText(int itemId, short textId, int style)
	{
		reset();
		setFlag(style, true);
		mode = 3;
		this.index = textId;
		this.payload = null;
		this.optionValue = 0;
		this.itemId = (short) itemId;
	}

	final void initObject(int itemId, Object object, int style)
	{
		reset();
		setFlag(style, true);
		mode = 2;
		this.index = 0;
		this.payload = object;
		this.optionValue = 0;
		this.itemId = (short) itemId;
	}

	final void initSprite(int itemId, AnimatedSprite sprite, int style)
	{
		reset();
		setFlag(style, true);
		mode = 6;
		this.index = 0;
		this.payload = sprite;
		this.optionValue = 0;
		this.itemId = (short) itemId;
	}

	final void initGroup(int itemId, MenuItem[] children, int style)
	{
		reset();
		setFlag(style, true);
		mode = 7;
		this.index = -1;
		this.payload = children;
		this.optionValue = 0;
		this.itemId = (short) itemId;

		// The first child flagged as selected becomes the active one
		for (short i = 0; i < children.length; i++)
			if (children[i] != null && children[i].hasFlag(8192))
			{
				this.index = i;
				break;
			}
	}

	final void setMargins(int top, int bottom, int left, int right)
	{
		marginLeft = (byte) left;
		marginTop = (byte) top;
		marginRight = (byte) right;
		marginBottom = (byte) bottom;
	}

	final void setActions(short pressActionId, short releaseActionId)
	{
		pressAction = pressActionId;
		releaseAction = releaseActionId;
	}

	final short getPressAction()
	{
		// A group answers for its active child; a mode 8 item that is waiting for a key reports no
		// press action here and release action -22.
		if (mode == 7 && index >= 0)
			return ((MenuItem[]) payload)[index].getPressAction();

		if (mode == 8 && (hasFlag(4096)))
			return -1;

		return pressAction;
	}

	final short getReleaseAction()
	{
		if (mode == 7 && index >= 0)
			return ((MenuItem[]) payload)[index].getReleaseAction();

		if (mode == 8 && (hasFlag(4096)))
			return -22;

		return releaseAction;
	}

	final void layout(int maxWidth)
	{
		this.maxWidth = maxWidth;

		if (mode == 0)
		{
			width = 0;
			height = 0;
		}
		else if (mode == 1 || mode == 8)
		{
			// Width is the widest of the title and every value line, each value line plus room for
			// the two arrows; mode 8 measures only its current value, so onEvent lays it out again
			// when that value changes.
			width = TextLoader.getMaxWidth(index);
			// Reserve room for one arrow frame on each side, so frame[2] is doubled.
			int arrowSpace = Menu.arrows.frame[2] << 1;
			short[] options = (short[]) payload;

			if (mode == 1)
			{
				for (int i = 0; i < options.length; i++)
				{
					int textWidth;

					if ((textWidth = TextLoader.measureLine(ResourceTable.createValue(options, i)) + arrowSpace) > width)
						width = textWidth;
				}
			}
			else
			{
				int textWidth;

				if ((textWidth = TextLoader.measureLine(ResourceTable.getValue(itemId)) + arrowSpace) > width)
					width = textWidth;
			}

			// Two lines: the title advance, then one value line, matching the valueY offset used
			// in paint.
			height = TextLoader.fontAdvances[2] + TextLoader.fontAdvances[0];
		}
		else if (mode == 3)
		{
			width = TextLoader.getMaxWidth(index);
			height = TextLoader.getHeight(index, true);

			// Flag 8192 reserves room for the two arrows on text, object and sprite items.
			if (hasFlag(8192))
				width += Menu.arrows.frame[2] << 1;
		}
		else if (mode == 2)
		{
			width = TextLoader.measureLine(payload);
			height = TextLoader.measureFirstHeight(payload, true);

			if (hasFlag(8192))
				width += Menu.arrows.frame[2] << 1;
		}
		else if (mode == 6)
		{
			AnimatedSprite sprite = (AnimatedSprite) payload;
			width = sprite.getWidth();
			height = sprite.getHeight();

			if (hasFlag(8192))
				width += Menu.arrows.frame[2] << 1;
		}
		else if (mode == 7)
		{
			height = 0;
			width = 0;
			MenuItem[] children = (MenuItem[]) payload;
			boolean horizontal = hasFlag(65536);
			// Horizontal groups hand each child the width left after the previous children;
			// vertical groups give every child the same width.
			int remaining = maxWidth - marginLeft;

			for (int i = 0; i < children.length; i++)
				if (children[i] != null)
				{
					children[i].layout(remaining);
					int childHeight = children[i].getHeight();
					int childWidth = children[i].getWidth();

					if (horizontal)
					{
						if (childHeight > height)
							height = childHeight;

						width += childWidth;
						remaining -= childWidth;
					}
					else
					{
						if (childWidth > width)
							width = childWidth;

						height += childHeight;
					}
				}
		}

		width += marginLeft + marginRight;
		height += marginTop + marginBottom;

		// Flag 131072 stretches the node to the full width offered.
		if (hasFlag(131072) && maxWidth > width)
			width = maxWidth;

		boolean clipped;

		// Too wide: keep the full width for scrolling and clip the visible one
		if (clipped = (width > maxWidth))
		{
			// For example, a node 130 wide offered 100 keeps 130 here, reports width 100, restarts
			// the scroll phase and sets flag 32768.
			this.maxWidth = width;
			width = maxWidth;
			Game.scrollPhase = 0;
		}

		setFlag(32768, clipped);
	}

	final int getWidth()
	{
		return width;
	}

	final int getHeight()
	{
		return height;
	}

	final void setFocused(boolean focused)
	{
		// Focus follows the active child down a group.
		setFlag(16384, focused);

		if (mode == 7 && index >= 0)
			((MenuItem[]) payload)[index].setFocused(focused);
	}

	final void handleInput(Menu menu)
	{
		// Groups pass input to every child, and each child checks its own focus flag.
		if (mode == 7)
		{
			MenuItem[] children = (MenuItem[]) payload;

			for (int i = 0; i < children.length; i++)
				if (children[i] != null)
					children[i].handleInput(menu);
		}
		else if (hasFlag(16384))
		{
			int events;

			if ((events = Game.getKeys()) != 0)
			{
				// Bits 0x300 act as confirm: a mode 8 item starts waiting for a key and consumes
				// this one, and other items report their press action.
				if ((events & 0x300) != 0)
				{
					if (mode == 8)
					{
						setFlag(4096, true);
						Game.consumeKey();
					}
					else if (pressAction != -1 && menu != null)
						menu.setResult(this, pressAction);
				}
				else if ((events & 0x400) != 0)
				{
					if (releaseAction != -1 && menu != null)
						menu.setResult(this, releaseAction);
				}
				else if ((events & 0x24) != 0)
				{
					// Bit 4 steps the choices forward and 0x20 steps them back; only mode 1
					// cycles, and it stores each change through ResourceTable.setOption.
					boolean forward = (events & 4) != 0;

					if (mode == 1)
					{
						optionValue = (byte) ResourceTable.nextChoice((short[]) payload, optionValue, forward);
						ResourceTable.setOption(itemId, optionValue);
					}
				}
			}
			else if (hasFlag(4096) && Game.keyCode != 0)
			{
				// While waiting, the next key code is accepted if it is a valid choice; an invalid
				// key is consumed while its state lacks bit 0x400, and once that bit is set the
				// wait ends with no change.
				byte candidate = (byte) Game.keyCode;

				if (ResourceTable.isValidChoice(ResourceTable.optionChoices[itemId], candidate))
				{
					optionValue = candidate;
					ResourceTable.setOption(itemId, candidate);
					setFlag(4096, false);
				}
				else if ((Game.getKeyState(candidate) & 0x400) == 0)
					Game.consumeKey();
				else
					setFlag(4096, false);
			}
		}

		// Sprites animate on every call, whether focused or not.
		if (mode == 6)
		{
			AnimatedSprite sprite = (AnimatedSprite) payload;
			sprite.update();
		}
	}

	/**
	 * Draws one arrow on each side of a box of the given size, Game.arrowGap away; vertical uses
	 * frames 2 and 4 above and below, horizontal uses 1 and 3 left and right, they swap when
	 * reversed, and centered treats x or y as the box centre.
	 */
	static final void paintArrows(Graphics graphics, int x, int y, int width, int height, boolean reversed, boolean centered, boolean vertical)
	{
		if (vertical)
		{
			if (centered)
				y -= (height >> 1);

			int arrowX = x + ((width - Menu.arrows.frame[2]) >> 1);
			Menu.arrows.drawFrame(graphics, arrowX, y - Game.arrowGap - Menu.arrows.frame[3], reversed ? 4 : 2, 0);
			Menu.arrows.drawFrame(graphics, arrowX, y + Game.arrowGap + height, reversed ? 2 : 4, 0);
		}
		else
		{
			if (centered)
				x -= (width >> 1);

			int arrowY = y + ((height - Menu.arrows.frame[3]) >> 1);
			Menu.arrows.drawFrame(graphics, x - Game.arrowGap - Menu.arrows.frame[2], arrowY, reversed ? 3 : 1, 0);
			Menu.arrows.drawFrame(graphics, x + Game.arrowGap + width, arrowY, reversed ? 1 : 3, 0);
		}
	}

	final void paint(Graphics graphics, int x, int y, int textColor, int borderColor)
	{
		// Flag 1024 means x is the node's centre, so shift it to the left edge.
		if (hasFlag(1024))
			x -= (width >> 1);

		int innerY = y + marginTop;
		int innerX = x + marginLeft;
		int innerHeight = height - marginTop - marginBottom;
		int innerWidth = width - marginLeft - marginRight;
		boolean focused = hasFlag(16384);

		if (mode == 1)
		{
			int centerX = innerX + (innerWidth >> 1);
			TextLoader.drawString(graphics, index, centerX, innerY, false, true, innerWidth);
			int valueY = innerY + TextLoader.fontAdvances[2];
			Object value = ResourceTable.getValue(itemId);

			if (focused)
			{
				// When focused, the arrows hug the value text: with an inner width of 120 and
				// arrows 8 wide the limit is 104, and a value 60 wide puts the arrows around a box
				// 60 wide.
				innerWidth -= Menu.arrows.frame[2] << 1;
				int valueWidth;

				if ((valueWidth = TextLoader.measureLine(value)) < innerWidth)
					innerWidth = valueWidth;

				paintArrows(graphics, centerX, valueY, innerWidth, TextLoader.fontAdvances[0], false, true, false);
			}

			TextLoader.drawText(graphics, value, 0, centerX, valueY, true, innerWidth);
		}
		else if (mode == 8)
		{
			int centerX = innerX + (innerWidth >> 1);
			TextLoader.drawString(graphics, index, centerX, innerY, false, true, innerWidth);
			int valueY = innerY + TextLoader.fontAdvances[2];

			// 20480 is 16384 | 4096; when this test holds, only the arrows are drawn, around an
			// empty box, and the value is not.
			if (hasFlag(20480))
				paintArrows(graphics, centerX, valueY, 0, TextLoader.fontAdvances[0], true, true, false);
			else
			{
				Object value = ResourceTable.getValue(itemId);

				if (focused)
				{
					innerWidth -= Menu.arrows.frame[2] << 1;
					int valueWidth;

					if ((valueWidth = TextLoader.measureLine(value)) < innerWidth)
						innerWidth = valueWidth;

					paintArrows(graphics, centerX, valueY, innerWidth, TextLoader.fontAdvances[0], true, true, false);
				}

				TextLoader.drawText(graphics, value, 0, centerX, valueY, true, innerWidth);
			}
		}
		else if (mode == 3)
		{
			boolean centered;

			if (centered = hasFlag(1024))
				innerX += (innerWidth >> 1);

			int textWidth;

			if (focused)
			{
				// Left-aligned text moves right by one arrow width so the left arrow fits;
				// unfocused text may also use the right margin.
				if (!centered)
					innerX += Menu.arrows.frame[2];

				textWidth = innerWidth - (Menu.arrows.frame[2] << 1);
				int fullWidth;

				if ((fullWidth = TextLoader.getMaxWidth(index)) < textWidth)
					textWidth = fullWidth;

				paintArrows(graphics, innerX, innerY, textWidth, TextLoader.getHeight(index, true), !hasFlag(262144), centered, false);
			}
			else
				textWidth = innerWidth + marginRight;

			TextLoader.drawString(graphics, index, innerX, innerY, true, centered, textWidth);
		}
		else if (mode == 2)
		{
			boolean centered;

			if (centered = hasFlag(1024))
				innerX += (innerWidth >> 1);

			int textWidth;

			if (focused)
			{
				if (!centered)
					innerX += Menu.arrows.frame[2];

				textWidth = innerWidth - (Menu.arrows.frame[2] << 1);
				int fullWidth;

				if ((fullWidth = TextLoader.measureLine(payload)) < textWidth)
					textWidth = fullWidth;

				paintArrows(graphics, innerX, innerY, textWidth, TextLoader.fontAdvances[0], !hasFlag(262144), centered, false);
			}
			else
				textWidth = innerWidth + marginRight;

			TextLoader.drawText(graphics, payload, 0, innerX, innerY, centered, textWidth);
		}
		else if (mode == 6)
		{
			boolean centered;

			if (centered = hasFlag(1024))
				innerX += (innerWidth >> 1);

			if (focused)
			{
				if (!centered)
					innerX += Menu.arrows.frame[2];

				paintArrows(graphics, innerX, innerY, innerWidth - (Menu.arrows.frame[2] << 1), TextLoader.fontAdvances[0], hasFlag(262144), centered, false);
			}

			AnimatedSprite sprite = (AnimatedSprite) payload;
			sprite.drawFrame(graphics, innerX, innerY, sprite.getFrame(), sprite.flags);
		}
		else if (mode == 7)
		{
			MenuItem[] children = (MenuItem[]) payload;
			boolean horizontal = hasFlag(65536);

			for (int i = 0; i < children.length; i++)
				if (children[i] != null)
				{
					int childWidth = children[i].getWidth();
					int childHeight = children[i].getHeight();
					int offset;

					if (horizontal)
					{
						// In a row, children flagged 128 are centred vertically; in a column,
						// children flagged 1024 get the column centre, because their own paint
						// moves them left by half their width.
						if (children[i].hasFlag(128))
							offset = (innerHeight - childHeight) >> 1;
						else
							offset = 0;

						children[i].paint(graphics, innerX, innerY + offset, textColor, borderColor);
						innerX += childWidth;
					}
					else
					{
						if (children[i].hasFlag(1024))
							offset = innerWidth >> 1;
						else
							offset = 0;

						children[i].paint(graphics, innerX + offset, innerY, textColor, borderColor);
						innerY += childHeight;
					}
				}
		}
	}

	final void onEvent(int type, int value)
	{
		// Both branches give the limit passed to the last layout: when clipped, width holds that
		// limit and maxWidth holds the full width.
		int savedMaxWidth = hasFlag(32768) ? width : maxWidth;

		if (mode == 7)
		{
			MenuItem[] children = (MenuItem[]) payload;

			for (int i = 0; i < children.length; i++)
				if (children[i] != null)
					children[i].onEvent(type, value);

			layout(savedMaxWidth);
		}

		// Event type 3 lays out option and text items again and stops there.
		if (type == 3 && (mode == 1 || mode == 8 || mode == 3))
		{
			layout(savedMaxWidth);
			return;
		}

		// An event whose type equals itemId carries the new value for this node's option.
		if (type == itemId)
		{
			// Only mode 8 lays itself out again here, because its width was measured from its
			// current value alone.
			if (mode == 1 || mode == 8)
			{
				optionValue = (byte) value;

				if (mode == 8)
					layout(savedMaxWidth);
			}
		}
	}
}
