package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig extends Canvas implements Runnable {
    public static int[] slotIds;
    public static byte[] keyBuffer;
    public static String centerMessage;
    public static Font font = FontCache.font;
    public static BossTemplate[] itemDefs;
    public static ItemKey[] itemTypes;
    public static ItemInfo[] buffDefs;
    public static ConsumableType[] anItems;
    public static ItemTemplate[] aItems;
    public static Image bannerImage;
    public static Sprite hero;
    public TileMap map;
    public int cameraX2;
    public int cameraY2;
    private int[] minimapPixels;
    private int[][] minimapDots;
    private int mapWidth2;
    private int mapHeight;
    public int bgIndex;
    public Hero player;
    public boolean busy;
    public int cursorX;
    public int cursorY;
    public int barWidth = 182;
    public String statusText;
    public int lineHeight = font.getHeight();
    public Image imgGround;
    private Image arrowSheet;
    private Image[] imgSet1;
    private Image[] uiImages;
    private Image imgMpBar;
    private Image imgCoin;
    private Image countImage;
    private String hint;
    private int bounceOffset;
    private Vector activeActors = new Vector( 100, 20 );
    private Vector clickableObjects = new Vector( 20, 10 );
    public Vector enemies = new Vector( 20, 10 );
    public Vector effects = new Vector( 5, 1 );
    public Vector effects2 = new Vector( 5, 1 );
    public Vector actorList = new Vector( 10, 2 );
    private boolean isRepeating;
    private boolean dragEnabled;
    private int dragSpeed;
    private boolean barVisible;
    private byte bannerTimer;
    private final int bannerHeight = font.getHeight() + 10;
    private boolean bottomShown;
    private byte bottomOffset;
    private int bannerWidth;
    private int bannerOffset;
    private String bannerText2;
    private int[] bonusCounts = new int[2];
    private Vector messages = new Vector( 10 );
    private boolean messagesChanged;
    private byte screenState;
    public GameEngine settings;

    private void drawEffects( Graphics g ) {
        if ( player.skill2Active ) {
            for ( int i = 0; i < 5; i++ ) {
                // Each charge frame is centred on its spawn position by subtracting half the frame
                // size. A random jitter of up to 20 px sideways and 30 px vertically is then added
                // each frame.
                player.chargeAnimation.drawFrame( g, 1, player.skill2Timer,
                        Hero.spawnPositions[ i ][ 0 ] - ( player.chargeAnimation.width >> 1 ) + DrawUtil
                                .randomRange( -20, 20 ),
                        Hero.spawnPositions[ i ][ 1 ] - ( player.chargeAnimation.height >> 1 ) + DrawUtil.randomRange( -30, 30 ) );
            }

            drawCorners( g, 0, 0, 240, 320, 1 );
        }
        else if ( player.skill3Active ) {
            // Phases 1 to 3 each play at one point in turn, once phase 0 has finished. Phase 4
            // plays at all four points at once.
            if ( player.skill3Timers[ 0 ] >= player.skill3Durations[ 0 ] ) {
                if ( player.skill3Timers[ 1 ] < player.skill3Durations[ 1 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 1 ], 64, 140 );
                }
                else if ( player.skill3Timers[ 2 ] < player.skill3Durations[ 2 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 2 ], 164, 140 );
                }
                else if ( player.skill3Timers[ 3 ] < player.skill3Durations[ 3 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 3 ], 114, 190 );
                }
                else if ( player.skill3Timers[ 4 ] < player.skill3Durations[ 4 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 4 ], 114, 160 );
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 4 ], 64, 140 );
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 4 ], 164, 140 );
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 4 ], 114, 190 );
                }
            }

            drawCorners( g, 0, 0, 240, 320, 0 );
        }
        else if ( player.actionState == 10 || player.actionState >= 4 && player.actionState <= 7 && player.critical2 ) {
            drawCorners( g, 0, 0, 240, 320, 2 );
        }

        // Checked separately from the skill branches above, so rage can draw on top of any of
        // them.
        if ( player.rageActive ) {
            player.skillAnimations[ 2 ].drawFrame( g, 0, player.rageTimer, 120, 160 );
        }

        // draw target effects
        if ( player.target != null && !player.target.isDone() )
        {
            if ( player.target.lineStyle == 0 ) {
                if ( player.target.lineDuration > 0 && player.target.lineTimer < player.target.lineDuration ) {
                    // Target positions are in world coordinates. Subtracting the camera gives
                    // screen coordinates.
                    player.target.effectAnim.drawFrame( g, 1, player.target.lineTimer, player.target.lineX1 - cameraX2, player.target.lineY1 - cameraY2 );
                    player.target.effectAnim.drawFrame( g, 1, player.target.lineTimer, player.target.lineX2 - cameraX2, player.target.lineY2 - cameraY2 );
                }
            }
            else if ( player.target.lineDuration > 0 && player.target.lineTimer < player.target.lineDuration ) {
                player.target.altEffectAnim.drawFrame( g, 25, player.target.lineTimer, player.target.lineX1 - cameraX2, player.target.lineY1 - cameraY2 );
                player.target.altEffectAnim.drawFrame( g, 25, player.target.lineTimer, player.target.lineX2 - cameraX2, player.target.lineY2 - cameraY2 );
            }

            if ( player.target.flashDuration > 0 && player.target.flashTimer < player.target.flashDuration ) {
                player.target.effectAnim.drawFrame( g, 0, player.target.flashTimer, player.target.x - cameraX2, player.target.y - cameraY2 );
            }

            if ( player.target.glowDuration > 0 && player.target.glowTimer < player.target.glowDuration ) {
                player.target.effectAnim.drawFrame( g, 0, player.target.glowTimer, player.target.x - cameraX2, player.target.y - cameraY2 );
            }

            // Cells in the first column (i % 3 == 0) are never drawn here. That also keeps i - 1
            // inside the array. A cell only starts once the cell to its left has run for a third
            // of gridDuration.
            if ( player.target.gridDuration > 0 ) {
                for ( int i = 0; i < 9; i++ ) {
                    if ( player.target.gridTimers[ i ] < player.target.gridDuration && i % 3 > 0 && player.target.gridTimers[ i - 1 ] >= player.target.gridDuration / 3 ) {
                        player.target.effectAnim.drawFrame( g, 0, player.target.gridTimers[ i ], player.target.gridPositions[ i ][ 0 ] - cameraX2,
                                player.target.gridPositions[ i ][ 1 ] - cameraY2 );
                    }
                }
            }

            if ( player.target.blastDuration > 0 && player.target.blastTimer < player.target.blastDuration ) {
                player.target.altEffectAnim.drawFrame( g, 0, player.target.blastTimer, player.target.x - cameraX2, player.target.y - cameraY2 );
            }
        }
    }

    /**
     * Order decides what covers what: map, sprites, map overlay, actors, effects, messages,
     * top-right text, minimap, HUD, inventory, black bars, centre message. With no map, only the
     * centre message is drawn.
     */
    private void paintFrame( Graphics g ) {
        if ( map == null ) {
            drawCenterMessage( g );
            return;
        }
        else {
            map.paint( g, 0, 0 );

            if ( player.skill3Active ) {
                if ( player.skill3Timers[ 0 ] < player.skill3Durations[ 0 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 0, player.skill3Timers[ 0 ], 114, 160 );
                }
                else {
                    player.skillAnimations[ 3 ].draw( g, 0, 114, 160 );
                }
            }

            drawSprites( g );
            map.paintOverlay( g, 0, 0 );

            for ( int i = 0; i < actorList.size(); i++ ) {
                ( ( Constants ) actorList.elementAt( i ) ).draw( g, cameraX2, cameraY2, 0, 0 );
            }

            drawEffects( g );

            // draw Message
            drawMessages( g );
            FontCache.applyFont( g );

            if ( bannerTimer > 0 ) {
                drawBanner( g );
            }
            else if ( busy ) {
                drawProgressBar( g );
            }
            else {
                DrawUtil.drawString( g, hint, 240 + bounceOffset, 0, 0, 0xFFFFFF );
            }

            if ( player.idleStep > 1 && player.idleTicks < 40 ) {
                DrawUtil.drawImageRotated( g, imgCoin, 240 - imgCoin.getWidth() - 10, 40, 0 );
                drawNumber( g, imgSet1[ 1 ], player.idleStep, 240 - imgCoin.getWidth() + 15, 36, 1, 0, 3, 1 );
            }

            if ( barVisible ) {
                drawMinimap( g );
            }

            // draw HUD
            drawHud( g, 5 );

            // draw inventory
            if ( screenState != 70 ) {
                // While bottomShown is set, the inventory slides 4 px per frame down toward 48 px
                // below its rest place. Otherwise it returns at 2 px per frame. The byte holds
                // these values without overflow.
                if ( bottomShown ) {
                    if ( bottomOffset < 48 ) {
                        bottomOffset += 4;
                    }
                    else {
                        bottomOffset = 48;
                    }
                }
                else if ( bottomOffset > 0 ) {
                    bottomOffset -= 2;
                }
                else {
                    bottomOffset = 0;
                }

                // The inventory bar is not drawn while the "SMALL" setting is 1.
                if ( GameEngine.lookup( "SMALL" ).value != 1 ) {
                    drawInventory( g, 320 - uiImages[ 0 ].getHeight() - 2 + bottomOffset );
                }
            }

            // Black screen
            if ( dragEnabled ) {
                g.setColor( 0 );
                g.setClip( 0, 0, 240, dragSpeed );
                g.fillRect( 0, 0, 240, dragSpeed );
                g.setClip( 0, 320 - dragSpeed, 240, dragSpeed );
                g.fillRect( 0, 320 - dragSpeed, 240, dragSpeed );
            }
        }

        drawCenterMessage( g );
    }

    private static void drawCenterMessage( Graphics graphics ) {
        if ( centerMessage != null ) {
            FontCache.applyFont( graphics );
            graphics.setColor( 0xFF0000 );// red
            // The same precedence as in drawMinimap: (240 - textWidth) / 2 centres the text.
            graphics.drawString( centerMessage, 240 - font.stringWidth( centerMessage ) >> 1, 20, 0 );
        }
    }

    /**
     * mapHeight is the minimap's horizontal size and mapWidth2 its vertical size. Player and
     * sprite positions are scaled by the same ratios. For a map 960 px wide and a 240 px minimap,
     * x = 480 lands at 120.
     */
    private void drawMinimap( Graphics graphics ) {
        // '>>' binds looser than '-', so this centres the minimap: (240 - mapHeight) / 2.
        int offsetX = 240 - mapHeight >> 1;
        int offsetY = 320 - mapWidth2 >> 1;

        // Map bigger than screen
        if ( mapHeight > 225 ) {
            int scaledX;
            if ( ( offsetX -= ( scaledX = player.x * mapHeight / map.pixelWidth ) - ( mapHeight >> 1 ) ) > 15 ) {
                offsetX = 15;
            }
            else if ( mapHeight - 240 + offsetX < 15 ) {
                offsetX = 240 - mapHeight - 15;
            }
        }

        // Same scrolling for the vertical axis. The bottom is clamped so the minimap ends 15 px
        // above the screen bottom.
        if ( mapWidth2 > 305 ) {
            int scaledY;
            if ( ( offsetY -= ( scaledY = player.y * mapWidth2 / map.pixelHeight ) - ( mapWidth2 >> 1 ) ) > 15 ) {
                offsetY = 15;
            }
            else if ( 320 - offsetY - mapWidth2 > 15 ) {
                offsetY = 320 - mapWidth2 - 15;
            }
        }

        FontCache.applyFont( graphics );
        // Draw minimap
        DrawUtil.drawRotatedRGB( graphics, this.minimapPixels, offsetX, offsetY, mapHeight, mapWidth2, 0, true );
        graphics.setColor( 0xffffff );

        for ( int dot = 0; dot < minimapDots.length; dot++ ) {
            if ( DrawUtil.ticks % 8 < 4 ) {
                graphics.drawRoundRect( offsetX + minimapDots[ dot ][ 0 ] - 2, offsetY + minimapDots[ dot ][ 1 ] - 2, 4, 4, 2, 2 );
            }
            else {
                graphics.drawRoundRect( offsetX + minimapDots[ dot ][ 0 ] - 3, offsetY + minimapDots[ dot ][ 1 ] - 3, 6, 6, 3, 3 );
            }
        }

        graphics.setColor( 0xffff00 );// Hero is yellow
        int heroDotX = offsetX + player.x * mapHeight / map.pixelWidth;
        int heroDotY = offsetY + player.y * mapWidth2 / map.pixelHeight;
        // The hero marker cycles through three sizes every 6 ticks. Other dots alternate between
        // two sizes every 8 ticks.
        if ( DrawUtil.ticks % 6 < 2 ) {
            graphics.drawRoundRect( heroDotX - 1, heroDotY - 1, 2, 2, 1, 1 );
        }
        else if ( DrawUtil.ticks % 6 < 4 ) {
            graphics.drawRoundRect( heroDotX - 2, heroDotY - 2, 4, 4, 2, 2 );
        }
        else if ( DrawUtil.ticks % 6 < 6 ) { // 1 cycle = 6 ticks
            graphics.drawRoundRect( heroDotX - 3, heroDotY - 3, 6, 6, 4, 4 );
        }

        for ( int m = 0; m < activeActors.size(); m++ ) {
            Sprite sprite;
            int sx = ( sprite = ( Sprite ) activeActors.elementAt( m ) ).x * mapHeight / map.pixelWidth;
            int sy = sprite.y * mapWidth2 / map.pixelHeight;
            // Hidden sprites get no dot. Types without a colour case below are not shown either.
            if ( !sprite.hidden ) {
                if ( sprite.type == 6 || sprite.type == 5 ) {
                    graphics.setColor( 0xff0000 );// red
                    graphics.fillRect( offsetX + sx - 1, offsetY + sy - 1, 3, 3 );
                }
                else if ( sprite.type == 1 ) {
                    graphics.setColor( 0 );// black
                    graphics.fillRect( offsetX + sx - 1, offsetY + sy - 1, 3, 3 );
                }
                else if ( sprite.type == 11 ) {
                    graphics.setColor( 0x6c44f0 );
                    graphics.fillRect( offsetX + sx - 2, offsetY + sy - 2, 4, 4 );
                }
                else if ( sprite.type == 10 ) {
                    graphics.setColor( 0xffffff );
                    graphics.fillRect( offsetX + sx - 2, offsetY + sy - 2, 4, 4 );
                }
                else if ( sprite.type == 3 ) {
                    graphics.setColor( 0xffffff );
                    if ( DrawUtil.ticks % 8 < 4 ) {
                        graphics.drawRoundRect( offsetX + sx - 2, offsetY + sy - 2, 4, 4, 2, 2 );
                    }
                    else {
                        graphics.drawRoundRect( offsetX + sx - 3, offsetY + sy - 3, 6, 6, 3, 3 );
                    }
                }
            }
        }
    }

    /**
     * The panel is 2 * bannerWidth wide and centred on x = 162. The text is clipped to the 138 px
     * window starting at x = 93. It scrolls left from x = 235 as bannerOffset grows and is centred
     * vertically in the 5 px padding on each side.
     */
    private void drawBanner( Graphics graphics ) {
        // draw panel
        drawPanel( graphics, 162 - bannerWidth, 3, bannerWidth << 1, bannerHeight, true );
        graphics.setClip( 93, 3, 138, bannerHeight );
        DrawUtil.drawString( graphics, bannerText2, 235 - bannerOffset, 3 + ( bannerHeight - font.getHeight() >> 1 ), -1, 0 );
    }

    private void drawProgressBar( Graphics graphics ) {
        // The status text is right-aligned against the screen edge. The bar sits one line below
        // it.
        DrawUtil.drawString( graphics, statusText, 240 - font.stringWidth( statusText ), 1, 0, 0xFFffff );

        // Draw progress bar
        graphics.setClip( barWidth, lineHeight, 57, 9 );

        // Draw bg
        graphics.setColor( 0x3D3D38 );
        graphics.fillRect( barWidth + 1, lineHeight + 1, 55, 7 );

        // Draw fill bar
        graphics.setColor( 0xffff00 );
        // The fill is cursorY / cursorX of 55 px, so cursorX must not be 0. With cursorY 3 and
        // cursorX 4 it is 41 px.
        graphics.fillRect( barWidth + 1, lineHeight + 1, cursorY * 55 / cursorX, 7 );

        graphics.setColor( 0xf3c86c );
        graphics.drawLine( barWidth + 1, lineHeight + 1, barWidth + cursorY * 55 / cursorX, lineHeight + 1 );
        graphics.drawLine( barWidth + 1, lineHeight + 8 - 1, barWidth + cursorY * 55 / cursorX, lineHeight + 8 - 1 );

        // Border
        graphics.setColor( 0xF3886C );
        graphics.drawLine( barWidth + 1, lineHeight, barWidth + 56 - 1, lineHeight );
        graphics.drawLine( barWidth + 1, lineHeight + 8, barWidth + 56 - 1, lineHeight + 8 );
        graphics.drawLine( barWidth, lineHeight + 1, barWidth, lineHeight + 8 - 1 );
        graphics.drawLine( barWidth + 56, lineHeight + 1, barWidth + 56, lineHeight + 8 - 1 );
    }

    private void drawMessages( Graphics graphics ) {
        // The message strip is repainted only while messagesChanged is set. It sits just above the
        // bottom UI image, raised by bgIndex.
        if ( messagesChanged ) {
            drawBuffer( graphics, 0,
                    320 - bgIndex - uiImages[ 4 ].getHeight(), 0 );

            for ( int i = 0; i < messages.size(); i++ ) {
                ScrollingText2 text;
                text = ( ScrollingText2 ) messages.elementAt( i );
                text.paint( graphics, text.scrollX,
                        320 - bgIndex - uiImages[ 4 ].getHeight() + 3 );
            }
        }
    }

    /**
     * Draws clickableObjects in four layers: types 14 and 3 plus type-7 objects of variant 12
     * first, then the depth-sorted rest, then types 12 and 4, and other type-7 objects last. Null
     * entries are skipped in every pass.
     */
    private void drawSprites( Graphics graphics ) {
        int size;
        if ( ( size = clickableObjects.size() ) <= 0 ) {
            return;
        }
        // types 14 and 3, and type-7 objects of variant 12, go first
        for ( int i = 0; i < size; i++ ) {
            Sprite sprite;
            if ( ( sprite = ( Sprite ) clickableObjects.elementAt( i ) ) != null && ( sprite.type == 14 || sprite.type == 3 || sprite.type == 7 && ( ( Constants ) sprite ).variant == 0xc ) ) {
                sprite.draw( graphics, cameraX2, cameraY2, 0, 0 );
            }
        }

        // all other objects except types 4 and 12, ordered by their bottom edge
        for ( int i = 0; i < size; i++ ) {
            Sprite sprite;
            if ( ( sprite = ( Sprite ) clickableObjects.elementAt( i ) ) != null && sprite.type != 4 && sprite.type != 0xc ) {
                // Selection sort step: move the object with the lowest bottom edge to this index
                int bottom = sprite.y + sprite.depthOffset;
                int minIdx = i;
                // The sort swaps elements inside clickableObjects itself, so the vector keeps the
                // new order between frames. The strict '<' keeps the current order for objects
                // with the same bottom edge.
                if ( i < size - 1 ) {
                    for ( int j = i + 1; j < size; j++ ) {
                        Sprite other;
                        int otherBottom;
                        if ( ( other = ( Sprite ) clickableObjects.elementAt( j ) ) != null && other.type != 4 && other.type != 0xc && ( otherBottom = other.y + other.depthOffset ) < bottom ) {
                            bottom = otherBottom;
                            minIdx = j;
                        }
                    }

                    if ( minIdx != i ) {
                        Object obj = clickableObjects.elementAt( minIdx );
                        clickableObjects.setElementAt( obj, i );
                        clickableObjects.setElementAt( sprite, minIdx );
                    }
                }

                Sprite other;
                // Types 14 and 7 are skipped here because their own passes draw them.
                if ( ( other = ( Sprite ) clickableObjects.elementAt( i ) ).type != 14 && other.type != 7 ) {
                    if ( other.type == 8 ) {
                        // Type-8 objects blink, showing on two ticks out of four, until their
                        // timer reaches 60.
                        if ( ( ( Actor ) other ).timer >= 60 || DrawUtil.ticks % 4 < 2 ) {
                            other.draw( graphics, cameraX2, cameraY2, 0, 0 );
                        }
                    }
                    else {
                        other.draw( graphics, cameraX2, cameraY2, 0, 0 );
                    }
                }
            }
        }

        // types 12 and 4
        for ( int i = 0; i < size; i++ ) {
            Sprite sprite;
            if ( ( sprite = ( Sprite ) clickableObjects.elementAt( i ) ) != null && ( sprite.type == 0xc || sprite.type == 4 ) ) {
                sprite.draw( graphics, cameraX2, cameraY2, 0, 0 );
            }
        }

        // type-7 objects of other variants last
        for ( int i = 0; i < size; i++ ) {
            Sprite sprite;
            if ( ( sprite = ( Sprite ) clickableObjects.elementAt( i ) ) != null && sprite.type == 7 && ( ( Constants ) sprite ).variant != 0xc ) {
                sprite.draw( graphics, cameraX2, cameraY2, 0, 0 );
            }
        }
    }

    /**
     * Shows one region of a sheet by clipping to the target rectangle and shifting the whole image
     * left and up by the region offset. The clip stays set after return.
     */
    private static void drawClippedImage( Graphics g, Image image, int x, int y, int offsetX, int offsetY, int width, int height ) {
        g.setClip( x, y, width, height );
        g.drawImage( image, x - offsetX, y - offsetY, 20 );
    }

    /**
     * Draws value as digits cut from a strip of ten equal glyphs, each glyph one pixel apart, and
     * returns the width used: digitCount * (digitWidth + 1). Negative values draw as 0. imgRow is
     * the number of glyph rows in the image and overflowRow picks the row. align 0 starts at x, 1
     * ends at x, 2 centres on x; any other value starts at 0.
     */
    private int drawNumber( Graphics g, Image image, long value, int x, int y, int imgRow, int overflowRow, int maxDigits, int align ) {
        int startX = 0;
        if ( value < 0L ) {
            value = 0L;
        }

        int i = 0;
        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight() / imgRow;
        int digitCount = 1;
        long[] digits;
        ( digits = new long[ 2 ] )[ 0 ] = value;
        digits[ 1 ] = 1L;

        // Leaves digits[0] as the leading digit and digits[1] as 10^(digitCount-1). For 305:
        // digitCount 3, digits[0] = 3, digits[1] = 100.
        while ( digits[ 0 ] > 9L ) {
            digitCount++;
            digits[ 0 ] = digits[ 0 ] / 10L;
            digits[ 1 ] *= 10L;
        }

        // A number longer than maxDigits draws frame 1 of the three-frame imgMpBar strip in place
        // of its digits.
        if ( digitCount > maxDigits ) {
            for ( int d = 0; d < maxDigits; d++ ) {
                drawAlignedTile( g, imgMpBar, x, y, 3, 1, align );
            }
        }
        else {
            for ( int d = 0; d < digitCount; d++ ) {
                if ( d == 0 ) {
                    switch ( align ) {
                        case 0:
                            startX = x;
                            break;
                        case 1:
                            startX = x - ( digitWidth + 1 ) * digitCount;
                            break;
                        case 2:
                            startX = x - ( ( digitWidth + 1 ) * digitCount >> 1 );
                            break;
                        default:
                            break;
                    }

                    drawClippedImage( g, image, startX, y, ( int ) ( digits[ 0 ] * digitWidth ), overflowRow * digitHeight, digitWidth,
                            digitHeight );
                }
                else {
                    // Steps the divisor down one power of ten per digit. For 305: 305 / 10 % 10 =
                    // 0, then 305 / 1 % 10 = 5.
                    digits[ 1 ] /= 10L;
                    switch ( align ) {
                        case 0:
                            startX = x + ( digitWidth + 1 ) * d;
                            break;
                        case 1:
                            // Right alignment puts the last glyph just left of x. With digitWidth
                            // 8, three digits and x = 100, the glyphs start at 73, 82 and 91.
                            startX = x + ( digitWidth + 1 ) * ( d - digitCount );
                            break;
                        case 2:
                            startX = x - ( ( digitWidth + 1 ) * digitCount >> 1 ) + ( digitWidth + 1 ) * d;
                            break;
                        default:
                            break;
                    }

                    drawClippedImage( g, image, startX, y,
                            ( int ) ( value / digits[ 1 ] % 10L * digitWidth ), overflowRow * digitHeight,
                            digitWidth, digitHeight );
                }
            }
        }

        i = digitCount * ( digitWidth + 1 );
        return i;
    }

    /**
     * Draws frame 'frame' of a strip of 'frames' equal frames, aligned like drawNumber, and
     * returns the frame width.
     */
    private static int drawAlignedTile( Graphics g, Image image, int x, int y, int frames, int frame,
                                        int align ) {
        int frameWidth = image.getWidth() / frames;
        int height = image.getHeight();
        int startX = 0;
        switch ( align ) {
            case 0:
                startX = x;
                break;
            case 1:
                startX = x - frameWidth;
                break;
            case 2:
                startX = x - ( frameWidth >> 1 );
                break;
            default:
                break;
        }

        drawClippedImage( g, image, startX, y, frame * frameWidth, 0, frameWidth, height );
        return frameWidth;
    }

    /**
     * Fills part/full of scale pixels by repeating a tile one third of the image wide, then draws
     * the leftover width as a partial tile. With tileWidth 6, part 50, full 100 and scale 39: 19
     * px, three full tiles and 1 px more. Nothing is drawn when full is 0 or part exceeds full,
     * which also avoids dividing by zero.
     */
    private static void drawTiledImage( Graphics g, Image image, int part, int full, int scale, int srcX, int srcY,
                                        int destX, int destY ) {
        if ( full >= part && full > 0 ) {
            int tileWidth = image.getWidth() / 3;
            int tileHeight = image.getHeight();
            int tileCount = part * scale / ( full * tileWidth );

            int t;
            for ( t = 0; t < tileCount; t++ ) {
                DrawUtil.drawRotatedRegion( g, image, srcX, srcY, tileWidth, tileHeight, 0, t * tileWidth + destX, destY );
            }

            DrawUtil.drawRotatedRegion( g, image, srcX, srcY,
                    part * scale / full - t * tileWidth, tileHeight, 0, t * tileWidth + destX, destY );
        }
    }

    private void drawHud( Graphics g, int baseY ) {
        // Clipping to the top-left 100 x 100 keeps the HUD bars and popups from drawing over the
        // rest of the screen.
        g.setClip( 0, 0, 100, 100 );
        g.drawImage( player.bgImage, 7, baseY - 2, 0 );
        // The hp and mp bars are 39 px long and the exp bar is 24 px. Source x 0, 6 and 12 pick
        // each bar's strip in the same image.
        drawTiledImage( g, uiImages[ 1 ], player.hp, player.maxHp, 39, 0, 0, 36, 18 );
        drawTiledImage( g, uiImages[ 1 ], player.mp, player.maxMp, 39, 6, 0, 36, 25 );
        drawTiledImage( g, uiImages[ 1 ], player.exp, player.maxExp, 24, 12, 0, 51, 30 );
        drawNumber( g, imgSet1[ 0 ], player.level, 51, 30, 1, 0, 2, 1 );
        if ( player.popupTimer > 0 ) {
            // bannerImage is split into 11 equal glyphs.
            int glyphWidth = bannerImage.getWidth() / 11;
            String text = new StringBuffer( "/" ).append( player.popupValue ).toString();
            // The popup rises 5 px per tick: timer 10 draws at y = 21, timer 9 at y = 16. The dash
            // text starts rising from timer 40 instead.
            int textY = 21 - ( 10 - player.popupTimer ) * 5;
            DrawUtil.drawImageText( g, bannerImage, text, 5, textY, glyphWidth, 0 );
        }
        else if ( player.dashTimer > 0 ) {
            int glyphWidth = bannerImage.getWidth() / 11;
            String text = new StringBuffer( "/" ).append( player.dashDistance ).toString();
            int textY = 21 - ( 40 - player.dashTimer ) * 5;
            DrawUtil.drawImageText( g, bannerImage, text, 5, textY, glyphWidth, 0 );
        }
    }

    private void drawInventory( Graphics g, int y ) {
        // Centres six square slots, each as wide as the slot image is tall, with 1 px gaps between
        // them. For a slot height of 30: (240 - 185) / 2 = 27.
        int startX = 240 - ( uiImages[ 0 ].getHeight() * 6 + 5 ) >> 1;
        DrawUtil.drawRotatedRegion( g, uiImages[ 4 ], 0, 0, uiImages[ 4 ].getWidth(),
                uiImages[ 4 ].getHeight(), 0, ( 240 - uiImages[ 4 ].getWidth() >> 1 ) + 10, y - 16 );

        for ( int slot = 0; slot < 6; slot++ ) {
            // A ready, filled slot blinks between the second and the first frame. It stays on the
            // second frame while isRepeating is set and its blink counter is in the first half of
            // each 8-tick cycle.
            if ( player.slotReady[ slot ] && slotIds[ slot ] > -1 ) {
                drawClippedImage( g, uiImages[ 0 ], startX + slot * ( 1 + uiImages[ 0 ]
                        .getHeight() ), y, player.slotBlink[ slot ] % 8 < 4 && !isRepeating ? uiImages[ 0 ]
                        .getHeight() : 0, 0, uiImages[ 0 ].getHeight(), uiImages[ 0 ].getHeight() );
            }
            else {
                drawClippedImage( g, uiImages[ 0 ], startX + slot * ( 1 + uiImages[ 0 ]
                        .getHeight() ), y, 0, 0, uiImages[ 0 ].getHeight(), uiImages[ 0 ].getHeight() );
            }

            if ( slotIds[ slot ] > -1 ) {
                // Slots 0 to 3 show skill icons. Slots 4 and 5 show item icons with a count of up
                // to four digits, right-aligned to the slot's right edge.
                if ( slot < 4 ) {
                    DrawUtil.drawRotatedRGB( g, player.skillFrameBuffers[ slot ], startX + 2 + slot * ( 1 + uiImages[ 0 ]
                            .getHeight() ), y + 2, player.skillIconWidth, player.skillIconHeight, 0, true );
                }
                else {
                    DrawUtil.drawRotatedRGB( g, player.itemFrameBuffers[ slot - 4 ], startX + 1 + slot * ( 1 + uiImages[ 0 ]
                            .getHeight() ), y + 1, player.itemIconWidth, player.itemIconHeight, 0, true );
                    drawNumber( g, countImage, bonusCounts[ slot - 4 ], startX + slot * ( 1 + uiImages[ 0 ]
                                    .getHeight() ) + uiImages[ 0 ].getHeight(), y + 10, 1, 0, 4, 1 );
                }
            }

            // The arrow sheet has six frames, one for each slot index.
            drawAlignedTile( g, arrowSheet, startX + slot * ( 1 + uiImages[ 0 ].getHeight() ), y
                    , 6, slot, 0 );
        }
    }

    /**
     * Builds a framed panel from imgGround, cut into six equal tiles: corners, edges, fill and
     * bottom edge. Column and row counts are rounded up so the fill covers the whole inner area.
     * flipped swaps which tiles go in the two right-hand corners.
     */
    private void drawPanel( Graphics g, int x, int y, int w, int h, boolean flipped ) {
        int cornerW = imgGround.getWidth() / 6;
        int cornerH = imgGround.getHeight();
        int cols = ( w - 2 * cornerW ) / cornerW;
        int rows = ( h - 2 * cornerH ) / cornerH;
        if ( cols * cornerW < w - 2 * cornerW ) {
            cols++;
        }

        if ( rows * cornerH < h - 2 * cornerH ) {
            rows++;
        }

        for ( int col = 0; col < cols; col++ ) {
            for ( int row = 0; row < rows; row++ ) {
                DrawUtil.drawRotatedRegion( g, imgGround, cornerW * 3, 0, cornerW, cornerH, 0, x + ( col + 1 ) * cornerW, y + ( row + 1 ) * cornerH );
            }
        }

        for ( int col = 0; col < cols; col++ ) {
            DrawUtil.drawRotatedRegion( g, imgGround, cornerW << 1, 0, cornerW, cornerH, 0, x + ( col + 1 ) * cornerW, y );
            DrawUtil.drawRotatedRegion( g, imgGround, ( cornerW << 2 ) + cornerW, 0, cornerW, cornerH, 0, x + ( col + 1 ) * cornerW, y + h - cornerH );
        }

        for ( int row = 0; row < rows; row++ ) {
            DrawUtil.drawRotatedRegion( g, imgGround, cornerW << 1, 0, cornerW, cornerH, 6, x, y + ( row + 1 ) * cornerH );
            DrawUtil.drawRotatedRegion( g, imgGround, cornerW << 1, 0, cornerW, cornerH, 5, x + w - cornerW, y + ( row + 1 ) * cornerW );
        }

        DrawUtil.drawRotatedRegion( g, imgGround, cornerW << 2, 0, cornerW, cornerH, 0, x, y + h - cornerH );
        DrawUtil.drawRotatedRegion( g, imgGround, 0, 0, cornerW, cornerH, 0, x, y );
        if ( !flipped ) {
            DrawUtil.drawRotatedRegion( g, imgGround, cornerW, 0, cornerW, cornerH, 3, x + w - cornerW, y + h - cornerH );
            DrawUtil.drawRotatedRegion( g, imgGround, 0, 0, cornerW, cornerH, 2, x + w - cornerW, y );
        }
        else {
            DrawUtil.drawRotatedRegion( g, imgGround, cornerW, 0, cornerW, cornerH, 2, x + w - cornerW, y );
            DrawUtil.drawRotatedRegion( g, imgGround, 0, 0, cornerW, cornerH, 3, x + w - cornerW, y + h - cornerH );
        }

    }
}
