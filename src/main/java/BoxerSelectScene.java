import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

// Stages: 0 title screen, 7 choose own boxer, 9 choose opponent, 12 quit prompt, 16 text screen, 17 language menu
public final class BoxerSelectScene extends GameThread
{
	private int[] statLabelIds;   // string ids of the fighter stat labels
	private FighterStats[] entries; // selectable fighters, in list order
	
	private Boxer leftBoxer, rightBoxer; // for first and second selections
	private boolean raiseLeft, raiseRight;
	private boolean matchReady;
	private int[] boxerIds; // model ids of the selectable fighters
	private int delayTime, skipFrames;   // delay between idle punches in ms; frames to wait before loading boxers
	private int leftHeading, rightHeading; // fixed-point headings passed to the boxer models
	private int subMenuIndex;    // selected option of the quit prompt
	private int returnMode; // stage to return to from the quit prompt
	private int leftIndex, rightIndex; // index of boxer in above list and opponent - displayed in first and 2nd select
	private int savedSlot;		// stored together with the selection
	private int stageAfterFade, nextScene, nextParam; // stage entered after the fade, and scene and parameter switched to

	
	private AffineTrans transform;
	private TransformAnimator camera;
	private boolean leftArrowHighlight, rightArrowHighlight;
	
	/**
	 * String ids of the language menu entries. Their position is the index given to changeLocale.
	 */
	private static final int[] languageNameIds = {
		153, 154, 155, 156, 157 
	};
	public static final int menuItemCount = BoxerSelectScene.languageNameIds.length;
	private int menuCursor;
	
	
	public BoxerSelectScene()
	{
		menuCursor = 0;
		statLabelIds = new int[5];
		entries = null;
		leftBoxer = null;
		rightBoxer = null;
		raiseLeft = false;
		raiseRight = false;
		matchReady = false;
		boxerIds = null;
		delayTime = 0;
		skipFrames = 0;
		// These are the resting headings in 16.16, 27.0 and -27.0, that tick turns the boxers
		// back to.
		leftHeading = 27 << 16;
		rightHeading = -(27 << 16);
		subMenuIndex = 0;
		returnMode = 0;
		leftIndex = rightIndex = savedSlot = 0;
		stageAfterFade = -1;
		nextScene = -1;
		nextParam = -1;
		transform = null;
		camera = null;
		leftArrowHighlight = rightArrowHighlight = false;
		// A pending id makes the scene start in that stage instead of the title.
		if (BoxingCanvas.getInstance().returnStage != -1)
			this.stage = BoxingCanvas.getInstance().returnStage;
		else
			this.stage = 0;
		
		// string ids of the stat labels
		statLabelIds[0] = 19;
		statLabelIds[1] = 20;
		statLabelIds[2] = 21;
		statLabelIds[3] = 22;
		statLabelIds[4] = 23;
		
		// restore the last selection
		leftIndex = BoxingCanvas.getInstance().gameSettings.lastLeftIndex;
		rightIndex = BoxingCanvas.getInstance().gameSettings.lastRightIndex;
		savedSlot = BoxingCanvas.getInstance().gameSettings.lastSlot;
		
	}
	
	
	
