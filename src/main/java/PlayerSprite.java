/*
 * Runs the player character. Key presses and releases keep a bit mask of held directions in
 * world.holdCounter and choose animations. updatePhysics turns the current animId and that mask
 * into velocities and cooldowns on each update. handleCollision resolves contact with one entry of
 * world.actors at a time, and applyTileDamage moves through the tile map and handles hazard tiles.
 * draw adds overlays, the thrown ball and the special attack's effect slots, and it also spawns
 * the units of that attack. Much of the state is shared with GameCanvas, including the static
 * jumpSpeed and camera fields, heldIndex, gameState and the camera and input locks, so each
 * handler depends on the others having left animId and those fields consistent.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled actor. world.holdCounter holds the held direction keys as bits. Facing 0 is
 * left and facing 1 is right. GameCanvas.jumpSpeed is the vertical speed while jumping, falling
 * and being knocked back.
 */
public final class PlayerSprite extends Actor {

    /**
     * Gates the event triggers 14, 15, 16 and 17 that updatePhysics fires when attacks 2 and 3,
     * animation 9 and animation 16 finish. It starts false, so no event fires until something sets
     * it.
     */
    public boolean actionEventsEnabled = false;
    public int[] ballCounters;
    /**
     * setSprite fills this with {20, 2, 2, 2}. Only index 0 is read here: it is added to basePower
     * on every player hit while ballLoaded is true.
     */
    public int[] damageTable;
    /**
     * Per-item-type counters indexed by a drop's type, drop[0]. setSprite starts types 1, 2 and 8
     * at one, and each collected drop increments its type, so drop types must lie in 0..9 for this
     * 10-entry array.
     */
    public int[] blockedTypes;

    /** Sprite index */
    static final int SPR_PLAYER  = 9;

    // ===== State flags =====
    public boolean dashing = false;
    /**
     * Set by the special key (48) and cleared when setAnimation leaves animation 12. While it is
     * true, contact knockback in handleCollision skips the damage step.
     */
    public boolean spinning = false;

    // ===== Tuning =====
    public int basePower = 10;
    public int defense = 1;
    public int level = 1;
    /**
     * Passed as the last argument of dealDamage on each player hit. Contact damage to the player
     * passes 0 instead.
     */
    public int critChance = 10;
    public int exp = 0;
    public int nextExp = 100;

    public boolean levelUp = false;
    public int levelUpFrame = 0;

    // ===== Ball state =====
    public boolean ballLoaded = false;
    /**
     * True while the thrown ball plays at targetX/targetY. draw clears it when the ball's frame
     * runs out, and the fire key only throws while it is false.
     */
    public boolean ballReturning = false;
    public Animation ballAnim;
    /**
     * Index into ballAnim.frames. The fire key sets 1 for the throw, and draw falls back to 0 when
     * that frame's timer runs out.
     */
    public int ballFrame;
    /**
     * Together with targetY, set by the fire key to 60 px ahead of the player in the facing
     * direction and 60 px above the player.
     */
    public int targetX;
    public int targetY;
    /**
     * Counts draw calls, not updates, so the ball's timing follows the draw rate. It resets to 0
     * when it reaches the length of the current frame list.
     */
    public int ballTimer;
    /**
     * Remaining uses of the special (key 48). setSprite sets 10, and each special consumes one, so
     * no special starts once it reaches 0.
     */
    public int shotsLeft;

    // ===== Meters =====
    public int healCharges;
    /**
     * Health restored per heal charge (key 42), capped at maxHealth. With maxHealth 200, healing
     * at 150 gives 200 and still spends a charge.
     */
    public int healAmount = 100;
    /**
     * Added to jumpSpeed on every update of a jump, fall or knockback. Being negative, it
     * turns upward speed into downward speed.
     */
    public int gravity = -5;

    // ===== Cooldowns =====
    public int fireCooldown = 50;
    /**
     * Both cooldowns count up by one per updatePhysics call until they reach their caps, 50 and
     * 30. The keys require exact equality with the cap, so fire is usable again 50 updates after
     * use and the special 30 updates after use. Starting at the cap makes both usable at once.
     */
    public int specialCooldown = 30;

    // ===== Spawned effect slots =====
    public boolean[] spawnedFlags = new boolean[5];
    /**
     * Five effect slots, each with a frame, position and flip. updatePhysics stores positions
     * during the special, and draw plays three frames per active slot and activates slots 1 to 4
     * in sequence.
     */
    public byte[] spawnFrames = new byte[5];
    public int[] spawnX = new int[5];
    public int[] spawnY = new int[5];
    public int[] spawnDir = new int[5];

    /**
     * Assigned by the constructor after super(world). setSprite reads world.animations through it,
     * so setSprite can only run after construction.
     */
    public GameCanvas world;

    /**
     * Resets the player's combat stats, meters and item counts, then takes frames and frameBoxes
     * from world.animations at spriteId. flip follows the facing at the time of the call: 2 when
     * facing left (0), 0 when facing right.
     */
    public final void setSprite(int sprite) {
        super.setSprite(sprite);
        this.maxHealth = 200;
        this.health = this.maxHealth;
        this.healCharges = 9;
        this.shotsLeft = 10;
        this.ballCounters = new int[4];
        this.damageTable = new int[] { 20, 2, 2, 2 };
        int[] items = new int[10];
        // Types 1, 2 and 8 start with one item each, and this array becomes blockedTypes.
        items[1] = 1; items[2] = 1; items[8] = 1;
        this.blockedTypes = items;
        this.basePower = 10;
        this.flip = this.facing == 0 ? 2 : 0;
        this.frames = world.animations[this.spriteId].frames;
        this.frameBoxes = world.animations[this.spriteId].frameBoxes;
    }

