/*
 * Runs one menu screen of a MIDP game as a small state machine. The constructor loads the images
 * for its kind: type 1 is the title menu, and type 2 is the in-game menu with its crafting panel.
 * Each frame the game calls draw, and each key press calls handleKey. Both switch on the shared
 * state field, so a key handler picks a page by setting state and the next draw renders it. draw
 * also moves the title arrows and the zoom steps of the help and about pages. Several key paths
 * reach the game canvas through midlet to start a level, load a save, switch music or return to
 * the title, and drop this menu's references on the way.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one menu. Its fields are public and are read and written directly by draw
 * and handleKey, and state decides which page, from -1 to 10, is active.
 */
public final class MenuScreen {

	/**
	 * Chooses what the constructor loads: 1 loads frameImages, and 2 loads the attribute, menu and
	 * product images. Any other value loads none of them, and draw then renders nothing on page 0.
	 */
	public byte type;
	/**
	 * On page 0 the cursor is 1-based and wraps inside 1 to cursorMax. With cursorMax 6, moving
	 * back from 1 gives 0, and 0 + 6 = 6. Pages 3 and 8 use only 0 and 1.
	 */
	public byte cursor = 1, cursorMax;//选择界面 主界面光标位置
	
	/**
	 * Page selector for draw and handleKey: 0 main, 1 music, 2 connect-and-exit prompt, 3 continue
	 * or new, 4 help, 5 about, 6 exit confirm, 7 more games, 8 back-to-game choice, 9
	 * back-to-title confirm, 10 crafting. -1 is a one-frame step that draw turns into 0.
	 */
	public int state;
	
	
	/**
	 * Horizontal offset of the two title arrows; draw adds 1 per frame and cycles it over 0 to 4.
	 * handleKey sets it to 10, so the arrows jump outward for one frame before draw wraps it to 0.
	 */
	public int animFrame;
	/**
	 * Phase of the help and about pages: 0 grows the box, 1 shows text and takes keys, and 2
	 * shrinks the box and then leaves the page.
	 */
	public int animPhase;	
	
	
	/**
	 * Title images loaded from /F0.png to /F5.png. draw uses index 0 as the backdrop and 1
	 * centered near the bottom. Index 2 is a strip shown 15 pixels at a time by cursor, and index
	 * 3 supplies both arrows.
	 */
	public Image[] frameImages;		// 动画帧图片	
	
	/**
	 * 更多游戏界面背景
	 */
	public Image moreGamesImage;
	
	/**
	 * Size factor of the help and about box. It rises by 2 per frame to 12, where the box is
	 * (screenWidth/2 - 30) * 2 + 40 wide, and it falls by 1 per frame back to 0.
	 */
	public int zoomStep;		// 缩放步骤
	/**
	 * Index of the first text line shown on the help and about pages. It moves in whole pages of
	 * SCROLL_LINES, and each line of offset shifts the text up 20 pixels.
	 */
	public int scrollOffset;	// 文本滚动偏移
	/**
	 * Wrapped by the constructor to screenWidth - 20; its lineCount bounds scrolling on page 4.
	 */
	public TextLayout helpPanel;			// 文本布局 (帮助界面)
	public String controlHelp = "【按键操作】/2键或上键：上跳跃/8键或下键：下蹲/4键或左键：向左/6键或右键：向右/5键或确定键：确定/1键：左跳/3键：右跳/左软键：打开或关闭属性菜单/右软键：打开或关闭系统菜单/7、9、0、*：技能键"; // 帮助文本
	
	/**
	 * The canvas reached through this reference holds the player, the sound, the save store and
	 * the other game objects that both methods read and change.
	 */
	public MainMidlet midlet; // 主引用
	/**
	 * Used for drawing only on pages 3 and 8. clearCanvas sets it to null, and the title menus
	 * that handleKey creates are built with null here.
	 */
	public Animation canvas;  // 画布引用
	/**
	 * Lines per page. The same value is both the scroll step and the margin in the end-of-text
	 * checks.
	 */
	public int SCROLL_LINES = 6; // 每屏行数
	
	/**
	*合成界面模块
	**/
	public Image[] attributeImages; // 属性/合成 UI 图片
	public Image[] menuImages; // 菜单图片
	/**
	 * Crafting images. 0 and 3 are the headers drawn before and after a product is picked, 1 is
	 * the material panel and 2 the bottom panel. 4 is a two-half button, 5 the cursor marker, and
	 * 6 a strip of five product icons, each width/5 wide.
	 */
	public Image[] produceImages;

	/**
	 * Top-left corner of each of the first four product icons on the attribute page. The level
	 * label is drawn right- and bottom-aligned, 25 pixels right of and below that corner.
	 */
	public int[][] levelPositions={{74,196},{120,198},{97,224},{153,215}};	// 背包界面等级显示位置 	
	/**
	 * Wrapped to screenWidth - 40 and drawn centered; its lineCount bounds scrolling on page 5.
	 */
	public TextLayout aboutPanel;	// 文本布局 (关于界面)
	
	public String aboutText = "示例开发商为古陵梦游戏的软件著作权人。示例开发商授权示例运营商在中国大陆从事本游戏的商业运营。示例运营商同时负责处理本游戏运营的相关客户服务及技术支持。/示例运营商/公司电话：/000-00000000/客服邮箱：/support@mail.example/【按键操作】/2键或上键：上跳跃/8键或下键：下蹲/4键或左键：向左/6键或右键：向右/5键或确定键：确定/1键：左跳/3键：右跳/左软键：打开或关闭属性菜单/右软键：打开或关闭系统菜单/7、9、0、*：技能键"; // 关于文本

	// 文本位置
	public int textX = 55, textY = 200, lineHeight = 18; // 文本绘制参数	
	
	/**
	 * For type 2, picks what page 0 draws and which keys it takes. 0 is the attribute page, and 1
	 * is the system menu, which also moves its cursor with keys -1/50 and -2/56.
	 */
	public byte variant; // 变体标识 (0=属性界面 1=系统菜单)
	/**
	 * Center points for the crafting cursor in panelMode 1, indexed by cursorIndex 0 to 3. draw
	 * also offsets from them to place the two material icons, the button and the product icon.
	 */
	public int[][] slotPositions = {  // 合成面板位置
		{65, 100}, {92, 100}, {128, 94}, {160, 94}  // 材料1、材料2、合成按钮、产物位置
	};	
	/**
	 * listOrigin is the center of the first cell of the 2 by 5 material grid, which has 26-pixel
	 * columns and 30-pixel rows. gridOrigin is the center of the first of the five product cells,
	 * which are 26 pixels apart.
	 */
	public int[] listOrigin = {67, 160}, gridOrigin = {67, 100}; // 列表原点 网格位置

	/**
	 * panelMode 0 moves over the five products, 1 over the four slots of the combine row, and 2
	 * over the ten materials. handleKey clamps cursorIndex to 0–4, 0–3 and 0–9 for these modes.
	 */
	public int panelMode = 0, cursorIndex = 0; // 面板模式 光标索引
	/**
	 * Set when a product is picked in panelMode 0 and cleared when leaving the panel. It switches
	 * the header image and decides whether leaving the material list returns to panelMode 1 or 0.
	 */
	public boolean merging = false; // 是否合成模式
	/**
	 * Material indices in the two input slots, -1 when a slot is empty. handleKey never puts into
	 * one slot the index already held by the other, so the two differ whenever both are set.
	 */
	public int[] selectedItems = {-1, -1}; // 选中材料索引
	/**
	 * selectedSlot is the picked product, 0 to 4: 0 to 3 have levels and 4 adds shots. resultCode
	 * chooses the popup: 0 none, 1 success, 2 wrong materials, 3 a slot still empty.
	 */
	public int selectedSlot = -1, resultCode = 0; // 选中槽索引 结果码
	
