/**
 * Moves one unit over a grid whose cells are 18 units across, with pixelPos as the height of its
 * base. tryMove checks the target through probeCell, claims the next cell in TileMap and sets a
 * per-tick delta. tick then calls advance every frame until the offset reaches a cell boundary,
 * when the old cell is vacated and computeStop puts the unit on the highest surface under it or
 * applies gravity. Tile stacks, cell records and other units come from TileMap's shared static
 * arrays, and unitStats and frameTable have to be set before init. Queued scripts run at the end
 * of each tick.
 */
public final class Walker {

   /**
    * Six bytes per unit type: entry 0 is the vertical extent used in every overlap test, entry 1
    * the most a surface may rise above pixelPos and still be stepped onto, then speed, starting
    * flags, frame count, and the base added to each frame code.
    */
   public static byte[] unitStats;
   public static byte[][] paths;
   /**
    * Rows of frame numbers laid out four to a frame, one per facing, so frame offsets advance by 4
    * and facing picks within the group; -1 means no frame.
    */
   public static byte[][] frameTable;

   /**
    * Indices into TileMap.cells of the cells this unit occupies: one at rest, two during a step,
    * with the upper or left cell first.
    */
   public byte[] cellSlots;
   public int cellX, cellY;
   public int pixelPos;
   /**
    * Progress through the current step, 0 to 18 on the axis of travel; for up and left steps it
    * starts at 18 and counts down.
    */
   public int offsetX, offsetY;
   /**
    * Signed change per tick along x or y; tryMove leaves at most one of them non-zero.
    */
   public int deltaX, deltaY;
   public int verticalSpeed;
   /**
    * Steps left to repeat in moveDir. init sets -1, and only a positive count makes advance chain
    * another step.
    */
   public int pendingSteps;
   public int facing;
   public int moveDir;
   public int baseSpeed;
   public int typeIndex;
   /**
    * Bits tested here: 1 animates while stepping, 2 animates at rest and keeps the flags after the
    * last step, 4 lets other units push this one, 8 excludes it from unit height tests in
    * probeCell and computeStop, and 0x20 lets it enter blocked cells and turns off gravity.
    */
   public int flags;
   /**
    * Two entries per frame: even entries apply at rest and odd ones while moving, chosen by adding
    * moving to twice the frame number.
    */
   public byte[] frameIndex;
   public byte[] frameOffsets;
   public byte[] frameCodes;
   public int unitId;
   public IntList pending;
   /**
    * 1 while a step or vertical move is in progress, 0 at rest; it also picks which frameIndex and
    * frameOffsets entries are used.
    */
   public int moving;

   public Walker() {
      pending = new IntList(0);
   }

   /**
    * Resets position and reads speed, flags and frame count from unitStats for the type. It
    * allocates two animation entries per frame, so the rest and moving tables both start at offset
    * 0. cellSlots is not set here, yet tryMove reads its first entry.
    */
   protected final void init(int cx, int cy, int pp, int id, int type) {
      cellX = cx;
      cellY = cy;
      pixelPos = pp;
      typeIndex = type;
      baseSpeed = unitStats[typeIndex * 6 + 2];
      flags = unitStats[typeIndex * 6 + 3];
      int nFrames = unitStats[typeIndex * 6 + 4];
      unitId = id;
      facing = 0;
      frameIndex = new byte[nFrames << 1];
      frameOffsets = new byte[nFrames << 1];
      frameCodes = new byte[nFrames];
      for(int i = frameOffsets.length; --i >= 0;) {
         frameIndex[i] = 0;
         frameOffsets[i] = 0;
      }
      updateFrames();
      pendingSteps = -1;
   }

