import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One side of a fight. Each fighter's posX counts from its own screen edge, so the other fighter's
 * positions are converted with 128 minus the value. Stage numbers are 1-based and select both the
 * data block and the sprite rows.
 */
public class Fighter {
   public int facing;
   public int health;
   public Battle battle;
   public int posX;
   public int height;
   public int frameIndex;
   private Fighter opponent;
   private boolean isPlayer;
   public int state;
   public int tick;
   public int stage;
   public int wins;
   private boolean hitLanded;
   public boolean blocking;
   private int numFrames;
   private int numStates;
   private int numKeys;
   private int numTriggers;
   private byte[] frameOffsetX;
   private byte[] frameBoxLeft;
   private byte[] frameOffsetY;
   private byte[] frameHitRangeX;
   private byte[] frameHitRangeY;
   private byte[] frameBoxWidth;
   private byte[] frameDamage;
   private byte[] stateDuration;
   private byte[] stateFrameStart;
   private byte[] stateNextState;
   private byte[] frameIndexTable;
   private byte[] frameDeltaX;
   private byte[] frameDeltaY;
   private int[] triggerKeys;
   private byte[] triggerState;
   private byte[] triggerTick;
   private byte[] triggerTargetState;


   public Fighter(Battle battle, boolean isPlayer) {
      this.battle = battle;
      this.isPlayer = isPlayer;
      this.facing = 1;
   }

   public void setOpponent(Fighter opponent) {
      this.opponent = opponent;
   }

   /**
    * Replaces all animation tables with the block for a 1-based stage. The stream holds four
    * unsigned count bytes, then the per-frame tables, per-state triples, per-key tables and
    * per-trigger records, in exactly the order read here. Old tables are dropped first so they can
    * be collected before the new ones are allocated. Any read error is swallowed, which leaves
    * later tables partly or wholly zero.
    */
   public void loadStage(int stage) {
      this.stage = stage;
      this.frameOffsetX = null;
      this.frameBoxLeft = null;
      this.frameOffsetY = null;
      this.frameHitRangeX = null;
      this.frameHitRangeY = null;
      this.frameBoxWidth = null;
      this.frameDamage = null;
      this.stateDuration = null;
      this.stateFrameStart = null;
      this.stateNextState = null;
      this.frameIndexTable = null;
      this.frameDeltaX = null;
      this.frameDeltaY = null;
      this.triggerKeys = null;
      this.triggerState = null;
      this.triggerTick = null;
      this.triggerTargetState = null;
      // seekFrame takes a 0-based index, hence stage - 1.
      DataInputStream stream = this.battle.resources.seekFrame(this.stage - 1);

      try {
         this.numFrames = stream.readUnsignedByte();
         this.numStates = stream.readUnsignedByte();
         this.numKeys = stream.readUnsignedByte();
         this.numTriggers = stream.readUnsignedByte();
         this.frameOffsetX = new byte[this.numFrames];
         this.frameBoxLeft = new byte[this.numFrames];
         this.frameOffsetY = new byte[this.numFrames];
         this.frameHitRangeX = new byte[this.numFrames];
         this.frameHitRangeY = new byte[this.numFrames];
         this.frameBoxWidth = new byte[this.numFrames];
         this.frameDamage = new byte[this.numFrames];
         this.stateDuration = new byte[this.numStates];
         this.stateFrameStart = new byte[this.numStates];
         this.stateNextState = new byte[this.numStates];
         this.frameIndexTable = new byte[this.numKeys];
         this.frameDeltaX = new byte[this.numKeys];
         this.frameDeltaY = new byte[this.numKeys];
         this.triggerKeys = new int[this.numTriggers];
         this.triggerState = new byte[this.numTriggers];
         this.triggerTick = new byte[this.numTriggers];
         this.triggerTargetState = new byte[this.numTriggers];
         stream.readFully(this.frameOffsetX);
         stream.readFully(this.frameBoxLeft);
         stream.readFully(this.frameOffsetY);
         stream.readFully(this.frameHitRangeX);
         stream.readFully(this.frameHitRangeY);
         stream.readFully(this.frameBoxWidth);
         stream.readFully(this.frameDamage);

         int i;
         // State fields are interleaved per state, unlike the frame and key tables, which are
         // stored one whole table at a time.
         for(i = 0; i < this.numStates; ++i) {
            this.stateDuration[i] = stream.readByte();
            this.stateFrameStart[i] = stream.readByte();
            this.stateNextState[i] = stream.readByte();
         }

         stream.readFully(this.frameIndexTable);
         stream.readFully(this.frameDeltaX);
         stream.readFully(this.frameDeltaY);

         for(i = 0; i < this.numTriggers; ++i) {
            this.triggerKeys[i] = stream.readInt();
            // the stored decimal digits are reinterpreted as a hex key sequence
            this.triggerKeys[i] = Integer.parseInt(Integer.toString(this.triggerKeys[i]), 16);
            this.triggerState[i] = stream.readByte();
            this.triggerTick[i] = stream.readByte();
            this.triggerTargetState[i] = stream.readByte();
         }
      } catch (Exception ignored) {
         ;
      }

      // Closed whether or not loading failed.
      this.battle.resources.close();
   }

