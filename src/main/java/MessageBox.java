/*
 * Runs one shared message box that shows dialogue, prompts, item lists and short title slides,
 * with x = 160 used as the screen centre. A setup call picks the mode, stores the text and sets
 * MainCanvas.hasPrompt. After that, render is called each frame to reveal characters and draw, and
 * skipOrAdvance reacts to the confirm key to finish a page, turn it or close the box. Both methods
 * move the same paging fields forward: state, charPos, stateCount and lineWidth. A backslash in
 * the text starts a colour escape whose next character is passed to TextMetrics.parseColor, and
 * neither character is drawn. Slides are separate: setSlide stores the title, subtitle and a frame
 * count, and renderSlide draws them and counts down until it clears MainCanvas.showMessage.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 消息框系统，管理多种显示模式的文本消息框（打字机效果、居中、图标、物品列表等）
 * 也处理幻灯片显示
 */
public final class MessageBox {

	/**
	 * Created lazily by getInstance, so every caller shares one box and its paging state.
	 */
	private static MessageBox instance;
	
	//=============================================
	// 消息输出框相关
	//=============================================
	
	// 矩形框中的文字
	private char[] text;
	
	// 分行缓冲区，也用作双行提示框的第二行
	private char[] textBuf;
	
	// 当前已显示到的字符位置
	private int charPos;
	
	// 最后一行的文字
	private char[] textBuf2;
    
    // 用于提示框中显示物品的图片部分
    private short[] spIcon;
	
	// 消息框上方显示的标题文字（如说话者名字）
	private String sentence = "";
	
	// 消息框当前所处的状态，用于控制显示动画
	private int state = 0;
	
	// 已逐字显示的字符计数
	private int stateCount;
	
	// 文字当前应显示的颜色
	private int color = 16777215;
	
	// 缓存一句话显示完毕后等待用户按键前文字的颜色
	private int color2 = 16777215;
	
	// 图标的颜色
	private int shadow = 16777215;
    
	// 已翻过的页数
	private int step;
	
	// 翻页提示三角的闪烁计数
	private int xLimit = 0;
	
	// 每行字数
	private int timeToTake;
	
	// 文字水平起始偏移
	private int rangeX;

	// 每页字数
	private int totalPages;

	// 当前页起始字符位置（模式9时为物品表索引）
	private int lineWidth;

	// 消息框显示模式
	private byte mode = 0;
	
	//=============================================
	// 幻灯片显示相关
	//=============================================
	
	// 幻灯片标题
	private String title;
	
	/**
	 * Second slide line, drawn below the divider in slide mode 1.
	 */
	private String subtitle;
	
	// 消息框风格资源
	public static byte[][] res;
	
