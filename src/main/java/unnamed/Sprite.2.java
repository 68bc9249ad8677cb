/*
 * Sprite stores per-frame data as packed int rows and resolves a moving point against three kinds
 * of obstacle: edges stored in the parent's offsets, edge shapes in the parent's collisionEdges,
 * and the parent's map borders. Each collision method works out a push-out vector in correctionX
 * and correctionY and then calls clearSelection. If the movement direction points into the
 * surface, it reworks the direction with applyHeadwind, moveVector and nudge, in that order, and
 * returns 2; otherwise it returns 1. The static cell and full sizes scale all coordinates, so they
 * must be set before any collision call.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public class Sprite
{
	private static final int[] internalTable;
	public static final int[] lookupTable;
	public static int globalCounter;
	public static int flags;
	public static boolean enabled;
	public static Image sharedImage;
	public static boolean active;
	public static int globalState;
	public static int cellHeight;
	public static int fullHeight;
	public static int fullWidth;
	public static int cellWidth;
	private Sprite[] childSprs;
	public int correctionX;
	public int correctionY;
	public short[] collisionEdges;
	/**
	 * Each frame row holds packed values in entries 0 and 1, height in 2, duration in 3 and a flag
	 * mask in 4; entries from 5 on hold one packed value per point, so an 8-entry row has 3
	 * points.
	 */
	public int[][] frames;
	public Sprite parent;
	public int currentFrame;

	public int getFrameDuration(int frame)
	{
		// A frame of -1 selects currentFrame; every frame accessor below follows the same rule.
		if (frame == -1) frame = currentFrame;
		return this.frames[frame][3];
	}

	public int getFrameHeight(int frame)
	{
		if (frame == -1) frame = currentFrame;
		return this.frames[frame][2];
	}

	public int getPointCount(int frame)
	{
		if (frame == -1) frame = currentFrame;
		return this.frames[frame].length - 5;
	}

	public int getPointFirst(int frame, int anchor)
	{
		if (frame == -1) frame = currentFrame;
		int ptr = 0;
		// An anchor of -1 reads entry 0 and -2 reads entry 1; a valid point index reads entry
		// anchor+5, and an out-of-range one falls back to entry 0. The quotient gives the high
		// part, so 1230045 yields 123.
		if (anchor != -1)
		{
			if (anchor == -2) ptr = 1;
			else if (anchor < frames[frame].length - 5)
				ptr = anchor + 5;
			else ptr = 0;
		}
		return this.frames[frame][ptr] / 10000;
	}

	public int getCoord(int frame, int index)
	{
		if (frame == -1) frame = currentFrame;
		int ptr = 0;
		// Uses the same index mapping as getPointFirst but has no range check, and the remainder
		// gives the low part, so 1230045 yields 45.
		if (index != -1)
		{
			if (index == -2) ptr = 1;
			else ptr = index + 5;
		}
		return this.frames[frame][ptr] % 10000;
	}

	public boolean hasFlag(int frame, int flag)
	{
		if (frame == -1) frame = currentFrame;
		// The flag may combine several bits; the result is true if any of them is set.
		return (frames[frame][4] & flag) != 0;
	}

	/**
	 * Returns 0 when there is no contact, 1 when the point touches the edge,
	 * 2 when the direction was adjusted because it pointed into the edge.
	 */
	private final int resolveEdgeCollision(int edgeIndex, int displacementX,
		int displacementY, int[] point, int[] direction)
	{
		if (parent.offsets != null)
		{
			// Each edge takes four shorts, and its index is masked by parent.alpha before being
			// multiplied by 4; for example, index 5 with mask 3 reads entries 4 to 7.
			int edgeBase = (edgeIndex & parent.alpha) << 2;
			short edgeNormalX = parent.offsets[edgeBase + 0];
			short edgeNormalY = parent.offsets[edgeBase + 1];
			int start = parent.offsets[edgeBase + 2];
			int length = parent.offsets[edgeBase + 3];
			// Snaps the displacement down to a multiple of the grid step and scales it by the cell
			// size; the point's offset from that origin, shifted right by 8, is then taken against
			// the edge.
			int startX = (displacementX / parent.animFrame2) * parent.animFrame2;
			int startY = (displacementY / parent.speed) * parent.speed;
			startX *= Sprite.cellWidth;
			startY *= Sprite.cellHeight;
			startX = (point[0] - startX) >> 8;
			startY = (point[1] - startY) >> 8;
			if (Sprite.fullWidth == 32768)
			{
				length = length >> 1;
				start = start >> 1;
			}
			// Negated dot product of the normal with the offset; a depth of 0 or more means the
			// point lies on or behind the edge.
			int depth = -((edgeNormalX * (startX + start)) + (edgeNormalY * (startY + length)));
			if (depth >= 0)
			{
				// Pushes out along the normal by depth plus a margin of 1638; depth 0 with normal
				// (256,0) gives correctionX 1638.
				correctionX = ((depth + 1638) * edgeNormalX) >> 8;
				correctionY = ((depth + 1638) * edgeNormalY) >> 8;
				clearSelection();
				// A negative dot product means the direction runs against the normal, into the
				// edge.
				int directionDot = ((edgeNormalX * direction[0]) + (edgeNormalY * direction[1])) >> 8;
				boolean moveAway = directionDot < 0;
				if (moveAway)
				{
					applyHeadwind(direction, edgeNormalX, edgeNormalY);
					moveVector(direction, directionDot, edgeNormalX, edgeNormalY);
					nudge(direction, edgeNormalX, edgeNormalY);
					return 2;
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Tests the movement from point towards the end point against the edges of one
	 * collision shape; returns 0, 1 or 2 like resolveEdgeCollision.
	 */
	private final int collideSegment(int edgeIndex, int[] point, int[] startPoint,
		int[] endPoint, int[] direction, int edgeCount)
	{
		int[] fuzz = new int[2];
		fuzz[0] = -(point[0] - startPoint[0]);
		fuzz[1] = -(point[1] - startPoint[1]);
		int segmentX;
		// If the start lies within 65536 of the point, the end point becomes the segment origin;
		// otherwise the start does.
		if (FixedMath.length(fuzz[0], fuzz[1]) < 65536)
		{
			fuzz[0] = -(point[0] - endPoint[0]);
			fuzz[1] = -(point[1] - endPoint[1]);
			segmentX = ((endPoint[0]) >> 8);
		}
		else
		{
			segmentX = ((startPoint[0]) >> 8);
			endPoint = startPoint;
		}
		int firstVertex = edgeIndex + 5;
		int edgeBase = firstVertex;
		int segmentY = ((endPoint[1]) >> 8);
		int pointX = ((point[0]) >> 8);
		int pointY = ((point[1]) >> 8);
		// The low byte is the edge count. Each edge then takes five shorts: x, y, a packed
		// sub-unit (high byte x, low byte y), normal x and normal y.
		int ofs = (parent.collisionEdges[edgeIndex]) & 0xFF;
		for (int i = 0; i < ofs; i++, edgeBase += 5)
		{
			short edgeNormalX = parent.collisionEdges[edgeBase + 3];
			short edgeNormalY = parent.collisionEdges[edgeBase + 4];
			// Only edges whose normal faces along fuzz are tested.
			if (((edgeNormalX * fuzz[0]) + (edgeNormalY * fuzz[1])) >> 8 > 0)
			{
				short vertex1X = parent.collisionEdges[edgeBase + 0];
				short vertex1Y = parent.collisionEdges[edgeBase + 1];
				int dir1 = (parent.collisionEdges[edgeBase + 2]) & 0xFFFF;
				// the last edge closes the shape back to its first vertex
				int nextBase;
				if (i >= ofs - 1)
				{
					nextBase = firstVertex;
				}
				else
				{
					nextBase = edgeBase + 5;
				}
				short vertex2X = parent.collisionEdges[nextBase + 0];
				short vertex2Y = parent.collisionEdges[nextBase + 1];
				int dir2 = (parent.collisionEdges[nextBase + 2]) & 0xFFFF;
				// A vertex is its coarse coordinate scaled by size/256, plus its sub-unit byte
				// scaled by size/65536.
				int vertexAx = ((vertex1X * Sprite.fullWidth) >> 8) + (((dir1 >> 8) * Sprite.fullWidth) >> 16);
				int vertexAy = ((vertex1Y * Sprite.fullHeight) >> 8) + (((dir1 & 0xFF) * Sprite.fullHeight) >> 16);
				int vertexBx = ((vertex2X * Sprite.fullWidth) >> 8) + (((dir2 >> 8) * Sprite.fullWidth) >> 16);
				int vertexBy = ((vertex2Y * Sprite.fullHeight) >> 8) + (((dir2 & 0xFF) * Sprite.fullHeight) >> 16);
				int den = (((vertexBy - vertexAy) * (pointX - segmentX)) - ((vertexBx - vertexAx) * (pointY - segmentY)))
					>> 8;
				// A zero cross product means the movement and the edge are parallel.
				if (den == 0)
				{
					continue;
				}
				int t = (((vertexBx - vertexAx) * (segmentY - vertexAy))
					- ((vertexBy - vertexAy) * (segmentX - vertexAx))) / den;
				// t and u are 8-bit fractions along the movement and along the edge; a hit needs
				// both in the range (0,256].
				if (t > 0 && t <= 256)
				{
					int u = (((pointX - segmentX) * (segmentY - vertexAy))
						- ((pointY - segmentY) * (segmentX - vertexAx))) / den;
					if (u > 0 && u <= 256)
					{
						// Moves the point back to the intersection and adds twice the margin used
						// in resolveEdgeCollision along the normal.
						correctionX = -(pointX - (segmentX + ((t * (pointX - segmentX)) >> 8)))
							<< 8;
						correctionY = -(pointY - (segmentY + ((t * (pointY - segmentY)) >> 8)))
							<< 8;
						correctionX += ((1638 * edgeNormalX) >> 7);
						correctionY += ((1638 * edgeNormalY) >> 7);
						clearSelection();
						int directionDot = ((edgeNormalX * direction[0])
							+ (edgeNormalY * direction[1])) >> 8;
						boolean moveAway = directionDot < 0;
						if (moveAway)
						{
							applyHeadwind(direction, edgeNormalX, edgeNormalY);
							moveVector(direction, directionDot, edgeNormalX, edgeNormalY);
							nudge(direction, edgeNormalX, edgeNormalY);
							return 2;
						}
						return 1;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Pushes the position back inside the map borders; returns 0, 1 or 2 like
	 * resolveEdgeCollision. The top border only counts when bit 0x80 of flags is set.
	 */
	private final int collideWithBounds(int[] pos, int[] direction)
	{
		// Converts to cells; parent.bestLap is the column count and parent.frameHeight the row
		// count.
		int px = pos[0] / Sprite.cellWidth;
		int py = pos[1] / Sprite.cellHeight;
		int mapWidth = parent.bestLap * Sprite.cellWidth;
		int mapHeight = parent.frameHeight * Sprite.cellHeight;
		int nx = 0;
		int ny = 0;
		int offsetX = 0;
		int offsetY = 0;
		if (py < 0)
		{
			// Returns before the horizontal borders are even checked.
			if ((Sprite.flags & 0x80) == 0) { return 0; }
			ny = 256;
			offsetY = ((pos[1] - 0));
		}
		else if (py > parent.frameHeight - 1)
		{
			ny = -256;
			offsetY = ((pos[1] - mapHeight));
		}
		if (px < 0)
		{
			nx = 256;
			offsetX = ((pos[0] - 0));
		}
		else if (px > parent.bestLap - 1)
		{
			nx = -256;
			offsetX = ((pos[0] - mapWidth));
		}
		// At a corner both axes contribute. Inside the map nx and ny stay 0, so the corrections
		// are 0, dWord is 0, and the method returns 1.
		int d = (-((nx * (offsetX >> 8)) + (ny * (offsetY >> 8))));
		correctionX = ((d + 1638) * nx) / 256;
		correctionY = ((d + 1638) * ny) / 256;
		clearSelection();
		int dWord = (((nx * direction[0]) + (ny * direction[1]))) / 256;
		if (dWord < 0)
		{
			applyHeadwind(direction, nx, ny);
			moveVector(direction, dWord, nx, ny);
			nudge(direction, nx, ny);
			return 2;
		}
		return 1;
	}
}