   /**
    * Starts one step in dir (0 is +y, 1 +x, 2 -y, 3 -x, 4 the current facing, 5 its reverse, 6 and
    * 7 vertical) and returns false if already moving or blocked. It probes the target, claims the
    * new cell through TileMap.occupy so the unit spans both cells, and sets the delta that advance
    * uses. Up and left steps move the cell coordinate now, while down and right steps leave that
    * to advance.
    */
   protected final boolean tryMove(int dir) {
      int dx = 0, dy = 0, nx, ny;
      if (dir == 4) {
         dir = facing;
      } else if (dir == 5) {
         // The mask keeps the reverse in range, so facing 3 gives 1.
         dir = (facing + 2) & 3;
      }
      if (moving == 1) {
         return false;
      }
      switch (dir) {
         case 0:
         dy = 1;
         break;
         case 1:
         dx = 1;
         break;
         case 2:
         dy = -1;
         break;
         case 3:
         dx = -1;
         break;
      }
      nx = cellX + dx;
      ny = cellY + dy;
      int stop;
      // A blocked probe returns -999, but flag 0x20 lets the step go ahead anyway.
      if ((stop = probeCell(nx, ny, dir)) == -999 &&
            (flags & 0x20) == 0) {
         return false;
      }
      // For type 0 only, a short fall or rise in progress (verticalSpeed 1..12) stops the step
      // when the target surface is at or above the current height.
      if (typeIndex == 0) {
         if (verticalSpeed != 0 && verticalSpeed <= 12 &&
               stop >= pixelPos) {
            return false;
         }
      }
      switch (dir) {
         case 0:
         byte c;
         // A negative result from occupy leaves cellSlots as it was.
         if ((c = (byte) TileMap.occupy(unitId, cellX +
               (cellY + 1) * TileMap.width)) >= 0) {
            // cellSlots stays ordered with the upper or left cell first, so advance knows which
            // entry to drop when the step ends. It assumes cellSlots already holds the current
            // cell.
            cellSlots = new byte[] {
               cellSlots[0], c};
         }
         break;
         case 1:
         if ((c = (byte) TileMap.occupy(unitId, cellX + 1 +
               cellY * TileMap.width)) >= 0) {
            cellSlots = new byte[] {
               cellSlots[0], c};
         }
         break;
         case 2:
         // The offset starts at 18 and advance counts it down to 0, while cellY already names the
         // new cell.
         offsetY = 18;
         cellY--;
         if ((c = (byte) TileMap.occupy(unitId, cellX +
               cellY * TileMap.width)) >= 0) {
            cellSlots = new byte[] {
               c, cellSlots[0]};
         }
         break;
         case 3:
         offsetX = 18;
         cellX--;
         if ((c = (byte) TileMap.occupy(unitId, cellX +
               cellY * TileMap.width)) >= 0) {
            cellSlots = new byte[] {
               c, cellSlots[0]};
         }
         break;
      }
      deltaY = 0;
      deltaX = 0;
      switch (dir) {
         case 0:
         deltaY = baseSpeed;
         break;
         case 1:
         deltaX = baseSpeed;
         break;
         case 2:
         deltaY = -baseSpeed;
         break;
         case 3:
         deltaX = -baseSpeed;
         break;
         // Directions 6 and 7 are vertical moves that change only verticalSpeed, which then drives
         // pixelPos in advance.
         case 6:
         verticalSpeed = baseSpeed;
         break;
         case 7:
         verticalSpeed = -baseSpeed;
         break;
      }
      moving = 1;
      moveDir = dir;
      return true;
   }

   /**
    * Removes this unit from every cell it occupies, so cells left empty go back to TileMap through
    * vacate, and leaves cellSlots empty.
    */
   protected final void releaseCells() {
      int i = cellSlots.length;
      while(--i >= 0) {
         TileMap.cells[cellSlots[i]].vacate(unitId);
      }
      cellSlots = new byte[0];
   }

