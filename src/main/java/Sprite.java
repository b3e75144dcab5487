import javax.microedition.lcdui.Graphics;

/**
 * One drawable position over a SpriteSheet. frame is 0-based; the sheet's frames are 1-based.
 */
public final class Sprite
{
	public SpriteSheet data;
	public int x;
	public int y;
	public int width;
	public int height;
	public int frame = 0;
	public int frameCount;
	public int transform = 0;

	public Sprite(SpriteSheet sheet)
	{
		data = sheet;
		// Size is the sheet's default rectangle ([2] width, [3] height); changing frame keeps it.
		width = sheet.defaultRect[2];
		height = sheet.defaultRect[3];
		frameCount = sheet.frameCount;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void paint(Graphics g)
	{
		data.drawFrame(g, x, y, frame + 1, transform);
	}
}
