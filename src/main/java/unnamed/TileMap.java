/*
 * Loads a compressed map resource and draws it in one of two ways. For grid maps (mapType 0) each
 * cell has four bytes: a tileset-selector byte, a lower frame, an upper frame and flags; paint
 * draws the lower layers, either through a wrap-around off-screen buffer that repaints only cells
 * newly scrolled into view or directly cell by cell, and paintOverlay then draws the upper tiles
 * flagged to cover characters. For placed maps (mapType 1) paint and paintOverlay each draw a list
 * of positioned images. setViewPosition sets the view origin both paint calls use, startShake
 * makes paint jitter it for a number of calls, and isPassable and setBlocked read and write the
 * blocking flag bit.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图块地图：读取地图数据，缓存并绘制各图层。
 */
public final class TileMap
{
	/** 地图类型：0为格子地图，1为按坐标摆放图块的地图 */
	public byte mapType;
						 
	/**
	 * Size of one tile in pixels; columns and rows give the map size in tiles, and pixelWidth and
	 * pixelHeight are the products.
	 */
	public short tileWidth;
	public short tileHeight;
	public short columns;
	public short rows;
	public short pixelWidth;
	public short pixelHeight;
	/**
	 * Colour filled behind tiles, both in the buffer and on screen.
	 */
	public int background;
	/**
	 * Tile images picked by a nibble of a selector byte, so only indices 0 to 15 are reachable.
	 */
	public Image[] tilesets;
	
	/** 每格所用图块集索引：低四位给fgLayer，高四位给overlayLayer */
	private byte[][] bgLayer;
	/** 下层图块帧号（0为空） */
	private byte[][] fgLayer;
	/** 上层图块帧号（0为空），依标志画在下层或覆盖层 */
	private byte[][] overlayLayer;
	/** 格子标志：图块变换、封锁位（第3位）与覆盖层位（第7位） */
	private byte[][] flagLayer;

	/**
	 * Images drawn by paint for placed maps: each kind byte has the tileset index in its high
	 * nibble and the rotation passed to DrawUtil.drawImageRotated in its low nibble; X and Y are
	 * map pixel coordinates.
	 */
	private byte[] animKinds;
	private short[] animX;
	private short[] animY;
	
	/**
	 * Same layout, drawn by paintOverlay above characters.
	 */
	private byte[] anim2Kinds;
	private short[] anim2X;
	private short[] anim2Y;
	
	/**
	 * Object id and name pairs read after the layers.
	 */
	private int[] objectIds;
	private String[] objectNames;
	
	/**
	 * Size of the visible area in pixels and its top-left corner in map pixels.
	 */
	private short viewWidth;
	private short viewHeight;
	private short viewX;
	private short viewY;
	
	/**
	 * Set by loadMap; when false, grid maps skip the buffer and are drawn directly.
	 */
	private boolean tilesEnabled = true;
	
	/**
	 * Forces a full repaint of the buffer on the next paint; createBuffer sets it.
	 */
	private boolean bufferDirty = true;
	/**
	 * Off-screen image of cacheCols by cacheRows tiles; map column c is stored at buffer column c
	 * % cacheCols, and likewise for rows, so scrolling reuses it without copying pixels.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Inclusive tile range currently painted in the buffer; paint compares it with the range the
	 * view needs.
	 */
	private int cacheStartCol;
	private int cacheStartRow;
	private int cacheCols;
	private int cacheRows;
	private int bufferWidth;
	private int bufferHeight;
	private int cacheEndCol;
	private int cacheEndRow;
	
	/**
	 * Paint calls that still shake; each paint while it is positive lowers it by one.
	 */
	public int shakeTicks;
	private int shakeAmount;
	/**
	 * Current jitter added to the view origin; paintOverlay and paintLayers reuse the values paint
	 * last set.
	 */
	private int shakeOffsetX;
	private int shakeOffsetY;
	public boolean shakeVertical;
	
	/** 初始化地图 */
	public TileMap(int viewingWidth, int viewingHeight) // 显示的地图范围
	{
		viewWidth   = (short)viewingWidth;
		viewHeight  = (short)viewingHeight;
	}
	
	/** 停止摇动 */
	private void clearShake()
	{
		shakeTicks = 0;
	}
	
