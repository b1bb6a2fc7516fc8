/*
 * Maps modifier keys to bit flags and converts between an int mask and an EnumSet.
 */
package calrinor.ui;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum Modifiers
{
	None(0),

	Shift(1),

 	Control(2),

 	Alternate(4),

 	Apple(8),

 	Windows(16);

	final int flag;

	private Modifiers(int i)
	{
		flag = i;

	}

	public int toInt()
	{
		return flag;
	}

	public static EnumSet<Modifiers> enumSetFromInt(int i)
	{
		List<Modifiers> list = new ArrayList<Modifiers>();
		for(Modifiers mod : Modifiers.values())
		{
			// None's flag is 0 and never matches, so a mask of 5 gives {Shift, Alternate} and 0
			// gives {None}.
			if((mod.flag &i ) != 0 )
				list.add(mod);
		}
		if(list.isEmpty()) list.add(None);
		return EnumSet.<Modifiers>copyOf(list);
	}

	public static int intFromEnumSet(EnumSet<Modifiers> modifiers)
	{
		int i = 0;
		// An empty set yields 0, and a null set throws.
		if( modifiers.isEmpty())
			i = None.flag;
		else
			for (Modifiers m : modifiers)
			{
				i |= m.flag;
			}

		return i;
	}
}
