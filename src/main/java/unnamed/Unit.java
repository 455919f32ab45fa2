/*
 * Models one map entity, from pickups, triggers and scenery to patrolling attackers (types 1, 45,
 * 47), the type 48 unit and the shells it fires (type 51); the constructors and factories set its
 * flags, health, name and sprite by type. Each tick dispatches by type: attackers run
 * updateAttack, type 48 runs updateWander, and types 49, 50 and 51 run short timed animations,
 * with tick returning true when such a sequence has ended. Movement is linear in time: moveTo or
 * setGoal records the target, displacement and duration and sets nextActionTime, and later ticks
 * place the unit at target minus displacement scaled by the time left. Shared state lives in
 * static fields of GameScreen2 (clock, counters), RaycastRenderer (player position, line tests)
 * and LevelLoader (entity lists, events). getFrameIndex turns type, state and viewing direction
 * into a 1-based sprite index, setting mirrored and phase as it goes.
 */
package unnamed;

public final class Unit
{

  /**
   * Sets common defaults (health 100, state 2, selectable) and then overrides them per type.
   * cachedFrame comes from fixedFrame, so types with one static sprite skip the switch in
   * getFrameIndex. A non-null s becomes the name; otherwise the name comes from RichText.strings
   * at offset 138 from the type.
   */
  public Unit(int i, int j, int k, Object aobj[], String s)
  {
    // Starting from the current game time means the first timed step in tick or updateWander is
    // due at once.
    nextActionTime = GameScreen2.gameTimeMillis;
    deathKind = -1;
    posX = i;
    posY = j;
    type = k;
    cachedFrame = fixedFrame();
    selectable = true;
    health = 100;
    maxHealth = 100;
    displayHealth = 100;
    directionCount = 0;
    // State 2 is the default, and applyDamage returns at once in state 2, so every type that keeps
    // it ignores damage.
    state = 2;
    switch(type)
    {
    case 0:
      state = 0;
      invisible = true;
      attackable = false;
      selectable = false;
      break;

    // Route-following attackers driven by updateAttack. State 0 makes the first tick either engage
    // or pick a waypoint, and mode 1 selects the row of actionScript used when firing;
    // createFromRoute may change mode and damage afterwards.
    case 1:
    case 45:
    case 47:
      attackable = true;
      state = 0;
      directionCount = 4;
      blockRadiusSq = 900;
      mode = 1;
      pathIndex = 0;
      blocksPlayer = true;
      break;

    case 2:
    case 3:
    case 5:
      zOffset = 16;
      highlightable = true;
      bobbing = true;
      break;

    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
      zOffset = 0;
      level = 0;
      variant = 0;
      highlightable = true;
      bobbing = true;
      break;

    // Usable, invisible units in state 1; createMarker gives its units this same type and state.
    case 16:
    case 21:
    case 37:
    case 52:
      usable = true;
      invisible = true;
      state = 1;
      break;

    case 17:
    case 18:
    case 46:
      zOffset = 16;
      highlightable = true;
      bobbing = true;
      break;

    // With health 1 and temporary set, any hit of 1 or more kills it in applyDamage, which removes
    // it and leaves a type 20 unit in its place.
    case 19:
      zOffset = -10;
      blockRadiusSq = 900;
      blocksPlayer = true;
      attackable = true;
      state = 0;
      health = 1;
      temporary = true;
      break;

    case 20:
      selectable = false;
      break;

    case 22:
    case 35:
      attackable = false;
      selectable = false;
      placement = 16;
      break;

    case 23:
    case 25:
    case 26:
      zOffset = -10;
      blockRadiusSq = 900;
      blocksPlayer = true;
      attackable = false;
      selectable = false;
      break;

    case 24:
    case 38:
      zOffset = -5;
      blockRadiusSq = 900;
      blocksPlayer = true;
      attackable = false;
      selectable = false;
      break;

    case 27:
    case 49:
      attackable = false;
      selectable = false;
      break;

    case 28:
      blockRadiusSq = 900;
      selectable = false;
      break;

    case 29:
    case 43:
      usable = true;
      invisible = true;
      break;

    case 32:
      zOffset = -10;
      blocksPlayer = false;
      attackable = false;
      selectable = false;
      break;

    case 33:
      zOffset = -3;
      attackable = false;
      selectable = false;
      break;

    case 34:
      zOffset = -20;
      attackable = false;
      selectable = false;
      break;

    case 36:
      selectable = false;
      zOffset = -4;
      break;

    case 39:
      zOffset = 20;
      blockRadiusSq = 900;
      blocksPlayer = true;
      attackable = false;
      selectable = false;
      break;

    case 40:
      usable = true;
      bobbing = true;
      selectable = false;
      state = 1;
      break;

    case 41:
      selectable = false;
      usable = true;
      bobbing = false;
      break;

    case 42:
      zOffset = 0;
      blocksPlayer = false;
      attackable = false;
      selectable = false;
      break;

    case 44:
      selectable = false;
      break;

    // Type 48 starts in state 5, watching, with a fast speed of 32. targetX and targetY equal the
    // position so any interpolation before the first move has zero displacement.
    case 48:
      blockRadiusSq = 3600;
      heading = 45;
      speed = 32;
      spriteScale = 1900;
      attackable = true;
      state = 5;
      directionCount = 4;
      mode = 1;
      pathIndex = 0;
      blocksPlayer = true;
      deathKind = 4;
      zOffset = -10;
      targetX = posX;
      targetY = posY;
      engaged = false;
      bobbing = false;
      break;

    // Dies to any hit; applyDamage then removes it, sets state 2, adds a wall decal and counts a
    // kill.
    case 54:
      variant = 0;
      attackable = true;
      health = 1;
      temporary = true;
      usable = true;
      selectable = false;
      state = 0;
      blockRadiusSq = 900;
      blocksPlayer = true;
      break;

    case 55:
      attackable = false;
      usable = false;
      selectable = false;
      blockRadiusSq = 900;
      blocksPlayer = true;
      break;

    default:
      // Types 11 to 15 are set up like types 6 to 10 but at level 1.
      if(type >= 11 && type <= 15)
      {
        level = 1;
        variant = 0;
        zOffset = 0;
        highlightable = true;
        bobbing = true;
        // Type 11 reads itemNames[7]. This replaces any name passed in.
        s = GameScreen2.itemNames[type - 5 + 1];
      }
      break;
    }
    // An explicit name wins, which includes the item name chosen for types 11 to 15.
    if(s != null)
      name = s;
    else
    if(type < 0 && type >= RichText.strings.length - 138)
      name = "-";
    else
      name = RichText.strings[type + 138];
    // Each entry must be a Unit: applyDamage casts them and places them around this unit when it
    // dies.
    children = aobj;
  }