	public final void init()
	{
		// get standard resources
		this.loadProgress = 0;
		BoxingCanvas.log("SceneMenu.start()");
		BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 15); // left arrow 
		BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 17); // right arrow 
		
		BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 14); // left arrow, pressed
		BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 16); // right arrow, pressed

		BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 42); // title background 
		BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 44); // boxer select overlay

		this.loadProgress = 10;
		
		transform = new AffineTrans();
		
		super.loadProgress = 20;
		int count = 0;
		// The list is built in two passes with the same indexOfName filter. The first pass sizes
		// the arrays and the second fills them in the same order, leaving the last slot for the
		// career boxer when unlocked.
		for (int i = 0; i < BoxingCanvas.fighters.lastIndex(); i++)
		{
			FighterStats fighter = BoxingCanvas.fighters.getItem(i);
			if (BoxingCanvas.models.indexOfName(fighter.getName()) >= 0)
				count ++;
		}
		super.loadProgress = 35;		
		// the career boxer is listed last
		if (BoxingCanvas.getInstance().gameSettings.boxerCreated)
			count ++;
		
		entries = new FighterStats[count];
		boxerIds = new int[count];
		super.loadProgress = 50;
		int j = 0;
		for (int i = 0; i < BoxingCanvas.fighters.lastIndex(); i++)
		{
			FighterStats stats = BoxingCanvas.fighters.getItem(i);
			int modelId;
			if ((modelId = BoxingCanvas.models.indexOfName(stats.getName())) >= 0)
			{
				this.entries[j] = stats;
				boxerIds[j] = modelId;
				j++;
			}
		}
		super.loadProgress = 65;
		// the career boxer is listed last
		if (BoxingCanvas.getInstance().gameSettings.boxerCreated)
		{
			this.boxerIds[count - 1] = BoxingCanvas.models.indexOfName("Career Guy");
			this.entries[count - 1] = BoxingCanvas.getInstance().gameSettings.getOwnFighter();
		}		
		this.loadProgress = 70;
		
		// get environment resources
		BoxingCanvas.getInstance().loadBonusAssets();
		super.loadProgress = 75;
		BoxingCanvas.getInstance().loadExtraAssets();
		super.loadProgress = 80;
		camera = new TransformAnimator();
		camera.setTransform(transform);     super.loadProgress = 90;
		System.gc();
		super.loadProgress = 100;
		// tick, draw and onEvent only act while active is true and stopped is false.
		active = true;
		super.stopped = false;
		BoxingCanvas.log("end of start()");
	}
	
	/**
	 * After this, stopped is true, so tick, draw and onEvent do nothing until init runs again.
	 */
	public final void release() // releases the scene's resources
	{
		BoxingCanvas.log("start of SceneMenu.end()");
		active = false;
		super.stopped = true;
		BoxingCanvas.sprites.unloadFrame(15); // left arrow 
		BoxingCanvas.sprites.unloadFrame(17); // right arrow 
		BoxingCanvas.sprites.unloadFrame(14); // left arrow, pressed
		BoxingCanvas.sprites.unloadFrame(16); // right arrow, pressed

		BoxingCanvas.sprites.unloadFrame(42); // title background 
		BoxingCanvas.sprites.unloadFrame(44); // boxer select overlay
		boxerIds = null;
		entries = null;
		transform = null;
		camera = null;
		leftBoxer = rightBoxer = null; // release the boxer models
		System.gc();  // try collecting here
		BoxingCanvas.log("end of SceneMenu.end()");
	}
	
	public final void tick(long frameTime)
	{
		if (this.active && !super.stopped)
		{			
			// After a selection change, skipFrames holds off loading for 10 ticks. Scrolling
			// quickly through the list does not load every model on the way.
			if (skipFrames < 1)
			{
				// load the boxer models that aren't loaded yet
				if (leftIndex >= 0)
				{
					// Models are loaded only in the select stages and only while the slot is null.
					// Nulling leftBoxer or rightBoxer on a selection change is what triggers the
					// reload.
					if (((this.stage == 7) || (this.stage == 9)) && (leftBoxer == null))
					{
						BoxingCanvas.getBoxerA().scene = this;
						BoxingCanvas.getBoxerA().changeCharacter(this.boxerIds[this.leftIndex], this.entries[this.leftIndex]);
						leftBoxer = BoxingCanvas.getBoxerA();
						leftBoxer.reset();
						leftBoxer.setState(1);
					}					
				}
				if (rightIndex >= 0)
				{
					if (((this.stage == 7) || (this.stage == 9)) && (rightBoxer == null))
					{
						BoxingCanvas.getBoxerB().scene = this;
						BoxingCanvas.getBoxerB().changeCharacter(this.boxerIds[this.rightIndex], this.entries[this.rightIndex]);
						rightBoxer = BoxingCanvas.getBoxerB();
						rightBoxer.reset();
						rightBoxer.setState(1);
					}					
				}
			}
			else
			{
				skipFrames --;
			}
			this.stageTime += frameTime;
						
			BoxingCanvas.sprites.updateEffects(frameTime);
			
			// On fade end, the stage held in stageAfterFade is entered. 15 makes onFinished
			// switch to nextScene instead of changing stage.
			if (BoxingCanvas.getInstance().isFadeFinished())
			{
				BoxingCanvas.getInstance().reverseFade();
				onFinished(stageAfterFade);
			}
			
			byte leftState = 0;
			byte rightState = 0;
				
			int aStage;
			switch(aStage = this.stage)
			{
				case 7:
				case 9:
					// The left boxer turns only in stage 9 after the first pick. Back in stage 7 it
					// turns back to the resting 27 << 16, and in stage 9 without raiseLeft it is
					// left where it is.
					if (raiseLeft && aStage != 7)
					{
						leftState = 2;
						if (this.leftHeading < (75 << 16))
						{
							// Read as a 16.16 product, 13107 is about 0.2, so the boxer turns about
							// 0.2 degrees-units per ms. For example, a 50 ms frame adds about 10
							// << 16. The following check clamps any overshoot to exactly 75 << 16.
							this.leftHeading += MathUtil.multiply((int) (frameTime << 16), 13107);
						}
						if (this.leftHeading > (75 << 16))
						{
							this.leftHeading = (75 << 16);
						}
					}					
					else
					{
						if (aStage == 7)
						{
							leftState = 1;
							if (this.leftHeading > (27 << 16))
							{
								this.leftHeading -= MathUtil.multiply((int) (frameTime << 16), 13107);
							}
							if (this.leftHeading < (27 << 16))
							{
								this.leftHeading = (27 << 16);
							}						
						}
					}
					updateBoxer(frameTime, this.leftIndex, this.leftBoxer, leftState);

					if (raiseRight)
					{
						rightState = 2;
						if (this.rightHeading > -(75 << 16))
						{
							this.rightHeading -= MathUtil.multiply((int) (frameTime << 16), 13107);
						}
						if (this.rightHeading < -(75 << 16))
						{
							this.rightHeading = -(75 << 16);
						}
					}
					else
					{
						if (aStage == 9)
						{
							rightState = 1;
						}
						if (this.rightHeading < -(27 << 16))
						{
							this.rightHeading += MathUtil.multiply((int) (frameTime << 16), 13107);
						}
						if (this.rightHeading > -(27 << 16))
						{
							this.rightHeading = -(27 << 16);
						}
					}
					updateBoxer(frameTime, this.rightIndex, this.rightBoxer, rightState);
					
					// stageTime is reset on confirm and grows by frameTime each tick. The match
					// therefore starts about one second after confirming, letting the guard and turn
					// play, and never while a fade runs.
					if (aStage == 9 && matchReady && stageTime > 1000 && (!BoxingCanvas.getInstance().mPaintFade))
					{
						BoxingCanvas.getInstance().careerMode = false;
						BoxingCanvas.getInstance().bout = null;
						System.gc(); // clean up before loading something else
						BoxingCanvas.getInstance().bout =
							new Track(
								0,
								boxerIds[leftIndex], leftBoxer, entries[leftIndex],
								boxerIds[rightIndex], rightBoxer, entries[rightIndex], 0, 0, 0, false, 0, 0, 6);
						// remember the selection
						BoxingCanvas.getInstance().gameSettings.lastSlot = savedSlot;
						BoxingCanvas.getInstance().gameSettings.lastLeftIndex = leftIndex;
						BoxingCanvas.getInstance().gameSettings.lastRightIndex = rightIndex;
						BoxingCanvas.getInstance().gameSettings.save();
						nextParam = -1;
						nextScene = 1;
						stageAfterFade = 15;
						BoxingCanvas.getInstance().startFadeIn(0, 8, 96);
						// This is read by the constructor as the starting stage, so coming back to
						// this scene after the match lands on the opponent select.
						BoxingCanvas.getInstance().returnStage = 7;
					}
					break;
			}
		}
	}
	
	private void drawLanguageMenu(Graphics g)
	{
		BoxingCanvas.sprites.drawFrame(g, 0, 0, 0, 0);
		BoxingCanvas.getInstance().drawString(g, 158, BoxingCanvas.getInstance().fontSpecial, 14, 14 >> 1, Graphics.LEFT | Graphics.TOP);
		// Draw the menu box        
		final int INDENT = 0;
		final int dstX = INDENT + 16;
		final int dstY = 42;
		BoxingCanvas.getInstance().drawProgressBar(g, dstX, dstY + 16 * menuCursor - 2, 90, 0);
		for (int i = 0; i < menuItemCount; i++)
		{
			BoxingCanvas.getInstance().drawString(g, languageNameIds[i],  BoxingCanvas.getInstance().fontSpecial, dstX + 4, dstY + 16 * i, Graphics.LEFT | Graphics.TOP);                                        
		}

	}
	
	
	/**
	 * Draws the background, and either the text dialog for stage 16 or a prompt that is visible
	 * for 450 of every 1024 ms.
	 */
	private void drawTitle(Graphics g)
	{
		BoxingCanvas.sprites.drawFrame(g, 42, 0, 0, 0);
		
		if (super.stage == 16)
		{
			int[] ids = new int[1];
			ids[0] = 70;
			BoxingCanvas.getInstance().drawDialog(g, (char)2, 132, 140, ids, -1, -1);
		}
		else
		{
			// blinking prompt
			if ((stageTime & 1023) < 450)
				BoxingCanvas.getInstance().drawString(g, 139, BoxingCanvas.getInstance().fontSpecial, 73, 206, Graphics.LEFT | Graphics.TOP);
		}
	}
	private void drawBoxerSelect(Graphics g)
	{
		if (g == null)
			return;
		int stage = super.stage;
	
		BoxingCanvas.sprites.drawFrame(g, 0, 0, 0, 0);
		final Graphics3D r3d = BoxingCanvas.g3d;
		// 3D drawing is bound here and released before the 2D cards are drawn on top.
		r3d.bind(g);
		
		// camera for the left boxer
		camera.snapPose(163840, 327680, 655360, 163840, 290816, 0);
		Boxer aBoxer = this.leftBoxer;
		// draw left boxer
		if (this.leftIndex >= 0)
		{
			if (aBoxer != null)
			{
				aBoxer.setHeading(this.leftHeading);
				aBoxer.setPosition(0, 0);
				aBoxer.render(r3d, transform);
			}
		}
		
		// The first boxer is flushed before the camera moves. The right camera mirrors the left
		// one's x values (±163840, which is 2.5 in 16.16).
		r3d.flush();		
		// camera for the right boxer
		camera.snapPose(-163840, 327680, 655360, -163840, 290816, 0);
		aBoxer = this.rightBoxer;
		if (this.rightIndex >= 0)
		{
			if (aBoxer != null)
			{
				aBoxer.setHeading(this.rightHeading);
				aBoxer.setPosition(0, 0);
				aBoxer.render(r3d, transform);
			}
		}
		
		// The overlay is drawn at half the width and a quarter of the height, between the boxers
		// and the cards.
		BoxingCanvas.sprites.drawFrame(g, 44, 0, (BoxingCanvas.getInstance().getWidth() >> 1), (BoxingCanvas.getInstance().getHeight() >> 2));
		
		r3d.flush();
		r3d.release(g);
		
		// A card gets the bright frame while its side is the one being chosen, and the dull frame
		// otherwise.
		if (this.leftIndex >= 0)
		{
			if (super.stage == 7)
			{
				g.setColor(0xFFFFCB1A);
				g.fillRect(6, 114, 76, 66);
				g.setColor(0xFFF08E0E);
				g.fillRect(7, 115, 74, 64);
			}
			else
			{
				g.setColor(0xFF504008); // dull card frame
				g.fillRect(6, 114, 76, 66);
			}
			
			// draw left card background
			g.setColor(0xFF000000);
			g.fillRect(8, 116, 72, 62);
			
			g.setColor(0xFFA30200);
			g.fillRect(8, 116, 72, 20);
			g.setColor(0xFF490400);
			g.fillRect(9, 117, 70, 18);
			// card name
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				this.entries[leftIndex].getNickname(),
				10,
				118,
				Graphics.LEFT | Graphics.TOP);
			
			// The second name line sits one font cell below the first.
			int nameY = 120 + BoxingCanvas.getInstance().fontLarge.cellHeight;
			
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				this.entries[leftIndex].getName(),
				10,
				nameY,
				Graphics.LEFT | Graphics.TOP);
			// Draw attributes
			BoxingCanvas.getInstance().drawString(g, 19, BoxingCanvas.getInstance().fontLarge, 10, 138, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[leftIndex].handSpeed),
				78,
				138,
				Graphics.RIGHT | Graphics.TOP);
			
			BoxingCanvas.getInstance().drawString(g, 20, BoxingCanvas.getInstance().fontLarge, 10, 146, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[leftIndex].power),
				78,
				146,
				Graphics.RIGHT | Graphics.TOP);
			
			BoxingCanvas.getInstance().drawString(g, 21, BoxingCanvas.getInstance().fontLarge, 10, 154, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[leftIndex].stamina),
				78,
				154,
				Graphics.RIGHT | Graphics.TOP);
			
			BoxingCanvas.getInstance().drawString(g, 22, BoxingCanvas.getInstance().fontLarge, 10, 162, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[leftIndex].defense),
				78,
				162,
				Graphics.RIGHT | Graphics.TOP);
			
			BoxingCanvas.getInstance().drawString(g, 23, BoxingCanvas.getInstance().fontLarge, 10, 170, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[leftIndex].chin),
				78,
				170,
				Graphics.RIGHT | Graphics.TOP);
			
			// String 24 is shown while the model for this card is still waiting to load.
			if (this.leftBoxer == null)
				BoxingCanvas.getInstance().drawString(g, 24, BoxingCanvas.getInstance().fontSpecial, 10, 58, Graphics.LEFT | Graphics.TOP);
		}
		
		// This mirrors the left card, which is 72 wide at x 8. A width of 176 gives 96.
		int rightSide = BoxingCanvas.getInstance().getWidth() - 8 - 72;
		if (this.rightIndex >= 0)
		{
			if (super.stage == 9)
			{
				g.setColor(0xFFFFCB1A);
				g.fillRect(rightSide - 2, 114, 76, 66);
				g.setColor(0xFFF08E0E);
				g.fillRect(rightSide - 1, 115, 74, 64);
			}
			else
			{
				g.setColor(0xFF504008); // dull card frame
				g.fillRect(rightSide - 2, 114, 76, 66);
			}
			
			// draw right card background
			g.setColor(0xFF000000);
			g.fillRect(rightSide, 116, 72, 62);
			
			g.setColor(0xFFA30200);
			g.fillRect(rightSide, 116, 72, 20);
			g.setColor(0xFF490400);
			g.fillRect(rightSide + 1, 117, 70, 18);
			// card name
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				this.entries[rightIndex].getNickname(),
				rightSide + 2,
				118,
				Graphics.LEFT | Graphics.TOP);
			
			int nameY = 120 + BoxingCanvas.getInstance().fontLarge.cellHeight;
			
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				this.entries[rightIndex].getName(),
				rightSide + 2,
				nameY,
				Graphics.LEFT | Graphics.TOP);
			// Draw attributes
			BoxingCanvas.getInstance().drawString(g, 19, BoxingCanvas.getInstance().fontLarge, rightSide + 2, 138, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[rightIndex].handSpeed),
				rightSide + 72 - 2,
				138,
				Graphics.RIGHT | Graphics.TOP);
			
			BoxingCanvas.getInstance().drawString(g, 20, BoxingCanvas.getInstance().fontLarge, rightSide + 2, 146, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[rightIndex].power),
				rightSide + 72 - 2,
				146,
				Graphics.RIGHT | Graphics.TOP);
			
			BoxingCanvas.getInstance().drawString(g, 21, BoxingCanvas.getInstance().fontLarge, rightSide + 2, 154, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[rightIndex].stamina),
				rightSide + 72 - 2,
				154,
				Graphics.RIGHT | Graphics.TOP);
			
			BoxingCanvas.getInstance().drawString(g, 22, BoxingCanvas.getInstance().fontLarge, rightSide + 2, 162, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[rightIndex].defense),
				rightSide + 72 - 2,
				162,
				Graphics.RIGHT | Graphics.TOP);
			
			BoxingCanvas.getInstance().drawString(g, 23, BoxingCanvas.getInstance().fontLarge, rightSide + 2, 170, Graphics.LEFT | Graphics.TOP);
			BoxingCanvas.getInstance().fontLarge.drawString(g,
				Integer.toString(this.entries[rightIndex].chin),
				rightSide + 72 - 2,
				170,
				Graphics.RIGHT | Graphics.TOP);
			
			if (rightBoxer == null)
				BoxingCanvas.getInstance().drawString(g, 24, BoxingCanvas.getInstance().fontSpecial, BoxingCanvas.getInstance().getWidth() - 10, 58, Graphics.RIGHT | Graphics.TOP);
		}
		
		if (stage == 7)
			BoxingCanvas.getInstance().drawString(g, 122, BoxingCanvas.getInstance().fontSpecial, 14, 14 >> 1, Graphics.LEFT | Graphics.TOP);
		else
			if (stage == 9)
				BoxingCanvas.getInstance().drawString(g, 123, BoxingCanvas.getInstance().fontSpecial, 14, 14 >> 1, Graphics.LEFT | Graphics.TOP);
		// draw navigational
		BoxingCanvas.sprites.drawFrame(g, this.leftArrowHighlight ? 14 : 15, 0, (super.stage == 7 ? 8 : rightSide) - 2, 147);
		// The arrows flank the card being chosen, 2 px left of it and 2 px past its right edge.
		BoxingCanvas.sprites.drawFrame(g, this.rightArrowHighlight ? 16 : 17, 0, (super.stage == 7 ? 8 : rightSide) + 72 + 2, 147);
		// The highlights are set by the key handler and last for one drawn frame.
		this.leftArrowHighlight = false;
		this.rightArrowHighlight = false;
	}
	
	// mode 1 throws a punch now and then while idle, 2 puts the boxer into state 0
	private void updateBoxer(long frameTime, int index, Boxer boxer, byte mode)
	{
		if (index >= 0)
		{
			if (boxer != null)
			{
				if (mode == 1)
				{
					// delayTime is shared by both boxers. In any stage only one side is passed
					// mode 1, so only one boxer counts it down at a time. Stage 7 gives the left
					// side 1, and stage 9 gives the right side 1 until it is confirmed.
					if (boxer != null && this.delayTime < 0 && boxer.state == 1)
					{
						// now and then throw a punch while idle
						int r = (BoxingCanvas.random.nextInt(4) % 4);
						short[] idlePunchStates = {
							4,
							4,
							46 };
						if (r >= 0 && r < 3)
							boxer.setState(idlePunchStates[r]);
						delayTime = 2000;
					}
					else
					{
						delayTime -= frameTime;
					}
				}
				else
				{
					if (mode == 2)
					{
						if (boxer != null)
						{
							if (boxer.state != 0)
							{
								boxer.setState(0);
							}
						}
					}
					else
					{
						if (mode != 0)
						{
							System.err.println("invalid boxer mode passed to updateBoxerSelect()");
						}
					}
				}
				boxer.update(frameTime);
			}
		}
	}
	
	public final void draw(Graphics g)
	{
		if (this.active && !super.stopped)
		{
			// draw screen
			int aStage;
			switch(aStage = super.stage)
			{
				case 0:
				case 16:
					drawTitle(g);
					break;
				case 7:
				case 9:
					drawBoxerSelect(g);
					break;
				case 17:
					drawLanguageMenu(g);
					break;
			}
			// Soft keys are painted on every stage except the title.
			if (aStage != 0)
				BoxingCanvas.getInstance().paintSoftKeys(g);
		}		
	}
	
	public final void onEvent(int keyState, int keyAction)
	{
		if (this.active && !super.stopped)
		{
			// Input is ignored during a fade, so a second transition cannot be started on top of
			// one in progress.
			if (BoxingCanvas.getInstance().mPaintFade)
				return;
			// This key combination is handled before any stage. Its flags are cleared so it is not
			// seen again on the next event.
			if ((keyAction == 64) && (keyState & 393216) != 0)
			{
				BoxingCanvas.getInstance().clearKeyFlags(393216);
				BoxingCanvas.getInstance().openMenu();
				return;
			}
	
			switch(super.stage)
			{
				case 0:
					
					if ((keyState & 0x1000) > 0 || (keyState & 0x20) > 0 || keyAction == 4)
					{
						// start next scene depending on the saved settings
						if (BoxingCanvas.getInstance().gameSettings.firstRun)
						{
							// The current stage (0) is stored, so returning to this scene shows
							// the title again.
							BoxingCanvas.getInstance().returnStage = super.stage;
							nextParam = -1;
							nextScene = 7;
							stageAfterFade = 15;
							BoxingCanvas.getInstance().startFadeIn(0, 8, 96);
							BoxingCanvas.getInstance().gameSettings.firstRun = false;
						}
						else if (BoxingCanvas.getInstance().gameSettings.showTutorial)
						{
							BoxingCanvas.getInstance().returnStage = super.stage;
							nextParam = -1;
							nextScene = 6;
							stageAfterFade = 15;
							BoxingCanvas.getInstance().startFadeIn(0, 8, 96);											
						}
						else
						{
							// Quick start is used only when all three saved values are
							// non-negative. Track gets null models here, unlike the start from
							// stage 9.
							if (BoxingCanvas.getInstance().gameSettings.lastSlot >= 0 && BoxingCanvas.getInstance().gameSettings.lastLeftIndex >= 0 && BoxingCanvas.getInstance().gameSettings.lastRightIndex >= 0)
							{
								// The old selector is dropped and collected before the new Track
								// is allocated.
								BoxingCanvas.getInstance().careerMode = false;
								BoxingCanvas.getInstance().bout = null; 
								System.gc(); // clean up before loading something else
								BoxingCanvas.getInstance().bout =
									new Track(
										0,
										boxerIds[BoxingCanvas.getInstance().gameSettings.lastLeftIndex], null, entries[BoxingCanvas.getInstance().gameSettings.lastLeftIndex],
										boxerIds[BoxingCanvas.getInstance().gameSettings.lastRightIndex], null, entries[BoxingCanvas.getInstance().gameSettings.lastRightIndex], 0, 0, 0, false, 0, 0, 6);
								nextParam = -1;
								nextScene = 1;
								stageAfterFade = 15;											
							}
							else
							{
								nextParam = -1;
								nextScene = 7;
								stageAfterFade = 15;
							}
							BoxingCanvas.getInstance().returnStage = super.stage;
							BoxingCanvas.getInstance().startFadeIn(0, 8, 96);
						}
						BoxingCanvas.getInstance().clearKeyFlags(4128);
						BoxingCanvas.getInstance().resetKeyAction();
						break;
					}
					if ((keyState & 0x80000) != 0)
					{
						BoxingCanvas.getInstance().exitGame();
						BoxingCanvas.getInstance().clearKeyFlags(524288);
						BoxingCanvas.getInstance().resetKeyAction();
					}
					break;
				case 7:
					// choose the player's boxer
				case 9:
					// choose the opponent
					boolean arrowPressed = false;
					if ((keyState & 32784) > 0)
					{
						// change boxer on screen
						if (super.stage == 7)
						{
							leftBoxer = null;
							System.gc();
							// Step back, wrap to the last entry, then skip the index held by the
							// other side, wrapping again. With 8 entries, left 0 and right 7 give
							// 0 → 7 → 6.
							this.leftIndex--;
							if (this.leftIndex < 0)
								this.leftIndex = this.boxerIds.length - 1;
							if (this.leftIndex == this.rightIndex)
								this.leftIndex--;
							if (this.leftIndex < 0)
								this.leftIndex = this.boxerIds.length - 1;
						}
						else
							if (super.stage == 9)
							{
								// Once the opponent is confirmed, its index is frozen until the
								// player backs out to stage 7.
								if (!raiseRight)
								{
									rightBoxer = null;
									System.gc();
									rightIndex--;
									if (rightIndex < 0)
										rightIndex = boxerIds.length - 1;
									if (this.rightIndex == this.leftIndex)
										this.rightIndex--;
									// constrain limits
									if (this.rightIndex < 0)
										this.rightIndex = this.boxerIds.length - 1;
								}
							}
						arrowPressed = true;
						leftArrowHighlight = true;
						BoxingCanvas.getInstance().clearKeyFlags(32784);
					}
					else
						if ((keyState & 65600) > 0)
						{
							// change boxer on screen
							if (super.stage == 7)
							{
								leftBoxer = null;
								System.gc();
								// Same as stepping back, in the other direction. With 8 entries,
								// left 7 and right 0 give 7 → 0 → 1.
								this.leftIndex++;
								if (this.leftIndex >= this.boxerIds.length)
									this.leftIndex = 0;
								if (this.leftIndex == this.rightIndex)
									this.leftIndex++;
								if (this.leftIndex >= this.boxerIds.length)
									this.leftIndex = 0;
							}
							else
								if (super.stage == 9)
								{
									if (!raiseRight)
									{
										rightBoxer = null;
										System.gc();
										rightIndex++;
										if (rightIndex >= boxerIds.length)
											rightIndex = 0;
										if (this.rightIndex == this.leftIndex)
											this.rightIndex++;
										// constrain limits
										if (this.rightIndex >= this.boxerIds.length)
											this.rightIndex = 0;
									}
								}
							arrowPressed = true;
							rightArrowHighlight = true;
							BoxingCanvas.getInstance().clearKeyFlags(65600);
						}
						else
							if ((keyState & 0x1000) > 0 || (keyState & 0x20) > 0 || keyAction == 4)
							{
								// confirm the boxer once its model has loaded
								if (super.stage == 7 && this.leftIndex >= 0 && leftBoxer != null)
								{
									onFinished(9);
								}
								else
									if (super.stage == 9 && this.rightIndex >= 0 && rightBoxer != null)
									{
										matchReady = true;
										stageTime = 0;
										this.raiseRight = true;
									}
								BoxingCanvas.getInstance().resetKeyAction();
							}
							else if (keyAction == 8)
							{
								if (super.stage == 7)
								{
									BoxingCanvas.getInstance().openMenu();
								}
								else
									if (super.stage == 9)
									{
										// return to previous boxer select screen
										raiseRight = false;
										onFinished(7);
									}
								BoxingCanvas.getInstance().resetKeyAction();
							}
					// The ten-tick wait applies after either arrow key, even when the stage-9
					// selection is frozen.
					if (arrowPressed)
					{
						// wait before loading the newly selected boxer
						skipFrames = 10;
					}
					break;
				case 12:
					if (keyAction == 4 || (keyState & 0x1000) > 0 || (keyState & 0x20) > 0)
					{
						if (subMenuIndex == 0)
						{
							BoxingCanvas.getInstance().resetKeyAction();
							BoxingCanvas.getInstance().resetKeyState();
							BoxingCanvas.getInstance().exitGame();
							break;
						}
					}
					// Back, or confirm on option 1, returns to the stage saved when the prompt
					// opened. Confirm on option 0 was handled above.
					if (keyAction == 8 || ((keyAction == 4 || (keyState & 0x1000) > 0 || (keyState & 0x20) > 0) && subMenuIndex == 1))
					{
						onFinished(returnMode);
						BoxingCanvas.getInstance().resetKeyAction();
						BoxingCanvas.getInstance().resetKeyState();
						return;
					}	
					if ((keyState & 0x2000) > 0 || (keyState & 4) > 0 || (keyState & 0x4000) > 0 || (keyState & 0x100) > 0)
					{
						// The prompt has two options, so any up or down key toggles between 0 and
						// 1.
						subMenuIndex = (subMenuIndex + 1) % 2;
						BoxingCanvas.getInstance().resetKeyState();
					}	
							
					break;
				case 16:
					// Any of these closes the text screen and returns to the title.
					if (keyAction == 1024 || keyAction == 8 || (keyState & 0x1020) != 0)
					{
						onFinished(0);
						BoxingCanvas.getInstance().clearKeyFlags(4128);
						BoxingCanvas.getInstance().resetKeyAction();
					}
					break;
				case 17:
					// keys of the language menu
					if ((keyState & 0x2004) != 0)
					{
						// Adding menuItemCount keeps the remainder non-negative, so with 5 items
						// the cursor goes from 0 to 4.
						menuCursor = (menuCursor + menuItemCount - 1) % menuItemCount;
						BoxingCanvas.getInstance().clearKeyFlags(8196);
					}
					if ((keyState & 0x4100) != 0)
					{
						menuCursor = (++menuCursor) % menuItemCount;
						BoxingCanvas.getInstance().clearKeyFlags(16640);
					}	
					if ((keyState & 0x1000) != 0 ||  keyAction == 4)
					{
						// The cursor index is passed as-is, so the order of languageNameIds is the
						// order changeLocale receives.
						BoxingCanvas.getInstance().changeLocale(menuCursor);
						onFinished(0);
						break;
					}
					break;
			}
		}
	}
	
	public final void onFinished(int mode) // switches to the given stage
	{
		BoxingCanvas.sprites.stopEffects();
		switch(mode)
		{
			case 0:
				BoxingCanvas.getInstance().setSoftKeys(-1, -1);		break;
			case 7:
				// Coming back from stage 9, the headings are kept so tick turns the left boxer
				// back instead of snapping it.
				if (super.stage != 9)
				{
					BoxingCanvas.getInstance().bout = null;
					System.gc();
					leftHeading = 27 << 16;
					rightHeading = -(27 << 16);
				}				
				raiseLeft = false;
				delayTime = 2000;
				if (this.leftIndex < 0)
					this.leftIndex = 6;

				if (this.rightIndex < 0)
					this.rightIndex = 7;
				// Reaching boxer select clears showTutorial and saves it, so later title starts
				// skip the tutorial branch.
				BoxingCanvas.getInstance().gameSettings.showTutorial = false;
				BoxingCanvas.getInstance().gameSettings.save();
				
				BoxingCanvas.getInstance().setSoftKeys(4, 64);
				break;
			case 9:
				if (super.stage == 7)
				{
					raiseLeft = true;
					matchReady = false;
				}
				delayTime = 2000;
				if (this.rightIndex < 0)
					this.rightIndex = 0;
				BoxingCanvas.getInstance().setSoftKeys(4, 64);
				break;
			case 12:
				// This must be taken before stage is overwritten below, so the prompt can return
				// to the stage that opened it.
				returnMode = super.stage; // stage to go back to
				subMenuIndex = 0;
				BoxingCanvas.getInstance().setSoftKeys(4, 8);
				
				BoxingCanvas.getInstance().wrapStringIndex(25, BoxingCanvas.getInstance().fontLarge, 116);
				break;
			// This returns before stage is assigned, so the scene switch leaves the stage
			// unchanged.
			case 15:
				// after the fade: switch to the chosen scene
				if (nextParam != -1)
				{
					BoxingCanvas.getInstance().switchScene(nextScene, nextParam);
				}
				else
				{
					BoxingCanvas.getInstance().switchScene(nextScene, -1);
				}
				return;
			case 16:
				BoxingCanvas.getInstance().wrapStringIndex(141, BoxingCanvas.getInstance().fontLarge, 126);
				BoxingCanvas.getInstance().setSoftKeys(1024, -1);
				break;
			case 17:  // language menu
				menuCursor = 0;
				BoxingCanvas.getInstance().setSoftKeys(4, -1);
				break;
		}
		// Stage-entry setup above runs first, then the stage is set. Resetting stageTime restarts
		// the title blink and the one-second match wait. Clearing the key state stops the
		// triggering key from being handled again by the new stage.
		super.stage = mode;
		stageTime = 0;
		BoxingCanvas.getInstance().resetKeyState();
		BoxingCanvas.getInstance().resetKeyAction();
	}
}