	/** 读取地图信息 */
	public final void loadMap(String mapLevel, boolean isTilesEnabled)
	{
		String path = "/map" + mapLevel;
		
		System.out.println("Load Map = " + path);
		
		try
		{
			byte[] mapData;
			// Failures are printed and not rethrown; the shake is cleared either way.
			mapData = DrawUtil.readAll( getClass().getResourceAsStream(path) );
			mapData = GzipInflater.inflate(mapData);
			parseMap(mapData, isTilesEnabled);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		clearShake();
	}
	
	private void parseMap(byte[] data, boolean isTilesEnabled)
	{
		tilesEnabled = isTilesEnabled;
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		DataInputStream stream = new DataInputStream(byteArrayInputStream);
		try
		{
			mapType				= stream.readByte();
			byte numberOfImages	= stream.readByte();
			tilesets			= new Image[numberOfImages];
			for (int i = 0; i < numberOfImages; i++)
			{
				// 文件名只保留到扩展名的第一个字母
				String pathImage = stream.readUTF();
				// Keeps the name up to one character past the first dot, so "a.png" becomes "a.p";
				// a name without a dot keeps only its first character. A missing image leaves a
				// null entry and loading goes on.
				String path = pathImage.substring(0, pathImage.indexOf('.') + 2);
				
				try
				{
					tilesets[i] = DrawUtil.loadImage("/map" + path);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println("Can't find /map" + path);
				}
			}
			
			// Layer arrays are indexed [column][row] and cells are read column by column.
			tileWidth		= stream.readShort();
			tileHeight		= stream.readShort();
			columns			= stream.readShort();
			rows			= stream.readShort();
			background		= stream.readInt();

			if (mapType == 0)
			{
				bgLayer			= new byte[columns][rows];
				fgLayer			= new byte[columns][rows];
				overlayLayer	= new byte[columns][rows];
				flagLayer		= new byte[columns][rows];
				
				for (int c = 0; c < columns; c++)
				{
					for (int r = 0; r < rows; r++)
					{
						bgLayer			[c][r] = stream.readByte();
						fgLayer			[c][r] = stream.readByte();
						overlayLayer[c][r] = stream.readByte();
						flagLayer		[c][r] = stream.readByte();
					}
				}
			}
			/** 读档 */
			else if (mapType == 1)
			{
				// Placed maps keep only the flag layer, so isPassable and setBlocked work on both
				// kinds.
				flagLayer		= new byte[columns][rows];
				
				for (int c = 0; c < columns; c++)
					for (int r = 0; r < rows; r++)
						flagLayer[c][r] = stream.readByte();
				
				// Anim counts are read unsigned, 0 to 255.
				int n = stream.readByte() & 0xff;
				animKinds	= new byte[n];
				animX		= new short[n];
				animY		= new short[n];
				for (int i = 0; i < n; i++)
				{
					animKinds[i]	= stream.readByte();
					animX	[i]	= stream.readShort();
					animY	[i]	= stream.readShort();
				}
				
				int m = stream.readByte() & 0xff;
				anim2Kinds = new byte[m];
				anim2X	   = new short[m];
				anim2Y	   = new short[m];
				for (int i = 0; i < m; i++)
				{
					anim2Kinds[i] =	stream.readByte();
					anim2X	  [i] =	stream.readShort();
					anim2Y	  [i] =	stream.readShort();
				}
			}
			
			// Read unsigned, 0 to 255, like the anim counts.
			int objectCount = stream.readByte() & 0xff;
			objectIds	 = new int [objectCount];
			objectNames = new String[objectCount];
			
			for (int i = 0; i < objectCount; i++)
			{
				objectIds[i]		= stream.readInt();
				objectNames[i]	= stream.readUTF();
			}
			
			pixelWidth	= (short)(tileWidth  * columns);
			pixelHeight	= (short)(tileHeight * rows   );
			
			// createBuffer needs tileWidth and tileHeight, so it must run after they are read.
			createBuffer();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				byteArrayInputStream.close();
				stream.close();
			}
			catch (IOException exception1)
			{
				exception1.printStackTrace();
			}
		}
		clearShake();
	}
	