  /**
   * Used by emitBurst to spawn type 51 shells, and for type 50. The default branch sets
   * spriteScale 200 and zOffset 54, the values the variant 0 flight in tick starts from. health,
   * state and nextActionTime stay at their field defaults (0), so the first timed step is due at
   * once until setGoal sets a time.
   */
  private Unit(int i, int j, int k)
  {
    cachedFrame = 0;
    deathKind = -1;
    directionCount = 0;
    posX = i;
    posY = j;
    type = k;
    switch(type)
    {
    case 50:
      zOffset = 16;
      break;

    default:
      speed = 32;
      spriteScale = 200;
      zOffset = 54;
      break;
    }
  }

  /**
   * Builds an item-like unit with a given variant and level: not attackable, not usable, raised by
   * 24 and bobbing. The name follows the same RichText.strings lookup as the main constructor.
   */
  public Unit(int x, int y, int type, int variant, int level)
  {
    deathKind = -1;
    directionCount = 0;
    state = 2;
    posX = x;
    posY = y;
    this.type = type;
    cachedFrame = fixedFrame();
    attackable = false;
    selectable = true;
    usable = false;
    zOffset = 24;
    highlightable = true;
    bobbing = true;
    this.variant = variant;
    this.level = level;
    if(type < 0 && type >= RichText.strings.length - 138)
      name = "-";
    else
      name = RichText.strings[type + 138];
  }

  /**
   * Sets only type and the fixed sprite; every other field keeps its declared default.
   */
  private Unit(int k)
  {
    type = k;
    cachedFrame = fixedFrame();
  }

  /**
   * Places the unit at the origin; the caller is expected to set a position if one is needed.
   */
  public static Unit createSimple(int type, int variant, int level)
  {
    return new Unit(0, 0, type, variant, level);
  }

  //cellx,celly - cell of the element
  //x,y - offset inside the cell
  public static Unit createMarker(int cellX, int cellY, int x, int y, Object[] child, String s, boolean flag, int i)
  {
    if(s == null)
      s = RichText.strings[154];
    Unit u = createTrigger(cellX, cellY, x, y, child, s, flag);
    u.type = 16;
    u.variant = i;
    u.state = 1;
    return u;
  }

  //cellx,celly - cell of the element
  //x,y - additional offset
  public static Unit createTrigger(int cellX, int cellY, int x, int y, Object[] child, String s, boolean flag)
  {
    // The one-argument constructor sets only type and cachedFrame, so deathKind and health stay 0
    // here.
    Unit u = new Unit(53);
    u.name = s;
    // Cells are 128 units wide, so cell (2,3) with offset (64,64) gives (320,448).
    u.posX = (cellX << 7) + x;
    u.posY = (cellY << 7) + y;
    u.children = child;
    u.usable = true;
    u.invisible = true;
    // Stored as 1 or 0 in a byte.
    u.flag = ((byte) (flag ? 1 : 0));
    return u;
  }

  //ai - route; its first pair is the starting position
  public static Unit createFromRoute(int i, Object aobj[], String s, int ai[])
  {
    // The main constructor places the unit at (0,0); the route's first pair then becomes its
    // position, so the route needs at least two entries.
    Unit u = new Unit(0, 0, i, aobj, s);
    u.waypoints = ai;
    u.posX = u.waypoints[0];
    u.posY = u.waypoints[1];
    int j = 0;
    // Per-type mode and damage: type 1 uses script row 1 and deals 10, type 47 row 0 with 45 and
    // 200 health, type 45 row 0 with 75. Any other type ends with damage 0.
    switch(i)
    {
    case 1:
      u.mode = 1;
      j = 10;
      break;

    case 47:
      u.maxHealth = 200;
      u.mode = 0;
      j = 45;
      break;

    case 45:
      u.mode = 0;
      j = 75;
      break;
    }
    if(s != null)
      u.name = s;
    // Resets both values to maxHealth, so type 47 starts at 200 instead of the constructor's 100.
    u.displayHealth = u.health = u.maxHealth;
    u.damage = j;
    return u;
  }

  //three last parameters are added to <createFromRoute>
  //deathKind - passed to onUnitKilled (1 also counts a missile)
  //degrees - initial heading, in steps of 8
  public static Unit createWithFlags(int id, Object obj[], String s, int routeFrom[], int deathKind, boolean hurried, int degrees)
  {
    Unit u = createFromRoute(id, obj, s, routeFrom);
    u.deathKind = deathKind;
    u.hurried = hurried;
    // For example, degrees 90 gives heading 720, a quarter of 2880.
    u.heading = degrees << 3;
    // A unit created with deathKind 1 adds one to GameScreen2.turretAmmo at creation.
    if(deathKind == 1)
      GameScreen2.turretAmmo++;
    return u;
  }

