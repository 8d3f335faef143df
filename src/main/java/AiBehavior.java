/**
 * Runs one Enemy's behaviour as a state machine that updateAi advances once per call against a
 * single target Actor. Each call first rebuilds two boxes from the owner's attackBox: attackZone,
 * widened on both sides to detect the target, and approachZone, which runs from the owner's x to
 * just past the attack box on the facing side. Sprite ids 5 and 6 idle in state 0 until the target
 * is detected, then cycle through choosing (1), walking at speed 10 (2), attacking (3) and waiting
 * (7). Sprite id 19 leaves state 0 at once and adds a dash state 8 at speed 20 that ends at a
 * screen edge. The state and the wait counter persist between calls, so each instance serves one
 * owner, and other sprite ids do nothing.
 */
public final class AiBehavior
{
	public byte state;
	public Enemy owner;
	/**
	 * Indices 0 and 2 hold the horizontal edges and 1 and 3 the vertical ones, copied from
	 * owner.attackBox on every call.
	 */
	public int attackZone[] = new int[4];
	public int approachZone[] = new int[4];
	/**
	 * waitCounter is pre-incremented and compared with <, so with waitLimit 3 the state-7 wait
	 * ends on the fourth call.
	 */
	public int waitLimit = 0;
	public int waitCounter = 0;
	
	public AiBehavior(byte mode,Enemy enemy,int limit)
	{
		this.state = mode;
		this.owner = enemy;
		this.waitLimit=limit;
	}
	