    /**
     * Once called, every player hit in handleCollision adds damageTable[0], and draw renders the
     * ball animation read from the "/ball" resource, starting from its frame 0 with a zeroed
     * timer.
     */
    public final void loadBall() {
        this.ballLoaded = true;
        ResourceLoader r;
        (r = new ResourceLoader()).open("/ball");
        this.ballAnim = new Animation(r, 0);
        this.ballFrame = 0;
        this.ballTimer = 0;
    }

    public PlayerSprite(GameCanvas world) {
        super(world);
        this.world = world;
    }

    /**
     * super.draw renders the base sprite first. Everything after the culling test is layered on
     * top with the camera and shake offsets applied.
     */
    public final void draw(Graphics g) {
        super.draw(g);
        // Culls with a 200 px margin around the screen. The early return also skips the ball, the
        // effect slots and the spawn chain, so that sequence pauses while the player is far
        // offscreen.
        if (this.x - GameCanvas.cameraX < -200
                || this.x - GameCanvas.cameraX > GameCanvas.screenWidth + 200
                || this.y - GameCanvas.cameraY < -200
                || this.y - GameCanvas.cameraY > GameCanvas.screenHeight + 200)
            return;
        // Animations 2, 3, 4, 16 and 12 get an extra layer from sprite 9's animations, using
        // sequences 3, 4, 1, 2 and 5 respectively with the player's frameIndex and flip. Any other
        // animation shows only what super.draw drew.
        if (this.animId == 2)
            this.world.animations[SPR_PLAYER].draw(this.x - GameCanvas.cameraX + this.world.shakeX, this.y - GameCanvas.cameraY + this.world.shakeY, 3, this.frameIndex, this.flip, g);
        else if (this.animId == 3)
            this.world.animations[SPR_PLAYER].draw(this.x - GameCanvas.cameraX + this.world.shakeX, this.y - GameCanvas.cameraY + this.world.shakeY, 4, this.frameIndex, this.flip, g);
        else if (this.animId == 4)
            this.world.animations[SPR_PLAYER].draw(this.x - GameCanvas.cameraX + this.world.shakeX, this.y - GameCanvas.cameraY + this.world.shakeY, 1, this.frameIndex, this.flip, g);
        else if (this.animId == 16)
            this.world.animations[SPR_PLAYER].draw(this.x - GameCanvas.cameraX + this.world.shakeX, this.y - GameCanvas.cameraY + this.world.shakeY, 2, this.frameIndex, this.flip, g);
        else if (this.animId == 12)
            this.world.animations[SPR_PLAYER].draw(this.x - GameCanvas.cameraX + this.world.shakeX, this.y - GameCanvas.cameraY + this.world.shakeY, 5, this.frameIndex, this.flip, g);
        // A returning ball is drawn at the throw target, and an idle ball is drawn on the player.
        if (this.ballLoaded) {
            if (this.ballReturning)
                this.ballAnim.draw(this.targetX - GameCanvas.cameraX + this.world.shakeX, this.targetY - GameCanvas.cameraY + this.world.shakeY, this.ballFrame, this.ballTimer, this.flip, g);
            else
                this.ballAnim.draw(this.x - GameCanvas.cameraX + this.world.shakeX, this.y - GameCanvas.cameraY + this.world.shakeY, this.ballFrame, this.ballTimer, this.flip, g);
            // Advances the ball once per draw. When the timer reaches the frame list's length, the
            // ball returns to frame 0 on the player and ballReturning clears, which lets the fire
            // key throw again.
            this.ballTimer++;
            if (this.ballTimer >= this.ballAnim.frames[this.ballFrame].length) {
                this.ballTimer = 0;
                this.ballFrame = 0;
                this.ballReturning = false;
            }
        }
        int slot;
        // Each active slot shows sequence 0 of sprite 9 at its stored frame and flip, one frame
        // per draw. After frames 0, 1 and 2 it frees itself, so a slot lasts three draws.
        for (slot = 0; slot < this.spawnedFlags.length; ++slot) {
            if (this.spawnedFlags[slot]) {
                this.world.animations[SPR_PLAYER].draw(this.spawnX[slot] - GameCanvas.cameraX + this.world.shakeX, this.spawnY[slot] - GameCanvas.cameraY + this.world.shakeY, 0, this.spawnFrames[slot], this.spawnDir[slot], g);
                if (++this.spawnFrames[slot] >= 3) {
                    this.spawnedFlags[slot] = false;
                    this.spawnFrames[slot] = 0;
                }
            }
        }
        // Chain started when updatePhysics sets slot 0. Each draw activates only the next slot
        // whose predecessor is active, then returns. Trace: in draw N slot 0 plays frame 0 and
        // slot 1 activates; in N+1 slot 2 activates; in N+2 slot 0 expires and slot 3 activates;
        // in N+3 slot 4 activates. This spawns four units, one per draw.
        if (this.spawnedFlags[0] && !this.spawnedFlags[1]) {
            this.spawnedFlags[1] = true;
            // Only spawnX is overwritten here with a camera-relative value. spawnY and spawnDir
            // keep what updatePhysics stored during the special.
            this.spawnX[1] = GameCanvas.cameraX + 100;
            EnemyUnit e;
            (e = new EnemyUnit(this.world)).setSprite(4);
            e.x = GameCanvas.cameraX + 90;
            e.y = GameCanvas.cameraY + 60;
            e.frameCount = 10;
            e.flag = 0;
            e.setFacing(0);
            e.animId = 0;
            // Mode 98 marks these spawned units. The contact-knockback branch of handleCollision
            // requires mode != 98, so touching them never hurts the player.
            e.mode = 98;
            this.world.actors.addElement(e);
            return;
        }
        if (this.spawnedFlags[1] && !this.spawnedFlags[2]) {
            this.spawnedFlags[2] = true;
            this.spawnX[2] = GameCanvas.cameraX + 190;
            EnemyUnit e;
            (e = new EnemyUnit(this.world)).setSprite(4);
            e.x = GameCanvas.cameraX + 180;
            e.y = GameCanvas.cameraY + 60;
            e.frameCount = 10;
            e.flag = 0;
            e.setFacing(0);
            e.animId = 0;
            e.mode = 98;
            this.world.actors.addElement(e);
            return;
        }
        if (this.spawnedFlags[2] && !this.spawnedFlags[3]) {
            this.spawnedFlags[3] = true;
            this.spawnX[3] = GameCanvas.cameraX + 80;
            EnemyUnit e;
            (e = new EnemyUnit(this.world)).setSprite(4);
            e.x = GameCanvas.cameraX + 70;
            e.y = GameCanvas.cameraY + 60;
            e.frameCount = 10;
            e.flag = 0;
            e.setFacing(0);
            e.animId = 0;
            e.mode = 98;
            this.world.actors.addElement(e);
            return;
        }
        if (this.spawnedFlags[3] && !this.spawnedFlags[4]) {
            this.spawnedFlags[4] = true;
            this.spawnX[4] = GameCanvas.cameraX + 140;
            EnemyUnit e;
            (e = new EnemyUnit(this.world)).setSprite(4);
            e.x = GameCanvas.cameraX + 120;
            e.y = GameCanvas.cameraY + 60;
            e.frameCount = 10;
            e.flag = 0;
            e.setFacing(0);
            e.animId = 0;
            e.mode = 98;
            this.world.actors.addElement(e);
        }
    }