  /**
   * Advances this unit by one frame. It returns true only when a type 49, 50 or 51 sequence has
   * ended; every other path returns false.
   */
  public final boolean tick()
  {
    switch(type)
    {
    case 1:
    case 45:
    case 47:
      updateAttack();
      break;

    case 48:
      updateWander();
      break;

    case 49:
      // Milliseconds left in the current step; zero or less means the step is due.
      int i = (int)(nextActionTime - GameScreen2.gameTimeMillis);
      if(i <= 0)
      {
        // Frames advance every 200 ms; on the due step after frame reaches 2, it calls
        // onTargetHit, dispatches an extra event when bossActive, and ends.
        if(frame > 1)
        {
          if(GameScreen2.bossActive)
            LevelLoader.dispatchEvent(LevelLoader.makeDataEvent(GameScreen2.randomInt(200) + 200, 12, GameScreen2.createRandomTarget(posX, posY, true)));
          GameScreen2.onTargetHit(this);
          return true;
        }
        frame++;
        nextActionTime = GameScreen2.gameTimeMillis + 200L;
      }
      break;

    case 50:
      i = (int)(nextActionTime - GameScreen2.gameTimeMillis);
      if(i <= 0)
      {
        // From frame 0 this needs four 100 ms steps to reach 4, and the fifth due step ends the
        // sequence.
        if(frame > 3)
          return true;
        frame++;
        nextActionTime = GameScreen2.gameTimeMillis + 100L;
      }
      break;

    case 51:
      i = (int)(nextActionTime - GameScreen2.gameTimeMillis);
      // Flight ends exactly when the move time runs out, which also keeps the divisions below away
      // from a zero remaining time.
      if(i <= 0)
        return true;
      frame++;
      if(frame > 7)
        frame = 0;
      // For example, with displacement 400, duration 800 and 200 ms left, the shell sits 100 units
      // short of its target.
      posX = targetX - (stepX * i) / moveDuration;
      posY = targetY - (stepY * i) / moveDuration;
      if(variant == 0)
      {
        // Variant 0 widens spriteScale from 200 to 1400 and drops zOffset from 54 to 16 as it
        // lands. Variant 1 shrinks spriteScale to 5/8 every tick and drops only to 32.
        spriteScale = 1400 - (1200 * i) / moveDuration;
        zOffset = 16 - (-38 * i) / moveDuration;
      } else
      {
        spriteScale = (spriteScale * 5) >> 3;
        zOffset = 32 + (22 * i) / moveDuration;
      }
      if(!engaged)
      {
        int j = RaycastRenderer.player.posX - posX;
        int k = RaycastRenderer.player.posY - posY;
        // A hit needs the player within spriteScale/10 units, for example 140 units at 1400.
        // engaged limits each shell to one hit.
        if(j * j + k * k < (spriteScale * spriteScale) / 100)
        {
          GameScreen2.takeDamage(15 + GameScreen2.randomInt(5));
          engaged = true;
        }
      }
      break;
    }
    return false;
  }

  /**
   * Drives type 48. Outside bossActive it only animates: in state 2 frame climbs to 3 in 300 ms
   * steps, and in any other state frame toggles between 0 and 1 every 750 ms. During bossActive,
   * state 5 watches and picks a cell, state 4 moves, and state 1 fires bursts.
   */
  private void updateWander()
  {
    // displayHealth falls 3 per tick toward health so the shown bar drains gradually.
    if(displayHealth > health)
    {
      displayHealth -= 3;
      if(displayHealth < health)
        displayHealth = health;
    }
    if(!GameScreen2.bossActive)
    {
      if(state == 2)
      {
        if(frame < 3)
        {
          int j = (int)(nextActionTime - GameScreen2.gameTimeMillis);
          if(j <= 0)
          {
            frame++;
            nextActionTime = GameScreen2.gameTimeMillis + 300L;
          }
        }
      } else
      {
        int k = (int)(nextActionTime - GameScreen2.gameTimeMillis);
        if(k <= 0)
        {
          frame++;
          if(frame > 1)
            frame = 0;
          nextActionTime = GameScreen2.gameTimeMillis + 750L;
        }
      }
      return;
    }
    switch(state)
    {
    case 1:
      int i = (int)(nextActionTime - GameScreen2.gameTimeMillis);
      // emitBurst runs once per due step and returns true after the last shot of the current
      // cell's routeTable row; the unit then heads for cell 4, at (5,5), which is (704,704).
      if(i <= 0 && emitBurst())
      {
        pathIndex = 4;
        setGoal(cellCoords[pathIndex][0] * 128 + 64, cellCoords[pathIndex][1] * 128 + 64);
        state = 4;
      }
      break;

    case 4:
      int j = (int)(nextActionTime - GameScreen2.gameTimeMillis);
      if(j <= 0)
      {
        posX = targetX;
        posY = targetY;
        // needsRepath set by moveToCell means this arrival starts a burst. An arrival after a
        // burst or returnToBase finds it false and settles in state 5.
        if(!needsRepath)
        {
          state = 5;
          break;
        }
        needsRepath = false;
        state = 1;
        // Starts at -4 so emitBurst's first increment lands on step 0.
        frame = -4;
      } else
      {
        posX = targetX - (stepX * j) / moveDuration;
        posY = targetY - (stepY * j) / moveDuration;
      }
      break;

    case 5:
      int k = (int)(nextActionTime - GameScreen2.gameTimeMillis);
      if(k <= 0)
      {
        // Turns by 360 units, 45 in the degrees-times-8 scale, once per second while watching.
        heading += 360;
        if(heading > TrigTable.DIV)
          heading -= TrigTable.DIV;
        nextActionTime = GameScreen2.gameTimeMillis + 1000L;
      }
      if(hurried || isInSight(RaycastRenderer.player.posX, RaycastRenderer.player.posY) && RaycastRenderer.isLineClear(posX, posY, RaycastRenderer.player.posX, RaycastRenderer.player.posY, 4))
      {
        hurried = false;
        // The player's position falls into three bands per axis (cells 0-3, 4-6, 7 and up, at 128
        // units per cell). cell indexes cellCoords, which holds the opposite corner. For example, a
        // player at (1000,300) gives cell = 2 and a goal at cell (3,7), which is (448,960).
        int playerCellX = RaycastRenderer.player.posX >> 7;
        int column;
        if(playerCellX < 4)
          column = 0;
        else
        if(playerCellX < 7)
          column = 1;
        else
          column = 2;

        int playerCellY = RaycastRenderer.player.posY >> 7;
        int row;
        if(playerCellY < 4)
          row = 0;
        else
        if(playerCellY < 7)
          row = 1;
        else
          row = 2;
        // The middle band in both axes would select cell 4 itself, so each axis is pushed to a
        // corner by which side of 704, the middle cell's center, the player is on. For example, a
        // player at (720,600) gives column 2 and row 0, which is cell 2.
        if(1 == column && 1 == row)
        {
          if(RaycastRenderer.player.posX > 704)
            column = 2;
          else
            column = 0;
          if(RaycastRenderer.player.posY > 704)
            row = 2;
          else
            row = 0;
        }
        int cell = column + row * 3;
        moveToCell(cell);
      }
      break;
    }
  }

