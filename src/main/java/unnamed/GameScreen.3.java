package unnamed;

public final class GameScreen {

    public static int[][] layoutTable;

    public static int drawX;
    public static boolean paused;
    public static int lastTick;
    public static int paintFlags;
    public static int flags;
    public static int anchor;
    public static int cursor;
    public static int frameCounter;
    public static int gameSpeed;
    public static int originRow;
    public static int mode;
    public static int charge;
    public static boolean stateFlag;
    public static boolean updateFlag;
    public static Definition[] definitions;
    public static int selectedSlot;

    public boolean active;
    public int counter;
    public CountingSprite player;
    public boolean dirty2;
    public RouteUnit[] enemies;
    public RouteUnit[] extraSlots;
    public RouteUnit[] enemies2;
    public int actionCount;
    public int skipped;
    public int comboCount;
    public int comboTimer;
    public int lastX;
    public int lastY;
    public int oldX;
    public int oldY;

    public final void applyDefinition(Definition obj) {
        player = new CountingSprite();
        selectedSlot = frameCounter;
        if ((flags & 0x80) != 0) {
            selectedSlot += 6;
        }
        if (mode == 2) {
            if (obj.levelId == -1) {
                player.place(gameSpeed, originRow, selectedSlot);
            } else if (obj.levelId < Definition.levelDone.length) {
                if (!Definition.levelDone[obj.levelId]) {
                    Definition.levelDone[obj.levelId] = true;
                    gameSpeed = obj.levelId;
                    originRow = -1;
                    frameCounter = obj.spawnOrder;
                    selectedSlot = obj.spawnOrder;
                    if ((flags & 0x80) != 0) {
                        selectedSlot += 6;
                    }
                }
                player.place(gameSpeed, originRow, selectedSlot);
            } else {
                selectedSlot = obj.spawnOrder;
                player.place(obj.levelId, -1, obj.spawnOrder);
            }
        } else if (mode == 1 || mode == 3) {
            if (mode == 3 && getCurrentCount() == 11) {
                selectedSlot = 2;
                player.place(4, -1, 2);
            } else {
                // Start position and slot come from the layout row picked by the low flag bits
                int i = (flags & 0xf) - 1;
                selectedSlot = layoutTable[i][2];
                player.place(layoutTable[i][0], layoutTable[i][1], layoutTable[i][2]);
            }
        }
        moveSpriteTo(player, obj.facing);
        addListener(player);
        int count;
        count = getCurrentCount();
        switch (count) {
            default:
                break;
            case 2:
                player.attacking = true;
                player.targetKind = obj.targetKind;
                break;
            case 10:
                player.attacking = true;
                player.targetKind = 3;
                break;
            case 4:
                Definition obj2 = getCurrentObject();
                if (obj2.idle == 2) {
                    player.retreating = true;
                }
                break;
            case 6:
                player.guarding = true;
                break;
            case 5:
            case 8:
                player.flagged = true;
                break;
            case 0:
                player.stopped = true;
                break;
        }
    }

