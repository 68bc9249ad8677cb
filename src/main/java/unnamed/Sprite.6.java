/*
 * Draws one frame of a level onto an MIDP Graphics, from the back layer to the front. The
 * scrolling tile map comes first, in plain or block-built form. Then come the map's linked object
 * list, target markers chosen by the current action state, patrol units, the camera object and an
 * optional background image. The top HUD follows: speedometer, status icons and progress radar.
 * After it come the timer, lap, position and checkpoint text, and last the overlay and foreground.
 * It reads static state that other code sets beforehand (activeMap, phase, baseY, startTime and
 * the view sizes), so those fields must hold current values before paintMenu runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as a map (tile and object arrays) and as a level or HUD sprite; paintMenu reads the
 * map fields through the static activeMap and the HUD fields through this instance.
 */
public class Sprite
{
	private static final int[] constantTable;
	
	/**
	 * Eight entries forming four pairs, each city name followed by its "_spr" counterpart.
	 */
	private static final String[] mapNames = { "la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr",
		"miami", "miami_spr" };
	
	/**
	 * Fifteen entries in five groups of three, and the third entry of every group is "LAint_spr".
	 */
	private static final String[] introNames = { "LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint", "SFint",
		"LAint_spr", "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr" };
	
	public static final int[] primaryTable;
	
	public static final int[] secondaryTable;
	
	/**
	 * Divided by the tile height to count how many tile rows the view needs.
	 */
	public static int viewHeight;
	
	/**
	 * Height of the top bar; map objects are drawn below it
	 */
	public static int hudHeight;
	
	/**
	 * paintMenu uses only the low four bits; values 1 to 4 choose the fill color and which tile
	 * indexes are left undrawn.
	 */
	public static int clipFlags;
	
	public static Sprite instance;
	
	public static int bottomY;
	
	public static int rank;
	
	public static int bestLap2;
	
	/**
	 * Map drawn by paintMenu; it is read again after the null-checked map block, at the blockRows
	 * read and by findIndex, so it has to be set.
	 */
	public static Sprite activeMap;
	
	public static Image backgroundImage2;
	
	/**
	 * The elapsed time shown on the HUD is GameCanvas.currentTime() minus this value.
	 */
	public static int startTime;
	
	/**
	 * Drives several paintMenu branches: 5 draws stored points, 9 and 10 zero the timer, 10 and 11
	 * show backgroundImage2, 10 draws the arrow at the camera, and 12 to 14 freeze the timer at
	 * lastTime.
	 */
	public static int phase;
	
	public static int viewWidth;
	
	public static boolean globalFlag;
	
	public static int selectedTrack;
	
	public static int score;
	
	public static int menuIndex;
	
	public static int levelIndex;
	
	public static int cityIndex;
	
	/**
	 * Timer end point used while phase is 12, 13 or 14, so the shown time stops changing.
	 */
	public static int lastTime;
	
	public static int lastScore;
	
	/**
	 * Vertical position of the wrapped message shown when camera.flagK is set.
	 */
	public static int centerY;
	
	/**
	 * Screen y where the first tile row is drawn, and the baseline for the timer and lap text.
	 */
	public static int baseY;
	
	public static int cameraY;
	
	public static int backgroundY;
	
	public static int cameraX2;
	
	public static int backgroundX;
	
	/**
	 * Map size in tiles
	 */
	private short mapWidth, mapHeight;
	
	/**
	 * Draws every target marker; all marker branches are skipped while it is null.
	 */
	private Sprite focusSprite;
	
	/**
	 * On a block map, the number of tiles across one block, and also the row stride inside a
	 * block's tile list.
	 */
	private short blockRows;
	
	/**
	 * On a block map, the number of tile rows in one block; endY is clamped to mapHeight times
	 * this value.
	 */
	private short colorIndex;
	
	/**
	 * Shifting a tile coordinate right by this value gives its block coordinate, for x and for y
	 * alike.
	 */
	private short tileShift;
	
	/**
	 * Masks a tile x down to its column inside the block.
	 */
	private short tileMaskX;
	
	private short tileMaskY;
	
	/**
	 * On a plain map, row-major tile indexes with mapWidth entries per row; on a block map, the
	 * block grid followed by block contents that start at amounts[block].
	 */
	private byte[] tileData;
	
	private int[] amounts2;
	
	private Sprite arrowSprite2;
	
	private byte[] data;
	