  /**
   * Drives attackers. State 0 decides between chasing and patrolling, state 1 plays the firing
   * script, state 2 plays the death frames, and state 4 follows a route while checking whether to
   * engage.
   */
  private void updateAttack()
  {
    // Drains the shown health 5 per tick toward the real value.
    if(displayHealth > health)
    {
      displayHealth -= 5;
      if(displayHealth < health)
        displayHealth = health;
    }
    switch(state)
    {
    case 0:
      // A true result means firing has begun, so nothing else runs this tick.
      if(tryEngage())
        break;
      if(engaged)
      {
        // Chasing: a route is requested to the last destination from setDestination; with no route
        // the chase is dropped and the unit stays where it is.
        byte cells[] = GameScreen2.findPath(posX / RaycastRenderer.tileSize, posY / RaycastRenderer.tileSize, targetMapX / RaycastRenderer.tileSize, targetMapY / RaycastRenderer.tileSize);
        if(cells != null)
        {
          GameScreen2.showWarning = true;
          int route[] = buildPath(cells, targetMapX, targetMapY);
          startRoute(route);
          break;
        }
        engaged = false;
        targetX = posX;
        targetY = posY;
      } else
      {
        pickNextWaypoint();
      }
      break;

    case 1:
      GameScreen2.showWarning = true;
      // While the player is visible, the chase destination keeps following them; setDestination
      // ignores moves within the same 32-unit cell.
      if(RaycastRenderer.isLineClear(posX, posY, RaycastRenderer.player.posX, RaycastRenderer.player.posY, 4))
        setDestination(RaycastRenderer.player.posX, RaycastRenderer.player.posY);
      int i = (int)(nextActionTime - GameScreen2.gameTimeMillis);
      if(i <= 0)
      {
        // True means the script row is finished; the unit fires again at once if still able,
        // otherwise it goes back to state 0 to decide.
        boolean flag = advanceSequence();
        if(flag)
        {
          if(tryEngage())
            break;
          state = 0;
        }
      }
      break;

    case 2:
      // Death animation: frame climbs 0, 1, 2 in 300 ms steps and then holds.
      if(frame < 2)
      {
        int j = (int)(nextActionTime - GameScreen2.gameTimeMillis);
        if(j <= 0)
        {
          frame++;
          nextActionTime = GameScreen2.gameTimeMillis + 300L;
        }
      }
      break;

    case 4:
      // The destination moved since the route was built, so the route is rebuilt from here; if no
      // route exists, engaged is cleared and the unit finishes its current route.
      if(needsRepath)
      {
        needsRepath = false;
        byte cells[] = GameScreen2.findPath(posX / RaycastRenderer.tileSize, posY / RaycastRenderer.tileSize, targetMapX / RaycastRenderer.tileSize, targetMapY / RaycastRenderer.tileSize);
        if(cells != null)
        {
          int route[] = buildPath(cells, targetMapX, targetMapY);
          GameScreen2.showWarning = true;
          startRoute(route);
          break;
        }
        engaged = false;
      }
      if(engaged)
        GameScreen2.showWarning = true;
      if(tryEngage())
        break;
      // Walk animation counter: elapsed time times the speed multiplier divided by duration. For
      // example, 1000 ms into an engaged move gives 1000*2/200 = 10.
      phase = (int)(GameScreen2.gameTimeMillis - startTime) * multiplier / duration;
      int k = (int)(nextActionTime - GameScreen2.gameTimeMillis);
      if(k <= 0)
      {
        posX = targetX;
        posY = targetY;
        // True means the route is used up, so the unit returns to its patrol waypoints.
        boolean flag1 = advanceWaypoint();
        if(flag1)
          pickNextWaypoint();
      } else
      {
        posX = targetX - (stepX * k) / moveDuration;
        posY = targetY - (stepY * k) / moveDuration;
      }
      break;
    }
  }

  /**
   * Returns whether (x,y) lies inside the view cone around heading. The difference is wrapped with
   * DIV and HALF before the test; a point dead ahead gives 0, and the test is strict on both sides
   * of sightAngle.
   */
  private boolean isInSight(int x, int y)
  {
    int bearing = TrigTable.atan2(x - posX, y - posY);
    int difference = (bearing - heading + TrigTable.HALF + TrigTable.DIV) % TrigTable.DIV - TrigTable.HALF;
    return difference > -sightAngle && difference < sightAngle;
  }

  /**
   * Turns path cells into points at cell centers, so cell 3 becomes 3*32+16 = 112, and appends the
   * exact goal. It then keeps only the farthest point in sight from the previous kept point,
   * starting at the unit's position. If the goal is in sight at once, the result is just the goal
   * pair. The unit's own position is never included.
   */
  private int[] buildPath(byte cells[], int goalX, int goalY)
  {
    int points[] = new int[cells.length + 2];
    int fromX = posX;
    int fromY = posY;
    int count = cells.length;
    for(int index = 0; index < count; index += 2)
    {
      points[index] = cells[index] * 32 + 16;
      points[index + 1] = cells[index + 1] * 32 + 16;
    }

    points[count] = goalX;
    points[count + 1] = goalY;
    count += 2;
    int kept[] = new int[count];
    int keptLength = 0;
    int start = 0;
    int candidate;
    do
    {
      // From the current point, this scans back from the end and keeps the farthest point that has
      // a clear line. The point at index start is never a candidate. If nothing is clear, start still
      // moves on one pair and nothing is added.
      for(candidate = count - 2; candidate > start;)
      {
        int pointX = points[candidate];
        int pointY = points[candidate + 1];
        if(RaycastRenderer.isLineClear(fromX, fromY, pointX, pointY, 1))
        {
          fromX = pointX;
          kept[keptLength] = pointX;
          fromY = pointY;
          kept[keptLength + 1] = pointY;
          keptLength += 2;
          break;
        }
        candidate -= 2;
      }

      start = candidate + 2;
    } while(start < count - 2);
    int result[] = new int[keptLength];
    for(int n = 0; n < keptLength; n++)
      result[n] = kept[n];

    return result;
  }

