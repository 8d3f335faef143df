/**
 * Runs an enemy each tick on top of Actor. updateState recomputes the boxes, damages and knocks
 * back the player when this enemy's hit box meets the player's attack box, and switches animations
 * when one finishes. moveAndCollide runs the AI and then trims velX and velY against the tile
 * grid, but it does not add the velocity to the position itself. Sprite 19 takes its own path
 * through both methods: it turns to face the player, lands at y 239 without tile tests, is clamped
 * to the map width, and spawns EnemyUnit actors. reset has to run first, since it loads the frame
 * tables and builds ai.
 */
public final class Enemy extends Actor {
   public AiBehavior ai;
   public int attackPower;
   public int expReward = 20;
   public boolean active;

   public Enemy(GameCanvas game) {
      super(game);
      int[][] spawnPoints = new int[][]{{50, 559}, {430, 559}, {50, 420}, {430, 420}};
      this.active = true;
   }

   /**
    * Every reset restores 100 health and facing 1. For sprite 0 no boxes are computed and ai
    * stays null.
    */
   public final void reset(int spriteId, int aiParam) {
      super.setSprite(spriteId);
      this.maxHealth = 100;
      this.startHealth = 100;
      this.health = this.maxHealth;
      this.attackPower = 10;
      this.facing = 1;
      this.flip = this.facing == 0 ? 2 : 0;
      this.frames = this.game.animations[this.spriteId].frames;
      this.frameBoxes = this.game.animations[this.spriteId].frameBoxes;
      if (this.spriteId != 0) {
         this.updateBoxes();
         this.ai = new AiBehavior((byte)0, this, aiParam);
      }

   }

   public final void updateState() {
      this.updateBoxes();
      // An all-zero hit box is how updateBoxes marks a frame without one, so such frames never
      // damage the player. A player already in animation 14, the knockback set below, is also
      // skipped.
      if ((this.hitBox[0] != 0 || this.hitBox[1] != 0 || this.hitBox[2] != 0 || this.hitBox[3] != 0) && this.collidesWith(this.game.player) && this.game.player.animId != 14) {
         // A spinning player takes no damage, and the rest of updateState, including animation
         // changes, is skipped for this tick.
         if (this.game.player.spinning) {
            return;
         }

         // Base damage is attackPower minus the player's defense, with a floor of 1. So 10 -
         // 4 = 6, and 10 - 12 becomes 1. With crit chance 0, only a roll of 0 doubles it.
         int multiplier = this.dealDamage(this.attackPower - this.game.player.defense <= 0 ? 1 : this.attackPower - this.game.player.defense, this.game.player, 0);
         GameCanvas.spawnDamageNumber(2, 0, this.lastDamage, multiplier);
         // This restarts the player's hit overlay, which Actor.drawEffect plays for three frames.
         this.game.player.effectTimer = 1;
         this.game.player.effectFrame = 0;
         if (this.game.player.health > 0) {
            // Sprite 19 always knocks the player away from itself. A player to its right turns to
            // facing 0 and gets velocity (10, -15); otherwise the player turns to facing 1 and
            // gets (-10, -15).
            if (this.spriteId == 19) {
               this.game.player.setAnimation(14);
               if (this.game.player.x > this.x) {
                  if (this.game.player.facing != 0) {
                     this.game.player.setFacing(0);
                  }

                  this.game.player.setVelocity(10, -15);
               } else {
                  if (this.game.player.facing != 1) {
                     this.game.player.setFacing(1);
                  }

                  this.game.player.setVelocity(-10, -15);
               }
            } else {
               // Other sprites knock back only a player in animation 6, 8 or 4, and also set
               // jumpSpeed to 19. Otherwise the player goes to animation 13 and stops.
               if (this.game.player.animId != 6 && this.game.player.animId != 8 && this.game.player.animId != 4) {
                  this.game.player.setAnimation(13);
                  this.game.player.setVelocity(0, 0);
               } else {
                  this.game.player.setAnimation(14);
                  GameCanvas.jumpSpeed = 19;
                  if (this.game.player.x > this.x) {
                     if (this.game.player.facing != 0) {
                        this.game.player.setFacing(0);
                     }

                     this.game.player.setVelocity(10, -15);
                  } else {
                     if (this.game.player.facing != 1) {
                        this.game.player.setFacing(1);
                     }

                     this.game.player.setVelocity(-10, -15);
                  }
               }
            }
         } else {
            // At zero health or below, health is clamped to 0, the player switches to animation
            // 15, and fadingOut is raised.
            this.game.player.health = 0;
            this.game.player.setAnimation(15);
            this.game.player.setVelocity(0, 0);
            if (!this.game.fadingOut) {
               this.game.fadingOut = true;
            }
         }
      }

      // Sprite 19 turns toward the player only while in animation 0, taking facing 0 when the
      // player is to its left.
      if (this.spriteId == 19) {
         if (this.animId == 0) {
            if (this.game.player.x < this.x) {
               if (this.facing != 0) {
                  this.setFacing(0);
               }
            } else if (this.facing != 1) {
               this.setFacing(1);
            }
         }

         if (this.animId == 5) {
            if (this.facing == 0) {
               this.velX = 6;
            } else {
               this.velX = -6;
            }

            this.velY = -10;
         } else if (this.animId == 6) {
            if (this.facing == 0) {
               this.velX = 6;
            } else {
               this.velX = -6;
            }

            this.velY = 15;
            // Animation 6 falls 15 pixels a tick. Once the next step would reach 239, y snaps to
            // 239 and animation 0 resumes, so from y 230 the very next tick lands it.
            if (this.y + this.velY >= 239) {
               this.y = 239;
               this.setAnimation(0);
               this.velY = 0;
            }
         }

         // When an animation ends, 4 returns to 0 and fires event 29 at zero health, 2 returns to
         // 0, and 5 starts the fall in 6. Animation 3 is left unchanged, so it repeats and spawns
         // another EnemyUnit (sprite 4, 60 pixels below the camera top) each time it ends.
         if (this.animDone) {
            if (this.animId == 4) {
               if (this.health <= 0) {
                  this.health = 0;
                  this.game.events.trigger(29);
               }

               this.setAnimation(0);
            } else if (this.animId == 2) {
               this.setAnimation(0);
            } else if (this.animId == 3) {
               EnemyUnit unit;
               (unit = new EnemyUnit(this.game)).setSprite(4);
               unit.x = this.x;
               unit.y = GameCanvas.cameraY + 60;
               unit.frameCount = 10;
               unit.flag = 0;
               unit.setFacing(0);
               unit.animId = 0;
               this.game.actors.addElement(unit);
            } else if (this.animId == 5) {
               this.setAnimation(6);
            }
         }
      } else {
         // Other sprites use the same hop velocities, but landing from animation 6 is left to the
         // tile test in moveAndCollide.
         if (this.animId == 5) {
            if (this.facing == 0) {
               this.velX = 6;
            } else {
               this.velX = -6;
            }

            this.velY = -10;
         } else if (this.animId == 6) {
            if (this.facing == 0) {
               this.velX = 6;
            } else {
               this.velX = -6;
            }

            this.velY = 15;
         }

         if (this.animDone) {
            // Finishing 12, 4 or 13 leads to animation 2 with the enemy stopped, 5 leads to 6, and
            // 9 goes back to 0. Animation 6 keeps playing until a landing changes it.
            if (this.animId == 12 || this.animId == 4 || this.animId == 13) {
               this.setAnimation(2);
               this.setVelocity(0, 0);
            } else if (this.animId == 5) {
               this.setAnimation(6);
            } else if (this.animId != 6) {
               if (this.animId == 9) {
                  this.setAnimation(0);
               } else if (this.animId == 12) {
                  this.setAnimation(12);
               } else if (this.animId == 12) {
                  this.setAnimation(8);
               }
            }
         }
      }

   }