	/** 生成缓冲区 */
	private void createBuffer()
	{
		// Only grid maps with tiles enabled get a buffer.
		if (tilesEnabled && mapType == 0)
		{
			// The buffer is sized from the map's tile size and reused by later maps with the same
			// tile size.
			if (buffer == null || bufferWidth != cacheCols * tileWidth || bufferHeight != cacheRows * tileHeight)
			{
				// One column more than the view holds, plus one more if the width is not a
				// multiple of the tile size, since a view scrolled off a tile edge touches an
				// extra column. View 176 with tile 16 gives 12 columns; view 180 gives 11 + 1 + 1
				// = 13. bufferWidth therefore always exceeds viewWidth.
				cacheCols = viewWidth  / tileWidth  + 1;
				cacheRows = viewHeight / tileHeight + 1;
				if (viewWidth  % tileWidth  != 0) cacheCols++;
				if (viewHeight % tileHeight != 0) cacheRows++;
				bufferWidth	= cacheCols * tileWidth;
				bufferHeight	= cacheRows * tileHeight;
				buffer		= Image.createImage(bufferWidth, bufferHeight);
				bufferGraphics= buffer.getGraphics();
			}
			bufferDirty = true;
		}
	}
	
	/** 设置显示的地图位置 */
	public final void setViewPosition(int x, int y)
	{
		viewX = (short)x;
		viewY = (short)y;
	}
	
	/**
	 * Integer division truncates toward zero, so slightly negative coordinates give column 0 and
	 * more negative ones a negative column; callers clamp.
	 */
	private short tileColumn(short x)
	{
		return (short)(x / tileWidth);
	}
	
	private short tileRow(short y)
	{
		return (short)(y / tileHeight);
	}
	
	/**
	 * Masking with 0xff first stops sign extension: byte 0xA3 (-93) gives high nibble 10 and low
	 * nibble 3.
	 */
	private static int highNibble(byte value)
	{
		return (value & 0xff) >> 4;
	}
	
	private static int lowNibble(byte value)
	{
		return value & 0xf;
	}
	
	/** 开始摇动 */
	public final void startShake(int ticks, int amount)
	{
		// Always starts horizontal mode; vertical mode is chosen only through the public
		// shakeVertical field.
		shakeVertical	= false;
		shakeTicks		= ticks;
		shakeAmount		= amount;
	}
	
	/** 停止摇动 */
	public final void stopShake()
	{
		shakeTicks = 0;
	}
	
