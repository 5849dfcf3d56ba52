package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

/**
 * A sprite, or a sprite font, of the installer's screens, read from a plain text raw resource.
 * Each line "frame x y width height colour" adds a frame: a rectangle at that offset from the
 * anchor, in that ARGB hex colour. The line "font size colour" makes the sprite a font.
 */
public class ASprite
{
	public static final int ANCHOR_HCENTER = 1;
	public static final int ANCHOR_VCENTER = 2;

	// Painting is held to the clip rectangle only while overrideClip is false.
	public static boolean overrideClip = true;
	static int mClipX, mClipY, mClipW, mClipH;

	Vector<int[]> mFrames = new Vector<int[]>();
	float mTextSize;
	int mTextColor;

	int mWrapLength;
	int mWrapWidth;
	int mSubStart = -1, mSubEnd = -1;

	public void Load(int rawId)
	{
		String[] lines = new String(GLResLoader.getRawResource(rawId, InstallerView.mContext)).split("\n");
		for (String line : lines)
		{
			String[] v = line.trim().split("\\s+");
			if (v[0].equals("frame"))
			{
				mFrames.add(new int[] { Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]),
						Integer.parseInt(v[4]), (int) Long.parseLong(v[5], 16) });
			}
			else if (v[0].equals("font"))
			{
				mTextSize = Float.parseFloat(v[1]);
				mTextColor = (int) Long.parseLong(v[2], 16);
			}
		}
	}

	public void FreeAll()
	{
		mFrames.clear();
	}

	public static void setClip(int x, int y, int w, int h)
	{
		mClipX = x;
		mClipY = y;
		mClipW = w;
		mClipH = h;
	}

	public int GetFrameWidth(int frame)
	{
		return mFrames.get(frame)[2];
	}

	public int GetFrameHeight(int frame)
	{
		return mFrames.get(frame)[3];
	}

	/**
	 * Fills rect with the frame's left, top, width and height when painted at (x, y). The flags
	 * and the extra offsets (hx, hy) are not used by these sprite files.
	 */
	public void GetFrameRect(int[] rect, int frame, int x, int y, int flags, int hx, int hy)
	{
		int[] f = mFrames.get(frame);
		rect[0] = x + f[0];
		rect[1] = y + f[1];
		rect[2] = f[2];
		rect[3] = f[3];
	}

	public void PaintFrame(Canvas canvas, int frame, int x, int y, int flags, int hx, int hy, Paint paint)
	{
		int[] f = mFrames.get(frame);
		canvas.save();
		if (!overrideClip)
			canvas.clipRect(mClipX, mClipY, mClipX + mClipW, mClipY + mClipH);
		paint.setColor(f[4]);
		canvas.drawRect(x + f[0], y + f[1], x + f[0] + f[2], y + f[1] + f[3], paint);
		canvas.restore();
	}

	public void SetSubString(int start, int end)
	{
		mSubStart = start;
		mSubEnd = end;
	}

	/**
	 * Draws text in the font's size and colour. The anchor's ANCHOR_HCENTER and ANCHOR_VCENTER
	 * bits centre it on (x, y); without them (x, y) is its top left.
	 */
	public void DrawString(Canvas canvas, String text, int x, int y, int anchor, Paint paint)
	{
		if (mSubStart >= 0)
			text = text.substring(mSubStart, mSubEnd);
		paint.setTextSize(mTextSize);
		paint.setColor(mTextColor);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float left = (anchor & ANCHOR_HCENTER) != 0 ? x - paint.measureText(text) / 2 : x;
		float base = (anchor & ANCHOR_VCENTER) != 0 ? y - (fm.ascent + fm.descent) / 2 : y - fm.ascent;
		canvas.drawText(text, left, base, paint);
	}

	/** Sets DrawWrap to break the first length characters of the text into lines of width pixels. */
	public void WrapText(String text, int length, int width)
	{
		mWrapLength = length;
		mWrapWidth = width;
	}

	/**
	 * Draws the wrapped text's lines firstLine to lastLine (-1: to the end) from y down, each
	 * placed at x by anchor, with lineSpacing pixels between them.
	 */
	public void DrawWrap(Canvas canvas, String text, int x, int y, int firstLine, int lastLine, int anchor, int lineSpacing, Paint paint)
	{
		paint.setTextSize(mTextSize);
		Vector<String> lines = new Vector<String>();
		String line = "";
		for (String word : text.substring(0, mWrapLength).split(" "))
		{
			String longer = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && paint.measureText(longer) > mWrapWidth)
			{
				lines.add(line);
				longer = word;
			}
			line = longer;
		}
		lines.add(line);
		if (lastLine < 0 || lastLine >= lines.size())
			lastLine = lines.size() - 1;
		for (int i = firstLine; i <= lastLine; i++)
		{
			DrawString(canvas, lines.get(i), x, y, anchor, paint);
			y += (int) paint.getFontSpacing() + lineSpacing;
		}
	}
}
