/**
 * Game keys by index: 1 select (or left soft key), 2 back (right soft key), 3 left, 4 right, 5 up,
 * 6 down.
 */
public final class Keys
{
	public static boolean[] pressed = new boolean[7];
	public static boolean[] held = new boolean[7];

	/**
	 * Only one-shot presses are cleared; held keys stay set until released.
	 */
	public static void clear()
	{
		for (int i = 0; i < pressed.length; i++)
			pressed[i] = false;
	}
}