   // returns the height this unit would stand at in the given cell, or -999 if blocked
   protected final int probeCell(int nx, int ny, int dir) {
      if (nx<0 || ny<0 || 
            nx >= TileMap.width || ny >= TileMap.height) {
         return -999;
      }
      int ts = typeIndex * 6;
      int cellIndex = ny * TileMap.width + nx;
      int cellType;
      byte ct = TileMap.cellMap[cellIndex];
      int stop = -999;
      int r;
      // -2 in cellMap marks a cell with a live Cell record. Its kind replaces the map value, and
      // unless this unit has flag 8 its occupants are checked as obstacles.
      if (ct == -2 && (r = TileMap.findCellIndex(cellIndex)) >= 0) {
         Cell c = TileMap.cells[r];
         ct = c.kind;
         if ((flags & 8) == 0) {
            int i = c.occupants.size;
            while(--i >= 0) {
               int other;
               if ((other = c.occupants.values[i]) == unitId) {
                  continue;
               }
               Walker la = TileMap.units[other];
               int d;
               // Only units whose height ranges overlap count: the difference must lie strictly
               // between minus this unit's extent and the other's extent.
               if ((d = pixelPos - la.pixelPos) > -unitStats[ts] &&
                     d < unitStats[la.typeIndex * 6] &&
                     (la.flags & 8) == 0) {
                  // Pushable units (flag 4) are first moved the same way, except type 22 when this
                  // unit is type 0. If the push succeeds, the other unit keeps this unit's speed
                  // for that step and adds no surface.
                  if ((la.flags & 4) != 0 &&
                        (typeIndex != 0 || typeIndex == 0 &&
                        la.typeIndex != 22)) {
                     // try to push the other unit along with the same speed
                     int save = la.baseSpeed;
                     la.baseSpeed = baseSpeed;
                     if (la.tryMove(dir) == false) {
                        la.baseSpeed = save;
                        // A unit that cannot be pushed offers its top as a surface, which blocks
                        // if it is above the step-up allowance in unitStats entry 1.
                        stop = la.pixelPos +
                              unitStats[la.typeIndex * 6];
                        if (pixelPos +
                              unitStats[ts +
                              1] < stop) {
                           return -999;
                        }
                        continue;
                     }
                  } else if (pixelPos + unitStats[ts + 1] < la.pixelPos + unitStats[la.typeIndex * 6]) {
                     return -999;
                  } else {
                     stop = la.pixelPos + unitStats[la.typeIndex * 6];
                  }
               }
            }
         }
      }
      cellType = ct &0xff;
      // Once a unit sets stop, the tile stack is skipped. An empty cell (-1) has no stack, so it
      // blocks unless a unit in it gave a surface.
      if (stop != -999 || ct == -1) {
         return stop;
      }
      // Walks the tile stack upward from the cell's base height, each tile adding its size from
      // cellData entry 3, and stops at the first tile whose base reaches this unit's top.
      int n = TileMap.cellStacks[cellType].length;
      int pos = TileMap.cellHeights[cellType];
      for(int i = 0; i < n; i++) {
         int ids = (TileMap.cellStacks[cellType][i]) &0xff;
         int size = TileMap.cellData[ids * 6 + 3] &0xff;
         int mode = TileMap.cellData[ids * 6 + 4];
         if (pos >= pixelPos + unitStats[ts]) {
            return stop;
         }
         // Mode -2 tiles give no surface. Mode 1 offers its full top. A higher mode splits the
         // tile into that many steps: moving along ds lands on the first one (size 12, mode 2
         // gives pos + 6), and any other direction from below its top meets the full top.
         if (mode != -2) {
            int ds = TileMap.cellData[ids * 6 + 5];
            if (mode > 0) {
               if (mode > 1) {
                  if (dir != ds && pixelPos < pos + size) {
                     stop = pos + size;
                  } else {
                     stop = pos + size / mode;
                  }
               } else {
                  stop = pos + size;
               }
            } else if ((ds & 8) != 0) {
               ds >>= 4;
               if (dir == ds ||
                     (dir + 1 & 3) == ds ||
                     pixelPos >= pos + size) {
                  stop = pos;
               }
            } else if (dir != ds && pixelPos < pos + size) {
               stop = pos + size;
            } else {
               stop = pos;
            }
            // For example, pixelPos 0 with an allowance of 6 against a surface at 12 gives 6 < 12,
            // so the move is blocked.
            if (pixelPos + unitStats[ts + 1] < stop) {
               return -999;
            }
         }
         pos += size;
      }
      return stop;
   }

