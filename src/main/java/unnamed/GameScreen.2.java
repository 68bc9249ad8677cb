package unnamed;

import java.util.Vector;

public final class GameScreen {
   private static final int[][] stepTable;
   public static final int[][] pairTable;
   public static int barX;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static int baseY;
   public static int barBottom;
   public static int drawX;
   public static int messageY;
   public static int focusRow;
   public static int barHeight;
   public static boolean paused;
   public static int startTime;
   public static int paintFlags;
   public static int flags;
   public static int anchor;
   public static int phase;
   public static int cursor;
   public static int difficulty = 2;
   public static boolean dirty;
   public static int activeLevel;
   public static int frameCounter;
   public static int gameSpeed;
   public static int mode;
   public static int cursorIndex;
   public static int currentLevel;
   public static int charge;
   public static Definition[] levelData;
   public static boolean dirty2;
   public static boolean isReady;
   public static boolean extraDone;
   public static int pendingEvent;
   public static int groupIndex;
   public static int elapsed;
   public static int recordTime;
   public static Vector entities;
   private boolean paused2;
   private int lastTick2;
   private SpriteSheet canvas;
   private Animator aimLine;
   public SpriteSheet dashSheet;
   public boolean canAttack;
   public boolean forced;
   public boolean abortRequested;
   public int repeatInterval;
   public int auxValue;
   public CountingSprite cursorSprite;
   public boolean needsRefresh;
   public int baseScore;
   public RouteUnit[] enemies;
   public RouteUnit[] extraSlots;
   public RouteUnit[] enemies2;
   public int actionCount;
   public int comboTimer;
   public Unit overlay;