	/**
	 * On the map, the number of point pairs in bodyOffsets; on a child sprite, a negative value
	 * hides that object.
	 */
	public int cellX;
	
	public boolean flagK;
	
	public int racePosition;
	
	public Image image;
	
	public int lapCount;
	
	public int lap;
	
	/**
	 * Per-target hit flags, read from the camera object; markers are drawn only for targets not
	 * yet hit, except in action state 6.
	 */
	public boolean[] checkpointHit;
	
	public int bestTime;
	
	public boolean active;
	
	/**
	 * Supplies speed, top speed, laps, race position, checkpoint flags and icon tiers to the HUD,
	 * and is painted after all patrol units.
	 */
	public BonusItem camera;
	
	public int animFrame;
	
	/**
	 * On the map, the sprite that draws object frames; on this instance, the HUD icon sheet.
	 */
	public Sprite parent2;
	
	/**
	 * Map vertical scroll in pixels; on the map it is divided by the tile height to find the first
	 * visible row.
	 */
	public int cameraY2;
	
	public short[] edges;
	
	/**
	 * On the map, the tile width in pixels used for every column step.
	 */
	public int animFrame2;
	
	/**
	 * Per-object-type records: at partYOffsets[i], byte 4 holds flags and bytes 5 and 6 hold the
	 * two frame choices.
	 */
	public byte[] animData;
	
	/**
	 * Next-index links for the object list; -1 ends the walk.
	 */
	public byte[] byteBuffer1;
	
	public boolean completed;
	
	public short[] partYOffsets;
	
	public short[] edgeX;
	
	public short[] edgeY;
	
	public short[] iconOffsetY;
	
	/**
	 * Bit 64 of an object's entry selects the frame in record byte 6 instead of byte 5.
	 */
	public byte[] byteBuffer3;
	
	/**
	 * Per-object sprites used when the record's frame is -1.
	 */
	public Sprite[] childSprites;
	
	/**
	 * Index of the first object in the map's object list
	 */
	public int baseSize;
	
	/**
	 * On the map, the tile height in pixels; on the camera, the current speed shown by the white
	 * needle.
	 */
	public int speed;
	
	public int bestLap;
	
	/**
	 * Map horizontal scroll in pixels; on the level, a value of 2 suppresses the state-4 marker
	 * and timer; on the camera, it chooses the first two status icons.
	 */
	public int offsetX;
	
	public int animIndex;
	
	/**
	 * On the level, the id given to findIndex for its targets; on the camera, the divisor for the
	 * needle angle, so it must not be zero there.
	 */
	public int carId;
	
	/**
	 * Time limit of the level; the countdown shows this value minus the elapsed time.
	 */
	public int frameTick;
	
	/**
	 * Chooses block-built tile drawing over the plain row-major grid.
	 */
	public boolean hasBlocks;
	
	/**
	 * Marker style for action states 5 and 8: 1 marks only target 0, 3 marks every unhit target,
	 * and any other value marks the first unhit target.
	 */
	public int collisionState;
	
	/**
	 * Race opponents; drawn last of the three unit arrays and shown on the radar in action states
	 * 1 and 11.
	 */
	public PatrolUnit[] actors;
	
	public PatrolUnit[] lowerParts;
	
	public PatrolUnit[] enemies;
	
	/**
	 * When it equals 2 in action state 3, the actors' final points are marked and the countdown is
	 * hidden.
	 */
	public int activeCount3;
	
	/**
	 * Flat x/y pairs, with cellX pairs used, that are drawn in phase 5.
	 */
	public int[] bodyOffsets;
	
	/**
	 * Start offset of each block's tile list inside tileData.
	 */
	public int[] amounts;