  //returns the sprite frame for viewing direction 0-3, 1-based
  public final int getFrameIndex(int direction)
  {
    if(cachedFrame != 0)
      return cachedFrame;
    int j = 0;
    switch(type)
    {
    case 1:
      mirrored = false;
      j = 9;
      switch(state)
      {
      case 1:
        j = 14;
        break;

      case 2:
        if(frame < 2)
        {
          phase = frame;
          j = 15;
          break;
        }
        j = 16;
        break;

      case 4:
        switch(direction)
        {
        case 0:
          j = 11;
          break;

        case 1:
          j = 13;
          break;

        case 2:
          j = 12;
          break;

        case 3:
          mirrored = true;
          j = 13;
          break;
        }
        break;

      default:
        switch(direction)
        {
        case 0:
          j = 8;
          break;

        case 1:
          j = 10;
          break;

        case 2:
          j = 9;
          break;

        case 3:
          mirrored = true;
          j = 10;
          break;
        }
        break;
      }
      break;

    case 45:
      mirrored = false;
      j = 74;
      switch(state)
      {
      case 1:
        j = 76;
        break;

      case 2:
        if(frame < 2)
        {
          phase = frame;
          j = 77;
          break;
        }
        j = 78;
        break;

      case 4:
        switch(direction)
        {
        case 0:
          j = 72;
          break;

        case 1:
          j = 75;
          break;

        case 2:
          j = 74;
          break;

        case 3:
          mirrored = true;
          j = 75;
          break;
        }
        break;

      default:
        switch(direction)
        {
        case 0:
          phase = 5;
          j = 72;
          break;

        case 1:
          j = 73;
          break;

        case 2:
          phase = 0;
          j = 76;
          break;

        case 3:
          mirrored = true;
          j = 73;
          break;
        }
        break;
      }
      break;

    case 47:
      mirrored = false;
      j = 83;
      switch(state)
      {
      case 1:
        j = 84;
        break;

      case 2:
        if(frame < 2)
        {
          phase = frame;
          j = 85;
          break;
        }
        j = 86;
        break;

      default:
        switch(direction)
        {
        case 0:
          j = 82;
          break;

        case 1:
          j = 81;
          break;

        case 2:
          j = 83;
          break;

        case 3:
          mirrored = true;
          j = 81;
          break;
        }
        break;
      }
      break;

    case 48:
      mirrored = false;
      // Outside bossActive, and while GameScreen2.buttonStates[0] is non-zero, type 48 shows frame
      // 92 with phase following frame until frame reaches 3, then frame 93.
      if(!GameScreen2.bossActive && GameScreen2.buttonStates[0] != 0)
      {
        if(frame < 3)
        {
          phase = frame;
          j = 92;
          break;
        }
        j = 93;
        break;
      }
      switch(direction)
      {
      case 0:
        j = 90;
        break;

      case 1:
        j = 89;
        break;

      case 2:
        j = 91;
        break;

      case 3:
        mirrored = true;
        j = 89;
        break;
      }
      break;

    case 49:
      j = 87;
      phase = frame >> 1;
      break;

    case 50:
      j = 88;
      phase = frame >> 1;
      if(phase > 3)
        phase = 1;
      break;

    case 51:
      j = 88;
      phase = frame >> 2;
      if(phase > 2)
        phase = 1;
      break;
    }
    return j + 1;
  }

  /**
   * Returns the fixed sprite (plus one) for types that never animate, or 0 when getFrameIndex must
   * compute the frame each call. The lookup is split across three methods; each falls through to
   * the next on an unmatched type.
   */
  private int fixedFrame()
  {
    int j;
    switch(type)
    {
    case 2:
    case 3:
      j = 19;
      break;

    case 6:
      j = 26;
      break;

    case 7:
      j = 67;
      break;

    case 11:
    case 12:
      j = 28;
      break;

    case 17:
      j = 29;
      break;

    case 20:
      j = 20;
      break;

    case 22:
      j = 22;
      break;

    case 23:
      j = 24;
      break;

    case 24:
      j = 25;
      break;

    case 26:
      j = 33;
      break;

    case 42:
      j = 69;
      break;

    default:
      return fixedFrameContinued();
    }
    return j + 1;
  }

  private int fixedFrameContinued()
  {
    int j;
    switch(type)
    {
    case 5:
      j = 27;
      break;

    case 27:
      j = 40;
      break;

    case 28:
      j = 44;
      break;

    case 32:
      j = 52;
      break;

    case 33:
      j = 53;
      break;

    case 34:
      j = 54;
      break;

    case 35:
      j = 55;
      break;

    case 36:
      j = 56;
      break;

    case 38:
      j = 60;
      break;

    case 40:
      j = 70;
      break;

    case 41:
      j = 71;
      break;

    case 44:
      j = 94;
      break;

    default:
      return fixedFrameLast();
    }
    return j + 1;
  }

  /**
   * The last link: a 0 here marks the type as animated or spriteless.
   */
  private int fixedFrameLast()
  {
    int j;
    switch(type)
    {
    case 18:
      j = 80;
      break;

    case 19:
      j = 7;
      break;

    case 39:
      j = 59;
      break;

    case 46:
      j = 79;
      break;

    case 54:
      j = 96;
      break;

    case 55:
      j = 97;
      break;

    default:
      return 0;
    }
    return j + 1;
  }

  /**
   * routeIndex starts at -2 so advanceWaypoint's first step reaches the first pair. startTime
   * anchors the phase counter in updateAttack state 4.
   */
  private void startRoute(int ai[])
  {
    state = 4;
    startTime = GameScreen2.gameTimeMillis;
    path = ai;
    routeIndex = -2;
    advanceWaypoint();
  }

  /**
   * frame -4 lets advanceSequence's first increment reach step 0.
   */
  private void beginPursuit()
  {
    state = 1;
    frame = -4;
    advanceSequence();
  }