    // Initializes enemy route units from a definition.
    public final void loadSlots(Definition def) {
        int unitCount = 0;
        for (int i = 0; i < def.unitCount; i++) {
            if (MapController.tileMap.findIndex(def.unitIds[i]) == -1) {
                def.unitIds[i] = -1;
            } else {
                unitCount++;
            }
        }
        this.enemies = new RouteUnit[unitCount];
        if (unitCount == 0) {
            return;
        }
        int slot = 0;
        // Create units
        for (int i = 0; i < def.unitCount; i++) {
            if (def.unitIds[i] == -1) {
                continue;
            }
            if (def.type != 2) {
                enemies[slot] = new RouteUnit(5);
            } else {
                enemies[slot] = new RouteUnit(2);
            }
            // Place unit at its start position
            RouteUnit unit = enemies[slot];
            unit.place(def.positions[i][0], def.positions[i][1], def.speeds[i]);

            addListener(unit);
            moveSpriteTo(unit, def.unitIds[i]);

            int count = getCurrentCount();
            switch (count) {
                default:
                    break;
                case 0:
                case 6:
                    unit.setTarget(-1, def.unitIds[i], 0, false);
                    enemies[slot].setMode(1);
                    enemies[slot].guarding = true;
                    break;
                case 5:
                    enemies[slot].flagged = true;
                    break;
                case 1:
                case 11:
                    unit.setTarget(-1, def.unitIds[i], 0, false);
                    enemies[slot].setMode(0);
                    enemies[slot].showHealth = true;
                    enemies[slot].maxHealth = def.stage;
                    enemies[slot].stopped = true;
                    break;
                case 2:
                    unit.setTarget(-1, def.unitIds[i], 0, false);
                    enemies[slot].setMode(1);
                    enemies[slot].attacking = true;
                    enemies[slot].targetKind = getCurrentObject().targetKind;
                    break;
                case 4:
                    unit.setTarget(-11, -1, 0, true);
                    enemies[slot].setMode(3);
                    break;
                case 3:
                    unit.setTarget(-1, def.unitIds[i], 0, false);
                    if (def.slotMode == 2) {
                        enemies[slot].setMode(0);
                    } else if (def.slotMode == 1) {
                        enemies[slot].setMode(1);
                    }
                    enemies[slot].showHealth = true;
                    enemies[slot].maxHealth = def.stage;
                    break;
            }
            slot++;
        }
    }

    public final void initMainSlots(Definition def) {
        // Main unit setup
        if (def.waypoints != null) {
            enemies2 = new RouteUnit[3];
            for (int i = 0; i < enemies2.length; i++) {
                enemies2[i] = new RouteUnit(4);
            }
        }
        if (enemies2 != null) {
            enemies2[0].place(def.waypoints[0], def.waypoints[1], 0);
            for (int i = 0; i < enemies2.length; i++) {
                if (i != 0) {
                    enemies2[i].follow(enemies2[0], 0);
                }
                if (getCurrentCount() == 0) {
                    enemies2[i].stopped = true;
                }
            }
            if (getCurrentCount() == 9) {
                int levelSlot = MapController.findRoute(getCurrentObject().levelSlot);
                placeSlot(true, 0, 40, MapController.getTileCenterY(levelSlot, 0), MapController.getTileCenterX(levelSlot, 0), 0);
            }
        }
    }