    /**
     * Checks the player against world.actors[index], which must be a valid index. Two independent
     * tests run in order: the player's hitBox against enemies of sprites 5, 6 and 19, then the
     * player's attackBox against EnemyUnits of sprites 4, 10 and 13 to 18. The second test runs
     * even when the first one hit.
     */
    public final void handleCollision(int index) {
        // From frame 4 of the special onward, the hit box covers the whole visible screen in world
        // coordinates, so every on-screen actor checked this way is struck.
        if (this.world.cameraLocked && this.animId == 12 && this.frameIndex > 3) {
            this.hitBox[0] = GameCanvas.cameraX;
            this.hitBox[1] = GameCanvas.cameraY;
            this.hitBox[2] = GameCanvas.cameraX + GameCanvas.screenWidth;
            this.hitBox[3] = GameCanvas.cameraY + GameCanvas.screenHeight;
        }
        // An all-zero hitBox means no active hit. GameCanvas.running is cleared on any successful
        // hit.
        if ((this.hitBox[0] != 0 || this.hitBox[1] != 0 || this.hitBox[2] != 0 || this.hitBox[3] != 0)
                && this.collidesWith((Actor) this.world.actors.elementAt(index))) {
            GameCanvas.running = false;
            // Enemies already in animation 7, 8 or 12 are skipped entirely.
            if (((Actor) this.world.actors.elementAt(index)).spriteId == 5 || ((Actor) this.world.actors.elementAt(index)).spriteId == 6) {
                Actor e;
                if ((e = (Enemy) this.world.actors.elementAt(index)).animId == 7
                        || e.animId == 8 || e.animId == 12)
                    return;
                // Enemies in animation 0 or 1 can only be hit while the camera is locked by the
                // special. Otherwise any animation other than those two takes the hit.
                if (this.world.cameraLocked || e.animId != 1 && e.animId != 0) {
                    // The enemy is turned toward the player and pushed 6 px per step in the
                    // player's facing direction. For example, a player facing left (0) sets the
                    // enemy to face right and velX to -6.
                    if (this.facing == 0) {
                        e.setFacing(1);
                        e.velX = -6;
                    } else {
                        e.setFacing(0);
                        e.velX = 6;
                    }
                    if (e.health > 0) {
                        // With basePower 10 and the ball loaded, the power passed is 10 + 20 = 30.
                        // No damage number is spawned for an enemy already at 0 health.
                        int dmg = this.dealDamage(this.basePower + (this.ballLoaded ? this.damageTable[0] : 0), e, this.critChance);
                        GameCanvas.spawnDamageNumber(1, index, this.lastDamage, dmg);
                    }
                    e.effectTimer = 1;
                    e.effectFrame = 0;
                    // Launching attacks (4 and the special 12) always send the enemy into
                    // animation 5 with upward velY -10, even when the hit reduced its health to 0.
                    // Only other attacks play the defeat animation 7.
                    if (this.animId == 4 || this.animId == 12) {
                        e.setAnimation(5);
                        e.velY = -10;
                    } else if (e.health <= 0) {
                        e.health = 0;
                        e.setAnimation(7);
                    } else if (e.animId != 5 && e.animId != 6)
                        e.setAnimation(4);
                }
            } else if (((Actor) this.world.actors.elementAt(index)).spriteId == 19) {
                Actor o;
                // Sprite 19 takes the same hits and pushback but is skipped in animations 2 and 3.
                // It is never turned around and has no defeat animation here.
                if ((o = (Enemy) this.world.actors.elementAt(index)).animId == 2
                        || o.animId == 3)
                    return;
                if (this.facing == 0)
                    o.velX = -6;
                else
                    o.velX = 6;
                if (o.health > 0) {
                    int dmg = this.dealDamage(this.basePower + (this.ballLoaded ? this.damageTable[0] : 0), o, this.critChance);
                    GameCanvas.spawnDamageNumber(1, index, this.lastDamage, dmg);
                }
                o.effectTimer = 1;
                o.effectFrame = 0;
                if (this.animId == 4 || this.animId == 12) {
                    o.setAnimation(5);
                    o.velY = -10;
                } else if (o.animId != 5 && o.animId != 6)
                    o.setAnimation(4);
            }
        }
        // Branches on the unit's flag. Several branches return early so that at most one reaction
        // applies per contact.
        if (this.attackHits((Actor) this.world.actors.elementAt(index))
                && (((Actor) this.world.actors.elementAt(index)).spriteId == 4
                || ((Actor) this.world.actors.elementAt(index)).spriteId == 10
                || ((Actor) this.world.actors.elementAt(index)).spriteId == 13
                || ((Actor) this.world.actors.elementAt(index)).spriteId == 14
                || ((Actor) this.world.actors.elementAt(index)).spriteId == 15
                || ((Actor) this.world.actors.elementAt(index)).spriteId == 16
                || ((Actor) this.world.actors.elementAt(index)).spriteId == 17
                || ((Actor) this.world.actors.elementAt(index)).spriteId == 18)) {
            EnemyUnit u;
            // Outside battle, the first flag-1 unit touched becomes the locked target and shows
            // bubble 5. The fire key then switches gameState to 10 instead of attacking.
            if ((u = (EnemyUnit) this.world.actors.elementAt(index)).flag == 1 && !this.world.spotlight) {
                if (this.world.heldIndex == -1) {
                    this.world.heldIndex = index;
                    this.world.bubbleAnim = 5;
                    this.world.bubbleTimer = -1;
                    return;
                }
            } else if (u.flag == 6) {
                // Flag 6 snaps the player just below the unit by the attack box height plus 1,
                // stops it, and hides it in animation 10. While in animation 10, left and right
                // set velX ±12, and the down key leaves through animation 8.
                this.x = u.x;
                this.y = u.y + (this.attackBox[3] - this.attackBox[1]) + 1;
                this.setVelocity(0, 0);
                this.setAnimation(10);
                this.visible = false;
                return;
            } else if (u.flag == 12 && u.animId == 30) {
                // Flag 12 in animation 30 snaps the player to the unit without the +1 offset,
                // turns the unit right when the player faces left, and switches the unit to
                // animation 27.
                this.x = u.x;
                this.y = u.y + (this.attackBox[3] - this.attackBox[1]);
                if (this.facing == 0)
                    u.setFacing(1);
                u.setAnimation(27);
                return;
            } else if (u.flag == 27 && !Actor.overlaps(this.attackBox[0] - this.velX, this.attackBox[1] - this.velY, this.attackBox[2] - this.velX, this.attackBox[3] - this.velY, u.attackBox[0], u.attackBox[1], u.attackBox[2], u.attackBox[3])) {
                if (u.animId == 30) {
                    u.setAnimation(30);
                    return;
                }
            } else if (u.flag == 9 && !Actor.overlaps(this.attackBox[0] - this.velX, this.attackBox[1] - this.velY, this.attackBox[2] - this.velX, this.attackBox[3] - this.velY, u.attackBox[0], u.attackBox[1], u.attackBox[2], u.attackBox[3])) {
                if (u.animId == 19) {
                    u.setAnimation(2);
                    return;
                }
            } else if (u.flag != 0 && u.flag != 26 && u.flag != 39 && u.flag != 16 && u.flag != 15 && u.flag != 3 && u.flag != 4
                    && u.flag != 7 && u.flag != 8 && u.flag != 32 && u.flag != 44) {
                // A flag-27 unit reaches this point only when the boxes already overlapped before
                // the move, and then nothing happens.
                if (u.flag != 27) {
                    if (u.flag == 7) {
                        if (this.x < u.x) {
                            this.x = u.attackBox[0] - (this.attackBox[2] - this.attackBox[0]) / 2 - 1;
                            return;
                        }
                        this.x = u.attackBox[2] + (this.attackBox[2] - this.attackBox[0]) / 2 + 1;
                        return;
                    }
                    // Flag 13 triggers only while moving down with the previous y at or above the
                    // unit's top edge, and not while the unit is already in animation 30.
                    if (u.flag == 13) {
                        // Falling onto a spring: bounce off in its direction
                        if (this.velY > 0 && this.y - this.velY <= u.attackBox[1] && u.animId != 30) {
                            // The player is sent away in the direction opposite the unit's facing,
                            // rising by stepY. Example: a unit facing right with stepX 8 and stepY
                            // 20 gives velocity (-8, -20) and left facing. Clearing holdCounter
                            // stops held keys from steering the bounce.
                            u.setAnimation(30);
                            if (u.facing == 1) {
                                this.setFacing(0);
                                this.setVelocity(-u.stepX, -u.stepY);
                            } else {
                                this.setFacing(1);
                                this.setVelocity(u.stepX, -u.stepY);
                            }
                            this.world.holdCounter = 0;
                            return;
                        }
                    } else if (u.flag != 5 && u.flag != 6) {
                        // Of this group, flags 10 and 23 reach the else branch below.
                        if (u.flag != 8 && u.flag != 10 && u.flag != 23) {
                            if (u.flag == 25) {
                                if (u.animId == 26) {
                                    u.setAnimation(14);
                                    return;
                                }
                            }
                        } else {
                            // Solid block: land on top, otherwise push out sideways
                            if (this.y - this.velY <= u.attackBox[1]) {
                                // Landing needs the previous y at or above the block's top edge.
                                // It hides both the player and the block, and because
                                // applyTileDamage only runs for a visible player, its movement
                                // stops until something makes the player visible again.
                                this.visible = false;
                                u.visible = false;
                                if (this.world.holdCounter != 0) {
                                    if (this.animId != 1)
                                        this.setAnimation(1);
                                } else {
                                    this.setAnimation(0);
                                    this.setVelocity(0, 0);
                                }
                                this.y = u.attackBox[1];
                                this.velY = 0;
                                return;
                            }
                            // Sideways push-out by the overlap. Example: a player right edge of
                            // 105 against a block left edge of 100 moves x back by 5. The
                            // left-side case subtracts a negative amount and so pushes right.
                            if (this.attackBox[2] - this.velX <= u.attackBox[0]) {
                                this.x -= this.attackBox[2] - u.attackBox[0];
                                return;
                            }
                            if (this.attackBox[0] - this.velX >= u.attackBox[2]) {
                                this.x -= this.attackBox[0] - u.attackBox[2];
                                return;
                            }
                        }
                    } else if (this.velY > 0 && this.y - this.velY <= u.attackBox[1]) {
                        // Landing on a platform from above
                        this.visible = false;
                        // Same landing as on solid blocks, except it needs velY > 0, that is,
                        // falling.
                        u.visible = false;
                        if (this.world.holdCounter != 0) {
                            if (this.animId != 1)
                                this.setAnimation(1);
                        } else {
                            this.setAnimation(0);
                            this.setVelocity(0, 0);
                        }
                        this.y = u.attackBox[1];
                        this.velY = 0;
                        // A flag-5 platform also switches to its animation 1 when landed on.
                        if (u.flag == 5) {
                            u.setAnimation(1);
                            return;
                        }
                    }
                }
            } else if (u.mode != 98 && (u.flag == 0 && u.animId == 0 || u.flag == 4 || u.flag == 3 || u.flag == 7 || u.flag == 8)
                    && this.animId != 14 && this.animId != 15) {
                if (u.flag == 10)
                    u.animId = 1;
                else if (u.flag == 3)
                    u.mode = 99;
                // Knockback starts with jumpSpeed 19. The next updates use velY -14, -9, -4,
                // +1, +6…, a short rising then falling arc.
                this.setAnimation(14);
                GameCanvas.jumpSpeed = 19;
                // The player is turned to face the unit and thrown away from it. Facing right with
                // velX -10 matches updatePhysics, which keeps velX at -10 for facing 1 during
                // knockback.
                if (this.x <= u.x) {
                    if (this.facing != 1)
                        this.setFacing(1);
                    this.setVelocity(-10, -15);
                } else {
                    if (this.facing != 0)
                        this.setFacing(0);
                    this.setVelocity(10, -15);
                }
                // During the special the knockback still happens, but the damage is skipped.
                if (this.world.player.spinning)
                    return;
                // Contact damage passes power 10 and crit chance 0 against world.player, and the
                // damage number uses kind 2 with index 0.
                int dmg = this.dealDamage(10, this.world.player, 0);
                GameCanvas.spawnDamageNumber(2, 0, this.lastDamage, dmg);
                this.world.player.effectTimer = 1;
                this.world.player.effectFrame = 0;
                // A knockout here starts the fade with the ending style endingSecond and leaves
                // the player in animation 14.
                if (this.health <= 0) {
                    this.health = 0;
                    this.world.fadingOut = true;
                    this.world.endStyle = GameCanvas.endingSecond;
                    return;
                }
            }
        }
    }