	/**
	 * Draws the level: map, objects, markers and HUD
	 * @param graphics
	 */
	public void paintMenu( Graphics graphics )
	{
		// Black stays the fill color when clipFlags selects none of the cases 1 to 4.
		graphics.setColor( 0x000000 );
		// Start with the tile map
		if ( activeMap != null )
		{
			Sprite map = activeMap;
			// Make sure image exists
			if ( map.image != null )
			{
				// Plain tile map without blocks
				if ( !map.hasBlocks )
				{
					// Start and end indexes for x
					int startX = map.offsetX / map.animFrame2;
					// Example: offsetX 100, tile width 16 and viewWidth 176 give startX 6 and endX
					// 6 + 11 + 1 = 18; the extra column covers the partly shown tile, and the
					// clamp keeps endX inside the map.
					int endX = startX + viewWidth / map.animFrame2 + 1;
					if ( endX > map.mapWidth - 1 )
					{
						endX = map.mapWidth - 1;
					}
					
					// Start and end indexes for y
					int startY = map.cameraY2 / map.speed;
					int endY = startY + viewHeight / map.speed + 1;
					if ( endY > map.mapHeight - 1 )
					{
						endY = map.mapHeight - 1;
					}
					
					// Start offset for drawing
					int xIndex = 0 - map.offsetX % map.animFrame2;// left edge minus offset in tile
					int yIndex = baseY - map.cameraY2 % map.speed;// top minus offset in tile
					
					// Clip type
					int type = clipFlags & 0xf;
					
					// Set corresponding background color
					switch ( type )
					{
						case 1:
							graphics.setColor( 0x6a6a6a );
							break;
						case 2:
							graphics.setColor( 0x666666 );
							break;
						case 3:
							graphics.setColor( 0x636368 );
							break;
						case 4:
							graphics.setColor( 0x6c6c6d );
							break;
					}
					
					// Fill in background with the map color
					graphics.fillRect( 0, 0, GameCanvas.width, GameCanvas.height );
					
					int colIndex;
					int rowIndex;
					int tileIndex;
					// Loop to draw tiles
					for ( int yT = startY; yT <= endY; ++yT )
					{
						rowIndex = yT * map.mapWidth;
						for ( int xT = startX; xT <= endX; ++xT )
						{
							colIndex = xT;
							// Masking with 0xff makes the stored byte an index from 0 to 255.
							tileIndex = map.tileData[rowIndex + colIndex] & 0xff;
							// Some tiles of each map type are skipped so the background color shows through
							switch ( type )
							{
								case 1:
									if ( tileIndex != 0 && tileIndex != 18 && tileIndex != 0x90 )
									{
										// The source rectangle is one tile at y equal to tileIndex
										// times the tile height, so the tile image is a single
										// vertical column of tiles.
										GameCanvas.drawRegion( graphics, map.image, 0,
											tileIndex * map.speed, map.animFrame2,
											map.speed, 0, xIndex, yIndex, 20 );
									}
									break;
								case 2:
									if ( tileIndex != 0 && tileIndex != 18 && tileIndex != 0x8e )
									{
										GameCanvas.drawRegion( graphics, map.image, 0,
											tileIndex * map.speed, map.animFrame2,
											map.speed, 0, xIndex, yIndex, 20 );
									}
									break;
								case 3:
									if ( tileIndex != 0 && tileIndex != 5 && tileIndex != 0x83 )
									{
										GameCanvas.drawRegion( graphics, map.image, 0,
											tileIndex * map.speed, map.animFrame2,
											map.speed, 0, xIndex, yIndex, 20 );
									}
									break;
								case 4:
									if ( tileIndex != 0 && tileIndex != 0x5f && tileIndex != 0x99 )
									{
										GameCanvas.drawRegion( graphics, map.image, 0,
											tileIndex * map.speed, map.animFrame2,
											map.speed, 0, xIndex, yIndex, 20 );
									}
									break;
								default:
									GameCanvas.drawRegion( graphics, map.image, 0,
										tileIndex * map.speed, map.animFrame2,
										map.speed, 0, xIndex, yIndex, 20 );
									break;
							}
							xIndex += map.animFrame2;
						}
						// Each new row starts again at the same partial-tile x offset.
						xIndex = 0 - map.offsetX % map.animFrame2;
						yIndex += map.speed;
					}
				}
				else
				{
					// Same loops for indexes
					int startX = map.offsetX / map.animFrame2;
					int endX = startX + viewWidth / map.animFrame2 + 1;
					// On a block map the limits are in tiles, so the block count is multiplied by
					// tiles per block.
					if ( endX > map.mapWidth * map.blockRows - 1 )
					{
						endX = map.mapWidth * map.blockRows - 1;
					}
					
					int startY = map.cameraY2 / map.speed;
					int endY = startY + viewHeight / map.speed + 1;
					if ( endY > map.mapHeight * map.colorIndex - 1 )
					{
						endY = map.mapHeight * map.colorIndex - 1;
					}
					
					int xIndex = 0 - map.offsetX % map.animFrame2;
					int yIndex = baseY - map.cameraY2 % map.speed;
					
					for ( int yT = startY; yT <= endY; ++yT )
					{
						// Example: with tileShift 2 and tileMaskY 3, tile row 9 lies in block row
						// 2 at row 1 inside the block.
						int rowIndex = ( yT >> map.tileShift ) * map.mapWidth;
						int blockIndex = ( yT & map.tileMaskY ) * map.blockRows;
						for ( int xT = startX; xT <= endX; ++xT )
						{
							int colIndex = xT >> map.tileShift;
							byte data = map.tileData[rowIndex + colIndex];
							// The block id from the grid selects that block's tile list, and the
							// in-block row and column pick the tile within it.
							int tileIndex = map.tileData[map.amounts[data] + blockIndex + ( xT & map.tileMaskX )] & 0xff;
							GameCanvas.drawRegion( graphics, map.image, 0, tileIndex * map.speed, map.animFrame2, map.speed, 0, xIndex, yIndex, 20 );
							xIndex += map.animFrame2;
						}
						xIndex = 0 - map.offsetX % map.animFrame2;
						yIndex += map.speed;
					}
				}
			}
			// Resets the clip to the whole screen before objects are drawn.
			GameCanvas.setClip( graphics, 0, 0, GameCanvas.width, GameCanvas.height );
			// Draw the map objects
			if ( map.data != null && map.parent2 != null )
			{
				// Walks the object list from baseSize along byteBuffer1 links until it reaches -1.
				for ( int index = map.baseSize; index != -1; index = map.byteBuffer1[index] )
				{
					short partYOffset = map.partYOffsets[index];
					byte variation = map.animData[partYOffset + 4];
					// Flag bit 2 hides the object entirely.
					if ( ( variation & 2 ) != 0 )
					{
						continue;
					}
					int x = map.edgeX[index] - map.offsetX;
					// World position becomes screen position by subtracting the scroll; y also
					// moves down by hudHeight.
					int y = map.edgeY[index] - map.cameraY2 + hudHeight;
					int frame = ( map.byteBuffer3[index] & 64 ) == 0 ? map.animData[partYOffset + 5] : map.animData[partYOffset + 6];
					// A frame of -1 hands drawing to the object's child sprite, which supplies its
					// own current frame.
					if ( frame == -1 )
					{
						// The object is drawn by its own child sprite
						Sprite child;
						if ( map.childSprites[index] != null )
						{
							map.childSprites[index].setZOrder( x, y );
							int transform;
							// Flag bit 1 selects transform 2 and otherwise transform 1, the same
							// choice made for plain frames below.
							if ( ( variation & 1 ) != 0 )
							{
								child = map.childSprites[index];
								transform = 2;
							}
							else
							{
								child = map.childSprites[index];
								transform = 1;
							}
							if ( child.cellX < 0 )
							{
								continue;
							}
							// A negative animation index is reset to 0 before currentFrame reads
							// it.
							if ( child.animIndex < 0 )
							{
								child.animIndex = 0;
							}
							frame = child.currentFrame();
							if ( frame >= 0 )
							{
								child.parent2.drawFrame( graphics, frame, child.bestTime, child.animFrame, transform );
							}
						}
						continue;
					}
					if ( ( variation & 1 ) == 0 )
					{
						map.parent2.drawFrame( graphics, frame, x, y, 1 );
					}
					else
					{
						map.parent2.drawFrame( graphics, frame, x, y, 2 );
					}
				}
			}
		}
		// The action state decides which target markers appear; the same marker drawing repeats in
		// each branch.
		int state = getActionState();
		if ( state == 5 || state == 8 )
		{
			Sprite current = currentLevel();
			int index = activeMap.findIndex( current.carId );
			if ( index != -1 && focusSprite != null )
			{
				int info = activeMap.getInfo( index );
				graphics.setColor( 0xff0000 );
				// Target type
				switch ( current.collisionState )
				{
					case 1:
						// Style 1 marks target 0 only, and only until it has been hit.
						if ( camera.checkpointHit != null && !camera.checkpointHit[0] )
						{
							int x = toScreenY( index, 0 );
							int y = toScreenX( index, 0 );
							focusSprite.drawPoint( graphics, 0, x, y, false );
							arrowSprite2.setZOrder( x, y );
							arrowSprite2.paintFrame( graphics );
						}
						break;
					case 2:
						if ( camera.checkpointHit != null )
						{
							// Marks only the first target not yet hit; the break stops after one
							// marker.
							for ( int i = 0; i < info; ++i )
							{
								if ( camera.checkpointHit[i] )
								{
									continue;
								}
								int x = toScreenY( index, i );
								int y = toScreenX( index, i );
								focusSprite.drawPoint( graphics, 0, x, y, false );
								arrowSprite2.setZOrder( x, y );
								arrowSprite2.paintFrame( graphics );
								break;
							}
						}
						break;
					case 3:
						if ( camera.checkpointHit != null )
						{
							// Marks every target not yet hit.
							for ( int i = 0; i < info; ++i )
							{
								if ( !camera.checkpointHit[i] )
								{
									int x = toScreenY( index, i );
									int y = toScreenX( index, i );
									focusSprite.drawPoint( graphics, 0, x, y, false );
									arrowSprite2.setZOrder( x, y );
									arrowSprite2.paintFrame( graphics );
								}
							}
						}
						break;
					default:
						if ( camera.checkpointHit != null )
						{
							for ( int i = 0; i < info; ++i )
							{
								if ( camera.checkpointHit[i] )
								{
									continue;
								}
								int x = toScreenY( index, i );
								int y = toScreenX( index, i );
								focusSprite.drawPoint( graphics, 0, x, y, false );
								arrowSprite2.setZOrder( x, y );
								arrowSprite2.paintFrame( graphics );
								break;
							}
						}
						break;
				}
			}
		}
		// State 6 marks all targets, hit or not.
		if ( focusSprite != null && getActionState() == 6 )
		{
			Sprite current = currentLevel();
			int index = activeMap.findIndex( current.carId );
			if ( index != -1 )
			{
				int info = activeMap.getInfo( index );
				graphics.setColor( 0xff0000 );
				for ( int i = 0; i < info; ++i )
				{
					int x = toScreenY( index, i );
					int y = toScreenX( index, i );
					focusSprite.drawPoint( graphics, 0, x, y, false );
					arrowSprite2.setZOrder( x, y );
					arrowSprite2.paintFrame( graphics );
				}
			}
		}
		// Marks the last point (info - 1) of each actor's target.
		if ( getActionState() == 3 && currentLevel().activeCount3 == 2 )
		{
			for ( int i = 0; i < actors.length; ++i )
			{
				PatrolUnit actor = actors[i];
				int index = activeMap.findIndex( actor.targetId );
				if ( index != -1 && focusSprite != null )
				{
					int info = activeMap.getInfo( index );
					graphics.setColor( 0xff0000 );
					int x = toScreenY( index, info - 1 );
					int y = toScreenX( index, info - 1 );
					focusSprite.drawPoint( graphics, 0, x, y, false );
					arrowSprite2.setZOrder( x, y );
					arrowSprite2.paintFrame( graphics );
				}
			}
		}
		if ( focusSprite != null && getActionState() == 4 )
		{
			Sprite current = currentLevel();
			if ( currentLevel().offsetX == 2 )
			{
				int index = activeMap.findIndex( current.carId );
				if ( index != -1 )
				{
					graphics.setColor( 0xff0000 );
					int x = toScreenY( index, 0 );
					int y = toScreenX( index, 0 );
					focusSprite.drawPoint( graphics, 0, x, y, false );
					arrowSprite2.setZOrder( x, y );
					arrowSprite2.paintFrame( graphics );
				}
			}
		}
		// Units are drawn in the order lowerParts, enemies, actors, so later arrays appear on top;
		// a unit is skipped when canAdvanceStage returns false.
		if ( lowerParts != null )
		{
			for ( int i = 0; i < lowerParts.length; ++i )
			{
				PatrolUnit unit = lowerParts[i];
				if ( unit.canAdvanceStage() )
				{
					unit.draw( graphics );
				}
			}
		}
		if ( enemies != null )
		{
			for ( int i = 0; i < enemies.length; ++i )
			{
				PatrolUnit enemy = enemies[i];
				if ( enemy.canAdvanceStage() )
				{
					enemy.draw( graphics );
				}
			}
		}
		if ( actors != null )
		{
			for ( int i = 0; i < actors.length; ++i )
			{
				PatrolUnit actor = actors[i];
				if ( actor.canAdvanceStage() )
				{
					actor.draw( graphics );
				}
			}
		}
		Sprite map = activeMap;
		short blockRows = map.blockRows;
		// In phase 5 each stored pair is converted through toWorldY and toWorldX and drawn by the
		// first enemy of GameCanvas.level.
		if ( phase == 5 && GameCanvas.level.enemies != null && GameCanvas.level.enemies[0] != null )
		{
			// Mark each stored point
			for ( int i = 0; i < map.cellX; ++i )
			{
				int index = 2 * i;
				int y = toWorldY( map.bodyOffsets[index + 0] );
				int x = toWorldX( map.bodyOffsets[index + 1] );
				GameCanvas.level.enemies[0].drawAt( graphics, y, x );
			}
		}
		// The camera object is painted after all units, so it covers them.
		camera.paint( graphics );
		if ( phase == 10 && arrowSprite2 != null )
		{
			arrowSprite2.setZOrder( toWorldY( camera.getCenterX() ), toWorldX( camera.getCenterY() ) );
			arrowSprite2.paintFrame( graphics );
		}
		boolean drawHUD = phase == 11 || phase == 10;
		if ( activeMap != null )
		{
			GameCanvas.setClip( graphics, 0, 0, GameCanvas.width, GameCanvas.height );
			if ( drawHUD && backgroundImage2 != null )
			{
				graphics.drawImage( backgroundImage2, backgroundX, backgroundY, 0 );
			}
		}
		// Negative speed is shown as zero, so the white needle never turns past its start mark.
		int time = camera.speed;
		if ( time < 0 )
		{
			time = 0;
		}
		if ( parent2 != null )
		{
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, GameCanvas.width, hudHeight );
			int pow_h = parent2.getXOffset( 0 );
			int pow_w = parent2.getYOffset( 0 );
			int pin_h = parent2.getXOffset( 16 );
			int pin_w = parent2.getYOffset( 16 );
			// Centers the speedometer background horizontally, using the width of icon 16.
			int pow_y = ( GameCanvas.width - pin_w ) / 2;
			parent2.drawPoint( graphics, 0, pow_y - pow_w / 2 - parent2.edgeX[0], 0 - parent2.iconOffsetY[0], false );
			int pin_x = pow_y - parent2.edgeX[0] / 2;
			// Speedometer needles
			int speed_angle = 225 - time * 265 / camera.carId;
			int radius = pow_h / 2;
			// Trig results are divided by 256 to scale them to the radius; y is subtracted because
			// screen y grows downward.
			int end_x = MathUtil.cos( 225 ) * radius / 256 + pin_x;
			int pin_y = pin_h / 2;
			int end_y = pin_y - MathUtil.sin( 225 ) * radius / 256;
			graphics.setColor( 0xff );
			// A blue line at 225 degrees marks the start of the scale, a red line at -40 marks the
			// end, and the white line shows the current speed.
			graphics.drawLine( pin_x, pin_y, end_x, end_y );
			end_x = MathUtil.cos( -40 ) * radius / 256 + pin_x;
			end_y = pin_y - MathUtil.sin( -40 ) * radius / 256;
			graphics.setColor( 0xff0000 );
			graphics.drawLine( pin_x, pin_y, end_x, end_y );
			end_x = MathUtil.cos( speed_angle ) * radius / 256 + pin_x;
			end_y = pin_y - MathUtil.sin( speed_angle ) * radius / 256;
			graphics.setColor( 0xffffff );
			graphics.drawLine( pin_x, pin_y, end_x, end_y );
			int pow_x = GameCanvas.width - pin_w / 2 - pin_w / 2;
			parent2.drawPoint( graphics, 16, pow_x, pin_h / 2 - pin_h / 2, false );
			// Status icons
			int divider_x = 90 * pin_w / 100;
			int divider_y = GameCanvas.width - divider_x;
			int pow_w2 = parent2.getYOffset( 1 );
			int icon_h = parent2.getXOffset( 1 );
			// Five icons and six equal gaps fill the strip; for example a 54-pixel strip with
			// 8-pixel icons gives gaps of 2.
			int oh_x2 = ( divider_x - 5 * pow_w2 ) / 6;
			int oh_y = 40 * pin_h / 100;
			int icon_x = divider_y + oh_x2 + pow_w2 / 2;
			int fire_icon = 0;
			// camera.offsetX values 1 to 3 choose icons 2 to 4; any other value chooses icon 1.
			switch ( camera.offsetX )
			{
				case 1:
					fire_icon = 2;
					break;
				case 2:
					fire_icon = 3;
					break;
				case 3:
					fire_icon = 4;
					break;
				default:
					fire_icon = 1;
					break;
			}
			int next_x = icon_x + ( oh_x2 + pow_w2 );
			parent2.drawPoint( graphics, fire_icon, icon_x - pow_w2 / 2, oh_y - icon_h / 2, false );
			fire_icon = camera.offsetX > 0 ? 6 : 5;
			parent2.drawPoint( graphics, fire_icon, next_x - pow_w2 / 2, oh_y - icon_h / 2, false );
			icon_x = next_x + ( oh_x2 + pow_w2 );
			// Icon groups start at 7, 10 and 13, and resolveIndex of each tier picks the icon
			// within its group.
			fire_icon = 7 + resolveIndex( camera.tierOne );
			parent2.drawPoint( graphics, fire_icon, icon_x - pow_w2 / 2, oh_y - icon_h / 2, false );
			fire_icon = 10 + resolveIndex( camera.tierTwo );
			icon_x = icon_x + ( oh_x2 + pow_w2 );
			parent2.drawPoint( graphics, fire_icon, icon_x - pow_w2 / 2, oh_y - icon_h / 2, false );
			fire_icon = 13 + resolveIndex( camera.tierThree );
			parent2.drawPoint( graphics, fire_icon, icon_x + ( oh_x2 + pow_w2 ) - pow_w2 / 2, oh_y - icon_h / 2, false );
			state = getActionState();
			// The radar appears in action states 0, 1 and 11 unless the phase is 1, and only when
			// markers 99 and 98 both exist.
			if ( phase != 1 && ( state == 0 || state == 1 || state == 11 ) )
			{
				int indexEnd = findFirstAt( 99 );
				int indexStart = findFirstAt( 98 );
				if ( indexEnd != -1 && indexStart != -1 )
				{
					int end = getBaseX( indexEnd, 0 );
					int start = getBaseX( indexStart, 0 );
					pow_x = viewWidth - 5;
					int radar_y = baseY + 5;
					// The radar is a vertical line from baseY + 5 down to bottomY - 5, with
					// squares at both ends.
					int radar_h = bottomY - 5 - radar_y;
					int radar_y2 = bottomY - 5;
					int radar_x2 = pow_x - 2;
					graphics.setColor( 0 );
					graphics.drawLine( pow_x, radar_y, pow_x, radar_y2 );
					graphics.fillRect( radar_x2, radar_y - 2, 5, 5 );
					graphics.fillRect( radar_x2, radar_y2 - 2, 5, 5 );
					if ( state == 11 || state == 1 )
					{
						if ( actors != null )
						{
							for ( int i = 0; i < actors.length; ++i )
							{
								if ( !actors[i].finished )
								{
									int c = actors[i].getCenterY();
									// Progress is computed in long to keep 100 times the distance
									// from overflowing; start 100, end 1100 and position 600 give
									// 50 percent, halfway down the line.
									int percent = (int)( 100L * ( c - start ) / ( end - start ) );
									graphics.setColor( 0xff0000 );
									graphics.fillRect( radar_x2, radar_y + percent * radar_h / 100 - 2, 5, 5 );
									graphics.setColor( 0 );
									graphics.drawRect( radar_x2, radar_y + percent * radar_h / 100 - 2, 5, 5 );
								}
							}
						}
					}
					int u_c = camera.getCenterY();
					int u_percent;
					// The player's marker is held at 0 percent before the start point; the actors'
					// markers are not clamped.
					if ( u_c > start )
					{
						u_percent = (int)( 100L * ( u_c - start ) / ( end - start ) );
					}
					else
					{
						u_percent = 0;
					}
					graphics.setColor( 0xffffff );
					graphics.fillRect( radar_x2, radar_y + u_percent * radar_h / 100 - 2, 5, 5 );
					graphics.setColor( 0 );
					graphics.drawRect( radar_x2, radar_y + u_percent * radar_h / 100 - 2, 5, 5 );
				}
			}
		}
// The labeled block lets the two hidden-countdown cases leave without drawing any time.
total_time_timer:
		{
			state = getActionState();
			Sprite ti_current = currentLevel();
			int time_val = GameCanvas.currentTime() - startTime;
			// Phases 9 and 10 show zero, and phases 12 to 14 show the time frozen at lastTime.
			if ( phase == 10 || phase == 9 )
			{
				time_val = 0;
			}
			else
			{
				if ( phase == 12 || phase == 13 || phase == 14 )
				{
					time_val = lastTime - startTime;
				}
			}
			if ( state == 5 || state == 3 || state == 4 )
			{
				if ( state == 3 && ti_current.activeCount3 == 2 )
				{
					break total_time_timer;
				}
				if ( state == 4 && ti_current.offsetX == 2 )
				{
					break total_time_timer;
				}
				// States 5, 3 and 4 count down, and the remaining time is clamped at zero.
				int level_time = ti_current.frameTick - time_val;
				if ( level_time < 0 )
				{
					level_time = 0;
				}
				GameCanvas.drawText( graphics, GameCanvas.formatTime( level_time, true, true ), 0, baseY, 4 );
			}
			else
			{
				if ( state == 8 || state == 10 || state == 9 || state == 11 )
				{
					GameCanvas.drawText( graphics, GameCanvas.formatTime( time_val, true, true ), 0, baseY, 4 );
					if ( state == 10 )
					{
						int lap_time = ti_current.bestLap;
						// Uses the level's best lap unless it is zero or the camera has a smaller
						// nonzero time; when both are zero, no lap time is drawn.
						if ( lap_time == 0 || camera.bestTime != 0 && camera.bestTime < lap_time )
						{
							lap_time = camera.bestTime;
						}
						if ( lap_time != 0 )
						{
							GameCanvas.drawText( graphics, GameCanvas.formatTime( lap_time, true, true ), 0, baseY + 6 * GameCanvas.fontHeight / 4, 4 );
						}
					}
				}
			}
		}
		state = getActionState();
		if ( ( state == 2 ) || ( state == 10 ) )
		{
			// States 2 and 10 show lap progress; state 2 also shows the race position out of the
			// actors plus one.
			GameCanvas.drawText( graphics, GameCanvas.getText( 329 ) + " " + camera.lap + "/" + camera.lapCount, GameCanvas.width, baseY, 8 );
			if ( state == 2 )
			{
				int enemies_count = actors.length + 1;
				GameCanvas.drawText( graphics, GameCanvas.getText( 328 ) + " " + camera.racePosition + "/" + ( enemies_count ), GameCanvas.width, baseY + 6 * GameCanvas.fontHeight / 4, 8 );
			}
			if ( camera.flagK )
			{
				drawLines( graphics, GameCanvas.wrapText( GameCanvas.getText( 327 ), GameCanvas.width / 20, GameCanvas.width ), 0, centerY, 1 );
			}
		}
		state = getActionState();
		// States 5 and 8 show, at the right, how many checkpoints have been hit out of the total.
		if ( ( state == 5 ) || ( state == 8 ) )
		{
			Sprite targetType = currentLevel();
			if ( targetType.collisionState != 2 )
			{
				if ( targetType.collisionState == 3 )
				{
					if ( camera.checkpointHit != null )
					{
						int targets = camera.checkpointHit.length;
						int targets_hit = 0;
						for ( int i = 0; i < targets; ++i )
						{
							if ( camera.checkpointHit[i] )
							{
								++targets_hit;
							}
						}
						GameCanvas.drawText( graphics, targets_hit + "/" + targets, GameCanvas.width, baseY, 8 );
					}
				}
				else
				{
					if ( camera.checkpointHit != null )
					{
						int targets = camera.checkpointHit.length;
						int targets_hit = 0;
						for ( int i = 0; i < targets; ++i )
						{
							if ( camera.checkpointHit[i] )
							{
								++targets_hit;
							}
						}
						GameCanvas.drawText( graphics, targets_hit + "/" + targets, GameCanvas.width, baseY, 8 );
					}
				}
			}
			else
			{
				if ( camera.checkpointHit != null )
				{
					int targets = camera.checkpointHit.length;
					int targets_hit = 0;
					for ( int i = 0; i < targets; ++i )
					{
						if ( camera.checkpointHit[i] )
						{
							++targets_hit;
						}
					}
					GameCanvas.drawText( graphics, targets_hit + "/" + targets, GameCanvas.width, baseY, 8 );
				}
			}
		}
		// When completed is set, the cameraX2 and cameraY values are printed at the bottom of the
		// screen.
		if ( completed )
		{
			GameCanvas.drawPlainText( graphics, cameraX2 + "," + cameraY, 0, GameCanvas.screenHeight - GameCanvas.fontHeight - 2 );
		}
		// Overlay and foreground are drawn last so they cover everything else.
		GameCanvas.drawOverlay( graphics );
		GameCanvas.drawForeground( graphics );
	}
}