   public final void update() {
      this.actionCount = 0;
      if (anchor != 12 && anchor != 13 && anchor != 14 && anchor != 9) {
         Game.stopAll();
      }

      if ((anchor == 11 || anchor == 12 || anchor == 13 || anchor == 14) && !Game.isBusy()) {
         int tick = Game.getTicks();
         MapController.refresh();
         this.cursorSprite.keyPressed(tick);
         this.updateSlots(tick);
         this.releaseSlots(this.cursorSprite, tick);
         this.updateRanks();
         MapController.followUnit(this.overlay != null ? (Unit)this.overlay : (Unit)this.cursorSprite, false);
         if (this.aimLine != null) {
            this.aimLine.update(false);
         }
      }

      // the charge meter fills over time; the interval and the extra rates depend on the level subtype
      if ((mode == 1 || mode == 2) && !this.paused2) {
         int subtype = getCurrentSubtype();
         if ((subtype & 128) != 0) {
            int clock = Game.getClock();
            if (this.lastTick2 != -1) {
               int upChargeRate;
               int downChargeRate;
               int threshold;
               switch(subtype) {
               case 129:
                  upChargeRate = 1;
                  downChargeRate = 1;
                  threshold = 5000;
                  break;
               case 130:
                  upChargeRate = 2;
                  downChargeRate = 2;
                  threshold = 4000;
                  break;
               case 131:
                  upChargeRate = 2;
                  downChargeRate = 2;
                  threshold = 3000;
                  break;
               case 132:
                  upChargeRate = 1;
                  downChargeRate = 1;
                  threshold = 2000;
                  break;
               default:
                  upChargeRate = 0;
                  downChargeRate = 0;
                  threshold = 0;
                  break;
               }

               if (clock - this.lastTick2 >= threshold) {
                  ++charge;
                  this.lastTick2 = clock;
               }

               if (this.cursorSprite.leftHeld) {
                  charge += upChargeRate;
               }

               if (this.cursorSprite.rightHeld) {
                  charge += downChargeRate;
               }

               if (charge > 100) {
                  charge = 100;
               }

               if (!paused && charge == 100) {
                  Game.playSound(5);
                  this.comboTimer = getCurrentObject().comboLimit - this.comboTimer + this.comboTimer;
                  if (this.comboTimer > getCurrentObject().comboLimit) {
                     this.comboTimer = getCurrentObject().comboLimit;
                  }

                  paused = true;
                  if (getCurrentCount() == 2) {
                     this.needsRefresh = true;
                  }
               }
            } else {
               this.lastTick2 = clock;
            }
         }
      }

      stateUpdate: {
         if (anchor != 9) {
            if (anchor != 10) {
               if (anchor == 11) {
                  if (!Game.isBusy() && anchor == 11) {
                     switch(mode) {
                     case 1:
                        break;
                     case 2: {
                        int count = getCurrentCount();
                        if (count != 0) {
                           if (count == 1) {
                              if (this.enemies != null) {
                                 boolean anyHit = false;
                                 boolean allFinished = true;
                                 int length = this.enemies.length;

                                 for(int i = 0; i < length; ++i) {
                                    if (this.enemies[i].hit) {
                                       anyHit = true;
                                    }

                                    if (!this.enemies[i].finished) {
                                       allFinished = false;
                                    }
                                 }

                                 if (!allFinished && !this.forced) {
                                    if (!anyHit && !this.abortRequested) {
                                       break stateUpdate;
                                    }

                                    this.applyAction(13, 83);
                                 } else {
                                    this.applyAction(12, 82);
                                 }
                              }
                              break stateUpdate;
                           }
                           break;
                        }

                        if (!this.cursorSprite.finished && !this.forced) {
                           if (!this.cursorSprite.firing && !this.abortRequested) {
                              break stateUpdate;
                           }

                           this.saveCursor();
                           this.applyAction(14, 84);
                           break stateUpdate;
                        }

                        seekNextSection(false);
                        charge = 0;
                        this.applyAction(12, 85);
                        break stateUpdate;
                     }
                     case 3: {
                        int count = getCurrentCount();
                        Definition data = getCurrentObject();
                        if (count == 11) {
                           if (this.enemies != null) {
                              boolean anyHit = false;
                              boolean allFinished = true;
                              int length = this.enemies.length;

                              for(int i = 0; i < length; ++i) {
                                 if (this.enemies[i].hit) {
                                    anyHit = true;
                                 }

                                 if (!this.enemies[i].finished) {
                                    allFinished = false;
                                 }
                              }

                              if (!allFinished && !this.forced) {
                                 if (anyHit || this.abortRequested) {
                                    this.applyAction(13, 52);
                                 }
                              } else {
                                 int time = Game.getClock() - startTime;
                                 elapsed = time;
                                 recordTime = data.bestTime;
                                 int textId;
                                 int nextAnchor;
                                 if (time >= data.bestTime && data.bestTime != 0 && !this.forced) {
                                    textId = 52;
                                    nextAnchor = 13;
                                 } else {
                                    nextAnchor = 12;
                                    data.bestTime = time;
                                    textId = 51;
                                 }

                                 this.applyAction(nextAnchor, textId);
                              }
                           }
                           break stateUpdate;
                        }
                        break;
                     }
                     default:
                        break stateUpdate;
                     }

                     switch(getCurrentCount()) {
                     case 2:
                        if (this.cursorSprite.target != -1 && !this.forced) {
                           if (this.abortRequested) {
                              this.applyAction(13, 83);
                              break stateUpdate;
                           }

                           if (!this.cursorSprite.firing) {
                              break stateUpdate;
                           }

                           this.saveCursor();
                           this.applyAction(14, 84);
                           break stateUpdate;
                        } else if (this.cursorSprite.state == 1 || this.forced) {
                           this.applyAction(12, 82);
                           break stateUpdate;
                        } else {
                           this.applyAction(13, 83);
                           break stateUpdate;
                        }
                     case 3:
                        if (this.enemies != null) {
                           boolean allFinished = true;
                           for(int i = 0; i < this.enemies.length; ++i) {
                              if (!this.enemies[i].finished) {
                                 allFinished = false;
                                 break;
                              }
                           }

                           if (allFinished || this.forced) {
                              this.applyAction(12, 86);
                           }

                           Definition data = getCurrentObject();
                           if (data.goalType == 2) {
                              boolean allSettled = true;
                              for(int i = 0; i < this.enemies.length; ++i) {
                                 if (this.enemies[i].status != 1) {
                                    allSettled = false;
                                    break;
                                 }
                              }

                              if (allSettled || this.abortRequested) {
                                 if (getCurrentHighNibble() == 2) {
                                    this.saveCursor();
                                    this.applyAction(14, 84);
                                 } else {
                                    this.applyAction(13, 83);
                                 }
                              }
                           } else if (data.goalType == 1 && (Game.getClock() - startTime > getCurrentObject().timeLimit || this.abortRequested)) {
                              if (getCurrentHighNibble() == 2) {
                                 this.saveCursor();
                                 this.applyAction(14, 84);
                              } else {
                                 this.applyAction(13, 325);
                              }
                           }
                        }
                        break stateUpdate;
                     case 4: {
                        Definition data = getCurrentObject();
                        if (data.layout == 2) {
                           if (this.cursorSprite.blocked || this.forced) {
                              this.applyAction(12, 86);
                              break stateUpdate;
                           }

                           if (this.cursorSprite.firing || this.abortRequested) {
                              if (getCurrentHighNibble() == 2) {
                                 this.saveCursor();
                                 this.applyAction(14, 84);
                              } else {
                                 this.applyAction(13, 83);
                              }
                           }
                           break stateUpdate;
                        } else {
                           if (data.layout != 1) {
                              break stateUpdate;
                           }

                           if (!(Game.getClock() - startTime > getCurrentObject().timeLimit) && !this.forced) {
                              if (this.cursorSprite.firing || this.abortRequested) {
                                 if (getCurrentHighNibble() == 2) {
                                    this.saveCursor();
                                    this.applyAction(14, 84);
                                 } else {
                                    this.applyAction(13, 83);
                                 }
                              }
                              break stateUpdate;
                           } else {
                              this.applyAction(12, 86);
                              break stateUpdate;
                           }
                        }
                     }
                     case 5: {
                        int time = Game.getClock() - startTime;
                        if (!this.cursorSprite.canFire && !this.forced) {
                           if (time <= getCurrentObject().timeLimit && !this.abortRequested) {
                              break stateUpdate;
                           }

                           if (getCurrentHighNibble() == 2) {
                              this.saveCursor();
                              this.applyAction(14, 84);
                           } else {
                              this.applyAction(13, 325);
                           }
                           break stateUpdate;
                        }

                        this.applyAction(12, 86);
                        break stateUpdate;
                     }
                     case 6:
                        if (!this.cursorSprite.canWait && !this.forced) {
                           if (this.enemies != null) {
                              int index = 0;

                              while(true) {
                                 if (index >= this.enemies.length) {
                                    break stateUpdate;
                                 }

                                 if (this.enemies[index].ready || this.abortRequested) {
                                    if (getCurrentHighNibble() == 2) {
                                       this.saveCursor();
                                       this.applyAction(14, 83);
                                       break stateUpdate;
                                    }

                                    this.applyAction(13, 83);
                                    break stateUpdate;
                                 }

                                 ++index;
                              }
                           }
                        } else {
                           this.applyAction(12, 86);
                        }
                        break stateUpdate;
                     case 8:
                        if (this.cursorSprite.canFire || this.forced) {
                           Definition data = getCurrentObject();
                           int time = Game.getClock() - startTime;
                           elapsed = time;
                           recordTime = data.bestTime;
                           if (time < data.bestTime || data.bestTime == 0 || this.forced) {
                              this.applyAction(12, 51);
                              data.bestTime = time;
                              break stateUpdate;
                           }

                           this.applyAction(13, 52);
                           break stateUpdate;
                        }

                        if (this.abortRequested) {
                           this.applyAction(13, 52);
                        }
                        break stateUpdate;
                     case 9: {
                        int time = Game.getClock() - startTime;
                        int[] releaseTimes = new int[]{0, 30000, 60000};
                        int count = releaseTimes.length;
                        if (this.enemies2.length < count) {
                           count = this.enemies2.length;
                        }

                        for(int i = 0; i < count; ++i) {
                           if (!this.enemies2[i].hasTarget() && time >= releaseTimes[i]) {
                              this.enemies2[i].dead = true;
                              break;
                           }
                        }

                        if (this.cursorSprite.firing || this.forced) {
                           Definition data = getCurrentObject();
                           elapsed = time;
                           recordTime = data.bestTime;
                           if (time <= data.bestTime && data.bestTime != 0 && !this.forced) {
                              this.applyAction(13, 52);
                              break stateUpdate;
                           }

                           this.applyAction(12, 51);
                           data.bestTime = time;
                           break stateUpdate;
                        }

                        if (this.abortRequested) {
                           this.applyAction(13, 52);
                        }
                        break stateUpdate;
                     }
                     case 10:
                        if (this.cursorSprite.target == -1 || this.forced) {
                           Definition data = getCurrentObject();
                           elapsed = this.cursorSprite.targetPos;
                           recordTime = data.bestTime;
                           if (this.cursorSprite.targetPos >= data.bestTime && data.bestTime != 0 && !this.forced) {
                              this.applyAction(13, 52);
                              break stateUpdate;
                           }

                           this.applyAction(12, 51);
                           data.bestTime = this.cursorSprite.targetPos;
                           break stateUpdate;
                        }

                        if (this.abortRequested) {
                           this.applyAction(13, 52);
                        }
                        break stateUpdate;
                     default:
                        break stateUpdate;
                     }
                  }
               } else if (anchor != 12) {
                  if (anchor == 13 || anchor == 14) {
                     this.cursorSprite.tick(Game.getTicks());
                  } else if (anchor == 15) {
                     this.resetLevel();
                  }
               } else {
                  dirty = false;
                  if (getCurrentCount() != 0) {
                     this.cursorSprite.tick(Game.getTicks());
                  }
               }
            } else {
               if (getCurrentCount() == 2) {
                  int index = 0;
                  int startCount = getCurrentObject().startCount;
                  this.cursorSprite.setCount(startCount);

                  while(index < this.enemies.length) {
                     this.enemies[index].setCount(startCount);
                     ++index;
                  }

                  this.updateRanks();
               }

               if (this.aimLine != null) {
                  this.aimLine.update(false);
               }

               if (!Game.isPaused()) {
                  --activeLevel;
                  if (activeLevel >= 0) {
                     int count = getCurrentCount();
                     if (count != 2 && count != 8 && count != 9 && count != 10) {
                        activeLevel = 0;
                     }

                     int textX = barX >> 4;
                     int textWidth = barX - (textX << 1);
                     int row = baseY + (screenHeight >> 4);
                     String text;
                     if (activeLevel > 0) {
                        text = "" + activeLevel;
                        Game.playSound(1);
                     } else {
                        text = Game.getText(326);
                        Game.playSound(2);
                     }

                     Game.drawText(text, textX, row, textWidth, 1000);
                  } else {
                     anchor = 11;
                     captureRandomSeed();
                  }
               }
            }
         } else {
            int count = getCurrentCount();
            if (mode == 1 && !dirty2 || mode == 2 && count == 2 && !isReady || mode == 2 && (count == 3 || count == 5 || count == 4 || count == 6) && !extraDone) {
               if (!Game.isPaused()) {
                  Game.showPrompt(34, 1000);
                  String text = Game.getText(308);
                  int margin = 5;
                  int wrapWidth = barX - 10;
                  String[] lines = Game.wrapText(text, margin, margin + wrapWidth);
                  int total = lines.length * (Game.lineHeight + 3) - 3;
                  int topY = (Game.screenWidth - total) / 2;
                  if (text != null) {
                     Game.drawText(text, margin, topY, wrapWidth, 1000);
                  }
               }
            } else {
               anchor = 10;
            }
         }
      }

      if (anchor == 1) {
         int tick = Game.getTicks();
         MapController.refresh();
         switch(phase) {
         case 0:
            phase = 2;
            cursor = 0;
            break;
         case 1:
            if (!Game.isPaused()) {
               int tick2 = 0;
               this.startLevel();
               phase = 2;
               cursor = 0;
               this.cursorSprite.clearState();
               moveSpriteTo(this.cursorSprite, getCurrentObject().startPoint);
               this.cursorSprite.reset();
               this.cursorSprite.attachTo(this.enemies[0], 2);
               if (this.enemies != null) {
                  Game.pause(1000);

                  while(tick2 < this.enemies.length) {
                     this.enemies[tick2].clearState();
                     this.enemies[tick2].hit = false;
                     moveSpriteTo(this.enemies[tick2], getCurrentObject().enemyStartPoints[tick2]);
                     ++tick2;
                  }
               }
            } else {
               this.cursorSprite.tick(tick);
            }

            this.cursorSprite.keyPressed(tick);
            this.updateSlots(tick);
            this.releaseSlots(this.cursorSprite, tick);
            MapController.followUnit(this.cursorSprite, false);
            break;
         case 2:
         case 5:
         case 7:
            if (!Game.isPaused() && !Game.isDone()) {
               int stepType = stepTable[cursor][0];
               int stepArg = stepTable[cursor][1];
               if (stepType == 0) {
                  if (phase == 2) {
                     this.cursorSprite.reset();
                     this.cursorSprite.setDelay(0);
                     this.cursorSprite.lockAim = false;
                     phase = 3;
                  }

                  if (phase == 7) {
                     if (this.enemies2 != null && this.enemies2.length > 2) {
                        this.enemies2[1].setTargetPos(-1, -1, 0, false);
                        this.enemies2[2].setTargetPos(-1, -1, 0, false);
                     }

                     moveSpriteTo(this.cursorSprite, 89);
                     paintFlags = 258;
                     MapController.tileLayer.update(false, true);
                     paintFlags = 4;
                     MapController.tileLayer.update(true, true);
                     paintFlags = 70;
                     this.cursorSprite.attachTo(this.enemies[0], 0);
                     this.cursorSprite.reset();
                     phase = 8;
                  }

                  if (phase == 5) {
                     phase = 7;
                     if (this.enemies2 != null && this.enemies2.length > 2) {
                        phase = 6;
                        MapController.centerOn(52, 0);
                        this.cursorSprite.clearState();
                        moveSpriteTo(this.cursorSprite, 12);
                        this.enemies2[1].setTargetPos(-1, 13, 0, false);
                        this.enemies2[2].setTargetPos(-1, 14, 0, false);
                        this.enemies[0].setTargetPos(-1, -1, 0, false);
                     }
                  }
               } else {
                  drawUnit(stepType, stepArg);
               }

               ++cursor;
            }

            this.cursorSprite.animate();
            if (this.enemies2 != null && this.enemies2.length > 2) {
               this.enemies2[1].animate();
               this.enemies2[2].animate();
            }

            this.enemies[0].animate();
            break;
         case 3:
            this.cursorSprite.keyPressed(tick);
            this.updateSlots(tick);
            this.releaseSlots(this.cursorSprite, tick);
            MapController.followUnit(this.cursorSprite, false);
            if (this.cursorSprite.finished) {
               phase = 5;
               if (this.enemies != null && this.enemies.length > 0) {
                  phase = 4;
                  MapController.centerOn(51, 0);
                  moveSpriteTo(this.enemies[0], 11);
                  this.enemies[0].setTargetPos(-1, 11, 0, false);
                  this.enemies[0].setDelay(3600);
               }
            } else if (this.enemies != null) {
               for(int i = 0; i < this.enemies.length; ++i) {
                  if (this.enemies[i].hit) {
                     drawUnit(67, 2);
                     phase = 1;
                  }
               }
            }
            break;
         case 4:
            if (this.enemies != null) {
               this.cursorSprite.tick(tick);
               this.enemies[0].setDelay(3600);
               this.enemies[0].tick(tick);
               this.cursorSprite.keyPressed(tick);
               this.updateSlots(tick);
               if (!this.enemies[0].walking) {
                  break;
               }
            }

            Game.pause(1000);
            phase = 5;
            break;
         case 6:
            this.cursorSprite.lockAim = true;
            this.enemies[0].setDelay(0);
            this.enemies[0].locked = false;
            this.cursorSprite.keyPressed(tick);
            this.updateSlots(tick);
            if (this.enemies2[1].stepsLeft < 10 && this.enemies2[2].stepsLeft < 10) {
               Game.pause(1000);
               phase = 7;
            }
            break;
         case 8:
            if (MapController.updateRoute()) {
               anchor = 11;
               phase = 9;
               dirty = true;
               this.cursorSprite.finished = false;
            }
            break;
         default:
            anchor = 11;
            this.cursorSprite.finished = false;
         }

         if (this.forced) {
            anchor = 11;
         }
      }

      MapController.updateUnits(this.cursorSprite, this.enemies2, this.enemies);
   }

