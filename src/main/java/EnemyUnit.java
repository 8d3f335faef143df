/**
 * Runs per-frame behaviour for a map object whose role comes from the inherited flag: units that
 * drop from the top of the screen (0), sweep in from the right edge (3), dip toward the player (4)
 * or slide left (8), moving platforms that carry the player, and triggers that set animation 30 on
 * a group and move game.followTarget. advanceAnimation first calls updateBoxes so that its overlap
 * tests read fresh boxes, and snapToTile lands a falling unit on tile values 1 or 2. Both reach
 * the player, the actor list and the tile map through game. A unit sets mode 99 once it has left
 * the screen or finished landing.
 */
public final class EnemyUnit extends Actor {

    /**
     * This counter is reused per flag: it gives the timing for flags 0 and 3, and the depth of the
     * flag-4 dip, counting up on the way down and down on the way back.
     */
    public int frameCount = 0;
    /**
     * This is the platform's step in pixels per frame; stepX and stepY are both negated on tile 6.
     */
    public byte stepX;
    public byte stepY;
    /**
     * A value above 0 makes an animation-0 unit a platform; for triggers it is the group key
     * matched against other units' mode.
     */
    public byte direction;
    /**
     * The value 97 marks a flag-4 unit that has started its dip and 99 a finished unit; flag-7
     * units hold their group key here.
     */
    public byte mode;
    /**
     * This flag is set while the player overlaps a trigger's attack box, and only then is
     * followTarget moved to the group.
     */
    public boolean targetLocked;

    public EnemyUnit(GameCanvas game) {
        super(game);
    }

