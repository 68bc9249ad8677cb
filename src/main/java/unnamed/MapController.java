/*
 * Keeps the shared camera, scale and minimap state for one loaded TileMap, and converts between
 * map units, tile pixels and screen positions. loadMap loads the map and sets mapScaleX/Y and
 * tileScaleX/Y, which the conversions, the camera routines and buildPath multiply or divide by.
 * updateRoute, centerOn and followUnit each clamp a view centre to the map edges and write
 * map.scrollX/scrollY, which mapXToScreen and mapYToScreen subtract. applyEvent picks radarFlags
 * and creates the 24x24 radarImage that drawMinimap repaints and drawRadar blits. reset drops the
 * map and clearRoute drops route progress, while the instance fields hold entries read by load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapController {

    // =====================================================================
    // Константы
    // =====================================================================
    private final static int ROUTE_OBJECT_ID = 80;

    /**
     * Read in pairs indexed by ((mapBase & 0xF) - 1) * 2 in loadMap, and only the first name of
     * each pair is used; e.g. mapBase 0x82 gives offset 2 and "santafe".
     */
    private static final String[] mapNames = {
        "la", "la_spr",
        "santafe", "santafe_spr",
        "batonrouge", "batonrouge_spr",
        "miami", "miami_spr"
    };

    /**
     * Read in triples indexed by ((mapBase & 0xF) - 1) * 3, and loadMap uses only the first of
     * each; e.g. mapBase 2 gives offset 3 and "LAint".
     */
    private static final String[] levelNames = {
        "LAtut", "LAtut", "LAint_spr",
        "LAint", "LAint", "LAint_spr",
        "SFint", "SFint", "LAint_spr",
        "BRint", "BRint", "LAint_spr",
        "FCint", "FCint", "LAint_spr"
    };

    /**
     * String ids shown in order as route points with flag bit 1 are reached; reachedCount indexes
     * this array, so a route may carry that flag on at most five points.
     */
    private static final int[] iconIds = {0x4e, 0x4f, 0x50, 0x146, 0x146};

    // =====================================================================
    // Поля
    // =====================================================================
    public static TileMap map;
    /**
     * Off-screen 24x24 minimap buffer created by applyEvent, redrawn by drawMinimap and drawn at
     * radarX, radarY by drawRadar.
     */
    public static Image radarImage;

    /**
     * Camera centre in tile pixels after clamping; scroll is this minus the half view used by the
     * routine that set it.
     */
    public static int viewX, viewY;
    public static int radarX, radarY;
    /**
     * Eased look-ahead offset added by followUnit; loadMap and an instant follow reset it to zero.
     */
    private static int smoothX, smoothY;

    /**
     * -1 means the route has not been looked up yet, and clearRoute puts it back so updateRoute
     * searches again.
     */
    private static int routeId = -1;
    /**
     * Index of the route point the camera is currently heading for.
     */
    private static int routeStep;
    /**
     * Number of route banners shown so far, used as the index into iconIds.
     */
    private static int reachedCount;
    /**
     * Camera position along the route in tile pixels, before edge clamping.
     */
    private static int lastX, lastY;

    /**
     * Scroll position that followUnit copies unchanged while cameraFixed is set.
     */
    public static int savedX;
    public static int savedY;
    public static boolean cameraFixed;

    /**
     * Map-unit span set by loadMap to 0x8000 or 0x10000; dividing it by the tile size gives
     * tileScaleX/Y.
     */
    public static int mapScaleX;
    public static int mapScaleY;
    /**
     * Map units per tile pixel; the start value of 1 keeps the divisions in the conversions from
     * throwing before loadMap runs.
     */
    public static int tileScaleX = 1;
    public static int tileScaleY = 1;
    /**
     * Bit set chosen by applyEvent: 1 marks the next unvisited route point, 2 route units on the
     * full radar, 4 targets whose hasTarget is true, 8 the first target.
     */
    public static int radarFlags;

    /**
     * Header and entry tables filled by load; the arrays only grow, so they may be longer than
     * entryCount.
     */
    public int version;
    public String name;
    public int entryCount;
    public int[] entryIds;
    public String[] entryNames;
    public int[] entryFlags;
    public String[] entryTexts;

    // =====================================================================
    // 1. Конструкторы
    // =====================================================================

    public MapController() {
    }

    /**
     * Sets version 100 and the name; the entry arrays stay null until load fills them.
     */
    public MapController(String name) {
        this.version = 100;
        this.name = name;
    }

    /**
     * Replaces the shared static map with an empty TileMap; the argument is not read.
     */
    public MapController(boolean fromFile) {
        this.map = new TileMap();
    }

    // =====================================================================
    // 2. Доступ к данным карты
    // =====================================================================

    public static TileMap getMap()                                 { return map; }
    // =====================================================================
    // 3. Позиция и скролл
    // =====================================================================

    public static int toMapX(int mapX)                            { return mapX * tileScaleX; }
    public static int toMapY(int mapY)                            { return mapY * tileScaleY; }
    public static int toMapScaledX(int mapX)                      { return mapX * mapScaleX; }
    public static int toMapScaledY(int mapY)                      { return mapY * mapScaleY; }
    /**
     * Map units to tile pixels by integer division, truncating toward zero, the inverse of toMapX.
     */
    public static int screenXToTile(int screenX)                 { return screenX / tileScaleX; }
    public static int screenYToTile(int screenY)                 { return screenY / tileScaleY; }
    /**
     * Tile pixels minus scroll, shifted down by the bar height; the x conversion has no such
     * offset.
     */
    public static int mapYToScreen(int mapY)                     { return mapY / tileScaleY - map.scrollY + GameScreen.barHeight; }
    public static int mapXToScreen(int mapX)                     { return mapX / tileScaleX - map.scrollX; }
    /**
     * Both arguments are divided by the tile scale as map-unit values; plain maps use
     * getTileAttribAt and others getTileAttribOf.
     */
    public static int terrainAt(int screenX, int screenY)        { return map.isPlain
            ? map.getTileAttribAt(screenX / tileScaleX, screenY / tileScaleY)
            : map.getTileAttribOf(screenX / tileScaleX, screenY / tileScaleY); }
    /**
     * objId -2 selects a free point whose coordinates come back unscaled; any other id returns
     * that object's tile centre multiplied into map units.
     */
    public static int pointToMapX(int objId, int idx)            { return objId == -2 ? map.getPointX(idx) : map.getTileCenterX(objId, idx) * tileScaleX; }
    public static int pointToMapY(int objId, int idx)            { return objId == -2 ? map.getPointY(idx) : map.getTileCenterY(objId, idx) * tileScaleY; }

    // =====================================================================
    // 4. Маршрут и камера
    // =====================================================================

    // Ведёт камеру по точкам маршрута; true — маршрут пройден или отсутствует
    public static boolean updateRoute() {
        int[] dir = new int[2];
        // With no map it moves nothing and reports the route as not finished.
        if (map == null) return false;

        if (routeId == -1) {
            // First call after clearRoute: returns true when the map has no route, else places the
            // camera on point 0 without moving this frame.
            routeId = map.findObjectOfType(ROUTE_OBJECT_ID);
            if (routeId == -1) return true;
            routeStep = 0;
            reachedCount = 0;
            lastX = map.getTileCenterX(routeId, 0);
            lastY = map.getTileCenterY(routeId, 0);
        } else {
            // While a banner is up the camera holds still, but the scroll below is still
            // reapplied.
            if (!Game.hasBanner()) {
                // getObjectKind serves as the number of route points; once routeStep reaches it
                // the route is done.
                if (routeStep >= map.getObjectKind(routeId)) return true;
                int flags = map.getTileFlags(routeId, routeStep);
                // Flag bit 2 on a point snaps the camera onto it instead of travelling there.
                if ((flags & 2) != 0) {
                    lastX = map.getTileCenterX(routeId, routeStep);
                    lastY = map.getTileCenterY(routeId, routeStep);
                }
                // Step length is 14 tile heights per second times elapsed milliseconds; e.g. tileH
                // 16 and 50 ms give 14*16*50/1000 = 11 pixels.
                int speed = (14 * map.tileH * Game.getFrameDelta()) / 1000;
                dir[0] = map.getTileCenterX(routeId, routeStep) - lastX;
                dir[1] = map.getTileCenterY(routeId, routeStep) - lastY;
                // Comparing squared distance with squared step avoids a square root; anything
                // closer than one step counts as arrival.
                if (dir[0] * dir[0] + dir[1] * dir[1] < speed * speed) {
                    if ((flags & 1) != 0) {
                        lastX = map.getTileCenterX(routeId, routeStep);
                        lastY = map.getTileCenterY(routeId, routeStep);
                        // Margin of barX/32 on each side; e.g. barX 240 gives iconX 7 and barW
                        // 226, and the banner lasts 2000 ms.
                        int iconX = GameScreen.barX >> 5;
                        int barW = GameScreen.barX - (iconX << 1);
                        int iconY = GameScreen.baseY + (GameScreen.screenHeight >> 4);
                        if (Definition.portraitSprites != null) {
                            int margin = Definition.portraitSprites.getFrameWidth(0) + 1;
                            Game.showBannerMessage(Game.getString(iconIds[reachedCount]),
                                    iconX, iconY, barW, 1, margin, 0, barW - margin, 2000);
                            Game.showIconBanner(1, 0, 0);
                        } else {
                            Game.showBannerAt(Game.getString(iconIds[reachedCount]), iconX, iconY, barW, 2000);
                        }
                        reachedCount++;
                    }
                    routeStep++;
                } else {
                    // The shift by 8 after multiplying by speed treats the normalized vector as
                    // having 8 fractional bits, so the camera moves about speed pixels.
                    FixedMath.normalize(dir);
                    lastX += (dir[0] * speed) >> 8;
                    lastY += (dir[1] * speed) >> 8;
                }
            }
        }

        // Clamps so the half view stays inside the map, leaving one tile plus one pixel at the
        // right and bottom, then scroll is the top-left corner.
        viewX = lastX;
        viewY = lastY;
        if (viewX < GameScreen.centerX) viewX = GameScreen.centerX;
        if (viewX > map.mapPixelW - map.tileW - 1 - GameScreen.centerX)
            viewX = map.mapPixelW - map.tileW - 1 - GameScreen.centerX;
        if (viewY < GameScreen.centerY) viewY = GameScreen.centerY;
        if (viewY > map.mapPixelH - map.tileH - 1 - GameScreen.centerY)
            viewY = map.mapPixelH - map.tileH - 1 - GameScreen.centerY;
        map.scrollX = viewX - GameScreen.centerX;
        map.scrollY = viewY - GameScreen.centerY;
        // Returns false even after reaching a point; true comes only from the early exits.
        return false;
    }

    /**
     * Finds the object by type, not by index, and jumps to its idx-th tile centre with the same
     * clamp as updateRoute; does nothing when no such object exists.
     */
    public static void centerOn(int objId, int idx) {
        int id = map.findObjectOfType(objId);
        if (id == -1) return;
        viewX = map.getTileCenterX(id, idx);
        viewY = map.getTileCenterY(id, idx);
        if (viewX < GameScreen.centerX) viewX = GameScreen.centerX;
        if (viewX > map.mapPixelW - map.tileW - 1 - GameScreen.centerX)
            viewX = map.mapPixelW - map.tileW - 1 - GameScreen.centerX;
        if (viewY < GameScreen.centerY) viewY = GameScreen.centerY;
        if (viewY > map.mapPixelH - map.tileH - 1 - GameScreen.centerY)
            viewY = map.mapPixelH - map.tileH - 1 - GameScreen.centerY;
        map.scrollX = viewX - GameScreen.centerX;
        map.scrollY = viewY - GameScreen.centerY;
    }

    /**
     * With a fixed camera it just copies savedX/Y into the scroll; otherwise it centres the unit
     * plus a look-ahead toward its heading.
     */
    public static void followUnit(Unit camTarget, boolean instant) {
        if (map == null) return;

        if (!cameraFixed) {
            // oX/oY, a third of the view, bound the look-ahead; hX/hY, half the view, are the
            // centre offset. The view is barX wide and screenHeight tall.
            int oX = GameScreen.barX * 33 / 100;
            int oY = GameScreen.screenHeight * 33 / 100;
            int hX = GameScreen.barX * 50 / 100;
            int hY = GameScreen.screenHeight * 50 / 100;
            int maxX = GameScreen.barX - hX;
            int maxY = GameScreen.screenHeight - hY;

            int px = camTarget.centerX();
            int py = camTarget.centerY();

            if (instant) {
                smoothX = 0;
                smoothY = 0;
            } else {
                // The health field acts as speed here, capped at 3000; e.g. heading 256, speed
                // 3000, barX 240 gives oX 79 and 256*3000*79/3000 >> 8 = 79 pixels ahead.
                int speed = camTarget.health;
                if (speed > 3000) speed = 3000;
                int rawX = camTarget.heading[0] * speed * oX;
                int rawY = camTarget.heading[1] * speed * oY;
                int targetOffX = (rawX / 3000) >> 8;
                int targetOffY = (rawY / 3000) >> 8;

                // Closes a quarter of the gap each call; the arithmetic shift rounds down, so gaps
                // of -1 to -3 still move by -1 while +1 to +3 stop.
                smoothX += (targetOffX - smoothX) >> 2;
                smoothY += (targetOffY - smoothY) >> 2;
            }

            viewX = px / tileScaleX + smoothX;
            viewY = py / tileScaleY + smoothY;

            if (viewX < hX) viewX = hX;
            // Left and top use the half view, right and bottom the remainder, so odd sizes still
            // fit; no tile margin is kept, unlike updateRoute.
            if (viewX > map.mapPixelW - 1 - maxX) viewX = map.mapPixelW - 1 - maxX;
            if (viewY < hY) viewY = hY;
            if (viewY > map.mapPixelH - 1 - maxY) viewY = map.mapPixelH - 1 - maxY;

            map.scrollX = viewX - hX;
            map.scrollY = viewY - hY;
        } else {
            map.scrollX = savedX;
            map.scrollY = savedY;
        }
    }

    /**
     * Walks from the end point toward the start one tile along the major axis per sample, storing
     * [tile id, x, y] triples in tile pixels; gaps under half a tile on both axes return one
     * triple for the start.
     */
    public static int[] buildPath(int startX, int startY, int endX, int endY) {
        int sx = startX / tileScaleX, sy = startY / tileScaleY;
        int ex = endX / tileScaleX, ey = endY / tileScaleY;
        int dy = sy - ey, dx = sx - ex;
        int absDx = FixedMath.abs(dx), absDy = FixedMath.abs(dy);
        int[] path;

        if (absDx < map.tileW / 2 && absDy < map.tileH / 2) {
            path = new int[3];
            path[0] = map.isPlain ? map.getTileIndex(sx, sy) : map.getTileId(sx, sy);
            path[1] = sx;
            path[2] = sy;
        } else if (absDx < absDy) {
            // The two extra samples make the last one land at or past the start; e.g. tileW 16, dx
            // 40, dy 8 takes the x branch with 4 triples, x +16 and y +3 each step.
            int len = absDy / map.tileH + 2;
            path = new int[len * 3];
            for (int i = 0; i < len; i++) {
                // Both index expressions are i * 3; plain maps store getTileIndex in that slot and
                // others getTileId.
                path[map.isPlain ? i * 3 : i * 3] = map.isPlain
                        ? map.getTileIndex(ex, ey) : map.getTileId(ex, ey);
                path[i * 3 + 1] = ex;
                path[i * 3 + 2] = ey;
                ey += dy < 0 ? -map.tileH : map.tileH;
                // The minor axis steps by a truncated proportion, so rounding error builds up on
                // long lines.
                ex += dx * map.tileH / absDy;
            }
        } else {
            int len = absDx / map.tileW + 2;
            path = new int[len * 3];
            for (int i = 0; i < len; i++) {
                path[map.isPlain ? i * 3 : i * 3] = map.isPlain
                        ? map.getTileIndex(ex, ey) : map.getTileId(ex, ey);
                path[i * 3 + 1] = ex;
                path[i * 3 + 2] = ey;
                ex += dx < 0 ? -map.tileW : map.tileW;
                ey += dy * map.tileW / absDx;
            }
        }
        return path;
    }

    // =====================================================================
    // 7. Радар
    // =====================================================================

    public static void drawMinimap(CountingSprite player, RouteUnit[] route, RouteUnit[] targets) {
        // Returns without drawing unless applyEvent has created the radar buffer.
        if (map == null || radarImage == null) return;
        // True while bit 8 of the game clock is clear, so it toggles every 256 clock units; it
        // drives the red blink and the edge arrows.
        boolean winter = (Game.getGameClock() & 0x100) == 0;
        // The full radar shows at charge 100 or more, or when the current count is 9; otherwise
        // only the charged part is coloured.
        boolean bigRadar = GameScreen.charge >= 100 || GameScreen.getCurrentCount() == 9;

        Graphics g = radarImage.getGraphics();
        // Cancels any translation left on the image's Graphics so drawing starts at the buffer's
        // corner.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(0xF0F0F0);

        int bx, by, bw, bh;
        if (bigRadar) {
            if (winter && (GameScreen.mode == 1 || GameScreen.mode == 2))
                g.setColor(0xFF0000);
            bx = 1; by = 1; bw = 22; bh = 22;
        } else {
            // Charge fills from the bottom; e.g. charge 50 gives h 12, rows 0-11 stay light and
            // rows 12-23 turn red in modes 1 and 2.
            int h = (24 * GameScreen.charge) / 100;
            g.fillRect(0, 0, 24, 24 - h);
            if (GameScreen.mode == 1 || GameScreen.mode == 2)
                g.setColor(0xFF0000);
            bx = 0; by = 24 - h; bw = 24; bh = h;
        }
        g.fillRect(bx, by, bw, bh);

        g.setColor(0x000000);
        g.drawRect(0, 0, 23, 23);

        // The grid starts nine tiles left of and above the player's tile at one pixel per tile, so
        // the player's dot always lands at 9,9.
        int originCol = player.centerX() / tileScaleX / map.tileW;
        int originX = originCol - 0x9;
        int markerX = originCol - originX;
        int originRow = player.centerY() / tileScaleY / map.tileH;
        int originY = originRow - 9;
        int markerY = originRow - originY;

        map.drawMinimap(g, originX, originY);
        g.setColor(0xFF4060);
        g.fillRect(markerX, markerY, 2, 2);

        if ((radarFlags & 1) != 0) {
            // Marks the first route point the player has not visited, on the route found for the
            // current object's last command.
            int objId = findRoute(GameScreen.getCurrentObject().lastCommand);
            if (objId != -1) {
                int stepIdx = 0;
                if (player.routeVisited != null)
                    while (stepIdx < player.routeVisited.length && player.routeVisited[stepIdx]) stepIdx++;
                if (stepIdx < routeLength(objId)) {
                    int col = map.getTileCol(objId, stepIdx) - originX;
                    int row = map.getTileRow(objId, stepIdx) - originY;
                    g.setColor(0xFFFF40);
                    drawMarker(g, col, row, winter);
                }
            }
        }

        // Route units show only on the full radar, all in one colour that alternates with clock
        // bit 9.
        if ((radarFlags & 2) != 0 && bigRadar && route != null) {
            for (int i = 0; i < route.length; i++) {
                if ((Game.getGameClock() >> 9 & 1) != 0)
                    g.setColor(0xFF4060);
                else
                    g.setColor(0x4080FF);
                int ux = route[i].centerX() / tileScaleX / map.tileW - originX;
                int uy = route[i].centerY() / tileScaleY / map.tileH - originY;
                drawMarker(g, ux, uy, false);
            }
        }

        if ((radarFlags & 4) != 0 && targets != null) {
            g.setColor(0x40FF40);
            for (int i = 0; i < targets.length; i++) {
                if (targets[i].hasTarget()) {
                    int ux = targets[i].centerX() / tileScaleX / map.tileW - originX;
                    int uy = targets[i].centerY() / tileScaleY / map.tileH - originY;
                    drawMarker(g, ux, uy, false);
                }
            }
        }

        // Redraws the first target with an edge arrow on the blink phase, whether or not hasTarget
        // is true.
        if ((radarFlags & 8) != 0 && targets != null && targets.length != 0) {
            int ux = targets[0].centerX() / tileScaleX / map.tileW - originX;
            int uy = targets[0].centerY() / tileScaleY / map.tileH - originY;
            g.setColor(0x40FF40);
            drawMarker(g, ux, uy, winter);
        }
    }

    /**
     * Chooses radarFlags from the event's count, and for count 4 its columnCount; other counts
     * clear them, but count 4 with another column count leaves them as they were.
     */
    public static void applyEvent(Definition event) {
        if (map == null) return;
        switch (event.count) {
            case 2: radarFlags = 6; break;
            case 3: radarFlags = 10; break;
            case 4:
                if (event.columnCount == 1) radarFlags = 10;
                else if (event.columnCount == 2) radarFlags = 11;
                break;
            case 5: radarFlags = 3; break;
            case 6: radarFlags = 7; break;
            case 8: radarFlags = 1; break;
            case 9: radarFlags = 2; break;
            default: radarFlags = 0; break;
        }
        if (radarFlags != 0) {
            radarImage = Image.createImage(24, 24);
            // Puts the radar a barX/24 margin left of the bar's right side, e.g. barX 240 gives
            // 240 - 10 - 24 = 206; y is set the same way and then lowered 40 pixels.
            radarX = 0 + (GameScreen.barX - GameScreen.barX / 24) - 24;
            radarY = GameScreen.barBottom - GameScreen.screenHeight / 24 - 24;
            radarY += 40;
        }
    }

    /**
     * Reads a UTF header and three ints, keeping only the second as version, then count entries of
     * id, name, flags and text. Returns count, or -1 if a read fails, leaving entries read before
     * the failure; the stream is closed in every case.
     */
    public int load(DataInputStream in) {
        int result = -1;
        try {
            in.readUTF();
            in.readInt();
            this.version = in.readInt();
            in.readInt();
            int count = in.readInt();
            // Replaced only when count exceeds the previous entryCount; otherwise the old,
            // possibly longer arrays are reused and slots past count keep old values.
            if (count > this.entryCount) {
                this.entryIds   = new int[count];
                this.entryNames = new String[count];
                this.entryFlags = new int[count];
                this.entryTexts = new String[count];
            }
            this.entryCount = count;
            for (int i = 0; i < this.entryCount; i++) {
                this.entryIds[i]   = in.readInt();
                this.entryNames[i] = in.readUTF();
                this.entryFlags[i] = in.readInt();
                this.entryTexts[i] = null;
                this.entryTexts[i] = in.readUTF();
            }
            result = count;
        } catch (IOException e) {
        } finally {
            try { in.close(); } catch (IOException e) {}
        }
        return result;
    }

    /**
     * Points within 0..17 get a 2x2 dot; points outside are dropped unless arrow is set, when a
     * 5-pixel disc goes 20 units from the centre 9,9 toward them, clamped to 0..17.
     */
    private static void drawMarker(Graphics g, int x, int y, boolean arrow) {
        if (x < 0 || y < 0 || x > 17 || y > 17) {
            if (arrow) {
                int[] dir = {x - 9, y - 9};
                FixedMath.normalize(dir);
                FixedMath.scale(dir, 20);
                x = FixedMath.clamp((dir[0] >> 8) + 9, 0, 17);
                y = FixedMath.clamp((dir[1] >> 8) + 9, 0, 17);
                g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
            }
        } else {
            g.fillRect(x, y, 2, 2);
        }
    }

    // =====================================================================
    // 8. Отрисовка
    // =====================================================================

    public static void loadMap(int mapBase, int level) {
        // Bit 0x80 picks the mapNames set at scale 0x8000, otherwise levelNames at 0x10000; the
        // low four bits are a 1-based index and must not be 0.
        if ((mapBase & 0x80) != 0) {
            int off = ((mapBase & 0xF) - 1) * 2;
            map.load(mapNames[off], mapNames[off], "iso_spr", level);
            mapScaleX = 0x8000;
            mapScaleY = 0x8000;
        } else {
            int off = ((mapBase & 0xF) - 1) * 3;
            map.load(levelNames[off], "Int", "int_spr", level);
            mapScaleX = 0x10000;
            mapScaleY = 0x10000;
        }
        // The look-ahead is cleared so the new map does not inherit the old offset.
        smoothX = 0;
        smoothY = 0;
        // Map units per tile pixel; e.g. 0x8000 with tileW 64 gives 512.
        tileScaleX = mapScaleX / map.tileW;
        tileScaleY = mapScaleY / map.tileH;
    }

    public static void drawRadar(Graphics g, boolean drawImage) {
        if (map == null) return;
        // Clears the background, blacks out a 40-pixel strip at the bottom, then optionally blits
        // the radar buffer at the spot set by applyEvent.
        TileMap.clearBackground(g);
        g.setColor(0);
        g.fillRect(0, Game.screenHeight - 40, Game.screenWidth, 40);
        if (drawImage && radarImage != null)
            g.drawImage(radarImage, radarX, radarY, 0);
    }

    public static void paintMap(Graphics g) {
        if (map != null) map.draw(g);
    }

    public static int findRoute(int type) {
        return map != null ? map.findObjectOfType(type) : -1;
    }

    public static int routeLength(int objId) {
        // Returns 0 when there is no map or no route, so step comparisons need no separate check.
        if (map != null && objId != -1) return map.getObjectKind(objId);
        return 0;
    }

    public static void refresh() {
        if (map != null) map.update(true, false);
    }

    /**
     * Tests map-unit coordinates against the play area below baseY, widened by margin pixels on
     * every side.
     */
    public static boolean isOnScreen(int mapX, int mapY, int margin) {
        int sx = mapXToScreen(mapX);
        int sy = mapYToScreen(mapY);
        return sx + margin >= 0
                && sx - margin < Game.screenWidth
                && sy + margin >= GameScreen.baseY
                && sy - margin < Game.screenHeight;
    }

    public static int[] tileToScreen(int mapX, int mapY) {
        return new int[]{mapXToScreen(mapX), mapYToScreen(mapY)};
    }

    public static int pointToScreenY(int objId, int idx) {
        return mapYToScreen(pointToMapY(objId, idx));
    }

    public static int pointToScreenX(int objId, int idx) {
        return mapXToScreen(pointToMapX(objId, idx));
    }

    // =====================================================================
    // 9. Сброс
    // =====================================================================

    public static void reset() {
        // Routines that check map then do nothing; route progress is kept until clearRoute.
        map = null;
        radarImage = null;
    }

    public static void clearRoute() {
        // routeId -1 makes the next updateRoute search for the route again and start from point 0.
        routeId = -1;
        routeStep = 0;
        reachedCount = 0;
        lastX = 0;
        lastY = 0;
    }
}
