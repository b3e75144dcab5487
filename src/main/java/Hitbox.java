/**
 * Axis-aligned rectangle; intersects needs positive overlap on both axes, so rectangles sharing
 * only an edge don't intersect.
 */
public final class Hitbox
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Hitbox(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public boolean intersects(Hitbox other)
	{
		return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
	}
}
