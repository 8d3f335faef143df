/*
 * Static helpers for a game built on a grid of 16-pixel tiles: moving an actor with tile
 * collision, loading images, drawing outlined text, and drawing random numbers. moveWithCollision
 * advances the actor's box along its velocity in steps of at most 16 pixels. At each step it looks
 * up the map tiles under the box's corners and reacts by changing the actor's animation, velocity
 * or position, and sometimes the game's fade and level state. It stops early once a step settles
 * the actor. The other helpers are independent one-call utilities.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils
{
	/**
	 * A single shared generator for the whole program. It is public, so callers can use it
	 * directly as well as through nextRandomInt.
	 */
	public static final Random random = new Random();

	static {
		// PNG 文件签名及 IHDR、PLTE、tRNS、IDAT、IEND 数据块标识（未被使用）
		byte[][] pngChunks = new byte[6][];
		pngChunks[0] = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
		pngChunks[1] = new byte[]{73, 72, 68, 82};
		pngChunks[2] = new byte[]{80, 76, 84, 69};
		pngChunks[3] = new byte[]{116, 82, 78, 83};
		pngChunks[4] = new byte[]{73, 68, 65, 84};
		byte[] iendChunk = new byte[12];
		iendChunk[4] = 73;
		iendChunk[5] = 69;
		iendChunk[6] = 78;
		iendChunk[7] = 68;
		iendChunk[8] = -82;
		iendChunk[9] = 66;
		iendChunk[10] = 96;
		iendChunk[11] = -126;
		pngChunks[5] = iendChunk;
	}

	/**
	 * Moves the actor by its velocity with collision. attackBox is read as left, top, right and
	 * bottom, shifted by the accumulated offset. Tiles are looked up as tiles[y / 16][x / 16]. The
	 * step count is the larger of velX and velY, divided by 16, plus one: velX = 40 and velY = 0
	 * gives 3 steps. Across those steps offsetX goes 16, 32, then 48 clamped to 40.
	 */
	public static void moveWithCollision(Actor actor, TileMap map) {// 行走，下落碰撞检测（每步最多移动 16 像素）
		// Offsets hold the total displacement so far, not a per-step delta. Each step therefore
		// tests the box moved by the whole distance covered up to that step.
		int offsetX = 0;
		int offsetY = 0;
		// Any branch that settles the actor sets this to nonzero, and the rest of the steps are
		// then skipped.
		int stopped = 0;
		// The bound and the clamps below read actor.velX and actor.velY fresh on every pass, not a
		// saved copy.
		for (int step = 0; step < (actor.velX < actor.velY ? actor.velY / 16 + 1 : actor.velX / 16 + 1); ++step) {
			if (actor.velY > 0) {
				if (offsetY < actor.velY) {
					offsetY += 16;
				}

				// Clamping makes the last step land exactly on the velocity, even when it is not a
				// multiple of 16.
				if (offsetY > actor.velY) {
					offsetY = actor.velY;
				}
			}
			else {
				if (offsetY > actor.velY) {
					offsetY -= 16;
				}

				if (offsetY < actor.velY) {
					offsetY = actor.velY;
				}
			}

			if (actor.velX > 0) {
				if (offsetX < actor.velX) {
					offsetX += 16;
				}

				if (offsetX > actor.velX) {
					offsetX = actor.velX;
				}
			}
			else {
				if (offsetX > actor.velX) {
					offsetX -= 16;
				}

				if (offsetX < actor.velX) {
					offsetX = actor.velX;
				}
			}

			int dx = offsetX;
			int dy = offsetY;
			if ((dx | dy) != 0) {
				int left = actor.attackBox[0] + dx;
				int right = actor.attackBox[2] + dx;
				int top = actor.attackBox[1] + dy;
				int bottom = actor.attackBox[3] + dy;
				// A box leaving the map horizontally zeroes velX and ends the whole move without
				// any tile test.
				if (left < 0 || right > map.width) {
					actor.velX = 0;
					return;
				}

				// This hazard check reads actor.game.tileMap, not the map argument. Each hit
				// costs 20 health. Health at or below zero is clamped to 0 and sets the dead
				// phase. Otherwise the actor goes back to the level's start point.
				if (actor.game.tileMap.tiles[bottom / 16][left / 16] == 5) {// 伤害地块：扣血，未死亡则回到起点
					actor.health -= 20;
					if (actor.health <= 0) {
						actor.health = 0;
						actor.setAnimation(15);
						actor.setVelocity(0, 0);
						actor.game.holdCounter = 0;
						if (!actor.game.fadingOut) {
							actor.game.fadingOut = true;
						}

						GameCanvas game = actor.game;
						// The death path also picks the ending style before returning.
						game.endStyle = GameCanvas.endingSecond;
						return;
					}

					actor.x = actor.game.tileMap.startPoints[actor.game.level][0];
					actor.y = actor.game.tileMap.startPoints[actor.game.level][1];
					actor.setAnimation(0);
					actor.setVelocity(0, 0);
					return;
				}

				// Tile 4 under the bottom-left corner sets exitDirection to 1, and tile 3 under the
				// bottom-right corner sets it to 0. The fadingOut guard lets only the first
				// contact start the fade. Later contacts just zero velX.
				if (actor.game.levelActive && (map.tiles[bottom / 16][left / 16] == 4 || map.tiles[bottom / 16][right / 16] == 3)) {// 出口地块
					// A locked camera or animation 12 also blocks the trigger and falls through to
					// zeroing velX.
					if (!actor.game.fadingOut && !actor.game.cameraLocked && actor.animId != 12) {
						actor.game.fadingOut = true;
						if (map.tiles[bottom / 16][left / 16] == 4) {
							map.exitDirection = 1;
							return;
						}

						map.exitDirection = 0;
						return;
					}

					actor.velX = 0;
					return;
				}

				if (dy < 0) {
					// Moving up in animation 6 with tile 10 at the top row, in the actor's own x
					// column, switches to animation 10 and halts.
					if ((actor.animId == 6 || actor.animId == 6) && map.tiles[top / 16][actor.x / 16] == 10) {
						actor.setAnimation(10);
						actor.setVelocity(0, 0);
						return;
					}

					// Tile 1 at a top corner is a ceiling. If the actor's own column is clear,
					// only the horizontal motion is dropped. Otherwise the head hits: y still
					// moves by dy, then all motion stops.
					if (map.tiles[top / 16][left / 16] == 1 || map.tiles[top / 16][right / 16] == 1) {
						if (map.tiles[top / 16][actor.x / 16] != 1 && map.tiles[top / 16][actor.x / 16] != 1) {
							actor.setVelocity(0, dy);
						}
						else {
							if (actor.animId == 14) {
								GameCanvas.jumpSpeed = -1;
							}

							if (actor.animId == 6) {
								actor.animId = 8;
							} else if (actor.animId == 6) {
								actor.animId = 8;
							}

							actor.y += dy;
							actor.setVelocity(0, 0);
						}

						stopped = 1;
					}

					// Tile 1 at any corner of the box keeps only the vertical offset.
					if (map.tiles[bottom / 16][left / 16] == 1 || map.tiles[bottom / 16][right / 16] == 1 || map.tiles[top / 16][left / 16] == 1 || map.tiles[top / 16][right / 16] == 1) {// 上下移动碰到砖块
						actor.setVelocity(0, offsetY);
					}
				}
				else if (dy > 0) {
					// In animation 8, tile 10 snaps y two rows down onto the grid. For example, y
					// = 37 gives (2 + 2) * 16 = 64.
					if ((actor.animId == 8 || actor.animId == 8) && map.tiles[top / 16][actor.x / 16] == 10) {
						actor.setAnimation(10);
						actor.y = (actor.y / 16 + 2) * 16;
						actor.setVelocity(0, 0);
						return;
					}

					// Tile 99 (a slope in the file's own comments) under the bottom-right corner
					// or the centre goes to the right-slope landing in the outer else.
					if (map.tiles[bottom / 16][right / 16] != 99
							&& (map.tiles[bottom / 16][right / 16] != 1 || map.tiles[(bottom - 16) / 16][right / 16] != 99)
							&& map.tiles[bottom / 16][(actor.x + dx) / 16] != 99) {
						if (map.tiles[bottom / 16][left / 16] != 99
								&& (map.tiles[bottom / 16][left / 16] != 1 || map.tiles[(bottom - 16) / 16][left / 16] != 99)
								&& map.tiles[bottom / 16][(actor.x + dx) / 16] != 99) {
							// True when no solid footing is found under the left corner, the right
							// corner or the centre. A footing is tile 1, 99 or 2, with the tile
							// above it empty or one of the listed codes. When this is false, the
							// actor lands.
							if ((map.tiles[bottom / 16][left / 16] != 1 && map.tiles[bottom / 16][left / 16] != 99
									&& map.tiles[bottom / 16][left / 16] != 2 || map.tiles[(bottom - 16) / 16][left / 16] != 0
									&& map.tiles[(bottom - 16) / 16][left / 16] != 22
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 18
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 25
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 27)
									&& (map.tiles[bottom / 16][right / 16] != 1
									&& map.tiles[bottom / 16][right / 16] != 99 && map.tiles[bottom / 16][right / 16] != 2
									|| map.tiles[(bottom - 16) / 16][right / 16] != 0 && map.tiles[(bottom - 16) / 16][right / 16] != 22
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 18
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 25
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 27)
									&& (map.tiles[bottom / 16][(actor.x + dx) / 16] != 1 && map.tiles[bottom / 16][(actor.x + dx) / 16] != 99
									&& map.tiles[bottom / 16][(actor.x + dx) / 16] != 2 && map.tiles[bottom / 16][(actor.x + dx) / 16] != 99
									|| map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 0
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 22
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 18
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 25
									&& map.tiles[(bottom - 16) / 16][(actor.x + dx) / 16] != 27)) {
								if (map.tiles[bottom / 16][left / 16] == 1 || map.tiles[bottom / 16][right / 16] == 1
										|| map.tiles[bottom / 16][(actor.x + dx) / 16] == 1 || map.tiles[bottom / 16][left / 16] == 99
										|| map.tiles[bottom / 16][right / 16] == 99 || map.tiles[bottom / 16][(actor.x + dx) / 16] == 99
										|| map.tiles[bottom / 16][left / 16] == 99 || map.tiles[bottom / 16][right / 16] == 99
										|| map.tiles[bottom / 16][(actor.x + dx) / 16] == 99 || map.tiles[top / 16][left / 16] == 1
										|| map.tiles[top / 16][right / 16] == 1) {
									actor.setVelocity(0, offsetY);
								}
							}
							else {
								// 落地
								if (actor.animId == 14) {
									actor.setAnimation(15);
								}
								else {
									actor.setAnimation(9);
								}

								// Places y one pixel above the row the bottom edge reached. For
								// example, bottom = 70 gives 64 - 1 = 63.
								actor.y = bottom / 16 * 16 - 1;
								actor.setVelocity(0, 0);
								stopped = 1;
							}
						}
						else {
							// 左下角落在斜坡上
							if (actor.animId == 14) {
								actor.setAnimation(15);
							}
							else {
								actor.setAnimation(9);
							}

							actor.setVelocity(0, 0);
							if (map.tiles[bottom / 16][left / 16] == 99) {
								// Moves x by dx and sets the height from the left corner's place
								// inside its tile. For example, left = 37 and bottom = 70 give y =
								// 63 + 5 = 68.
								actor.x += left - actor.attackBox[0];
								actor.y = bottom / 16 * 16 - 1 + (left - left / 16 * 16);
							}
							else if (map.tiles[bottom / 16][(actor.x + dx) / 16] == 99) {
								actor.y = bottom / 16 * 16 - 1;
								actor.setVelocity(0, 0);
							}
							else {
								// Moves x so the box's left edge sits at the start of the next
								// column. For example, left = 37 aligns it to 48.
								actor.x += left / 16 * 16 + 16 - actor.attackBox[0];
								actor.y = bottom / 16 * 16 - 1;
							}

							stopped = 1;
						}
					}
					else {
						// 右下角落在斜坡上
						if (actor.animId == 14) {
							actor.setAnimation(15);
						}
						else {
							actor.setAnimation(9);
						}

						actor.setVelocity(0, 0);
						if (map.tiles[bottom / 16][right / 16] == 99) {
							actor.x += right - actor.attackBox[2];
							// Height falls as the right corner goes further into the tile. For
							// example, right = 37 and bottom = 70 give y = 79 - 5 = 74.
							actor.y = (bottom / 16 + 1) * 16 - 1 - (right - right / 16 * 16);
						}
						else if (map.tiles[bottom / 16][(actor.x + dx) / 16] == 99) {
							actor.y = bottom / 16 * 16 - 1;
							actor.setVelocity(0, 0);
						}
						else {
							// Moves x so the box's right edge sits at its column's start. For
							// example, right = 37 aligns it to 32.
							actor.x += right / 16 * 16 - actor.attackBox[2];
							actor.y = bottom / 16 * 16 - 1;
						}

						stopped = 1;
					}
				}
				else if (dx < 0) {
					// While in animation 10, horizontal input only checks the tile one row above
					// the top edge at the destination column. If that tile is 0, the actor
					// switches to animation 8 and stops. Either way the move ends here.
					if (actor.animId == 10) {
						if (map.tiles[top / 16 - 1][(actor.x + dx) / 16] == 0) {
							actor.setAnimation(8);
							actor.setVelocity(0, 0);
						}
						return;
					}

					if (map.tiles[(bottom - dx) / 16][right / 16] != 99 && map.tiles[(bottom - dy) / 16][(right - dx) / 16] != 99) {
						if (map.tiles[bottom / 16][left / 16] != 99 && map.tiles[(bottom - dy) / 16][(left - dx) / 16] != 99) {
							if (map.tiles[top / 16][left / 16] != 1 && map.tiles[bottom / 16][left / 16] != 1) {
								// Empty tiles one pixel below the left corner, the centre and the
								// right corner mean there is no ground. Animations 12, 16, 2 and 3
								// just stop, and the others switch to 8.
								if (map.tiles[(bottom + 1) / 16][left / 16] == 0 && map.tiles[(bottom + 1) / 16][(actor.x + actor.velX) / 16] == 0
										&& map.tiles[(bottom + 1) / 16][right / 16] == 0) {
									if (actor.animId != 12 && actor.animId != 16 && actor.animId != 2 && actor.animId != 3) {
										actor.setAnimation(8);
									}
									else {
										actor.setVelocity(0, 0);
									}
									stopped = 1;
								}
							}
							else {
								// 左右移动碰到砖块
								actor.setVelocity(0, actor.velY);
								stopped = 1;
							}
						}
						else if (map.tiles[(bottom - dy) / 16][(left - dx) / 16] == 0 && map.tiles[(bottom + dx) / 16][left / 16] == 99) {
							// On a slope, velY is set to follow it instead of stopping. For
							// example, left = 30 and dx = -4 give -(32 - 30) = -2. These slope
							// branches leave stopped at 0, so stepping goes on.
							actor.setVelocity(offsetX, -((left - dx) / 16 * 16 - left));
						}
						else if (map.tiles[(bottom - dy) / 16][(left - dx) / 16] == 99 && map.tiles[(bottom + dx) / 16][left / 16] == 0) {
							actor.setVelocity(offsetX, -(left - dx - (left - dx) / 16 * 16));
						}
						else {
							// Making the vertical speed equal to the horizontal one gives a
							// 45-degree path. With dx negative, this moves up and left.
							actor.setVelocity(offsetX, offsetX);
						}
					}
					else if (map.tiles[(bottom - dy) / 16][(right - dx) / 16] == 0 && map.tiles[(bottom - dx) / 16][right / 16] == 99) {
						actor.setVelocity(offsetX, (right - dx) / 16 * 16 - right);
					}
					else if (map.tiles[(bottom - dy) / 16][(right - dx) / 16] == 99 && map.tiles[(bottom - dx) / 16][right / 16] == 1) {
						actor.setVelocity(offsetX, right - dx - (right - dx) / 16 * 16);
					}
					else {
						// Negating offsetX makes the left move go down the slope.
						actor.setVelocity(offsetX, -offsetX);
					}
				}
				else if (dx > 0) {
					if (actor.animId == 10) {
						if (map.tiles[top / 16 - 1][(actor.x + dx) / 16] == 0) {
							actor.setAnimation(8);
							actor.setVelocity(0, 0);
						}
						return;
					}

					if (map.tiles[bottom / 16][right / 16] != 99 && map.tiles[(bottom - dy) / 16][(right - dx) / 16] != 99) {
						if (map.tiles[(bottom + dx) / 16][left / 16] != 99 && map.tiles[(bottom - dy) / 16][(left - dx) / 16] != 99) {
							if (map.tiles[top / 16][right / 16] != 1 && map.tiles[bottom / 16][right / 16] != 1) {
								if (map.tiles[(bottom + 1) / 16][left / 16] == 0 && map.tiles[(bottom + 1) / 16][(actor.x + actor.velX) / 16] == 0
										&& map.tiles[(bottom + 1) / 16][right / 16] == 0) {
									if (actor.animId != 12 && actor.animId != 16 && actor.animId != 2 && actor.animId != 3) {
										actor.setAnimation(8);
									}
									else {
										actor.setVelocity(0, 0);
									}
									stopped = 1;
								}
							}
							else {
								// 左右移动碰到砖块
								actor.setVelocity(0, offsetY);
								stopped = 1;
							}
						}
						else if (map.tiles[(bottom - dy) / 16][(left - dx) / 16] == 0 && map.tiles[(bottom + dx) / 16][left / 16] == 99) {
							actor.setVelocity(offsetX, left - left / 16 * 16);
						}
						else if (map.tiles[(bottom - dy) / 16][(left - dx) / 16] == 99 && map.tiles[(bottom + dx) / 16][left / 16] == 1) {
							actor.setVelocity(offsetX, left / 16 * 16 - (left - dx));
						}
						else {
							// With dx positive, equal speeds make the right move go down the
							// slope.
							actor.setVelocity(offsetX, offsetX);
						}
					}
					else if (map.tiles[(bottom - dy) / 16][(right - dx) / 16] == 0 && map.tiles[(bottom - dx) / 16][right / 16] == 99) {
						actor.setVelocity(offsetX, -(right - right / 16 * 16));
					}
					else if (map.tiles[(bottom - dy) / 16][(right - dx) / 16] == 99 && map.tiles[(bottom - dx) / 16][right / 16] == 0) {
						actor.setVelocity(offsetX, -(right / 16 * 16 - (right - dx)));
					}
					else {
						// Negating offsetX makes the right move go up the slope.
						actor.setVelocity(offsetX, -offsetX);
					}
				}
			}

			if (stopped != 0) {
				return;
			}
		}
	}

	/**
	 * Returns null when the image fails to load with an IOException, after printing the path.
	 * Callers must handle a null image.
	 */
	public static Image loadImage(String path) {
		Image image = null;

		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			System.out.println("初始化图片<" + path + ">失败");
		}

		return image;
	}

	/**
	 * Draws the text in white, offset by one pixel right, up, left and down, then draws it in
	 * color on top. The colored pass has to come last to stay visible over the white outline.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(16777215);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static int nextRandomInt(int bound) {// 随机数
		// The unsigned shift clears the sign bit, so the result lies in [0, bound) for positive
		// bound. For example, nextInt() = -1 becomes 2147483647, and % 10 gives 7. A bound of zero
		// throws ArithmeticException.
		return (random.nextInt() >>> 1) % bound;
	}
}