   public final void moveAndCollide() {
      if (this.spriteId == 19) {
         // The AI is paused while events.running is set and during animations 4, 5 and 6.
         if (!this.game.events.running && this.animId != 4 && this.animId != 6 && this.animId != 5) {
            this.ai.updateAi(this.game.player);
         }

         // Sprite 19 skips the tile grid and is only kept between x 0 and width - 1. At the right
         // edge velX is cleared and the method returns.
         if (this.x < 0) {
            this.x = 0;
         } else if (this.x + this.velX >= this.game.tileMap.width) {
            this.x = this.game.tileMap.width - 1;
            this.velX = 0;
            return;
         }
      } else {
         if (!this.game.events.running && this.spriteId != 19 && this.animId != 7 && this.animId != 6 && this.animId != 5 && this.animId != 4 && this.animId != 12 && this.animId != 11 && this.animId != 8) {
            this.ai.updateAi(this.game.player);
         }

         // tile the actor will occupy after this step
         int col = (this.x + this.velX) / 16;
         int row = (this.y + this.velY) / 16;
         if (this.velX != 0 && this.game.tileMap.tiles[row][col] == 1) {
            this.velX = 0;
         }

         // In animations 0, 4 and 1, the enemy moves sideways only while standing on the last
         // pixel row of a tile (y mod 16 is 15) above a nonzero tile. At y 239 it may walk; at 238
         // it stops.
         if ((this.animId == 0 || this.animId == 4 || this.animId == 1) && (this.game.tileMap.tiles[row + 1][col] == 0 || (this.y + this.velY) % 16 < 15 && this.animId != 6)) {
            this.velX = 0;
         }

         // A falling enemy lands on a tile 1 whose tile above is not 1. If that tile above is 5,
         // health is set to 0 and it plays animation 7; otherwise it plays 8 at zero health or 9.
         // y becomes the last pixel of the row above, so landing in row 15 gives 16 * 15 - 1 =
         // 239.
         if (this.velY != 0 && this.animId == 6 && this.game.tileMap.tiles[row][(this.x + this.velX) / 16] == 1 && this.game.tileMap.tiles[row - 1][(this.x + this.velX) / 16] != 1) {
            if (this.game.tileMap.tiles[row][(this.x + this.velX) / 16] == 1 && this.game.tileMap.tiles[row - 1][(this.x + this.velX) / 16] == 5) {
               this.health = 0;
               this.setAnimation(7);
               this.y = row * 16 - 1;
               this.velY = 0;
               return;
            }

            if (this.health <= 0) {
               this.setAnimation(8);
            } else {
               this.setAnimation(9);
            }

            this.y = row * 16 - 1;
            this.velY = 0;
         }
      }

   }
}