	// 合成表
	public int[][] indexTable = {{0, 0},{1, 0},{2, 0},{3, 0},{4, 0},{5, 0},{6, 0},{7, 0},{8, 0},{9, 0}}; // 材料索引表
	// 每个产物每一级所需的两种材料索引
	public int[][] recipeTable = {  
		{0, 0, 4, 9, 4, 6},
		{1, 8, 2, 6, 5, 6},
		{0, 1, 3, 8, 0, 8},
		{4, 7, 4, 6, 4, 5},
		{0, 2}
	};

	/**
	 * GameCanvas.screenWidth must already be set, because both text layouts wrap to it. For
	 * example, a 240-pixel screen wraps help at 220 and about at 200.
	 */
	public MenuScreen(Animation canvas, MainMidlet midlet, byte type) {
		this.midlet = midlet;	
		this.canvas = canvas;
		this.type  = type;
		
		if(this.type == 1) {
			// 初始化图片数组
			frameImages = new Image[6];
			for (int i = 0; i < frameImages.length; i++) {
				frameImages[i] = GameUtils.loadImage("/F" + i + ".png");
			}
			animFrame = 0;
			// Starting at -1 makes the first draw only step to page 0, without drawing anything.
			state = -1;   // 动画帧 + 结束状态
			cursorMax = 6; //最大光标数
		} else if(this.type == 2) {
			// The in-game menu starts on page 0. cursorMax 4 matches the four entries that the
			// system menu draws.
			state = 0;          // 初始化界面状态
			cursorMax = 4; //最大光标数
            //游戏界面
            variant = 0;
			// 初始化图片数组
			// 属性图片
			attributeImages = new Image[4];
			// Index 0 is the panel backdrop, which is also drawn behind the crafting panel. Index
			// 3 is a digit strip whose width is split in ten for drawNumber.
			for (int i = 0; i < attributeImages.length; i++) {
				attributeImages[i] = GameUtils.loadImage("/UI/attributeImg" + i + ".png");
			}
			// 合成菜单图片
			menuImages = new Image[3];
			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = GameUtils.loadImage("/UI/menu" + i + ".png");
			}
			// 合成产物图片
			produceImages = new Image[7];
			for (int i = 0; i < produceImages.length; i++) {
				produceImages[i] = GameUtils.loadImage("/UI/produce" + i + ".png");
			}
		}
		// 初始化界面主体
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		helpPanel = new TextLayout(font);
		helpPanel.setText(controlHelp, GameCanvas.screenWidth - 20, 0);
		aboutPanel = new TextLayout(font);
		aboutPanel.setText(aboutText, GameCanvas.screenWidth - 40, 0);
		// 16777215 is 0xFFFFFF, so both text colors are white.
		aboutPanel.setColors(16777215, 16777215);
		helpPanel.setColors(16777215, 16777215);
	}

	/**
	 * 渲染主函数
	 */
    public final void draw(Graphics graphics) {
		// 根据状态进行渲染
        switch(state) {
		// This frame draws nothing, and the next frame renders page 0.
		case -1:
			// 加载界面动画结束
			state++;
			break;
				
		case 0:
			// 游戏主界面
			if (type == 1) {
				// 动画主界面
				graphics.drawImage(frameImages[0], 0, 0, 0);  // 背景
				graphics.drawImage(frameImages[1], GameCanvas.centerX, GameCanvas.screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM); // 中央 
				
				// Each entry is a 15-pixel band of frameImages[2]. The 64 by 15 clip shows one
				// band, and the image moves up (cursor - 1) * 15, so cursor 3 shows the band that
				// starts 30 pixels down.
				graphics.setClip(GameCanvas.centerX - 32, GameCanvas.screenHeight - 29, 64, 15);
				graphics.drawImage(frameImages[2], GameCanvas.centerX - 32, (GameCanvas.screenHeight - 29) - (cursor - 1) * 15, 0);
				
				// 左侧动画
				graphics.setClip(GameCanvas.centerX - 60 + animFrame, GameCanvas.screenHeight - 31, 14, 21); // 限制区域
				// The left arrow shows the first 14 pixels of frameImages[3] and moves right as
				// animFrame grows.
				graphics.drawImage(frameImages[3], GameCanvas.centerX - 60 + animFrame, GameCanvas.screenHeight - 31, 20);
				// 右侧动画
				graphics.setClip(GameCanvas.centerX + 60 - 14 - animFrame, GameCanvas.screenHeight - 31, 14, 21);
				// The image sits 14 pixels left of the clip, so the right arrow shows pixels 14 to
				// 27 of the same image and moves left as animFrame grows.
				graphics.drawImage(frameImages[3], GameCanvas.centerX + 60 - 14 - 14 - animFrame, GameCanvas.screenHeight - 31, 20);
				
				// 更新动画帧
				animFrame++;
				// 10 / 2 is 5, so the offsets cycle 0 to 4, and the value 10 set by handleKey
				// lasts only one frame.
				if (animFrame >= 10 / 2) animFrame = 0;	

			} else if (type == 2 && variant == 1) {
				// 系统菜单
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// Blue backdrop. The black bar below marks the cursor; it starts 5 pixels down and
				// steps 35 pixels per entry, the same spacing as the four labels.
				graphics.setColor(0xFF);
				graphics.fillRect(GameCanvas.centerX / 2, GameCanvas.centerY / 2, GameCanvas.centerX, GameCanvas.centerY - 15);
				graphics.setColor(0x0);
				graphics.fillRect(GameCanvas.centerX / 2, (GameCanvas.centerY / 2 + 5) + (cursor -1) * 35, GameCanvas.centerX, 30);
				graphics.setColor(0xFFFF00);
				graphics.drawString("合 成 界 面", GameCanvas.centerX, GameCanvas.centerY / 2 + 30, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("声 音 开 关", GameCanvas.centerX, GameCanvas.centerY / 2 + 65, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("退 出 游 戏", GameCanvas.centerX, GameCanvas.centerY / 2 + 100, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("帮      助", GameCanvas.centerX, GameCanvas.centerY / 2 + 135, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		    } else if (type == 2 && variant == 0) {
		    	// 属性界面
		    	graphics.drawImage(attributeImages[0], GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
		    	graphics.drawImage(attributeImages[1], GameCanvas.centerX, GameCanvas.centerY-40, Graphics.HCENTER | Graphics.VCENTER);
		    	graphics.drawImage(attributeImages[2], GameCanvas.centerX, GameCanvas.centerY+54, Graphics.HCENTER | Graphics.VCENTER);		    	
		    	// 属性数值
		    	midlet.canvas.drawNumber(graphics, attributeImages[3], 115,110, midlet.canvas.player.level, attributeImages[3].getWidth()/10, attributeImages[3].getHeight());
		    	// 攻击力，装备水晶时加上其附加值
		    	midlet.canvas.drawNumber(graphics, attributeImages[3], 180,110, midlet.canvas.player.basePower+(midlet.canvas.player.ballLoaded?midlet.canvas.player.damageTable[0]:0), attributeImages[3].getWidth()/10, attributeImages[3].getHeight());
		    	// Health and max health share a row at x 90 and 115, as exp and nextExp do on the
		    	// next row.
		    	midlet.canvas.drawNumber(graphics, attributeImages[3], 90,129, midlet.canvas.player.health, attributeImages[3].getWidth()/10, attributeImages[3].getHeight());
		    	midlet.canvas.drawNumber(graphics, attributeImages[3], 115,129, midlet.canvas.player.maxHealth, attributeImages[3].getWidth()/10, attributeImages[3].getHeight());
		    	midlet.canvas.drawNumber(graphics, attributeImages[3], 180,129, midlet.canvas.player.defense, attributeImages[3].getWidth()/10, attributeImages[3].getHeight());
		    	midlet.canvas.drawNumber(graphics, attributeImages[3], 90,148, midlet.canvas.player.exp, attributeImages[3].getWidth()/10, attributeImages[3].getHeight());
		    	midlet.canvas.drawNumber(graphics, attributeImages[3], 115,148, midlet.canvas.player.nextExp, attributeImages[3].getWidth()/10, attributeImages[3].getHeight());
		    	midlet.canvas.drawNumber(graphics, attributeImages[3], 180,148, midlet.canvas.player.critChance, attributeImages[3].getWidth()/10, attributeImages[3].getHeight());
			    //绘制人物所持有的水晶的等级
		    	for(int i=0; i<midlet.canvas.player.ballCounters.length; i++){
					// Products at level 0 get no icon. Icon i is frame i of the five-frame strip,
					// chosen by shifting the image left by i fifths of its width inside the clip.
					if(midlet.canvas.player.ballCounters[i]>0){
						graphics.setClip(levelPositions[i][0], levelPositions[i][1], produceImages[6].getWidth()/5, produceImages[6].getHeight());
						graphics.drawImage(produceImages[6], levelPositions[i][0]-produceImages[6].getWidth()*i/5, levelPositions[i][1], Graphics.LEFT | Graphics.TOP);
						// The clip is reset before the label, so the label, which reaches past the
						// icon, is not cut.
						graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);		
						GameUtils.drawOutlinedString(graphics, "Lv"+midlet.canvas.player.ballCounters[i], levelPositions[i][0]+25, levelPositions[i][1]+25, Graphics.RIGHT | Graphics.BOTTOM, 0xFF);		
					}
		    	}			
	    	}
			break;
				
		case 1:
			// 音乐开关
			graphics.setColor(0x0);
			graphics.fillRect(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);                 // 背景
			graphics.setColor(0xFBFEE2);
			graphics.drawString("音乐", GameCanvas.centerX-60, GameCanvas.centerY, 0);
			// Shows the shared music flag that handleKey toggles on this page.
			if(GameCanvas.musicEnabled) {
				graphics.drawString("开", GameCanvas.centerX+60, GameCanvas.centerY, 0);
			}else{
				graphics.drawString("关", GameCanvas.centerX+60, GameCanvas.centerY, 0);
			}
			graphics.setColor(0xFFFFFF);
			graphics.drawString("改变", 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			
			break;
		case 2:
			// 联网并退出提示页
			graphics.setColor(0x0);
			graphics.fillRect(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);                 // 背景
			graphics.setColor(0xFFFFFF);
			// Key -6 leaves this prompt, and key -7 makes the web request and exits; they match
			// the labels drawn at the left and right corners.
			graphics.drawString("连接网络", GameCanvas.centerX-30+ GameCanvas.offsetX, GameCanvas.centerY-8, 0);
			graphics.drawString("并退出游戏？", GameCanvas.centerX-40+ GameCanvas.offsetX, GameCanvas.centerY-8+30, 0);
			graphics.drawString("否", 0 + GameCanvas.offsetX, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("是", GameCanvas.screenWidth + GameCanvas.offsetX, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 3:
			// 继续/新游戏选择
			// 绘制按钮			
			if(cursor==0){
				// Both branches draw the same base first. The third argument of the second call is
				// cursorMax + 3 for cursor 0 and cursorMax + 4 otherwise, so a title menu passes 9
				// or 10.
				canvas.draw(GameCanvas.centerX, GameCanvas.centerY,  0, 11, 0, graphics);	
				canvas.draw(GameCanvas.centerX, GameCanvas.centerY,  (cursorMax+3), 0, 0, graphics);
			}else{
				canvas.draw(GameCanvas.centerX, GameCanvas.centerY,  0, 11, 0, graphics);	
				canvas.draw(GameCanvas.centerX, GameCanvas.centerY,  (cursorMax+4), 0, 0, graphics);			
			}
			
			break;
			
		case 4:
			// 帮助
			graphics.setColor(0x0);
			graphics.fillRect(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);                 // 背景
			graphics.setColor(0x0);
			
			
			// 设置裁剪区域以创建缩放效果
			graphics.setClip(GameCanvas.centerX - ((GameCanvas.screenWidth / 2) - 30)  * zoomStep / 12 - 20 + GameCanvas.offsetX, GameCanvas.centerY - ((GameCanvas.screenHeight / 2) - 40) * zoomStep / 12, ((GameCanvas.screenWidth / 2 ) - 30) * zoomStep / 6 + 40, ((GameCanvas.screenHeight / 2) - 40) * zoomStep / 6);			
			// 重置裁剪区域
			graphics.setClip(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(0xFBFEE2);
			// The outline grows around the center with zoomStep. On a 240 by 320 screen it is 220
			// by 240 at zoomStep 12, and 130 by 120 at zoomStep 6, because the 40-pixel width
			// margin does not scale.
			graphics.drawRect(GameCanvas.centerX - ((GameCanvas.screenWidth / 2) - 30)  * zoomStep / 12 - 20 + GameCanvas.offsetX, GameCanvas.centerY - ((GameCanvas.screenHeight / 2) - 40) * zoomStep / 12, ((GameCanvas.screenWidth / 2 ) - 30) * zoomStep / 6 + 40, ((GameCanvas.screenHeight / 2) - 40) * zoomStep / 6);
						
			// Growing takes six frames, from 0 to 12. Shrinking in phase 2 takes thirteen frames,
			// reaching -1, which is then clamped to 0.
			if (animPhase == 0) {
				// 缩放动画
				zoomStep += 2;
				if (zoomStep >= 12) {
					animPhase = 1;
				}
			} else if (animPhase == 1) {
				// 显示文本
				graphics.drawString("返回", GameCanvas.screenWidth + GameCanvas.offsetX, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.RIGHT);
				// 设置裁剪区域以进行文本滚动
				graphics.setClip(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// Text starts at y 60 and moves up 20 pixels per line of scrollOffset. With
				// scrollOffset 6, the first line lands at -60, above the visible rows.
				helpPanel.drawLines(graphics, GameCanvas.screenWidth / 2, 60 - scrollOffset * 20, 20, 60, GameCanvas.screenHeight-120, 1);
				// 绘制滚动方向
				if((scrollOffset != 0 || scrollOffset + SCROLL_LINES < helpPanel.lineCount)) {
					if(scrollOffset < helpPanel.lineCount - SCROLL_LINES) {
						if(scrollOffset != 0) {
							graphics.drawString("上", 50 + GameCanvas.offsetX, GameCanvas.screenHeight - 20 - 4, 0);
							graphics.drawString("下", 75 + GameCanvas.offsetX, GameCanvas.screenHeight - 20 - 4, 0);
						} else {
							graphics.drawString("下", 75 + GameCanvas.offsetX, GameCanvas.screenHeight - 20 - 4, 0);
						}
							
					} else {
						graphics.drawString("上", 50 + GameCanvas.offsetX, GameCanvas.screenHeight - 20 - 4, 0);
					}
				}

			} else if (animPhase == 2) {
				// 缩小动画
				zoomStep --;
				// Dropping below 0 ends the shrink; page 0 is restored only for the title menu and
				// the system menu.
				if (zoomStep < 0) {
					zoomStep = 0;
					animPhase = 0;
					// 返回主界面
					if(type == 1) state = 0;
					else if(type == 2 && variant==1) state = 0;
				}
			}
			break;
		case 5:
			// 关于
			graphics.setColor(0x0);
			// Same zoom and scroll sequence as the help page, but with aboutPanel, whose text is
			// centered on centerX.
			graphics.fillRect(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);                 // 背景
			graphics.setColor(0x0);
			
			// 设置裁剪区域以创建缩放效果
			graphics.setClip(GameCanvas.centerX - ((GameCanvas.screenWidth / 2) - 30)  * zoomStep / 12 - 20 + GameCanvas.offsetX, GameCanvas.centerY - ((GameCanvas.screenHeight / 2) - 40) * zoomStep / 12, ((GameCanvas.screenWidth / 2 ) - 30) * zoomStep / 6 + 40, ((GameCanvas.screenHeight / 2) - 40) * zoomStep / 6);			
			// 重置裁剪区域
			graphics.setClip(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(0xFBFEE2);
			graphics.drawRect(GameCanvas.centerX - ((GameCanvas.screenWidth / 2) - 30)  * zoomStep / 12 - 20 + GameCanvas.offsetX, GameCanvas.centerY - ((GameCanvas.screenHeight / 2) - 40) * zoomStep / 12, ((GameCanvas.screenWidth / 2 ) - 30) * zoomStep / 6 + 40, ((GameCanvas.screenHeight / 2) - 40) * zoomStep / 6);
						
			if (animPhase == 0) {
				// 缩放动画
				zoomStep +=2;
				if (zoomStep >= 12) {
					animPhase = 1;
				}
			} else if (animPhase == 1) {
				// 显示文本
				graphics.drawString("返回", GameCanvas.screenWidth + GameCanvas.offsetX, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.RIGHT);
				// 设置裁剪区域以进行文本滚动
				graphics.setClip(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				aboutPanel.drawLines(graphics, GameCanvas.centerX, 60 - scrollOffset * 20, 20, 60, GameCanvas.screenHeight-120, Graphics.HCENTER);
				// 绘制滚动方向
				if((scrollOffset != 0 || scrollOffset + SCROLL_LINES < aboutPanel.lineCount)) {
					if(scrollOffset < aboutPanel.lineCount - SCROLL_LINES) {
						if(scrollOffset != 0) {
							graphics.drawString("上", 50 + GameCanvas.offsetX, GameCanvas.screenHeight - 20 - 4, 0);
							graphics.drawString("下", 75 + GameCanvas.offsetX, GameCanvas.screenHeight - 20 - 4, 0);
						} else {
							graphics.drawString("下", 75 + GameCanvas.offsetX, GameCanvas.screenHeight - 20 - 4, 0);
						}
							
					} else {
						graphics.drawString("上", 50 + GameCanvas.offsetX, GameCanvas.screenHeight - 20 - 4, 0);
					}
				}

			} else if (animPhase == 2) {
				// 缩小动画
				zoomStep --;
				if (zoomStep < 0) {
					zoomStep = 0;
					animPhase = 0;
					// 返回主界面
					if(type == 1) state = 0;
					else if(type == 2 && variant==1) state = 0;
					
				}
			}
			break;
		case 6:
			// 确认退出
			graphics.setColor(0x0);
			graphics.fillRect(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);                 // 背景
			graphics.setColor(0xFFFFFF);
			// Key -6 returns to page 0 and key -7 exits, matching the labels drawn at the left and
			// right corners.
			graphics.drawString("确认退出", GameCanvas.centerX+ GameCanvas.offsetX, GameCanvas.centerY, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("否", 0 + GameCanvas.offsetX, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("是", GameCanvas.screenWidth + GameCanvas.offsetX, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.RIGHT);
			break;
			
		case 7:
			// 更多游戏
			graphics.drawImage(moreGamesImage, 0, 0, 0);			
			graphics.setColor(0xFFFFFF);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.drawString("更多精彩游戏", GameCanvas.centerX, GameCanvas.centerY - 20, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("尽在游戏频道", GameCanvas.centerX, GameCanvas.centerY, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("wap.game.example", GameCanvas.centerX, GameCanvas.centerY + 20, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("确认", 0, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("退出", GameCanvas.screenWidth, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.RIGHT);
			
			break;
			
		case 8:
			// 绘制按钮			
			canvas.draw(GameCanvas.centerX, GameCanvas.centerY,  0, 0, 0, graphics);		
			// The first call draws the base. The second passes 8 + cursor, which is 8 for cursor 0
			// and 9 for cursor 1.
			canvas.draw(GameCanvas.centerX, GameCanvas.centerY,  (8 + cursor), 0, 0, graphics);
			graphics.drawString("确定", 0 + 20+ GameCanvas.offsetX, GameCanvas.screenHeight-10, Graphics.BOTTOM | Graphics.LEFT);
			
			break;
		case 9:
			// 返回主菜单
			graphics.setColor(0x0);
			graphics.fillRect(0 + GameCanvas.offsetX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);                 // 背景
			graphics.setColor(0xFFFFFF);
			graphics.drawString("确认回主菜单", GameCanvas.centerX+ GameCanvas.offsetX, GameCanvas.centerY, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("否", 0 + GameCanvas.offsetX, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("是", GameCanvas.screenWidth + GameCanvas.offsetX, GameCanvas.screenHeight-4, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 10:
			// 基本界面图像
			graphics.drawImage(attributeImages[0],  GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
			if(!merging) {
				graphics.drawImage(produceImages[0], GameCanvas.centerX, GameCanvas.centerY-75, Graphics.HCENTER | Graphics.VCENTER);
				// Five product cells: the first four show their level, and the fifth shows
				// shotsLeft.
				for(int i=0; i<5; i++){
					graphics.setClip(gridOrigin[0] +i*26 -9, gridOrigin[1] -23, produceImages[6].getWidth()/5, produceImages[6].getHeight());
					graphics.drawImage(produceImages[6], gridOrigin[0]+i*26-9-produceImages[6].getWidth()*i/5, gridOrigin[1]-23, Graphics.LEFT | Graphics.TOP);
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					if(i<4){
						GameUtils.drawOutlinedString(graphics, "Lv"+midlet.canvas.player.ballCounters[i], gridOrigin[0]+i*26-9+25, gridOrigin[1]-23+25, Graphics.RIGHT | Graphics.BOTTOM, 0xFF);
					}else{
						GameUtils.drawOutlinedString(graphics, "" + midlet.canvas.player.shotsLeft, gridOrigin[0]+i*26-9+25, gridOrigin[1]-23+25, Graphics.RIGHT | Graphics.BOTTOM, 0xFF);
					}
					
				}
				
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			} else {
				graphics.drawImage(produceImages[3], GameCanvas.centerX, GameCanvas.centerY-75, Graphics.HCENTER | Graphics.VCENTER);
				
				// 合成 / 产物
				graphics.setClip(slotPositions[2][0] - produceImages[4].getWidth() / 4,  slotPositions[2][1]-10 - produceImages[4].getHeight()/2, produceImages[4].getWidth() / 2, produceImages[4].getHeight());
				if(selectedItems[0]!=-1 && selectedItems[1]!=-1){
					graphics.drawImage(produceImages[4], slotPositions[2][0] -  produceImages[4].getWidth() * 3 / 4, slotPositions[2][1]-10 - produceImages[4].getHeight()/2, Graphics.LEFT | Graphics.TOP);
				}else{
					graphics.drawImage(produceImages[4], slotPositions[2][0] -  produceImages[4].getWidth() / 4, slotPositions[2][1]-10 - produceImages[4].getHeight()/2, Graphics.LEFT | Graphics.TOP);
				}
				// 第一个材料
				if(selectedItems[0]!=-1) {
					// Material icons come from stuffImage, split into ten frames; the slot's
					// material index picks the frame.
					graphics.setClip(slotPositions[0][0]-8, slotPositions[0][1]-18, midlet.canvas.stuffImage.getWidth() / 10, midlet.canvas.stuffImage.getHeight());
					graphics.drawImage(midlet.canvas.stuffImage, (slotPositions[0][0]-8) - selectedItems[0] * midlet.canvas.stuffImage.getWidth() / 10, slotPositions[0][1]-18, Graphics.LEFT | Graphics.TOP);
				}
				if(selectedItems[1]!=-1) {
					// 第二个材料
					graphics.setClip(slotPositions[1][0]-8, slotPositions[1][1]-18, midlet.canvas.stuffImage.getWidth() / 10, midlet.canvas.stuffImage.getHeight());
					graphics.drawImage(midlet.canvas.stuffImage, (slotPositions[1][0]-8) - selectedItems[1] * midlet.canvas.stuffImage.getWidth() / 10, slotPositions[1][1]-18, Graphics.LEFT | Graphics.TOP);
				}
				//合成产物
				graphics.setClip(slotPositions[3][0]-7, slotPositions[3][1]-20, produceImages[6].getWidth()/5, produceImages[6].getHeight());
				// The product icon uses frame selectedSlot of the five-frame product strip.
				graphics.drawImage(produceImages[6], (slotPositions[3][0]-7)-produceImages[6].getWidth()*selectedSlot/5, slotPositions[3][1]-20, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if(selectedSlot<4){
					GameUtils.drawOutlinedString(graphics, "Lv"+midlet.canvas.player.ballCounters[selectedSlot], slotPositions[3][0]-7+25, slotPositions[3][1]-20+25, Graphics.RIGHT | Graphics.BOTTOM, 0xFF);
				}else{
					GameUtils.drawOutlinedString(graphics, "" + midlet.canvas.player.shotsLeft, slotPositions[3][0]-7+25, slotPositions[3][1]-20+25, Graphics.RIGHT | Graphics.BOTTOM, 0xFF);
				}

				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			}
				// 材料清单
			graphics.drawImage(produceImages[1], GameCanvas.centerX, GameCanvas.centerY - 10, Graphics.HCENTER | Graphics.VCENTER);
			// length walks from 0 to 9 across two rows of five, so the cell at row i, column j
			// shows material i*5 + j. Its count is blue when above 0 and red at 0.
			int length=0;
			for(int i=0; i<2; i++) {
				for(int j=0; j<5; j++) {
					graphics.setClip(60+j*26, 138+i*27, midlet.canvas.stuffImage.getWidth() / 10, midlet.canvas.stuffImage.getHeight());
					graphics.drawImage(midlet.canvas.stuffImage, (60+j*26) - length * midlet.canvas.stuffImage.getWidth() / 10, 138+i*27, Graphics.LEFT | Graphics.TOP);
					int color=0xFF0000;
					if(midlet.canvas.player.blockedTypes[length] > 0){
						color=0xFF;
					}
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameUtils.drawOutlinedString(graphics, "" + midlet.canvas.player.blockedTypes[length], 60+j*26+25, 138+i*27+25, Graphics.RIGHT | Graphics.BOTTOM, color);
					length++;
				}
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.drawImage(produceImages[2], GameCanvas.centerX, GameCanvas.centerY+65, Graphics.HCENTER | Graphics.VCENTER);

			// The text names the product under the cursor. For products 0 to 3 the second line is
			// the comboNames entry for the current level; product 4 always uses entry 0.
			if(panelMode==0){
				graphics.drawImage(produceImages[5],gridOrigin[0]+cursorIndex*26, gridOrigin[1], Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawString("合成："+midlet.canvas.shopItemNames[cursorIndex], textX, textY, Graphics.TOP | Graphics.LEFT);
				if(cursorIndex<4)
					graphics.drawString("" + midlet.canvas.comboNames[cursorIndex][midlet.canvas.player.ballCounters[cursorIndex]], textX, textY+20, Graphics.TOP | Graphics.LEFT);
				else
					graphics.drawString("" + midlet.canvas.comboNames[cursorIndex][0], textX, textY+lineHeight, Graphics.TOP | Graphics.LEFT);
			} else if(panelMode==1){
				// The text depends on the slot: a material name or a "no material" note for slots
				// 0 and 1, the combine label for slot 2, and the picked product with its level
				// entry for slot 3.
				graphics.drawImage(produceImages[5],slotPositions[cursorIndex][0], slotPositions[cursorIndex][1], Graphics.HCENTER | Graphics.VCENTER);
				if(cursorIndex < 2) {
					if(selectedItems[cursorIndex]!=-1)	graphics.drawString("" + midlet.canvas.materialNames[selectedItems[cursorIndex]], textX, textY, Graphics.TOP | Graphics.LEFT);
					else graphics.drawString("无材料!", textX, textY, Graphics.TOP | Graphics.LEFT);
				} else if(cursorIndex == 2) {
					graphics.drawString("合成", textX, textY, Graphics.TOP | Graphics.LEFT);
				} else if(cursorIndex == 3) {
					graphics.drawString("合成："+midlet.canvas.shopItemNames[selectedSlot], textX, textY, Graphics.TOP | Graphics.LEFT);
					if(selectedSlot<4)
						graphics.drawString("" + midlet.canvas.comboNames[selectedSlot][midlet.canvas.player.ballCounters[selectedSlot]], textX, textY+lineHeight, Graphics.TOP | Graphics.LEFT);
					else
						graphics.drawString("" + midlet.canvas.comboNames[selectedSlot][0], textX, textY+lineHeight, Graphics.TOP | Graphics.LEFT);
				}
			} else if(panelMode==2){
				// Column is cursorIndex mod 5 and row is 0 or 1. For example, cursorIndex 7 marks
				// x 67 + 2*26 = 119 and y 160 + 30 = 190.
				graphics.drawImage(produceImages[5],listOrigin[0]+(cursorIndex<5?cursorIndex:(cursorIndex-5))*26 , listOrigin[1]+(cursorIndex<5?0:1)*30, Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawString("" + midlet.canvas.materialNames[cursorIndex], textX, textY, Graphics.TOP | Graphics.LEFT);
			}
			// 显示合成结果
			if(resultCode==1){
				//合成成功
				graphics.setColor(0x0);
				// All three popups use a 120 by 50 black box centered on screen, with white
				// outlines one pixel outside it and two pixels inside it.
				graphics.fillRect(GameCanvas.centerX-60, GameCanvas.centerY-25, 120, 50);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(GameCanvas.centerX-60-1, GameCanvas.centerY-25-1, 120+2, 50+2);
				graphics.drawRect(GameCanvas.centerX-60+2, GameCanvas.centerY-25+2, 120-4, 50-4);
				GameUtils.drawOutlinedString(graphics, "合成成功", GameCanvas.centerX, GameCanvas.centerY, Graphics.BOTTOM | Graphics.HCENTER, 0xFF);
				graphics.setColor(0xFFFFFF);
				// handleKey raises the level before this draws, so the label shows the new level.
				if(selectedSlot<4)
					graphics.drawString("合成："+midlet.canvas.shopItemNames[selectedSlot]+"LV"+midlet.canvas.player.ballCounters[selectedSlot], GameCanvas.centerX-40, GameCanvas.centerY+20+2, Graphics.BOTTOM | Graphics.LEFT);
				else
					graphics.drawString("合成："+midlet.canvas.shopItemNames[selectedSlot], GameCanvas.centerX-40, GameCanvas.centerY+20+2, Graphics.BOTTOM | Graphics.LEFT);
			} else if(resultCode==2){
				// 失败
				graphics.setColor(0x0);
				graphics.fillRect(GameCanvas.centerX-60, GameCanvas.centerY-25, 120, 50);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(GameCanvas.centerX-60-1, GameCanvas.centerY-25-1, 120+2, 50+2);
				graphics.drawRect(GameCanvas.centerX-60+2, GameCanvas.centerY-25+2, 120-4, 50-4);
				GameUtils.drawOutlinedString(graphics, "合成失败", GameCanvas.centerX, GameCanvas.centerY, Graphics.BOTTOM | Graphics.HCENTER, 0xFF0000);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("请选择正确材料！", GameCanvas.centerX-40, GameCanvas.centerY+20+2, Graphics.BOTTOM | Graphics.LEFT);
			} else if(resultCode==3){
				//无材料
				graphics.setColor(0x0);
				graphics.fillRect(GameCanvas.centerX-60, GameCanvas.centerY-25, 120, 50);				
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(GameCanvas.centerX-60-1, GameCanvas.centerY-25-1, 120+2, 50+2);
				graphics.drawRect(GameCanvas.centerX-60+2, GameCanvas.centerY-25+2, 120-4, 50-4);
				GameUtils.drawOutlinedString(graphics, "无法合成", GameCanvas.centerX, GameCanvas.centerY, Graphics.BOTTOM | Graphics.HCENTER, 0xFF0000);			
				graphics.setColor(0xFFFFFF);
				graphics.drawString("请先选择材料！", GameCanvas.centerX-40, GameCanvas.centerY+20+2, Graphics.BOTTOM | Graphics.LEFT);
			}
			break;
		}
	}

	/**
	 * 按键处理主函数
	 */
	public final void handleKey(int key) {
		// Digit keys arrive as their character codes: 50 '2', 52 '4', 53 '5', 54 '6' and 56 '8'.
		// The code pairs them with -1, -3, -5, -4 and -2 respectively.
		switch(state) {
		case 0:
			// 游戏主菜单
			if(key == 50 || key == -1) {
				// The cursor moves with -1/50 and -2/56 only on the system menu; the title menu
				// moves only with -3/52 and -4/54.
				if(type == 2 && variant==1) {
					cursor--;
					if (cursor < 1) cursor += cursorMax;
				}
			} else if(key == 56 || key == -2) {
				if(type == 2 && variant==1) {
					cursor++;
					if (cursor > cursorMax) cursor -= cursorMax;
				}
			} else if(key == 52 || key == -3) {
				cursor--;
				if (cursor < 1) cursor +=  cursorMax;
				// Setting 10 makes the title arrows jump outward for one frame in draw.
				if(type == 1) animFrame = 10;
			} else if(key == 54 || key == -4) {
				cursor++;
				if (cursor > cursorMax) cursor -= cursorMax;
				if(type == 1) animFrame = 10;
			} else if(key == 53 || key == -5) {
				// 进入对应选项页面
				if(type == 1) {
					// Sets up new-game objects and the intro text before loadMode 1 and
					// setState(3). The menu drops its canvas before the canvas drops mainMenu.
					if(cursor == 1) {                 // 开始载入关卡
						midlet.canvas.animations = new Animation[20];  // 分配精灵空间
						midlet.canvas.events = new ScriptedEvent(midlet.canvas, 40);   // 初始化文本事件
						
						midlet.canvas.storyText = new TextLayout(midlet.canvas.font);          // 初始化输出框
						String introText = "一个神秘的王国，/         一个另人闻风丧胆的女王。/一把残裂的匕首，/             却记载着 几度春秋。"; // 故事
						midlet.canvas.storyText.setText(introText, GameCanvas.screenWidth - 20, 0);
						midlet.canvas.storyText.setColors(0x42FF, 0x42FF);
						midlet.canvas.loadMode = 1;                       // 设置当前载入阶段为开始界面载入
						clearCanvas();                 // 删除对画布的引用
						midlet.canvas.mainMenu = null;                     // 删除对菜单的引用
						cursor = 0; //初始化光标位置
						// 创建并初始化精灵
						if(midlet.canvas.lightSprites != null)	{
							// Each old light sprite is released before the array is dropped; then
							// a fresh light image and an empty 40-slot array are set.
							for (int i=0; i < midlet.canvas.lightSprites.length; i++) {
								if(midlet.canvas.lightSprites[i] != null) {
									midlet.canvas.lightSprites[i].release();
									midlet.canvas.lightSprites[i] = null;
								}
							}
							midlet.canvas.lightSprites = null;
						}
						midlet.canvas.lightImage = GameUtils.loadImage("/light.png");
						midlet.canvas.lightSprites = new LightSprite[40];
						midlet.canvas.setState((byte) 3);                       // 切换游戏状态
					} else if(cursor == 4) {          // 音乐开关
						state = 1;
					} else if(cursor == 3) {          // 更多游戏
						// The app exits whether platformRequest succeeds or throws
						// ConnectionNotFoundException; the exception is only printed.
						try {
							midlet.platformRequest("http://g.game.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
						}
						midlet.exitApp();
					} else if(cursor == 2) {          // 载入进度
						// With a save, the level comes from the first stored int, loadMode 2 is
						// set, a hint is shown and the level music is loaded. Without a save, the
						// branch repeats the new-game setup, including setState(3).
						midlet.canvas.animations = new Animation[20]; // 分配精灵空间
						// 检查是否有存档，若有则载入
						if(!midlet.canvas.store.isEmpty())	{                  // 若存档存在
							midlet.canvas.level = midlet.canvas.store.loadInts()[0];
							midlet.canvas.events = new ScriptedEvent(midlet.canvas, 40);   // 初始化文本事件
							// 转入关卡加载，与选择关卡相似
							midlet.canvas.loadMode = 2;
							midlet.canvas.showRandomHint();	// 显示随机提示	
							midlet.canvas.sound.stop();
							midlet.canvas.sound.load("/mid/1.mid", -1);								
						} else {
							// 初始化事件并显示提示
							midlet.canvas.events = new ScriptedEvent(midlet.canvas, 40);   // 初始化文本事件
							midlet.canvas.storyText = new TextLayout(midlet.canvas.font);              // 初始化输出框
							String introText = "一个神秘的王国，/         一个另人闻风丧胆的女王。/一把残裂的匕首，/             却记载着 几度春秋。"; // 故事
							midlet.canvas.storyText.setText(introText, GameCanvas.screenWidth - 20, 0);
							midlet.canvas.storyText.setColors(0x42FF, 0x42FF);
							midlet.canvas.loadMode = 1;                       // 设置为开始界面载入
							// 删除引用并重新创建精灵
							if(midlet.canvas.lightSprites != null)	{
								for (int i=0; i < midlet.canvas.lightSprites.length; i++) {
									if(midlet.canvas.lightSprites[i] != null) {
										midlet.canvas.lightSprites[i].release();
										midlet.canvas.lightSprites[i] = null;
									}
								}
								midlet.canvas.lightSprites = null;
							}
							midlet.canvas.lightImage = GameUtils.loadImage("/light.png");
							midlet.canvas.lightSprites = new LightSprite[40];
							midlet.canvas.setState((byte) 3);
						}
						// Both branches end by resetting the cursor and dropping the menu's
						// references.
						cursor = 0;
						clearCanvas();
						midlet.canvas.mainMenu = null;				
					} else if(cursor == 7) {          // 帮助
						state = 4;
					} else if(cursor == 6) {          // 确认退出
						state = 6;
					} else if(cursor == 5) {          // 关于
						state = 5;
					}
				} else if(type == 2 && variant==1) {
					// Entries map in the order draw lists them: 1 crafting, 2 sound, 3 back to
					// title, 4 help.
					if(cursor == 1) {                 //合成界面
						state = 10;
					} else if(cursor == 5) {          //关闭菜单
						midlet.canvas.gameState = 4;
					} else if(cursor == 2) {          //声音开关
						// Toggling the shared flag also resumes or pauses the current music right
						// away.
						GameCanvas.musicEnabled=!GameCanvas.musicEnabled;	
						if(GameCanvas.musicEnabled) {
							midlet.canvas.sound.play();
						} else {
							midlet.canvas.sound.pause();
						}
					} else if(cursor == 4) {          //帮助
						state = 4;
					} else if(cursor == 3) {          //回主菜单
						state = 9;
					} else if(cursor == 6) {          //关于
						state = 5;
					}
				}
			} else if(key == -6) {
				// Key -6 closes the attribute page, and key -7 closes the system menu; each does
				// so by setting gameState to 4.
				if(type == 2 && variant==0) {
					midlet.canvas.gameState = 4;
				}
			} else if(key == -7) {
				if(type == 2 && variant==1) {
					midlet.canvas.gameState = 4;
				}
			}
			break;
		case 1:
			// 音乐开关		
			if(key == 53 || key == -5 || key == -6) {
				GameCanvas.musicEnabled=!GameCanvas.musicEnabled;	
				if(GameCanvas.musicEnabled) {
					midlet.canvas.sound.play();
				} else {
					midlet.canvas.sound.pause();
				}
			} else if(key == -7) {
				state = 0;
			}
			
			break;
		case 2:
			// 联网并退出提示页
			if(key == -6) {
				if(type == 1) {
					// The title menu goes back through -1, which the next draw turns into 0.
					state = -1;
				} else {
					state = 0;
				}
				
			}
			
			if(key == -7) {
				try {
					midlet.platformRequest("http://g.game.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				midlet.exitApp();
			}

			break;
		case 3:
			// 继续/新游戏选择
			if(key == 50 || key == -1) {
				// Only the title menu moves this cursor. It has two values, and moving past either
				// end lands on the other.
				if(type == 1) {
					cursor--;
					if (cursor < 0) cursor = 1;
				}
			} else if(key == 56 || key == -2) {
				if(type == 1) {
					cursor++;
					if (cursor > 1) cursor = 0;
				}
			} else if(key == 53 || key == -5) {
				// 进入对应选项页面
				// 检查存档
				midlet.canvas.animations = new Animation[20];   // 分配精灵空间
				// Continues only when a save exists and the cursor is 0. Cursor 1, or no save,
				// starts a new game with the intro text.
				if(!midlet.canvas.store.isEmpty() && cursor == 0)	{
					midlet.canvas.level = midlet.canvas.store.loadInts()[0];
					midlet.canvas.events = new ScriptedEvent(midlet.canvas, 40);	
					// 设置加载阶段
					midlet.canvas.loadMode = 2;
					midlet.canvas.showRandomHint();	// 显示随机提示		
					midlet.canvas.sound.stop();
					midlet.canvas.sound.load("/mid/1.mid", -1);								
				} else {
					// 设置事件和提示
					midlet.canvas.events = new ScriptedEvent(midlet.canvas, 40);
					midlet.canvas.storyText = new TextLayout(midlet.canvas.font);
					String introText = "一个神秘的王国，/         一个另人闻风丧胆的女王。/一把残裂的匕首，/             却记载着 几度春秋。";
					midlet.canvas.storyText.setText(introText, GameCanvas.screenWidth - 20, 0);
					midlet.canvas.storyText.setColors(0x42FF, 0x42FF);
					midlet.canvas.loadMode = 1;
					// 删除引用并重新创建精灵
					if(midlet.canvas.lightSprites != null)	{
						for (int i=0; i < midlet.canvas.lightSprites.length; i++) {
							if(midlet.canvas.lightSprites[i] != null) {
								midlet.canvas.lightSprites[i].release();
								midlet.canvas.lightSprites[i] = null;
							}
						}
						midlet.canvas.lightSprites = null;
					}
					midlet.canvas.lightImage = GameUtils.loadImage("/light.png");
					midlet.canvas.lightSprites = new LightSprite[40];
					midlet.canvas.setState((byte) 3);
				}
				
				// 最后的清理
				clearCanvas();               // 删除对画布的引用
				midlet.canvas.mainMenu = null;   // 删除对菜单的引用
			}
			
			break;
		case 4:
		case 5:
			// 帮助/关于页
			if(animPhase == 1) {
				if(key == -7) {
					// Scroll resets as the box starts to shrink, so the page opens at the top next
					// time.
					animPhase = 2;
					scrollOffset=0;
				}
				if(key == -2 || key == 56) {
					if(state==4 && scrollOffset<helpPanel.lineCount - SCROLL_LINES) {
						scrollOffset+=SCROLL_LINES;
					}
					if(state==5 && scrollOffset<aboutPanel.lineCount - SCROLL_LINES) {
						scrollOffset+=SCROLL_LINES;
					}
				}
				if(key == -1 || key == 50) {
					// Pages back by SCROLL_LINES and stops at 0.
					scrollOffset-=SCROLL_LINES;
					if(scrollOffset<0) scrollOffset=0;
				}
			}
			
			break;
		case 6:
			// 是否确认退出
			if(key == -7) {
				midlet.exitApp();
			}	
			if(key == -6) {
				state = 0;
			}	

			break;
		case 7:
			// 更多游戏
			if(key == -7) {
				// Key -7 exits at once, and key -6 makes the web request first and then exits.
				midlet.exitApp();
			}	
			if(key == -6) {
				try {
					midlet.platformRequest("http://g.game.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				midlet.exitApp();
			}	

			break;

			//回到游戏/返回菜单
		case 8:		
			// Two choices; moving past either end wraps to the other.
			if(key == 50 || key == -1) {
				if(cursor>0) cursor--;
				else cursor=1;
			} else if(key == 56 || key == -2) {
				if(cursor<1) cursor++;
				else cursor=0;
			} else if(key == 53 || key == -5) {
				// 进入对应选项页面
				if(cursor == 1) {                 // 回到游戏				
					// Returns to the game: fresh events, page 0 with cursor 1, a random hint, and
					// levelStarted cleared.
					midlet.canvas.events = new ScriptedEvent(midlet.canvas, 40);
					state = 0;
					cursor = 1;
					midlet.canvas.showRandomHint();					
					midlet.canvas.levelStarted=false;					
				} else {
					// A new type 1 menu with no canvas replaces mainMenu and the game is released.
					// The title music is reloaded and played only if music is on.
					midlet.canvas.mainMenu = new MenuScreen(null, midlet, (byte)1);
					midlet.canvas.setState((byte) 1);
					midlet.canvas.releaseGame();					
					midlet.canvas.sound.stop();
					midlet.canvas.sound.load("/mid/0.mid", -1);		
					if(GameCanvas.musicEnabled) {
						midlet.canvas.sound.play();
					}
				}
			}
			
			break;
		case 9:
			// 是否返回主页面
			if(key == -7) {
				// Builds the new title menu and loads the title music, switches state, then drops
				// this menu's canvas and releases the game.
				midlet.canvas.mainMenu = new MenuScreen(null, midlet, (byte)1);
				midlet.canvas.sound.load("/mid/0.mid", -1);		
				if(GameCanvas.musicEnabled) {
					midlet.canvas.sound.play();
				}
				midlet.canvas.setState((byte) 1);
				clearCanvas();
				midlet.canvas.releaseGame();			
			}	
			if(key == -6) {
				state = 0;
			}	
			
			break;
		case 10:
			// 合成界面
			
			// 选择产物
			if(key == 53 || key == -5) {
				// Product 0 can be picked only at level 1 or 2; its level-0 pair in recipeTable is
				// 0 and 0, which two distinct picks could never match. Products 1 to 3 can be
				// picked below level 3, and product 4 always.
				if(panelMode==0) {
					// 若能合成该物品则开始进入合成
					if((cursorIndex==0 && midlet.canvas.player.ballCounters[cursorIndex]!=0 && midlet.canvas.player.ballCounters[cursorIndex]!=3) 
							|| (cursorIndex==1 && midlet.canvas.player.ballCounters[cursorIndex]<3) || (cursorIndex==2 && midlet.canvas.player.ballCounters[cursorIndex]<3) || (cursorIndex==3 && midlet.canvas.player.ballCounters[cursorIndex]<3) || cursorIndex==4) {
						// Picking a product moves to the combine row with the cursor on the first
						// material slot.
						panelMode=1;
						merging=true;
						selectedSlot=cursorIndex;
						cursorIndex=0;
					}
				} else if(panelMode==1) {
					if(cursorIndex==2) {     // 合成
						// Both slots must be filled. Otherwise only resultCode 3 is set, and the
						// picks stay as they are.
						if(selectedItems[0]!=-1 && selectedItems[1]!=-1) {
							// Each product row in recipeTable holds one material pair per level,
							// at columns level*2 and level*2+1. For example, product 1 at level 1
							// needs materials 2 and 6. The two picks are never equal, so a match
							// means they are exactly that pair, in either order. A product already at
							// level 3 has no pair left, so a further attempt fails.
							if(selectedSlot<4) {
								// 判断是否时正确的合成材料
								if(midlet.canvas.player.ballCounters[selectedSlot]<3 && ((recipeTable[selectedSlot][midlet.canvas.player.ballCounters[selectedSlot]*2]==selectedItems[0] || recipeTable[selectedSlot][midlet.canvas.player.ballCounters[selectedSlot]*2+1]==selectedItems[0])
										&& (recipeTable[selectedSlot][midlet.canvas.player.ballCounters[selectedSlot]*2]==selectedItems[1] || recipeTable[selectedSlot][midlet.canvas.player.ballCounters[selectedSlot]*2+1]==selectedItems[1])))  {
									// The level rises first. The damage bonus applies only from
									// the second upgrade on (+10 for product 0, +2 for the
									// others). Products 1 to 3 also add 2 to defense on every
									// upgrade.
									midlet.canvas.player.ballCounters[selectedSlot]++;
									if(midlet.canvas.player.ballCounters[selectedSlot]>1){
										if(selectedSlot==0){
											midlet.canvas.player.damageTable[selectedSlot]+=10;
										}else{
											midlet.canvas.player.damageTable[selectedSlot]+=2;
										}
									}
									if(selectedSlot>0){
										midlet.canvas.player.defense+=2;
									}
									// Each successful combine uses up one of each chosen material.
									midlet.canvas.player.blockedTypes[selectedItems[0]]--;
									midlet.canvas.player.blockedTypes[selectedItems[1]]--;
									resultCode=1;
								} else {
									//合成失败
									resultCode=2;
								}
							} else if(selectedSlot==4) {
								// 道具
								if(((recipeTable[selectedSlot][0]==selectedItems[0] || recipeTable[selectedSlot][1]==selectedItems[0])
										&& (recipeTable[selectedSlot][0]==selectedItems[1] || recipeTable[selectedSlot][1]==selectedItems[1])))  {
									// Product 4 has a single pair, 0 and 2, accepted in either
									// order; each success adds one shot.
									midlet.canvas.player.shotsLeft++;
									midlet.canvas.player.blockedTypes[selectedItems[0]]--;
									midlet.canvas.player.blockedTypes[selectedItems[1]]--;
									resultCode=1;
								} else {
									//合成失败
									resultCode=2;
								}
							}
							// 清除合成选中
							selectedItems[0]=-1;
							// The picks are cleared after every combine attempt, whether it
							// succeeds or fails.
							selectedItems[1]=-1;
						} else {
							//无材料
							resultCode=3;
						}
					} else if(cursorIndex==0 || cursorIndex==1) {
						// Pressing fire on a filled material slot empties it.
						if(selectedItems[cursorIndex]!=-1) {
							selectedItems[cursorIndex]=-1;
							break;
						}
					}
				} else if(panelMode==2 && merging) {
					// 若该材料数量不为0
					if(midlet.canvas.player.blockedTypes[cursorIndex]!=0) {
						// Only materials with a nonzero count can be chosen. The first empty slot
						// takes the material unless the other slot already holds it: with picks -1
						// and 3, choosing 3 does nothing and choosing 5 gives 5 and 3. indexTable
						// maps every list position i to material i.
						if(selectedItems[0]==-1) {
							// 两个相同的需要判断
							if(selectedItems[1]!=indexTable[cursorIndex][0]) {
								selectedItems[0]=indexTable[cursorIndex][0];
								break;
							}
						} else if(selectedItems[1]==-1) {
							if(selectedItems[0]!=indexTable[cursorIndex][0]) {
								selectedItems[1]=indexTable[cursorIndex][0];
								break;
							}
						}
					}
				}
			}
			// From the top row of the list, key -1 leaves the list, to the combine row if a
			// product is picked or to the product row if not. From the bottom row it moves up
			// five.
			if(key == -1) {
				// 选择合成材料
				if(panelMode==2) {
					if(cursorIndex<5) {
						if(merging) {
							panelMode=1;
						} else {
							panelMode=0;
						}
						cursorIndex=0;
					} else cursorIndex-=5;
				}
			} else if(key == -2) {
				// Key -2 enters the material list at its first cell from either row; inside the
				// list it moves from the top row to the bottom row.
				if(panelMode!=2) {
					panelMode=2;
					cursorIndex=0;
				} else {
					if(cursorIndex<5) cursorIndex+=5;
				}
			} else if(key == -3) {
				// Moving left stops at 0 in every mode.
				cursorIndex--;
				if(panelMode==0) {
					if(cursorIndex<0) cursorIndex=0;
				} else if(panelMode==1) {
					if(cursorIndex<0) cursorIndex=0;
				} else if(panelMode==2) {
					if(cursorIndex<0) cursorIndex=0;
				}
			} else if(key == -4) {
				// Moving right stops at 4, 3 or 9 depending on the mode. In the list, it runs on
				// past the end of the top row, so 4 becomes 5, the first cell of the bottom row.
				cursorIndex++;
				if(panelMode==0) {
					if(cursorIndex>4) cursorIndex=4;
				} else if(panelMode==1) {
					if(cursorIndex>3) cursorIndex=3;
				} else if(panelMode==2) {
					if(cursorIndex>9) cursorIndex=9;
				}
			} else if(key == -7) {
				// Key -7 leaves crafting for page 0 and leaves the panel on the product row for
				// its next opening.
				panelMode=0;
				state=0;
				merging=false;
				cursorIndex=0;
			}
			break;
		}
	}

	/**
	* 清理画布引用	 */
	public final void clearCanvas() {
		// Drops only this menu's Animation reference, which pages 3 and 8 draw through.
		if (canvas != null) {
			canvas = null;   // 删除对画布的引用
		}
	}

}