	/** 绘制地图 */
	public final void paint(Graphics graphics, int x, int y)
	{
		// Clips all drawing to the view rectangle at screen position x, y.
		graphics.setClip(x, y, viewWidth, viewHeight);
		if (shakeVertical)
		{
			if (shakeTicks > 0)
			{
				// Vertical mode drops the map 6 pixels on even tick counts and restores it on odd
				// ones, ignoring shakeAmount; shakeOffsetX keeps its last value.
				shakeOffsetY = shakeTicks % 2 == 0 ? 6 : 0;
				shakeTicks--;
			}
		else shakeOffsetY	= 0;
		}
		else
		{
			if (shakeTicks > 0)
			{
				// Horizontal mode moves both axes together: odd ticks give +shakeAmount, even
				// ticks -shakeAmount. With ticks 3 and amount 2 the offsets run +2, -2, +2, then
				// 0.
				shakeOffsetX		= -1 + (shakeTicks & 1) * 2; shakeOffsetX *= shakeAmount;
				shakeOffsetY		= -1 + (shakeTicks & 1) * 2; shakeOffsetY *= shakeAmount;
				  shakeTicks--;
			}
			else
			{
				shakeOffsetX	= 0;
				shakeOffsetY	= 0;
			}
		}
		// Shaken view origin in map pixels; everything below is drawn relative to it.
		int tox= viewX + shakeOffsetX;
		int toy= viewY + shakeOffsetY;
		
		/** 画图 -- 简化 */
		if (mapType == 1)
		{
				for (int i = 0; i < animKinds.length; i++)
				{
					Image tile		= tilesets[highNibble(animKinds[i])];
					int intersect	= DrawUtil.intersects(tox, toy, viewWidth, viewHeight, animX[i], animY[i], tile.getWidth(), tile.getHeight()) ? 1 : 0;
					if (intersect == 1)
					{
						DrawUtil.drawImageRotated(graphics, tile, x + (animX[i] - tox) + 0, y + (animY[i] - toy) + 0, lowNibble(animKinds[i]));
					}
				}
			// Placed maps draw nothing else: no background fill and no flag-based layers.
			return;
		}
		
		/** 画图 -- 使用环绕的缓冲图，只重绘新进入画面的格子 */
		if (tilesEnabled && buffer != null)
		{
			// Tile range the shaken view needs, the same size as the buffer, so it always fits.
			int newStartCol = tox / tileWidth;
			int newEndCol   = newStartCol + cacheCols - 1;
			int newStartRow	= toy / tileHeight;
			int newEndRow   = newStartRow + cacheRows - 1;
			if (bufferDirty)
			{ // 开始的时候用bufferDirty将整个缓冲重画，之後只重绘需要重画的格子
				bufferDirty = false;
				bufferGraphics.setColor(background);
				bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
				repaintRegion(newStartCol, newStartRow,
							  newEndCol,   newEndRow);
				cacheStartCol = newStartCol;
				cacheEndCol	  =   newEndCol;
				cacheStartRow =	newStartRow;
				cacheEndRow   =	  newEndRow;
			}
			// Horizontal scroll repaints only columns that entered the range, over the old rows.
			// Moving from cached columns 0..12 to 2..14 repaints 13..14; a jump to 30..42 starts
			// at max(13, 30) = 30 and repaints all of it. Leftward moves are capped at newEndCol
			// the same way.
			if (cacheStartCol != newStartCol)
			{
				int startCol;
				int endCol  ;
				if (newStartCol < cacheStartCol)
				{
					startCol = newStartCol;
					endCol   = cacheStartCol - 1; if (endCol   > newEndCol  ) { endCol   = newEndCol  ; }
				}
				else
				{
					startCol = cacheEndCol + 1; if (startCol < newStartCol) { startCol = newStartCol; }
					endCol   = newEndCol  ;
				}
				repaintRegion(startCol,    cacheStartRow,
							  endCol,      cacheEndRow  );
				// Columns are updated before the row step so newly exposed rows are repainted
				// across the new columns; otherwise corner cells would be left stale.
				cacheStartCol = newStartCol;
				cacheEndCol	  =   newEndCol;
			}
			if (cacheStartRow != newStartRow)
			{
				int startRow;
				int endRow  ;
				if (newStartRow < cacheStartRow)
				{
					startRow = newStartRow;
					endRow   = cacheStartRow - 1; if (endRow   > newEndRow  ) { endRow   = newEndRow  ; }
				}
				else
				{
					startRow = cacheEndRow + 1; if (startRow < newStartRow) { startRow = newStartRow; }
					endRow   = newEndRow  ;
				}
				repaintRegion(cacheStartCol, startRow,
							  cacheEndCol  , endRow  );
				cacheStartRow = newStartRow;
				cacheEndRow	  =   newEndRow;
			}
			// View position inside the wrapped buffer; endX below startX means the view crosses
			// the buffer's right seam, and likewise vertically. With bufferWidth 192, view 176 and
			// tox 100: startX 100, endX 84, so a 92-pixel piece from the buffer's right end is
			// drawn first and an 84-pixel piece from its left edge right after it.
			int startX	= tox % bufferWidth;
			int endX	= (tox + viewWidth ) % bufferWidth;
			int startY	= toy % bufferHeight;
			int endY	= (toy + viewHeight) % bufferHeight;
			graphics.setColor(background);
			graphics.fillRect(x, y, viewWidth, viewHeight);
			// No seam on either axis: one draw, limited by the view clip set at the top.
			if (endX > startX)
			{
				if (endY > startY)
				{
					graphics.drawImage(buffer, -startX + x + 0, -startY + y + 0, 0);
				}
				else
				{
					graphics.setClip(0 + x, 0 + y, viewWidth, bufferHeight - startY);
					graphics.drawImage(buffer, -startX + x + 0, -startY + y + 0, 0);
					graphics.setClip(0 + x, bufferHeight - startY + y + 0, viewWidth, endY);
					graphics.drawImage(buffer, -startX + x + 0, bufferHeight - startY + y + 0, 0);
				}
			}
			else
			{
				if (endY > startY)
				{
					graphics.setClip(0 + x, 0 + y, bufferWidth - startX, viewHeight);
					graphics.drawImage(buffer, -startX + x + 0, -startY + y + 0, 0);
					graphics.setClip(bufferWidth - startX + x + 0, 0 + y, endX, viewHeight);
					graphics.drawImage(buffer, bufferWidth - startX + x + 0, -startY + y + 0, 0);
				}
				else
				{
					// Both seams crossed: four clipped draws, one per buffer quadrant, placed so
					// their edges meet.
					graphics.setClip(0 + x, 0 + y, bufferWidth - startX, bufferHeight - startY);
					graphics.drawImage(buffer, -startX + x + 0,				-startY + y + 0, 0);
					graphics.setClip(bufferWidth - startX + x + 0,			0 + y,							endX, bufferHeight - startY);
					graphics.drawImage(buffer,				bufferWidth - startX + x + 0,   -startY + y + 0, 0);
					graphics.setClip(0			  + x, bufferHeight - startY + y + 0,	bufferWidth - startX, endY);
					graphics.drawImage(buffer, -startX + x + 0, bufferHeight - startY + y + 0, 0);
					graphics.setClip(	   bufferWidth - startX + x + 0,							bufferHeight - startY + y,  endX, endY);
					graphics.drawImage(buffer, bufferWidth - startX + x + 0, bufferHeight - startY + y + 0, 0);
				}
			}
		}
		else/** 画图 -- 直接逐格绘制 */
		{
			// Without a buffer the background is filled and paintLayers draws the lower layers
			// straight to the screen.
			graphics.setColor(background);
			graphics.fillRect(x, y, viewWidth, viewHeight);
			paintLayers(graphics, x, y, false);
		}
	}
	
