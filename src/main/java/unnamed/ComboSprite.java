/*
 * A Vehicle that counts qualifying hits through three staged counters and, after enough of them,
 * sends itself to the pit. Each update registers it with Geometry.current when that is enabled and
 * advances its wheel frame. resetState zeroes the counters so each run starts from the first
 * stage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ComboSprite extends Vehicle {
   public int comboStage;
   public int comboCount;
   public int bonusCount;
   public boolean disabled;

   public ComboSprite() {
      super(1, true, true, true, true, true);
      this.drawMode = 0;
   }

   public final void render(Graphics g) {
      super.render(g);
   }

   public final void update(int elapsedMillis) {
      super.update(elapsedMillis);
      if (Geometry.current.enabled) {
         Geometry.current.add(this);
      }

      this.setWheelFrame(true);
   }

   public final void onCollide(Vehicle other) {
      int gameState = Game.getState();
      // && binds tighter than ||, so a type 4 vehicle counts in every game state, while type 5
      // counts only outside states 3, 11 and 1.
      if (other.carType == 4 || other.carType == 5 && gameState != 3 && gameState != 11 && gameState != 1) {
         if (Game.hintPending) {
            Game.showMessage(324, -1);
            Game.hintPending = false;
         }

         if (!this.ready && !this.disabled) {
            int respawnDelay;
            // Hits 1–3 raise comboStage, hits 4–6 raise comboCount, and hits 7–9 raise bonusCount
            // with a hood delay of 300. Hit 10 sets a delay of 100 and inPit. Every counted hit
            // schedules a 1000 respawn.
            if (this.comboStage >= 3) {
               if (this.comboCount >= 3) {
                  if (this.bonusCount >= 3) {
                     respawnDelay = 100;
                     this.inPit = true;
                  } else {
                     respawnDelay = 300;
                     ++this.bonusCount;
                  }

                  this.hoodDelay = respawnDelay;
               } else {
                  ++this.comboCount;
               }
            } else {
               ++this.comboStage;
            }

            this.scheduleRespawn(1000);
         }
      }

   }

   public final void resetState() {
      super.resetState();
      this.comboStage = 0;
      this.comboCount = 0;
      this.bonusCount = 0;
      this.boostCount = 3;
      this.disabled = false;
      if ((Game.flags & 128) == 0) {
         // The multiplication comes before the division so integer math keeps precision: a
         // topSpeed of 250 gives 200.
         this.applySpeed(this.topSpeed * 80 / 100);
      }

   }
}