   /**
    * Moves one tick along the current step and, once the offset lands on a multiple of 18,
    * finishes it by vacating the cell left behind, resetting offsets, settling through computeStop
    * and starting any pending step. The formula rounds the offset to the nearest multiple of
    * 18/speed and adds one: with speed 6 it goes 0, 3, 6 up to 18 in six ticks, and with -6 it
    * goes 18, 15 down to 0 because division truncates.
    */
   protected final void advance() {
      
      int ts = typeIndex * 6;
      if (deltaX != 0) {
         if (deltaX > 0) {
            offsetX = ((offsetX * deltaX + 9) /
                  18 + 1) * 18 / deltaX;
         } else {
            offsetX = ((offsetX * deltaX - 9) /
                  18 + 1) * 18 / deltaX;
         }
      } else if (deltaY != 0) {
         if (deltaY > 0) {
            offsetY = ((offsetY * deltaY + 9) /
                  18 + 1) * 18 / deltaY;
         } else {
            offsetY = ((offsetY * deltaY - 9) /
                  18 + 1) * 18 / deltaY;
         }
      } else if (verticalSpeed != 0) {
         // Vertical moves apply the same rounding to pixelPos, so they last until pixelPos is a
         // multiple of 18; pixelPos 0 with speed -6 goes to -3.
         int cx;
         if ((cx = pixelPos * verticalSpeed) > 0) {
            pixelPos = ((cx + 9) / 18 + 1) *
                  18 / verticalSpeed;
         } else {
            pixelPos = ((cx - 9) / 18 + 1) *
                  18 / verticalSpeed;
         }
      }
      if (moveDir != 6 && moveDir != 7) {
         if (offsetX % 18 == 0 && offsetY % 18 == 0) {
            byte c;
            switch (moveDir) {
               // Down and right steps drop the first, old slot and only now advance the
               // coordinate. Up and left moved it in tryMove, so they drop the second slot.
               case 0:
               c = cellSlots[0];
               cellSlots = new byte[] {
                  cellSlots[1]};
               TileMap.cells[c].vacate(unitId);
               cellY++;
               break;
               case 1:
               c = cellSlots[0];
               cellSlots = new byte[] {
                  cellSlots[1]};
               TileMap.cells[c].vacate(unitId);
               cellX++;
               break;
               case 2:
               case 3:
               c = cellSlots[1];
               cellSlots = new byte[] {
                  cellSlots[0]};
               TileMap.cells[c].vacate(unitId);
               break;
            }
         } else {
            if ((flags & 1) != 0) {
               // Starting at length + moving and stepping down by 2 visits only the entries for
               // the current state, here the odd moving entries; each moves on one group of 4 and
               // wraps at its row length.
               int i = frameOffsets.length + moving;
               while((i -= 2) >= 0) {
                  frameOffsets[i] += 4;
                  if (frameOffsets[i] >=
                        frameTable[frameIndex[i]].length) {
                     frameOffsets[i] = 0;
                  }
               }
               updateFrames();
            }
            return;
         }
      } else if (pixelPos % 18 != 0) {
         if ((flags & 1) != 0) {
            int i = frameOffsets.length + moving;
            while((i -= 2) >= 0) {
               frameOffsets[i] += 4;
               if (frameOffsets[i] >=
                     frameTable[frameIndex[i]].length) {
                  frameOffsets[i] = 0;
               }
            }
            updateFrames();
         }
         return;
      }
      offsetY = 0;
      offsetX = 0;
      // One step done; this count decides below whether another step follows.
      pendingSteps--;
      if ((flags & 1) != 0) {
         int i = frameOffsets.length + moving;
         while((i -= 2) >= 0) {
            frameOffsets[i] += 4;
            if (frameOffsets[i] >=
                  frameTable[frameIndex[i]].length) {
               frameOffsets[i] = 0;
            }
         }
         updateFrames();
      }
      moving = 0;
      computeStop();
      // A blocked follow-on step zeroes the count, so the chain ends.
      if (pendingSteps > 0) {
         if (tryMove(moveDir) == false) {
            pendingSteps = 0;
         }
      }
      // After the last step the flags go back to the type's defaults unless bit 2 is set.
      if (pendingSteps == 0) {
         if ((flags & 2) != 0) {
            return;
         }
         flags = unitStats[ts + 3];
      }
   }