	/** 绘制覆盖在角色之上的图块 */
	public final void paintOverlay(Graphics graphics, int dx, int dy)
	{
		// Placed maps test visibility against the unshaken view but add the shake offsets when
		// drawing.
		if (mapType == 1)
		{
			for (int i = 0; i < anim2Kinds.length; i++)
			{
				Image tile		= tilesets[highNibble(anim2Kinds[i])];
				int intersect	= DrawUtil.intersects(viewX, viewY, viewWidth, viewHeight, anim2X[i], anim2Y[i], tile.getWidth(), tile.getHeight()) ? 1 : 0;
				if (intersect == 1)
				{
					DrawUtil.drawImageRotated(graphics, tile, dx + (anim2X[i] - viewX) + shakeOffsetX, dy + (anim2Y[i] - viewY) + shakeOffsetY, lowNibble(anim2Kinds[i]));
				}
			}
		}
		else
		{
			// Grid maps draw only upper tiles whose flag bit 7 is set, on top of what paint drew.
			paintLayers(graphics, dx, dy, true);
		}
	}
	
	/** overlay为true时只画覆盖层，否则画下层与非覆盖的上层 */
	private void paintLayers(Graphics graphics, int dx, int dy, boolean overlay)
	{
		// Visible cells come from the unshaken view, clamped to the map; endCol and endRow are
		// exclusive.
		short startCol	= tileColumn((short)(viewX));
		short startRow	= tileRow   ((short)(viewY));
		if (startCol < 0) { startCol = 0; }
		if (startRow < 0) { startRow = 0; }
		int endCol	= Math.min(columns,		 tileColumn((short)(viewX + viewWidth )) + 1);
		int endRow	= Math.min(rows	, tileRow   ((short)(viewY + viewHeight)) + 1);
		for (int c = startCol; c < endCol; c++)
		{
			for (int r = startRow; r < endRow; r++)
			{
				if (c < 0 || r < 0 || c >= columns || r >= rows)
				{
					continue;
				}
	
				int x = (c * tileWidth	- viewX + shakeOffsetX) + dx;
				int y = (r * tileHeight - viewY + shakeOffsetY) + dy;
				if (!overlay)
				{
					// Frame bytes are read unsigned and hold the frame index plus one, so 0 means
					// an empty cell; bgLayer's low nibble picks the lower tileset and its high
					// nibble the upper one.
					int frame = fgLayer[c][r] & 0xff;
					if (frame > 0)
					{
						DrawUtil.drawFrame(graphics, tilesets[lowNibble(bgLayer[c][r])], frame - 1, tileWidth, tileHeight, flagValue(flagLayer[c][r], (byte)0), x, y);
					}
					frame = overlayLayer[c][r] & 0xff;
					if (frame > 0)
					{
						// Upper tiles without the overlay bit are drawn with the lower layer,
						// beneath characters; the others wait for the overlay pass.
						if (!hasFlag(flagLayer[c][r], (byte)1))
						{
							DrawUtil.drawFrame(graphics, tilesets[highNibble(bgLayer[c][r])], frame - 1, tileWidth, tileHeight, flagValue(flagLayer[c][r],	(byte) 1), x, y);
						}
					}
				}
				else
				{
					int frame = overlayLayer[c][r] & 0xff;
					if (frame > 0)
					{
						if (hasFlag(flagLayer[c][r], (byte)1))
						{
							DrawUtil.drawFrame(graphics, tilesets[highNibble(bgLayer[c][r])], frame - 1, tileWidth, tileHeight, flagValue(flagLayer[c][r],	(byte) 1), x, y);
						}
					}
				}
			}
		}
	}
		
