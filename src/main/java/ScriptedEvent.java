/*
 * Runs the game's scripted scenes. trigger turns a scene id into an event index, skips scenes
 * already played and marks the event running; update is then called repeatedly to move the chosen
 * event forward. Each event is a small state machine keyed by stage and tick: tick counts update
 * calls and gates timed steps, while dialogue steps wait for world.lastKey to equal '5' and then
 * clear it, so one key press moves exactly one step. Events act on the shared GameCanvas directly,
 * moving the player and actors, showing messages, toggling HUD and letterbox flags, and sometimes
 * switching the canvas state. Each finishing branch clears running, marks its flag and puts stage
 * and tick back to 0, and trigger relies on that because it resets neither.
 */
import javax.microedition.lcdui.game.Sprite;

/**
 * 剧情事件
 */
public final class ScriptedEvent {
	/**
	 * Counts update calls within the current event or stage. update adds one at its end unless a
	 * branch returns first, and branches set it back to 0 when a new timed wait begins.
	 */
	public int tick = 0;// 时长
	/**
	 * Set by trigger for every event except 16, 24 and 27, and cleared by each event's finishing
	 * branch in update.
	 */
	public boolean running = false;// 事件进行中
	/**
	 * Index into triggered for the current event, computed in trigger as scene id minus
	 * world.initialSceneId; update picks its branch by this value.
	 */
	public int eventIndex;// 执行事件
	/**
	 * Step within the current event. Dialogue steps raise it by one per accepted key, and each
	 * event's final branch sets it back to 0 so the next event starts at its first step.
	 */
	public int stage = 0;// 阶段
	/**
	 * Shared canvas that every event reads and writes: the player, the actors list, the message
	 * box and the HUD flags are all reached through it.
	 */
	public GameCanvas world;// 世界
	/**
	 * One flag per event index. A set flag makes trigger ignore that scene id, and only event 9
	 * clears flags again.
	 */
	public boolean[] triggered;// 触发事件

	/**
	 * numLevels fixes the length of triggered, so every scene id later passed to trigger must
	 * satisfy 0 <= id - world.initialSceneId < numLevels.
	 */
	public ScriptedEvent(GameCanvas world, int numLevels) {
		triggered = new boolean[numLevels];
		this.world = world;
	}

	/** 触发事件 */
	public final void trigger(int triggerIndex) {
		// An index outside 0..numLevels-1 throws ArrayIndexOutOfBoundsException here. trigger
		// resets neither tick nor stage, so it relies on the previous event's finishing branch
		// having left both at 0.
		if (triggered[triggerIndex - world.initialSceneId])
			return; // 事件已触发
		// The letterbox is requested before the event checks below, so events 16, 24 and 27, which
		// return early, also set it.
		world.showLetterbox = true;
	
		// For example, with initialSceneId 11, triggerIndex 13 selects event 2.
		eventIndex = triggerIndex - world.initialSceneId;
		// Event 16 is only marked as triggered here; running is left as it was.
		if (eventIndex == 16) {
			triggered[eventIndex] = true;
			return;
		}
		// Locks the camera to a window 300 wide centred on the player, with vertical limits
		// 0..600. For example, player.x 400 gives scroll limits 250..550. The event only marks
		// itself triggered and leaves running unchanged.
		if (eventIndex == 24) {// 锁定镜头
			world.cameraLocked = true;
			world.cameraMinX = world.player.x - 150;
			world.cameraMaxX = world.player.x + 150;
			world.cameraMinY = 0;
			world.cameraMaxY = 600;
			triggered[eventIndex] = true;
			return;
		}
		// Event 27 applies the same camera window as event 24 and likewise only marks itself
		// triggered.
		if (eventIndex == 27) {
			world.cameraLocked = true;
			world.cameraMinX = world.player.x - 150;
			world.cameraMaxX = world.player.x + 150;
			world.cameraMinY = 0;
			world.cameraMaxY = 600;
			triggered[eventIndex] = true;
			return;
		}
		
		// Clears the spin, camera lock, input lock and lock counter left over from combat, so the
		// scripted event starts with the player free and the camera unbounded.
		if (world.inputLocked) { // 战斗事件后清除情况
			world.player.spinning = false;
			world.cameraLocked = false;
			world.inputLocked = false;
			world.lockTicks = 0;
		}
		// 其他事件
		running = true;
	}