   public int getDrawX() {
      return this.posX + this.frameOffsetX[this.frameIndex];
   }

   /**
    * The ground line is y 98. height is the height above it, and the frame's height in the left
    * sheet is also subtracted, so larger values draw higher.
    */
   public int getDrawY() {
      return 98 - this.height
         - this.battle.leftTiles.getFrameHeight(Battle.stageRowOffsets[this.stage - 1] + this.frameIndex);
   }

   public void drawHitEffect(Graphics g) {
      if (this.hitLanded) {
         int x = this.opponent.getRightEdge();
         // getRightEdge is in the opponent's own coordinates. For the player's effect, the
         // opponent counts from the right edge, so the value is flipped to screen x. Anchor 17 is
         // HCENTER | TOP.
         if (this.isPlayer) {
            x = 128 - x;
         }

         int y = this.getDrawY() + this.frameOffsetY[this.frameIndex];
         g.drawImage(this.battle.hitEffectImage, x, y, 17);
      }
   }

   public void drawSprite(Graphics g) {
      int x = this.getDrawX();
      int y = this.getDrawY();
      // Facing right draws from the left sheet anchored TOP | LEFT (20). Otherwise the right sheet
      // is drawn at 128 - x anchored TOP | RIGHT (24), mirroring the position.
      if (this.facing > 0) {
         this.battle.leftTiles.loadFrame(this.frameIndex + Battle.stageRowOffsets[this.stage - 1]);
         g.drawImage(this.battle.leftTiles.image, x, y, 20);
      } else {
         this.battle.rightTiles.loadFrame(this.frameIndex + Battle.stageRowOffsets[this.stage - 1]);
         g.drawImage(this.battle.rightTiles.image, 128 - x, y, 24);
      }
   }

   /**
    * Returns the index into frameIndexTable, frameDeltaX and frameDeltaY, not the sprite frame held
    * in frameIndex.
    */
   public int getKeyIndex() {
      return this.stateFrameStart[this.state] + this.tick;
   }

   /**
    * The current key's movement is applied before tick advances. When tick reaches the state's
    * duration, play continues in stateNextState from tick 0.
    */
   public void advanceFrame() {
      int key = this.stateFrameStart[this.state] + this.tick;
      this.posX += this.frameDeltaX[key];
      this.height += this.frameDeltaY[key];
      ++this.tick;
      if (this.tick >= this.stateDuration[this.state]) {
         this.setState(this.stateNextState[this.state], 0);
      } else {
         this.setState(this.state, this.tick);
      }
   }

   /**
    * Entering state 0 with no health left is diverted to state 5 and credits the opponent with a
    * win. A negative newTick keeps the current tick. tick is reduced modulo the duration, so a
    * zero duration throws ArithmeticException.
    */
   public void setState(int newState, int newTick) {
      if (newState == 0) {
         this.height = 0;
         if (this.health <= 0) {
            ++this.opponent.wins;
            this.setState(5, 0);
            return;
         }
      }

      this.state = newState;
      if (newTick >= 0) {
         this.tick = newTick;
         this.tick %= this.stateDuration[newState];
      }

      int frameStart = this.stateFrameStart[this.state];
      this.frameIndex = this.frameIndexTable[frameStart + this.tick];
   }

   public void clampAndCollide() {
      if (this.posX < 0) {
         this.posX = 0;
      }

      if (this.posX > 128) {
         this.posX = 128;
      }

      // At or below zero height the fighter is grounded. Landing from state 4
      // shifts posX by (1 - facing) * 8: 0 when facing 1, and 16 when facing -1.
      if (this.height <= 0) {
         this.height = 0;
         switch(this.state) {
            case 4:
               this.posX -= (1 - this.facing) * 8;
               this.setState(0, 0);
               break;
            case 10:
               this.setState(0, 0);
         }
      }

      // Airborne on a key with no movement: state 0 becomes 10, and states 1, 2, 3 and 5 become 4.
      if (this.height > 0) {
         int key = this.getKeyIndex();
         if (this.frameDeltaY[key] == 0 && this.frameDeltaX[key] == 0) {
            switch(this.state) {
               case 0:
                  this.setState(10, 0);
                  break;
               case 1:
               case 2:
               case 3:
               case 5:
                  this.setState(4, 0);
            }
         }
      }

      // Only the player's call resolves overlap, so it runs once per update. Each fighter backs
      // off half: an overlap of 5 moves both by 2 and leaves 1.
      if (this.isPlayer) {
         int opponentLeft = 128 - this.opponent.getRightEdge();
         int rightEdge = this.getRightEdge();
         if (rightEdge > opponentLeft) {
            int overlap = rightEdge - opponentLeft;
            this.posX -= overlap >> 1;
            this.opponent.posX -= overlap >> 1;
         }
      }
   }

