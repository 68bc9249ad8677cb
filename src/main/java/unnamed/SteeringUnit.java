/*
 * Drives a moving game unit along numbered routes or in target-relative behaviour modes, and draws
 * a hit bar above it. setTarget stores a mode in m_mode and a route id in m_hScene, and starts the
 * route through startRoute when a route id is given. Each frame updateUnit may first retune speed
 * for controlled pursuers, then run the mode behaviour when the route id is -1. It then follows
 * the route whenever m_hScene is not -1, using steerToward to turn toward the goal point (m_gpX,
 * m_gpY) and setRouteStep to pick the next point. Static timing fields such as m_fast are shared
 * by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SteeringUnit extends Scene 
{
	/**
	 * Distance caps for the pursuit speed formula, indexed by (inputFlags & 15) - 1, so that field
	 * must hold 1 to 4.
	 */
	public static final int[] range = 
	{
		0x00080000,
		0x000A0000,
		0x000A0000,
		0x000A0000,
	};
 
	/**
	 * Percent gains applied when the pursuer is predicted to trail the target in X; same level
	 * index as range.
	 */
	public static final int[] m_arrayAccelUp = 
	{
			80, 75, 85, 85
	};
	
	/**
	 * Percent gains applied, as a negative percentage, when the pursuer is predicted to be ahead
	 * of the target in X.
	 */
	public static final int[] m_arrayAccelDown = 
	{
			55, 65, 60, 60
	};
	
	
	/**
	 * Cycles 1..4 in interDelay and picks which route-point flag bit (1, 2, 4 or 8) makes a
	 * sprite-3 unit stop and fire.
	 */
	public static int m_fast = 1;
	private int m_mode;
	
	public int m_routePointIdx;
	public int m_gpLoopsCount;
	
	public boolean bBusy;
	public int m_idleTimer;
	
	public static int m_graviTurn;
	public static int m_keyTime;
	public static int m_gpAI;
	public static int m_gpSet;
	public static int m_gpKill;
	
	public int m_nextTime;
	public int m_fireTimer;
	
	public int m_nHits;
	public int m_nHitsMax;
	public static int m_index;
	public boolean bHBVisible;
	public int m_gpFire;
	
	public int m_routeType = 0;
	public int m_routeNextIdx;
	
	public int m_hScene;
	public int m_gpX;
	public int m_gpY;
	public int m_gpSX;
	public boolean m_nLineLocked;
	public boolean m_gpYY;

        
        /**
         * Takes the angle of the vector from target to source and the angle of the negated
         * direction (nDX, nDY), and returns RandomUtil.angleDiff of the two; steerToward reads its
         * sign as the turn direction.
         */
        public static int calc(int nSX, int nSY, int nTX, int nTY, int nDX, int nDY)
	{
		int[] pdv = { nSX - nTX, nSY - nTY };
                RandomUtil.normalize(pdv);
		int nAngDest = RandomUtil.angle(pdv[0], pdv[1]);
		int nAngCurr = RandomUtil.angle(-nDX, -nDY);
		return RandomUtil.angleDiff(nAngDest, nAngCurr);
	}
	
	public final void setRouteType(int nRouteType)
	{
		m_routeType = nRouteType;
	}
	
	public final void onReset()
	{
		super.onReset();
	}

	public static void interDelay()
	{
		// Advances m_fast at most once per 6000 game-time units, wrapping 4 back to 1.
		if (GameCanvas.getGameTime() > m_keyTime)
		{
			m_keyTime = GameCanvas.getGameTime() + 6000;
			m_fast++;
			if (m_fast > 4) m_fast = 1;
		}
	}
	
	public SteeringUnit(int anSpriteIdx, boolean abUseAnchor, boolean abUseCollision, boolean abUseIndex, boolean abUseGravi, boolean abUseAiFlags)
	{
		super(anSpriteIdx, abUseAnchor, abUseCollision, abUseIndex, abUseGravi, abUseAiFlags);
		// A sprite-3 unit with input bit 0x80 set starts in looping route mode (route type 1).
		if (anSpriteIdx == 3 && (inputFlags & 0x80) != 0) m_routeType = 1;
		m_gpSX = 1;
	}
	
	public SteeringUnit(int anSpriteIdx)
	{
		this(anSpriteIdx, true, true, true, true, true);
		m_nextTime = -1;
		m_fireTimer = -1;
		m_state = 1;
		m_mode = -1;
		m_hScene = -1;
		// Sprite-3 units run without gravity, AI, AI flags or indexing.
		if (anSpriteIdx == 3)
		{
			bUseGravi = false;
			bUseAi = false;
			bUseAf = false;
			bUseAiFlags = false;
			bUseIndex = false;
		}
	}
	
	public final void onHit(Scene aSpriteBase)
	{
		// Only hits from sprite index 1 count, and only while the hit bar is shown and the unit is
		// alive; every counted hit also calls setDelay(1000).
		if ((aSpriteBase.m_nSpriteIdx == 1) && bHBVisible && !m_bDead)
		{
			m_nHits++;
			if (m_nHits >= m_nHitsMax)
			{
				m_bRemove = true;
				m_gpFire = 1;
				setTarget(-1, -1, 0, false);
				Scene.removeSprite(this);
			}
			setDelay(1000);
		}
	}
	
	public final void render(Graphics aGraphics)
	{
		super.render(aGraphics);
                int nSX1 = Scene.toScreenX(getX());
                int nSY1 = Scene.toScreenY(getY());

		if (bHBVisible && !m_bRemove)
		{
                        int nHBW = GameCanvas.slotScreens[m_screenSlot].width / 2;
			// m_nHitsMax is a divisor here, so it must be positive while the bar is visible.
			// Example: width 40, max 4, hits 3 gives fill 40 * 1 / 4 = 10, which is 25 percent, so
			// the bar is red; above 33 percent it is green.
			int nHBFill = nHBW * (m_nHitsMax - m_nHits) / m_nHitsMax;
                        int nHBY = nSY1 - (GameCanvas.slotScreens[m_screenSlot].height / 2);
			aGraphics.setColor(0);
			int nHBX = nSX1 - nHBW / 2;
			aGraphics.fillRect(nHBX, nHBY, nHBW, 2);
			aGraphics.setColor((100 * nHBFill / nHBW) <= 33 ? 0xFF0000 : 65280);
			aGraphics.fillRect(nHBX, nHBY, nHBFill, 2);
		}
	}
	
	public final boolean hasTarget()
	{
		if (m_hScene != -1 || m_mode != -1) return true;
		return false;
	}
	
	/**
	 * anTgt becomes the mode and anMode the route id; with a route id of -1 no route starts and
	 * the result is true.
	 */
	public final boolean setTarget(int anTgt, int anMode, int _nextIndex, boolean abLineLock)
	{
		boolean bSuccess = true;
		if (anMode != -1 && anMode != -1) bSuccess = startRoute(anMode, _nextIndex);
		m_mode = anTgt;
		m_hScene = anMode;
		m_nLineLocked = abLineLock;
		return bSuccess;
	}

	public final void setRouteStep(int anRPID, int anPoint)
	{
		int nRouteNum = routeTable.indexOf(anRPID);
		// Unknown routes and out-of-range points are ignored silently, leaving the goal as it was.
		// updateUnit relies on this when an index runs past either end.
		if (nRouteNum != -1 && anPoint >= 0 && anPoint < routeTable.pointCount(nRouteNum))
		{
			m_routeNextIdx = anPoint;
			m_gpX = Scene.routeX(nRouteNum, m_routeNextIdx);
			m_gpY = Scene.routeY(nRouteNum, m_routeNextIdx);
		}
	}

	public final boolean startRoute(int anRPID, int anStart)
	{
		int nRouteNum = routeTable.indexOf(anRPID);
		if (nRouteNum != -1)
		{
			// The start is clamped into the route. The next point is one ahead, or one behind at
			// the last point. Example: with 5 points, start 4 gives next 3; with a single point,
			// next is -1.
			if (anStart < 0) anStart = 0;
			int nLastPoint = routeTable.pointCount(nRouteNum) - 1;
			if (anStart > nLastPoint) anStart = nLastPoint;
			m_gpFire = 0;
			m_bRouteActive = true;
			m_routePointIdx = anStart;
			m_routeNextIdx = m_routePointIdx + 1;
			if (m_routeNextIdx > nLastPoint) m_routeNextIdx = m_routePointIdx - 1;
			m_gpSX = 1;
			int nStartX = Scene.routeX(nRouteNum, m_routePointIdx);
			int nStartY = Scene.routeY(nRouteNum, m_routePointIdx);
			// When the next index is below 0, the previous goal coordinates are kept.
			if (m_routeNextIdx >= 0)
			{
				m_gpX = Scene.routeX(nRouteNum, m_routeNextIdx);
				m_gpY = Scene.routeY(nRouteNum, m_routeNextIdx);
			}
			moveBy(nStartX, nStartY, m_gpX - nStartX, m_gpY - nStartY);
			return true;
		}
		return false;
	}
	
	public final boolean steerToward(int deltaTime, int aStopZone)
	{
                // Angle differences of 7 or less count as aligned, so the unit does not jitter
                // around its heading.
                int steerDist = calc(getX(), getY(), m_gpX, m_gpY, aim[0], aim[1]);
		int nAbsSteer = Math.abs(steerDist);
		if (nAbsSteer > 7)
		{
			if (steerDist >= 0) turnCw(deltaTime);
			else turnCcw(deltaTime);
		}
		setFacing(deltaTime, true);
		// Arrival uses Manhattan distance and is reported only for a positive stop zone; callers
		// pass -1 to chase without ever arriving.
		if (aStopZone > 0)
		{
			int nDX = m_gpX - getX();
			int nDY = m_gpY - getY();
			int nDist = RandomUtil.abs(nDX) + RandomUtil.abs(nDY);
			if (nDist < aStopZone) return true;
		}
		return false;
	}
	
	public final void updateUnit(int deltaTime)
	{
		Scene spriteBase = GameCanvas.hero.target;
		boolean bControlled = (inputFlags & 128) != 0;
		// Controlled pursuers speed up or slow down depending on their distance to the target
		if (bControlled && (m_nSpriteIdx == 2 || m_nSpriteIdx == 5))
		{
			int[] aDiff = vectorTo(spriteBase);
			int nDiff = RandomUtil.abs(aDiff[0]) + RandomUtil.abs(aDiff[1]);
			// Both positions are projected a random fixed-point time ahead, and only the X gap
			// decides speed-up or slow-down.
			int nDT = Scene.toFixed(Scene.randomUpTo(100));
			int nPXNext = posX + velX * nDT;
			int nTXNext = spriteBase.posX + spriteBase.velX * nDT;
			int nDiffNext = nPXNext - nTXNext;
			int nLevel = (inputFlags & 15) - 1;
			int nMaxDist = RandomUtil.abs(range[nLevel]);
			int nModeMul;
			if (nDiffNext > 0) nModeMul = 1;
			else nModeMul = 0;
			// The long product keeps nDiff * 100 from overflowing int; the percentage is capped at
			// 100.
			int nDistPerc = (int) ((long) nDiff * 100 / nMaxDist);
			if (nDistPerc > 100) nDistPerc = 100;
			int[] aAccel;
			if (nModeMul == 0)
			{
				aAccel = m_arrayAccelUp;
			}
			else
			{
				aAccel = m_arrayAccelDown;
				nDistPerc = -nDistPerc;
			}
			// Example with baseSpeed 100 and level index 0: a trailing gap of 50 percent gives 50
			// * 80 / 100 = 40, so speed is 140. Ahead by 50 percent gives -50 * 55 / 100 = -27, so
			// speed is 73.
			speed = nDistPerc * aAccel[nLevel] / 100 * baseSpeed / 100 + baseSpeed;
		}
		super.updateUnit(deltaTime);
		if (m_gpFire == 1) holdPosition(deltaTime);
		if (m_gpFire == 1) fire(deltaTime);
		// Arrival radius for route points; line locking widens it.
		int _moveSpeed = maxStep;
		if (m_nLineLocked)
		{
			// While the tile at the next route index is open and the hero's target is not blocking
			// within 0x00040000, the unit switches to route id -2, reserves the tile map and uses
			// a larger arrival radius. When that fails it falls back to -1.
			boolean bRouteBusy = !Scene.tileMap.isOpen(m_routeNextIdx) || isBlockedBy(spriteBase, 0x00040000);
			if (!bRouteBusy)
			{
				if (m_hScene != -2)
				{
					m_hScene = -2;
					int nSlotRemote = Scene.tileMap.findTarget((Scene) this);
					if (nSlotRemote != -1) setRouteStep(m_hScene, nSlotRemote);
				}
				_moveSpeed = 393216;
				Scene.tileMap.reserve(this);
			}
			else if (m_hScene == -2) m_hScene = -1;
		}
		boolean bHasRPTarget = m_mode == -11 || m_mode == -12 || m_mode == -13 || m_mode == -14;
		boolean bLostTarget = m_hScene == -1 && bHasRPTarget;
		if (bLostTarget)
		{
			if (m_nSpriteIdx == 4 && (Scene.animState == 13 || Scene.animState == 14 || bFlying)) fire(deltaTime);
			else
			{
                                Scene interactor = GameCanvas.hero.target;
                                int nMX = interactor.getX();
				int nMY = interactor.getY();
				int[] aTargetAim = interactor.aim;
				// An interactor with fewer than 500 ammo gets a plain chase in the else branch
				// below; the mode-specific moves run only otherwise.
				boolean bHero = interactor.ammo < 500;
				boolean bActive = true;
				boolean bAmmoUser = m_nSpriteIdx == 4;
				if (!bHero)
				{
					if (m_nSpriteIdx == 4 && m_mode == -14)
					{
						m_gpX = nMX;
						m_gpY = nMY;
						steerToward(deltaTime, -1);
						faceTo(interactor, 50);
						if (!isIdle())
						{
							int[] aDiffUse = vectorTo(interactor);
							int nDiffUse = RandomUtil.abs(aDiffUse[0]) + RandomUtil.abs(aDiffUse[1]);
							// Once the sprite-4 unit is not idle and farther than 0x00050000, it
							// drops its target, removes itself and uses one of the hero's ammo.
							if (nDiffUse > RandomUtil.abs(0x00050000))
							{
								setTarget(-1, -1, 0, false);
								Scene.removeSprite(this);
								GameCanvas.hero.ammo--;
								faceTo(null, 100);
							}
						}
					}
					else
					{
						if (m_mode == -11)
						{
							// A rotating move postpones the chase by 1000 game-time units; until
							// then the unit holds position.
							if (m_fireTimer == -1 || GameCanvas.getGameTime() >= m_fireTimer)
							{
								if (!m_rotatingMove) 
								{
									m_gpX = interactor.m_arrayPos[0];
                                                                        m_gpY = interactor.m_arrayPos[1];
									steerToward(deltaTime, -1);
								}
								else m_fireTimer = GameCanvas.getGameTime() + 1000;
							}
							else
							{
								holdPosition(deltaTime);
							}
						}
						if (m_mode == -12)
						{
							Turret localGPTurn;
							// Until the unit is within 0x00018000 of its goal and in range, it
							// aims at a point beside the target (aim rotated a quarter turn);
							// after that it aims ahead along the target's aim. The cast requires
							// that interactor to be a Turret.
							if (steerToward(deltaTime, 0x00018000) && isInRange(interactor))
							{
								m_gpX = nMX + aTargetAim[0] * 0x00010000 / 256;
								m_gpY = nMY + aTargetAim[1] * 0x00010000 / 256;
								localGPTurn = (Turret)interactor;
							}
							else
							{
								m_gpX = nMX + aTargetAim[1] * 0x00010000 / 256;
								m_gpY = nMY - aTargetAim[0] * 0x00010000 / 256;
								localGPTurn = null;
							}
							faceTo(localGPTurn, 100);
						}
						if (m_mode == -13)
						{
							int nmY3 = nMY + aTargetAim[1] * 0x00010000 * 3 / 256;
							int nmY2 = nMY + aTargetAim[1] * 0x00010000 * 2 / 256;
							boolean bOutOfRange = !isInRange(interactor);
							boolean bInLineAt2 = !bOutOfRange && lineClear(nMX, nmY2, interactor.aim);
							// m_gpYY latches the approach: once the line at two aim steps is clear
							// it stays set until the target leaves range. Otherwise the unit keeps
							// 0x00020000 to whichever side of the target it is already on.
							if (bInLineAt2 || (!bOutOfRange && m_gpYY))
							{
								m_gpYY = true;
								faceTo(interactor, 100);
								m_gpX = (nMX + getX()) / 2;
							}
							else
							{
								m_gpYY = false;
								faceTo(null, 100);
								m_gpX = nMX + (getX() - nMX >= 0 ? 1 : -1) * 0x00020000;
							}
							m_gpY = nmY3;
							steerToward(deltaTime, -1);
						}
						if (bAmmoUser)
						{
							// When not blocked within m_gpKill, the unit at most once per m_gpAI
							// interval gets a m_graviTurn speed boost if it faces the target
							// within 32 angle units but is out of range.
							bActive = isBlockedBy(GameCanvas.hero.target, m_gpKill);
							if (!bActive)
							{
								boolean bDelayed = GameCanvas.getGameTime() - m_nextTime > m_gpAI;
								if (bDelayed)
								{
									m_nextTime = GameCanvas.getGameTime() + m_gpSet;
									boolean bAimedAtHero = Math.abs(calc(getX(), getY(), interactor.getX(), interactor.getY(), aim[0], aim[1])) < 32;
									if (bAimedAtHero && !isInRange(interactor)) speed = baseSpeed + m_graviTurn;
								}
							}
						}
					}
				}
				else
				{
					m_gpX = nMX;
					m_gpY = nMY;
					steerToward(deltaTime, -1);
					faceTo(null, 100);
				}
				if (bAmmoUser && m_nextTime != -1)
				{
					// Speed returns to baseSpeed once the unit is blocked or its m_nextTime has
					// passed.
					if (bActive || GameCanvas.getGameTime() > m_nextTime) speed = baseSpeed;
				}
				if (m_nSpriteIdx == 4) setHolding(true);
			}
		}
		if (m_hScene != -1)
		{
			boolean bGPEnabled = true;
			// For sprite 3, if the current point's flags include the bit chosen by m_fast, the
			// unit fires and does not advance along the route this frame.
			if (m_nSpriteIdx == 3)
			{
				int nGP = m_routePointIdx;
				int nRes = Scene.tileMap.indexOfRoute(m_hScene);
				int nMask = 0;
				if (nRes != -1)
				{
					int nM = Scene.tileMap.flagsAt(nRes, nGP);
					if (nM != 0)
					{
						if ((nM & 1) != 0 && m_fast == 1) nMask = 1;
						else if ((nM & 2) != 0 && m_fast == 2) nMask = 1;
						else if ((nM & 4) != 0 && m_fast == 3) nMask = 1;
						else if ((nM & 8) != 0 && m_fast == 4) nMask = 1;
						else nMask = 0;
					}
					else nMask = 0;
				}
				else nMask = 0;
				boolean bKeyFrame = nMask != 0;
				if (bKeyFrame)
				{
					bGPEnabled = false;
					fire(deltaTime);
				}
			}
			if (bGPEnabled)
			{
				int nRouteID = m_hScene;
				int nRefreshMode = routeTable.indexOf(nRouteID);
				if (nRefreshMode != -1 && steerToward(deltaTime, _moveSpeed))
				{
					m_routePointIdx = m_routeNextIdx;
					int nItemIndex1 = m_routePointIdx + m_gpSX;
					// Past the end, type 0 stops and fires, type 1 wraps to 0 and counts loops,
					// type 3 drops the route, and other types reverse. Example with 5 points: at
					// index 4 the next index is 5, so reversing gives step -1 and next 3. Stop,
					// loop limit and type 3 leave an out-of-range index, which setRouteStep
					// ignores.
					if (nItemIndex1 >= 0)
					{
						if (nItemIndex1 >= routeTable.pointCount(nRefreshMode))
						{
							switch(m_routeType)
							{
								case 0:
								{
									m_gpFire = 1;
									break;
								}
							
								case 1:
								{
									if (maxLoops != -1)
									{
										m_gpLoopsCount++;
										if (m_gpLoopsCount == maxLoops)
										{
											m_gpFire = 1;
											break;
										}
									}
									nItemIndex1 = 0;
									break;
								}
							
								default:
								{
									m_gpSX = -1;
									nItemIndex1 = routeTable.pointCount(nRefreshMode) - 2;
									break;
								}
							
								case 3:
								{
									m_hScene = -1;
									break;
								}
							}
						}
					}
					else
					{
						// Before the start, a loop wraps to the last point and undoes one loop
						// count, and a reversing route turns forward to point 1.
						switch(m_routeType)
						{
							case 0:
							{
								m_gpFire = 1;
								break;
							}
						
							case 1:
							{
								nItemIndex1 = routeTable.pointCount(nRefreshMode) - 1;
								if (maxLoops != -1) m_gpLoopsCount--;
								break;
							}
						
							case 3:
							{
								m_hScene = -1;
								break;
							}

							default:
							{
								m_gpSX = 1;
								nItemIndex1 = 1;
								break;
							}
						}
					}
					setRouteStep(nRouteID, nItemIndex1);
				}
			}
			// Route following excludes the mode moves below.
			return;
		}
		switch(m_mode)
		{
			// The goal is moved only after steering, so the unit keeps drifting up (-3) or down
			// (-2) by re-aiming 196608 from its current Y each frame.
			case -3:
			{
				steerToward(deltaTime, -1);
				m_gpY = getY() - 196608;
				break;
			}
		
			case -2:
			{
				steerToward(deltaTime, -1);
				m_gpY = getY() + 196608;
				break;
			}
		}
	}
}
