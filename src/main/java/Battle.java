/*
 * Runs one match between two Fighter objects as a state machine keyed on phase. The phases are a
 * title card, a sliding round banner, the live fight, a slowed knock-out, a time-up banner, a
 * round-end banner and a result screen. update advances one frame, and render draws whatever the
 * current phase shows. update drives both fighters in a fixed order and moves phase on when a
 * timer runs out, health reaches zero or a fighter enters state 5. A pausable millisecond clock
 * gives the 60-second round time, and the static inputHistory filled by recordKey is what fighter
 * triggers are matched against.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {
   /**
    * Sliced three characters per slot, and the slot is a fighter's 1-based stage, so stage 2 reads
    * characters 6 to 8.
    */
   public final String fighterNames = "   杀生丸银 狐小 乔云 鸦斩 铁 舞 ";
   /**
    * Sliced five characters per slot by stageIndex, which beginRound keeps between 1 and 6 while a
    * stage is shown.
    */
   private final String titleText = "     第 一 战第 二 战第 三 战第 四 战第 五 战最 终 战         ";
   /**
    * Gives the first sprite row of each stage's twelve-row block in the tile sheets; a fighter
    * adds its frameIndex to the entry for stage - 1.
    */
   public static int[] stageRowOffsets = new int[]{0, 12, 24, 36, 48, 60};
   public SpriteSheet leftTiles;
   public SpriteSheet resources;
   public SpriteSheet rightTiles;
   public Image hitEffectImage;
   public Fighter leftFighter;
   public Fighter rightFighter;
   public int roundNumber;
   public int stageIndex;
   public int nextStage;
   public MenuScreen menu;
   /**
    * The phase values are 0 title card, 1 round intro, 2 fighting, 3 round-end banner, 4 match
    * result, 5 knock-out slow motion and 6 time up; render and update switch on the same values.
    */
   public int phase;
   private int phaseTimer;
   public Image stageBackground;
   public Image iconSheet;
   public Image bannerImage;
   public Image numbersImage;
   public Image winIcon;
   public long startTime;
   private long pausedAt;
   private boolean paused;
   /**
    * Holds the sub-steps 0 to 3 of phase 1. introWidth is the bar width in step 0, the icon slide
    * amount in steps 1 and 2, and a plain frame counter in step 3.
    */
   private int introPhase;
   private int introWidth;
   /**
    * Counts modulo 4 so phase 5 simulates one frame in four; waitTimer, endTimer and timeUpTimer
    * count frames for phases 3, 4 and 6.
    */
   private int tick;
   private int waitTimer;
   private int endTimer;
   private int animTick;
   private int timeUpTimer;
   /**
    * Stores the last keys 1 to 9 as one hex digit each, newest in the low digit; it is static so
    * Fighter can match and clear it.
    */
   public static long inputHistory = 0L;

   public Battle(MenuScreen menu) {
      this.menu = menu;
      this.leftFighter = new Fighter(this, true);
      this.rightFighter = new Fighter(this, false);
      this.leftFighter.setOpponent(this.rightFighter);
      this.rightFighter.setOpponent(this.leftFighter);
   }

   /**
    * The player fighter takes the chosen stage, and stageIndex starts at 0 so the first beginRound
    * makes it 1.
    */
   public void startMatch(int stage) {
      this.leftFighter.loadStage(stage);
      this.stageIndex = 0;
      this.nextStage = MenuScreen.randomInt(1, 6);
      this.beginRound(this.nextStage);
   }

   public void beginRound(int stage) {
      SoundPlayer.stopPlayback();
      ++this.stageIndex;
      // Once six stages are cleared, control passes to menu state 18 instead of loading a seventh
      // opponent.
      if (this.stageIndex > 6) {
         this.menu.setPendingState(18);
      } else {
         // Wraps any stage into 1 to 6: 7 becomes (6 % 6) + 1 = 1, while 6 stays 6.
         --stage;
         stage %= 6;
         ++stage;
         this.rightFighter.loadStage(stage);
         // Win counts restart for each opponent, and phase 0 begins the title card with its
         // 30-frame wait.
         this.leftFighter.wins = 0;
         this.rightFighter.wins = 0;
         this.phaseTimer = 0;
         this.phase = 0;
      }
   }

   public void endRound() {
      SoundPlayer.stopPlayback();
      // The guard keeps later hits during the slow-motion phase from resetting the frame divider
      // or pausing the clock again.
      if (this.phase != 5) {
         this.phase = 5;
         this.tick = 0;
         this.pauseClock();
      }
   }

   private void beginFight() {
      this.resumeClock();
      this.phase = 2;
   }

   private void showResult() {
      this.phase = 4;
      this.endTimer = 0;
   }

   private void endFight() {
      // Ties go to the left fighter. The winner plays state 7, and the loser plays state 8 only
      // while it still has health; a fighter at zero health keeps its knock-out state.
      if (this.leftFighter.health >= this.rightFighter.health) {
         this.menu.winSound.playOnce();
         this.leftFighter.setState(7, 0);
         if (this.rightFighter.health > 0) {
            this.rightFighter.setState(8, 0);
         }
      } else {
         this.menu.loseSound.playOnce();
         this.rightFighter.setState(7, 0);
         if (this.leftFighter.health > 0) {
            this.leftFighter.setState(8, 0);
         }
      }

      // Both fighters are grounded so the round-end poses draw on the ground line.
      this.leftFighter.height = 0;
      this.rightFighter.height = 0;
      this.phase = 3;
      this.waitTimer = 0;
   }

   public void playSoundEffect() {
      // The loop is chosen by the opponent's 1-based stage, hence the - 1.
      this.menu.moveSounds[this.rightFighter.stage - 1].playLoop();
   }

   private void startIntro(int round) {
      // Two wins end the match, so the result screen replaces another intro.
      if (this.leftFighter.wins != 2 && this.rightFighter.wins != 2) {
         this.roundNumber = round;
         this.phase = 1;
         this.introPhase = 0;
         this.introWidth = 3;
         clearKeyHistory();
         this.leftFighter.reset();
         this.rightFighter.reset();
         // The clock is reset and then paused so it reads 0 through the intro; beginFight resumes
         // it.
         this.resetClock();
         this.pauseClock();
         this.playSoundEffect();
      } else {
         this.showResult();
      }
   }

   public int drawPanel(Graphics g) {
      int top = 10;
      g.setColor(4437);
      // Draws a dark blue panel with a white outline; callers place their text relative to the
      // returned top.
      g.fillRoundRect(0, top - 5, 128, 77, 10, 10);
      g.setColor(16777215);
      g.drawRoundRect(0, top - 5, 126, 75, 10, 10);
      return top;
   }

   public void render(Graphics g) {
      int bannerY = 38;
      switch(this.phase) {
         case 0:
            this.menu.fillBackground(g, 0);
            int introPanelY = this.drawPanel(g);
            introPanelY += 35;
            g.setColor(16777215);
            // Anchor 17 is HCENTER|TOP, 24 is TOP|RIGHT and 20 is TOP|LEFT, so the two names sit
            // on either side of VS at x 64.
            g.drawSubstring(this.titleText, this.stageIndex * 5, 5, 64, introPanelY - 30, 17);
            g.drawSubstring(this.fighterNames, this.leftFighter.stage * 3, 3, 49, introPanelY, 24);
            g.drawSubstring(this.fighterNames, this.rightFighter.stage * 3, 3, 79, introPanelY + 10, 20);
            g.drawString("VS", 64, introPanelY + 5, 17);
            break;
         case 1:
            this.drawBackground(g);
            this.drawHud(g);
            this.leftFighter.drawSprite(g);
            this.rightFighter.drawSprite(g);
            switch(this.introPhase) {
               case 0:
                  g.setColor(255);
                  // In step 0 a blue bar grows from the left edge, widening as update doubles
                  // introWidth.
                  g.fillRect(0, bannerY, this.introWidth, 12);
                  break;
               case 1:
                  g.setColor(255);
                  g.fillRect(0, bannerY, 128, 12);
                  // The icons at rows 78 and 104 slide in from both sides: the left one at x =
                  // introWidth - 90 and the right one at x = 192 - introWidth, which puts them at
                  // 38 and 64 when the width reaches 128.
                  MenuScreen.drawClipped(g, this.iconSheet, this.introWidth - 64 - 26, bannerY - 7, 0, 78, 26, 26);
                  MenuScreen.drawClipped(g, this.iconSheet, -this.introWidth + 128 + 64, bannerY - 7, 0, 104, 26, 26);
                  break;
               case 2:
                  g.setColor(255);
                  g.fillRect(0, bannerY, 128, 12);
                  // The round icon comes from row (roundNumber - 1) * 26. As introWidth shrinks
                  // from 128 to 112, the side icons spread out to 22 and 80, where step 3 holds
                  // them.
                  MenuScreen.drawClipped(g, this.iconSheet, 51, bannerY - 7, 0, (this.roundNumber - 1) * 26, 26, 26);
                  MenuScreen.drawClipped(g, this.iconSheet, this.introWidth - 64 - 26, bannerY - 7, 0, 78, 26, 26);
                  MenuScreen.drawClipped(g, this.iconSheet, -this.introWidth + 128 + 64, bannerY - 7, 0, 104, 26, 26);
                  break;
               case 3:
                  g.setColor(255);
                  g.fillRect(0, bannerY, 128, 12);
                  MenuScreen.drawClipped(g, this.iconSheet, 51, bannerY - 7, 0, (this.roundNumber - 1) * 26, 26, 26);
                  MenuScreen.drawClipped(g, this.iconSheet, 22, bannerY - 7, 0, 78, 26, 26);
                  MenuScreen.drawClipped(g, this.iconSheet, 80, bannerY - 7, 0, 104, 26, 26);
            }
            break;
         case 2:
            this.drawBackground(g);
            this.drawHud(g);
            this.leftFighter.drawSprite(g);
            this.rightFighter.drawSprite(g);
            this.leftFighter.drawHitEffect(g);
            this.rightFighter.drawHitEffect(g);
            break;
         case 3:
            this.drawBackground(g);
            this.drawHud(g);
            this.leftFighter.drawSprite(g);
            this.rightFighter.drawSprite(g);
            // This uses the same tie rule as endFight. A red banner with icons 182 and 208 shows
            // when the left fighter has strictly less health; otherwise a green banner with icons
            // 130 and 156 shows.
            if (this.leftFighter.health < this.rightFighter.health) {
               g.setColor(16711680);
               g.fillRect(0, bannerY, 128, 12);
               MenuScreen.drawClipped(g, this.iconSheet, 32, bannerY - 7, 0, 182, 26, 26);
               MenuScreen.drawClipped(g, this.iconSheet, 70, bannerY - 7, 0, 208, 26, 26);
            } else {
               g.setColor(65280);
               g.fillRect(0, bannerY, 128, 12);
               MenuScreen.drawClipped(g, this.iconSheet, 32, bannerY - 7, 0, 130, 26, 26);
               MenuScreen.drawClipped(g, this.iconSheet, 70, bannerY - 7, 0, 156, 26, 26);
            }
            break;
         case 4:
            this.menu.fillBackground(g, 0);
            int resultPanelY = this.drawPanel(g);
            resultPanelY += 35;
            g.setColor(16777215);
            g.drawSubstring(this.titleText, this.stageIndex * 5, 5, 64, resultPanelY - 30, 17);
            // For the first 16 frames both names show, and the loser's name is drawn in (15 -
            // endTimer) << 20, fading from 0xF00000 at frame 0 to black at frame 15. After that
            // only the winner's name is drawn beside the outcome mark.
            if (this.endTimer <= 15) {
               g.setColor(16777215);
               if (this.leftFighter.health < this.rightFighter.health) {
                  g.drawString("败", 64, resultPanelY + 5, 17);
                  g.setColor(15 - this.endTimer << 20);
               }

               g.drawSubstring(this.fighterNames, this.leftFighter.stage * 3, 3, 49, resultPanelY, 24);
               g.setColor(16777215);
               if (this.leftFighter.health >= this.rightFighter.health) {
                  g.drawString("胜", 64, resultPanelY + 5, 17);
                  g.setColor(15 - this.endTimer << 20);
               }

               g.drawSubstring(this.fighterNames, this.rightFighter.stage * 3, 3, 79, resultPanelY + 10, 20);
            } else {
               g.setColor(16777215);
               if (this.leftFighter.health < this.rightFighter.health) {
                  g.drawString("败", 64, resultPanelY + 5, 17);
                  g.drawSubstring(this.fighterNames, this.rightFighter.stage * 3, 3, 79, resultPanelY + 10, 20);
               } else {
                  g.drawString("胜", 64, resultPanelY + 5, 17);
                  g.drawSubstring(this.fighterNames, this.leftFighter.stage * 3, 3, 49, resultPanelY, 24);
               }
            }
            break;
         case 5:
            this.menu.fillBackground(g, 16711680);
            this.leftFighter.drawSprite(g);
            this.rightFighter.drawSprite(g);
            this.leftFighter.drawHitEffect(g);
            this.rightFighter.drawHitEffect(g);
            break;
         case 6:
            this.drawBackground(g);
            this.drawHud(g);
            this.leftFighter.drawSprite(g);
            this.rightFighter.drawSprite(g);
            g.setColor(16776960);
            g.fillRect(0, bannerY, 128, 12);
            g.setColor(0);
            g.drawString("=== 时 间 到 ===", 64, bannerY - 1, 17);
            break;
         default:
            return;
      }
   }

   private void showTimeUp() {
      SoundPlayer.stopPlayback();
      // The fighter with more health gets the round, and a tie goes to the left fighter.
      if (this.leftFighter.health < this.rightFighter.health) {
         ++this.rightFighter.wins;
      } else {
         ++this.leftFighter.wins;
      }

      this.phase = 6;
      this.timeUpTimer = 0;
   }

   private void drawHud(Graphics g) {
      g.drawImage(this.bannerImage, 64, 7, 17);
      g.setColor(16776960);
      // health >> 1 maps 100 health to a 50-pixel bar. The right bar is anchored at x 123 so it
      // shrinks toward the screen edge.
      g.fillRect(5, 10, this.leftFighter.health >> 1, 6);
      g.fillRect(123 - (this.rightFighter.health >> 1), 10, this.rightFighter.health >> 1, 6);
      // The value is clamped at 0 because update only ends the round once elapsed time passes 60
      // seconds.
      int secondsLeft = 60 - this.getElapsedSeconds();
      if (secondsLeft < 0) {
         secondsLeft = 0;
      }

      // Digit glyphs are stacked 9 pixels apart, so 47 draws rows 36 and 63.
      MenuScreen.drawClipped(g, this.numbersImage, 58, 11, 0, 9 * (secondsLeft / 10), 6, 9);
      MenuScreen.drawClipped(g, this.numbersImage, 64, 11, 0, 9 * (secondsLeft % 10), 6, 9);
      int blink = 2 + (this.animTick >> 1) * 3;
      if (this.leftFighter.wins > 0) {
         g.drawImage(this.winIcon, 51, 19, 3);
      }

      if (this.rightFighter.wins > 0) {
         g.drawImage(this.winIcon, 76, 19, 3);
      }

      g.setColor(0);
      g.drawSubstring(this.fighterNames, this.leftFighter.stage * 3, 3, 4, 18, 20);
      g.drawSubstring(this.fighterNames, this.rightFighter.stage * 3, 3, 124, 18, 24);
   }

   public void drawBackground(Graphics g) {
      g.setColor(6710971);
      g.fillRect(0, 0, 128, 16);
      // Anchor 36 is BOTTOM|LEFT, which puts the bottom of the stage image at y 116.
      g.drawImage(this.stageBackground, 0, 116, 36);
   }

   public void keyPressed(int keyCode) {
      switch(this.phase) {
         case 0:
            // KEY_NUM5 skips the rest of the title-card wait.
            if (keyCode == Canvas.KEY_NUM5) {
               this.startIntro(1);
            }
            break;
         case 2:
            switch(keyCode) {
               case 22:
                  // The clock is paused before handing off to menu state 20, so time spent there
                  // does not count once resumeClock runs.
                  this.pauseClock();
                  this.menu.setPendingState(20);
               default:
                  return;
            }
         default:
      }
   }

   public void handleKeyInput(int keyCode) {
      // blocking is cleared on every call, so a block lasts only while KEY_NUM4 keeps arriving,
      // and only in state 0 during a fight.
      this.leftFighter.blocking = false;
      if (this.phase != 2) {
         return;
      }
      if (this.leftFighter.state != 0) {
         return;
      }
      switch (keyCode) {
          case Canvas.KEY_NUM4:
              this.leftFighter.blocking = true;
              // The left fighter faces right, so KEY_NUM4 steps back and blocks while KEY_NUM6
              // steps forward.
              this.leftFighter.posX -= 2;
              break;
          case Canvas.KEY_NUM6:
              this.leftFighter.posX += 2;
              break;
      }
   }

   public void update() {
      ++this.animTick;
      this.animTick &= 3;
      switch(this.phase) {
         case 0:
            ++this.phaseTimer;
            if (this.phaseTimer > 30) {
               this.startIntro(1);
            }
            break;
         case 1:
            switch(this.introPhase) {
               case 0:
                  // Starting from 3, the width doubles to 6, 12, 24, 48, 96 and then 192, so the
                  // bar fills in six frames before step 1.
                  this.introWidth <<= 1;
                  if (this.introWidth > 128) {
                     this.introWidth = 0;
                     this.introPhase = 1;
                  }
                  break;
               case 1:
                  this.introWidth += 16;
                  if (this.introWidth > 128) {
                     this.introWidth = 128;
                     this.introPhase = 2;
                  }
                  break;
               case 2:
                  this.introWidth -= 4;
                  // The width drops 128, 124, 120, 116, 112, 108, so step 2 lasts five frames.
                  if (this.introWidth < 112) {
                     this.introWidth = 0;
                     this.introPhase = 3;
                  }
                  break;
               case 3:
                  ++this.introWidth;
                  // Step 3 waits 11 frames and then starts the fight.
                  if (this.introWidth > 10) {
                     this.beginFight();
                  }
            }

            this.leftFighter.advanceFrame();
            this.rightFighter.advanceFrame();
            break;
         case 2:
            // The order is: animate both fighters, run player triggers from the key history, run
            // the AI, clamp and push the fighters apart, then hit-test. Hit tests therefore see
            // the separated positions, and each one resets the hitLanded flag that render reads.
            this.leftFighter.advanceFrame();
            this.rightFighter.advanceFrame();
            this.leftFighter.checkTriggers();
            this.rightFighter.updateAi();
            this.leftFighter.clampAndCollide();
            this.rightFighter.clampAndCollide();
            this.leftFighter.checkAttackHit();
            this.rightFighter.checkAttackHit();
            // remaining < 100 holds exactly when elapsed time is past 60 seconds, matching the HUD
            // countdown.
            int remaining = 160 - this.getElapsedSeconds();
            if (remaining < 100) {
               this.showTimeUp();
            }
            break;
         case 3:
            ++this.waitTimer;
            if (this.waitTimer >= 15) {
               this.startIntro(this.roundNumber + 1);
            }
            break;
         case 4:
            ++this.endTimer;
            if (this.endTimer > 30) {
               // A player loss goes to menu state 19; otherwise the next opponent is the current
               // opponent's stage + 1, which beginRound wraps.
               if (this.leftFighter.health < this.rightFighter.health) {
                  this.menu.setPendingState(19);
               } else {
                  this.beginRound(this.rightFighter.stage + 1);
               }
            }
            break;
         case 5:
            ++this.tick;
            // The simulation runs only when tick wraps to 0, once every four updates, which slows
            // the knock-out. The check for state 5 still runs every update.
            this.tick &= 3;
            if (this.tick == 0) {
               this.leftFighter.advanceFrame();
               this.rightFighter.advanceFrame();
               this.leftFighter.checkTriggers();
               this.rightFighter.updateAi();
               this.leftFighter.clampAndCollide();
               this.rightFighter.clampAndCollide();
               this.leftFighter.checkAttackHit();
               this.rightFighter.checkAttackHit();
            }

            // State 5 is reached when setState(0, 0) finds zero health, which has already credited
            // the opponent's win.
            if (this.leftFighter.state == 5 || this.rightFighter.state == 5) {
               this.endFight();
            }
            break;
         case 6:
            ++this.timeUpTimer;
            if (this.timeUpTimer > 30) {
               this.endFight();
            }
            break;
         default:
            return;
      }
   }

   public void resetClock() {
      this.startTime = System.currentTimeMillis();
      this.pausedAt = this.startTime;
      this.paused = false;
   }

   public void pauseClock() {
      if (!this.paused) {
         this.pausedAt = System.currentTimeMillis();
         this.paused = true;
      }
   }

   public void resumeClock() {
      if (this.paused) {
         // Moves the start forward by the paused span so elapsed time is kept. For example, start
         // 1000 and pause at 5000 give an elapsed time of 4000; resuming at 9000 sets start to
         // 5000, and elapsed is still 4000.
         this.startTime = System.currentTimeMillis() - (this.pausedAt - this.startTime);
         this.paused = false;
      }
   }

   public long getElapsedMillis() {
      return this.paused ? this.pausedAt - this.startTime : System.currentTimeMillis() - this.startTime;
   }

   public int getElapsedSeconds() {
      // The cast applies to the millisecond count before the division.
      return (int)this.getElapsedMillis() / 1000;
   }

   // keys 1-9 are packed into the history as 4-bit digits, newest in the low nibble
   public static void recordKey(int keyCode) {
      // Any key outside 1 to 9 clears the history, so a sequence must be entered without a break.
      if (keyCode > Canvas.KEY_NUM9) {
         clearKeyHistory();
      } else if (keyCode < Canvas.KEY_NUM1) {
         clearKeyHistory();
      } else {
         long digit = keyCode - Canvas.KEY_NUM0;
         // Dropping the top byte before the shift keeps at most 15 digits in 60 bits with the sign
         // bit clear, which matchKeyHistory's > 0 loop relies on. Pressing 2, 3 and 6 gives 0x236.
         inputHistory &= 0x00FFFFFFFFFFFFFFL;
         inputHistory <<= 4;
         inputHistory |= digit;
      }
   }

   public static void clearKeyHistory() {
      inputHistory = 0L;
   }

   public static boolean matchKeyHistory(long pattern) {
      // Patterns hold one hex digit per key, like the history. Shifting the history one digit each
      // pass tries every alignment, so the pattern may end at any past key.
      for(long history = inputHistory; history > 0L; history >>= 4) {
         // The bitwise test is a quick filter, and the digit loop confirms exact equality. For
         // history 0x1236 and pattern 0x23, the first pass fails because 0x36 & 0x23 = 0x22; at
         // 0x123 both 3 and 2 match, so the method returns true.
         if ((history & pattern) == pattern) {
            long rest = pattern;

            long shifted;
            for(shifted = history; rest > 0L && (shifted & 15L) == (rest & 15L); rest >>= 4) {
               shifted >>= 4;
            }

            if (rest == 0L) {
               return true;
            }
         }
      }

      return false;
   }
}