   /**
    * For each frame, takes the rest or moving row from frameIndex entry 2i + moving, reads the
    * column at facing plus that entry's offset, and adds the type's base code from unitStats entry
    * 5. For example, offset 4 and facing 2 read column 6.
    */
   protected final void updateFrames() {
      for(int i = frameOffsets.length >> 1; --i >= 0;) {
         byte frame;
         if ((frame = frameTable[frameIndex[(i << 1) +
               moving]][facing + frameOffsets[(i << 1) +
               moving]]) != -1) {
            frameCodes[i] = (byte) (frame + unitStats[typeIndex *
                  6 + 5]);
         } else {
            frameCodes[i] = -1;
         }
      }
   }

   /**
    * Rewinds a finished script, then appends it to pending only if it is at its start, so this
    * call does not queue a script that is part way through.
    */
   protected final void queueScript(int script) {
      if (TileMap.scripts[script].pc == TileMap.scripts[script].lines.length) {
         TileMap.scripts[script].pc = 0;
      }
      if (TileMap.scripts[script].pc == 0) {
         pending.insert(script, pending.size);
      }
   }

   /**
    * Looks at the cell in front of the unit by facing and returns -1 if it is off the map or
    * nothing matches. Mode 0 looks for tile id p1 in the cell's stack and mode 3 for cell kind p1,
    * both returning the cell index. Modes 1 and 2 search the cell's occupants whose height ranges
    * overlap this unit for type p1 or unit id p1, and return that unit id.
    */
   protected final int findNeighbor(int mode, int p1) {
      int ts = typeIndex * 6;
      int x = cellX, y = cellY;
      switch (facing) {
         case 0:
         y++;
         break;
         case 1:
         x++;
         break;
         case 2:
         y--;
         break;
         case 3:
         x--;
         break;
      }
      if (x<0 || y<0 || 
            x >= TileMap.width || y >= TileMap.height) {
         return -1;
      }
      int cellIndex = y * TileMap.width + x;
      byte ct = TileMap.cellMap[cellIndex];
      switch (mode) {
         case 0:
         if (ct == -2) {
            Cell c = TileMap.cells[TileMap.findCellIndex(cellIndex)];
            ct = c.kind;
         }
         if (ct >= 0) {
            int n = TileMap.cellStacks[ct].length;
            for(int i = 0; i < n; i++) {
               int id;
               if ((id = TileMap.cellStacks[ct][i] &0xff) == p1) {
                  return cellIndex;
               }
            }
         }
         break;
         case 1:
         case 2:
         if (ct == -2) {
            Cell c = TileMap.cells[TileMap.findCellIndex(cellIndex)];
            int i = c.occupants.size;
            while(--i >= 0) {
               int id = c.occupants.values[i];
               Walker la = TileMap.units[id];
               if (pixelPos <= la.pixelPos &&
                     pixelPos + unitStats[ts] > la.pixelPos ||
                     pixelPos < la.pixelPos + unitStats[la.typeIndex * 6] &&
                     pixelPos + unitStats[ts] > la.pixelPos) {
                  switch (mode) {
                     case 1:
                     if (la.typeIndex == p1) {
                        return id;
                     }
                     break;
                     case 2:
                     if (id == p1) {
                        return id;
                     }
                     break;
                  }
               }
            }
         }
         break;
         case 3:
         if (ct == -2) {
            Cell c = TileMap.cells[TileMap.findCellIndex(cellIndex)];
            ct = c.kind;
         }
         if (ct == p1) {
            return cellIndex;
         }
         break;
      }
      return -1;
   }