    /**
     * Sets velocities for the current animation, runs the follow-up when the animation ends, then
     * refreshes the boxes and advances the cooldowns. It reads GameCanvas.jumpSpeed as the shared
     * vertical speed, so the keys that start jumps must reset that speed first.
     */
    public final void updatePhysics() {
        // Holding right adds 12 to velX on each update. Holding left as well adds -12 afterwards,
        // so both directions cancel and the player ends facing left. The listed animations ignore
        // held directions.
        if ((this.world.holdCounter & 1) == 1 && this.animId != 15 && this.animId != 14
                && this.animId != 5 && this.animId != 9 && this.animId != 2 && this.animId != 3 && this.animId != 4
                && this.animId != 16 && this.animId != 12 && this.animId != 17) {
            this.setFacing(1);
            if (this.facing == 1)
                this.velX += 12;
        }
        if ((this.world.holdCounter & 4) == 4 && this.animId != 15 && this.animId != 14
                && this.animId != 5 && this.animId != 9 && this.animId != 2 && this.animId != 3 && this.animId != 4
                && this.animId != 16 && this.animId != 12 && this.animId != 17) {
            this.setFacing(0);
            if (this.facing == 0)
                this.velX += -12;
        }
        // Knockback: horizontal speed is fixed at 10 away from facing. Vertical speed comes from
        // jumpSpeed, which drops by 5 per update.
        if (this.animId == 14) {
            if (this.facing == 0)
                this.velX = 10;
            else
                this.velX = -10;
            // Starting from 19 set by the collision code, velY runs -14, -9, -4, 1, 6 and so on.
            GameCanvas.jumpSpeed += this.gravity;
            this.velY = -GameCanvas.jumpSpeed;
        } else if (this.animId == 10) {
            // When no direction is held, frameIndex steps back by one per update until it reaches
            // 0.
            if ((this.world.holdCounter & 1) == 1)
                this.velX = 12;
            else if ((this.world.holdCounter & 4) == 4)
                this.velX = -12;
            else if (this.frameIndex > 0)
                --this.frameIndex;
        } else if (this.animId == 6) {
            // Rising jump: the speed starts at jumpStartSpeed and drops by 5 per update. Once the
            // next value would be 0 or less, the player switches to animation 7.
            if (GameCanvas.jumpSpeed + this.gravity > 0) {
                GameCanvas.jumpSpeed += this.gravity;
                this.velY = -GameCanvas.jumpSpeed;
            } else
                this.setAnimation(7);
            // Diagonal jumps (keys 49 and 51) set dashing, which fixes horizontal speed at 10 in
            // the facing direction through the rise and the fall.
            if (this.dashing)
                if (this.facing == 0)
                    this.velX = -10;
                else
                    this.velX = 10;
        } else if (this.animId == 8) {
            // Falling: the first update from a positive speed resets it to 4, giving velY 1.
            // Afterwards it keeps dropping, so velY grows 1, 6, 11, 16 …
            if (GameCanvas.jumpSpeed + this.gravity > 0)
                GameCanvas.jumpSpeed = 4;
            // Each update adds gravity -5, so jumpSpeed keeps decreasing while falling and velY
            // grows by 5 per update with no cap here.
            GameCanvas.jumpSpeed += this.gravity;
            this.velY = -GameCanvas.jumpSpeed;
            if (this.dashing)
                if (this.facing == 0)
                    this.velX = -10;
                else
                    this.velX = 10;
        } else if (this.animId == 6) {
            ;
        } else if (this.animId == 8) {
            this.velY = 15;
            if (this.facing == 0)
                this.velX = -12;
            else
                this.velX = 12;
        } else if (this.animId == 2) {
            // Combo attacks 2 and 3 lunge 6 px per step only while on frame 1.
            if (this.frameIndex == 1) {
                if (this.facing == 0)
                    this.velX = -6;
                else
                    this.velX = 6;
            }
        } else if (this.animId == 3) {
            if (this.frameIndex == 1) {
                if (this.facing == 0)
                    this.velX = -6;
                else
                    this.velX = 6;
            }
        } else if (this.animId == 4) {
            // The launcher (7 key) rises at 10 and moves 6 forward on every update of the
            // animation.
            this.velY = -10;
            if (this.facing == 0)
                this.velX = -6;
            else
                this.velX = 6;
        } else if (this.animId == 16) {
            if (this.facing == 0)
                this.velX = -6;
            else
                this.velX = 6;
        } else if (this.animId == 12) {
            // The special dashes 30 per update. Frames 1 to 5 record the player's position and
            // flip into effect slots 0 to 4.
            if (this.facing == 0)
                this.velX = -30;
            else
                this.velX = 30;
            if (this.frameIndex == 1 || this.frameIndex == 2 || this.frameIndex == 3 || this.frameIndex == 4 || this.frameIndex == 5) {
                this.spawnX[this.frameIndex - 1] = this.x;
                this.spawnY[this.frameIndex - 1] = this.y;
                this.spawnDir[this.frameIndex - 1] = this.flip;
            }
            // On frame 3 the camera is locked by making its minimum equal to its maximum at the
            // current view, a shake starts, and slot 0 is activated, which starts draw's spawn
            // chain. handleCollision then hits everything on screen from frame 4.
            if (this.frameIndex == 3) {
                this.world.cameraLocked = true;
                this.world.cameraMinX = GameCanvas.cameraX;
                this.world.cameraMaxX = GameCanvas.cameraX;
                this.world.cameraMinY = GameCanvas.cameraY;
                this.world.cameraMaxY = GameCanvas.cameraY;
                this.world.startShake(0, 4, 10);
                this.spawnedFlags[0] = true;
            }
        }
        // Follow-ups when the player's animation ends. Attacks 2 and 3 continue into the queued
        // queuedAnim, or into 0 if nothing was queued.
        if (this.world.player.animDone) {
            // This checks world.player's animDone, not this object's. Animation 13 continues into
            // queuedAnim, which setAnimation sets to 8 when entering 13 from 10.
            if (this.animId == 13) {
                this.setAnimation(this.queuedAnim);
                this.queuedAnim = 0;
                this.world.holdCounter = 0;
            } else if (this.animId == 14) {
                this.world.holdCounter = 0;
            } else if (this.animId == 2 || this.animId == 3) {
                // The event fires for the animation that just finished. An empty queue (0) returns
                // to idle, and a queued press chains 2 into 3 or 3 into 2.
                if (this.actionEventsEnabled)
                    if (this.animId == 2)
                        this.world.events.trigger(14);
                    else
                        this.world.events.trigger(15);
                this.setAnimation(this.queuedAnim);
                this.queuedAnim = 0;
            } else if (this.animId == 16) {
                // After the special ends, setAnimation also releases the camera and input locks
                // and clears spinning.
                this.setAnimation(0);
                this.setVelocity(0, 0);
                if (this.actionEventsEnabled)
                    this.world.events.trigger(17);
            } else if (this.animId == 12) {
                this.setAnimation(0);
                this.setVelocity(0, 0);
            } else if (this.animId == 5)
                this.setAnimation(6);
            else if (this.animId == 7) {
                // Animation chains: 5 leads to the rising jump 6, and 7 leads to the fall 8.
                this.setAnimation(8);
            } else if (this.animId == 9) {
                // Landing (9) resets jumpSpeed so the next jump starts from jumpStartSpeed.
                this.setAnimation(0);
                GameCanvas.jumpSpeed = GameCanvas.jumpStartSpeed;
                if (this.actionEventsEnabled)
                    this.world.events.trigger(16);
            } else if (this.animId == 4) {
                // The launcher ends in the fall 8 with velocity zeroed, and falling speed then
                // builds from the next update.
                this.setAnimation(8);
                this.setVelocity(0, 0);
            } else if (this.animId == 15) {
                // Animation 15 ends in idle with jumpSpeed reset and held keys cleared.
                this.setAnimation(0);
                GameCanvas.jumpSpeed = GameCanvas.jumpStartSpeed;
                this.world.holdCounter = 0;
            }
        }
        // The boxes are refreshed after velocities change so that collision tests this step use
        // the new motion.
        this.updateBoxes();
        // Increments stop at the caps, so the keys' equality tests become true exactly at 50 and
        // 30.
        if (this.fireCooldown < 50)
            ++this.fireCooldown;
        if (this.specialCooldown < 30)
            ++this.specialCooldown;
    }