   private void startLevel() {
      this.baseScore = charge;
      if (mode == 1) {
         charge = 0;
      } else if (mode == 2 && getCurrentCount() == 2) {
         charge += 15;
      }

      paused = false;
      Game.prepare();
      Game.clearScreen();
      this.cursorSprite.reset();
      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].reset();
         }
      }

      MapController.followUnit(this.cursorSprite, true);
      anchor = 11;
      boolean hasArrow = (flags & 128) != 0;

      if (mode == 2 && !hasArrow && cursorIndex == 0) {
         MapController.clearRoute();
         anchor = 1;
         phase = 0;
         this.cursorSprite.attachTo(this.enemies[0], 2);
         cursor = 0;
      }

      if (hasArrow) {
         activeLevel = 4;
         anchor = 9;
         paintFlags = 8;
         paintFlags |= 2;
         MapController.tileLayer.update(true, true);
         if (getCurrentObject().layerMode != 2) {
            paintFlags |= 4;
         }
      } else {
         if (anchor != 1) {
            paintFlags = 258;
            MapController.tileLayer.update(false, true);
            paintFlags = 4;
            MapController.tileLayer.update(true, true);
            paintFlags = 70;
         } else {
            paintFlags = 0;
         }
      }

      Game.restoreState();
      captureRandomSeed();
      this.lastTick2 = -1;
      paintFlags |= 48;
      MapController.getMap().reset();
   }

   public final boolean loadNext() {
      boolean done = false;
      System.gc();
      Definition level = getCurrentObject();
      switch(this.repeatInterval) {
      case 0:
         Game.setProgress(0);
         break;
      case 1:
         Game.setProgress(5);
         break;
      case 2:
         Game.setProgress(15);
         break;
      case 3:
         MapController.loadMap(flags, getLevelType() == 0 ? getCurrentObject().mapId : -1);
         Game.setProgress(20);
         break;
      case 4:
      case 6:
      case 8:
      case 10:
      case 12:
      case 14:
      case 16:
      case 18:
      default:
         break;
      case 5:
         Game.clearCache();
         applyDefinition(level);
         Game.setProgress(40);
         break;
      case 7:
         this.dashSheet = new SpriteSheet();
         this.dashSheet.image = Game.loadImage("dash.png");
         this.dashSheet.loadData("dash.dat");
         if ((flags & 128) != 0) {
            this.canvas = new SpriteSheet();
            this.canvas.load("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
            this.canvas.shift(this.canvas.cols / 2, this.canvas.rows);
            this.aimLine = new Animator(this.canvas);
            this.aimLine.play("arrow");
         }

         Game.setProgress(50);
         break;
      case 9:
         initMainSlots(level);
         Game.setProgress(60);
         break;
      case 11:
         if (mode == 1 || mode == 2 || mode == 3) {
            if (level != null) {
               loadSlots(level);
            }
         }

         Game.setProgress(70);
         break;
      case 13:
         if (mode == 2 || mode == 3 && getCurrentCount() != 10) {
            spawnProjectiles(6);
         }

         Game.setProgress(80);
         break;
      case 15:
         barHeight = this.dashSheet.getFrameHeight(16);
         barX = Game.viewWidth;
         screenHeight = Game.viewHeight - 40 - barHeight;
         centerX = barX >> 1;
         centerY = screenHeight >> 1;
         baseY = barHeight;
         barBottom = baseY + screenHeight;
         drawX = 0 + centerX;
         messageY = baseY + centerY;
         focusRow = barX - (barX >> 3);
         Game.setProgress(90);
         break;
      case 17:
         MapController.applyEvent(level);
         this.startLevel();
         Game.setProgress(100);
         break;
      case 19:
         done = true;
      }

      System.gc();
      ++this.repeatInterval;
      return done;
   }
}