	/**
	 * Advances the current event by one step. It does not check running itself; whichever branch
	 * matches eventIndex, stage and tick runs once per call. Branches that finish an event or
	 * start a fresh timed wait often return early so the final tick++ is skipped and tick stays at
	 * exactly 0 for the next call.
	 */
	public final void update() {
		// Folding this key code into '5' lets the dialogue steps below test only for '5'.
		if (world.lastKey == 0xFFFFFFFB) // 影响对话继续
			world.lastKey = '5';

		// 事件逻辑
		if (eventIndex == 0) { // 提示跳跃1
			// At tick 0 the player is placed at y 50 and the HUD hidden; nothing else happens
			// until tick reaches 30.
			if (stage == 0 && tick == 0) { // 开场
				world.player.y = 50;
				world.hudShown = false;
			} else if (stage == 0 && tick == 30) { // 执行对话1
				// The return skips the tick++ at the end, so the next call sees stage 1 with tick
				// 0 and the jump's first frame runs. Without it tick would be 1 and that frame
				// would be missed.
				stage++;
				world.lastKey = 0;
				tick = 0;
				return;
			} else if (stage == 1) { // 跳跃
				// Jump timeline: tick 0 starts animation 8, ticks 1-4 keep vertical velocity 30,
				// tick 5 snaps the player to the ground line y 239 with animation 17, ticks 6-7 do
				// nothing, and tick 8 returns to animation 0 and opens the dialogue.
				if (tick == 0) {
					world.player.setAnimation(8);
					world.player.setVelocity(0, 15);
					world.holdCounter = 0;
				} else if (tick < 5) {
					world.player.setVelocity(0, 30);
				} else if (tick == 5) {
					world.player.setAnimation(17); // 落地
					world.player.setVelocity(0, 0);
					world.player.y = 239;
				} else if (tick == 8) {
					world.player.setAnimation(0);
					world.player.setVelocity(0, 0);
					world.player.y = 239;
					// Entering stage 2 with talking set and animRow 4 animating; the first text
					// line appears only after the next '5'.
					stage++;
					world.lastKey = 0;
					world.talking = true;
					world.animating = true;
					world.animRow = 4;
				}

			} else if (stage == 2 && world.lastKey == '5') { // 入口
				world.animating = false;
				world.showMessage("这里和羊皮古卷上说的一样。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') { // 目的
				world.showMessage("寒冰石窟，帝王菇，没错就是这里。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.showMessage("格尔娜女王的埋深之地#冰魄水晶宫#。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') { // 血瓶
				world.showMessage("嘿嘿，身上还剩下几袋#糯米#~。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') { // 血瓶2
				world.showMessage("*键使用#糯米#，可有效治疗。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && world.lastKey == '5') {
				world.animating = true;
				world.animRow = 1;
				stage++;
				world.lastKey = 0;
			} else if (stage == 8 && world.lastKey == '5') { // 退场
				world.animating = false;
				world.talking = false;
				// Dropping messageBox takes the last line off screen; the event then waits in
				// stage 9 before finishing.
				world.messageBox = null;
				world.hudShown = true;
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 9 && tick == 30) { // 结束
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;
				// running is cleared and stage reset before this call, because trigger sets it true
				// again for the follow-up event and that event must start at stage 0. The 12 is a
				// scene id: trigger subtracts world.initialSceneId from it.
				trigger(12);
				return;
			}
		} else if (eventIndex == 1) { // 提示移动2
			// While the prompt waits, the hint bubble runs with bubbleTimer -1; the finishing
			// branch puts it back to 0 and bubbleAnim to -1.
			if (stage == 0 && tick == 0) {
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;
				world.bubbleAnim = 6;
				world.bubbleTimer = -1;
				world.showMessage("按6、右键右跑，4、左键左跑。", 120, 0);
				world.talking = true;
				stage++;
			} else if (world.lastKey == 0x36 || world.lastKey == 0xfffffffc) {
				// 0x36 is the character code of '6'. Either accepted key is forwarded to the
				// player as 0xFFFFFFFC, so both start the same player action.
				world.player.onKeyPressed(0xFFFFFFFC);
				// 结束
				world.bubbleAnim = -1;
				world.bubbleTimer = 0;
				world.talking = false;
				world.messageBox = null;

				// letterboxHeight is zeroed along with showLetterbox, so the follow-up event
				// triggered below starts with no bar height.
				world.letterboxHeight = 0;
				world.showLetterbox = false;

				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				tick = 0;
				// Same order as event 0: running, stage and tick are reset before trigger starts the
				// follow-up event.
				trigger(13); // 触发
				return;
			}
		} else if (eventIndex == 2) { // 战斗事件
			// For the first five calls (tick 0-4) the player moves right at velocity 10; tick 5
			// stops the player and spawns the enemy.
			if (stage == 0 && tick < 5) {// 出现怪物
				world.player.setVelocity(10, 0);// 人物向右走
			} else if (stage == 0 && tick == 5) {
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				// 出现一个敌人
				Enemy enemy = new Enemy(world);
				// The enemy is appended to world.actors, and stage 1 finds it again as the last
				// element, which holds only while nothing else is appended before stage 2.
				enemy.reset(5, 20);
				enemy.x = 300;
				enemy.y = 239;
				enemy.setFacing(Sprite.TRANS_NONE);
				enemy.maxHealth = 150;
				enemy.health = 150;
				enemy.startHealth = 0;
				enemy.attackPower = 10;
				enemy.setAnimation(0);
				enemy.setVelocity(-10, 0);
				world.actors.addElement(enemy);// 怪出现
				// tick is reset so stage 1 counts from 0: ticks 0-9 move the enemy at -15, tick 10
				// starts animation 1, and tick 15 switches to animation 2 and sets its ai state to
				// 7.
				tick = 0;
				stage++;
			} else if (stage == 1) { // 怪物来到人物前
				if (tick < 10) {
					Enemy unit = (Enemy) world.actors.elementAt((world.actors
							.size() - 1));// 取得最后一个元素
					unit.setVelocity(-15, 0);
				} else if (tick == 10) {// 攻击
					Enemy unit = (Enemy) world.actors.elementAt((world.actors
							.size() - 1));// 取得最后一个元素
					unit.setAnimation(1);
				} else if (tick == 15) {
					Enemy unit = (Enemy) world.actors.elementAt((world.actors
							.size() - 1));// 取得最后一个元素
					unit.setAnimation(2);
					unit.ai.state = 7;// 吐水
					// stage advances without resetting tick; stage 2 has no timing and runs on the
					// very next call.
					stage++;
				}
			} else if (stage == 2) { // 把怪赶走
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;

				// 激活提示: 攻击
				world.bubbleAnim = 5; // 确定键
				world.bubbleTimer = -1;
				world.showMessage("按5、确定键攻击。", 120, 0);
				world.talking = true;
				stage++;
			} else if (stage == 3
					&& (world.lastKey == '5' || world.lastKey == 0xFFFFFFFB)) {
				// The '5' press has already arrived here, so the player swings with animation 2
				// and the event ends in the same call.
				world.player.setAnimation(2);
				// 结束
				world.bubbleAnim = -1;
				world.bubbleTimer = 0;
				world.talking = false;
				world.messageBox = null;
				world.letterboxHeight = 0;
				world.showLetterbox = false;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				// The action events are turned back on here; events 6 and 9 turn them off.
				world.player.actionEventsEnabled = true;
				world.lastKey = 0;
				return;
			}
		} else if (eventIndex == 3) { // 连续攻击
			// Event 3 shows its prompt once in stage 0; after that any '5' ends it whatever the
			// stage value is.
			if (stage == 0) {
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.player.setFacing(1);
				world.holdCounter = 0;

				// 激活提示: 连续攻击
				world.bubbleAnim = 5; // 确定键
				world.bubbleTimer = -1;
				world.showMessage("再按5、确定键连续攻击。", 120, 0);
				world.talking = true;
				stage++;
			} else if (world.lastKey == '5' || world.lastKey == 0xFFFFFFFB) {
				world.player.setAnimation(3);
				// 结束
				world.bubbleAnim = -1;
				world.bubbleTimer = 0;
				world.talking = false;
				world.messageBox = null;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.lastKey = 0;
				stage = 0;
				return;
			}
		} else if (eventIndex == 4) { // 飞踢
			if (stage == 0) {
				world.player.setFacing(1);
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;
				// 激活提示: 飞踢
				world.bubbleAnim = 7;
				world.bubbleTimer = -1;
				world.showMessage("按7键飞踢。", 120, 0);
				world.talking = true;
				stage++;
			} else if (world.lastKey == '7') {
				// The '7' press is passed on to the player, so its action starts in the same call
				// that closes the prompt.
				world.player.onKeyPressed('7');
				// 结束
				world.bubbleAnim = -1;
				world.bubbleTimer = 0;
				world.talking = false;
				world.messageBox = null;

				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.lastKey = 0;
				stage = 0;
				return;
			}
		} else if (eventIndex == 5) { // 暴击
			if (stage == 0) {
				world.player.setFacing(1);
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;

				// 激活提示: 暴击
				world.bubbleAnim = 9;
				world.bubbleTimer = -1;
				world.showMessage("按9键暴击。", 120, 0);
				world.talking = true;
				stage++;
			} else if (world.lastKey == 0x39) {
				// 0x39 is the character code of '9', the same key forwarded to the player here.
				world.player.onKeyPressed('9');
				// 结束
				world.bubbleAnim = -1;
				world.bubbleTimer = 0;
				world.talking = false;
				world.messageBox = null;
				// Event 5 also takes down the letterbox; events 3, 4 and 6 leave it as it is when
				// they end.
				world.letterboxHeight = 0;
				world.showLetterbox = false;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.lastKey = 0;
				stage = 0;
				return;
			}
		} else if (eventIndex == 6) { // 安放雷管
			if (stage == 0) {
				world.player.setFacing(1);
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;

				// 激活提示: 使用武器
				world.bubbleAnim = 0;
				world.bubbleTimer = -1;
				world.showMessage("按0键安放雷管。", 120, 0);
				world.talking = true;
				stage++;
			} else if (world.lastKey == 0x30) {
				// 0x30 is the character code of '0'.
				world.player.onKeyPressed('0');
				// 结束
				world.bubbleAnim = -1;
				world.bubbleTimer = 0;
				world.talking = false;
				world.messageBox = null;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.player.actionEventsEnabled = false;
				world.lastKey = 0;
				stage = 0;
				return;
			}
		} else if (eventIndex == 7) { // 箱子
			// While the player is airborne (animId neither 0 nor 1) and above y 239, the fall
			// animation and velocity are applied again each call for up to five calls; otherwise
			// tick jumps straight to 5.
			if (stage == 0 && tick < 5) {// 跳到地面
				if ((world.player.animId != 1 && world.player.animId != 0)) {
					if (world.player.y < 239) {
						world.player.setAnimation(8);
						world.player.setVelocity(0, 15);
						world.holdCounter = 0;
					} else {
						tick = 5;
					}
				} else {
					tick = 5;
				}
			}
			// A separate if rather than an else-if, so when tick was forced to 5 above, the
			// landing runs in the same call.
			if (stage == 0 && tick == 5) { // 落地
				world.player.y = 239;
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;
				world.hudShown = false;
				stage++;
				tick = 0;
			} else if (stage == 1 && tick == 30) {
				// 说话
				world.talking = true;
				// Reached 30 calls after the landing set tick back to 0.
				world.animating = true;
				world.animRow = 2;
				stage++;
				world.lastKey = 0;
			} else if (stage == 2 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("好险！幸亏练过。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') {
				// 说话
				world.talking = true;
				world.animating = true;
				world.animRow = 5;
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("好奇怪的箱子，里面会是什么呢。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.showMessage("看来要用祖传的方法试一试。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.showMessage("看看打开箱子是否有危险。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && world.lastKey == '5') {
				// tick is reset so stage 8 can wait 20 calls while the badges show.
				tick = 0;
				stage++;
				world.lastKey = 0;
				world.showBadges = true;
				world.badgeState = 1;
				world.talking = false;
				world.messageBox = null;
			} else if (stage == 8 && tick == 20) { // 结束
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.lastKey = 0;
				stage = 0;
				// The loader is opened on the mini-game resource, read into miniGameAnim and
				// closed again within this call.
				ResourceLoader loader = new ResourceLoader(); // 资源
				loader.open("/mingame1");
				world.miniGameAnim = new Animation(loader, 0);
				loader.close();
				world.showBadges = false;
				// The canvas moves to state 14 with timer 40; event 9 finishes with the same two
				// assignments.
				world.setState((byte) 14);
				world.timer = 40;
			}
		} else if (eventIndex == 8) { // 点燃蜡烛
			// The first line waits until tick reaches 20, counted from the 0 that the previous
			// event left behind.
			if (stage == 0 && tick == 20) {
				world.player.setAnimation(0);
				// 说话
				world.talking = true;
				world.showMessage("在火折子燃烧寿命内，", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 1 && world.lastKey == '5') {
				world.showMessage("按5键或确定键点燃蜡烛。", 120, 0);
				stage++;
				world.lastKey = 0;
			}else if (stage == 2 && world.lastKey == '5') { // 结束
				world.talking = false;
				world.messageBox = null;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.lastKey = 0;
				stage = 0;
				// Setting miniGamePhase to 1 as the prompt closes hands control back to the
				// mini-game.
				world.miniGamePhase = 1;
			}
		} else if (eventIndex == 9) { // 蜡烛点不着
			if (stage == 0 && tick == 20) {
				world.player.setAnimation(0);
				// 说话
				world.talking = true;
				world.showMessage("连蜡烛都点不着!!!", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 1 && world.lastKey == '5') {
				world.talking = true;
				// 说话
				world.showMessage("我活着还有什么意思！？再来！", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 2 && world.lastKey == '5') { // 结束
				world.talking = false;
				world.messageBox = null;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.player.actionEventsEnabled = false;
				world.lastKey = 0;
				stage = 0;
				// Flags 8 and 9 are raw event indices, the same values eventIndex takes, so
				// clearing both lets events 8 and 9 fire again on the next try.
				triggered[8] = false; //解除提示
				triggered[9] = false;
				
				world.setState((byte) 14);
				world.timer = 40;
				return;
			}
		} else if (eventIndex == 10) { // 打开宝箱
			if (stage == 0 && tick == 20) {
				world.player.setAnimation(0);
				// 说话
				world.talking = true;
				world.animating = true;
				world.animRow = 1;
				stage++;
				world.lastKey = 0;
			} else if (stage == 1 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("蜡烛没熄灭，可以放心打开宝箱。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 2 && world.lastKey == '5') { //结束
				world.talking = false;
				world.messageBox = null;
				// The HUD returns before the jump prompt, and tick is reset so stage 3 waits 30
				// calls.
				world.hudShown = true;
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && tick == 30) { // 斜跳
				//提示 斜跳
				world.bubbleAnim = 3;
				world.bubbleTimer = -1;
				world.talking = true;
				world.showMessage("按1或3键斜跳，请按3键。",120,0);
				world.talking = true;
				stage++;
			}else if (stage == 4 && world.lastKey == '3') {
				// The '3' press is forwarded to the player so the diagonal jump starts as the
				// prompt closes.
				world.player.onKeyPressed('3');
				//结束
				world.bubbleAnim = -1;
				world.bubbleTimer = 0;
				world.talking = false;
				world.messageBox = null;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;				
				return;
			}
		} else if (eventIndex == 11) { // 拿起火折子
			if (stage == 0) {
				world.player.setFacing(1);
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				// The player is put at y 175 for the pick-up.
				world.player.y = 175;
				world.holdCounter = 0;

				// 激活提示: 拿起
				world.bubbleAnim = 8; // 拿取
				world.bubbleTimer = -1;
				world.showMessage("按8键捡取物品。", 120, 0);
				world.talking = true;
				stage++;
			} else if (world.lastKey == 0x38) {
				// Reached on a press of '8' (0x38) once the prompt is up.
				world.player.setAnimation(17);
				world.bubbleAnim = -1;
				world.bubbleTimer = 0;
				world.talking = false;
				world.messageBox = null;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.lastKey = 0;
				stage = 0;
				// Removing element 0 shifts every later actor down by one; the propCount decrement
				// keeps world.propCount in step, and events 15 and 18 use it as the index of an
				// Enemy.
				world.actors.removeElementAt(0); // 拿起后移除
				world.propCount--;
				world.talismanScene = true;
				return;
			}

		} else if (eventIndex == 12) { // 上蘑菇
			// stage 0 does not reset tick, so the timings in stage 1 count from the start of the
			// event.
			if (stage == 0) {
				world.hudShown = false;
				stage++;
			} else if (stage == 1) {
				if (tick == 7) {
					// A falling unit is spawned 60 above cameraY at centerX and appended, so the
					// next steps reach it as the last actor.
					EnemyUnit unit = new EnemyUnit(world);
					unit.setSprite(4);
					unit.x = world.centerX;
					unit.y = world.cameraY - 60;
					unit.flag = 0;
					unit.setFacing(Sprite.TRANS_NONE);
					unit.animId = 0;
					world.actors.addElement(unit);
				} else if (tick < 21 && tick > 7) { // 落下
					EnemyUnit unit = (EnemyUnit) world.actors
							.elementAt(world.actors.size() - 1);// 取得最后一个元素
					// Ticks 8-20 are 13 calls, each adding 20, so the unit drops 260 and ends at
					// cameraY + 200.
					unit.y += 20;
				} else if (tick == 21) {
					EnemyUnit unit = (EnemyUnit) world.actors
							.elementAt(world.actors.size() - 1);// 取得最后一个元素
					unit.setAnimation(1);
				} else if (tick == 25) {
					// The unit is removed by position as the last actor, which holds only while
					// nothing else has been appended since tick 7.
					world.actors.removeElementAt(world.actors.size() - 1);
				} else if (tick == 30) {
					// 说话
					world.talking = true;
					world.showMessage("#落…石…渊…#", 120, 0);
					stage++;
					world.lastKey = 0;
				}
			} else if (stage == 2 && world.lastKey == '5') {
				world.showMessage("看来需要踩着蘑菇一直向上跳。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') {
				world.showMessage("不能在蘑菇上面过多停留。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.animating = true;
				world.animRow = 3;
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("好…你…个格尔娜！", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("算你狠！！！", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && world.lastKey == '5') { // 退场
				world.talking = false;
				world.messageBox = null;
				world.hudShown = true;
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 8 && tick == 30) { // 结束
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;
				return;
			}
		} else if (eventIndex == 13) {
			if (stage == 0) {
				world.hudShown = false;
				stage++;
			} else if (stage == 1) { 
				// stage 0 leaves tick unchanged, so this wait counts from the start of the event.
				if (tick == 30) {
					world.talking = true;
					world.animating = true;
					world.animRow = 3; 
					stage++;
					world.lastKey = 0;
				}
			} else if (stage == 2 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("呼！真惊险！", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("要不是我身手敏捷，恐怕…", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.animating = true;
				world.animRow = 4;
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.animRow = 1; 
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("#墓…沉…珠…#", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.showMessage("不…对…", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && world.lastKey == '5') {
				world.showMessage("既然墓沉珠在这里，也就是", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 8 && world.lastKey == '5') {
				world.showMessage("说这一层陵墓是被封印。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 9 && world.lastKey == '5') {
				world.showMessage("难道……前面……", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 10 && world.lastKey == '5') {
				world.talking = false;
				world.messageBox = null;
				world.hudShown = true;
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 11 && tick == 30) { // 结束
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;
				return;
			}
		}  else if (eventIndex == 14) {
			// Only tick 0 starts the fall here; tick then climbs on its own to 5, where the
			// landing snaps the player to y 239.
			if (stage == 0 && tick == 0) {// 跳到地面
				if ((world.player.animId != 1 && world.player.animId != 0))  {
					world.player.setAnimation(8);
					world.player.setVelocity(0,15);
					world.holdCounter = 0;
				} else {
					tick = 5;
				}
			}
			// Unlike events 7 and 16, the landing does not reset tick, so stage 1 starts at tick 6
			// and waits until 30.
			if (stage == 0 && tick == 5) { // 落地
				world.player.y = 239;
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;
				world.hudShown = false;
				stage++;
			}  else if (stage == 1) {
				if (tick == 30) {
					world.talking = true;
					world.animating = true;
					world.animRow = 3;
					stage++;
					world.lastKey = 0;
				}
			} else if (stage == 2 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("不…好…!", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') {
				world.showMessage("难怪#墓沉珠#会在这里！？", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.talking = false;
				world.messageBox = null;
				tick = 0;
				stage++;
				world.lastKey = 0;
				// badgeState 2 is shown for 20 calls before the event ends.
				world.showBadges = true;
				world.badgeState = 2;
			} else if (stage == 5 && tick == 20) { // 结束
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.hudShown = true;
				world.lastKey = 0;
				stage = 0;
				world.showBadges = false;
				// Starts the timed phase with countdown 60, after running is cleared.
				world.spotlight = true;
				world.timer = 60;
				
		        // The spotlight image and the arrow animation in slot 13 are loaded as the event
		        // ends, for the timed phase started above.
		        world.spotlightImage=GameUtils.loadImage("/mingame2_0.png");
				ResourceLoader loader = new ResourceLoader();
				loader.open("/arrow"); 
				world.animations[13] = new Animation(loader, 0);
				loader.close();
				return;
			}
		} else if (eventIndex == 15) {
			if (stage == 0) {
				world.hudShown = false;
				stage++;
				// The overlay image is loaded in stage 0 and shown only from stage 2 until tick 20
				// of stage 3.
				world.overlayImage=GameUtils.loadImage("/sisi.png");
			} else if (stage == 1) { // 声音
				if (tick == 30) {
					world.talking = true;
					world.showMessage("这是什么声音……", 120, 0);
					stage++;
					world.lastKey = 0;
				}else if (tick == 10) {
					// At tick 10 a shake starts; the first line follows at tick 30.
					world.startShake(0, 4, 20);
				}
			} else if (stage == 2 && world.lastKey == '5') {
				world.talking = false;
				world.messageBox = null;
				world.overlayVisible=true;
				stage++;
				world.lastKey = 0;
				// tick is reset so stage 3 counts from 0 once the overlay is up.
				tick = 0;
			} else if (stage == 3) { // 怪出现
				if (tick == 20) {
					world.overlayVisible=false;
					// The Enemy is taken at index world.propCount, which must hold an Enemy here
					// or the cast throws ClassCastException.
					Enemy unit = (Enemy)world.actors.elementAt(world.propCount);
					unit.setAnimation(1);
					unit.setVelocity(-10,0);
				} else if (tick < 40 && tick > 20) {
					// Ticks 21-39 keep the enemy moving left at -10, and tick 40 stops it and
					// opens the dialogue.
					Enemy unit = (Enemy)world.actors.elementAt(world.propCount);
					unit.setVelocity(-10,0);
				} else if (tick == 40) {
					Enemy unit = (Enemy)world.actors.elementAt(world.propCount);
					unit.setAnimation(0); // 站立
					// 说话
					world.talking = true;
					world.animating = true;
					world.animRow = 4;
					stage++;
					world.lastKey = 0;
				}
			} else if (stage == 4 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("这…这…这是……", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.showMessage("是…是…#草莽罗汉#。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.animating = true;
				world.animRow = 4;
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("这怪物不是在千年前灭绝了吗?", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 8 && world.lastKey == '5') {
				world.showMessage("怎么……", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 9 && world.lastKey == '5') {
				world.talking = false;
				world.messageBox = null;
				Enemy unit = (Enemy)world.actors.elementAt(world.propCount);
				unit.setAnimation(1);
				unit.setVelocity(-10,0);
				stage++;
				world.lastKey = 0;
				tick = 0;
			} else if (stage == 10) {
				// For ticks 0-19 the enemy keeps moving left; from tick 9 the player plays
				// animation 13.
				if (tick < 20) {
					if (tick > 8) {
						world.player.setAnimation(13);
					}
					Enemy unit = (Enemy)world.actors.elementAt(world.propCount);
					unit.setVelocity(-10 , 0);
					// tick % 5 == 2 holds at ticks 2, 7, 12 and 17, so four units are spawned at
					// the enemy's x and cameraY + 60.
					if (tick % 5 == 2) {// 攻击
						EnemyUnit unit1 = new EnemyUnit(world);
						unit1.setSprite(4);
						unit1.x = unit.x;
						unit1.y = world.cameraY + 60;
						unit1.frameCount = 10;
						unit1.flag = 0;
						unit1.setFacing(Sprite.TRANS_NONE);
						unit1.animId = 0;
						// New units go to the end of world.actors, so the Enemy at index propCount
						// does not move while they are added.
						world.actors.addElement(unit1);
					}
				} else if (tick == 20) {
					world.player.setAnimation(17);
					// Removing the Enemy by index shifts the units spawned above down by one.
					world.actors.removeElementAt(world.propCount); // 怪移除
					// 说话
					world.talking = true;
					world.animating = true;
					world.animRow = 4;
					stage++;
					world.lastKey = 0;
				}
			} else if (stage == 11 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("幸亏躲得快，不过还是刮伤了。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 12 && world.lastKey == '5') {
				world.animating = true;
				world.animRow = 3;
				stage++;
				world.lastKey = 0;
			} else if (stage == 13 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("看来对付它要准备充足的#雷管#。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 14 && world.lastKey == '5') {
				world.player.setAnimation(0);
				world.talking = false;
				world.messageBox=null;
				world.hudShown = true;
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 15 && tick == 30) { // 结束
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;
				return;
			}
		}else if (eventIndex == 16) { // 尸腹
			// Same landing pattern as event 7: an airborne player falls for up to five calls,
			// otherwise tick jumps to 5.
			if (stage == 0 && tick < 5) {// 跳到地面
				if ((world.player.animId != 1 && world.player.animId != 0))  {
					if (world.player.y < 239) {
						world.player.setAnimation(8);
						world.player.setVelocity(0,15);
						world.holdCounter = 0;
					} else {
						tick = 5;
					}
				} else {
					tick = 5;
				}
			}
			if (stage == 0 && tick == 5) { // 落地
				world.player.y = 239;
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;
				world.hudShown = false;
				stage++;
				tick = 0;
			} else if (stage == 1 && tick == 30) { // 说话
				world.talking = true;
				world.animating = true;
				world.animRow = 2;
				stage++;
				world.lastKey = 0;
			} else if (stage == 2 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("这…这是#尸腹#。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') { // 结束
				world.talking = false;
				world.messageBox=null;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.lastKey = 0;
				stage = 0;
				// tombScene is set as the event ends.
				world.tombScene = true;
				return;
			}
		} else if (eventIndex == 17) {
			// stage 0 turns the player with setFacing(1) and stops them; the first line follows
			// when tick reaches 30.
			if (stage == 0) {
				world.player.setFacing(1);
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.hudShown = false;
				stage++;
			} else if (stage == 1 && tick == 30) { // 说话
				world.talking = true;
				world.animating = true;
				world.animRow = 2;
				stage++;
				world.lastKey = 0;
			} else if (stage == 2 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("用这么残忍的手法，真不知", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("这些活死人，在生前被镶嵌在", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.animating = false;
				world.showMessage("石头里那一刻的心情。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.animating = true;
				world.animRow = 3;
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.talking = false;
				world.messageBox=null;
				world.hudShown = true;
				// tick is reset so the event ends 30 calls after the last line is closed.
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && tick == 30) {
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;
				return;
			}
		} else if (eventIndex == 18) { // 大蛇
			// Same landing pattern as events 7 and 16.
			if (stage == 0 && tick < 5) {// 跳到地面
				if ((world.player.animId != 1 && world.player.animId != 0))  {
					if (world.player.y < 239) {
						world.player.setAnimation(8);
						world.player.setVelocity(0, 15);
						world.holdCounter = 0;
					} else {
						tick = 5;
					}
				} else {
					tick = 5;
				}
			}
			if (stage == 0 && tick == 5){ //落地
				world.player.y=239;
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.holdCounter = 0;
				// 去除HUD
				world.hudShown = false;
				stage++;
				tick = 0;
			} else if (stage == 1) { // 敌人离开
				// The landing set tick to 0 and the end of that call raised it to 1, so this first
				// turning step comes on the second call of stage 1.
				if (tick == 2) {
					System.out.println(world.propCount);
					// The Enemy at index propCount is turned with setFacing(1) and walks right at
					// 10 until tick 29.
					Enemy unit = (Enemy) world.actors.elementAt(world.propCount);
					unit.setFacing(1);
					unit.setAnimation(1);
					unit.setVelocity(10 , 0);
				}else if (tick < 30 && tick >2) {
					Enemy unit = (Enemy) world.actors.elementAt(world.propCount);
					unit.setVelocity(10 , 0);
				} else if (tick == 30){//退出
					// At tick 30 the Enemy is removed by index and the first line shown in the
					// same call.
					world.actors.removeElementAt(world.propCount);
					world.talking = true;
					world.showMessage("让它给跑了,可惜没砸死它!", 120, 0);
					stage++;
					world.lastKey = 0;
				}
			}else if (stage == 2 && world.lastKey == '5') {//第二页
				world.animating = true;
				world.animRow = 3;
				stage++;
				world.lastKey = 0;
				
			} else if (stage == 3 && world.lastKey == '5') {
				world.animating = false;
				world.talking = true;
				world.showMessage("这陵墓真是太诡异了。", 120, 0);
				stage++;
				world.lastKey = 0;
			}  else if (stage == 4 && world.lastKey == '5') {
				world.talking = true;
				world.showMessage("没走多远就出现这么只大蛇。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.talking = true;
				world.showMessage("再往下走不知道还会遇见什么？", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.talking = true;
				world.animating = true;
				world.animRow = 3;
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && world.lastKey == '5') { // 结束
				// Finishing this event also sets levelActive and fadingOut.
				world.levelActive=true;
				world.hudShown=true;
				world.talking = false;
				world.animating = false;
				world.messageBox=null;
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				world.lastKey = 0;
				stage = 0;
				world.fadingOut = true;
				return;
			}
		} else if (eventIndex == 19) { // 血鹰
			if (stage == 0 && tick == 0){ // 场景
				world.hudShown = false;
			} else if (stage == 0 && tick == 30) { // 执行对话1
				// The return leaves tick at 0; stage 1 has no tick condition and runs on the next
				// call.
				stage++;
				world.lastKey = 0;
				tick = 0;
				return;
			} else if (stage == 1) {
				// The player is stopped and put on the ground line y 239 before the dialogue
				// opens.
				world.player.setAnimation(0);
				world.player.setVelocity(0, 0);
				world.player.y = 239;
				stage++;
				world.lastKey = 0;
				// 说话
				world.talking = true;
				world.animating=true;
				world.animRow=4;

			} else if (stage == 2 && world.lastKey == '5') {//那是什么东西在飞
				world.animating=false;
				world.showMessage("那是什么东西在飞？", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') {
				world.showMessage("不好…是…#血鹰#！？", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.animating=true;
				world.animRow=3;
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.animating=false;
				world.showMessage("这死东西，速度太快。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.showMessage("看来它对我的摸金符有些畏惧。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && world.lastKey == '5') {
				world.showMessage("下蹲或者一口气跑到头试试。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 8 && world.lastKey == '5') {
				world.showMessage("也许能躲过它。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 9 && world.lastKey == '5') {
				world.animating=false;
				world.talking = false;
				world.messageBox=null;
				world.hudShown = true;
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 10 && tick == 30) { // 结束
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;
				return;
			}
		}else if (eventIndex == 20) { // 铁锁横江
			if (stage == 0){ // 场景
				world.hudShown = false;
				stage++;
			}else if (stage == 1) { // 文本
				// stage 0 leaves tick unchanged, so this wait counts from the start of the event.
				if ( tick == 30) {
					world.talking = true;
					world.animating = true;
					world.animRow = 2;
					stage++;
					world.lastKey = 0;
				}
			} else if (stage == 2 && world.lastKey == '5'){
				world.animating=false;
				world.showMessage("这…这…这…", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') {
				world.animating=false;
				world.showMessage("这…难道是…#铁索横江#.", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.animating=true;
				world.animRow=3;
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.animating=false;
				world.showMessage("这里既然是#铁锁横江#，那也就是说…", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.showMessage("格尔那女王的#棺椁#就在不远处了。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && world.lastKey == '5') {
				world.animating=true;
				world.animRow=5;
				stage++;
				world.lastKey = 0;
			} else if (stage == 8 && world.lastKey == '5') { //过场 跑过去
				world.animating=false;
				world.showMessage("前面有#异样#……过去看看", 120, 0);
				stage++;
				world.lastKey = 0;
				// tick is reset and the return skips tick++, so stage 9 starts with tick exactly
				// 0.
				tick=0;
				world.talking=false;
				world.messageBox=null;
				return;
			}else if (stage == 9) { // 向右跑
				// Run timeline: tick 0 starts animation 1 at velocity 12, ticks 1-17 keep that
				// velocity, tick 18 stops the player, and tick 19 opens the dialogue.
				if (tick == 0) {
				world.player.setAnimation(1);
				world.player.setVelocity(12 , 0);
				world.holdCounter = 0;
				}else if (tick < 18) {
				world.player.setVelocity(12 , 0);
				}	else if (tick == 18) {
				world.player.setAnimation(0);
				world.player.setVelocity(0 , 0);
				world.holdCounter = 0;
				}	else {
					// 说话
					world.talking=true;
					world.animating = true;
					world.animRow = 4;
					stage++;
					world.lastKey = 0;
				}

			} else if (stage == 10 && world.lastKey == '5') {
				world.animating=false;
				world.showMessage("啊……好烫……好烫。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 11 && world.lastKey == '5') { //这……快铁链子为什么这么烫，，，
				world.showMessage("这……快铁链子为什么这么烫，，，", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 12 && world.lastKey == '5') {
				world.animating = true;
				world.animRow = 2;
				stage++;
				world.lastKey = 0;
			} else if (stage == 13 && world.lastKey == '5') {//不好……是下面的#火#!
				world.animating=false;
				world.showMessage("不好……是下面的#火#!", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 14 && world.lastKey == '5') {
				world.talking=false;
				world.messageBox=null;
				world.hudShown = true;
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 15 && tick == 30) { // 结束
				// The unit spawned here, sprite 17 at (264, 272) with flag 7, stays in
				// world.actors after the event ends.
				EnemyUnit unit = new EnemyUnit(world);
				unit.setSprite(17);
				unit.x = 264;
				unit.y = 272;
				unit.flag = 7;
				unit.setFacing(Sprite.TRANS_NONE);
				unit.setAnimation(0);
				world.actors.addElement(unit);

				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;
				return;
			}
		}else if (eventIndex == 21) { // 黑玉红蝎
			// A plain dialogue event: stage 0 hides the HUD, the text starts at tick 30, and the
			// event ends 30 calls after the last line closes.
			if (stage == 0){ // 场景
				world.hudShown = false;
				stage++;
			}else if (stage == 1) { // 文本
				if ( tick == 30) {
					world.talking = true;
					world.animating = true;
					world.animRow = 2;
					stage++;
					world.lastKey = 0;
				}
			} else if (stage == 2 && world.lastKey == '5') {
				world.animating=false;
				world.showMessage("……#黑玉红蝎#。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 3 && world.lastKey == '5') {
				world.showMessage("这畜生，#剧毒无比#。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 4 && world.lastKey == '5') {
				world.showMessage("我只能从它身上跳过去，", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 5 && world.lastKey == '5') {
				world.showMessage("不能让它碰到否则定会#中毒#身亡。", 120, 0);
				stage++;
				world.lastKey = 0;
			} else if (stage == 6 && world.lastKey == '5') {
				world.talking=false;
				world.messageBox=null;
				world.hudShown = true;
				tick = 0;
				stage++;
				world.lastKey = 0;
			} else if (stage == 7 && tick == 30) { // 结束
				tick = 0;
				running = false;
				triggered[eventIndex] = true;
				stage = 0;
				world.lastKey = 0;
				return;
			}
		}

		// Reached only when no branch returned. A call that matches no step still counts here,
		// which is how the tick-gated waits such as tick == 30 are reached.
		tick++;
	}

};
