/*
 * Builds each level and runs its scripted events. showLevel loads the level's textures and minimap
 * image. enterLevel then resets shared state, reads the text maps and scans mainMap into the
 * collision map (mapCollision) and the renderer's horizGrid and vertGrid, and startStage reads the
 * binary object file through readObject, which creates units, doors, triggers and events. An event
 * is an Object array whose first element is an int header {time, type, args...}; scheduleEvent
 * keeps pendingEvents sorted by due time, drainEvents releases the due ones, and dispatchEvent
 * passes each type down a chain of switch methods until one lists it. interact routes a used unit
 * by its type to pickup, door, puzzle and level-exit handlers, and several of these schedule
 * events of their own. All fields here are static and work mostly on static state of GameScreen2
 * and RaycastRenderer, so actors and entities exist only after showLevel assigns them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelLoader {
  /**
   * Scheduled events, kept sorted by the absolute due time in header[0]. scheduleEvent inserts a
   * new event after any with the same time, so ties run in the order they were scheduled.
   * enterLevel empties the queue.
   */
  public static final Vector pendingEvents = new Vector();
  /**
   * Indexed by the values in stepOrder, 0..3.
   */
  public static final String[] stepNames = { RichText.strings[69], RichText.strings[70], RichText.strings[71], RichText.strings[72] };
  public static int failureCount = 0;
  public static int nextId = 0;
  /**
   * SpinSprites created by addDoorFull while the object file is read. enterLevel empties the list
   * before each level.
   */
  public static final Vector doorSprites = new Vector();
  /**
   * Event read from a kind 27 record and run by endTimer. enterLevel and startStage both set it to
   * null before the object file is read, so a level without such a record has none.
   */
  public static Object pendingEvent = null;
  /**
   * Event read from a kind 29 record. As its last step, showLevel dispatches it once if the object
   * file supplied one.
   */
  public static Object deferredEvent = null;
  /**
   * Each tile pattern lists four grid values, one for each slot along a cell edge. Door records
   * choose one by its index in tileSets.
   */
  public static final int[] tileBlank = {8388609, 8388609, 8388609, 8388609};
  public static final int[] tileWallTop = {75497473, 8388609, 8388609, 8388609};
  public static final int[] tileWallSide = {92274689, 8388609, 8388609, 8388609};
  public static final int[] tileRoadA = {8454148, 8388613, 8454148, 8388613};
  public static final int[] tileRoadB = {8388613, 8388613, 8388613, 8388613};
  public static final int[] tileRoadC = {8388622, 8388613, 8388622, 8388613};
  public static final int[] tileRoadD = {8388614, 8388613, 8388614, 8388613};
  public static final int[] tileRoadE = {8388633, 8388613, 8388633, 8388613};
  public static final int[] tileFloor = {8388628, 8388628, 8388628, 8388628};
  /**
   * Door records (kinds 10 and 11) index this table with 0..8. An index outside it throws out of
   * readObject; startStage catches and prints the exception, and no further records of the file
   * are read.
   */
  public static final int[][] tileSets = {tileBlank, tileWallTop, tileWallSide, tileRoadA, tileRoadB, tileRoadC, tileRoadD, tileRoadE, tileFloor};
  /**
   * Patterns for buildWall. Kind 28 records pick A or B with a 0/1 index, the wall code in
   * scanDoors uses B, and setupLevel3 uses A.
   */
  public static final int[] tileOpaqueA = {65551, 65807, 65551, 65807};
  public static final int[] tileOpaqueB = {65545, 65801, 65545, 65801};
  /**
   * Open only while loadPakFile runs, and null otherwise. readInt and every read helper built on
   * it read from this stream.
   */
  public static DataInputStream levelInput = null;
  /**
   * Record names are looked up here by index. Index 0 gives null and index 1 gives the empty
   * string that handleEntityKind compares against for type 37 units; the rest come from the shared
   * string table.
   */
  public static String[] entityTypeNames = {null, "", RichText.strings[89], RichText.strings[90], RichText.strings[91], RichText.strings[92], RichText.strings[93], RichText.strings[94], RichText.strings[95], RichText.strings[96], RichText.strings[97]};
  /**
   * Count of type 2 items from earlier levels, rebuilt by loadLevelData.
   */
  public static int pickupCount = 0;
  /**
   * Number of type 46 items. loadLevelData counts them from earlier levels and each pickup adds
   * one. Both places set maxHealth to 100 + 10 * coinCount, so 3 coins give 130.
   */
  public static int coinCount = 0;
  /**
   * Set by showLevel to RaycastRenderer.pendingEntities. Units from type 12 events go here and
   * into entities. At the end of showLevel every actor is also appended to entities.
   */
  public static Vector actors = null;
  /**
   * Set by showLevel to RaycastRenderer.spriteEntities. Scans, records and spawn events add units
   * here. Type 27 events, startStage and openDoor address units by their position in a list, so
   * the order of additions matters.
   */
  public static Vector entities = null;
  /**
   * Level being played, 0..7. showLevel turns any value above 7 into 0.
   */
  public static int levelIndex = 0;
  public static int weaponOffset = 0;
  public static int weaponOffsetTarget = 0;
  public static int weaponOffsetSpan = 0;
  public static boolean weaponFirstHalf = false;
  /**
   * Holds one texture entry's bytes only while they are passed to their tileObject. The reference
   * is dropped before collectGarbage runs.
   */
  public static byte[] pendingBytes = null;
  /**
   * State a flag entity takes after its children run. handleFlagEntity presets it to 2, and a type
   * 24 event among the children replaces it.
   */
  public static int pendingState = 0;
  /**
   * Result returned by handleFlagEntity. It is preset to true before the children run; a type 25
   * event sets it from its argument, and types 28 and 31..34 clear it.
   */
  public static boolean eventHandled = false;
  /**
   * One-time hints. Each one is shown only while optionsRecord[5] is non-zero and its own bit is
   * clear; the bit is then set and saved. Index 0 uses bit 2, index 1 bit 4, index 2 bit 8 and
   * index 3 bit 16.
   */
  public static final String[] messages = { RichText.strings[101], RichText.strings[102], RichText.strings[103], RichText.strings[104], RichText.strings[105] };

  /**
   * Sets enemiesKilled to 5 and runs the event stored by kind 27. If no timer was running, an
   * outcome check (type 9) is queued 16.5 s later; with a timer running, health drops to 0
   * instead. The timer is off afterwards either way.
   */
  public static void endTimer() {
    GameScreen2.enemiesKilled = 5;
    dispatchEvent(pendingEvent);
    // tryAdvance clears timerEnabled before calling this method, so on that path the outcome check
    // is always queued.
    if(!GameScreen2.timerEnabled) {
      scheduleEvent(makeEvent3(16500, 9, 1));
    } else {
      GameScreen2.playerHealth = 0;
      GameScreen2.healthBarDirty = true;
    }

    GameScreen2.timerEnabled = false;
  }

  // Dispatches the due events that share the time stamp of the first one.
  public static void drainEvents() {
    // Only one time stamp is released per call. With due times 100, 100 and 150 and gameTimeMillis
    // at 200, the first call runs both 100 events and stops at 150, which waits for the next call.
    // Events that a dispatch schedules for a different time also wait.
    int batchTime = 0;
    int started = 0;

    while(pendingEvents.size() > 0) {
      int[] header;
      Object[] event = (Object[]) pendingEvents.elementAt(0);
      if((header = (int[]) event[0])[0] > GameScreen2.gameTimeMillis) {
        break;
      }

      if(started != 0) {
        if(batchTime != header[0]) {
          break;
        }
      } else {
        started = 1;
        batchTime = header[0];
      }

      // The event leaves the queue before it runs, so anything it schedules is inserted without it
      // and it cannot run twice.
      pendingEvents.removeElementAt(0);
      dispatchEvent(event);
    }

  }

  // Turns the event's relative delay into an absolute time and keeps the queue sorted by it.
  public static void scheduleEvent(Object[] event) {
    int[] header = (int[]) event[0];
    // The header's time is replaced in place, from a delay to an absolute time, so scheduling the
    // same array again adds the current time once more. The long game time is cut to an int.
    int dueTime = (int)(GameScreen2.gameTimeMillis + header[0]);
    header[0] = dueTime;

    int index;
    // Walks back from the tail past every event due later. With due times 100, 200, 200 and 300
    // and a new time of 200, the walk stops at index 3, after both existing 200s.
    for(index = pendingEvents.size(); index > 0 && dueTime < ((int[]) ((Object[]) pendingEvents.elementAt(index - 1))[0])[0]; --index) {
      ;
    }

    pendingEvents.insertElementAt(event, index);
  }

  /**
   * Two-element event: the header carries time and type, and event[1] carries the payload, such as
   * the Unit for type 12, the child Vector for type 13 or the message for type 22.
   */
  public static Object[] makeDataEvent(int time, int type, Object data) {
    Object[] event = new Object[2];
    event[0] = new int[]{time, type};
    event[1] = data;
    return event;
  }

  /**
   * The int-only builders differ only in header length: 3, 5 or 10 entries. Handlers read args by
   * fixed index, so types 19 and 21, which read up to args[9], need makeEvent10, and types 4, 6, 7
   * and 27 need at least makeEvent5.
   */
  public static Object[] makeEvent3(int time, int type, int arg0) {
    Object[] event = new Object[1];
    event[0] = new int[]{time, type, arg0};
    return event;
  }

  public static Object[] makeEvent5(int time, int type, int arg0, int arg1, int arg2) {
    Object[] event = new Object[1];
    event[0] = new int[]{time, type, arg0, arg1, arg2};
    return event;
  }

  public static Object[] makeEvent10(int time, int type, int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
    Object[] event = new Object[1];
    event[0] = new int[]{time, type, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7};
    return event;
  }

  /**
   * Handles the first group of types and passes any other type on through dispatchMapEvent,
   * dispatchCameraEvent, dispatchEntityEvent, dispatchSpawnEvent and dispatchFlowEvent. A type
   * that none of them lists does nothing. args[0] is the absolute due time for an event that went
   * through scheduleEvent, and the raw delay for one that is dispatched directly.
   */
  public static void dispatchEvent(Object eventObject) {
    Object[] event = (Object[]) eventObject;
    int[] args = (int[]) event[0];

    switch(args[1]) {
      case 0: {
        // startFlicker and the level 7 script switch this between 0, 4 and 8 at random or fixed
        // intervals.
        RaycastRenderer.shadeOffset = args[2];
        return;
      }

      case 1: {
        // A negative palette number selects the default palette instead of an index.
        int palette = args[2];
        if(palette < 0) {
          RaycastRenderer.selectDefaultPalette();
          return;
        }

        RaycastRenderer.selectPalette(palette);
        return;
      }

      case 2: {
        GameScreen2.setButtonState(args[2], 0, false);
        return;
      }

      case 3: {
        // A negative argument shows the step order, one name per entry of stepOrder. With -1
        // it also adds an object whose event is (0, 3, -2), so that event shows the text again
        // without adding another object.
        if(args[2] < 0) {
          StringBuffer text;
          (text = new StringBuffer()).append(RichText.strings[73]);

          // stepOrder is created only by enterLevel for level 6, so a negative type 3 event needs
          // that level's order to exist.
          for(int step = 0; step < 4; ++step) {
            text.append(stepNames[GameScreen2.stepOrder[step]]);
          }

          GameScreen.openMessage(text.toString());
          if(args[2] == -1) {
            entities.addElement(Unit.createTrigger(14, 12, 64, 32, makeEvent3(0, 3, -2), RichText.strings[74], false));
            GameScreen2.updateNearestTarget();
            return;
          }
          // Other negative values stop after the message; non-negative values go to showIntro.
          break;
        }

        // For example, tryAdvance's (0, 3, 1) on level 6 shows intro 1, and the (1, 3, 2) event
        // from a type 18 unit shows intro 2.
        GameScreen.showIntro(args[2]);
        return;
      }

      case 4: {
        // Setting view and next to the same point, with both end times at the event time, makes
        // the jump instant with no move or turn in progress.
        RaycastRenderer.viewX = RaycastRenderer.targetX = args[2];
        RaycastRenderer.viewY = RaycastRenderer.targetY = args[3];
        RaycastRenderer.setViewAngle(args[4]);
        RaycastRenderer.moveEndTime = args[0];
        RaycastRenderer.turnEndTime = args[0];
        return;
      }

      case 12: {
        // event[1] must be a Unit. It joins both lists, as do the units queued by openDoor and by
        // type 14 events.
        Unit unit = (Unit) event[1];
        actors.addElement(unit);
        entities.addElement(unit);
        unit.nextActionTime = GameScreen2.gameTimeMillis;
        return;
      }

      case 15: {
        // Once the boss state is 2, type 14 events no longer change anything.
        GameScreen2.boss.state = 2;
        return;
      }

      case 24: {
        pendingState = args[2];
        return;
      }

      case 25: {
        eventHandled = args[2] != 0;
        return;
      }

      case 27: {
        Unit unit;
        // args[2] is a position in entities, not an id. Only a type 16 unit changes, and -1 in
        // args[3] or args[4] leaves state or variantIndex as they are. The level 7 script's (4500,
        // 27, 14, 1, 1) sets entity 14 to state 1 and its variant index to 1.
        if((unit = (Unit) entities.elementAt(args[2])).type == 16) {
          if(args[3] != -1) {
            unit.state = args[3];
          }

          if(args[4] != -1) {
            RaycastRenderer.variantIndex[unit.variant] = args[4];
            return;
          }
        }
        break;
      }

      default: {
        dispatchMapEvent(eventObject);
        break;
      }
    }

  }

  private static void dispatchMapEvent(Object eventObject) {
    Object[] event = (Object[]) eventObject;
    int[] args = (int[]) event[0];
    switch(args[1]) {
      case 6: {
        RaycastRenderer.targetAngle = args[2];
        int direction = args[3];
        // delta is the unwrapped difference of the two angles, for example -340 when turning from
        // 350 to 10.
        int delta = RaycastRenderer.targetAngle - RaycastRenderer.viewAngle;
        if(direction == 0) {
          // No direction given: turn the shorter way round
          int magnitude = delta;
          if(delta >= 0) {
            direction = 1;
          } else {
            direction = -1;
            magnitude = -magnitude;
          }

          // A raw difference of 180 up to 359 points the long way round, so the direction flips.
          // From 350 to 10: delta is -340, direction -1 and magnitude 340, and 340 / 180 is odd,
          // so direction becomes 1.
          if((magnitude / 180 & 1) != 0) {
            direction *= -1;
          }
        }

        if(direction > 0) {
          // turnAmount ends in 0..359 for a positive turn and in -359..0 for a negative one.
          // Continuing the example, -340 % 360 is -340, and adding 360 gives a turn of +20.
          RaycastRenderer.turnAmount = delta % 360;
          if(RaycastRenderer.turnAmount < 0) {
            RaycastRenderer.turnAmount += 360;
          }
        } else {
          RaycastRenderer.turnAmount = -delta % 360;
          if(RaycastRenderer.turnAmount < 0) {
            RaycastRenderer.turnAmount += 360;
          }

          RaycastRenderer.turnAmount = -RaycastRenderer.turnAmount;
        }

        // The turn ends turnDuration after the event's time, which for a scheduled event is its
        // absolute due time.
        int startTime = args[0];
        RaycastRenderer.turnDuration = args[4];
        RaycastRenderer.turnEndTime = startTime + RaycastRenderer.turnDuration;
        return;
      }

      case 7: {
        RaycastRenderer.targetX = args[2];
        RaycastRenderer.targetY = args[3];
        // previousX/Y keep where the view stood when the move was issued, and the move ends
        // moveDuration after the event's time.
        RaycastRenderer.previousX = RaycastRenderer.viewX;
        RaycastRenderer.previousY = RaycastRenderer.viewY;
        int startTime = args[0];
        RaycastRenderer.moveDuration = args[4];
        RaycastRenderer.moveEndTime = startTime + RaycastRenderer.moveDuration;
        return;
      }

      case 10: {
        // Copies the camera pose to the player. The level 7 script does this at 17000 and turns
        // following back on just after, and following on does not move the view.
        RaycastRenderer.player.posX = RaycastRenderer.viewX;
        RaycastRenderer.player.posY = RaycastRenderer.viewY;
        RaycastRenderer.player.heading = RaycastRenderer.viewAngle;
        return;
      }

      case 17: {
        RaycastRenderer.player.posX = args[2];
        RaycastRenderer.player.posY = args[3];
        return;
      }

      default: {
        dispatchCameraEvent(eventObject);
      }
    }
  }

  private static void dispatchCameraEvent(Object eventObject) {
    Object[] event = (Object[]) eventObject;
    int[] args = (int[]) event[0];
    switch (args[1]) {
      case 5:
        GameScreen2.targetDirty = true;
        // A non-zero argument resumes following and refreshes the sky offset and the nearest
        // target. Zero stops following and snaps the view to the player's position and heading
        // with no move or turn pending, so the scripted moves that come next start from there.
        if (RaycastRenderer.followPlayer = (args[2] != 0)) {
          GameScreen2.skyOffset = RaycastRenderer.scaleAngle(RaycastRenderer.viewAngle);
          GameScreen2.updateNearestTarget();
          GameScreen2.fastForward = false;
        } else {
          RaycastRenderer.viewX = RaycastRenderer.targetX = RaycastRenderer.player.posX;
          RaycastRenderer.viewY = RaycastRenderer.targetY = RaycastRenderer.player.posY;
          RaycastRenderer.moveEndTime = GameScreen2.gameTimeMillis;
          RaycastRenderer.turnEndTime = GameScreen2.gameTimeMillis;
          RaycastRenderer.targetAngle = RaycastRenderer.viewAngle = RaycastRenderer.player.heading;
        }
        return;

      case 9:
        // Outcome check queued by endTimer. Zero or less health shows the failure screen, level 4
        // sets the kill counts to 5 of 5 and opens the stats screen, and any other level shows the
        // end prompt.
        if (GameScreen2.playerHealth <= 0) {
          showFailure();
        } else if (levelIndex == 4) {
          GameScreen2.enemiesKilled = 5;
          GameScreen2.enemyCount = 5;
          RaycastRenderer.selectPalette(3);
          GameScreen2.worldView.renderColumns();
          GameScreen.statsScreen.enter();
        } else {
          showPrompt();
        }
        return;

      default:
        dispatchEntityEvent(eventObject);
    }
  }

  private static void dispatchEntityEvent(Object eventObject) {
    Object[] event = (Object[]) eventObject;
    int[] args = (int[]) event[0];

    switch (args[1]) {
      case 13: {
        Vector batch = (Vector) event[1];
        int size = batch.size();
        int baseTime = args[0];
        for (int i = 0; i < size; ++i) {
          Object[] child;
          int[] header = (int[]) (child = (Object[]) batch.elementAt(i))[0];
          // Each child's time field is a delay from now: scheduleEvent adds the current game time.
          // A batch that came through scheduleEvent (an effect's, say) already carries an absolute
          // time, which is not added again. A child runs at once, in list order, only when both
          // times are zero. Child headers are changed in place, so re-running a batch shifts them
          // again.
          if ((baseTime | header[0]) != 0) {
            scheduleEvent(child);
          } else {
            dispatchEvent(child);
          }
        }
        return;
      }

      case 14: {
        // State 2 shows a message, clears bossActive, stops the boss and gives type 16 units
        // variant index 0. Any other state shows another message, sets bossActive, sends the boss
        // back to base, and queues four createRandomTarget units built from (896, 896), (512,
        // 512), (896, 512) and (512, 896), 100, 200, 300 and 400 ms later.
        int state = args[2];
        if (GameScreen2.boss.state != 2) {
          byte variantValue;
          if (state == 2) {
            GameScreen2.addMessage(RichText.strings[75]);
            GameScreen2.bossActive = false;
            variantValue = 0;
            GameScreen2.boss.stop();
          } else {
            GameScreen2.addMessage(RichText.strings[76]);
            GameScreen2.bossActive = true;
            variantValue = 1;
            GameScreen2.boss.returnToBase();
            scheduleEvent(makeDataEvent(100, 12, GameScreen2.createRandomTarget(896, 896, true)));
            scheduleEvent(makeDataEvent(200, 12, GameScreen2.createRandomTarget(512, 512, true)));
            scheduleEvent(makeDataEvent(300, 12, GameScreen2.createRandomTarget(896, 512, true)));
            scheduleEvent(makeDataEvent(400, 12, GameScreen2.createRandomTarget(512, 896, true)));
          }

          // Every type 16 unit in entities takes the event's state.
          int size = entities.size();
          for (int i = 0; i < size; ++i) {
            Unit unit;
            if ((unit = (Unit) entities.elementAt(i)).type == 16) {
              unit.state = state;
              RaycastRenderer.variantIndex[unit.variant] = variantValue;
            }
          }
        }
        return;
      }

      case 16: {
        for (int i = 0; i < actors.size(); ++i) {
          Unit unit;
          if ((unit = (Unit) actors.elementAt(i)).type == 1 || unit.type == 45) {
            // Each actor of type 1 or 45 takes damage equal to its current health.
            unit.applyDamage(unit.health);
          }
        }
        return;
      }

      default:
        dispatchSpawnEvent(eventObject);
    }
  }

  private static void dispatchSpawnEvent(Object eventObject) {
    Object[] event = (Object[]) eventObject;
    int[] args = (int[]) event[0];
    switch (args[1]) {
      case 18:
        GameScreen2.markerX = args[2];
        GameScreen2.markerY = args[3];
        return;

      case 19: {
        int size = entities.size();
        int type = args[2];
        int variant = args[3];
        int level = args[4];
        int remaining;
        // A count of zero or less allows up to 100 removals.
        if ((remaining = args[5]) <= 0) {
          remaining = 100;
        }

        int left = args[6];
        int top = args[7];
        int right = args[8];
        int bottom = args[9];
        // args[8] and args[9] are a width and a height. When either is zero the area test is
        // skipped; otherwise they become the right and bottom edges passed to isInsideRect.
        boolean anywhere = right == 0 || bottom == 0;
        if (!anywhere) {
          right += left;
          bottom += top;
        }

        // The dispatch from cases 31..34, (0, 19, 53, -1, -1, 1, 2304, 1792, 128, 128), removes at
        // most one type 53 unit of any variant and level whose position isInsideRect accepts for
        // 2304, 1792, 2432, 1920.
        for (int i = 0; i < size; ++i) {
          Unit unit = (Unit) entities.elementAt(i);
          if ((type == -1 || unit.type == type)
            && (variant == -1 || unit.variant == variant)
            && (level == -1 || unit.level == level)
            && (anywhere || GameScreen2.isInsideRect(unit.posX, unit.posY, left, top, right, bottom))) {
            entities.removeElement(unit);
            actors.removeElement(unit);
            if (--remaining <= 0) {
              return;
            }
            // The list has shifted down over the removed unit, so the same index is checked again.
            --size;
            --i;
          }
        }
        return;
      }

      case 20: {
        int index = args[2];
        int value = args[3];
        // Writes buttonStates directly; the level 7 script's (14000, 20, 0, 1, 0) sets button 0 to
        // 1.
        GameScreen2.buttonStates[index] = value;
        return;
      }

      case 21: {
        int value = args[2];
        int left = args[6];
        int top = args[7];
        // Fills a collision-map rectangle given as left, top, width and height. The level 7
        // script's (5000, 21, 1, 1, 1, 1, 36, 40, 4, 4) sets rows 40..43, columns 36..39 to 1.
        fillTiles(left, top, left + args[8], top + args[9], value);
        return;
      }

      case 22:
        // The payload's text becomes the message, for example a name from a kind 18 record nested
        // in a kind 16 record.
        GameScreen2.addMessage(event[1].toString());
        return;

      case 26:
        setCameraTarget(args[2], args[3]);
        return;

      default:
        dispatchFlowEvent(eventObject);
    }
  }

  private static void dispatchFlowEvent(Object eventObject) {
    Object[] event = (Object[]) eventObject;
    int[] args = (int[]) event[0];
    switch(args[1]) {
      case 28: {
        // triesLeft counts down from 4. At zero the flicker sequence of startFlicker runs;
        // otherwise the remaining count is shown and the target moves to cell args[2].
        --GameScreen2.triesLeft;
        eventHandled = false;
        if(GameScreen2.triesLeft == 0) {
          GameScreen2.addMessage(RichText.strings[75]);
          startFlicker();
        } else {
          if(GameScreen2.triesLeft == 1) {
            GameScreen2.addMessage(RichText.strings[77]);
          } else {
            GameScreen2.addMessage(RichText.strings[78] + GameScreen2.triesLeft + RichText.strings[79]);
          }

          // The boss moves to the cell given in args[2].
          GameScreen2.boss.moveToCell(args[2]);
        }
        return;
      }

      case 30: {
        // Enters turret mode and marks the HUD parts for redraw. On level 6, tryAdvance queues
        // this event 2003 ms after the exit is used.
        GameScreen2.turretMode = true;
        GameScreen2.instance.beginFire();
        GameScreen2.missilesDirty = true;
        GameScreen2.targetDirty = true;
        GameScreen2.ammoDirty = true;
        GameScreen2.weaponIconDirty = true;
        GameScreen2.missilesDirty = true;
        return;
      }

      case 31:
      case 32:
      case 33:
      case 34: {
        // Types 31..34 are steps 0..3. triesLeft counts the presses left out of four, right or
        // wrong. A wrong press sets nextStep to 4, so every later press also fails, and once all
        // four presses are used a type 35 event 2 s later resets the puzzle.
        int step = args[1] - 31;
        // When buttonStates[6] is not 0, success also removes one type 53 unit in each of two areas
        // instead of only showing a message.
        int noFollowUp = GameScreen2.buttonStates[6] == 0 ? 1:0;
        eventHandled = false;
        String message;
        // The step has to match the next entry of the shuffled order
        if(GameScreen2.nextStep < 4 && step == GameScreen2.stepOrder[GameScreen2.nextStep]) {
          ++GameScreen2.nextStep;
          --GameScreen2.triesLeft;
          if(GameScreen2.triesLeft == 0) {
            if(noFollowUp != 0) {
              message = RichText.strings[80];
            } else {
              message = RichText.strings[81];
              // Each dispatch removes at most one type 53 unit of level 1 inside a 128-square
              // area, one at 2304, 1792 and the other at 1792, 1536.
              dispatchEvent(makeEvent10(0, 19, 53, -1, -1, 1, 2304, 1792, 128, 128));
              dispatchEvent(makeEvent10(0, 19, 53, -1, -1, 1, 1792, 1536, 128, 128));
            }

            // After the fourth correct press, the button in args[2] is reset through
            // setButtonState.
            GameScreen2.setButtonState(args[2], 0, false);
          } else if(noFollowUp == 0) {
            message = RichText.strings[82];
          } else if(GameScreen2.triesLeft == 1) {
            message = RichText.strings[77];
          } else {
            message = RichText.strings[78] + GameScreen2.triesLeft + RichText.strings[79];
          }
        } else {
          GameScreen2.nextStep = 4;
          if(noFollowUp == 0) {
            message = RichText.strings[82];
          } else {
            message = RichText.strings[83];
          }

          --GameScreen2.triesLeft;
          if(GameScreen2.triesLeft == 0) {
            scheduleEvent(makeEvent3(2000, 35, 0));
          }
        }

        GameScreen2.addMessage(message);
        return;
      }

      case 35: {
        // Resets the puzzle: every type 16 unit goes back to state 1 and variant index 1, with
        // four tries and the first step. stepOrder is kept, so the same order applies again.
        int size = entities.size();

        for(int i = 0; i < size; ++i) {
          Unit unit;
          if((unit = (Unit)entities.elementAt(i)).type == 16) {
            unit.state = 1;
            RaycastRenderer.variantIndex[unit.variant] = 1;
          }
        }

        GameScreen2.triesLeft = 4;
        GameScreen2.nextStep = 0;
      }
    }

  }

  public static void setCameraTarget(int x, int y) {
    // Shifting by 5 divides world coordinates by 32 and rounds down: (1600, 320) gives marker (50,
    // 10), and (64, 1600) gives (2, 50).
    GameScreen2.markerX = x >> 5;
    GameScreen2.markerY = y >> 5;
  }

  private static void showPrompt() {
    // The left label is hidden for the prompt; showFailure shows it.
    GameScreen.hideLeftLabel = true;
    GameScreen.endScreen.showText(RichText.strings[84], GameScreen.panelWidth, GameScreen.panelHeight);
  }

  private static void showFailure() {
    // The failure text is shown every time; only the counting below depends on the option.
    String text = RichText.strings[85];
    GameScreen.hideLeftLabel = false;
    GameScreen.endScreen.showText(text, GameScreen.panelWidth, GameScreen.panelHeight);
    if(GameScreen2.optionsRecord[2] != 0) {
      ++failureCount;
      // failureCount counts failures only while optionsRecord[2] is set. The second failure repaints
      // and, before level 6, shows a hint. The third shows another message and starts the count
      // over.
      if(failureCount > 1) {
        GameScreen.current.paint();
        GameScreen.current.dirty = true;
        if(failureCount > 2) {
          GameScreen.openMessage(RichText.strings[86]);
          failureCount = 0;
          return;
        }

        if(levelIndex < 6) {
          GameScreen.openMessage(RichText.strings[87]);
          return;
        }
      }
    }

  }

  private static void markTileRect(int cellX, int cellY, int margin, int value) {
    // A map cell covers 4 by 4 collision tiles starting at cell * 4. Margin 1 with value 5 fills
    // just the cell and ORs 1 into the ring around it; other calls fill the cell grown by the
    // margin on each side. Margin -1 shrinks it: for cell (3, 2) it fills rows 9..10 and columns
    // 13..14.
    int left = cellX * 4;
    int top = cellY * 4;
    int right = left + 4;
    int bottom = top + 4;
    if(margin == 1 && value == 5) {
      fillTiles(left, top, right, bottom, 5);
      markEdges(left, top, right, bottom, 1);
    } else {
      fillTiles(left - margin, top - margin, right + margin, bottom + margin, value);
    }

  }

  private static void fillRect(int cellX, int cellY, int offsetX, int offsetY, int width, int height, int value) {
    // Offsets and size are in collision tiles from the cell's corner: scanItems' fillRect(x, y,
    // -1, -1, 5, 4, 1) covers columns 4x-1..4x+3 and rows 4y-1..4y+2.
    int left = cellX * 4 + offsetX;
    int top = cellY * 4 + offsetY;
    fillTiles(left, top, left + width, top + height, value);
  }

  // Sets the flag on the cells around the rectangle, clipped to the collision map.
  private static void markEdges(int left, int top, int right, int bottom, int value) {
    int hasBottom = 1;
    int hasTop = 1;
    int hasRight = 1;
    int hasLeft = 1;
    byte flag = (byte)value;
    // right and bottom are exclusive, so they already name the outer column and row; left and top
    // step out by one to match. For tiles 12..15 by 8..11, the ring is columns 11 and 16 and rows
    // 7 and 12. A side clipped at the map edge is skipped, and OR keeps whatever the tiles already
    // held.
    --left;
    --top;
    if(left < 0) {
      left = 0;
      hasLeft = 0;
    }

    if(top < 0) {
      top = 0;
      hasTop = 0;
    }

    if(right >= GameScreen2.mapCollision[0].length) {
      right = GameScreen2.mapCollision[0].length - 1;
      hasRight = 0;
    }

    if(bottom >= GameScreen2.mapCollision.length) {
      bottom = GameScreen2.mapCollision.length - 1;
      hasBottom = 0;
    }

    if(hasLeft != 0) {
      for(int row = top + 1; row < bottom; ++row) {
        GameScreen2.mapCollision[row][left] = (byte)(GameScreen2.mapCollision[row][left] | flag);
      }
    }

    if(hasRight != 0) {
      for(int row = top + 1; row < bottom; ++row) {
        GameScreen2.mapCollision[row][right] = (byte)(GameScreen2.mapCollision[row][right] | flag);
      }
    }

    if(hasTop != 0) {
      for(int column = left + 1; column < right; ++column) {
        GameScreen2.mapCollision[top][column] = (byte)(GameScreen2.mapCollision[top][column] | flag);
      }
    }

    if(hasBottom != 0) {
      for(int column = left + 1; column < right; ++column) {
        GameScreen2.mapCollision[bottom][column] = (byte)(GameScreen2.mapCollision[bottom][column] | flag);
      }
    }

    if(hasLeft != 0 && hasTop != 0) {
      GameScreen2.mapCollision[top][left] = (byte)(GameScreen2.mapCollision[top][left] | flag);
    }

    if(hasLeft != 0 && hasBottom != 0) {
      GameScreen2.mapCollision[bottom][left] = (byte)(GameScreen2.mapCollision[bottom][left] | flag);
    }

    if(hasRight != 0 && hasTop != 0) {
      GameScreen2.mapCollision[top][right] = (byte)(GameScreen2.mapCollision[top][right] | flag);
    }

    if(hasRight != 0 && hasBottom != 0) {
      GameScreen2.mapCollision[bottom][right] = (byte)(GameScreen2.mapCollision[bottom][right] | flag);
    }

  }

  public static void fillTiles(int left, int top, int right, int bottom, int value) {
    // Covers rows top..bottom-1 and columns left..right-1 of mapCollision, clamped to the map. An
    // empty or fully outside rectangle writes nothing. The value is cut to a byte.
    byte tile = (byte)value;
    if(left < 0) {
      left = 0;
    }

    if(top < 0) {
      top = 0;
    }

    if(bottom > GameScreen2.mapCollision.length) {
      bottom = GameScreen2.mapCollision.length;
    }

    if(right > GameScreen2.mapCollision[0].length) {
      right = GameScreen2.mapCollision[0].length;
    }

    for(int row = top; row < bottom; ++row) {
      for(int column = left; column < right; ++column) {
        GameScreen2.mapCollision[row][column] = tile;
      }
    }

  }

  private static void markBlockedEdges(int cellX, int cellY, int offsetX, int offsetY, int width, int height, int value) {
    // horizGrid is row-major with horizCols slots per row. The rectangle's top line starts here
    // and its bottom line lies height rows further on.
    int horizStart = cellX * 4 + offsetX + (cellY * 4 + offsetY) * RaycastRenderer.horizCols;
    int horizSpan = RaycastRenderer.horizCols * height;
    // vertGrid holds one run of vertRows slots per column, with rows counted from the bottom. When
    // vertRows is a multiple of 4, the start is vertRows - (cellY * 4 + offsetY + height) + column
    // * vertRows, and the right line lies width columns further on.
    int vertStart = (RaycastRenderer.vertRows / 4 - cellY) * 4 - offsetY - height + (cellX * 4 + offsetX) * RaycastRenderer.vertRows;
    int vertSpan = RaycastRenderer.vertRows * width;

    for(int i = 0; i < width; ++i) {
      if(RaycastRenderer.horizGrid[horizStart + i] == 0) {
        // Only empty slots are written. Bit 8 alternates with the slot's parity, and the near and
        // far lines get different flag bits, 1048576 and 524288, which markWallEdge and buildWall
        // also use.
        RaycastRenderer.horizGrid[horizStart + i] = value | (i & 1) << 8 | 1048576;
      }

      if(RaycastRenderer.horizGrid[horizStart + horizSpan + i] == 0) {
        RaycastRenderer.horizGrid[horizStart + horizSpan + i] = value | (i & 1) << 8 | 524288;
      }
    }

    for(int i = 0; i < height; ++i) {
      if(RaycastRenderer.vertGrid[vertStart + i] == 0) {
        RaycastRenderer.vertGrid[vertStart + i] = value | (i & 1) << 8 | 1048576;
      }

      if(RaycastRenderer.vertGrid[vertStart + vertSpan + i] == 0) {
        RaycastRenderer.vertGrid[vertStart + vertSpan + i] = value | (i & 1) << 8 | 524288;
      }
    }

  }

  private static void markWallPatterns(int cellX, int cellY, int value, int[] vertNear, int[] vertFar, int[] horizNear, int[] horizFar) {
    // Overwrites all four lines of the cell: the top and bottom rows in horizGrid and the left and
    // right runs in vertGrid, with each far line four lines after the near one. A null pattern
    // adds no bits beyond value and the parity bit.
    int horizRow = RaycastRenderer.horizCols * 4;
    int horizStart = cellX * 4 + cellY * RaycastRenderer.horizCols * 4;
    int vertRow = RaycastRenderer.vertRows * 4;
    int vertStart = (RaycastRenderer.vertRows / 4 - cellY - 1) * 4 + cellX * RaycastRenderer.vertRows * 4;

    for(int i = 0; i < 4; ++i) {
      RaycastRenderer.horizGrid[horizStart + i] = value | (i & 1) << 8 | (horizNear == null?0:horizNear[i]);
      RaycastRenderer.horizGrid[horizStart + horizRow + i] = value | (i & 1) << 8 | (horizFar == null?0:horizFar[i]);
      RaycastRenderer.vertGrid[vertStart + i] = value | (i & 1) << 8 | (vertNear == null?0:vertNear[i]);
      RaycastRenderer.vertGrid[vertStart + vertRow + i] = value | (i & 1) << 8 | (vertFar == null?0:vertFar[i]);
    }

  }

  private static void markWallPixels(int cellX, int cellY, int value) {
    // Writes the same four lines as markWallPatterns, overwritten with value and the parity bit
    // only.
    int horizRow = RaycastRenderer.horizCols * 4;
    int horizStart = cellX * 4 + cellY * RaycastRenderer.horizCols * 4;
    int vertRow = RaycastRenderer.vertRows * 4;
    int vertStart = (RaycastRenderer.vertRows / 4 - cellY - 1) * 4 + cellX * RaycastRenderer.vertRows * 4;

    for(int i = 0; i < 4; ++i) {
      RaycastRenderer.horizGrid[horizStart + i] = value | (i & 1) << 8;
      RaycastRenderer.horizGrid[horizStart + horizRow + i] = value | (i & 1) << 8;
      RaycastRenderer.vertGrid[vertStart + i] = value | (i & 1) << 8;
      RaycastRenderer.vertGrid[vertStart + vertRow + i] = value | (i & 1) << 8;
    }

  }

  private static void markWallEdge(int cellX, int cellY, int value, int side) {
    int horizRow = RaycastRenderer.horizCols * 4;
    int horizStart = cellX * 4 + cellY * RaycastRenderer.horizCols * 4;
    int vertRow = RaycastRenderer.vertRows * 4;
    int vertStart = (RaycastRenderer.vertRows / 4 - cellY - 1) * 4 + cellX * RaycastRenderer.vertRows * 4;

    for(int i = 0; i < 4; ++i) {
      // Writes one side. Side 0 is the right run and side 1 the bottom row, both flagged 524288;
      // side 2 is the left run and side 3 the top row, both flagged 1048576. scanSwitches picks
      // the side that faces a -1 ceiling cell, for example side 1 when the cell below is -1.
      switch(side) {
        case 0: {
          value |= 524288;
          RaycastRenderer.vertGrid[vertStart + vertRow + i] = value | (i & 1) << 8;
          break;
        }

        case 1: {
          value |= 524288;
          RaycastRenderer.horizGrid[horizStart + horizRow + i] = value | (i & 1) << 8;
          break;
        }

        case 2: {
          value |= 1048576;
          RaycastRenderer.vertGrid[vertStart + i] = value | (i & 1) << 8;
          break;
        }

        case 3: {
          value |= 1048576;
          RaycastRenderer.horizGrid[horizStart + i] = value | (i & 1) << 8;
          break;
        }
      }
    }

  }

  private static void buildWall(int cellX, int cellY, boolean horizontal, int offset, int[] pattern, int value) {
    paintEdge(cellX, cellY, horizontal, offset, pattern, 1048576, false);
    paintEdge(cellX, cellY, horizontal, offset + 1, pattern, 524288, false);
    setPixel(cellX, cellY, offset, 0, !horizontal, value | 1048576, false);
    setPixel(cellX, cellY, offset, 4, !horizontal, value | 524288, false);
    int width = 3;
    int height = 3;
    // The collision rectangle is one tile larger than the wall lines on every side. buildWall(14,
    // 13, true, 3, ...) draws horizGrid rows 55 and 56 and fills columns 55..60, rows 54..56 with
    // 5.
    int left = cellX << 2;
    int top = cellY << 2;
    --left;
    --top;
    if(horizontal) {
      top += offset;
      width = 6;
    } else {
      left += offset;
      height = 6;
    }

    fillTiles(left, top, left + width, top + height, 5);
  }

  private static void markCornerEdge(int cellX, int cellY, int value, int side, int index) {
    // Sets a single slot, index 0..3, on one side of the cell, using markWallEdge's side numbering
    // but adding no flag bits. Code 77 in scanItems uses it to give slots 1 and 2 of the bottom
    // row the value 7.
    int horizRow = RaycastRenderer.horizCols * 4;
    int horizStart = cellX * 4 + cellY * RaycastRenderer.horizCols * 4;
    int vertRow = RaycastRenderer.vertRows * 4;
    int vertStart = (RaycastRenderer.vertRows / 4 - cellY - 1) * 4 + cellX * RaycastRenderer.vertRows * 4;
    switch(side) {
      case 0: {
        RaycastRenderer.vertGrid[vertStart + vertRow + index] = value | (index & 1) << 8;
        break;
      }

      case 1: {
        RaycastRenderer.horizGrid[horizStart + horizRow + index] = value | (index & 1) << 8;
        break;
      }

      case 2: {
        RaycastRenderer.vertGrid[vertStart + index] = value | (index & 1) << 8;
        break;
      }

      case 3: {
        RaycastRenderer.horizGrid[horizStart + index] = value | (index & 1) << 8;
      }
    }

  }

  private static void fillClips() {
    // Allocates a new clipAmmo as long as weaponUnlocked and loads every slot with a full clip, so
    // clipSizes must be at least that long.
    int length = GameScreen2.weaponUnlocked.length;
    GameScreen2.clipAmmo = new int[length];

    for(int i = 0; i < length; ++i) {
      GameScreen2.clipAmmo[i] = GameScreen2.clipSizes[i];
    }

  }

  public static int lastNonZeroIndex() {
    // Returns the highest slot above 0 that is unlocked and has a loaded clip or a non-zero spare
    // count. Slot 0 is never tested and is the fallback.
    for(int i = GameScreen2.weaponUnlocked.length - 1; i > 0; --i) {
      if(GameScreen2.weaponUnlocked[i] != 0 && (GameScreen2.clipAmmo[i] != 0 || GameScreen2.spareClips[i] != 0)) {
        return i;
      }
    }

    return 0;
  }

  private static void setPixel(int cellX, int cellY, int offsetX, int offsetY, boolean horizontal, int value, boolean overwrite) {
    int[] grid;
    int index;
    // For the vertical grid, offsetX moves along the column's rows, counted from the bottom as in
    // markBlockedEdges, and offsetY picks the column line. Without overwrite, an occupied slot is
    // left alone.
    if(horizontal) {
      grid = RaycastRenderer.horizGrid;
      index = cellX * 4 + offsetX + (cellY * 4 + offsetY) * RaycastRenderer.horizCols;
    } else {
      grid = RaycastRenderer.vertGrid;
      index = RaycastRenderer.vertRows - cellY * 4 - offsetX - 1 + (cellX * 4 + offsetY) * RaycastRenderer.vertRows;
    }

    if(overwrite || grid[index] == 0) {
      grid[index] = value;
    }

  }

  private static void paintEdge(int cellX, int cellY, boolean horizontal, int line, int[] pattern, int flags, boolean overwrite) {
    int start;
    int[] grid;
    // line selects which grid line of the cell is painted, 0 for the near edge and 4 for the far
    // one. Each pattern entry is ORed with flags.
    if(horizontal) {
      grid = RaycastRenderer.horizGrid;
      start = cellX * 4 + (cellY * 4 + line) * RaycastRenderer.horizCols;
    } else {
      grid = RaycastRenderer.vertGrid;
      start = (RaycastRenderer.vertRows / 4 - cellY - 1) * 4 + cellX * RaycastRenderer.vertRows * 4 + RaycastRenderer.vertRows * line;
    }

    for(int i = 0; i < 4; ++i) {
      int index = start + i;
      if(overwrite || grid[index] == 0) {
        grid[index] = pattern[i] | flags;
      }
    }

  }

  private static void paintMask(int cellX, int cellY, boolean horizontal, int line, int[] mask) {
    int start;
    int[] grid;
    if(horizontal) {
      grid = RaycastRenderer.horizGrid;
      start = cellX * 4 + (cellY * 4 + line) * RaycastRenderer.horizCols;
    } else {
      grid = RaycastRenderer.vertGrid;
      start = (RaycastRenderer.vertRows / 4 - cellY - 1) * 4 + cellX * RaycastRenderer.vertRows * 4 + RaycastRenderer.vertRows * line;
    }

    for(int i = 0; i < 4; ++i) {
      int value;
      if((value = grid[start + i]) != 0) {
        // Clears bits 24..27 of each non-empty slot and ORs in the mask entry. Empty slots stay
        // empty, so a mask lands only on lines already drawn.
        grid[start + i] = value & 0xf0ffffff | mask[i];
      }
    }

  }

  private static void addDoor(int cellX, int cellY, int flagIndex, int span, boolean horizontal, int position, int[] pattern) {
    // Single-pattern form: both sprites of a two-part door use the same pattern, and the side is
    // never flipped.
    addDoorFull(cellX, cellY, flagIndex, span, horizontal, position, pattern, pattern, false);
  }

  public static int flagValue(int index) {
    // -1 means open, any other negative value means locked, and an index reads buttonStates. Door
    // records with an index of 0 or more therefore need buttonStates from an earlier kind 8
    // record.
    if(index < 0) {
      if(index == -1) {
        return 0;
      }
    } else {
      return GameScreen2.buttonStates[index];
    }

    return 1;
  }

  private static void addDoorFull(int cellX, int cellY, int flagIndex, int span, boolean horizontal, int position, int[] pattern, int[] secondPattern, boolean flip) {
    boolean locked = flagValue(flagIndex) != 0;
    // This is the index of the sprite about to be added. The hitbox stores it, along with
    // secondTile, which is -1 for a single sprite. showLevel copies doorSprites into
    // RaycastRenderer.layers in the same order, so doorSprites must not be reordered or trimmed before
    // then.
    int firstTile = doorSprites.size();
    int secondTile = -1;
    int spriteX = cellX << 7;
    int spriteY = cellY << 7;
    int offset;
    int lane;
    // position sets the sprite's offset inside the 128-unit cell to 0, 16, 56, 96 or 112, and sets
    // the lane that shifts its grid rectangle by -1, 0 or 1 tile. Position 2 and any unlisted
    // value take the middle.
    switch(position) {
      case 0: {
        offset = 0;
        lane = -1;
        break;
      }
      case 1: {
        offset = 16;
        lane = -1;
        break;
      }
      case 3: {
        offset = 96;
        lane = 1;
        break;
      }
      case 4: {
        offset = 112;
        lane = 1;
        break;
      }
      default: {
        offset = 56;
        lane = 0;
      }
    }

    int firstSide;
    int secondSide;
    int hitX;
    int hitY;
    int hitWidth;
    int hitHeight;
    int gridX;
    int gridY;
    int gridSpanX;
    int gridSpanY;
    int width;
    int height;
    if(horizontal) {
      // Horizontal doors rotate their patterns left by one entry, so {a, b, c, d} becomes {b, c,
      // d, a}. A shared pattern is rotated once and used for both sprites, so it stays shared.
      boolean samePattern = pattern == secondPattern;
      int[] rotated = new int[4];
      rotated[0] = pattern[1];
      rotated[1] = pattern[2];
      rotated[2] = pattern[3];
      rotated[3] = pattern[0];
      pattern = rotated;
      if(samePattern) {
        secondPattern = pattern;
      } else {
        int[] rotatedSecond = new int[4];
        rotatedSecond[0] = secondPattern[1];
        rotatedSecond[1] = secondPattern[2];
        rotatedSecond[2] = secondPattern[3];
        rotatedSecond[3] = secondPattern[0];
        secondPattern = rotatedSecond;
      }

      firstSide = 2;
      secondSide = 0;
      // The hitbox spans three cells along y for a horizontal door, 128 by 384 from row cellY - 1,
      // and three cells along x otherwise, 384 by 128 from column cellX - 1.
      hitX = cellX << 7;
      hitY = cellY - 1 << 7;
      hitWidth = 128;
      hitHeight = 384;
      gridX = 1 + (cellX << 2);
      gridY = (cellY << 2) + lane;
      gridSpanX = 2;
      gridSpanY = 4;
      spriteY += offset;
      width = 7;
      height = 4;
    } else {
      firstSide = 3;
      secondSide = 1;
      hitX = cellX - 1 << 7;
      hitY = cellY << 7;
      hitWidth = 384;
      hitHeight = 128;
      gridX = (cellX << 2) + lane;
      gridY = 1 + (cellY << 2);
      gridSpanX = 4;
      gridSpanY = 2;
      spriteX += offset;
      width = 4;
      height = 7;
    }

    // A two-part door gets two sprites 6 wide or tall instead of 7, with the second 64 units
    // further along, and secondTile records its index.
    if(span == 2) {
      int secondX;
      int secondY;
      if(horizontal) {
        width = 6;
        secondX = spriteX + 64;
        secondY = spriteY;
      } else {
        height = 6;
        secondX = spriteX;
        secondY = spriteY + 64;
      }

      SpinSprite first = new SpinSprite(spriteX, spriteY, width, height, firstSide, gridX, gridY, gridSpanX, gridSpanY, pattern);
      doorSprites.addElement(first);
      first.setLocked(locked);
      SpinSprite second = new SpinSprite(secondX, secondY, width, height, secondSide, gridX, gridY, gridSpanX, gridSpanY, secondPattern);
      doorSprites.addElement(second);
      second.setLocked(locked);
      secondTile = firstTile + 1;
    } else {
      // flip takes the opposite side, for a single sprite only.
      if(flip) {
        firstSide = secondSide;
      }

      SpinSprite sprite = new SpinSprite(spriteX, spriteY, width, height, firstSide, gridX, gridY, gridSpanX, gridSpanY, pattern);
      doorSprites.addElement(sprite);
      sprite.setLocked(locked);
    }

    GameScreen2.addHitbox(GameScreen2.effectQueue, hitX, hitY, hitWidth, hitHeight, flagIndex, 0, 1, firstTile, secondTile);
  }

  private static void addEntity(int cellX, int cellY, int type, int variant, int side, Object[] data) {
    // nextId restarts at 0 for each level and picks the decalCodes mask, so the masks follow the
    // order of kind 21 records.
    int id = nextId++;
    entities.addElement(Unit.createMarker(cellX, cellY, type, variant, data, (String)null, false, id));
    // decalCodes needs an entry for every kind 21 record of the level.
    int[] mask = RaycastRenderer.decalCodes[id];
    switch(side) {
      // side picks where the mask lands: 0 on the right run of vertGrid, 1 on the bottom row of
      // horizGrid, 3 on the top row, and any other value on the left run.
      case 0: {
        paintMask(cellX, cellY, false, 4, mask);
        break;
      }
      case 1: {
        paintMask(cellX, cellY, true, 4, mask);
        break;
      }
      case 3: {
        paintMask(cellX, cellY, true, 0, mask);
        break;
      }
      default: {
        paintMask(cellX, cellY, false, 0, mask);
      }
    }

  }

  private static void startFlicker() {
    // Resets the tries, stops the boss and queues a shade sequence relative to now: a flicker up
    // to 2 s, a steady 4 and then 8, a second flicker from 7 s, back to 0 at 9 s, and at 10 s a
    // type 14 event that activates the boss again.
    GameScreen2.triesLeft = 4;
    GameScreen2.bossActive = false;
    GameScreen2.boss.stop();
    int delay = 0;
    int shade = 0;

    // Each step comes randomInt(300) + 200 ms after the last, and the shade alternates 0, 4, 0 and
    // so on.
    while(delay < 2000) {
      scheduleEvent(makeEvent3(0 + delay, 0, shade * 4));
      delay += GameScreen2.randomInt(300) + 200;
      shade = shade + 1 & 1;
    }

    // The fixed 7500 event falls inside the second flicker window and is sorted in among those
    // events by time.
    scheduleEvent(makeEvent3(2000, 0, 4));
    scheduleEvent(makeEvent3(2500, 0, 8));
    scheduleEvent(makeEvent3(7500, 0, 4));
    int secondDelay = 0;
    int secondShade = 1;

    // The second run starts at shade 4 and alternates the same way.
    while(secondDelay < 2000) {
      scheduleEvent(makeEvent3(7000 + secondDelay, 0, secondShade * 4));
      secondDelay += GameScreen2.randomInt(300) + 200;
      secondShade = secondShade + 1 & 1;
    }

    scheduleEvent(makeEvent3(9000, 0, 0));
    scheduleEvent(makeEvent3(10000, 14, 1));
  }

  // Each map file starts with "<width> <height>" and a line break, then one character per cell and row.
  private static void loadMap(int mapIndex) {
    // Level 4 reuses the files of map 2; showLevel also uses texture set 2 for it.
    if(mapIndex == 4) {
      mapIndex = 2;
    }

    // The old maps are released and memory is collected before the new ones are read.
    RaycastRenderer.mainMap = null;
    RaycastRenderer.floorMap = null;
    RaycastRenderer.ceilingMap = null;
    GameScreen2.collectGarbage();

    try {
      String path = "/maps/" + mapIndex + ".txt";
      InputStream in = LevelLoader.class.getResourceAsStream(path);
      StringBuffer number = new StringBuffer();

      int ch;
      // Digits go into number until a space, and that number is the width. The height runs up to a
      // carriage return, and the byte after it is skipped.
      while((ch = in.read()) != -1) {
        if(ch == 32) {
          RaycastRenderer.gridWidth = Integer.parseInt(number.toString());
          number.delete(0, number.length());

          int ch1;
          while((ch1 = in.read()) != -1) {
            if(ch1 == 13) {
              in.read();
              RaycastRenderer.gridHeight = Integer.parseInt(number.toString());
              // mainMap is indexed [x][y]. New arrays start at zero, so cells that a short file
              // leaves out read as 0.
              RaycastRenderer.mainMap = new byte[RaycastRenderer.gridWidth][RaycastRenderer.gridHeight];

              for(int y = 0; y < RaycastRenderer.gridHeight; ++y) {
                int cell;
                for(int x = 0; x < RaycastRenderer.gridWidth && (cell = in.read()) != -1; ++x) {
                  RaycastRenderer.mainMap[x][y] = (byte)cell;
                }

                // The two line-break bytes after each row are skipped.
                in.read();
                in.read();
              }

              in.close();
              // The _up file fills ceilingMap and the _down file fills floorMap, each with the
              // same header and row layout but translated cell codes.
              String upPath = "/maps/" + mapIndex + "_up.txt";
              InputStream upIn = LevelLoader.class.getResourceAsStream(upPath);
              StringBuffer upNumber = new StringBuffer();

              int ch2;
              while((ch2 = upIn.read()) != -1) {
                if(ch2 == 32) {
                  RaycastRenderer.mapWidth = Integer.parseInt(upNumber.toString());
                  upNumber.delete(0, upNumber.length());

                  int ch3;
                  while((ch3 = upIn.read()) != -1) {
                    if(ch3 == 13) {
                      upIn.read();
                      RaycastRenderer.mapHeight = Integer.parseInt(upNumber.toString());
                      RaycastRenderer.ceilingMap = new byte[RaycastRenderer.mapWidth][RaycastRenderer.mapHeight];
                      RaycastRenderer.overlayVisible = false;

                      for(int y = 0; y < RaycastRenderer.mapHeight; ++y) {
                        int cell;
                        for(int x = 0; x < RaycastRenderer.mapWidth && (cell = upIn.read()) != -1; ++x) {
                          RaycastRenderer.ceilingMap[x][y] = (byte)cell;
                          // A space cell becomes -1, which scanSwitches checks for, and also sets
                          // RaycastRenderer.overlayVisible. Unlisted characters become 6, and case 79 also
                          // places a type 22 unit at the cell centre.
                          switch(cell) {
                            case 32: {
                              RaycastRenderer.ceilingMap[x][y] = -1;
                              RaycastRenderer.overlayVisible = true;
                              break;
                            }
                            case 73: {
                              RaycastRenderer.ceilingMap[x][y] = 31;
                              break;
                            }
                            case 79: {
                              RaycastRenderer.ceilingMap[x][y] = 23;
                              entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 22, (Unit[])null, (String)null));
                              break;
                            }
                            case 87: {
                              RaycastRenderer.ceilingMap[x][y] = 30;
                              break;
                            }
                            default: {
                              RaycastRenderer.ceilingMap[x][y] = 6;
                            }
                          }
                        }

                        upIn.read();
                        upIn.read();
                      }

                      upIn.close();
                      String downPath = "/maps/" + mapIndex + "_down.txt";
                      InputStream downIn = LevelLoader.class.getResourceAsStream(downPath);
                      StringBuffer downNumber = new StringBuffer();

                      int ch4;
                      while((ch4 = downIn.read()) != -1) {
                        if(ch4 == 32) {
                          RaycastRenderer.floorMapWidth = Integer.parseInt(downNumber.toString());
                          downNumber.delete(0, downNumber.length());

                          int ch5;
                          while((ch5 = downIn.read()) != -1) {
                            if(ch5 == 13) {
                              downIn.read();
                              RaycastRenderer.floorMapHeight = Integer.parseInt(downNumber.toString());
                              RaycastRenderer.floorMap = new byte[RaycastRenderer.floorMapWidth][RaycastRenderer.floorMapHeight];

                              for(int y = 0; y < RaycastRenderer.floorMapHeight; ++y) {
                                int cell;
                                for(int x = 0; x < RaycastRenderer.floorMapWidth && (cell = downIn.read()) != -1; ++x) {
                                  RaycastRenderer.floorMap[x][y] = (byte)cell;
                                  // Every floor cell is translated: five listed codes get their
                                  // own values, and any other code becomes 5.
                                  switch(cell) {
                                    case 46: {
                                      RaycastRenderer.floorMap[x][y] = 68;
                                      break;
                                    }
                                    case 73: {
                                      RaycastRenderer.floorMap[x][y] = 31;
                                      break;
                                    }
                                    case 84: {
                                      RaycastRenderer.floorMap[x][y] = 32;
                                      break;
                                    }
                                    case 87: {
                                      RaycastRenderer.floorMap[x][y] = 30;
                                      break;
                                    }
                                    case 89: {
                                      RaycastRenderer.floorMap[x][y] = 62;
                                      break;
                                    }
                                    default: {
                                      RaycastRenderer.floorMap[x][y] = 5;
                                    }
                                  }
                                }

                                downIn.read();
                                downIn.read();
                              }

                              downIn.close();
                              return;
                            }

                            downNumber.append((char)ch5);
                          }

                          return;
                        }

                        downNumber.append((char)ch4);
                      }

                      return;
                    }

                    upNumber.append((char)ch3);
                  }

                  return;
                }

                upNumber.append((char)ch2);
              }

              return;
            }

            number.append((char)ch1);
          }

          return;
        }

        number.append((char)ch);
      }

    } catch (Exception e) {
      // A missing resource gives a null stream from getResourceAsStream, and the resulting
      // NullPointerException is caught here. Maps read before the failure stay set, and the rest
      // stay null.
      e.printStackTrace();
    }
  }

  /**
   * Each scan walks mainMap in row order. markWallPatterns and markWallPixels overwrite grid slots,
   * while markBlockedEdges, paintEdge and setPixel only fill empty ones, so the scan order in
   * enterLevel decides which wins.
   */
  private static void scanWalls() {
    for(int y = 0; y < RaycastRenderer.gridHeight; ++y) {
      for(int x = 0; x < RaycastRenderer.gridWidth; ++x) {
        byte cell = RaycastRenderer.mainMap[x][y];
        switch(cell) {
          // Each wall code here overwrites the cell's four lines with its value, adds a decal
          // pattern on the bottom row and blocks the cell in the collision map.
          case 72: {
            markWallPatterns(x, y, 1, null, null, null, RaycastRenderer.decalPatterns[0]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 104: {
            markWallPatterns(x, y, 17, null, null, null, RaycastRenderer.decalPatterns[0]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 66: {
            markWallPatterns(x, y, 1, null, null, null, RaycastRenderer.decalPatterns[3]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 85: {
            markWallPatterns(x, y, 1, null, null, null, RaycastRenderer.decalPatterns[4]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 117: {
            // Code 117 gives the left and top lines decal 6 and the right and bottom lines decal
            // 0.
            markWallPatterns(x, y, 1, RaycastRenderer.decalPatterns[6], RaycastRenderer.decalPatterns[0], RaycastRenderer.decalPatterns[6], RaycastRenderer.decalPatterns[0]);
            markTileRect(x, y, 1, 5);
          }
        }
      }
    }

  }

  private static void scanDoors() {
    for(int y = 0; y < RaycastRenderer.gridHeight; ++y) {
      for(int x = 0; x < RaycastRenderer.gridWidth; ++x) {
        byte cell = RaycastRenderer.mainMap[x][y];
        switch(cell) {
          // Codes 65 and 97 put decal 1 on the top and bottom rows, and codes 109 and 87 put one
          // decal on all four lines. Each of these codes blocks the cell.
          case 65: {
            markWallPatterns(x, y, 1, null, null, RaycastRenderer.decalPatterns[1], RaycastRenderer.decalPatterns[1]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 97: {
            markWallPatterns(x, y, 20, null, null, RaycastRenderer.decalPatterns[1], RaycastRenderer.decalPatterns[1]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 109: {
            markWallPatterns(x, y, 1, RaycastRenderer.decalPatterns[5], RaycastRenderer.decalPatterns[5], RaycastRenderer.decalPatterns[5], RaycastRenderer.decalPatterns[5]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 87: {
            markWallPatterns(x, y, 1, RaycastRenderer.decalPatterns[2], RaycastRenderer.decalPatterns[2], RaycastRenderer.decalPatterns[2], RaycastRenderer.decalPatterns[2]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 35: {
            // Code 35 builds a wall at the top of the cell when the cell above is not code 32;
            // otherwise it builds one at offset 3 when the cell below is not 32. A cell between
            // two 32s gets nothing. The code reads y - 1 and y + 1, so it must not sit on the
            // first or last row.
            if(RaycastRenderer.mainMap[x][y - 1] != 32) {
              buildWall(x, y, true, 0, tileOpaqueB, 65546);
            } else if(RaycastRenderer.mainMap[x][y + 1] != 32) {
              buildWall(x, y, true, 3, tileOpaqueB, 65546);
            }
          }
        }
      }
    }

  }

  private static void scanSwitches() {
    for(int y = 0; y < RaycastRenderer.gridHeight; ++y) {
      for(int x = 0; x < RaycastRenderer.gridWidth; ++x) {
        byte cell = RaycastRenderer.mainMap[x][y];
        switch(cell) {
          // Codes 67 and 98 paint decal 6 on the left and top lines and decal 0 on the right and
          // bottom lines, and codes 89 and 120 paint plain lines; all four codes block the cell.
          case 67: {
            markWallPatterns(x, y, 23, RaycastRenderer.decalPatterns[6], RaycastRenderer.decalPatterns[0], RaycastRenderer.decalPatterns[6], RaycastRenderer.decalPatterns[0]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 89: {
            markWallPixels(x, y, 20);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 98: {
            markWallPatterns(x, y, 19, RaycastRenderer.decalPatterns[6], RaycastRenderer.decalPatterns[0], RaycastRenderer.decalPatterns[6], RaycastRenderer.decalPatterns[0]);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 105: {
            // Case 105 marks only the first side that faces a -1 ceiling-map cell; case 101 marks
            // every such side.
            if(RaycastRenderer.ceilingMap[x][y + 1] == -1) {
              markWallEdge(x, y, 65560, 1);
            } else if(RaycastRenderer.ceilingMap[x][y - 1] == -1) {
              markWallEdge(x, y, 65560, 3);
            } else if(RaycastRenderer.ceilingMap[x + 1][y] == -1) {
              markWallEdge(x, y, 65560, 0);
            } else if(RaycastRenderer.ceilingMap[x - 1][y] == -1) {
              markWallEdge(x, y, 65560, 2);
            }
            break;
          }
          case 101: {
            // Code 101 reads all four ceilingMap neighbours, so ceilingMap must reach one cell
            // past it on each side.
            if(RaycastRenderer.ceilingMap[x][y + 1] == -1) {
              markWallEdge(x, y, 65557, 1);
            }

            if(RaycastRenderer.ceilingMap[x][y - 1] == -1) {
              markWallEdge(x, y, 65557, 3);
            }

            if(RaycastRenderer.ceilingMap[x + 1][y] == -1) {
              markWallEdge(x, y, 65557, 0);
            }

            if(RaycastRenderer.ceilingMap[x - 1][y] == -1) {
              markWallEdge(x, y, 65557, 2);
            }
            break;
          }
          case 120: {
            markWallPixels(x, y, 17);
            markTileRect(x, y, 1, 5);
            break;
          }
        }
      }
    }

  }

  private static void scanItems() {
    for(int y = 0; y < RaycastRenderer.gridHeight; ++y) {
      for(int x = 0; x < RaycastRenderer.gridWidth; ++x) {
        byte cell = RaycastRenderer.mainMap[x][y];
        switch(cell) {
          case 49: {
            // Codes 49, 50 and 51 block one 2-by-2 quarter of the cell, top-left, bottom-right and
            // bottom-left, both in the wall grids and with 1 in the collision map.
            markBlockedEdges(x, y, 0, 0, 2, 2, 1073807362);
            fillRect(x, y, 0, 0, 2, 2, 1);
            break;
          }
          case 50: {
            markBlockedEdges(x, y, 2, 2, 2, 2, 1073807362);
            fillRect(x, y, 2, 2, 2, 2, 1);
            break;
          }
          case 51: {
            markBlockedEdges(x, y, 0, 2, 2, 2, 1073807362);
            fillRect(x, y, 0, 2, 2, 2, 1);
            break;
          }
          case 43: {
            // Codes 43 and 82 paint all four lines but leave the collision map open.
            markWallPixels(x, y, 65549);
            break;
          }
          case 77: {
            // Code 77 places a type 21 unit at the middle of the cell's bottom edge, blocks the
            // cell and paints its lines with 1, then sets slots 1 and 2 of the bottom row to 7.
            // interact unlocks the minimap for type 21.
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 128, 21, (Unit[])null, RichText.strings[88]));
            markTileRect(x, y, 1, 5);
            markWallPixels(x, y, 1);
            markCornerEdge(x, y, 7, 1, 1);
            markCornerEdge(x, y, 7, 1, 2);
            break;
          }
          case 122: {
            markWallPixels(x, y, 26);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 88: {
            markWallPixels(x, y, 1);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 82: {
            markWallPixels(x, y, 65544);
            break;
          }
          case 80: {
            markWallPixels(x, y, 22);
            markTileRect(x, y, 1, 5);
            break;
          }
          case 81: {
            // Code 81 blocks a 3-by-2 tile area in the grids and a 5-by-4 area around it in the
            // collision map. It also places four type 27 units at x offsets 10 and 86 and y
            // offsets 10 and 54 inside the cell.
            markBlockedEdges(x, y, 0, 0, 3, 2, 1073807371);
            fillRect(x, y, -1, -1, 5, 4, 1);
            entities.addElement(new Unit(x * 128 + 10, y * 128 + 64 - 10, 27, (Unit[])null, (String)null));
            entities.addElement(new Unit(x * 128 + 10, y * 128 + 10, 27, (Unit[])null, (String)null));
            entities.addElement(new Unit(x * 128 + 96 - 10, y * 128 + 64 - 10, 27, (Unit[])null, (String)null));
            entities.addElement(new Unit(x * 128 + 96 - 10, y * 128 + 10, 27, (Unit[])null, (String)null));
          }
        }
      }
    }

  }

  private static void scanPlatforms() {
    for(int y = 0; y < RaycastRenderer.gridHeight; ++y) {
      for(int x = 0; x < RaycastRenderer.gridWidth; ++x) {
        byte cell = RaycastRenderer.mainMap[x][y];
        switch(cell) {
          // Codes 116, 112, 107 and 62 place units of types 32, 33, 35 and 34 at the cell centre;
          // only code 62 also blocks the cell.
          case 116: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 32, (Unit[])null, (String)null));
            break;
          }
          case 112: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 33, (Unit[])null, (String)null));
            break;
          }
          case 107: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 35, (Unit[])null, (String)null));
            break;
          }
          case 62: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 34, (Unit[])null, (String)null));
            markTileRect(x, y, 1, 5);
          }
        }
      }
    }

  }

  private static void scanSpawns() {
    for(int y = 0; y < RaycastRenderer.gridHeight; ++y) {
      for(int x = 0; x < RaycastRenderer.gridWidth; ++x) {
        byte cell = RaycastRenderer.mainMap[x][y];
        switch(cell) {
          case 64: {
            // Code 64 is the player's start, at the cell centre. setStartPosition later overrides
            // it for levels 0 and 4.
            RaycastRenderer.player.posX = x * 128 + 64;
            RaycastRenderer.player.posY = y * 128 + 64;
            break;
          }
          case 70: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 24, (Unit[])null, (String)null));
            break;
          }
          case 75: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 42, (Unit[])null, (String)null));
            break;
          }
          case 73: {
            for(int i = 0; i < 6; ++i) {
              // Code 73 stacks six type 28 units down the cell's centre line at y offsets 10, 31,
              // 52, 73, 94 and 115, then marks the inner 2-by-2 tiles with 1.
              entities.addElement(new Unit(x * 128 + 64, y * 128 + i * 21 + 10, 28, (Unit[])null, (String)null));
            }

            markTileRect(x, y, -1, 1);
            break;
          }
          case 63: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 128 - 32, 38, (Unit[])null, (String)null));
            break;
          }
          case 125: {
            entities.addElement(new Unit(x * 128 + 96, y * 128 + 64, 39, (Unit[])null, (String)null));
            break;
          }
          case 33: {
            entities.addElement(new Unit(x * 128 + 32, y * 128 + 64, 39, (Unit[])null, (String)null));
            break;
          }
          case 86: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 26, (Unit[])null, (String)null));
            break;
          }
          case 83: {
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 23, (Unit[])null, (String)null));
            break;
          }
          case 47: {
            for(int i = 0; i < 6; ++i) {
              // Code 47 lays the six type 28 units along the diagonal from (10, 10) to (115, 115)
              // in the cell instead.
              entities.addElement(new Unit(x * 128 + i * 21 + 10, y * 128 + i * 21 + 10, 28, (Unit[])null, (String)null));
            }

            markTileRect(x, y, -1, 1);
            break;
          }
          case 79: {
            // Code 79 places a type 19 unit holding one type 20 child. This is code 79 in the main
            // map; the same code in the _up file is handled by loadMap.
            entities.addElement(new Unit(x * 128 + 64, y * 128 + 64, 19, new Unit[]{new Unit(0, 0, 20, (Unit[])null, (String)null)}, (String)null));
          }
        }
      }
    }

  }

  private static int readInt() throws IOException {
    // DataInputStream reads four bytes, big-endian.
    return levelInput.readInt();
  }

  private static int[] readIntArray() throws IOException {
    // Arrays are stored as a count followed by that many entries. readObjectArray and readVector
    // use the same layout with nested records.
    int[] values = new int[readInt()];

    for(int i = 0; i < values.length; ++i) {
      values[i] = readInt();
    }

    return values;
  }

  private static Object[] readObjectArray() throws IOException {
    Object[] values = new Object[readInt()];

    for(int i = 0; i < values.length; ++i) {
      values[i] = readObject();
    }

    return values;
  }

  private static Vector readVector() throws IOException {
    int count = readInt();
    Vector values = new Vector(count);

    for(int i = 0; i < count; ++i) {
      values.addElement(readObject());
    }

    return values;
  }

  private static Object readObject() throws IOException {
    // Every record starts with its kind, and its fields follow in the order the case reads them.
    int kind = readInt();
    switch(kind) {
      case 0: {
        // Java evaluates arguments left to right, so these reads fill the constructor's parameters
        // in order.
        return new Unit(readInt(), readInt(), readInt(), readInt(), readInt());
      }
      case 1:
      case 2: {
        // Kinds 1 and 2 place a unit at a position, with child records and a name index; kind 2
        // adds a variant field at the end.
        int x = readInt();
        int y = readInt();
        int type = readInt();
        Object[] children = readObjectArray();
        int nameIndex = readInt();
        Unit unit = new Unit(x, y, type, children, entityTypeNames[nameIndex]);
        if(kind == 2) {
          unit.variant = readInt();
        }

        return unit;
      }
      case 3:
      case 4:
      case 7: {
        // Kinds 3, 4 and 7 build a unit from a route, with a speed, a looping flag and an angle.
        // Kind 4 appends a variant, and kind 7 appends a destination and drops the waypoints.
        int type = readInt();
        Object[] children = readObjectArray();
        int nameIndex = readInt();
        int[] route = readIntArray();
        int speed = readInt();
        int looping = readInt();
        int angle = readInt();
        Unit unit = Unit.createWithFlags(type, children, entityTypeNames[nameIndex], route, speed, looping != 0, angle);
        if(kind == 4) {
          unit.variant = readInt();
        }

        if(kind == 7) {
          unit.setDestination(readInt(), readInt());
          unit.waypoints = null;
        }

        return unit;
      }
      case 5:
      case 6: {
        // Kinds 5 and 6 build a unit from its route alone; kind 5 then reads an explicit position.
        int type = readInt();
        Object[] children = readObjectArray();
        int nameIndex = readInt();
        int[] route = readIntArray();
        Unit unit = Unit.createFromRoute(type, children, entityTypeNames[nameIndex], route);
        if(kind == 5) {
          unit.posX = readInt();
          unit.posY = readInt();
        }

        return unit;
      }
      case 8: {
        // Replaces buttonStates, which loadLevelData left null. flagValue and many handlers read
        // it, so this record must come before any door that uses a flag index.
        GameScreen2.buttonStates = readIntArray();
        return null;
      }
      case 9: {
        GameScreen2.addWallDecal(readInt(), readInt(), readInt(), readInt(), readInt());
        return null;
      }
      case 10: {
        int cellX = readInt();
        int cellY = readInt();
        int flagIndex = readInt();
        int span = readInt();
        int horizontal = readInt();
        int position = readInt();
        int patternIndex = readInt();
        // Door records store each pattern as an index into tileSets; kind 11 adds a second pattern
        // and a flip flag.
        addDoor(cellX, cellY, flagIndex, span, horizontal != 0, position, tileSets[patternIndex]);
        return null;
      }
      case 11: {
        int cellX = readInt();
        int cellY = readInt();
        int flagIndex = readInt();
        int span = readInt();
        int horizontal = readInt();
        int position = readInt();
        int patternIndex = readInt();
        int secondPatternIndex = readInt();
        int flip = readInt();
        addDoorFull(cellX, cellY, flagIndex, span, horizontal != 0, position, tileSets[patternIndex], tileSets[secondPatternIndex], flip != 0);
        return null;
      }
      case 12: {
        // A batch: the stored time, type 13 and a Vector of nested records, each of which
        // dispatchEntityEvent treats as an event.
        return makeDataEvent(readInt(), 13, readVector());
      }
      case 13: {
        // Kinds 13, 14 and 15 store time, type and arguments in header order, as 3, 5 or 10 ints.
        return makeEvent3(readInt(), readInt(), readInt());
      }
      case 14: {
        return makeEvent5(readInt(), readInt(), readInt(), readInt(), readInt());
      }
      case 15: {
        return makeEvent10(readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt());
      }
      case 16: {
        // Time, type, and then one nested record as the payload.
        return makeDataEvent(readInt(), readInt(), readObject());
      }
      case 18: {
        // A name string by index, usable for example as the text of a type 22 event.
        return entityTypeNames[readInt()];
      }
      case 19: {
        int x = readInt();
        int y = readInt();
        int width = readInt();
        int height = readInt();
        int nameIndex = readInt();
        int flag = readInt();
        // The nested record is cast to Object[], so it must be an event record.
        Object[] children = (Object[])readObject();
        String name = entityTypeNames[nameIndex];
        return Unit.createTrigger(x, y, width, height, children, name, flag != 0);
      }
      case 20: {
        int x = readInt();
        int y = readInt();
        int width = readInt();
        int height = readInt();
        int flag = readInt();
        int first = readInt();
        int second = readInt();
        // Two nested records follow, the enter and leave events, read in that order.
        Object enterEvent = readObject();
        Object leaveEvent = readObject();
        GameScreen2.addEffect(x, y, width, height, enterEvent, leaveEvent, first, second, flag != 0);
        return null;
      }
      case 21: {
        addEntity(readInt(), readInt(), readInt(), readInt(), readInt(), (Object[])readObject());
        return null;
      }
      case 22: {
        return Unit.createSimple(readInt(), readInt(), readInt());
      }
      case 23: {
        // Kinds 23 and 24 read a nested record and add it to actors or entities, which showLevel
        // has already assigned.
        actors.addElement(readObject());
        return null;
      }
      case 24: {
        entities.addElement(readObject());
        return null;
      }
      case 27: {
        pendingEvent = readObject();
        return null;
      }
      case 28: {
        int cellX = readInt();
        int cellY = readInt();
        int horizontal = readInt();
        int offset = readInt();
        int patternIndex = readInt();
        int valueIndex = readInt();
        // Wall record: pattern 0 picks tileOpaqueA and any other value tileOpaqueB, and value
        // index 0 picks 65552 and any other value 65546.
        buildWall(cellX, cellY, horizontal != 0, offset, patternIndex == 0 ? tileOpaqueA : tileOpaqueB, valueIndex == 0? 65552 : 65546);
        return null;
      }
      case 29: {
        deferredEvent = readObject();
        return null;
      }
      case 30: {
        // Level totals for secrets, enemies and treasures, in that order.
        GameScreen2.secretCount = readInt();
        GameScreen2.enemyCount = readInt();
        GameScreen2.treasureCount = readInt();
        return null;
      }
      case 31: {
        int x = readInt();
        int y = readInt();
        int flag = readInt();
        return GameScreen2.createRandomTarget(x, y, flag != 0);
      }
      case 32: {
        // Sets the boss used by types 14, 15 and 28; the nested record must build a Unit or the
        // cast fails.
        return GameScreen2.boss = (Unit)readObject();
      }
      case 33: {
        int x = readInt();
        int y = readInt();
        return GameScreen2.createTarget(x, y);
      }
      default: {
        // Any other kind reads nothing further and yields null.
        return null;
      }
    }
  }

  private static void loadPakFile() throws IOException {
    // Level 0 has no object file. A file holds a signed 16-bit record count, then for each record
    // a 16-bit value that is read and ignored, followed by one readObject record. Return values
    // are dropped, so at this level only records with side effects matter.
    if(levelIndex != 0) {
      String path = "/obj_" + levelIndex + ".pak";
      levelInput = new DataInputStream(LevelLoader.class.getResourceAsStream(path));
      int count = levelInput.readShort();

      for(int i = 0; i < count; ++i) {
        levelInput.readShort();
        readObject();
      }

      levelInput.close();
      levelInput = null;
    }
  }

  private static void setupLevel3() {
    // Hand-placed level 3 geometry, drawn before the object file is read: bottom-row slots on cell
    // (2, 10), three walls at offset 3 across cells 14..16 of rows 13 and 5, and three overwritten
    // edges at cells (10, 8), (11, 7) and (10, 7).
    markCornerEdge(2, 10, 7, 1, 1);
    markCornerEdge(2, 10, 7, 1, 2);
    buildWall(14, 13, true, 3, tileOpaqueA, 65552);
    buildWall(15, 13, true, 3, tileOpaqueA, 65552);
    buildWall(16, 13, true, 3, tileOpaqueA, 65552);
    buildWall(14, 5, true, 3, tileOpaqueA, 65552);
    buildWall(15, 5, true, 3, tileOpaqueA, 65552);
    buildWall(16, 5, true, 3, tileOpaqueA, 65552);
    // The even and odd values differ only by 256, bit 8, matching the parity bit the other grid
    // writers add; sidePattern's 19 and 275 differ the same way.
    int even = 65558;
    int odd = 65814;
    int[] gatePattern = new int[]{even, odd, even, odd};
    int[] sidePattern = new int[]{19, 275, 19, 275};
    int[] plainPattern = new int[]{1, 1, 1, 1};
    paintEdge(10, 8, true, 0, gatePattern, 0, true);
    paintEdge(11, 7, false, 0, plainPattern, 0, true);
    paintEdge(10, 7, false, 0, sidePattern, 0, true);
  }

  private static void setupLevel6() {
    int[] pattern = new int[]{22, 278, 22, 278};
    // Overwrites the top line of cells 19, 20, 21 and 23 on row 7 with the same alternating
    // pattern.
    paintEdge(19, 7, true, 0, pattern, 0, true);
    paintEdge(20, 7, true, 0, pattern, 0, true);
    paintEdge(21, 7, true, 0, pattern, 0, true);
    paintEdge(23, 7, true, 0, pattern, 0, true);
  }

  private static void startStage(int level) {
    // startStage runs after enterLevel and setStartPosition, so the object file sees fresh lists
    // and the scanned map.
    pendingEvent = null;
    deferredEvent = null;
    GameScreen2.timerEnabled = false;
    if(level == 3) {
      setupLevel3();
    } else if(level == 6) {
      setupLevel6();
    }

    try {
      loadPakFile();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if(level == 7) {
      // Positions 11..14 of entities must hold units. All four start in state 2 with variant index
      // 0 until the script switches them on.
      for(int i = 11; i < 15; ++i) {
        Unit unit;
        (unit = (Unit)entities.elementAt(i)).state = 2;
        RaycastRenderer.variantIndex[unit.variant] = 0;
      }

      Vector script;
      (script = new Vector(34)).addElement(makeEvent3(0, 5, 0));
      script.addElement(makeEvent5(1, 7, 1216, 1088, 1000));
      script.addElement(makeEvent5(1, 6, -90, 0, 300));
      script.addElement(makeEvent5(500, 6, -135, 0, 500));
      script.addElement(makeEvent5(1000, 7, 960, 960, 1000));
      script.addElement(makeEvent3(1000, 10, 1));
      script.addElement(makeEvent5(14000, 20, 0, 1, 0));
      script.addElement(makeEvent10(5000, 21, 1, 1, 1, 1, 36, 40, 4, 4));
      script.addElement(makeEvent5(3000, 7, 704, 960, 1000));
      script.addElement(makeEvent5(3500, 6, 90, 0, 500));
      script.addElement(makeEvent5(4500, 27, 14, 1, 1));
      script.addElement(makeEvent5(5000, 7, 448, 704, 1000));
      script.addElement(makeEvent5(5500, 6, 180, 0, 500));
      script.addElement(makeEvent5(6500, 27, 11, 1, 1));
      script.addElement(makeEvent5(7000, 7, 704, 448, 1000));
      script.addElement(makeEvent5(7500, 6, -90, 0, 500));
      script.addElement(makeEvent5(8500, 27, 13, 1, 1));
      script.addElement(makeEvent5(9000, 7, 960, 704, 1000));
      script.addElement(makeEvent5(9500, 6, 0, 0, 500));
      script.addElement(makeEvent5(10500, 27, 12, 1, 1));
      script.addElement(makeEvent5(11500, 6, 180, -1, 1500));
      script.addElement(makeEvent3(11500, 0, 4));
      script.addElement(makeEvent3(11800, 0, 0));
      script.addElement(makeEvent3(12000, 0, 4));
      script.addElement(makeEvent3(12400, 0, 0));
      script.addElement(makeEvent3(12700, 0, 4));
      script.addElement(makeEvent3(13000, 0, 0));
      script.addElement(makeEvent3(13500, 14, 1));
      script.addElement(makeEvent5(14000, 7, 960, 960, 2000));
      script.addElement(makeEvent5(14000, 6, -135, 0, 2000));
      script.addElement(makeEvent5(16000, 7, 1242, 929, 1000));
      script.addElement(makeEvent5(16000, 6, 180, 0, 800));
      script.addElement(makeEvent3(17000, 10, 1));
      script.addElement(makeEvent3(18001, 5, 1));
      // The whole script runs as one type 13 batch, the enter event of an effect placed at 1024,
      // 1152 with size 256 by 256.
      GameScreen2.addEffect(1024, 1152, 256, 256, makeDataEvent(0, 13, script), (String)null, -1, -1, true);
    }

  }

  /**
   * levelItems holds {type, seen} pairs. Variant n refers to pair n - 1, and variant 0 is not
   * tracked. The flag is set only when the stored type matches the unit's type.
   */
  private static void markSeen(Unit unit) {
    int index;
    if((index = unit.variant - 1) < 0) {
      return;
    }

    index <<= 1;
    if(GameScreen2.levelItems[index] != unit.type) {
      return;
    }

    GameScreen2.levelItems[index + 1] = 1;
  }

  public static void saveProgress() {
    // progress[levelIndex] holds {type, seen} pairs in the same layout as levelItems.
    byte[] record = GameScreen2.progress[levelIndex];

    // Only seen flags at odd indices are copied, and none is ever cleared, so a record only gains
    // items. The loop reads levelItems up to the record's length.
    for(int i = 1; i < record.length; i += 2) {
      if(GameScreen2.levelItems[i] != 0) {
        record[i] = 1;
      }
    }

    byte reached;
    // progress[0][0] keeps the highest levelIndex + 1 saved so far; it is raised, never lowered.
    // loadLevelData reads item records only from index 1 up.
    if(GameScreen2.progress[0][0] < (reached = (byte)(levelIndex + 1))) {
      GameScreen2.progress[0][0] = reached;
    }

    GameScreen2.instance.saveRecordStore(1, levelIndex);
  }

  private static void loadLevelData(int level) {
    boolean countAll = GameScreen2.optionsRecord[2] == 0;
    // When optionsRecord[2] is zero, sightAngle is 60 << 3 = 480 and every earlier item counts;
    // otherwise it is 90 << 3 = 720 and only items marked seen count.
    Unit.sightAngle = (countAll?60:90) << 3;
    pickupCount = 0;
    coinCount = 0;
    if(GameScreen2.spareClips == null) {
      GameScreen2.spareClips = new int[5];
    }

    if(GameScreen2.weaponUnlocked == null) {
      GameScreen2.weaponUnlocked = new int[5];
    }

    if(GameScreen2.clipsFound == null) {
      GameScreen2.clipsFound = new int[5];
    }

    // Each slot starts at -1 in clipsFound, so one find gives 0 and two give 1.
    for(int i = 0; i < 5; ++i) {
      GameScreen2.weaponUnlocked[i] = 0;
      GameScreen2.spareClips[i] = 0;
      GameScreen2.clipsFound[i] = -1;
    }

    // Items from level 1 up to the level before this one rebuild the player's stock: type 2 counts
    // a pickup, type 46 a coin, types 11 and 12 a clip for slots 2 and 3, and any other type
    // unlocks slot type - 4 and counts a clip there.
    for(int previous = 1; previous < level; ++previous) {
      byte[] record;
      int length = (record = GameScreen2.progress[previous]).length;

      for(int i = 0; i < length; i += 2) {
        if(countAll || record[i + 1] != 0) {
          int slot;
          switch(slot = record[i]) {
            case 2: {
              ++pickupCount;
              continue;
            }
            case 46: {
              ++coinCount;
              continue;
            }
            case 11:
            case 12: {
              slot -= 9;
              ++GameScreen2.clipsFound[slot];
              continue;
            }
            default: {
              slot -= 4;
              GameScreen2.weaponUnlocked[slot] = 1;
              ++GameScreen2.clipsFound[slot];
            }
          }
        }
      }
    }

    // Health starts full at the coin-based maximum, 130 with 3 coins.
    GameScreen2.playerHealth = GameScreen2.maxHealth = 100 + 10 * coinCount;
    GameScreen2.displayedHealth = GameScreen2.maxHealth;
    // Slots 0 and 1 start with a stock of -1 whatever was found; the other slots take their
    // clipsFound count as their spare stock.
    GameScreen2.clipsFound[0] = GameScreen2.clipsFound[1] = -1;

    for(int i = 0; i < 5; ++i) {
      GameScreen2.spareClips[i] = GameScreen2.clipsFound[i];
    }

    fillClips();
    // The starting and pending weapon is the highest slot with ammo.
    GameScreen2.currentWeapon = GameScreen2.pendingWeapon = lastNonZeroIndex();
    byte[] defaults;
    // levelItems copies this level's default item types, and every seen flag starts at 0.
    GameScreen2.levelItems = new byte[(defaults = GameScreen2.defaultProgress[level]).length];

    for(int i = 0; i < defaults.length; i += 2) {
      GameScreen2.levelItems[i] = defaults[i];
    }

    // buttonStates stays null until the object file's kind 8 record sets it.
    GameScreen2.buttonStates = null;
  }

  private static void setStartPosition(int level) {
    // Called after enterLevel, so levels 0 and 4 replace the spawn point found by scanSpawns. Each
    // level selects a palette and a heading; level 5 also sets the alternate palette and
    // timerDisabled, and level 4 unlocks the minimap.
    switch(level) {
      case 0: {
        RaycastRenderer.player.posX = 448;
        RaycastRenderer.player.posY = 320;
        RaycastRenderer.player.heading = 120;
        RaycastRenderer.viewAngle = 120;
        RaycastRenderer.targetX = 384;
        RaycastRenderer.targetY = 384;
        RaycastRenderer.selectPalette(3);
        break;
      }
      case 1:
      // Level 1 and any unlisted level use palette 0 and heading 335.
      default: {
        RaycastRenderer.selectPalette(0);
        RaycastRenderer.player.heading = 335;
        break;
      }
      case 5: {
        RaycastRenderer.selectPalette(2);
        RaycastRenderer.player.heading = 270;
        RaycastRenderer.alternatePalette = true;
        GameScreen2.timerDisabled = true;
        break;
      }
      case 3: {
        RaycastRenderer.selectPalette(0);
        RaycastRenderer.player.heading = 0;
        break;
      }
      case 2: {
        RaycastRenderer.selectPalette(0);
        RaycastRenderer.player.heading = 180;
        break;
      }
      case 6: {
        RaycastRenderer.selectPalette(0);
        RaycastRenderer.player.heading = 270;
        break;
      }
      case 7: {
        RaycastRenderer.player.heading = 0;
        RaycastRenderer.viewAngle = 0;
        RaycastRenderer.selectPalette(0);
        break;
      }
      case 4: {
        RaycastRenderer.selectPalette(0);
        RaycastRenderer.player.posX = 3648;
        RaycastRenderer.player.posY = 448;
        RaycastRenderer.player.heading = 115;
        GameScreen2.minimapUnlocked = true;
        break;
      }
    }

  }

  private static void enterLevel(int level, boolean reuseMap) {
    GameScreen2.bossActive = false;
    if(level == 6) {
      // Level 6 shuffles the step order with 100 random swaps.
      GameScreen2.stepOrder = new int[4];

      for(int i = 0; i < 4; ++i) {
        GameScreen2.stepOrder[i] = i;
      }

      for(int i = 0; i < 100; ++i) {
        int first = GameScreen2.randomInt(4);
        int second = GameScreen2.randomInt(4);
        int swap = GameScreen2.stepOrder[first];
        GameScreen2.stepOrder[first] = GameScreen2.stepOrder[second];
        GameScreen2.stepOrder[second] = swap;
      }

      // The first step must never be step 0
      if(GameScreen2.stepOrder[0] == 0) {
        int pick = GameScreen2.randomInt(3) + 1;
        GameScreen2.stepOrder[0] = GameScreen2.stepOrder[pick];
        GameScreen2.stepOrder[pick] = 0;
      }

      GameScreen2.nextStep = 0;
    }

    // triesLeft resets to 4 on every level, while stepOrder and nextStep are set only for level 6.
    GameScreen2.triesLeft = 4;
    pendingEvent = null;
    deferredEvent = null;
    GameScreen2.boostBarDirty = true;
    GameScreen2.fireButtonDirty = true;
    GameScreen2.targetDirty = true;
    GameScreen2.healthBarDirty = true;
    GameScreen2.ammoDirty = true;
    GameScreen2.weaponIconDirty = true;
    GameScreen2.boostLevel = GameScreen2.boostCapacity;
    GameScreen2.sprintMode = false;
    RaycastRenderer.shadeOffset = 0;
    // Game time restarts at 0, so event due times and timer ends are measured within the level.
    GameScreen2.gameTimeMillis = 0L;
    GameScreen2.blinkTime = 0L;
    GameScreen2.playerAlive = true;
    RaycastRenderer.turnEndTime = GameScreen2.gameTimeMillis;
    RaycastRenderer.moveEndTime = GameScreen2.gameTimeMillis;
    RaycastRenderer.viewAngle = 110;
    RaycastRenderer.turnAmount = 1;
    GameScreen2.fastForward = false;
    RaycastRenderer.followPlayer = true;
    weaponOffset = 0;
    GameScreen2.currentWeapon = 0;
    GameScreen2.timerDisabled = false;
    GameScreen2.minimapUnlocked = false;
    GameScreen2.minimapVisible = false;
    RaycastRenderer.alternatePalette = false;
    doorSprites.removeAllElements();
    GameScreen2.effectQueue.removeAllElements();
    GameScreen2.zoneEvents.removeAllElements();
    actors.removeAllElements();
    // entities is emptied before loadMap, which adds type 22 units for the _up file's code 79
    // cells.
    entities.removeAllElements();
    pendingEvents.removeAllElements();
    GameScreen2.messageLines.removeAllElements();
    GameScreen2.fireState = 0;
    GameScreen2.animStep = 0;
    GameScreen2.nTarget = null;
    RaycastRenderer.focusedEntity = null;
    RaycastRenderer.targetSprite = null;
    GameScreen2.showWarning = false;
    GameScreen2.setAllDirty();
    Graphics graphics = GameScreen2.hudBuffer.getGraphics();
    graphics.drawImage(GameScreen2.hudBackground, 0, 0, 0);
    // nextId restarts before the object file's kind 21 records use it.
    nextId = 0;
    loadLevelData(level);
    loadMap(level);
    if(!reuseMap) {
      GameScreen2.mapCollision = null;
      System.gc();
      // Each map cell is 4 by 4 collision tiles, stored [row][column]: a map 30 wide and 20 high
      // gives 80 rows of 120 columns.
      GameScreen2.mapCollision = new byte[RaycastRenderer.gridHeight * 4][RaycastRenderer.gridWidth * 4];
      GameScreen2.worldView.resetGrids();
    } else {
      // For the same level, the old array is cleared and kept, which assumes the reloaded map has
      // the same size.
      for(int row = 0; row < GameScreen2.mapCollision.length; ++row) {
        for(int column = 0; column < GameScreen2.mapCollision[0].length; ++column) {
          GameScreen2.mapCollision[row][column] = 0;
        }
      }
    }

    // Block the border of the collision map
    int lastColumn = GameScreen2.mapCollision[0].length - 1;

    for(int row = 0; row < GameScreen2.mapCollision.length; ++row) {
      byte[] line = GameScreen2.mapCollision[row];
      GameScreen2.mapCollision[row][lastColumn] = 1;
      line[0] = 1;
    }

    int lastRow = GameScreen2.mapCollision.length - 1;

    for(int column = 0; column < GameScreen2.mapCollision[0].length; ++column) {
      byte[] firstLine = GameScreen2.mapCollision[0];
      GameScreen2.mapCollision[lastRow][column] = 1;
      firstLine[column] = 1;
    }

    // scanSwitches reads ceilingMap, so the scans must follow loadMap.
    scanWalls();
    scanDoors();
    scanSwitches();
    scanItems();
    scanPlatforms();
    scanSpawns();
    GameScreen2.collectGarbage();
    actors.addElement(RaycastRenderer.player);
  }

  public static void showLevel(int level, int progressStart, int progressEnd) {
    // The marker starts at (-100, -20) and the level counters start at zero; a kind 30 record sets
    // the totals later.
    GameScreen2.markerX = -100;
    GameScreen2.markerY = -20;
    weaponOffset = 50;
    weaponOffsetTarget = 0;
    GameScreen2.treasureCount = 0;
    GameScreen2.treasuresFound = 0;
    GameScreen2.secretCount = 0;
    GameScreen2.secretsFound = 0;
    GameScreen2.enemyCount = 0;
    GameScreen2.enemiesKilled = 0;
    // Reloading the same level skips texture and minimap loading and reuses the collision array.
    boolean sameLevel = levelIndex == level;
    if(!sameLevel) {
      levelIndex = level;
    }

    if(levelIndex > 7) {
      levelIndex = 0;
    }

    // actors and entities become the renderer's own Vector objects, so both sides share the same
    // lists.
    entities = RaycastRenderer.spriteEntities;
    actors = RaycastRenderer.pendingEntities;
    if(!sameLevel) {
      // Every one of the 98 tile objects drops its pixels. The ranges 8..16, 72..78, 81..86 and
      // 89..93 are then marked needed for the levels that use them, plus the level's texture set
      // below.
      for(int i = 0; i < 98; ++i) {
        GameScreen2.tileObjects[i].pixels = null;
        GameScreen2.tileObjects[i].needed = false;
      }

      if(levelIndex != 0 && levelIndex != 7 && levelIndex != 5) {
        for(int i = 8; i <= 16; ++i) {
          GameScreen2.tileObjects[i].needed = true;
        }
      }

      if(levelIndex == 2 || levelIndex == 3 || levelIndex == 4 || levelIndex == 6) {
        for(int i = 72; i <= 78; ++i) {
          GameScreen2.tileObjects[i].needed = true;
        }
      }

      if(levelIndex == 5 || levelIndex == 6) {
        for(int i = 81; i <= 86; ++i) {
          GameScreen2.tileObjects[i].needed = true;
        }
      }

      if(levelIndex == 7) {
        for(int i = 89; i <= 93; ++i) {
          GameScreen2.tileObjects[i].needed = true;
        }
      }

      // The minimap image is entry 30 plus a per-level offset in the interface pack: levels 0, 1
      // and 7 use 30, levels 2 and 4 use 31, level 3 uses 32, level 5 uses 33 and level 6 uses 34.
      int imageIndex = 30;
      GameScreen2.resourceLoader.load(GameScreen2.interfacePakPath);
      GameScreen2.minimapScrollY = 0;
      GameScreen2.minimapScrollX = 0;
      switch(levelIndex) {
        case 1: {
          GameScreen2.minimapScrollX = 4;
          break;
        }
        case 2:
        case 4: {
          ++imageIndex;
          break;
        }
        case 3: {
          imageIndex += 2;
          GameScreen2.markerX = 53;
          GameScreen2.markerY = 53;
          break;
        }
        case 5: {
          imageIndex += 3;
          break;
        }
        case 6: {
          imageIndex += 4;
        }
      }

      GameScreen2.resourceLoader.skip(imageIndex);
      GameScreen2.minimapImage = GameScreen2.loadImage();
      // The minimap image is centred on (64, 41).
      GameScreen2.minimapX = 64 - GameScreen2.minimapImage.getWidth() / 2;
      GameScreen2.minimapY = 41 - GameScreen2.minimapImage.getHeight() / 2;
      GameScreen2.resourceLoader.unload();
      GameScreen2.collectGarbage();
      int[] indices;
      int count = (indices = GameScreen2.levelTextureSets[levelIndex == 4?2:levelIndex]).length;

      for(int i = 0; i < count; ++i) {
        GameScreen2.tileObjects[indices[i]].needed = true;
      }

      RaycastRenderer.resetColorTable();
      GameScreen2.resourceLoader.load(GameScreen2.texturePakPath);
      int loadEnd = progressEnd - 10;

      // Entries are read in index order, so an unneeded entry must still be skipped to keep the
      // pack's position in step with i.
      for(int i = 0; i < 98; ++i) {
        if(GameScreen2.tileObjects[i].needed) {
          pendingBytes = GameScreen2.resourceLoader.readEntry();
          GameScreen2.tileObjects[i].load(pendingBytes);
          pendingBytes = null;
          GameScreen2.collectGarbage();
        } else {
          GameScreen2.resourceLoader.skip(1);
        }

        // Progress moves linearly from progressStart to progressEnd - 10 over the 98 entries; with
        // 0 and 100, entry 48 reports 90 * 49 / 98 = 45.
        GameScreen2.instance.runLoadingStep(progressStart + (loadEnd - progressStart) * (i + 1) / 98);
      }

      GameScreen2.resourceLoader.unload();
      GameScreen2.instance.runLoadingStep(progressEnd - 5);
      RaycastRenderer.buildPalettes();
      GameScreen2.reloadTextBundle();
    }

    GameScreen2.turretMode = false;
    // enterLevel scans the map, setStartPosition adjusts the start, and startStage reads the
    // object file, so door sprites exist only after startStage returns.
    enterLevel(levelIndex, sameLevel);
    setStartPosition(levelIndex);
    GameScreen2.instance.runLoadingStep(progressEnd);
    GameScreen2.clearKeys();
    GameScreen2.gameSpeed = 0;
    GameScreen2.collectGarbage();
    startStage(levelIndex);
    // doorSprites become layers here, after the object file has added its door sprites. Hitbox tile
    // indices refer to positions in this array.
    RaycastRenderer.layers = new SpinSprite[doorSprites.size()];

    for(int i = 0; i < RaycastRenderer.layers.length; ++i) {
      RaycastRenderer.layers[i] = (SpinSprite)doorSprites.elementAt(i);
    }

    // Actors added by the scans and records are appended to entities.
    for(int i = 0; i < actors.size(); ++i) {
      entities.addElement(actors.elementAt(i));
    }

    actors.addElement(RaycastRenderer.player);
    GameScreen2.frameTime = System.currentTimeMillis();
    // mainMap is released once the scans are done, so it must not be read after this point.
    RaycastRenderer.mainMap = null;
    GameScreen2.collectGarbage();
    GameScreen2.instance.updateFrame();
    GameScreen2.initPathGrid();
    // The kind 29 event runs once, after everything above is in place.
    if(deferredEvent != null) {
      dispatchEvent(deferredEvent);
    }

  }

  private static boolean tryAdvance() {
    // Level exits. The result is true only when the stats screen opens or, on level 4, when the
    // running timer is ended; blocked exits show an intro and return false.
    switch(levelIndex) {
      case 2: {
        if(GameScreen2.buttonStates[0] != 0) {
          GameScreen.showIntro(2);
          return false;
        }
        break;
      }
      case 3: {
        if(GameScreen2.buttonStates[3] == 1) {
          GameScreen.showIntro(1);
          return false;
        }
        break;
      }
      case 4: {
        // Level 4 needs timerDisabled set and button 0 clear. If the timer is running, it is
        // cleared before endTimer, which then queues the outcome check 16.5 s later instead of
        // ending the level at once.
        if(!GameScreen2.timerDisabled || GameScreen2.buttonStates[0] != 0) {
          GameScreen.showIntro(3);
          return false;
        }

        if(GameScreen2.timerEnabled) {
          GameScreen2.timerEnabled = false;
          endTimer();
          return true;
        }
        break;
      }
      case 6: {
        // Level 6 with button 8 at 1 starts the turret sequence: intro 1, a scripted camera move
        // and turns, then type 10 and type 5 events at 2002 ms copy the camera pose to the player
        // and resume following, type 30 at 2003 ms enters turret mode, and four spawnWave calls
        // follow.
        if(GameScreen2.buttonStates[8] == 1) {
          GameScreen2.buttonStates[8] = 0;
          GameScreen2.setButtonState(5, 0, false);
          scheduleEvent(makeEvent3(0, 3, 1));
          scheduleEvent(makeEvent3(1, 5, 0));
          scheduleEvent(makeEvent5(1, 7, 3136, 1600, 1000));
          scheduleEvent(makeEvent5(1, 6, 305, 0, 1000));
          scheduleEvent(makeEvent5(1001, 6, 235, 0, 500));
          scheduleEvent(makeEvent5(1501, 6, 270, 0, 500));
          scheduleEvent(makeEvent3(2002, 10, 0));
          scheduleEvent(makeEvent3(2002, 5, 1));
          scheduleEvent(makeEvent3(2003, 30, 1));
          GameScreen2.turretAmmo = 0;
          GameScreen2.spawnWave(2000, 0);
          GameScreen2.spawnWave(11000, 0);
          GameScreen2.spawnWave(21000, 0);
          GameScreen2.spawnWave(31000, 1);
          return false;
        }
      }
    }

    // Any other case ends the level with palette 3, a column redraw and the stats screen.
    RaycastRenderer.selectPalette(3);
    GameScreen2.worldView.renderColumns();
    GameScreen.statsScreen.enter();
    return true;
  }

  public static boolean interact(Unit unit) {
    // Returns whatever the type's handler returns; a unit already used returns true at once.
    GameScreen2.targetDirty = true;
    if(unit.used) {
      return true;
    }

    switch(unit.type) {
      case 2:
      case 3: {
        if(GameScreen2.playerHealth >= GameScreen2.maxHealth) {
          GameScreen2.addMessage(RichText.strings[98]);
          return false;
        }

        // Type 2 heals a quarter of maxHealth and type 3 a half, capped at the maximum: with a
        // maximum of 130, type 2 adds 32 and type 3 adds 65. At full health nothing is applied and
        // false is returned.
        GameScreen2.playerHealth += GameScreen2.maxHealth * (1 << unit.type - 2) / 4;
        if(GameScreen2.playerHealth > GameScreen2.maxHealth) {
          GameScreen2.playerHealth = GameScreen2.maxHealth;
        }

        GameScreen2.healthBarDirty = true;
        break;
      }
      case 5: {
        // Type 5 shows its hint and then falls through to the shared weapon code.
        if(GameScreen2.optionsRecord[5] != 0 && (GameScreen2.optionsRecord[5] & 4) == 0) {
          GameScreen.openMessage(messages[1]);
          GameScreen2.optionsRecord[5] |= 4;
          GameScreen2.instance.saveRecordStore(0, 0);
        }
      }
      // falls through
      case 6:
      case 7: {
        if(unit.type != 5 && GameScreen2.optionsRecord[5] != 0 && (GameScreen2.optionsRecord[5] & 8) == 0) {
          GameScreen.openMessage(messages[2]);
          GameScreen2.optionsRecord[5] |= 8;
          GameScreen2.instance.saveRecordStore(0, 0);
        }

        // Types 5, 6 and 7 are weapon slots 1, 2 and 3.
        int slot = unit.type - 5 + 1;
        GameScreen2.addMessage(RichText.strings[99] + GameScreen2.itemNames[slot]);
        boolean firstPickup;
        boolean reload = firstPickup = GameScreen2.weaponUnlocked[slot] == 0;
        GameScreen2.weaponUnlocked[slot] = 1;
        // A -1 stock is left as it is after the first pickup, but clipsFound still counts the
        // find.
        if(firstPickup || GameScreen2.spareClips[slot] != -1) {
          ++GameScreen2.spareClips[slot];
        }

        ++GameScreen2.clipsFound[slot];
        // A later pickup reloads only an empty clip, and only when the stock has just become 1,
        // which the reload then uses up.
        if(!firstPickup && GameScreen2.clipAmmo[slot] == 0 && GameScreen2.spareClips[slot] == 1) {
          reload = true;
        }

        // First pickup of slot 2 with a stock of 0: the stock rises to 1, the clip is filled, the
        // stock drops back to 0, and the weapon switch starts.
        if(reload) {
          GameScreen2.clipAmmo[slot] = GameScreen2.clipSizes[slot];
          if(GameScreen2.spareClips[slot] > 0) {
            --GameScreen2.spareClips[slot];
          }
        }

        markSeen(unit);
        GameScreen2.ammoDirty = true;
        if(reload) {
          GameScreen2.startWeaponSwitch(slot);
        }
        break;
      }
      case 29: {
        // Type 29 ends the level directly and returns false.
        RaycastRenderer.selectPalette(3);
        GameScreen2.worldView.renderColumns();
        GameScreen2.nTarget = null;
        GameScreen2.targetDirty = true;
        GameScreen.statsScreen.enter();
        return false;
      }
      case 43: {
        return tryAdvance();
      }
      default: {
        return handleKind40(unit);
      }
    }

    return true;
  }

  private static void openDoor(Unit door) {
    // Only level 2 opens this door; on other levels a message shows. Buttons 1 and 0 block it with
    // intros 3 and 4.
    if(levelIndex != 2) {
      GameScreen2.addMessage(RichText.strings[82]);
    } else {
      if(GameScreen2.buttonStates[1] != 0) {
        GameScreen.showIntro(3);
        return;
      }

      if(GameScreen2.buttonStates[0] != 0) {
        GameScreen.showIntro(4);
        return;
      }

      door.highlightable = false;
      door.usable = false;
      GameScreen2.buttonStates[2] = 1;
      // Positions 1..3 of actors must hold three units from the object file. Each one whose state
      // is not 2 is removed and replaced by a fresh unit on a side route, due 3.5, 4 and 4.5 s
      // later, and sets respawned.
      Unit first = (Unit)actors.elementAt(1);
      Unit second = (Unit)actors.elementAt(2);
      Unit third = (Unit)actors.elementAt(3);
      boolean respawned = false;
      if(first.state != 2) {
        actors.removeElement(first);
        entities.removeElement(first);
        scheduleEvent(makeDataEvent(3500, 12, Unit.createWithFlags(1, (Object[])null, (String)null, GameScreen2.sideRouteA, 1, true, 90)));
        respawned = true;
      }

      if(second.state != 2) {
        actors.removeElement(second);
        entities.removeElement(second);
        scheduleEvent(makeDataEvent(4000, 12, Unit.createWithFlags(1, (Object[])null, (String)null, GameScreen2.sideRouteB, 1, true, 90)));
        respawned = true;
      }

      if(third.state != 2) {
        actors.removeElement(third);
        entities.removeElement(third);
        scheduleEvent(makeDataEvent(4500, 12, Unit.createWithFlags(45, (Object[])null, (String)null, GameScreen2.sideRouteC, 1, true, 90)));
        respawned = true;
      }

      // Following stops and the camera jumps to (1216, 1600) facing 160. Ten targets then appear
      // every 250 ms from 1000 to 3250 ms, in two rows at y 1600 and 1728, with x from 704 to
      // 1216.
      scheduleEvent(makeEvent3(0, 5, 0));
      scheduleEvent(makeEvent5(0, 4, 1216, 1600, 160));
      scheduleEvent(makeDataEvent(1000, 12, GameScreen2.createTarget(704, 1600)));
      scheduleEvent(makeDataEvent(1250, 12, GameScreen2.createTarget(704, 1728)));
      scheduleEvent(makeDataEvent(1500, 12, GameScreen2.createTarget(832, 1600)));
      scheduleEvent(makeDataEvent(1750, 12, GameScreen2.createTarget(832, 1728)));
      scheduleEvent(makeDataEvent(2000, 12, GameScreen2.createTarget(960, 1600)));
      scheduleEvent(makeDataEvent(2250, 12, GameScreen2.createTarget(960, 1728)));
      scheduleEvent(makeDataEvent(2500, 12, GameScreen2.createTarget(1088, 1600)));
      scheduleEvent(makeDataEvent(2750, 12, GameScreen2.createTarget(1088, 1728)));
      scheduleEvent(makeDataEvent(3000, 12, GameScreen2.createTarget(1216, 1600)));
      scheduleEvent(makeDataEvent(3250, 12, GameScreen2.createTarget(1216, 1728)));

      // Ten more jumps, from 1100 to 3350 ms, shift the camera by randomInt(10) - 5 on each axis
      // around the same point.
      for(int i = 0; i < 10; ++i) {
        scheduleEvent(makeEvent5(1100 + i * 250, 4, 1216 + GameScreen2.randomInt(10) - 5, 1600 + GameScreen2.randomInt(10) - 5, 160));
      }

      // When any unit was replaced, the camera also cuts to (2496, 1216) at 3.5 s and following
      // resumes at 7.5 s; otherwise following resumes at 3.5 s.
      if(respawned) {
        scheduleEvent(makeEvent5(3500, 4, 2496, 1216, 180));
        scheduleEvent(makeEvent3(7500, 5, 1));
      } else {
        scheduleEvent(makeEvent3(3500, 5, 1));
      }

    }
  }

  private static boolean handleKind40(Unit unit) {
    switch(unit.type) {
      case 40: {
        // Type 40 with button 1 at 2 shows intro 8, sets the button to 1 and returns false.
        // Otherwise it shows intro 9, sets button 1 to 0 and returns true.
        if(GameScreen2.buttonStates[1] == 2) {
          GameScreen.showIntro(8);
          GameScreen2.buttonStates[1] = 1;
          return false;
        }

        GameScreen.showIntro(9);
        GameScreen2.buttonStates[1] = 0;
        return true;
      }
      case 41: {
        openDoor(unit);
        return false;
      }
      default: {
        return handleEntityKind(unit);
      }
    }
  }

  private static boolean handleFlagEntity(Unit unit) {
    // Only a unit in state 1 responds. Its children run as one event with eventHandled true and
    // pendingState 2, and the unit then takes pendingState, so it ends in state 2 unless a type 24
    // child sets another state.
    if(unit.state == 1) {
      eventHandled = true;
      pendingState = 2;
      dispatchEvent(unit.children);
      unit.state = pendingState;
      return eventHandled;
    } else {
      return false;
    }
  }

  private static boolean handleEntityKind(Unit receiver) {
    switch(receiver.type) {
      case 16: {
        boolean handled = handleFlagEntity(receiver);
        // A type 16 unit shows variant index 0 in state 2 and 1 otherwise.
        RaycastRenderer.variantIndex[receiver.variant] = (receiver.state == 2?0:1);
        return handled;
      }

      case 37: {
        // Type 37 opens the puzzle screen after level checks. On level 1, a unit with the empty
        // name is a secret instead, which clears its button, counts the secret and returns true,
        // and button 4 blocks the others with intro 8. On level 4 a running timer blocks with
        // intro 4, and on level 6 button 7 blocks named units with intro 3.
        if(levelIndex == 1) {
          if(receiver.name.equals("")) {
            GameScreen2.buttonStates[receiver.variant] = 0;
            ++GameScreen2.secretsFound;
            break;
          }

          if(GameScreen2.buttonStates[4] != 0) {
            GameScreen.showIntro(8);
            return false;
          }
        } else if(levelIndex == 4) {
          if(GameScreen2.timerEnabled) {
            GameScreen.showIntro(4);
            return false;
          }
        } else if(levelIndex == 6 && GameScreen2.buttonStates[7] != 0 && !receiver.name.equals("")) {
          GameScreen.showIntro(3);
          return false;
        }

        GameScreen2.puzzleUnit = receiver;
        GameScreen.puzzleScreen.enter();
        // On level 1, if GameScreen.running is still set after the puzzle screen opens, it is
        // cleared and intro 7 shows.
        if(GameScreen.running && levelIndex == 1) {
          GameScreen.running = false;
          GameScreen.showIntro(7);
        }

        return false;
      }

      case 46: {
        markSeen(receiver);
        ++coinCount;
        // A coin raises both maximum and current health by 10, so a maximum of 120 with health 50
        // becomes 130 and 60.
        int newMax = 100 + 10 * coinCount;
        GameScreen2.displayedHealth = GameScreen2.playerHealth += newMax - GameScreen2.maxHealth;
        GameScreen2.maxHealth = newMax;
        ++GameScreen2.treasuresFound;
        GameScreen2.healthBarDirty = true;
        if(GameScreen2.optionsRecord[5] != 0 && (GameScreen2.optionsRecord[5] & 16) == 0) {
          GameScreen.openMessage(messages[3]);
          GameScreen2.optionsRecord[5] |= 16;
          GameScreen2.instance.saveRecordStore(0, 0);
        }
        break;
      }

      default: {
        return handleMiscEntity(receiver);
      }
    }

    return true;
  }

  private static boolean handleMiscEntity(Unit receiver) {
    switch(receiver.type) {
      case 17: {
        // Type 17 sets timerDisabled, which tryAdvance needs on level 4 and type 52 needs to start
        // the timer.
        GameScreen2.timerDisabled = true;
        GameScreen.showIntro(2);
        GameScreen2.markerX = 103;
        GameScreen2.markerY = 64;
        break;
      }

      case 18: {
        // Type 18 clears its button, queues intro 2 for 1 ms later and moves the marker to (2,
        // 50).
        GameScreen2.buttonStates[receiver.variant] = 0;
        scheduleEvent(makeEvent3(1, 3, 2));
        setCameraTarget(64, 1600);
        break;
      }

      case 21: {
        GameScreen2.addMessage(RichText.strings[100]);
        // Type 21 unlocks and shows the minimap; on level 3 with button 3 at 1 it also shows intro
        // 0.
        GameScreen2.minimapUnlocked = true;
        GameScreen2.minimapVisible = true;
        if(levelIndex == 3 && GameScreen2.buttonStates[3] == 1) {
          GameScreen.showIntro(0);
        }

        if(GameScreen2.optionsRecord[5] != 0 && (GameScreen2.optionsRecord[5] & 2) == 0) {
          GameScreen.openMessage(messages[0]);
          GameScreen2.optionsRecord[5] |= 2;
          GameScreen2.instance.saveRecordStore(0, 0);
        }
        break;
      }

      case 52: {
        // Type 52 sets timerEnd 60 s ahead and timerEnabled only when timerDisabled is set and
        // button 0 is clear; otherwise it shows intro 3 and returns false.
        if(GameScreen2.timerDisabled && GameScreen2.buttonStates[0] == 0) {
          GameScreen.showIntro(6);
          GameScreen2.timerEnd = GameScreen2.gameTimeMillis + 60000L;
          GameScreen2.timerEnabled = true;
          break;
        }

        GameScreen.showIntro(3);
        return false;
      }

      case 53: {
        // Type 53 runs its children as an event and returns true only when its flag is 1.
        dispatchEvent(receiver.children);
        return receiver.flag == 1?true:false;
      }

      case 54: {
        // Type 54 steps through variants 0, 1 and 2. Variant 1 with button 4 set shows intro 4 and
        // puts the marker at (50, 10); with button 4 clear it clears button 3, replaces
        // children[1] with a simple unit of 46, 3, 0 and advances to variant 2.
        if(receiver.variant == 0) {
          receiver.variant = 1;
          GameScreen.showIntro(3);
        } else if(receiver.variant == 1) {
          if(GameScreen2.buttonStates[4] != 0) {
            GameScreen.showIntro(4);
            setCameraTarget(1600, 320);
          } else {
            GameScreen.showIntro(5);
            GameScreen2.buttonStates[3] = 0;
            receiver.children[1] = Unit.createSimple(46, 3, 0);
            receiver.variant = 2;
            GameScreen2.markerX = 6;
            GameScreen2.markerY = 51;
          }
        } else {
          GameScreen.showIntro(6);
        }

        return false;
      }

      default: {
        // Types 11..15 add a clip to slot type - 9, the same mapping loadLevelData uses, so type
        // 11 fills slot 2 and type 12 fills slot 3.
        if(receiver.type >= 11 && receiver.type <= 15) {
          markSeen(receiver);
          int slot = receiver.type - 11 + 2;
          ++GameScreen2.spareClips[slot];
          ++GameScreen2.clipsFound[slot];
          GameScreen2.ammoDirty = true;
        }
        break;
      }
    }

    return true;
  }
}