    public final void updateSlots(int dt) {
        if (enemies2 != null) {
            int i = 0;
            for (i = 0; i < enemies2.length; i++) {
                if (enemies2[i].hasTarget()) {
                    if ((flags & 0x80) == 0) {
                        if (!enemies2[i].arrived(player, 0x1e0000)) {
                            int deltaX = player.positionX() - oldX;
                            int deltaY = player.positionY() - oldY;
                            Unit obj = enemies2[i];
                            if (oldX > 0 && oldY > 0) {
                                if (!MapController.isOnScreen(oldX, oldY, 15)) {
                                    obj.setPosition(oldX, oldY, deltaX, deltaY);
                                    oldX = oldY = 0;
                                }
                            }
                        }
                    }
                    enemies2[i].updateMovement(dt);
                    actionCount++;
                } else if (enemies2[i].dead) {
                    if (isReady()) {
                        enemies2[i].dead = false;
                    }
                }
            }
        }
        if (dirty2) {
            if (isReady()) {
                dirty2 = false;
            }
        }

        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].hasTarget()) {
                    enemies[i].updateMovement(dt);
                    actionCount++;
                }
            }
        }
    }

    public final boolean queueSlot(int targetArg, int targetX, int targetY, int targetId, int pathId, int reachRadius) {
        boolean kind = false;
        boolean useCombo = false;
        if (targetArg == 14 || targetArg == 15 || targetArg == 16
                || targetArg == 11 || targetArg == 12 || targetArg == 13
                || targetArg == 40 || targetArg == 41) {
            kind = true;
        }
        if (comboCount < comboTimer) {
            useCombo = true;
        }
        int msgLvl = 0;
        if ((paintFlags & 2) != 0) {
            msgLvl = 1;
        }
        boolean flag3 = false;
        if (enemies2 != null && msgLvl != 0) {
            flag3 = true;
        }
        int freeEnemy2 = -1;
        if (flag3) {
            for (int i = 0; i < enemies2.length; i++) {
                if (!enemies2[i].hasTarget()) {
                    freeEnemy2 = i;
                    break;
                }
            }
        }
        if ((kind || useCombo) && freeEnemy2 != -1) {
            return placeSlot(kind, freeEnemy2, targetArg, targetX, targetY, targetId);
        }
        if (kind || targetX == 0 || targetY == 0) {
            return false;
        }
        boolean complete = false;
        boolean dbg = false;
        if (extraSlots != null) {
            if ((paintFlags & 4) != 0) {
                dbg = true;
            }
        }
        int freeIdx = -1;
        if (extraSlots != null && actionCount < 6) {
            for (int i = 0; i < extraSlots.length; i++) {
                if (!extraSlots[i].hasTarget()) {
                    freeIdx = i;
                    break;
                }
            }
        }
        if (freeIdx != -1 && dbg) {
            int pathIndex = -1;
            int pathRoute = MapController.findRoute(targetId);
            if (targetId == 0 || pathRoute == -1) {
                targetId = -1;
            }
            if (targetArg == 9) {
                pathIndex = -2;
            }
            if (targetArg == 10) {
                pathIndex = -3;
            }
            if (freeIdx != -1) {
                extraSlots[freeIdx].spawnDelay = reachRadius;
                if (pathIndex != -1) {
                    int tx = 0;
                    if (pathIndex == -2) {
                        tx = 1;
                    }
                    if (pathIndex == -3) {
                        tx = -1;
                    }
                    if (targetId == -1) {
                        extraSlots[freeIdx].setPosition(targetX, targetY, 0, tx);
                        extraSlots[freeIdx].x = targetX;
                        extraSlots[freeIdx].y = extraSlots[freeIdx].positionY() + 0x30000 * tx;
                    }
                }
                extraSlots[freeIdx].setTarget(pathIndex, targetId, pathId, false);
                if (pathIndex != -1) {
                    extraSlots[freeIdx].setMode(3);
                }
                addListener(extraSlots[freeIdx]);
                complete = true;
            } else {
                complete = false;
            }
        }

        boolean flag1 = true;
        if ((flags & 0x80) != 0) {
            flag1 = false;
        }
        if (!flag1) {
            return complete;
        }
        boolean canSpawn = true;

        if (lastX == -1 || lastY == -1) {
            canSpawn = false;
        }
        if (canSpawn) {
            if (MapController.isOnScreen(lastX, lastY, 15)) {
                return complete;
            }
            oldX = lastX;
            oldY = lastY;
        }
        lastX = targetX;
        lastY = targetY;
        return complete;
    }

    public final boolean placeSlot(boolean wasInGame, int slotIdx, int routeId, int targetX, int targetY, int pathId) {
        boolean inGame = false;
        RouteUnit unit = enemies2[slotIdx];
        unit.setPosition(targetX, targetY, player.heading[0], player.heading[1]);
        if (!wasInGame || MapController.findRoute(pathId) == -1) {
            pathId = -1;
        }
        int arg4 = -11;
        if (wasInGame) {
            if (routeId == 15 || routeId == 12) {
                arg4 = -12;
            }
            if (routeId == 16 || routeId == 13) {
                arg4 = -13;
            }
            if (routeId == 40) {
                arg4 = -11;
                inGame = true;
            }
            if (routeId == 41) {
                arg4 = -12;
                inGame = true;
            }
        } else if ((flags & 0x80) == 0) {
            if (comboCount == 1) {
                arg4 = -12;
            } else if (comboCount == 2) {
                arg4 = -13;
            }
        } else {
            inGame = true;
            if (comboCount == 1) {
                arg4 = -12;
            } else if (comboCount == 2) {
                arg4 = -11;
            }
        }
        Definition def = getCurrentObject();
        int spd = def.speedA;
        switch (arg4) {
            case -12:
                spd = def.speedB;
                break;
            case -13:
                spd = def.speedC;
        }
        unit.setSpeed(spd);
        unit.setTarget(arg4, pathId, 0, inGame);
        unit.setMode(3);
        addListener(unit);
        comboCount++;
        if (comboCount >= 3) {
            comboCount = 3;
        }
        if (comboTimer < comboCount) {
            comboTimer = comboCount;
        }
        return true;
    }

    // Processes queued slot requests and assigns movement targets.
    public final void processBatch(byte[] data, int count, int[] state) {
        Unit player = Assets.screen.player;
        int px = player.positionX();
        int py = player.positionY();
        Unit player2 = player;
        int[] buf = new int[2];

        int[] heading = player2.heading;
        boolean useIndices = false;
        if (extraSlots != null && count > extraSlots.length - skipped) {
            useIndices = true;
        }

        int[] indices = null;
        if (useIndices) {
            indices = Assets.allocateIndices(state.length / 4, useIndices);
        }

        for (int i = 0; i < count; i++) {
            int slotIdx = i;
            if (useIndices) {
                slotIdx = indices[i];
            }
            int base = slotIdx * 4;
            int sx = state[base + 0];
            int sy = state[base + 1];
            int mapX = MapController.toMapX(sx);
            int mapY = MapController.toMapY(sy);
            int success = 0;
            if ((paintFlags & 0x10) != 0 && MapController.isOnScreen(mapX, mapY, 15)) {
                state[base + 3] = 0;
                continue;
            }
            if ((paintFlags & 0x20) != 0) {
                buf[0] = mapX - px;
                buf[1] = mapY - py;
                FixedMath.normalize(buf);
                int flags = FixedMath.dot(heading, buf);
                if (flags < 0) {
                    state[base + 3] = 0;
                    continue;
                }
            }
            int cmdBase = state[base + 2];
            int routeId = data[cmdBase + 2] & 0xff;
            int flagsByte = data[cmdBase + 3] & 0xff;
            int reachRadius = data[cmdBase + 4] & 0xff;
            if (queueSlot(routeId, mapX, mapY, flagsByte, reachRadius, cmdBase)) {
                success = 1;
            }
            state[base + 3] = success;
        }
    }

    public final void releaseSlots(Unit player, int dt) {
        RouteUnit.cycleStage();
        skipped = 0;
        if (extraSlots != null) {
            MapView ctrl = MapController.getMap();
            for (int i = 0; i < extraSlots.length; i++) {
                if (extraSlots[i].hasTarget()) {
                    boolean shouldRelease = false;
                    int tx = MapController.screenXToTile(extraSlots[i].positionX());
                    int ty = MapController.screenYToTile(extraSlots[i].positionY());
                    shouldRelease = ctrl.isOutsideView(tx, ty);
                    if ((paintFlags & 64) != 0) {
                        RouteUnit slot = extraSlots[i];
                        if (!slot.arrived(player) && !extraSlots[i].isDone()) {
                            shouldRelease = true;
                        }
                    }
                    if (shouldRelease) {
                        ctrl.setBlocked(extraSlots[i].spawnDelay, false);
                        // Reset target: (-1, -1, 0, false)
                        extraSlots[i].setTarget(-1, -1, 0, false);
                        releaseSlot(extraSlots[i]);
                    }
                    if (!shouldRelease) {
                        skipped++;
                        actionCount++;
                        if (dt != 0) {
                            extraSlots[i].updateMovement(dt);
                        }
                    }
                }
            }
        }
    }

}