    /**
     * Key codes 48 to 57 and 42 are the MIDP KEY_NUM0 to KEY_NUM9 and KEY_STAR codes, and the
     * negative codes are handled alongside them. The bit is set before the action runs, so the
     * action code sees the new mask.
     */
    public final void onKeyPressed(int key) {
        // Held direction keys as bits: 2 up, 4 left, 1 right, 8 down
        if (key == 50 || key == -1)
            this.world.holdCounter |= 2;
        else if (key == 52 || key == -3)
            this.world.holdCounter |= 4;
        else if (key == 54 || key == -4)
            this.world.holdCounter |= 1;
        else if (key == 56 || key == -2)
            this.world.holdCounter |= 8;
        // The up key jumps only from idle or walking. A jump resets jumpSpeed before entering
        // animation 6, since that animation consumes it.
        if (key == 50 || key == -1) {
            if (this.animId == 0 || this.animId == 1) {
                // Jump from standing or walking: reset the speed so animation 6 rises, and have
                // the camera follow with a 64 px vertical margin.
                GameCanvas.jumpSpeed = GameCanvas.jumpStartSpeed;
                this.setAnimation(6);
                this.world.followTarget = this.world.player;
                this.world.followOffsetY = 64;
                this.setVelocity(0, 0);
            }
        } else if (key == 52 || key == -3) {
            if (this.animId == 0)
                this.setAnimation(1);
            // Pressing left from idle first switches to walking, so this test passes and velX is
            // set in the same press. The camera leads by 48 px toward the facing side.
            if (this.animId != 14 && this.animId != 13 && this.animId != 15 && this.animId != 5 && this.animId != 17 && this.animId != 9 && this.animId != 2 && this.animId != 3 && this.animId != 4 && this.animId != 16 && this.animId != 12) {
                this.velX = -12;
                this.setFacing(0);
                this.world.followOffsetX = -48;
            }
            // During landing (9) and crouch (17) the player can turn, and the camera offset with
            // it, but does not move.
            if (this.animId == 9 || this.animId == 17) {
                this.setFacing(0);
                this.world.followOffsetX = -48;
            }
        } else if (key == 54 || key == -4) {
            if (this.animId == 0)
                this.setAnimation(1);
            if (this.animId != 14 && this.animId != 13 && this.animId != 15 && this.animId != 5 && this.animId != 17 && this.animId != 9 && this.animId != 2 && this.animId != 3 && this.animId != 4 && this.animId != 16 && this.animId != 12) {
                this.velX = 12;
                this.setFacing(1);
                this.world.followOffsetX = 48;
            }
            if (this.animId == 9 || this.animId == 17) {
                this.setFacing(1);
                this.world.followOffsetX = 48;
            }
        } else if (key == 55) {
            // The 7 key starts the launcher animation 4 from idle or walking.
            if (this.animId == 0 || this.animId == 1)
                this.setAnimation(4);
        } else if (key == 49) {
            // Keys 1 and 3 jump diagonally left and right and set dashing, which fixes horizontal
            // speed during the jump and the fall.
            if (this.animId == 0 || this.animId == 1) {
                GameCanvas.jumpSpeed = GameCanvas.jumpStartSpeed;
                this.setAnimation(6);
                this.setFacing(0);
                this.world.followTarget = this.world.player;
                this.world.followOffsetY = 64;
                this.setVelocity(0, 0);
                this.dashing = true;
            }
        } else if (key == 51) {
            if (this.animId == 0 || this.animId == 1) {
                GameCanvas.jumpSpeed = GameCanvas.jumpStartSpeed;
                this.setAnimation(6);
                this.setFacing(1);
                this.world.followTarget = this.world.player;
                this.world.followOffsetY = 64;
                this.setVelocity(0, 0);
                this.dashing = true;
            }
        } else if (key == 57) {
            // The 9 key fires animation 16 only with a full cooldown.
            if (this.fireCooldown == 50 && (this.animId == 0 || this.animId == 1)) {
                this.setAnimation(16);
                this.fireCooldown = 0;
            }
        } else if (key == 48) {
            // The special needs a full cooldown and a remaining shot. It locks input and clears
            // held keys so the dash is not steered.
            if (this.specialCooldown == 30 && (this.animId == 0 || this.animId == 1) && this.shotsLeft > 0) {
                --this.shotsLeft;
                this.world.inputLocked = true;
                this.world.holdCounter = 0;
                this.setAnimation(12);
                this.specialCooldown = 0;
                this.spinning = true;
            }
        } else if (key == 53 || key == -5) {
            // During attack 2 or 3 the fire key queues the other attack to follow. Outside those,
            // a press mid-animation does nothing.
            if (this.animId != 0 && this.animId != 1) {
                // Queue the follow-up attack
                if (this.animId == 2)
                    this.queuedAnim = 3;
                else if (this.animId == 3)
                    this.queuedAnim = 2;
            } else {
                // With a unit held as target, fire switches gameState to 10 instead of attacking.
                if (this.world.heldIndex != -1) {
                    this.world.gameState = 10;
                    this.world.holdCounter = 0;
                    return;
                }
                this.setAnimation(2);
                this.queuedAnim = 0;
                this.setVelocity(0, 0);
                // A ball already in flight is not re-thrown. Each throw restarts the ball at frame
                // 1 on the target point.
                if (!this.ballReturning) {
                    this.ballTimer = 0;
                    this.ballReturning = true;
                    this.ballFrame = 1;
                    if (this.facing == 0)
                        this.targetX = this.x - 60;
                    else
                        this.targetX = this.x + 60;
                    this.targetY = this.y - 60;
                }
            }
        } else if (key == -6) {
            // The two negative key codes here open game state 5 with menu variant 0 or 1.
            this.world.gameState = 5;
            this.world.gameMenu.variant = 0;
        } else if (key == -7) {
            this.world.gameState = 5;
            this.world.gameMenu.variant = 1;
        } else if (key == 42) {
            // A heal needs a charge, missing health and the player alive. At 0 health no heal
            // applies.
            if (this.healCharges > 0 && this.health < this.maxHealth && this.health > 0) {
                --this.healCharges;
                this.health += this.healAmount;
                if (this.health > this.maxHealth)
                    this.health = this.maxHealth;
            }
        } else if ((key == 56 || key == -2)
                && this.world.tileMap.tiles[(this.y + 1) / 16][this.x / 16] != 22) {
            // The down key is ignored when the tile under the player's feet (16 px tiles, row from
            // y + 1) has id 22. From animation 10 it drops out into the fall and shows the player
            // again.
            if (this.animId == 10) {
                this.setAnimation(8);
                this.visible = true;
            } else if (this.animId == 0 || this.animId == 1) {
                // Pick up every dropped item the player overlaps
                for (int i = 0; i < this.world.drops.size(); ++i) {
                    int[] drop = (int[]) this.world.drops.elementAt(i);
                    // Each drop is {type, x, y}. Its pickup box is one tenth of stuffImage's width
                    // wide, centred on x, and spans the image's height above y.
                    int dw = this.world.stuffImage.getWidth() / 10;
                    int[] dbox = new int[] { drop[1] - dw / 2, drop[2] - this.world.stuffImage.getHeight(), drop[1] - dw / 2 + dw, (drop[2] - this.world.stuffImage.getHeight()) + this.world.stuffImage.getHeight() };
                    if (this.attackHitsBox(dbox, this)) {
                        this.world.pickupNotice = true;
                        this.world.pickupItem = drop[0];
                        // The notice shows the last item collected in this press.
                        this.blockedTypes[drop[0]]++;
                        this.world.drops.removeElementAt(i);
                        // Stepping back after the removal keeps the loop from skipping the element
                        // that shifted into this index.
                        --i;
                    }
                }
                // The crouch animation 17 is entered whether or not anything was picked up.
                // Releasing down returns to idle.
                this.setAnimation(17);
                this.world.followTarget = this.world.player;
                this.setVelocity(0, 0);
            }
        }
    }