  /**
   * Each actionScript row holds four ints per step: duration in ms, phase, and a non-zero value
   * that means fire; the fourth is not read here. Each step turns the unit to face the player. A
   * firing step with a clear line rolls for a hit at the squared distance read from
   * RaycastRenderer.lineA and lineB. Returns true once the row is finished.
   */
  private boolean advanceSequence()
  {
    int ai[] = actionScript[mode];
    frame += 4;
    if(frame >= ai.length)
      return true;
    moveDuration = ai[frame];
    phase = ai[frame + 1];
    heading = TrigTable.atan2(RaycastRenderer.player.posX - posX, RaycastRenderer.player.posY - posY);
    nextActionTime = GameScreen2.gameTimeMillis + moveDuration;
    if(ai[frame + 2] != 0 && RaycastRenderer.isLineClear(posX, posY, RaycastRenderer.player.posX, RaycastRenderer.player.posY, 1))
    {
      int i = RaycastRenderer.lineA * RaycastRenderer.lineA + RaycastRenderer.lineB * RaycastRenderer.lineB;
      if(rollHit(i))
        GameScreen2.takeDamage(damage);
    }
    return false;
  }

  /**
   * A zero-length move gives moveDuration 0; the next due check then takes the arrival branch, so
   * the interpolation never divides by it.
   */
  private void moveTo(int i, int j)
  {
    targetX = i;
    targetY = j;
    stepX = targetX - posX;
    stepY = targetY - posY;
    // Hurried units move three times as fast and engaged units twice as fast.
    multiplier = hurried ? 3 : engaged ? 2 : 1;
    // Travel time in ms is distance*100/(speed*multiplier). At speed 3, 256 units take
    // 8533 ms walking and 4266 ms when engaged.
    moveDuration = (TrigTable.isqrt(stepX * stepX + stepY * stepY) * 100) / (speed * multiplier);
    nextActionTime = GameScreen2.gameTimeMillis + moveDuration;
    heading = TrigTable.atan2(stepX, stepY);
  }

  /**
   * Walks actionScript[2], whose two steps fire and then pause for 100 ms each. frame & 7 picks
   * the step, and frame >> 2 counts steps and indexes the cell's routeTable row. Only even counts
   * fire, so each shot uses one pair: for cell 0 the shots go from (896,896) toward (128,640),
   * (128,256), (256,128) and (640,128). Each shot is two shells; the second lands 100 ms sooner
   * and uses variant 0.
   */
  private boolean emitBurst()
  {
    int ai[] = actionScript[2];
    int ai1[] = routeTable[pathIndex];
    frame += 4;
    int i = frame & 7;
    moveDuration = ai[i];
    nextActionTime = GameScreen2.gameTimeMillis + moveDuration;
    int j = frame >> 2;
    if(j >= ai1.length)
      return true;
    if(ai[i + 2] != 0)
    {
      int ai2[] = spawnPoints[pathIndex];
      int k = ai1[j] + 128;
      int l = ai1[j + 1] + 128;
      Unit u = new Unit(ai2[0], ai2[1], 51);
      u.setGoal(k, l);
      u.frame++;
      u.variant = 1;
      LevelLoader.entities.addElement(u);
      LevelLoader.actors.addElement(u);
      Unit u1 = new Unit(ai2[0], ai2[1], 51);
      u1.setGoal(k, l);
      u1.nextActionTime -= 100L;
      LevelLoader.entities.addElement(u1);
      LevelLoader.actors.addElement(u1);
    }
    return false;
  }

  /**
   * Hit chance in percent: 90 at minRange, falling by 57 toward maxRange, clamped to 33..90. For a
   * squared distance of 23040, 90 - 57*13824/27648 gives 62. Anything closer than minRange gets
   * 90.
   */
  private boolean rollHit(int i)
  {
    int j = 90 + (-57 * (i - minRange)) / (maxRange - minRange);
    if(j < 33)
      j = 33;
    else
    if(j > 90)
      j = 90;
    int k = TrigTable.randomInt(100);
    return k < j;
  }

  /**
   * When already engaged, a new point in the same 32-unit cell as the current destination is
   * ignored, so the route isn't rebuilt every tick. On the first engagement pathIndex steps back
   * one pair, so the later +2 in pickNextWaypoint resumes the same patrol point. For example, with
   * 6 entries pathIndex 0 becomes 4.
   */
  public final void setDestination(int x, int y)
  {
    if(engaged)
    {
      int cellX = targetMapX >> 5;
      int cellY = targetMapY >> 5;
      int newCellX = x >> 5;
      int newCellY = y >> 5;
      if(cellX == newCellX && cellY == newCellY)
        return;
    }
    needsRepath = true;
    targetMapX = x;
    targetMapY = y;
    if(!engaged)
      if(waypoints != null)
        pathIndex = (waypoints.length + (pathIndex - 2)) % waypoints.length;
    engaged = true;
  }

  public final void applyDamage(int i)
  {
    if(state == 2)
      return;
    // This one unit takes no damage: it fires level events, drops its patrol and heads for
    // (1600,446).
    if(LevelLoader.levelIndex == 1 && type == 1 && variant == 1)
    {
      LevelLoader.scheduleEvent((Object[]) LevelLoader.pendingEvent);
      LevelLoader.dispatchEvent(LevelLoader.makeEvent3(0, 5, 0));
      LevelLoader.dispatchEvent(LevelLoader.makeEvent5(0, 17, 0, 0, 0));
      LevelLoader.dispatchEvent(LevelLoader.makeEvent10(0, 21, 0, 0, 0, 0, 48, 12, 4, 4));
      waypoints = null;
      setDestination(1600, 446);
      return;
    }
    // In turret mode every hit on type 47 deals 40, whatever was passed.
    if(GameScreen2.turretMode && type == 47)
      i = 40;
    health -= i;
    if(health <= 0)
    {
      health = 0;
      // j shifts where children drop: non-temporary units start from the second offset pair. With
      // 10 pairs, at most 9 children fit for a non-temporary unit and 10 for a temporary one.
      int j = 1;
      if(temporary)
      {
        LevelLoader.entities.removeElement(this);
        j = 0;
        if(type == 54)
        {
          state = 2;
          GameScreen2.addWallDecal(12, 13, 3, -10, 10);
          if(GameScreen2.buttonStates[3] != 0)
          {
            LevelLoader.setCameraTarget(posX, posY);
            GameScreen2.buttonStates[4] = 0;
          }
          GameScreen2.enemiesKilled++;
        }
      } else
      {
        GameScreen2.addWallDecal(posX >> 7, posY >> 7, 3, RaycastRenderer.player.posX - posX, RaycastRenderer.player.posY - posY);
        // Non-temporary units stay in the list as corpses: state 2 plays the death frames in
        // updateAttack and later damage is ignored. blockRadiusSq 0 and the cleared flags keep
        // them from blocking or being picked.
        state = 2;
        blockRadiusSq = 0;
        nextActionTime = GameScreen2.gameTimeMillis + 300L;
        frame = 0;
        attackable = false;
        selectable = false;
        GameScreen2.onUnitKilled(deathKind);
        GameScreen2.enemiesKilled++;
      }
      if(GameScreen2.nTarget == this)
        GameScreen2.nTarget = null;
      if(type == 19)
        LevelLoader.entities.addElement(new Unit(posX, posY, 20, null, null));
      if(children != null)
      {
        for(int k = 0; k < children.length; k++)
        {
          Unit u = (Unit)children[k];
          // Each child is placed at this unit's position plus its offset pair; for example, child
          // 0 of a non-temporary unit lands at (-1,1) from it.
          u.posX = neighborOffsets[(k + j) * 2] + posX;
          u.posY = neighborOffsets[(k + j) * 2 + 1] + posY;
          LevelLoader.entities.addElement(u);
        }

      }
    }
  }