	/**
	 * 构造函数，加载消息框风格资源
	 */
	private MessageBox() {
		// res is static, so the style data is read only when no earlier instance has loaded it.
		if (res == null) {
			DataInputStream in = new DataInputStream(
					this.getClass().getResourceAsStream("/s/nh.hy"));
			try {
				// 将特定的几种风格文件读入系统
				res = MathUtil.readByteArrays(in);
				in.close();
			} catch (Exception e) {
				// On a read failure the trace is printed and res stays null; construction still
				// succeeds.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 创建一个消息框（单例）
	 * @return 消息框对象
	 */
	public static MessageBox getInstance() {
		if (instance == null)
			instance = new MessageBox();
		return instance;
	}

	/**
	 * 推进逐字显示动画并绘制消息框（根据mode分发到不同模式的绘制逻辑）
	 */
	public final void render(Graphics g) {
		// State 0 reveals one visible character per frame until a page is full. State 1 waits for
		// the confirm key and drives the blinking page-turn marker.
		switch (state) {
			// An escape moves charPos by 3 in total: the backslash, the colour code and the
			// character after them. That character counts as a single reveal step.
			case 0: if (text[charPos] == '\\')
						charPos += 2;
	                charPos++;
		
					if (charPos >= text.length)
						charPos = text.length;

					// stateCount counts visible characters only. With totalPages at two rows, a
					// row width of 24 pauses after every 48 characters.
					stateCount++;

					// 满一页或全部显示完毕时停下等待按键
					if (stateCount % totalPages == 0
								|| charPos == this.text.length) {
						state = 1;
					}
					break;
			// ++xLimit runs before the test, so the counter cycles through 0 to 10. The triangle
			// shows on values 6 to 10, which is 5 of every 11 frames.
			case 1: xLimit = (++xLimit>10) ? 0 : xLimit;
				break;
		}
		
		// Modes -1, 0, 2 and 3 have no break between them. Mode -1 draws the status sheet and then
		// the caption, and every one of these modes ends by drawing the shared dialogue rows.
		switch (mode) {
			// 居中单行提示框
			case 1: GameMenu.getInstance().drawPanel(g, 22, 98, 276, 52, false);
                
                g.setColor(color);
                
                // 绘制缓冲区的文字
                for (int i = 0; i < this.text.length; i++) {
                	// Colour escapes apply here too, but horizontal positions come from the raw
                	// index i. Skipped escape characters therefore still take up slots in the
                	// centred row.
                	if (this.text[i] == '\\') {
                        color2 = TextMetrics.parseColor(this.text[i + 1], color);

                		g.setColor(color2);
                        i += 2;
                	}
                	
                	if (i < this.text.length)
                		g.drawChar(this.text[i],
                				160 - ((TextMetrics.charWidth*this.text.length)>>1) + i*TextMetrics.charWidth,
                				122 - TextMetrics.baselineShift
                				, Graphics.TOP | Graphics.LEFT);
                }
                break;
                
			// 双行提示框
			case 4: GameMenu.getInstance().drawPanel(g, 0, 83, 320, 72, false);
				g.setColor(color);
				
				// 绘制缓冲区的文字
				g.drawChars(this.text, 0, this.text.length, 160, 
					108 - TextMetrics.baselineShift
					, Graphics.TOP | Graphics.HCENTER);

				// 绘制第二行的文字
				g.drawChars(this.textBuf, 0, this.textBuf.length, 160,
					132 - TextMetrics.baselineShift
					, Graphics.TOP | Graphics.HCENTER);
			    break;
			
			// 文字加图标的提示框
			case 7:	GameMenu.getInstance().drawPanel(g, 0, 83, 320, 72, false);
				g.setColor(color);
				g.drawChars(this.text, 0, this.text.length, 160, 108 - TextMetrics.baselineShift, Graphics.TOP | Graphics.HCENTER);
				// The icon row is drawn in shadow, which is the colour passed to setIconText or
				// setIconTextPair, while the text stays white.
				g.setColor(shadow);
				Renderer.drawText(g, this.spIcon, -1, 160,
					132, 2);
			    break;
            
            // 文字加图标，右侧附加一段文字
            case 10: GameMenu.getInstance().drawPanel(g, 0, 83, 320, 72, false);
            	g.setColor(color);
            	g.drawChars(this.text, 0, this.text.length, 160, 
            		108 - TextMetrics.baselineShift
            		, Graphics.TOP | Graphics.HCENTER);
            	
            	g.setColor(shadow);
            	Renderer.drawText(g, this.spIcon, -1, 160, 
            		132, 2);
            	
            	g.setColor(color);
            	// altText is set only by setIconTextPair, and that setter is the only one that
            	// picks mode 10.
            	g.drawChars(this.altText, 0, this.altText.length, 232, 
            		123, Graphics.TOP | Graphics.HCENTER);
            	
                break;
            
            case 11: GameMenu.getInstance().drawPanel(g, 0, 120 - TextMetrics.lineHeight - TextMetrics.baselineShift - 5, 320, TextMetrics.lineHeight*3 + 10, false);
            	g.setColor(color);
            	g.drawChars(this.text, 0, this.text.length, 160, 
            			120 - TextMetrics.lineHeight - TextMetrics.baselineShift
            			, Graphics.TOP | Graphics.HCENTER);
            	
            	g.drawChars(this.textBuf2, 0, this.textBuf2.length, 
        			160 - TextMetrics.charWidth - 33, 
        			120 - TextMetrics.baselineShift
        			, Graphics.TOP | Graphics.HCENTER);
            	
            	g.setColor(this.shadow);
            	Renderer.drawText(g, null, -1, 160, 
            				120, 2);
            	Renderer.drawText(g, null, -1, 
            			160 + TextMetrics.charWidth + 17, 120, 2);
            	Renderer.drawSymbol(g, 0, 160 + TextMetrics.charWidth + 24, 
            			118, 7, 3);
            	
            	g.setColor(color);
            	g.drawChars(null, 0, 
            			((char[])null).length, 160, 
            			120 - TextMetrics.baselineShift + TextMetrics.lineHeight
            			, Graphics.TOP | Graphics.HCENTER);
            	break;
                
            // 每行5个字的多行居中提示框
            case 5: GameMenu.getInstance().drawPanel(g, 108, 
        			91 - ((this.text.length - 1) / 9)*TextMetrics.baselineShift, 110, 56 + ((this.text.length - 1) / 9)*TextMetrics.lineHeight, false);
	                // Example: with 12 characters, (12 - 1) / 5 = 2 full rows cover characters 0
	                // to 9, and textBuf2 holds characters 10 and 11.
	                g.setColor(color);
	                
	                // Each full row takes 5 characters. The last row comes from textBuf2, which
	                // show fills with the remaining 1 to 5 characters.
	                for (int i = 0; i < (this.text.length - 1) / 5; i++) { 
	                    // textBuf is reused for each row, so it must be exactly 5 long; show
	                    // allocates it when the type is 5.
	                    for (int j = i * 5; j < (i + 1) * 5; j++) {
	                        this.textBuf[j - i * 5] = this.text[j];
	                    }
	
	                    g.drawChars(this.textBuf, 0, this.textBuf.length, 160, 
	            			120 - TextMetrics.baselineShift - 
	                        ((this.text.length - 1) / 5)*TextMetrics.baselineShift + i * TextMetrics.lineHeight
	        					, Graphics.TOP | Graphics.HCENTER);
	                }
	
	                g.drawChars(this.textBuf2, 0, this.textBuf2.length, 160, 
	    				120 - TextMetrics.baselineShift + ((this.text.length - 1) / 5)*TextMetrics.baselineShift
				, Graphics.TOP | Graphics.HCENTER);
				
	                break;

            // 屏幕中央的多行文字框
            case 6: GameMenu.getInstance().drawPanel(g, 73, 66, 174, 101, false);
            	g.setColor(color);
            	// The text wraps at timeToTake characters per row, a value that show sets from a
            	// 160-pixel width for this mode.
            	for (short s = 0; s < this.text.length; s++) {
            		g.drawChar(this.text[s],
            				80 + this.rangeX + s%this.timeToTake*TextMetrics.charWidth,
            				80 + s/this.timeToTake*TextMetrics.lineHeight, Graphics.TOP | Graphics.LEFT);
            	}
            	break;
                    
			// 未能获得的物品列表
			case 9: GameMenu.getInstance().drawPanel(g, 72, 120 - (boxHeight >> 1) - 10, 176, boxHeight + 12, false);
				g.setColor(16777215);
				g.drawString("真可惜,未能获得:",
						160, 120 - ( boxHeight >> 1) +4 , Graphics.TOP | Graphics.HCENTER);
                // For the table index kept in lineWidth, entry [0] and [1] go to drawItemWithCount
                // as its leading arguments and [2] as a later one. Entries are laid out in two
                // columns 88 pixels apart with 13-pixel rows, so entry 3 sits at x 213 in the
                // second row.
                for (byte i = 0; i < Config.chestContents[this.lineWidth].length; i++) {
                	GameMenu.getInstance().drawItemWithCount(g, Config.chestContents[this.lineWidth][i][0], Config.chestContents[this.lineWidth][i][1],
                	    			125 + 88*(i&1), 120 - (boxHeight >> 1) + 6 + TextMetrics.lineHeight + (i>>1)*13, Config.chestContents[this.lineWidth][i][2], 0);
                }
				break;

			// 带状态面板的对话框，之后依次绘制标题和对话框
			case -1:
				// The sheet is moved to its side's edge before each draw: x 0 for side 0, and x
				// 280 or 320 for side 1 depending on style.
				if (GameMenu.statusSheet != null) {
					switch (GameMenu.statusSheet.side) {
						case 0: GameMenu.statusSheet.moveTo(0, 180);
							break;
						case 1: if (GameMenu.statusSheet.style == 2) {
								GameMenu.statusSheet.moveTo(280, 180);
								break;
							}
							GameMenu.statusSheet.moveTo(320, 180);
							break;
					}
					GameMenu.statusSheet.draw(g);
					GameMenu.statusSheet.update();
				}

			// 带标题的对话框
			case 0:
				// The caption tab is as wide as the caption plus 20 pixels. The text is centred by
				// using half the text width plus 10 as its centre.
				if (!this.sentence.equals("")) {
					if (GameMenu.statusSheet != null) {
						switch (GameMenu.statusSheet.side) {
							// When the sheet is on side 0, the tab is right-aligned: it starts at
							// 320 minus the tab width, and the text centre sits half a tab width
							// in from the right edge.
							case 0: GameMenu.fillBox(g,
										320 - this.sentence.length()*TextMetrics.charWidth - 20, 148,
										this.sentence.length()*TextMetrics.charWidth + 20, 26, 1110514, 993345);
								Renderer.drawString(g, this.sentence,
										320 - ((this.sentence.length()*TextMetrics.charWidth) >> 1) - 10,
										164 - TextMetrics.baselineShift, Graphics.TOP | Graphics.HCENTER, 16777215);
								break;
							case 1: GameMenu.fillBox(g, 0, 149,
										this.sentence.length()*TextMetrics.charWidth + 20, 26, 1110514, 993345);
								Renderer.drawString(g, this.sentence,
										((this.sentence.length()*TextMetrics.charWidth) >> 1) + 10,
										164 - TextMetrics.baselineShift, Graphics.TOP | Graphics.HCENTER, 16777215);
								break;
						}
					} else {
						// With no status sheet the tab sits on the left and its text is drawn 4
						// pixels higher than with a sheet.
						GameMenu.fillBox(g, 0, 149,
								this.sentence.length()*TextMetrics.charWidth + 20, 26, 1110514, 993345);
						Renderer.drawString(g, this.sentence,
								((this.sentence.length()*TextMetrics.charWidth) >> 1) + 10,
								160 - TextMetrics.baselineShift, Graphics.TOP | Graphics.HCENTER, 16777215);
					}
				}

			// 普通对话框
			case 2:
			// Only characters from lineWidth, the start of the current page, up to charPos are
			// drawn. This gives the typewriter reveal and clears the previous page.
			case 3: GameMenu.fillBox(g, 0, 175, 320, 65, 1110514, 993345);
				
                	// len counts visible characters drawn so far on this page, offset by
                	// lineWidth. Its distance from lineWidth picks the row and column, so escape
                	// characters never shift the layout.
                	int len = this.lineWidth;
                	
					int tmp = charPos; // 保存当前位置
					int letterX;
					int letterY;
					
					// 缓冲区内每个字单独处理
					g.setColor(color);
					for (int i = this.lineWidth; i < tmp; i++) {
						// "\" 代表颜色变换
						if (text[i] == '\\') {
							// The escape colour persists for the rest of the page and is kept in
							// color2. skipOrAdvance copies it into color, so the next page starts
							// in it.
							color2 = TextMetrics.parseColor(this.text[i + 1], color);

							g.setColor(color2);
							
							i += 2;
						}

						// 判断字的坐标(X轴)
						letterX = 7 + 8 + this.rangeX
							+ ((len - this.lineWidth)%this.timeToTake)*TextMetrics.charWidth;
						
						// 判断字的坐标(Y轴)
						letterY = 197 - TextMetrics.baselineShift
							+ ((len - this.lineWidth)/this.timeToTake)*25;
						
						// 绘制这个字
						g.drawChar(this.text[i], letterX, letterY, Graphics.TOP | Graphics.LEFT);
						
						// Example: with a row width of 24, the 25th visible character gives len -
						// lineWidth = 24. That lands in column 0 of the second row, 25 pixels
						// lower.
						len++;
					}
					
					// 一页显示完毕时在底部闪烁翻页三角
					if (xLimit > 5 && state == 1) {
						// The green marker shows only while waiting in state 1, during the blink
						// frames counted above.
						g.setColor(65280);
						g.fillTriangle(160, 235, 155, 232, 165, 232);
				}
			    break;
		}
	}

	/**
	 * 按键处理（按确定键翻页或关闭）
	 */
	public final void skipOrAdvance() {
		// Nothing happens unless this key is pressed, and each press moves at most one step:
		// either it finishes the page or it turns the page.
		if (Engine.isKeyPressed(4112)) {
			switch (state) {
				case 0: // 逐字显示中，直接显示完当前页
						// Uses the same stepping as state 0 in render, repeated until the page is
						// full or the text ends. The rest of the page appears at once.
						while (true) {
						    if (this.text[charPos] == '\\') {
                    			charPos++;
			                    charPos++;
                    		}

		                    charPos++;
							if (charPos >= this.text.length)
								charPos = this.text.length;
							stateCount++;
							// This must match the stop test in render. Otherwise a skipped page
							// would end at a different character than one revealed frame by frame.
							if (stateCount % totalPages != 0 && charPos != this.text.length)
								continue;
								
							state = 1;
							break;
						}

					break;
					
				case 1: // 一页显示完毕
	                // 一段话已显示完，按确认以关闭消息窗口
					if (charPos == this.text.length) {
						MainCanvas.hasPrompt = false;
						GameMenu.statusSheet = null;
					}

	                // 将缓冲区的位置更新为最新
					lineWidth = charPos;

					// step counts turned pages and is reset by every setup call.
					step++;
					color = color2;
					state = 0;
					break;
			}
		}
	}

	/**
	 * 重置消息框，显示新的对话文本
	 * @param type 消息框类型
	 * @param content 要显示的文字
	 */
	public final void show(int type, char[] content) {
		// remark keeps the requested type, because type 12 is rewritten to 3 before the final
		// check.
		int remark = type;
		
		if (type == 12)	// 类型12按类型3显示，但文字直接显示到末尾
			type = 3;
		this.mode = (byte) type;
		
		// Modes 2 and 3 choose their own text colour (0xFF0000 and 0xFFFF00). Every other mode
		// starts white.
		switch (type) {
			case 3: color = 16776960;
				break;
			case 2: color = 16711680;
				break;
			case 5: color = 16777215;
                    this.textBuf = new char[5];
                    
                    // Example: with 10 characters, (10 - 1) / 5 = 1, so textBuf2 gets characters 5
                    // to 9. The last row therefore always has 1 to 5 characters.
                    this.textBuf2 = new char[content.length - ((content.length - 1) / 5)*5];
                    for (int i = 0; i < this.textBuf2.length; i++)
                        this.textBuf2[i] = content[i + ((content.length - 1) / 5)*5];
				break;
			case 6: color = 16777215;
					this.color2 = color;

	            	this.text = content;
                    
					// Mode 6 starts already waiting in state 1 and returns early. lineWidth is not
					// reset here.
					this.state = 1;

	            	this.step = 0;
	            	
	            	// The whole text counts as shown, so one confirm closes the box.
	            	this.charPos = content.length;
	            	this.xLimit = 0;
	            	this.stateCount = 0;
	            	
					// Example: if charWidth were 12, the row holds 160 / 12 = 13 characters.
					// rangeX would then be (160 - 156) >> 1 = 2, which centres the row in the 160
					// pixels.
					this.timeToTake = 160/TextMetrics.charWidth;
					this.rangeX = (160 - TextMetrics.charWidth*this.timeToTake) >> 1;
					this.totalPages = this.timeToTake<<1;
					MainCanvas.hasPrompt = true;
				return;
			default: color = 16777215;
				break;
		}

		this.text = content;
		this.color2 = color;
		
		this.stateCount = 0;
		this.step = 0;
		this.charPos = 0;
		this.lineWidth = 0;
		this.state = 0;
		this.xLimit = 0;
		// Dialogue rows are 290 pixels wide. rangeX splits the leftover pixels evenly on both
		// sides, and two rows make one page.
		this.timeToTake = 290/TextMetrics.charWidth;
		this.rangeX = (290 - TextMetrics.charWidth*this.timeToTake) >> 1;
		this.totalPages = this.timeToTake<<1;
		MainCanvas.hasPrompt = true;
		// With charPos one short of the end, the next render step reaches the end and enters state
		// 1. The whole text appears at once and a single confirm closes it.
		if (remark == 12)
			this.charPos = this.text.length - 1;
	}

	/**
	 * 显示未能获得的物品列表
	 * @param index 物品表索引
	 */
	public final void showTable(int index) {
		this.mode = 9;
		this.state = 1;
		
		// Two items share a row, so (n + 1) >> 1 rounds up. Example: 3 items give 2 rows, for a
		// height of 22 + lineHeight + 28.
		this.boxHeight = 22 + TextMetrics.lineHeight + ( (1+Config.chestContents[index].length)>>1)*14;
		
		// In mode 9 lineWidth holds the table index, not a character position.
		this.lineWidth = index;
		MainCanvas.hasPrompt = true;
	}
	
	/**
	 * 重置消息框，显示带标题的对话文本
	 * @param type 消息框类型
	 * @param content 要显示的文字
	 * @param speaker 标题文字（如NPC名字）
	 */
	public final void setTextWithCaption(int type, char[] content, String speaker) {
		
		// show does not touch sentence, so a caption stays on later dialogs until another
		// caption replaces it.
		this.sentence = speaker;
		// The caption must be set before show, which reads none of it. Mode -1 or 0 is needed for
		// the caption to be drawn.
		show(type, content);	
	}
	
	/**
	 * 显示带图标的提示文字
	 */
	public final void setIconText(char[] content, short[] icons, int color) {
		// Mode 7 draws the whole text at once, but the reveal counter still runs. The box closes
		// only after charPos reaches the end through render or skipOrAdvance.
		this.mode = 7;
		
        this.step = 0;
        this.charPos = 0;
        this.state = 0;
        this.xLimit = 0;
		
        this.text = content;
        this.spIcon = icons;

        this.color = 16777215;
        this.color2 = 16777215;
        // The color argument tints only the icon row, not the text.
        this.shadow = color;
        
        this.timeToTake = 290/TextMetrics.charWidth;
        this.totalPages = this.timeToTake<<1;

		MainCanvas.hasPrompt = true;
	}
	
	/**
	 * 显示带图标的提示文字，右侧附加一段文字
	 */
	public final void setIconTextPair(char[] content, short[] icons, char[] speaker, int color) {
		this.mode = 10;
		
        this.step = 0;
        this.charPos = 0;
        this.state = 0;
        this.xLimit = 0;
        
        this.text = content;
        this.spIcon = icons;
        this.altText = speaker;

        this.color = 16777215;
        this.color2 = 16777215;
        this.shadow = color;
        this.timeToTake = 290/TextMetrics.charWidth;
        this.totalPages = this.timeToTake<<1;
        
        MainCanvas.hasPrompt = true;
	}
	
	/**
	 * 双行消息框
	 */
	public final void setTwoLines(char[] chars1, char[] chars2) {
		this.mode = 4;

        this.step = 0;
        this.charPos = 0;
        this.state = 0;
        this.xLimit = 0;
        
        this.text = chars1;
        // textBuf is taken over as the second line here. A later type-5 show replaces it with a
        // fresh 5-character buffer.
        this.textBuf = chars2;
        
        color = 16777215;
        this.timeToTake = 290/TextMetrics.charWidth;
        this.totalPages = this.timeToTake<<1;
        
        MainCanvas.hasPrompt = true;
	}

	//=============================================
	// 幻灯片显示相关
	//=============================================
	
	// 幻灯片显示模式
	private int slideMode = 0;
	
	// 幻灯片显示持续时间
	private int slideStateCount = 0;
	
	/**
	 * 设置幻灯片显示
	 */
	public final void setSlide(String title, String subtitle, int stateCount, int slideMode) {
		// Each slide resets the title colour to white.
		this.titleColor = 16777215;
		this.title = title;
		this.subtitle = subtitle;
		
		this.slideStateCount = stateCount;
		
		this.slideMode = slideMode;
		
		// MainCanvas.showMessage stays set until renderSlide has counted slideStateCount below
		// zero.
		MainCanvas.showMessage = true;
	}

	/**
	 * 绘制幻灯片
	 */
	public final void renderSlide(Graphics g) {
		switch (this.slideMode) {
			// The styled box is 8 characters wide and centred on x 160.
			case 0: GameMenu.getInstance().drawStyledBox(g, 26, 160 - ( TextMetrics.charWidth << 2), 7, TextMetrics.charWidth << 3, 30);
	        	// 幻灯片标题
			    g.setColor(titleColor);
			    g.drawString(this.title, 
			    		160, 
			    		22 - TextMetrics.baselineShift
			    		, Graphics.TOP | Graphics.HCENTER);
				break;
			
			case 1: 

				// Two black lines at y 40 and 41 form the divider. The title is clipped above it
				// and the subtitle below it.
				g.setColor(0);
				g.drawLine(160 - ( TextMetrics.charWidth << 2), 40, 160 + ( TextMetrics.charWidth << 2), 40);
				g.drawLine(160 - ( TextMetrics.charWidth << 2), 41, 160 + ( TextMetrics.charWidth << 2), 41);
				g.setClip(0, 0, 320, 40);
				// The offset is lineHeight * min(20, 40 - count) / 20. With count 40 it is 0 and
				// the title sits below its clip. At count 20 or less it is a full lineHeight, and
				// the title rests with its bottom at y 36.
				Renderer.drawOutlinedText(g, this.title, 
						 160, 
						 40 + TextMetrics.lineHeight - 4 - ( TextMetrics.lineHeight*(40 - this.slideStateCount > 20 ? 20 : 40 - this.slideStateCount)/20),
						 Graphics.BOTTOM | Graphics.HCENTER
						 , 3083577
						 , 13511234);
			    
				// The subtitle mirrors the title: it starts above its clip and slides down until
				// its top rests at y 44.
				g.setClip(0, 40, 320, 40);
				Renderer.drawOutlinedText(g, this.subtitle, 
						 160, 
						 40 - TextMetrics.lineHeight + 4 + ( TextMetrics.lineHeight*(40 - this.slideStateCount > 20 ? 20 : 40 - this.slideStateCount)/20),
						 Graphics.TOP | Graphics.HCENTER
						 , 3083577
						 , 13511234);
				
				// The full-screen clip must be restored, or the rest of the frame would be limited
				// to the subtitle strip.
				g.setClip(0, 0, 320, 240);
				break;
		}

		// A slide lasts stateCount + 1 frames. showMessage is cleared once the count drops below
		// zero.
		this.slideStateCount--;
		// The count is clamped to zero so a later renderSlide call does not keep decreasing it.
		if (slideStateCount < 0) {
			this.slideStateCount = 0;
			MainCanvas.showMessage = false;
		}
	}

	// 对话框高度
	private int boxHeight;

	// 幻灯片标题颜色
	private int titleColor;

	// 模式10中右侧附加的文字
	private char[] altText;

}