    public final void onKeyReleased(int key) {
        // Releases clear the key's bit, even when holdCounter was reset to 0 while it was held.
        // The guard skips releases after holdCounter was reset to 0.
        if (this.world.holdCounter != 0) {
            // Bits are cleared only while the mask is non-zero. After a reset to 0 the release has
            // nothing to clear, and the final check below still settles walking.
            if (key == 50 || key == -1) {
                this.world.holdCounter &= ~2;
            } else if (key == 52 || key == -3) {
                this.world.holdCounter &= ~4;
                // When the opposite direction is still held, the player turns to it unless in
                // animation 13, 14 or 15. Otherwise walking stops.
                if ((this.world.holdCounter & 1) == 1) {
                    if (this.animId != 14 && this.animId != 13
                            && this.animId != 15)
                        this.setFacing(1);
                } else if (this.animId == 1) {
                    this.setAnimation(0);
                    this.setVelocity(0, 0);
                }
            } else if (key == 54 || key == -4) {
                this.world.holdCounter &= ~1;
                if ((this.world.holdCounter & 4) == 4) {
                    if (this.animId != 14 && this.animId != 13 && this.animId != 15) {
                        this.setFacing(0);
                    }
                } else if (this.animId == 1) {
                    this.setAnimation(0);
                    this.setVelocity(0, 0);
                }
            } else if (key == 56 || key == -2) {
                // Releasing down ends the crouch.
                this.world.holdCounter &= ~8;
                if (this.animId == 17)
                    this.setAnimation(0);
            }
        }
        // A walking player with no held keys, including after the mask was reset by a bounce,
        // knockback or special, returns to idle.
        if (this.world.holdCounter == 0 && this.animId == 1) {
            this.setAnimation(0);
            this.setVelocity(0, 0);
        }
    }