  /**
   * Steps two entries at a time, so path must hold whole pairs; true means the last pair was
   * already reached.
   */
  private boolean advanceWaypoint()
  {
    routeIndex += 2;
    if(routeIndex >= path.length)
    {
      return true;
    } else
    {
      moveTo(path[routeIndex], path[routeIndex + 1]);
      return false;
    }
  }

  /**
   * Moves to the next patrol pair, wrapping to the start, and routes to it over 32-unit cells. If
   * there are no waypoints, the unit is already in the goal cell, or no path exists, it idles in
   * state 0; the next tick then advances to the following waypoint.
   */
  private void pickNextWaypoint()
  {
    byte cells[] = null;
    if(waypoints != null && waypoints.length > 0)
    {
      pathIndex += 2;
      pathIndex %= waypoints.length;
      int cellX = posX / 32;
      int goalCellX = waypoints[pathIndex] / 32;
      int cellY = posY / 32;
      int goalCellY = waypoints[pathIndex + 1] / 32;
      if(cellX != goalCellX || cellY != goalCellY)
        cells = GameScreen2.findPath(cellX, cellY, goalCellX, goalCellY);
    }
    if(cells != null)
    {
      engaged = false;
      int route[] = buildPath(cells, waypoints[pathIndex], waypoints[pathIndex + 1]);
      startRoute(route);
    } else
    {
      state = 0;
      targetX = posX;
      targetY = posY;
    }
  }

  public final String toString()
  {
    return name;
  }

