package calrinor.ui;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Values are single bits so a set of pressed buttons packs into one int. None is 0.
 */
public enum MouseButtons {

	/// <summary>
	/// No buttons pressed
	/// </summary>
	None(0x0),

	/// <summary>
	/// The left mouse button
	/// </summary>
	Left(0x1),

	/// <summary>
	/// The right mouse button
	/// </summary>
	Right(0x2),

	/// <summary>
	/// The middle mouse button
	/// </summary>
	Middle(0x4),

	/// <summary>
	/// The first XButton
	/// </summary>
	XButton1(0x8),

	/// <summary>
	/// The second XButton
	/// </summary>
	XButton2(0x10);

	/**
	 * Example: 0x5 gives {Left, Middle}. Unknown bits are ignored. If no known bit is set, the
	 * result is {None}.
	 */
	public static EnumSet<MouseButtons> enumSetFromInt(int i)
	{
		List<MouseButtons> list = new ArrayList<MouseButtons>();
		for(MouseButtons button : MouseButtons.values())
		{
			if((button.buttonType &i ) != 0 )
				list.add(button);
		}
		if(list.isEmpty()) list.add(None);
		return EnumSet.<MouseButtons>copyOf(list);
	}

	/**
	 * Matches one exact value only. A combined mask such as 0x3 matches no constant and returns
	 * None.
	 */
	public static MouseButtons fromInt(int i)
	{
		MouseButtons ret = None;
		for(MouseButtons button : MouseButtons.values())
		{
			if(button.buttonType == i)
			{
				ret = button;
				break;
			}
		}
		return ret;
	}

	/**
	 * Example: {Right, XButton2} gives 0x2 | 0x10 = 0x12. An empty set gives 0.
	 */
	public static int intFromEnumSet(EnumSet<MouseButtons> buttons)
	{
		int i = 0;
		if( buttons.isEmpty())
			i = None.buttonType;
		else
			for (MouseButtons m : buttons)
			{
				i |= m.buttonType;
			}

		return i;
	}

	final int buttonType;

	private MouseButtons(int i)
	{
		buttonType = i;
	}

	public int toInt()
	{
		return buttonType;
	}

}