	/** 在缓冲图上重画指定范围的格子（位置按缓冲大小环绕） */
	private void repaintRegion(int startCol, int startRow, int endCol, int endRow)
	{
		bufferGraphics.setColor(background);
		for (int c = startCol; c <= endCol; c++)
		{
			// Cells land at their wrapped buffer position and are first cleared to background,
			// since they still hold the tile that scrolled out; cells outside the map stay plain
			// background.
			int x = (c % cacheCols) * tileWidth;
			for (int r = startRow; r <= endRow; r++)
			{
				int y = (r % cacheRows) * tileHeight;
				// Clipping to the cell keeps each drawFrame call inside its own cell.
				bufferGraphics.setClip(x, y, tileWidth, tileHeight);
				bufferGraphics.fillRect(x, y, tileWidth, tileHeight);
				if (c < 0 || r < 0 || c >= columns || r >= rows)
					continue;
				
				int frame = fgLayer[c][r] & 0xff;
				if (frame > 0)
				{
					DrawUtil.drawFrame	(bufferGraphics, tilesets[lowNibble(bgLayer[c][r])], frame - 1, tileWidth, tileHeight, flagValue(flagLayer[c][r],	(byte) 0), x, y);
				}
				frame = overlayLayer[c][r] & 0xff;
				if (frame > 0)
				{
					if (!hasFlag(flagLayer[c][r], (byte)1))
					{
						DrawUtil.drawFrame(bufferGraphics, tilesets[highNibble(bgLayer[c][r])], frame - 1, tileWidth, tileHeight, flagValue(flagLayer[c][r],	(byte) 1), x, y);
					}
				}
			}
		}
	}
	
	/** layer为0时检查第3位，否则检查第7位 */
	private static boolean hasFlag(byte bit, byte layer)
	{
		// Layer 0 tests bit 3, the blocking bit; any other layer tests bit 7, the overlay bit.
		// Flag 0x9B has both set.
		if (layer == 0)
		{
			if (((bit & 0xff) >> 3 & 1) == 1)
			{
				return true;
			}
			return false;
		}

		if (((bit & 0xff) >> 7 & 1) == 1)
		{
			return true;
		}
		return false;
	}
	
	/** layer为0时取低三位，否则取第4到6位 */
	private static int flagValue(byte bit, byte layer)
	{
		// Transform values: layer 0 takes bits 0 to 2, others bits 4 to 6; for flag 0x9B these are
		// 3 and 1.
		if (layer == 0)
			return bit & 7;
		
		return (bit & 0xff) >> 4 & 7;
	}
	
	/** 检查此格是否可通行 */
	public final boolean isPassable(int c, int r)
	{
		// No bounds check: c and r must be valid column and row indices.
		if (hasFlag(flagLayer[c][r], (byte)0))
		{
			return false;
		}
		return true;
	}
	
	/** 设置此格的封锁位：passable为true时清除，否则设置 */
	public final void setBlocked(int c, int r, boolean passable)
	{
		// Clearing ANDs with ~8 so all other flag bits are kept; setting ORs in 8.
		if (passable)
		{
			flagLayer[c][r] = (byte)(flagLayer[c][r] & ~(byte)8);
			return;
		}
		flagLayer[c][r] = (byte)(flagLayer[c][r] | (byte) 8);
	}
	
	/** 释放内存 */
	public final void release()
	{
		// For grid maps with tiles enabled, a later loadMap restores both, since parseMap
		// allocates a new tileset array and createBuffer recreates a null buffer.
		buffer = null;
		tilesets = null;
	}
}
