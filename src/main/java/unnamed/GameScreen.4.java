package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
  public static final int[][] layoutsPlain;
  public static final int[][] layoutsFlagged;
  public static int barX;
  public static int baseY;
  public static int barBottom;
  public static int messageY;
  public static int barHeight;
  public static boolean paused;
  public static int startTime;
  public static int lastTick;
  public static int paintFlags;
  public static int flags;
  public static int phase;
  public static int subPhase;
  public static int cursor;
  public static int difficulty = 2;
  public static int frameCounter;
  public static int mode;
  public static int charge;
  public static boolean dirty2;
  public static boolean isReady;
  public static boolean extraDone;
  public static Definition[] definitions;
  public static Vector entities;
  private boolean paused2;
  private SpriteSheet arrowSprites;
  private Animator aimLine;
  public SpriteSheet canvas;
  public boolean canAttack;
  public boolean restartRequested;
  public boolean abortRequested;
  public int counter;
  public int repeatInterval;
  public Cursor player;
  public int baseScore;
  public RouteUnit[] enemies;
  public RouteUnit[] extraSlots;
  public RouteUnit[] enemies2;
  public int comboCount;
  public int comboTimer;
  public Unit overlay;

  public final void paint(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Assets.screenWidth, Assets.screenHeight);
    MapController.paintMap(graphics);
    int kind = getCurrentKind();
    if (kind == 5 || kind == 8)
    {
      Definition target = getCurrentObject();
      int object = MapController.map.findObjectOfType(target.objectType);
      if (object != -1 && arrowSprites != null)
      {
        int pointCount = MapController.map.getObjectKind(object);
        graphics.setColor(16711680);
        switch (target.collectMode)
        {
        case 1:
          // only the first point is marked
          if (player.reachedPoints != null && !player.reachedPoints[0])
          {
            int x = MapController.pointToScreenX(object, 0);
            int y = MapController.pointToScreenY(object, 0);
            arrowSprites.drawFrame(graphics, 0, x, y, false);
            aimLine.setOffset(x, y);
            aimLine.draw(graphics);
          }
          break;
        case 3:
          // every point not reached yet is marked
          if (player.reachedPoints != null)
          {
            for (int point = 0; point < pointCount; point++)
            {
              if (!player.reachedPoints[point])
              {
                int x = MapController.pointToScreenX(object, point);
                int y = MapController.pointToScreenY(object, point);
                arrowSprites.drawFrame(graphics, 0, x, y, false);
                aimLine.setOffset(x, y);
                aimLine.draw(graphics);
              }
            }
          }
          break;
        case 2:
        default:
          // the first point not reached yet is marked
          if (player.reachedPoints != null)
          {
            for (int point = 0; point < pointCount; point++)
            {
              if (!player.reachedPoints[point])
              {
                int x = MapController.pointToScreenX(object, point);
                int y = MapController.pointToScreenY(object, point);
                arrowSprites.drawFrame(graphics, 0, x, y, false);
                aimLine.setOffset(x, y);
                aimLine.draw(graphics);
                break;
              }
            }
          }
          break;
        }
      }
    }

    if (arrowSprites != null && getCurrentKind() == 6)
    {
      Definition target = getCurrentObject();
      int object = MapController.map.findObjectOfType(target.objectType);
      if (object != -1)
      {
        int pointCount = MapController.map.getObjectKind(object);
        graphics.setColor(16711680);
        for (int point = 0; point < pointCount; point++)
        {
          int x = MapController.pointToScreenX(object, point);
          int y = MapController.pointToScreenY(object, point);
          arrowSprites.drawFrame(graphics, 0, x, y, false);
          aimLine.setOffset(x, y);
          aimLine.draw(graphics);
        }
      }
    }

    if (getCurrentKind() == 3 && getCurrentObject().trackMode == 2)
    {
      // the last point of every enemy's route is marked
      for (int e = 0; e < enemies.length; e++)
      {
        int object = MapController.map.findObjectOfType(enemies[e].routeId);
        if (object != -1 && arrowSprites != null)
        {
          int pointCount = MapController.map.getObjectKind(object);
          graphics.setColor(16711680);
          int x = MapController.pointToScreenX(object, pointCount - 1);
          int y = MapController.pointToScreenY(object, pointCount - 1);
          arrowSprites.drawFrame(graphics, 0, x, y, false);
          aimLine.setOffset(x, y);
          aimLine.draw(graphics);
        }
      }
    }

    if (arrowSprites != null && getCurrentKind() == 4)
    {
      Definition target = getCurrentObject();
      if (getCurrentObject().deliveryMode == 2)
      {
        int object = MapController.map.findObjectOfType(target.objectType);
        if (object != -1)
        {
          graphics.setColor(16711680);
          int x = MapController.pointToScreenX(object, 0);
          int y = MapController.pointToScreenY(object, 0);
          arrowSprites.drawFrame(graphics, 0, x, y, false);
          aimLine.setOffset(x, y);
          aimLine.draw(graphics);
        }
      }
    }

    if (extraSlots != null)
    {
      for (int i = 0; i < extraSlots.length; i++)
      {
        if (extraSlots[i].hasTarget())
        {
          extraSlots[i].drawHealthBar(graphics);
        }
      }
    }
    if (enemies2 != null)
    {
      for (int i = 0; i < enemies2.length; i++)
      {
        if (enemies2[i].hasTarget())
        {
          enemies2[i].drawHealthBar(graphics);
        }
      }
    }
    if (enemies != null)
    {
      for (int i = 0; i < enemies.length; i++)
      {
        if (enemies[i].hasTarget())
        {
          enemies[i].drawHealthBar(graphics);
        }
      }
    }

    player.paint(graphics);
    if (phase == 10 && aimLine != null)
    {
      aimLine.setOffset(MapController.mapXToScreen(player.getMapX()), MapController.mapYToScreen(player.getMapY()));
      aimLine.draw(graphics);
    }

    boolean fullRadar;
    if (phase != 11 && phase != 10)
    {
      fullRadar = false;
    } else
    {
      fullRadar = true;
    }
    MapController.drawRadar(graphics, fullRadar);

    int speed = player.speed;
    if (speed < 0)
    {
      speed = 0;
    }

    if (canvas != null)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Assets.screenWidth, barHeight);
      int gaugeHeight = canvas.getFrameHeight(0);
      int gaugeWidth = canvas.getFrameWidth(0);
      int panelHeight = canvas.getFrameHeight(16);
      int panelWidth = canvas.getFrameWidth(16);
      int gaugeX = (Assets.screenWidth - panelWidth) / 2;
      int needleLength = gaugeHeight / 2;
      int gaugeY = panelHeight / 2;
      canvas.drawFrame(graphics, 0, gaugeX - gaugeWidth / 2 - canvas.offsetX[0], 0 - canvas.offsetY[0], false);

      // speedometer: fixed marks at 225 and -40 degrees, needle in between
      int needleX = gaugeX - canvas.offsetX[0] / 2;
      int needleAngle = 225 - speed * 265 / player.maxSpeed;
      int zeroEndX = Trig.cos(225) * needleLength / 256 + needleX;
      int zeroEndY = gaugeY - Trig.sin(225) * needleLength / 256;
      graphics.setColor(255);
      graphics.drawLine(needleX, gaugeY, zeroEndX, zeroEndY);
      int redEndX = Trig.cos(-40) * needleLength / 256 + needleX;
      int redEndY = gaugeY - Trig.sin(-40) * needleLength / 256;
      graphics.setColor(16711680);
      graphics.drawLine(needleX, gaugeY, redEndX, redEndY);
      int needleEndX = Trig.cos(needleAngle) * needleLength / 256 + needleX;
      int needleEndY = gaugeY - Trig.sin(needleAngle) * needleLength / 256;
      graphics.setColor(16777215);
      graphics.drawLine(needleX, gaugeY, needleEndX, needleEndY);

      int panelX = Assets.screenWidth - panelWidth / 2 - panelWidth / 2;
      canvas.drawFrame(graphics, 16, panelX, panelHeight / 2 - panelHeight / 2, false);
      int iconAreaWidth = 90 * panelWidth / 100;
      int iconAreaX = Assets.screenWidth - iconAreaWidth;
      int iconWidth = canvas.getFrameWidth(1);
      int iconHeight = canvas.getFrameHeight(1);
      int iconGap = (iconAreaWidth - 5 * iconWidth) / 6;
      int iconY = 40 * panelHeight / 100;
      int gearX = iconAreaX + iconGap + iconWidth / 2;
      int gearFrame;
      if (player.gear != 3)
      {
        if (player.gear != 2)
        {
          if (player.gear == 1)
          {
            gearFrame = 2;
          } else
          {
            gearFrame = 1;
          }
        } else
        {
          gearFrame = 3;
        }
      } else
      {
        gearFrame = 4;
      }
      int gearStateX = gearX + (iconGap + iconWidth);
      canvas.drawFrame(graphics, gearFrame, gearX - iconWidth / 2, iconY - iconHeight / 2, false);
      int gearStateFrame;
      if (player.gear > 0)
      {
        gearStateFrame = 6;
      } else
      {
        gearStateFrame = 5;
      }
      int powerX = gearStateX + (iconGap + iconWidth);
      int gripX = powerX + (iconGap + iconWidth);
      canvas.drawFrame(graphics, gearStateFrame, gearStateX - iconWidth / 2, iconY - iconHeight / 2, false);
      int powerFrame = 7 + statIconOffset(player.powerLevel);
      canvas.drawFrame(graphics, powerFrame, powerX - iconWidth / 2, iconY - iconHeight / 2, false);
      int gripFrame = 10 + statIconOffset(player.gripLevel);
      canvas.drawFrame(graphics, gripFrame, gripX - iconWidth / 2, iconY - iconHeight / 2, false);
      int armorFrame = 13 + statIconOffset(player.armorLevel);
      canvas.drawFrame(graphics, armorFrame, gripX + (iconGap + iconWidth) - iconWidth / 2, iconY - iconHeight / 2, false);

      int kindNow = getCurrentKind();
      if (phase != 1 && (kindNow == 0 || kindNow == 1 || kindNow == 11))
      {
        // vertical progress bar between the start and the finish route
        int finishRoute = MapController.findRoute(99);
        int startRoute = MapController.findRoute(98);
        if (finishRoute != -1 && startRoute != -1)
        {
          int finishY = MapController.pointToMapY(finishRoute, 0);
          int startY = MapController.pointToMapY(startRoute, 0);
          int lineX = barX - 5;
          int markerX = lineX - 2;
          int top = baseY + 5;
          int bottom = barBottom - 5;
          graphics.setColor(0);
          graphics.drawLine(lineX, top, lineX, bottom);
          graphics.fillRect(markerX, top - 2, 5, 5);
          graphics.fillRect(markerX, bottom - 2, 5, 5);
          int length = bottom - top;
          if ((kindNow == 11 || kindNow == 1) && enemies != null)
          {
            for (int e = 0; e < enemies.length; e++)
            {
              if (!enemies[e].finished)
              {
                int percent = (int) ((long) 100 * (enemies[e].getMapY() - startY) / (finishY - startY));
                int markerY = top + percent * length / 100 - 2;
                graphics.setColor(16711680);
                graphics.fillRect(markerX, markerY, 5, 5);
                graphics.setColor(0);
                graphics.drawRect(markerX, markerY, 5, 5);
              }
            }
          }
          int playerY = player.getMapY();
          int percent;
          if (playerY > startY)
          {
            percent = (int) ((long) 100 * (playerY - startY) / (finishY - startY));
          } else
          {
            percent = 0;
          }
          graphics.setColor(16777215);
          int markerY = top + percent * length / 100 - 2;
          graphics.fillRect(markerX, markerY, 5, 5);
          graphics.setColor(0);
          graphics.drawRect(markerX, markerY, 5, 5);
        }
      }
    }

    int timeKind = getCurrentKind();
    Definition current = getCurrentObject();
    int elapsed = Assets.currentTime() - startTime;
    if (phase != 10 && phase != 9)
    {
      if (phase == 12 || phase == 13 || phase == 14)
      {
        elapsed = lastTick - startTime;
      }
    } else
    {
      elapsed = 0;
    }
    if (timeKind != 5 && timeKind != 3 && timeKind != 4)
    {
      if (timeKind == 8 || timeKind == 10 || timeKind == 9 || timeKind == 11)
      {
        Assets.drawString(graphics, Assets.formatTime(elapsed, true, true), 0 + difficulty, baseY, 4);
        if (timeKind == 10)
        {
          int best = current.targetTime;
          if (best == 0 || player.bestTime != 0 && player.bestTime < best)
          {
            best = player.bestTime;
          }
          if (best != 0)
          {
            Assets.drawString(graphics, Assets.formatTime(best, true, true), 0 + difficulty, baseY + Assets.fontHeight * 6 / 4, 4);
          }
        }
      }
    } else if ((timeKind != 3 || current.trackMode != 2) && (timeKind != 4 || current.deliveryMode != 2))
    {
      int remaining = current.timeLimit - elapsed;
      if (remaining < 0)
      {
        remaining = 0;
      }
      Assets.drawString(graphics, Assets.formatTime(remaining, true, true), 0 + difficulty, baseY, 4);
    }

    int lapKind = getCurrentKind();
    if (lapKind == 2 || lapKind == 10)
    {
      Assets.drawString(graphics,
          new StringBuffer().append(Assets.getText(329)).append(" ").append(player.lap).append("/").append(player.lapCount).toString(),
          Assets.screenWidth, baseY, 8);
      if (lapKind == 2)
      {
        int racers = enemies.length + 1;
        Assets.drawString(graphics,
            new StringBuffer().append(Assets.getText(328)).append(" ").append(player.rank).append("/").append(racers).toString(),
            Assets.screenWidth, baseY + Assets.fontHeight * 6 / 4, 8);
      }
      if (player.showWarning)
      {
        int margin = Assets.screenWidth / 20;
        Definition.drawLines(graphics, Assets.wrapText(Assets.getText(327), margin, Assets.screenWidth), 0, messageY, 1);
      }
    }

    int countKind = getCurrentKind();
    if (countKind == 5 || countKind == 8)
    {
      // reached points out of all points
      if (player.reachedPoints != null)
      {
        int total = player.reachedPoints.length;
        int reached = 0;
        for (int point = 0; point < total; point++)
        {
          if (player.reachedPoints[point])
          {
            reached++;
          }
        }
        Assets.drawString(graphics, new StringBuffer().append(reached).append("/").append(total).toString(), Assets.screenWidth, baseY, 8);
      }
    }

    if (canAttack)
    {
      Assets.drawPlainString(graphics, new StringBuffer().append(MapController.debugX).append(",").append(MapController.debugY).toString(), 0, Assets.displayHeight - Assets.fontHeight - 2);
    }
    Assets.drawSoftKeys(graphics);
    Assets.drawOverlays(graphics);
  }

  public static String getStatusText()
  {

    int kind = getCurrentKind();
    Definition curObj = getCurrentObject();

    if (kind == 2) return Assets.getText(308);
    if (kind == 6) return Assets.getText(305);
    else if (kind == 3) return Assets.getText(303);
    else if (kind == 4) return Assets.getText(304);
    else if (kind == 5)
    {
      if (curObj.collectMode == 1) return Assets.getText(306);
      if (curObj.collectMode == 2) return Assets.getText(307);
    }
    else if (kind == 8) return Assets.getText(301) + "\n" + Assets.getText(53) + "\n" + Assets.formatTime(curObj.targetTime, true, true);
    else if (kind == 9) return Assets.getText(302) + "\n" + Assets.getText(53) + "\n" + Assets.formatTime(curObj.targetTime, true, true);
    else if (kind == 10) return Assets.getText(300) + "\n" + Assets.getText(53) + "\n" + Assets.formatTime(curObj.targetTime, true, true);
    else if (kind == 11) return Assets.getText(54) + "\n" + Assets.getText(53) + "\n" + Assets.formatTime(curObj.targetTime, true, true);
    return null;
  }

  public final void resetLevel()
  {

    Assets.clearKeys();
    Definition def;

    restartRequested = false;
    abortRequested = false;
    comboCount = 0;
    comboTimer = 0;

    clearLevel();
    MapController.map.reset();

    def = getCurrentObject();
    applyDefinition(def);
    initMainSlots(def);
    loadSlots(def);

    if (mode == 2 || (mode == 3 && getCurrentKind() == 11)) {
      spawnProjectiles(6);
    }

    Assets.setKeyRepeat(42, 1000);
    charge = baseScore;

    startLevel();

    if (phase == 1) {
      subPhase = 1;
    }
    counter = 42;
    repeatInterval = 1000;
  }

  public final void handleInput()
  {
    if (phase == 12 || phase == 13 || phase == 14)
    {
      if (Assets.wasKeyPressed(1))
      {
        resetScreen(false);
        return;
      }
      if (Assets.wasKeyPressed(2))
      {
        if (mode == 2 && phase == 12) {
          return;
        }
        phase = 15;
        return;
      }
    }
    if (phase == 9)
    {
      if ((Assets.wasKeyPressed(6)) && (Assets.canScroll) && (Assets.contentHeight - 100 + 2 > Assets.scrollOffset))
      {
        Assets.scrollOffset += 1;
      }
      if ((Assets.wasKeyPressed(5)) && (Assets.canScroll) && (Assets.scrollOffset > 0))
        Assets.scrollOffset -= 1;
      if (Assets.wasKeyPressed(1))
      {
        Assets.setKeyRepeat(42, 1000);
        Assets.clearKeys();
        if (mode != 1) {
          if (getCurrentKind() != 2) extraDone = true; else
            isReady = true;
        } else {
          dirty2 = true;
        }
        phase = 10;
        return;
      }
    }
    if (Assets.wasKeyPressed(1))
    {
      if (Assets.canPause())
      {
        Assets.setKeyRepeat(42, 1000);
        Assets.clearKeys();
        Assets.showPauseMenu(true);
      } else {
        Assets.pauseRequested = true;
      }
    }
    if (phase == 11 || (phase == 1 && subPhase == 3))
    {
      int i = Assets.frameTime();
      if (!MapController.freeCamera)
      {
        if (Assets.isKeyDown(6))
          player.accelerate(i);
        if (Assets.isKeyRepeated(3))
          player.steerLeft(i);
        if (Assets.isKeyRepeated(4))
          player.steerRight(i);
        if (Assets.isKeyDown(5))
          player.brake(i, true);
        if ((Assets.wasKeyPressed(7)) && (player.tryUseItem()))
        {
          Assets.setState(4);
          return;
        }

      }
      else
      {
        // the camera is moved freely instead of the player
        i = 5 * i / 50;
        if (Assets.isKeyDown(6))
          MapController.scrollY += i;
        if (Assets.isKeyRepeated(3))
          MapController.scrollX -= i;
        if (Assets.isKeyRepeated(4))
          MapController.scrollX += i;
        if (Assets.isKeyDown(5))
          MapController.scrollY -= i;

      }

    }

  }

  public final void updateRanks()
  {
    int jA;
    if (getCurrentKind() != 2) {
      return;
    }
    jA = player.checkpoint;
    if (jA >= 0)
    {
      // rank is one more than the number of racers counted ahead
      player.rank = 1;
      for (int i2 = 0; i2 < enemies.length; i2++)
      {
        if (player.lap >= enemies[i2].lap)
        {
          if (player.lap != enemies[i2].lap) continue;
          int i3 = enemies[i2].checkpoint;
          if ((i3 >= 0) && (jA >= i3) && ((i3 != jA) || (enemies[i2].checkpointTime >= player.checkpointTime))) {
            continue;
          }
        }
        player.rank += 1;
      }
    }

    for (int i2 = 0; i2 < enemies.length; i2++)
    {
      int i3 = enemies[i2].checkpoint;
      if (i3 < 0) {
        continue;
      }
      enemies[i2].rank = 1;

      if ((enemies[i2].lap < player.lap) || (enemies[i2].lap == player.lap) && ((jA < 0) || (i3 < jA) || (jA == i3) && (player.checkpointTime < enemies[i2].checkpointTime)))
      {
        enemies[i2].rank++;
      }

      for (int i4 = 0; i4 < enemies.length; i4++) {
        if (i2 != i4) {
          if (enemies[i2].lap >= enemies[i4].lap)
          {
            if (enemies[i2].lap != enemies[i4].lap) continue;
            int i5 = enemies[i4].checkpoint;
            if ((i5 >= 0) && (i3 >= i5) && ((i5 != i3) || (enemies[i4].checkpointTime >= enemies[i2].checkpointTime))) {
              continue;
            }
          }
          enemies[i2].rank++;
        }
      }
    }
  }

  public final void applyCheat(int cheatCode)
  {
    if (cheatCode == 9464) {
      restartRequested = true;
    }
    if (cheatCode == 3384)
    {
      abortRequested = true;
    }
    if (cheatCode == 6272) {
      canAttack = (!canAttack ? true : false);
    }
    if (cheatCode == 2677)
    {
      charge = 100;
    }
    if (cheatCode == 3739)
      paused2 = (!paused2 ? true : false);
    if ((cheatCode == 4278) && (player != null)) {
      player.invulnerable = (!player.invulnerable ? true : false);
    }
    if (cheatCode == 6226) {
      MapController.freeCamera = (!MapController.freeCamera ? true : false);
    }
    if (cheatCode == 7226) {
      selectNext(enemies);
    }
    if (cheatCode == 9999) {
      selectNext(enemies2);
    }
    if (cheatCode == 7777)
      selectNext(extraSlots);
  }

  public final void spawnProjectiles(int count)
  {
    if (count > 0) {
      int layoutIndex;
      int[][] layouts;
      if ((flags & 0x80) != 0) {
        layoutIndex = (flags & 0xF) - 1;
        layouts = layoutsFlagged;
      } else {
        layoutIndex = (flags & 0xF) - 1;
        layouts = layoutsPlain;
      }
      int[] layout = layouts[layoutIndex];
      extraSlots = new RouteUnit[count];
      for (int i3 = 0; i3 < extraSlots.length; i3++) {
        extraSlots[i3] = new RouteUnit(3);
        int half = layout.length / 2;
        int col = i3 % half;
        if (i3 < half)
        {
          extraSlots[i3].placeAt(layout[(col * 2)], layout[(col * 2 + 1)], -1);
        }
        else {
          RouteUnit source = extraSlots[(col * 2)];
          extraSlots[i3].follow(source, -1);
        }
      }
    }
  }

  private void selectNext(RouteUnit[] list)
  {
    if (list != null) {
      int start = 0;
      if (overlay != null) {
        for (int i2 = 0; i2 < list.length; i2++) {
          if (list[i2] == overlay) start = i2 + 1;
        }
      }
      overlay = null;
      for (int i3 = start; i3 < list.length; i3++) {
        if (list[i3].hasTarget()) {
          overlay = list[i3];
          break;
        }
      }
    } else {
      overlay = null;
    }
  }

  public final void retreatFirstEnemy()
  {
    if (enemies2 != null)
      for (int i = 0; i < enemies2.length; i++)
        if (enemies2[i].hasTarget()) {
          enemies2[i].moveBy(-14, -1, 0, false);
          return;
        }
  }

  public final void clearLevel()
  {
    player = null;
    if (enemies2 != null) {
      for (int i = 0; i < enemies2.length; i++) {
        enemies2[i] = null;
      }
      enemies2 = null;
    }
    if (enemies != null) {
      enemies = null;
    }
    if (extraSlots != null) {
      for (int i = 0; i < extraSlots.length; i++) {
        extraSlots[i] = null;
      }
      extraSlots = null;
    }
    entities = null;
  }
}
