import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

final class GameScreen extends GameCanvas
	implements Runnable
{

	private static void loadLevel(int mode, int type, int entryX, int entryY)
	{
		if(!loadingHidden)
		{
			CanvasGraphics.setClip(0, 0, width, height);
			Util.setStyle(2);
			Util.drawText(loadingText, width >> 1, 16, CanvasGraphics);
			((GameCanvas)Util.screen).flushGraphics();
		}
		gameMode = mode;
		levelTime = 0;
		exiting = false;
		levelExit = false;
		releaseResources();
		world = new World();
		// The camera must belong to the new World to be used as its active camera.
		world.addChild(camera);
		world.setActiveCamera(camera);
		// Only the camera's Y axis follows the world's, and Z alignment is off.
		camera.setAlignment(null, Node.ORIGIN, world, Node.Y_AXIS);
		// Header: map width, map height and object count as shorts, then one unsigned byte count
		// each for moving lines, pickups, portals, spawners and triggers.
		byte data[] = Util.getFile(new StringBuffer().append("level.").append(gameMode).append(".bin").toString());
		int i = 0;
		iBlocksMapX = Util.getShortFromArray(data, i);
		i += 2;
		iBlocksMapY = Util.getShortFromArray(data, i);
		blocksMapData = new byte[iBlocksMapX * iBlocksMapY];
		i += 2;
		g3dObjectList = new Group[Util.getShortFromArray(data, i)];
		g3dObjectOrgPzX = new int[g3dObjectList.length];
		g3dObjectOrgPzY = new int[g3dObjectList.length];
		g3dObjectNbBlocks = new int[g3dObjectList.length];
		int objectIdx = 0;
		i += 2;
		g3dMovStartPzX = new int[g3dMovCount = data[i] & 255];
		g3dMovStartPzY = new int[g3dMovCount];
		g3dMovPzX = new int[g3dMovCount];
		g3dMovPzY = new int[g3dMovCount];
		g3dMovObjectsIdx = new int[g3dMovCount];
		g3dMovEndPzX = new int[g3dMovCount];
		g3dMovEndPzY = new int[g3dMovCount];
		g3dMov1DOrient = new int[g3dMovCount];
		i++;
		g3dPickupsPzX = new int[g3dPickupCount = data[i] & 255];
		g3dPickupsPzY = new int[g3dPickupCount];
		i++;
		g3dPortalBlockX = new int[g3dPortalCount = data[i] & 255];
		g3dPortalBlockY = new int[g3dPortalCount];
		g3dPortalTarget = new int[g3dPortalCount];
		i++;
		// Eight slots beyond the file's count stay free for prizes that spawnPrize drops during
		// play.
		g3dSpawnerBlockX = new int[g3dSpawnerCount = (data[i] & 255) + 8];
		g3dSpawnerBlockY = new int[g3dSpawnerCount];
		g3dSpawnerPrize = new int[g3dSpawnerCount];
		g3dSpawnerDate = new int[g3dSpawnerCount];
		g3dSpawnerInstance = new Group[g3dSpawnerCount];
		i++;
		g3dTriggerBlockX = new int[g3dTriggerCount = data[i] & 255];
		g3dTriggerBlockY = new int[g3dTriggerCount];
		g3dTriggerStatus = new int[g3dTriggerCount];
		g3dTriggerDate = new int[g3dTriggerCount];
		g3dTriggerIntent = new int[g3dTriggerCount];
		int portalX = 0;
		int portalY = 0;
		i++;
		int count = Util.getShortFromArray(data, i);
		// Together with the increment at the top of the loop, this skips the two-byte count. After
		// that, each pass's leading increment steps over the previous record's type byte, so every
		// record takes 7 bytes.
		i++;
		// each record: block x, block y, parameter (shorts) and object type (byte)
		while(--count >= 0)
		{
			System.gc();
			i++;
			int blockX = Util.getShortFromArray(data, i);
			i += 2;
			int blockY = Util.getShortFromArray(data, i);
			i += 2;
			int param = -Util.getShortFromArray(data, i);
			i += 2;
			byte objectType = data[i];
			if((objectType & 0x80) == 0)
			{
				boolean fillsMap = true;
				if(objectType == 4 && param != 0)
				{
					// The raw parameter's low byte is the horizontal travel in blocks and its high
					// byte the vertical travel, both signed. Moving objects leave the collision
					// map untouched.
					startMovLine(blockX << 5, blockY << 4, -(byte)-param << 5, -(byte)(-param >> 8) << 4, objectIdx);
					param = 0;
					fillsMap = false;
				}
				if(objectType == 13)
				{
					createBonus(blockX << 5, blockY << 4, (byte)-param << 4, objectIdx);
					param = 0;
					fillsMap = false;
				}
				if(objectType == 8)
					createBonusPickup(blockX << 5, blockY << 4);
				if(objectType == 5)
				{
					int portal = createPortal(blockX, blockY, -param);
					if(-param == type)
					{
						// The window starts 8 blocks left of and above the portal leading back to
						// the level given by type.
						portalX = g3dPortalBlockX[portal] - 8;
						portalY = g3dPortalBlockY[portal] - 8;
					}
					param = 0;
				}
				if(objectType == 12 && param != 0)
				{
					// The low byte minus 1 is the prize kind and the high byte minus 1 its level.
					createSpawner(blockX, blockY, (-param & 255) - 1, (-param >> 8 & 255) - 1);
					param = 0;
				}
				g3dObjectList[objectIdx] = (Group)g3dLandScapeMap[objectType].duplicate();
				g3dObjectOrgPzX[objectIdx] = blockX << 5;
				g3dObjectOrgPzY[objectIdx] = blockY << 4;
				// A block is 32 units wide and 16 high, and 0.0253125 scales units to scene units.
				// Map x runs along -Z and map y along -Y. A parameter not used up above becomes
				// the offset on the first axis.
				g3dObjectList[objectIdx++].setTranslation((float)param * 0.0253125F, (float)((-blockY << 4) - 16) * 0.0253125F, (float)(-blockX << 5) * 0.0253125F);
				if(fillsMap && g3dMapObjectsShp[objectType] != null)
				{
					// Shape entries are triples of block dx, block dy and map value, stored row by
					// row at (blockY + dy) * width + blockX + dx.
					for(int l = g3dMapObjectsShp[objectType].length - 3; l >= 0; l -= 3)
						blocksMapData[(blockY + g3dMapObjectsShp[objectType][l + 1]) * iBlocksMapX + (blockX + g3dMapObjectsShp[objectType][l])] = g3dMapObjectsShp[objectType][l + 2];

				}
			} else
			{
				// A set top bit marks an actor, and the low seven bits give its type.
				createHero(blockX << 5, blockY << 4, objectType & 0x7f);
			}
		}
		if(type >= 0)
		{
			// Entering level 1 from level 0 uses a fixed window at block 17, 32.
			if(type == 0 && gameMode == 1)
			{
				portalX = 17;
				portalY = 32;
			}
			if(entryX != 0 || entryY != 0)
			{
				// An explicit entry point puts the window out of reach, so no marker matches. The
				// hero is then placed at entryX, entryY, which are already in pixel units, not
				// blocks.
				portalX = 0x7fffffff;
				portalY = 0x7fffffff;
			}
			if(g3dPortalCount > 1 || gameMode == 1)
			{
				int heroX = 0;
				int heroY = 0;
				int actor = -1;
				// This releases the run of type-0 actors placed by the records, from slot 0
				// upwards. It keeps the block of the last one inside the 16-block window.
				// createHero then reuses slot 0, so the hero is actor 0 afterwards.
				while(g3dSceneObjectType[++actor] == 0) 
				{
					int actorX = g3dScenePosX[actor] >> 5;
					int actorY = g3dScenePosY[actor] >> 4;
					if(actorX >= portalX && actorX <= portalX + 16 && actorY >= portalY && actorY <= portalY + 16)
					{
						heroX = actorX;
						heroY = actorY;
					}
					releaseActor(actor);
				}
				if(entryX == 0 && entryY == 0)
					createHero(heroX << 5, heroY << 4, 0);
				else
					createHero(entryX, entryY, 0);
			}
			viewVelX = 0;
			viewVelY = 0;
			viewPosOrgX = 0;
			viewPosOrgY = 0;
			viewPosX = -g3dScenePosX[0];
			viewPosY = -g3dScenePosY[0];
			// The offset is 256 or 384 units, chosen by one random bit. It points toward the map's
			// middle: a hero right of half the map width gets a target 256 or 384 units to the
			// left. The target is then clamped to 0.
			viewPosTargetX = viewPosX - ((Util.random() & 1) + 2 << 7) * (g3dScenePosX[0] > iBlocksMapX << 5 >> 1 ? -1 : 1);
			viewPosTargetY = viewPosY + ((Util.random() & 1) + 1 << 6);
			if(viewPosTargetX > 0)
				viewPosTargetX = 0;
			if(gameMode == 1 && type == 0)
				viewPosX += 32;
			traceViewPoint();
			showStart = true;
			if(g3dScenePosX[0] > iBlocksMapX << 5 >> 1)
				stepBackward(0, true, false);
			else
				stepForward(0, true, false);
			// Level 0 clears saved slots 0 to 31 and their shifted item keys.
			if(gameMode == 0)
			{
				backIdx = 0;
				viewPosTargetX = viewPosX -= 256;
				viewPosTargetY = viewPosY += 128;
				showStart = false;
				for(int slot = 32; --slot >= 0;)
					if(Util.getKeyValue(String.valueOf(slot)) != null)
					{
						Util.setKeyValue(String.valueOf(slot), null);
						Util.setKeyValue(String.valueOf(slot << 8), null);
					}

				resetProgress();
			}
			// saved bit masks: a cleared bit marks an actor or item already gone; the loops end on the first exception
			try
			{
				// Actor masks are keyed by the level number and item masks by the level number
				// shifted left by 8, so level 3 uses "3" and "768". The actor loop never ends
				// normally, so the item restore and the steps after it always run.
				byte actorMask[] = Util.getKeyValue(String.valueOf(mode));
				// Actors of type 0 and actors with no energy left are kept whatever their bit
				// says.
				for(int actor = 0;; actor++)
					if((actorMask[actor >> 3] & 1 << (actor & 7)) == 0 && g3dSceneObjectType[actor] != 0 && g3dSceneEnergy[actor] != 0)
						releaseActor(actor);

			}
			catch(Exception e)
			{
				try
				{
					byte itemMask[] = Util.getKeyValue(String.valueOf(mode << 8));
					for(int item = 0;; item++)
						if((itemMask[item >> 3] & 1 << (item & 7)) == 0 && g3dSpawnerDate[item] != 0 && g3dSpawnerInstance[item] == null)
							spawnSpawnerItem(item, true);

				}
				catch(Exception e2)
				{
					refreshWeaponMeshes();
					if(gameMode > 0)
						m3gHandle.changeState(7);
				}
			}
		} else
		{
			// A negative type shows the intro and skips hero and camera setup.
			m3gHandle.showScreen("intro");
		}
		System.gc();
	}

	private static int createHero(int x, int y, int type)
	{
		int actor = 0;
		do
		{
			if(g3dSceneEnergy[actor] == 0)
			{
				g3dScenePosX[actor] = x;
				g3dScenePosY[actor] = y;
				g3dSceneObjectType[actor] = type;
				// Each type's model is loaded once and shared through duplicates.
				if(g3dActorModels[type] == null)
				{
					try
					{
						g3dActorModels[type] = (Group)loadObject(new StringBuffer().append("/model.").append(type).append(".m3g").toString());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				g3dSceneObjects[actor] = (Group)g3dActorModels[type].duplicate();
				g3dSceneEnergy[actor] = actorMaxEnergy[type];
				g3dActorState[actor] = 1;
				g3dActorOrientation[actor] = 1;
				g3dSceneMotionPhase[actor] = 0;
				g3dActorHit[actor] = false;
				g3dSceneObjects[actor].setTranslation(0.0F, (float)(-y) * 0.0253125F, (float)(-x) * 0.0253125F);
				g3dActorInWorld[actor] = 0;
				// Only the hero joins the world here. g3dActorInWorld lets releaseActor remove
				// only what was added.
				if(actor == 0)
				{
					world.addChild(g3dSceneObjects[actor]);
					g3dActorInWorld[actor] = 1;
				}
				// one past the last living actor
				g3dSceneNbSprites = 32;
				while(g3dSceneEnergy[--g3dSceneNbSprites] == 0) ;
				g3dSceneNbSprites++;
				return actor;
			}
		} while(++actor < 32);
		// Returns -1 when all 32 slots hold living actors.
		return -1;
	}

	private static void releaseActor(int actor)
	{
		g3dSceneEnergy[actor] = 0;
		if(g3dActorInWorld[actor] != 0)
			world.removeChild(g3dSceneObjects[actor]);
		g3dSceneObjects[actor] = null;
	}

	private static void spawnPrize(int x, int y)
	{
		// Mode 30 gets no prizes and does not advance the counter.
		if(gameMode == 30)
			return;
		prizeCounter++;
		int blockX = x >> 5;
		int blockY = y >> 4;
		int item = g3dSpawnerCount;
		// One prize per block: a drop on an occupied block is ignored, as is a drop when no slot
		// is free.
		while(--item >= 0)
			if(g3dSpawnerDate[item] != 0 && g3dSpawnerBlockX[item] == blockX && g3dSpawnerBlockY[item] == blockY)
				return;
		int slot = g3dSpawnerCount;
		while(--slot >= 0)
			if(g3dSpawnerDate[slot] == 0)
			{
				g3dSpawnerBlockX[slot] = blockX;
				g3dSpawnerBlockY[slot] = blockY;
				g3dSpawnerDate[slot] = 512;
				int kind = (Util.random() & 0xffff) % 9;
				// For example, a prize counter of 20 gives level 1, 76 gives level 4, and 96 wraps
				// back to 0.
				int level = ((prizeCounter >> 2) + 1) / 5 % 5;
				int table = (kind - 4) * 5 + level;
				// Only kinds 4 to 8 read the tables, each with 5 levels, so both tables need 25
				// entries.
				int amount = kind >= 4 ? (Util.random() & 0xffff) % prizeAmountRange[table] + prizeAmountBase[table] : 0;
				// kind in the low byte, level in the second byte, amount in the upper half
				g3dSpawnerPrize[slot] = kind | amount << 16 | level << 8;
				g3dSpawnerInstance[slot] = (Group)g3dSpawnerItem.duplicate();
				g3dSpawnerInstance[slot].setTranslation(0.0F, (float)(-y) * 0.0253125F, (float)(-x) * 0.0253125F);
				world.addChild(g3dSpawnerInstance[slot]);
				return;
			}
	}

	private static void createSpawner(int blockX, int blockY, int kind, int level)
	{
		int slot = g3dSpawnerCount;
		while(--slot >= 0)
			if(g3dSpawnerDate[slot] == 0)
			{
				g3dSpawnerBlockX[slot] = blockX;
				g3dSpawnerBlockY[slot] = blockY + 1;
				g3dSpawnerDate[slot] = 512;
				int table = (kind - 4) * 5 + level;
				int amount = kind >= 4 ? (Util.random() & 0xffff) % prizeAmountRange[table] + prizeAmountBase[table] : 0;
				g3dSpawnerPrize[slot] = kind | amount << 16 | level << 8;
				g3dSpawnerInstance[slot] = null;
				return;
			}
	}

	private static void spawnSpawnerItem(int item, boolean remove)
	{
		g3dSpawnerDate[item] = 0;
		if(g3dSpawnerInstance[item] == null)
		{
			if(!remove)
				g3dSpawnerDate[item] = 512;
		} else
		{
			world.removeChild(g3dSpawnerInstance[item]);
		}
	}

	private static int createPortal(int blockX, int blockY, int target)
	{
		int portal = g3dPortalCount;
		while(--portal >= 0)
			if(g3dPortalBlockX[portal] == 0)
			{
				g3dPortalBlockX[portal] = blockX;
				g3dPortalBlockY[portal] = blockY + 1;
				g3dPortalTarget[portal] = target;
				return portal;
			}
		return -1;
	}

	private static void checkPortals()
	{
		int heroX = g3dScenePosX[0] >> 5;
		int heroY = g3dScenePosY[0] >> 4;
		int portal = g3dPortalCount;
		while(--portal >= 0)
		{
			int portalY;
			// The hero must stand in the portal's column, from its stored row up to 4 blocks above
			// it. createPortal stores one row below the marker.
			if(heroX == g3dPortalBlockX[portal] && heroY <= (portalY = g3dPortalBlockY[portal]) && heroY >= portalY - 4)
			{
				// The current level is saved before leaving. Passing it as type lets loadLevel
				// find the portal leading back, and the second save records the newly loaded
				// level.
				saveLevelState(gameMode);
				int target = g3dPortalTarget[portal];
				int fromLevel = gameMode;
				loadLevel(target, fromLevel, 0, 0);
				saveLevelState(gameMode);
				return;
			}
		}
	}

	private static void updateBonusTimers()
	{
		if(g3dMiscTimerFireSpeed > 0)
			actorRate[0] = --g3dMiscTimerFireSpeed == 0 ? actorBaseRate[0] : actorBaseRate[0] * 3 >> 1;
		if(g3dMiscTimerShield > 0)
			g3dMiscTimerShield--;
		if(g3dMiscTimerEnergy > 0)
		{
			// On the first tick after use, current and maximum energy both rise by the base
			// maximum, so 250 with a base of 300 becomes 550. At expiry the maximum returns to the
			// base and energy is clamped to it.
			if(g3dMiscTimerEnergy == 1024)
			{
				g3dSceneEnergy[0] = actorMaxEnergy[0] = g3dSceneEnergy[0] + actorBaseMaxEnergy[0];
				hudChanged = true;
			}
			if(--g3dMiscTimerEnergy == 0)
			{
				int maxEnergy;
				actorMaxEnergy[0] = maxEnergy = actorBaseMaxEnergy[0];
				if(g3dSceneEnergy[0] > maxEnergy)
					g3dSceneEnergy[0] = maxEnergy;
				hudChanged = true;
			}
		}
		if(!inventoryEnabled)
			return;
		// keys '1'..'9' use the bonus stored in their slot
		int key = 58;
		while(--key >= 49)
			if(keyPressed == key)
			{
				switch(g3dInputKey[key - 49] - 1)
				{
					case 0:
						g3dSceneEnergy[0] = actorMaxEnergy[0];
						hudChanged = true;
						m3gHandle.changeState(2);
					break;

					case 1:
						g3dMiscTimerEnergy = 1024;
						hudChanged = true;
						m3gHandle.changeState(2);
					break;

					case 2:
						g3dMiscTimerFireSpeed = 1024;
						hudChanged = true;
						m3gHandle.changeState(2);
					break;

					case 3:
						g3dMiscTimerShield = 1024;
						hudChanged = true;
						m3gHandle.changeState(2);
					break;

					default:
					break;
				}
				g3dInputKey[key - 49] = 0;
			}
	}

	private static void startMovLine(int x, int y, int dx, int dy, int objectIdx)
	{
		int line = g3dMovStartPzX.length;
		while(--line >= 0)
			if(g3dMovStartPzX[line] == 0)
			{
				// The stored position is 64 left of and 8 below the placement, and updateMovLines
				// adds these back when translating. The first direction is right if dx is set, up
				// if dy is set.
				x -= 64;
				g3dMovStartPzX[line] = x;
				g3dMovPzX[line] = x;
				y += 8;
				g3dMovStartPzY[line] = y;
				g3dMovPzY[line] = y;
				g3dMovEndPzX[line] = x - dx;
				g3dMovEndPzY[line] = y + dy;
				g3dMovObjectsIdx[line] = objectIdx;
				g3dMov1DOrient[line] = (dx != 0 ? 8 : 0) | (dy != 0 ? 1 : 0);
				return;
			}
	}

	private static void updateMovLines()
	{
		int line = g3dMovCount;
		while(--line >= 0)
		{
			int x = g3dMovPzX[line];
			int y = g3dMovPzY[line];
			int flags;
			// bits 0..3: moving up, down, left, right; the upper half holds this step's horizontal shift
			if(((flags = g3dMov1DOrient[line] & 0xffff) & 1) != 0)
			{
				if(y > g3dMovEndPzY[line])
				{
					g3dMovPzY[line] -= 2;
					// The translation already includes this step's 2-unit move.
					g3dObjectList[g3dMovObjectsIdx[line]].setTranslation(0.0F, (float)(2 - y - 16 + 8) * 0.0253125F, (float)(-x - 64) * 0.0253125F);
				} else
				{
					flags = flags & ~1 | 2;
				}
			}
			if((flags & 2) != 0)
			{
				if(y < g3dMovStartPzY[line])
				{
					g3dMovPzY[line] += 2;
					g3dObjectList[g3dMovObjectsIdx[line]].setTranslation(0.0F, (float)(-2 - y - 16 + 8) * 0.0253125F, (float)(-x - 64) * 0.0253125F);
				} else
				{
					flags = flags & ~2 | 1;
				}
			}
			if((flags & 4) != 0)
			{
				if(x > g3dMovStartPzX[line])
				{
					g3dMovPzX[line] -= 2;
					g3dObjectList[g3dMovObjectsIdx[line]].setTranslation(0.0F, (float)(-y - 16 + 8) * 0.0253125F, (float)(2 - x - 64) * 0.0253125F);
					// The upper half becomes -2 here and +2 for a rightward step. The mask at the
					// top clears it each tick, so carryOnMovLines reads -2, 0 or 2.
					flags |= 0xfffe0000;
				} else
				{
					flags = flags & ~4 | 8;
				}
			}
			if((flags & 8) != 0)
			{
				if(x < g3dMovEndPzX[line])
				{
					g3dMovPzX[line] += 2;
					g3dObjectList[g3dMovObjectsIdx[line]].setTranslation(0.0F, (float)(-y - 16 + 8) * 0.0253125F, (float)(-2 - x - 64) * 0.0253125F);
					flags |= 0x20000;
				} else
				{
					flags = flags & ~8 | 4;
				}
			}
			g3dMov1DOrient[line] = flags;
		}
	}

	private static void carryOnMovLines(int actor)
	{
		int heroX = g3dScenePosX[0];
		int heroY = g3dScenePosY[0] - 16;
		int line = g3dMovCount;
		while(--line >= 0)
		{
			int lineX;
			int lineY;
			// The hero rides a line inside its 128-wide span with feet up to 16 above its top. The
			// hero's y becomes the line's y plus 8 and follows its horizontal step. State bit
			// 0x200 marks riding.
			if((lineX = g3dMovPzX[line]) < heroX && lineX + 128 > heroX && (lineY = g3dMovPzY[line]) > heroY && lineY - 16 < heroY)
			{
				int dy = lineY - 8 - heroY;
				int dx = g3dMov1DOrient[line] >> 16;
				g3dScenePosY[0] += dy;
				g3dScenePosX[0] += dx;
				g3dSceneObjects[0].setTranslation(0.0F, (float)(-heroY - dy - 16) * 0.0253125F, (float)(-heroX - dx) * 0.0253125F);
				g3dActorState[0] = g3dActorState[0] & ~0x50 | 0x200;
				return;
			}
		}
		g3dActorState[0] &= ~0x200;
	}

	private static void refreshWeaponMeshes()
	{
		int mesh = g3dWeaponMeshIds.length;
		while(--mesh >= 0)
			((Mesh)g3dSceneObjects[0].find(g3dWeaponMeshIds[mesh])).setRenderingEnable(false);
		if(weaponType != 0)
			((Mesh)g3dSceneObjects[0].find(g3dWeaponMeshIds[(weaponType - 1) * 5 + weaponLevel])).setRenderingEnable(true);
		if(helmetType != 0)
			((Mesh)g3dSceneObjects[0].find(g3dWeaponMeshIds[10 + (helmetType - 1)])).setRenderingEnable(true);
		if(armorType != 0)
			((Mesh)g3dSceneObjects[0].find(g3dWeaponMeshIds[15 + (armorType - 1)])).setRenderingEnable(true);
		actorMaxEnergy[0] = actorBaseMaxEnergy[0] + armorEnergy + helmetEnergy;
	}

	private static void createBonusPickup(int x, int y)
	{
		int pickup = g3dPickupCount;
		while(--pickup >= 0)
			if(g3dPickupsPzX[pickup] == 0)
			{
				g3dPickupsPzX[pickup] = x - 4;
				g3dPickupsPzY[pickup] = y - 16;
				return;
			}
	}

	private static int findPickupColumn(int x, int y)
	{
		int pickup = g3dPickupCount;
		while(--pickup >= 0)
		{
			int pickupX;
			int pickupY;
			// A pickup covers 8 units across and 128 below its stored point. The column returned
			// equals the x given to createBonusPickup.
			if(x >= (pickupX = g3dPickupsPzX[pickup]) && x <= pickupX + 8 && y >= (pickupY = g3dPickupsPzY[pickup]) && y <= pickupY + 128)
				return pickupX + 4;
		}
		return -1;
	}

	private static int g3dSceneNbSprites;
	private static int g3dScenePosX[] = new int[32];
	private static int g3dScenePosY[] = new int[32];
	private static int g3dSceneObjectType[] = new int[32];
	private static Group g3dSceneObjects[] = new Group[32];
	private static int g3dActorOrientation[] = new int[32];
	private static int g3dSceneMotionPhase[] = new int[32];
	private static int g3dSceneDamage[] = new int[32];
	private static int g3dSceneEnergy[] = new int[32];
	private static int g3dActorState[] = new int[32];
	private static int g3dActorActionPhase[] = new int[32];
	private static int g3dActorTimer[] = new int[32];
	private static int g3dActorInWorld[] = new int[32];
	private static boolean g3dActorHit[] = new boolean[32];
	private static int actorRate[] = {
		5, 1, 3, 2, 2, 2, 3, 4
	};
	private static int actorMaxEnergy[] = {
		300, 150, 1, 300, 1000, 10000, 20, 1
	};
	private static int actorBaseMaxEnergy[] = new int[actorMaxEnergy.length];
	private static int actorBaseRate[] = new int[actorRate.length];
	private static World world = new World();
	private static Camera camera = new Camera();
	private static Group g3dActorModels[] = new Group[8];
	private static Group g3dLandScapeMap[] = new Group[14];
	private static int g3dActorAnims[][][] = new int[8][15][];
	private static int g3dActorAnimLengths[][] = new int[8][];
	private static Graphics CanvasGraphics;
	static int width;
	static int height;
	private static int keyPressed;
	private static boolean levelExit;
	private static boolean hudChanged;
	private static boolean showStart;
	private static int viewPosTargetX;
	private static int viewPosTargetY;
	private static int viewPosX;
	private static int viewPosY;
	private static int viewPosOrgX;
	private static int viewPosOrgY;
	private static int viewVelX;
	private static int viewVelY;
	private static int iBlocksMapX;
	private static int iBlocksMapY;
	private static byte g3dMapObjectsShp[][];
	private static byte blocksMapData[];
	private static int g3dSpawnerCount;
	private static int g3dSpawnerBlockX[];
	private static int g3dSpawnerBlockY[];
	private static int g3dSpawnerPrize[];
	private static int g3dSpawnerDate[];
	private static Group g3dSpawnerInstance[];
	private static Group g3dSpawnerItem;
	private static int weaponType;
	private static int weaponLevel;
	private static int helmetType;
	private static int helmetEnergy;
	private static int armorType;
	private static int armorEnergy;
	private static int prizeCounter;
	private static int prizeAmountBase[];
	private static int prizeAmountRange[];
	private static byte g3dInputKey[];
	private static Group g3dObjectList[];
	private static int g3dObjectOrgPzX[];
	private static int g3dObjectOrgPzY[];
	private static int g3dObjectNbBlocks[];
	private static int gameMode;
	private static int g3dPortalBlockX[];
	private static int g3dPortalBlockY[];
	private static int g3dPortalTarget[];
	private static int g3dPortalCount;
	private static int g3dMiscTimerFireSpeed;
	private static int g3dMiscTimerShield;
	private static int g3dMiscTimerEnergy;
	private static boolean inventoryEnabled;
	private static int g3dMovPzX[];
	private static int g3dMovPzY[];
	private static int g3dMovStartPzX[];
	private static int g3dMovStartPzY[];
	private static int g3dMovEndPzX[];
	private static int g3dMovEndPzY[];
	private static int g3dMovObjectsIdx[];
	private static int g3dMov1DOrient[];
	private static int g3dMovCount;
	private static byte g3dWeaponMeshIds[];
	private static int g3dPickupsPzX[];
	private static int g3dPickupsPzY[];
	private static int g3dPickupCount;
	private static boolean loadingHidden;
	private static byte loadingText[];
	private static int g3dTriggerCount;
	private static int g3dTriggerBlockX[];
	private static int g3dTriggerBlockY[];
	private static int g3dTriggerStatus[];
	private static int g3dTriggerDate[];
	private static int g3dTriggerIntent[];
	private static int levelTime;
	private static boolean exiting;
	private static int backIdx;

}