    public final void advanceAnimation() {
        this.updateBoxes();
        if (this.flag == 0) {
            if (this.animId == 0) {
                // For frames 1 to 9 the unit is held 60 below cameraY; frame 10 does nothing; from
                // frame 11 it falls at 30 per frame until snapToTile stops it.
                ++this.frameCount;
                if (this.frameCount < 10) {
                    this.y = GameCanvas.cameraY + 60;
                } else if (this.frameCount > 10) {
                    this.velY = 30;
                }
            }
        } else if (this.flag == 3) {
            ++this.frameCount;
            if (this.frameCount < 10) {
                // For frames 1 to 9 the unit is pinned to the right screen edge; after that it
                // moves left at 30 and is marked 99 once it is past cameraX.
                this.x = GameCanvas.cameraX + GameCanvas.screenWidth;
            } else if (this.frameCount > 10) {
                this.velX = -30;
                if (this.x < GameCanvas.cameraX) {
                    this.mode = 99;
                }
            }
        } else if (this.flag == 4) {
            if (this.facing == 1) {
                // Mode 97 stops a second trigger. The test is x minus player.x, so a player to the
                // right of the unit also counts.
                if (this.mode != 97 && this.animId == 0 && this.x - this.game.player.x < 100) {
                    this.setAnimation(1);
                    this.mode = 97;
                }
                this.velX = -10;
            }
            if (this.animId == 1) {
                // The unit sinks at velY 10 until frameCount passes 7 (8 frames), then animation 2
                // rises at -10 while frameCount counts back to 0, which also takes 8 frames.
                ++this.frameCount;
                this.velY = 10;
                if (this.frameCount > 7) {
                    this.setAnimation(2);
                }
            } else if (this.animId == 2) {
                --this.frameCount;
                this.velY = -10;
                if (this.frameCount <= 0) {
                    this.setAnimation(0);
                }
            }
            if (this.x < GameCanvas.cameraX) {
                this.mode = 99;
            }
        } else if (this.flag == 8) {
            if (this.animId == 1 && this.facing == 0) {
                this.velX = -10;
            }
            if (this.x < GameCanvas.cameraX) {
                this.mode = 99;
            }
        } else if (this.flag != 1) {
            // While both visible flags are cleared, the player is released once its box leaves
            // this unit's attack box: both flags are set again and the player plays animation 8
            // unless it is in animation 6.
            if (this.flag == 5 && (this.animId == 0 || this.animId == 1) && !this.visible) {
                if (!this.game.player.visible && !this.attackHits(this.game.player)) {
                    this.game.player.visible = true;
                    this.visible = true;
                    if (this.game.player.animId != 6) {
                        this.game.player.setAnimation(8);
                    }
                }
            } else if (this.animId == 0 && this.direction > 0) {
                // moving platform: carries the player along while it stands on it
                this.x += this.stepX;
                this.y += this.stepY;
                // While both visible flags are cleared, the player moves by the same step each
                // frame until it leaves the attack box, which sets both flags back.
                if (!this.visible && !this.game.player.visible) {
                    if (!this.attackHits(this.game.player)) {
                        this.game.player.visible = true;
                        this.visible = true;
                    } else {
                        this.game.player.x += this.stepX;
                        this.game.player.y += this.stepY;
                    }
                }
                // Tiles are 16 px. A tile value of 6 at the unit's position reverses its step. The
                // row and column must lie inside tileMap.tiles.
                if (this.game.tileMap.tiles[this.y / 16][this.x / 16] == 6) {
                    this.stepX = (byte) (-this.stepX);
                    this.stepY = (byte) (-this.stepY);
                }
                // Animation 10 pins the player below this unit at the same x, with y =
                // attackBox[3] + the player's box height + 20; e.g. a bottom of 200 and a box
                // height of 30 give y 250.
                if (this.game.player.animId == 10) {
                    this.game.player.x = this.x;
                    this.game.player.y = this.attackBox[3] + (this.game.player.attackBox[3] - this.game.player.attackBox[1]) + 20;
                }
            } else if (this.flag == 6) {
                if (this.game.player.animId == 10) {
                    this.game.player.x = this.x;
                    this.game.player.y = this.attackBox[3] + (this.game.player.attackBox[3] - this.game.player.attackBox[1]) + 20;
                }
            } else if (this.animId != 27) {
                // The player overlapping the box locks the trigger; any overlapping actor whose
                // flag is not 27 also gets setAnimation(30) but does not lock it.
                if (this.animId == 30 && !this.targetLocked) {
                    if (this.attackHits(this.game.player)) {
                        this.setAnimation(30);
                        this.targetLocked = true;
                    }
                    for (int i = 0; i < this.game.actors.size(); ++i) {
                        if (!this.attackHits((Actor) this.game.actors.elementAt(i)) || ((Actor) this.game.actors.elementAt(i)).flag == 27) {
                            continue;
                        }
                        this.setAnimation(30);
                    }
                    if (this.animId == 30) {
                        // trigger every linked unit of the same group
                        for (int i = 0; i < this.game.actors.size(); ++i) {
                            // Entities with spriteId 4 must be EnemyUnit instances, or the cast
                            // fails. Flag 7 units whose mode equals this unit's direction form its
                            // group, so direction acts as the group key here.
                            if (((Actor) this.game.actors.elementAt(i)).spriteId != 4) {
                                continue;
                            }
                            EnemyUnit temp = (EnemyUnit) this.game.actors.elementAt(i);
                            if (temp.mode != this.direction || temp.flag != 7) {
                                continue;
                            }
                            temp.setAnimation(30);
                            if (!this.targetLocked) {
                                continue;
                            }
                            // Only a locked trigger moves game.followTarget, and when several
                            // group members match, the last one in the list wins.
                            this.game.followTarget = temp;
                            this.game.followOffsetX = 0;
                        }
                    }
                } else if (this.animId == 30) {
                    // Once the player has left, followTarget goes back to the player with offsets
                    // 48 and 64, but the lock holds while any actor not flagged 27 still overlaps;
                    // that return also skips the animDone step below.
                    if (!this.attackHits(this.game.player) && this.targetLocked) {
                        this.game.followTarget = this.game.player;
                        this.game.followOffsetX = 48;
                        this.game.followOffsetY = 64;
                        for (int i = 0; i < this.game.actors.size(); ++i) {
                            if (!this.attackHits((Actor) this.game.actors.elementAt(i)) || ((Actor) this.game.actors.elementAt(i)).flag == 27) {
                                continue;
                            }
                            return;
                        }
                        // With nothing overlapping, the trigger unlocks and sends animation 30 to
                        // itself and its group again.
                        this.targetLocked = false;
                        this.setAnimation(30);
                        for (int i = 0; i < this.game.actors.size(); ++i) {
                            if (((Actor) this.game.actors.elementAt(i)).spriteId != 4) {
                                continue;
                            }
                            EnemyUnit temp = (EnemyUnit) this.game.actors.elementAt(i);
                            if (temp.mode != this.direction || temp.flag != 7) {
                                continue;
                            }
                            temp.setAnimation(30);
                        }
                    }
                } else if (this.animId == 24) {
                    if (!this.visible && !this.game.player.visible && !this.attackHits(this.game.player)) {
                        this.game.player.visible = true;
                        this.visible = true;
                    }
                }
            }
        }
        // A finished animation 1 marks a landed flag-0 unit 99, while a flag-5 unit goes from
        // animation 1 back to 0.
        if (this.animDone) {
            if (this.flag == 0) {
                if (this.animId == 1) {
                    this.mode = 99;
                }
            } else if (this.flag != 32 && this.flag == 5 && this.animId == 1) {
                this.setAnimation(0);
            }
        }
    }

    /**
     * Probes the tiles in the column of the next x, 16 px apart, velY/16 + 1 of them; e.g. velY 30
     * probes y+16 and y+32. For upward speeds of 16 or more the count is 0 or less, so nothing is
     * checked. The first tile valued 1 or 2 ends the search.
     */
    public final void snapToTile() {
        int left = (this.x + this.velX) / 16;
        if (this.velY != 0) {
            int top = 0;
            int i = 0;
            while (i < this.velY / 16 + 1) {
                if (this.velY > 0) {
                    top += 16;
                } else {
                    top -= 16;
                }
                int bottom = (this.y + top) / 16;
                if (this.game.tileMap.tiles[bottom][left] == 1 || this.game.tileMap.tiles[bottom][left] == 2) {
                    // Landing sets animId directly rather than through setAnimation, restarts the
                    // frame, and puts y one pixel above the tile row; e.g. row 12 gives y 191.
                    if (this.flag == 0 && this.animId == 0) {
                        this.animId = 1;
                        this.animDone = false;
                        this.frameIndex = 0;
                        this.y = bottom * 16 - 1;
                        this.velY = 0;
                    }
                    return;
                }
                ++i;
            }
        }
    }
}