	public final void updateAi(Actor entity)
	{
		if(owner.spriteId==5 ||
		   owner.spriteId==6)
		{
			// width/10 is -10 when facing 0 and +10 when facing 1, so approachZone reaches 10 past
			// the attack box on the facing side; e.g. facing 1 with attackBox[2] 300 gives a right
			// edge of 310.
			int width=(owner.facing==0)?(-100):100;
			attackZone[0]=owner.attackBox[0]-100;
			attackZone[2]=owner.attackBox[2]+100;
			attackZone[1]=owner.attackBox[1];
			attackZone[3]=owner.attackBox[3];
			if(owner.facing==1)
			{
				approachZone[0]=owner.x;
				approachZone[2]=owner.attackBox[2]+width/10;
			}
			else
			{
				approachZone[0]=owner.attackBox[0]+width/10;
				approachZone[2]=owner.x;
			}
			approachZone[1]=owner.attackBox[1];
			approachZone[3]=owner.attackBox[3];
			if(state==0)
			{
				// idle until the target enters the detection zone
				if(owner.attackHitsBox(attackZone,entity))
				{
					state=1;
					if(owner.spriteId==5||
					   owner.spriteId==6)
					{
						if(owner.x<entity.x)
							owner.setFacing(1);
						else
							owner.setFacing(0);
						owner.setAnimation(0);
					}
				}
			}
			else if(state==1)
			{
				if(owner.spriteId==5||
				   owner.spriteId==6)
				{
					// Other animations are left to finish, and only a finished animation 1 hands
					// over to 2, so the decisions below run only while animation 0 or 2 plays.
					if(owner.animId!=2&&owner.animId!=0)
					{
						if(owner.animId==1&&owner.animDone)
							owner.setAnimation(2);
					}
					else
					{
						if(owner.x<entity.x)
							owner.setFacing(1);
						else owner.setFacing(0);
						if(this.owner.collidesWithBox(approachZone,entity))
						{
							state=3;
							owner.setAnimation(1);
						}
						else if((((owner.x>entity.x)?(owner.x-entity.x):(entity.x-owner.x))<200))
						{
							owner.setAnimation(0);
							if(owner.facing==0)
								owner.velX=-10;
							else if(owner.facing==1)
								owner.velX=10;
							state=2;
						}
						else if(owner.animId!=2&&owner.animDone)
						{
							owner.setAnimation(0);
						}
					}
				}
			}
			else if(state==2)
			{
				// Chasing runs only while animation 0 plays; velX is set on every call, so the
				// direction follows the target when it crosses over.
				if((owner.spriteId==5||
				    owner.spriteId==6)&&owner.animId==0)
				{
					if(owner.x<entity.x)
					{
						owner.setFacing(1);
						owner.velX=10;
					}
					else
					{
						owner.setFacing(0);
						owner.velX=-10;
					}
					if(this.owner.collidesWithBox(approachZone,entity))
					{
						state=3;
						owner.setAnimation(1);
						owner.velX=0;
					}
					else if((((owner.x>entity.x)?(owner.x-entity.x):(entity.x-owner.x))>=200))
					{
						state=1;
						owner.setAnimation(0);
						owner.velX=0;
					}
					else if(owner.animId!=0&&owner.animDone)
					{
						owner.setAnimation(0);
					}
				}
			}
			else if(state==3)
			{
				// Animation 1 leads into animation 3; when any other animation ends, the owner
				// plays animation 2 and waits in state 7.
				if(owner.animDone)
				{
					if(owner.animId==1)
					{
						owner.setAnimation(3);
					}
					else
					{
						state=7;
						owner.setAnimation(2);
					}
				}
			}
			else if(state==7)
			{
				// wait before the next attack
				if(waitLimit<(++waitCounter)&&(owner.spriteId==5||owner.spriteId==6))
				{
					if(this.owner.collidesWithBox(approachZone,entity))
					{
						if(owner.x<entity.x)
							owner.setFacing(1);
						else owner.setFacing(0);
						state=3;
						owner.setAnimation(3);
					}
					else
					{
						// If the target left reach during the wait, the owner goes back to idle
						// and must detect it through attackZone again.
						state=0;
						owner.setAnimation(0);
					}
					waitCounter=0;
				}
			}
		}
		else if(owner.spriteId==19)
		{
			// Sprite 19 detects up to 1000 past each side, and its approach box reaches 30
			// (300/10) past the attack box.
			int width=(owner.facing==0)?(-300):300;
			attackZone[0]=owner.attackBox[0]-1000;
			attackZone[2]=owner.attackBox[2]+1000;
			attackZone[1]=owner.attackBox[1];
			attackZone[3]=owner.attackBox[3];
			if(owner.facing==1)
			{
				approachZone[0]=owner.x;
				approachZone[2]=owner.attackBox[2]+width/10;
			}
			else
			{
				approachZone[0]=owner.attackBox[0]+width/10;
				approachZone[2]=owner.x;
			}
			approachZone[1]=owner.attackBox[1];
			approachZone[3]=owner.attackBox[3];
				// No detection test is made here, so sprite 19 engages from any distance.
				if(state==0)
				{
					state=1;
					return;
				}
				else if(state==1)
				{
					if(owner.animId==0||
					   owner.animId==1)
					{
						if(owner.x<entity.x)
							owner.setFacing(1);
						else owner.setFacing(0);
						if(this.owner.collidesWithBox(approachZone,entity))
						{
							state=3;
							// When GameUtils.nextRandomInt(3) returns 0, the owner dashes (state
							// 8, animation 3, velX ±20) instead of attacking with animation 2;
							// states 2, 3 and 7 make the same choice.
							if(GameUtils.nextRandomInt(3)==0)
							{
								state=8;
								owner.setAnimation(3);
								if(owner.facing==1)
									owner.velX=20;
								else owner.velX=-20;
							}
							else
								owner.setAnimation(2);
							return;
						}
						else if((((owner.x>entity.x)?(owner.x-entity.x):(entity.x-owner.x))<2000))
						{
							owner.setAnimation(1);
							if(owner.facing==0)
								owner.velX=-10;
							else if(owner.facing==1)
								owner.velX=10;
							state=2;
							return;
						}
						else if(owner.animId!=0&&owner.animDone)
						{
							owner.setAnimation(0);
							return;
						}
					}
				}
				else if(state==2)
				{
					if(owner.animId==0||
					   owner.animId==1)
					{
						if(owner.animId!=1)
							owner.setAnimation(1);
						if(owner.x<entity.x)
						{
							owner.setFacing(1);
							owner.velX=10;
						}
						else
						{
							owner.setFacing(0);
							owner.velX=-10;
						}
						if(this.owner.collidesWithBox(approachZone,entity))
						{
							state=3;
							if(GameUtils.nextRandomInt(3)==0)
							{
								state=8;
								owner.setAnimation(3);
								if(owner.facing==1)
									owner.velX=20;
								else owner.velX=-20;
							}
							else
								owner.setAnimation(2);
							// velX is zeroed even when a dash was chosen; state 8 sets it back to
							// ±20 on its next call.
							owner.velX=0;
							return;
						}
						else if((((owner.x>entity.x)?(owner.x-entity.x):(entity.x-owner.x))>=2000))
						{
							state=8;
							owner.setAnimation(3);
							if(owner.facing==1)
								owner.velX=20;
							else owner.velX=-20;
							return;
						}
						else if(owner.animId!=1&&owner.animDone)
						{
							owner.setAnimation(1);
							return;
						}
					}
				}
				else if(state==3)
				{
					if(owner.animDone)
					{
						// A finished animation 0 leads to another attack or dash; any other
						// finished animation starts the state-7 wait with animation 0.
						if(owner.animId==0)
						{
							if(GameUtils.nextRandomInt(3)==0)
							{
								state=8;
								owner.setAnimation(3);
								if(owner.facing==1)
									owner.velX=20;
								else owner.velX=-20;
								return;
							}
							else
								owner.setAnimation(2);
						}
						else
						{
							state=7;
							owner.setAnimation(0);
						}
					}
				}
				else if(state==7)
				{
					// wait before the next attack
					if(waitLimit<(++waitCounter))
					{
						if(this.owner.collidesWithBox(approachZone,entity))
						{
							if(owner.x<entity.x)
								owner.setFacing(1);
							else owner.setFacing(0);
							state=3;
							if(GameUtils.nextRandomInt(3)==0)
							{
								state=8;
								owner.setAnimation(3);
								if(owner.facing==1)
									owner.velX=20;
								else owner.velX=-20;
							}
							else
								owner.setAnimation(2);
						}
						else
						{
							// Out of reach, it walks toward the target again.
							state=2;
							owner.setAnimation(1);
						}
						waitCounter=0;
					}
				}
				else if(state==8)
				{
					// dash until the screen edge, then turn around
					if(owner.facing==1)
					{
						owner.velX=20;
						// The test uses the position after this call's move, relative to cameraX;
						// e.g. cameraX 500, screenWidth 240, x 735 and velX 20 give 255 > 240, so
						// x is clamped to 740 and the owner stops, turns and waits.
						if(owner.x+owner.velX-GameCanvas.cameraX>GameCanvas.screenWidth)
						{
							owner.x=GameCanvas.cameraX+GameCanvas.screenWidth;
							owner.velX=0;
							owner.setFacing(0);
							state=7;
							owner.setAnimation(0);
							return;
						}
					}
					else
					{
						owner.velX=-20;
						if(owner.x+owner.velX-GameCanvas.cameraX<0)
						{
							owner.x=GameCanvas.cameraX;
							owner.velX=0;
							owner.setFacing(1);
							state=7;
							owner.setAnimation(0);
						}
					}
				}
		}
	}
}