  /**
   * Engages the player only within 320 units (0x19000 is 320 squared), with a clear line, and when
   * already chasing or the player is in the view cone. That alone starts or updates a chase
   * through setDestination. Firing starts only if a second line test passes and the squared
   * distance is under maxRange (192 squared). Returns true only when firing starts.
   */
  private boolean tryEngage()
  {
    boolean flag = engaged;
    int i = posX - RaycastRenderer.player.posX;
    int j = posY - RaycastRenderer.player.posY;
    boolean flag1 = i * i + j * j < 0x19000 && (flag || isInSight(RaycastRenderer.player.posX, RaycastRenderer.player.posY)) && RaycastRenderer.isLineClear(posX, posY, RaycastRenderer.player.posX, RaycastRenderer.player.posY, 4);
    if(flag1)
    {
      setDestination(RaycastRenderer.player.posX, RaycastRenderer.player.posY);
      boolean flag2 = RaycastRenderer.isLineClear(posX, posY, RaycastRenderer.player.posX, RaycastRenderer.player.posY, 1);
      if(flag2)
      {
        int k = RaycastRenderer.lineA * RaycastRenderer.lineA + RaycastRenderer.lineB * RaycastRenderer.lineB;
        if(k < maxRange)
        {
          beginPursuit();
          GameScreen2.showWarning = true;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Used by type 48 and its shells, whose speed is 32.
   */
  private void setGoal(int i, int j)
  {
    targetX = i;
    targetY = j;
    stepX = targetX - posX;
    stepY = targetY - posY;
    // Same timing as moveTo but without the multiplier or a heading change. At speed 32, a
    // 256-unit move takes 800 ms.
    moveDuration = (TrigTable.isqrt(stepX * stepX + stepY * stepY) * 100) / speed;
    nextActionTime = GameScreen2.gameTimeMillis + moveDuration;
  }

  /**
   * Sends type 48 to cell i (0 to 8) of cellCoords, facing facingAngles[i] scaled by 8, so cell 0
   * gives 225 << 3 = 1800. needsRepath makes the arrival start a burst from that cell.
   */
  public final void moveToCell(int i)
  {
    pathIndex = i;
    heading = facingAngles[pathIndex] << 3;
    state = 4;
    needsRepath = true;
    setGoal(cellCoords[pathIndex][0] * 128 + 64, cellCoords[pathIndex][1] * 128 + 64);
  }

  /**
   * Freezes movement by making the target the current position, and clears the chase and bobbing;
   * state is left unchanged.
   */
  public final void stop()
  {
    zOffset = -10;
    targetX = posX;
    targetY = posY;
    engaged = false;
    bobbing = false;
  }

  /**
   * Sends the unit to the middle cell, (704,704); with needsRepath cleared, it settles in state 5
   * on arrival instead of firing.
   */
  public final void returnToBase()
  {
    zOffset = 0;
    pathIndex = 4;
    needsRepath = false;
    setGoal(cellCoords[pathIndex][0] * 128 + 64, cellCoords[pathIndex][1] * 128 + 64);
    state = 4;
    bobbing = true;
  }

  public int posX;
  public int posY;
  /**
   * End point of the current move; the position is this minus stepX and stepY scaled by the
   * remaining time over moveDuration.
   */
  public int targetX;
  public int targetY;
  public int stepX;
  public int stepY;
  public int type;
  /**
   * Length in ms of the current move or script step, and the divisor for interpolation.
   */
  public int moveDuration;
  /**
   * Game time at which the current move or timed step ends.
   */
  public long nextActionTime;
  public int displayHealth;
  public int multiplier = 1;
  /**
   * Its meaning depends on the driver; see updateAttack and updateWander. applyDamage ignores any
   * unit in state 2.
   */
  public int state = 0;
  /**
   * Selects the row of actionScript used by advanceSequence.
   */
  public int mode;
  /**
   * Animation counter; in state 1 it also serves as the script cursor, stepping by 4.
   */
  public int frame;
  /**
   * Fixed sprite plus one; 0 means getFrameIndex computes the frame each call.
   */
  public int cachedFrame;
  /**
   * Angle in TrigTable units, DIV per full turn.
   */
  public int heading;
  public boolean attackable;
  public boolean invisible = false;
  /**
   * For patrols, the even index of the current pair in waypoints. For type 48, the cell 0 to 8
   * indexing cellCoords, routeTable, spawnPoints and facingAngles.
   */
  public int pathIndex;
  public int speed = 3;
  public int spriteScale = 1024;
  /**
   * Squared distances: 36864 is 192 squared, and minRange is a quarter of it, 9216 (96 squared).
   * minRange can read maxRange because field initializers run in declaration order.
   */
  public int maxRange = 36864;
  public int minRange = maxRange >> 2;
  public int damage = 10;
  public int placement = 0;
  public int health;
  public int maxHealth;
  public Object children[];
  public int zOffset;
  public boolean blocksPlayer = false;
  public boolean bobbing;
  public String name;
  public boolean usable = false;
  public int level = 0;
  public boolean selectable;
  public int blockRadiusSq = 0;
  public boolean temporary = false;
  /**
   * Sub-frame for drawing, set by the firing script, the walk counter and getFrameIndex.
   */
  public int phase;
  public int variant = 0;
  public byte flag;
  public long startTime;
  /**
   * Milliseconds per walk phase step in updateAttack state 4.
   */
  public int duration = 200;
  public int screenTop;
  public int screenBottom;
  public boolean highlightable;
  /**
   * For attackers, chasing a destination; for type 51 shells, a hit has already landed.
   */
  public boolean engaged = false;
  public Texture texture;
  /**
   * Chase destination; compared at 32-unit cell resolution in setDestination.
   */
  public int targetMapX;
  public int targetMapY;
  /**
   * Set when the destination or goal changes; attackers rebuild their route, and type 48 fires a
   * burst on arrival.
   */
  public boolean needsRepath;
  /**
   * Patrol points as x,y pairs, visited in a cycle.
   */
  public int waypoints[];
  /**
   * Current route as x,y pairs from buildPath; empty until the first route starts.
   */
  public int path[] = new int[0];
  public int routeIndex;
  public int directionCount;
  public int deathKind;
  public boolean hurried;
  public boolean used;
  /**
   * Ten x,y offsets for children dropped at death; the first two pairs are almost zero, the rest
   * are 32 units out.
   */
  public static final int neighborOffsets[] = {
    0, -1, -1, 1, 0, 32, 0, -32, -32, 0, 
    32, 0, 32, 32, -32, -32, 32, -32, -32, 32
  };
  /**
   * Rows of four-int steps for advanceSequence and emitBurst; row 1 fires three short bursts, then
   * rests 1000 ms.
   */
  public static final int actionScript[][] = {
    {
      150, 0, 0, 0, 200, 1, 1, 0, 300, 2, 
      0, 0, 500, 0, 0, 0
    }, {
      25, 0, 0, 0, 50, 1, 1, 0, 30, 2, 
      0, 0, 25, 0, 0, 0, 50, 1, 1, 0, 
      30, 2, 0, 0, 25, 0, 0, 0, 50, 1, 
      1, 0, 30, 2, 0, 0, 1000, 0, 0, 0
    }, {
      100, 0, 1, 0, 100, 0, 0, 0
    }
  };
  /**
   * Per cell, x,y pairs of shot targets, each shifted by 128 in emitBurst.
   */
  public static final int routeTable[][] = {
    {
      0, 512, 0, 128, 128, 0, 512, 0
    }, {
      0, 0, 192, 0, 576, 0, 960, 0, 1152, 0
    }, {
      640, 0, 1024, 0, 1152, 128, 1152, 512
    }, {
      0, 0, 0, 192, 0, 576, 0, 960, 0, 1152
    }, {
      0, 0
    }, {
      1152, 1152, 1152, 960, 1152, 576, 1152, 192, 1152, 0
    }, {
      512, 1152, 128, 1152, 0, 1024, 0, 640
    }, {
      1152, 1152, 960, 1152, 576, 1152, 192, 1152, 0, 1152
    }, {
      1152, 640, 1152, 1024, 1024, 1152, 640, 1152
    }
  };
  /**
   * Per cell, the point each shell starts from.
   */
  public static final int spawnPoints[][] = {
    {
      896, 896
    }, {
      704, 896
    }, {
      512, 896
    }, {
      896, 704
    }, {
      640, 640
    }, {
      512, 704
    }, {
      896, 512
    }, {
      704, 512
    }, {
      512, 512
    }
  };
  /**
   * Per index column + row*3, the 128-unit cell type 48 moves to, for example index 0 gives (7,7).
   */
  public static final int cellCoords[][] = {
    {
      7, 7
    }, {
      5, 7
    }, {
      3, 7
    }, {
      7, 5
    }, {
      5, 5
    }, {
      3, 5
    }, {
      7, 3
    }, {
      5, 3
    }, {
      3, 3
    }
  };
  /**
   * Per cell, the heading in degrees that moveToCell multiplies by 8.
   */
  public static final int facingAngles[] = {
    225, 270, 315, 180, 0, 0, 135, 90, 45
  };
  /**
   * Half-width of the view cone: 480 is 60 in the degrees-times-8 scale. It is static, so it
   * applies to every unit.
   */
  public static int sightAngle = 480;
  public boolean mirrored = false;

}