   /**
    * The first trigger whose state matches, whose frame condition holds (a negative triggerTick
    * means any tick) and whose key sequence is in the history fires. The history is then cleared
    * so the same input cannot fire twice.
    */
   public void checkTriggers() {
      for(int i = 0; i < this.numTriggers; ++i) {
         if (this.state == this.triggerState[i]
            && (this.triggerTick[i] < 0 || this.triggerTick[i] == this.tick)
            && Battle.matchKeyHistory(this.triggerKeys[i])) {
            this.setState(this.triggerTargetState[i], 0);
            Battle.clearKeyHistory();
            break;
         }
      }
   }

   public void takeHit(int damage) {
      if (this.stage == 1) {
         ReaderCanvas.notifyEvent(50, 100);
      }

      // Damage d costs 2d + 3 health, so 4 costs 11 of 100. At zero the round ends, but the hit
      // reaction below is still applied.
      this.health -= (damage << 1) + 3;
      if (this.health <= 0) {
         this.health = 0;
         this.battle.endRound();
      }

      Battle.clearKeyHistory();
      // The reaction state equals the damage, so damage values must be valid state indices.
      // While in states 0..3, a stronger reaction already playing is kept, and the same reaction
      // restarts from half its tick. For example, state 2 hit with damage 1 only loses health.
      if (this.state <= 3) {
         if (this.state > damage) {
            return;
         }

         if (this.state == damage) {
            this.setState(damage, this.tick >> 1);
            return;
         }
      }

      this.setState(damage, 0);
   }

   /**
    * hitLanded is reset on every call and set only when a hit lands. drawHitEffect reads it.
    */
   public void checkAttackHit() {
      this.hitLanded = false;
      if (this.opponent != null) {
         byte damage = this.frameDamage[this.frameIndex];
         if (damage > 0) {
            // A frame with zero box width cannot be hit.
            if (this.opponent.frameBoxWidth[this.opponent.frameIndex] == 0) {
               return;
            }

            // The opponent's near edge, converted into this fighter's coordinates.
            int targetX = 128 - this.opponent.getRightEdge();
            int targetY = this.opponent.getDrawY();
            int targetHeight = this.battle
               .leftTiles
               .getFrameHeight(Battle.stageRowOffsets[this.opponent.stage - 1] + this.opponent.frameIndex);
            int hitX = this.getHitX();
            int hitY = this.getDrawY() + this.frameOffsetY[this.frameIndex];
            byte rangeX = this.frameHitRangeX[this.frameIndex];
            byte rangeY = this.frameHitRangeY[this.frameIndex];
            // A hit needs the near edge within rangeX of hitX and overlapping vertical spans.
            if (targetX <= hitX + rangeX) {
               if (targetY <= hitY + rangeY) {
                  if (targetY + targetHeight >= hitY) {
                     // Only the player's attacks give the other side a chance to block, and only
                     // from states 0 or 1. A larger stageIndex widens the roll range, so a roll
                     // above 2 gets likelier. The player's own blocking flag comes from
                     // handleKeyInput.
                     if (this.isPlayer) {
                        this.opponent.blocking = false;
                        if (this.opponent.state == 0 || this.opponent.state == 1) {
                           int roll = MenuScreen.randomInt(0, this.battle.stageIndex + 3);
                           this.opponent.blocking = roll > 2;
                        }
                     }

                     // A block pushes the attacker back 20 and puts the blocker in state 6 with no
                     // damage.
                     if (this.opponent.blocking) {
                        this.posX -= 20;
                        this.opponent.setState(6, 0);
                     } else {
                        this.hitLanded = true;
                        this.opponent.takeHit(damage);
                     }
                  }
               }
            }
         }
      }
   }

   public int getHitX() {
      return this.frameBoxLeft[this.frameIndex] + this.getDrawX();
   }

   public int getRightEdge() {
      return this.getDrawX() + this.frameBoxWidth[this.frameIndex];
   }

   /**
    * Picks from numTriggers + 10 - stageIndex values, so later stages leave fewer idle picks. A
    * pick past the trigger list, or one whose state or frame condition fails, only steps the
    * fighter by (pick & 3) - 1, that is -1 to 2, and only in state 0.
    */
   public void updateAi() {
      int idleChance = 10 - this.battle.stageIndex;
      int range = this.numTriggers + idleChance;
      int pick = MenuScreen.randomInt(0, range);
      if (pick >= this.numTriggers
         || this.state != this.triggerState[pick]
         || this.triggerTick[pick] >= 0 && this.triggerTick[pick] != this.tick) {
         if (this.state == 0) {
            this.posX += (pick & 3) - 1;
         }
      } else {
         this.setState(this.triggerTargetState[pick], 0);
      }
   }

   /**
    * Each side starts at its own edge, facing the other.
    */
   public void reset() {
      this.posX = 0;
      this.facing = this.isPlayer ? 1 : -1;
      this.health = 100;
      this.setState(0, 0);
   }
}