    /**
     * Moves the visible player through the tile map, then checks the tile at the next position, (x
     * + velX, y + velY), in 16 px cells. Tile 5 deals 20 damage. Example: at 200 health the player
     * drops to 180 and restarts at the level's start point, and the tenth such hit reaches 0 and
     * starts animation 15.
     */
    public final void applyTileDamage() {
        // A hidden player, in animation 10 or after landing on a block or platform, skips movement
        // and tile checks.
        if (this.visible) {
            this.updateBoxes();
            GameUtils.moveWithCollision(this, this.world.tileMap);
            // The tile row and column come from dividing by 16, so coordinates outside the map
            // would index past the tiles array.
            if (this.world.tileMap.tiles[(this.y + this.velY) / 16][(this.x + this.velX) / 16] == 5) {
                this.health -= 20;
                if (this.health <= 0) {
                    this.health = 0;
                    this.setAnimation(15);
                    this.setVelocity(0, 0);
                    this.world.holdCounter = 0;
                    if (!this.world.fadingOut)
                        this.world.fadingOut = true;
                    this.world.endStyle = GameCanvas.endingSecond;
                } else {
                    // A survivable hit returns the player to the start point of the current level,
                    // at idle.
                    this.x = this.world.tileMap.startPoints[this.world.level][0];
                    this.y = this.world.tileMap.startPoints[this.world.level][1];
                    this.setAnimation(0);
                    this.setVelocity(0, 0);
                }
            }
            // Idle with a direction held switches to walking, so walking resumes after a respawn
            // or landing while a key is held.
            if (this.animId == 0 && ((this.world.holdCounter & 1) == 1 || (this.world.holdCounter & 4) == 4))
                this.setAnimation(1);
        }
    }

    /**
     * Runs the exit actions for the current animation before switching. These run even when anim
     * equals the current one, so re-setting animation 12 still releases the locks.
     */
    public final void setAnimation(int anim) {
        // Leaving the fall ends a dash.
        if (this.animId == 8)
            this.dashing = false;
        // Leaving the special unlocks the camera and input and stops the spin, which re-enables
        // contact damage.
        if (this.animId == 12) {
            this.spinning = false;
            this.world.cameraLocked = false;
            this.world.inputLocked = false;
            this.world.lockTicks = 0;
        }
        // Leaving animation 10 makes the player visible again. Entering 13 from it queues the fall
        // 8 for when 13 finishes.
        if (this.animId == 10) {
            if (anim == 13)
                this.queuedAnim = 8;
            this.visible = true;
        }
        // The exit checks above use the old animId, so they must run before the superclass
        // switches animation.
        super.setAnimation(anim);
    }
}