   /**
    * Checks the cell at the unit's own coordinates through its first cell slot, only when that
    * cell has a live record, and returns -1 on no match. Mode 0 returns 0 when a tile with id p1
    * has its top exactly at pixelPos. Modes 1 and 2 return another occupant of type p1 or id p1
    * that passes the offset test and lies within the height range, inclusive at both ends.
    */
   protected final int findUnitAhead(int mode, int p1) {
      int ts = typeIndex * 6;
      int cellIndex = cellY * TileMap.width + cellX;
      byte ct = TileMap.cellMap[cellIndex];
      if (ct == -2 && cellSlots.length > 0) {
         Cell c = TileMap.cells[cellSlots[0]];
         switch (mode) {
            case 0:
            if ((ct = c.kind) >= 0) {
               int cellType = ct &0xff;
               int n = TileMap.cellStacks[cellType].length;
               int pos = TileMap.cellHeights[cellType];
               int i = 0;
               while(i < n) {
                  int v;
                  if (pos >= pixelPos + unitStats[ts]) {
                     break;
                  }
                  if ((v = (TileMap.cellStacks[cellType][i] &
                        0xff)) == p1) {
                     if (pos + TileMap.cellData[v * 6 + 3] == pixelPos) {
                        return 0;
                     }
                  }
                  pos += TileMap.cellData[v * 6 + 3] &0xff;
                  i++;
               }
            }
            break;
            case 1:
            case 2:
            // A single occupant can only be this unit.
            if (c.occupants.size > 1) {
               int i = c.occupants.size;
               while(--i >= 0) {
                  int id = c.occupants.values[i];
                  if (unitId == id) {
                     continue;
                  }
                  Walker la = TileMap.units[id];
                  switch (mode) {
                     case 1:
                     // Mode 1 falls into the mode 2 block after its type check, and the mode != 2
                     // test lets it through.
                     if (la.typeIndex != p1) {
                        break;
                     }
                     case 2:
                     if (mode != 2 || id == p1) {
                        // On each axis the two units share the coordinate, or, when the other's
                        // cell is greater, this unit's offset has to exceed the other's, and the
                        // reverse when it is less.
                        if ((cellX == la.cellX ||
                              (cellX < la.cellX
                              ? offsetX > la.offsetX
                              : offsetX < la.offsetX)) &&
                              (cellY == la.cellY ||
                              (cellY < la.cellY
                              ? offsetY > la.offsetY
                              : offsetY < la.offsetY))) {
                           int d;
                           if ((d = pixelPos - la.pixelPos) >= -unitStats[ts] &&
                                 d <= unitStats[la.typeIndex * 6]) {
                              return id;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return -1;
   }

   // settles the unit on the highest surface below it, or lets it fall
   private final void computeStop() {
      int ts = typeIndex * 6;
      int surface = -999, rise = 0;
      // Cells are scanned from the last slot to the first; ramps use i to tell the upper or left
      // cell (i == 0) from the second one.
      for(int i = cellSlots.length, j, n; --i >= 0;) {
         Cell c = TileMap.cells[cellSlots[i]];
         rise = 0;
         int cellType = c.kind &0xff;
         n = TileMap.cellStacks[cellType].length;
         int mode, size, ds, pos = TileMap.cellHeights[cellType];
         for(j = 0; j < n; j++) {
            int ids = (TileMap.cellStacks[cellType][j]) &0xff;
            size = TileMap.cellData[ids * 6 + 3] &0xff;
            mode = TileMap.cellData[ids * 6 + 4];
            // Tiles whose base is below the unit's top can give a surface; mode -2 tiles only add
            // their height to pos.
            if (pos < pixelPos + unitStats[ts] || mode == -2) {
               if (mode != -2) {
                  ds = TileMap.cellData[ids * 6 + 5];
                  rise = size;
                  if (mode == 0) {
                     if ((ds & 8) != 0) {
                        ds >>= 4;
                        if ((moveDir & 1) == (ds & 1)) {
                           if (moveDir != ds) {
                              ds ^= 1;
                           }
                        } else if ((moveDir + 1 & 3) == ds) {
                           ds ^= 1;
                        }
                     }
                     // A ramp on the movement axis rises in step with the offset. For example, ds
                     // 1 moving right in the second slot with offsetX 9 and size 12 gives 9 * 12 /
                     // 18 = 6. Other slots or axes keep the full size.
                     if ((moveDir & 1) == (ds & 1)) {
                        switch (ds) {
                           case 0:
                           if (i != 0) {
                              rise = offsetY * size / 18;
                           }
                           break;
                           case 1:
                           if (i != 0) {
                              rise = offsetX * size / 18;
                           }
                           break;
                           case 2:
                           if (i == 0) {
                              rise = (18 - offsetY) * size / 18;
                           }
                           break;
                           case 3:
                           if (i == 0) {
                              rise = (18 - offsetX) * size / 18;
                           }
                           break;
                        }
                     }
                  } else if (mode != 1) {
                     // Stepped tiles rise in whole steps of size/mode, one for each 18/mode of
                     // offset. With mode 3, size 12 and offsetX 7 the rise is ((7 - 1) / 6 + 1) *
                     // 4 = 8.
                     if ((moveDir & 1) == (ds & 1)) {
                        switch (ds) {
                           case 0:
                           if (i != 0) {
                              rise = ((offsetY - 1) /
                                    (18 / mode) + 1) * (size / mode);
                           }
                           break;
                           case 1:
                           if (i != 0) {
                              rise = ((offsetX - 1) /
                                    (18 / mode) + 1) * (size / mode);
                           }
                           break;
                           case 2:
                           if (i == 0) {
                              rise = ((18 - offsetY - 1) /
                                    (18 / mode) + 1) * (size / mode);
                           }
                           break;
                           case 3:
                           if (i == 0) {
                              rise = ((18 - offsetX - 1) /
                                    (18 / mode) + 1) * (size / mode);
                           }
                           break;
                        }
                     }
                  }
                  if (pos + rise > surface) {
                     surface = pos + rise;
                  }
               }
            } else if (pos < pixelPos + verticalSpeed + unitStats[ts]) {
               surface = -999;
               i = -1;
               break;
            } else {
               break;
            }
            pos += size;
         }
         // Lower units under this one can also support it. The scan of occupants stops at the
         // first one whose base is above this unit's top.
         if ((flags & 8) == 0) {
            n = c.occupants.size;
            for(j = 0; j < n; j++) {
               int id;
               if ((id = c.occupants.values[j]) == unitId) {
                  continue;
               }
               Walker la = TileMap.units[id];
               if ((la.flags & 8) != 0) {
                  continue;
               }
               if (la.pixelPos > pixelPos + unitStats[ts]) {
                  break;
               }
               if ((la.cellX >= cellX || la.offsetX > offsetX) &&
                     (la.cellX <= cellX || la.offsetX < offsetX) &&
                     (la.cellY >= cellY || la.offsetY > offsetY) &&
                     (la.cellY <= cellY || la.offsetY < offsetY)) {
                  if (pixelPos > la.pixelPos &&
                        la.pixelPos + unitStats[la.typeIndex * 6] > surface) {
                     surface = la.pixelPos + unitStats[la.typeIndex * 6];
                  }
               }
            }
         }
      }
      // With no support, verticalSpeed falls by 6 each call as gravity. When landing, pixelPos
      // is clamped to the surface and the fall ends.
      if ((flags & 0x20) == 0) {
         // For example, pixelPos 20 over a surface at 10 with speed 0 drops to 14 at speed -6,
         // then to 2, which is clamped up to 10 and ends the fall. A surface above the base lifts
         // the unit to it at once.
         if (surface == -999) {
            verticalSpeed -= 6;
            return;
         } else if (surface <= pixelPos) {
            verticalSpeed -= 6;
            pixelPos += verticalSpeed;
         }
         if (surface >= pixelPos) {
            pixelPos = surface;
            verticalSpeed = 0;
         }
      }
   }

   /**
    * Per-frame update. At rest, units with flag 2 move on the even rest entries before frames are
    * rebuilt; while moving, advance moves the step and computeStop applies support or gravity
    * again.
    */
   protected final void tick() {
      switch (moving) {
         case 0:
         if ((flags & 2) != 0) {
            int i = frameOffsets.length + moving;
            while((i -= 2) >= 0) {
               frameOffsets[i] += 4;
               if (frameOffsets[i] >=
                     frameTable[frameIndex[i]].length)

               {
                  frameOffsets[i] = 0;
               }
            }
         }
         updateFrames();
         break;
         case 1:
         advance();
         computeStop();
         break;
      }
      // Scripts queued by queueScript run every tick, from the newest back to the oldest.
      for(int i = pending.size; --i >= 0;) {
         TileMap.runScript(unitId, TileMap.scripts[pending.values[i]]);
      }
   }

}
