/*
 * Plays a looping, timed heads-up overlay on top of the camera frame. The frame is first drawn
 * through a red thermal shader, and then a scene2d Group of typed text labels and atlas sprites is
 * drawn over it with a SpriteBatch, inside a 480x320 layout. A keyed EventScheduler, advanced in
 * draw by terminator_t, drives the whole sequence. Four AnimationInfo slots (bottom right, top
 * left, center, lower left) type out string lists through showAnimation, and each list's done
 * callback clears finished areas and starts the next lists, so one round is a chain of callbacks
 * from runAnimation that ends by tearing everything down and calling runAnimation again. Labels
 * come from a pooled LabelCache and go back to it when an area is removed, while grid, compass and
 * box sprites grow in with actions and then swap frames each draw. firstDraw must run before any
 * of this, because it creates the atlas, group and scheduler the rest uses, and restartLayer makes
 * the next draw run it again.
 */
package com.jalletor.megaphoto;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Array;
import com.jalletor.megaphoto.pacman.EventScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Color;

	/**
	 * The sprite fields (gridSprite, compassSprite, boxSprite, sniperSprite, imageSprite) are null
	 * whenever that element is off screen, and draw swaps frames only for a sprite whose animation
	 * field is also set.
	 */
	public class TerminatorEffect extends GdxEffect {
		SpriteBatch spriteBatch;
		TextureAtlas atlas;
		Group group;
		Label blinkLabel, showText3Label;
		/**
		 * Pool shared by every label this effect creates; labels taken off the group are released
		 * here and handed out again by later create calls.
		 */
		LabelCache labelCache = new LabelCache();
		/**
		 * Built in createShader; draw uses it only for its shader program and attributes, after
		 * copying this effect's size into it.
		 */
		ThermalEffect redThermalEffect;
		/**
		 * Viewport width and height at the time the camera was last built; draw compares them with
		 * the current viewport to decide whether createCamera must run again.
		 */
		int lastCameraW, lastCameraH;
		Image sniperSprite;
		private Texture sniperTexture;
		private Image boxSprite, gridSprite, compassSprite;
		/**
		 * Ping-pong frame animations from getAnimation; grid and compass get theirs only when
		 * their grow-in action finishes, the box gets its own in runBoxAnimation, and each is set
		 * back to null when its sprite is removed.
		 */
		Animation gridAnimation, compassAnimation, boxAnimation;
		/**
		 * Created in firstDraw and advanced in draw with terminator_t; each AnimationInfo slot
		 * always schedules its show task under one fixed key, so unscheduling that key stops
		 * whatever list the slot is typing.
		 */
		EventScheduler scheduler;
		/**
		 * Progress counters of the hand-written tasks: imageStringIndex and indexText for
		 * showImageAnimationWithDelay, stringIndex3 for showTextAnimationThree, indexThree for
		 * showAnimationCenterBottomRight, and blinkCount for the toggles done by doBlink.
		 */
		int imageStringIndex, indexText, indexThree, stringIndex3, blinkCount;
		/**
		 * Each of these four fields points to the same list as the labels field of its
		 * AnimationInfo slot, bound by the matching run method. showAnimation nulls the slot's own
		 * reference when typing ends, so these fields keep finished text reachable until the
		 * matching removeArray method takes it off the group and pools it; they are null before
		 * the first run and after removal.
		 */
		List<Label> arrayBottomRight, arrayTopLeft, arrayCenter,arrayCenteredBottomLeft;
		/**
		 * arrayCenteredBottomRight is filled by runAnimationCenterBottomRight, and textArrayOne
		 * collects caption labels so removeTextArray can clear them together; these lists are
		 * created once in the constructor and are emptied, never nulled.
		 */
		List<Label> arrayCenteredBottomRight, textArrayOne, textArrayTwo;
		/**
		 * Run once by doBlink after its eighth toggle and then set to null; while it is null,
		 * doBlink keeps toggling until its key is unscheduled elsewhere.
		 */
		Runnable blinkFinished;
		/**
		 * Typing state for the four screen areas; a slot types one list at a time, and starting a
		 * new list in a slot replaces its state.
		 */
		AnimationInfo bottomRightInfo, topLeftInfo, centerInfo, centerBottomLeftInfo;
		/**
		 * Clock handed to scheduler.process, so every scheduled delay is measured in this time
		 * rather than wall time; it only grows inside draw.
		 */
		double terminator_t;
		final String TAG = "TerminatorEffect";
		
		/**
		 * False after construction and after restartLayer; while it is false, draw calls
		 * firstDraw.
		 */
		boolean drawn;
		/**
		 * The four area list fields stay null here and are bound the first time their area starts
		 * typing.
		 */
		public TerminatorEffect() {
			textArrayOne = new ArrayList<Label>();
			textArrayTwo = new ArrayList<Label>();
			arrayCenteredBottomRight = new ArrayList<Label>();
			bottomRightInfo = new AnimationInfo();
			topLeftInfo = new AnimationInfo();
			centerInfo = new AnimationInfo();
			centerBottomLeftInfo = new AnimationInfo();
			drawn = false;
		}
		
		/**
		 * The next draw calls firstDraw again, which builds a new atlas, batch, group and
		 * scheduler and starts the sequence over from runAnimation.
		 */
		public void restartLayer() {
			drawn = false;
		}

		/**
		 * Keeps released labels on a stack so later text reuses them instead of building new ones.
		 * Each label built here owns its own BitmapFont, so rescaling a pooled label's font
		 * changes only that label.
		 */
		class LabelCache {
			private final Stack<Label> labelPool;

			{
				labelPool = new Stack<Label>();
			}

			/**
			 * Pops a pooled label when one exists and otherwise builds a new label and font from
			 * the bundled arial50 files; either way the font is scaled by size / 50, so size 12
			 * gives 0.24 and size 19 gives 0.38.
			 */
			public Label create(String text, float size) {
				Label label;

				if (labelPool.isEmpty()) {
					BitmapFont font = new BitmapFont(
							Gdx.files.internal("arial50.fnt"),
							Gdx.files.internal("arial50_0.png"),
							false);
					Color c = Color.WHITE;
					font.setColor(c);
					font.getData().setScale(size / 50);
					Label.LabelStyle style = new Label.LabelStyle(font, c);
					label = new Label(text, style);
					label.setColor(c);
				} else {
					label = labelPool.pop();
					// A pooled label may have been left hidden by doBlink, so it is made visible
					// before reuse.
					label.setVisible(true);
					label.setText(text);
					// A pooled label can come back at a different size, so its scale is set again
					// on every reuse.
					label.getStyle().font.getData().setScale(size / 50);
				}

				return label;
			}

			/**
			 * The caller must already have removed the label from its parent; release only blanks
			 * the text and pools it.
			 */
			public void release(Label label) {
				// Skips a label that is already pooled. This case arises in loopAnimation, which
				// releases the caption lists and then blinkLabel, and a double entry would hand
				// one label to two later callers.
				if (!labelPool.contains(label)) {
					label.setText("");
					labelPool.push(label);
				}
			}
		}
		
		/**
		 * Set to this instance on each draw; it is static, so it refers to whichever instance drew
		 * most recently.
		 */
		static TerminatorEffect currentEffect;

		private Image imageSprite;

		/**
		 * Per-area typing state that showAnimation reads and advances; strings and labels are
		 * non-null only while a list is being typed.
		 */
		public class AnimationInfo {
			public List<String> strings;
			public List<Label> labels;
			public Runnable showTask;
			public Runnable doneTask;
			public String key;
			/**
			 * stringIndex is the line being typed and charIndex the number of its characters
			 * already shown; setAnimationInfo resets both to 0.
			 */
			public int stringIndex, charIndex;
			/**
			 * Wall-clock seconds up to which typing steps have been counted; showAnimation moves
			 * it forward by whole steps only, so leftover time carries over to the next call.
			 */
			public double lastCharTime;
			/**
			 * Lines are placed at x - labelWidth / 2 and 12 units lower for each line below y;
			 * speed is seconds per typing step and is at least 1/60 after setAnimationInfo.
			 */
			public float x, y, labelWidth, speed;
			/**
			 * When true each typing step reveals a whole line; when false each step reveals one
			 * character.
			 */
			public boolean lines;

			public AnimationInfo() {
				stringIndex = charIndex = 0;
				lastCharTime = 0;
				x = y = 0;
				labelWidth = 150;
				speed = 1f / 60f;
				lines = false;
			}
		}

		// show text with a typing effect, given string list and location
		void runAnimationCenterBottomLeft() {
			List<String> strings = Arrays.asList("VISUAL", "MODEL 435GT", "PLYMOUTH SEDAN");
			// Lower-left column centered at x 150 from y 50. A speed of 0.005 s is below the 1/60
			// floor in setAnimationInfo, so it types 60 characters per second; there is no done
			// task, so the text stays until removeArrayCenteredBottomLeft.
			runCenterBottomLeftAnimation(strings, 150, 50, 0.005f, false, null);
		}
		
		void runAnimationCenterBottomLeftTwo() {			
			List<String> strings = Arrays.asList("SEARCH CRITERIA", "CATCH MODE 5400", "ALL LEVEL OPERATIVVE");
			runCenterBottomLeftAnimation(strings, 80, 50, 0.005f, true, null);
		}
		
		
		void runAnimationCenterBottomLeftThree() {
			List<String> strings = Arrays.asList("PRIORITY OVERRIDE MULTIPLE TARGETING", 
					"THREAT ASSESMENT: POTENTIAL DAMAGE", "1245234 341313 25234 123 94");
			runCenterBottomLeftAnimation(strings, 120, 80, 0.009f, true, null);
			// Takes effect even though it is set after the run call, because showAnimation creates
			// and places each label only when its line starts; with 200 and x 120, the column's
			// left edge is 120 - 100 = 20.
			centerBottomLeftInfo.labelWidth = 200;
		}
		// show whole lines one at a time at the bottom right
		void runAnimationCenterBottomRight() {
			// Builds all three labels up front and lets showAnimationCenterBottomRight add one to
			// the group per call; these labels are not tied to an AnimationInfo slot, so the
			// removeArray methods do not clear them.
			List<String> strings = Arrays.asList("SELECT ALL TARGETS", "TERMINATION OVERRIDE", 
					"DISABLE TARGETS ONLY");
			
			for (String string: strings) {
				Label label = labelCache.create(string, 12);
				arrayCenteredBottomRight.add(label);
			}
			
			scheduler.schedule("showAnimationCenterBottomRight", this::showAnimationCenterBottomRight, 0.009f);
		}
		// show text with a typing effect, given starting string list and center location
		void runAnimationCenterEight() {
			List<String> strings = Arrays.asList("SEARCH CRITERIA", "LATCH MODE 5498", "ALL LEVELS OPERATIVE");
			// At 0.09 s per step in line mode, about eleven lines per second appear, so the three
			// lines show at a readable pace rather than at once.
			runCenterAnimation(strings, 80, 130, 0.09f, true, null);
		}
		
		void runAnimationCenterFive() {
			List<String> strings = Arrays.asList("SCAN MODE LEVEL 43545", "ASSESS VEHICLE");
			// 0.02 s per step gives 50 lines per second; with only two lines, the list completes
			// almost immediately.
			runCenterAnimation(strings, 230, 250, 0.02f, true, null);					
		}
		
		void runAnimationCenterFour() {
			List<String> strings = Arrays.asList("SCAN MODE LEVEL 43545", "ASSESS VEHICLE");		
			runCenterAnimation(strings, 200, 240, 0.005f, true, null);
		}
		
		void runAnimationCenterSeven() {
			List<String> strings = Arrays.asList("LEVEL 35 PRIORITY", "ACQUISITION OF", "SUITABLE CLOTHING");
			runCenterAnimation(strings, 230, 150, 0.001f, false, null);
		}
		
		void runAnimationCenterSix() {
			List<String> strings = Arrays.asList("SCAN MODE LEVEL 35390", "ALL CRITERIA MATCH");
			// Its done task grows a grid in at the lower right once both lines are typed.
			runCenterAnimation(strings, 230, 180, 0.001f, false, this::runGridAnimationOnBottomRight);
		}
		
		void runAnimationCenterThree() {
			List<String> strings = Arrays.asList("SCAN MODE LEVEL", "43545", "ASSESS VEHICLE");
			runCenterAnimation(strings, 200, 90, 0.02f, true, null);				
		}
		
		void runAnimationCenterTwo() {
			List<String> strings = Arrays.asList("SCAN MODE LEVEL", "43545", "ASSESS VEHICLE");
			runCenterAnimation(strings, 240, 150, 0.04f, true, null);				
		}
		
		
		void runAnimationLeftSideEight() {
			List<String> strings = Arrays.asList("SCAN LEVELS", "***************", "2451204 343 45", "3445120 351 24", "3451204 983 62", 
					"5201424 092 89", "2451204 343 45", "3445120 351 24", "3451204 983 62", "5201424 092 89");
			// Ten lines typed one line per step at about 11 per second; when done,
			// doneAnimationLeftSideEight switches the top-left and bottom-right areas to their
			// next lists.
			runTopLeftAnimation(strings, 90, 270, 0.09f, true, this::doneAnimationLeftSideEight);		
		}
		
		void runAnimationLeftSideEighteen() {
			List<String> strings = Arrays.asList("SCAN LEVEL", "***************", "2451204 343 45", "3445120 351 24", "3451204 983 62", 
					"5201424 092 89", "2451204 343 45", "3445120 351 24", "3451204 983 62", "5201424 092 89");
			// enhanceSpeed of 1/48 s is above the 1/60 floor, so this list and the others that use
			// it step at 48 lines per second.
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideEighteen);		
		}
		
		void runAnimationLeftSideEleven() {
			// The long padded entries ending in a dot act as separator lines with a dot far to the
			// right; in line mode each costs one step like any other line.
			List<String> strings = Arrays.asList("IMAGE", "LEVEL", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, 0.009f, true, this::doneAnimationLeftSideEleven);		
		}
		
		void runAnimationLeftSideFifteen() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, 0.009f, true, this::doneAnimationLeftSideFifteen);				
		}
		
		void runAnimationLeftSideFive() {
			List<String> strings = Arrays.asList("***********************", "2451204 343 45", "3445120 351 24", "3451204 983 62", "5201424 092 89", 
					"5122404 365 10", "4504212 092 20", "0245412 354 40", "1204245 143 05");
			// 0.001 s is clamped to 1/60, and in character mode that is 60 characters per second.
			runTopLeftAnimation(strings, 90, 250, 0.001f, false, this::doneAnimationLeftSideFive);
		}
		
		void runAnimationLeftSideFour() {
			List<String> strings = Arrays.asList("ANALYSIS:  MATCH", "***********************", "380 VEHI 55378", "090 SIZE 38022", "000 TSPO 23022", "237 HPWR 12098",
	                "908 CODE 20873", "730 RNGE 29687", "660 CAPC", "770 MAXI 14038", "900 TORQ 00024", "740 BUSP 23874", "ASSESS SUITABLE");
			// Ends in showLabelBlink rather than a done method, so the next stage starts only
			// after the match caption has finished blinking.
			runTopLeftAnimation(strings, 90, 250, 0.001f, true, this::showLabelBlink);					
		}
		
		void runAnimationLeftSideFourteen() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
	                "5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, 0.009f, true, this::doneAnimationLeftSideFourteen);			
		}
		
		void runAnimationLeftSideNine() {
			List<String> strings = Arrays.asList("IMAGE", "LEVEL", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, 0.009f, true, this::doneAnimationLeftSideNine);		
		}
		
		void runAnimationLeftSideNineteen() {
			List<String> strings = Arrays.asList("IMAGE", "LEVEL", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideNineteen);
		}
		
		void runAnimationLeftSideOne() {
			List<String> strings = Arrays.asList("CRITERIA", "380 VEHI 55378", "090 SIZE 38022", "000 TSPO 23022", "237 HPWR 12098", "908 CODE 20873", 
					"730 RNGE 29687", "770 MAXI 14038", "900 TORQ 00024", "740 BUSP 23874", "110 IDLE 59800", "549 WGHT 70800", 
					"080 TANK 34767");
			runTopLeftAnimation(strings, 90, 250, 0.001f, false, this::doneAnimationLeftSideOne);				
		}
		
		void runAnimationLeftSideSeven() {
			List<String> strings = Arrays.asList("ALL DEFENSE SYSTEM", "ACTIVE STATUS 3583A", "ISO LEVEL AT MAK", "*************",
					"2451204 343 45", "3445120 351 24", "3451204 983 62", "5201424 092 89");
			runTopLeftAnimation(strings, 90, 270, 0.001f, false, this::doneAnimationLeftSideSeven);
		}
		
		void runAnimationLeftSideSeventeen() {
			List<String> strings = Arrays.asList("TRACKING", "***************", "2451204 343 45", "3445120 351 24", "3451204 983 62", 
					"5201424 092 89", "2451204 343 45", "3445120 351 24", "3451204 983 62", "5201424 092 89");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideSeventeen);
		}
		
		void runAnimationLeftSideSix() {
			List<String> strings = Arrays.asList("VISUAL ASSESMENT", "LEVEL 48480 SCAN", "PROBABILITY OF", "CAMOUFLAGE", "ACQUISITION: 0.98%",
					"SEARCHING", "*************","2451204 343 45", "3445120 351 24", "3451204 983 62", "5201424 092 89", "5122404 365 10");
			runTopLeftAnimation(strings, 90, 270, 0.001f, false, this::doneAnimationLeftSideSix);				
		}
		
		void runAnimationLeftSideSixteen() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			// Its done task only clears the top-left area, so the chain of top-left lists that
			// began at the eighth stops here.
			runTopLeftAnimation(strings, 90, 270, 0.009f, true, this::removeArrayTopLeft);		
		}
		
		void runAnimationLeftSideTen() {
			List<String> strings = Arrays.asList("IMAGE", "LEVEL", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, 0.009f, true, this::doneAnimationLeftSideTen);			
		}
		
		void runAnimationLeftSideThirteen() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, 0.009f, true, this::doneAnimationLeftSideThirteen);		
		}
		
		void runAnimationLeftSideThree() {
			List<String> strings = Arrays.asList("SCAN LEVEL", "2451204 343 45", "3445120 351 24", "3451204 983 62", "5201424 092 89", "5122404 365 10", 
					"4504212 092 20", ".", ".", "VISUAL:", "MODEL 956", "HARLEY-DAVIDSON");
			runTopLeftAnimation(strings, 90, 240, 0.001f, false, this::doneAnimationLeftSideThree);					
		}
		
		void runAnimationLeftSideTwelve() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, 0.009f, true, this::doneAnimationLeftSideTwelve);	
		}
		
		void runAnimationLeftSideTwenty() {
			List<String> strings = Arrays.asList("IMAGE", "LEVEL", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideTwenty);	
		}
		
		void runAnimationLeftSideTwentyEight() {
			List<String> strings = Arrays.asList("TRAJECTORY LOGGING", "5430 543 5435 65311", "7563 837 8299 27390", "2347 229 2982 29392",
	                "2409 234 2483 23842", "2490 340 4829 48230", "2434 248 2348 83902");
			runTopLeftAnimation(strings, 90, 310, 0.009f, true, this::doneAnimationLeftSideTwentyEight);				
		}
		
		void runAnimationLeftSideTwentyFive() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideTwentyFive);		
		}
		
		void runAnimationLeftSideTwentyFour() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideTwentyFour);	
		}
		
		void runAnimationLeftSideTwentyOne() {
			List<String> strings = Arrays.asList("IMAGE", "LEVEL", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideTwentyOne);				
		}
		
		void runAnimationLeftSideTwentySeven() {
			List<String> strings = Arrays.asList("TRAJECTORY LOGGING", "5430 543 5435 65311", "7563 837 8299 27390", "2347 229 2982 29392",
	                "2409 234 2483 23842", "2490 340 4829 48230", "2434 248 2348 83902");
			runTopLeftAnimation(strings, 90, 310, 0.009f, true, this::doneAnimationLeftSideTwentySeven);	
		}
		
		void runAnimationLeftSideTwentySix() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideTwentySix);	
		}
		
		void runAnimationLeftSideTwentyThree() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideTwentyThree);	
		}
		
		void runAnimationLeftSideTwentyTwo() {
			List<String> strings = Arrays.asList("CODE", "                                                 .", "2451204 343", "3445120 351", "3451204 983", 
					"5201424 092", "2451204 343", "3445120 351", "3451204 983", "5201424 092");
			runTopLeftAnimation(strings, 90, 270, enhanceSpeed, true, this::doneAnimationLeftSideTwentyTwo);	
		}
		
		void runAnimationLeftSideTwo() {
			List<String> strings = Arrays.asList("SCAN LEVEL", "2451204 343 45", "3445120 351 24", "3451204 983 62", "5201424 092 89", "5122404 365 10", "4504212 092 20",
					"0245412 354 40", "1204245 143 05");
			runTopLeftAnimation(strings, 90, 250, 0.001f, false, this::doneAnimationLeftSideTwo);				
		}
		
		void runAnimationRightSideEight() {
			List<String> strings = Arrays.asList("3349 MODE COMPLETE", "ASSESSING PROBABILITY",
	                "CAMOUFLAGE COVER", "ACQUIRE WITHIN", "STRUCTURE", "34892 90849 68");
			// No done task: this list stays on screen until a later stage calls
			// removeArrayBottomRight.
			runBottomRightAnimation(strings, 400, 280, 0.001f, false, null);	
		}
		
		void runAnimationRightSideEighteen() {
			List<String> strings = Arrays.asList("NET FILE 398- 364", "MISSION PROFILE", "                                                             .", "                                                             .",
	                "                                                             .", "    2346544 553 30", "    6547839 483 28", "    2348103 473 74",
	                "    9847323 749 32", "    3861904 940 09", "    2346544 553 30", "    6547839 483 28", "    2348103 473 74", "    9847323 749 32",
	                "    3861904 940 09");
			runBottomRightAnimation(strings, 400, 280, 0.001f, true, this::doneAnimationRightSideEighteen);			
		}
		
		void runAnimationRightSideEleven() {
			List<String> strings = Arrays.asList("LATERAL SPEED 573 8390", "TRAJECTORY 467 2983", "BASE CORRECT 378 9830",
	                "ACCELERATION 258 7893", "2 RUFEL CCMP 478 9038");
			// No done task; it stays until doneAnimationLeftSideSeven's successors clear the
			// bottom right in doneAnimationLeftSideEight.
			runBottomRightAnimation(strings, 400, 150, 0.09f, true, null);
		}
		
		void runAnimationRightSideFifteen() {
			List<String> strings = Arrays.asList("LETERAL SPEED 573 8390", "TRAJECTORY 467 2983", "BASE CORRECT 378 9830",
	                "                                                             .", "ACCELERATION 258 7893", "2 RUFEL CCMP 478 9038");
			runBottomRightAnimation(strings, 400, 150, 0.007f, true, this::doneAnimationRightSideFifteen);
		}
		
		void runAnimationRightSideFive() {
			List<String> strings = Arrays.asList("ANALYSIS MATCH", "380 VEHI 55378", "090 SIZE 38022", "000 TSPO 23022", "237 HPWR 12098", "908 CODE 20873",
	                "730 RNGE 29687", "660 CAPC", "770 MAXI 14038", "900 TORQ 00024", "740 BUSP 23874", "110 IDLE 59800", "549 WGHT 70800");
			runBottomRightAnimation(strings, 400, 240, 0.005f, true, this::doneAnimationRightSideFive);				
		}
		
		void runAnimationRightSideFour() {
			List<String> strings = Arrays.asList("ANALYSIS MATCH", "380 VEHI 55378", "090 SIZE 38022", "000 TSPO 23022", "237 HPWR 12098", "908 CODE 20873",
	                "730 RNGE 29687", "660 CAPC", "770 MAXI 14038", "900 TORQ 00024", "740 BUSP 23874", "110 IDLE 59800", "549 WGHT 70800",
	                "080 TANK 34767", "ASSESS SUITABLE");
			runBottomRightAnimation(strings, 400, 280, 0.04f, true, this::doneAnimationRightSideFour);	
		}
		
		void runAnimationRightSideFourteen() {
			List<String> strings = Arrays.asList("MATCH CRITERIA", "NET FILE 398- 364", "MISSION PROFILE", "                                                             .",
	                "SMITH, JOHN", "**************", "HEIGHT 2346544", "WEIGHT 2346544", "HAIR 6547839", "EYES 2348103",
	                "GEND  9847323", "DIST 3861904", "FACI 8697481", "POST 9804522", "                                                             .",
	                "PERCENTAGE MATCH", "9945038 PROBABLE");
			runBottomRightAnimation(strings, 400, 280, 0.001f, true, this::doneAnimationRightSideFourteen);				
		}
		
		void runAnimationRightSideNine() {
			List<String> strings = Arrays.asList("TARGET FIELD:", "34892 90849 68", "68892 02949 89", "56792 02949 61");
			runBottomRightAnimation(strings, 400, 150, 0.001f, false, null);				
		}
		
		void runAnimationRightSideNineteen() {
			List<String> strings = Arrays.asList("***************", "PARAMETER", "2451204 343 45", "3445120 351 24", "3451204 983 62", 
					"5201424 092 89", "5122404 365 10", "4504212 092 20", "0245412 354 40", "1204245 143 05", "7647384 87   39");
			runBottomRightAnimation(strings, 400, 310, 0.09f, true, this::doneAnimationRightSideNineteen);				
		}
		
		void runAnimationRightSideOne() {
			List<String> strings = Arrays.asList("SCAN MODE 03958", "ACQUIRE TRANSPORT", "PRIORITY 1238905D", 
					"VEHI 55793 43457 33", "MTRO 23491", "TRCT 24512 04343 00");
			// First stage of every round: its done task starts the first top-left list, and the
			// grid grows in at the upper right at the same time.
			runBottomRightAnimation(strings, 400, 140, 0.001f, false, this::runAnimationLeftSideOne);
			runGridAnimationOnTopRight();
		}
		
		void runAnimationRightSideSeven() {
			List<String> strings = Arrays.asList("VISUAL:", "MODEL 362", "SLSTS", "91 FATBOY");
			runBottomRightAnimation(strings, 400, 250, 0.09f, true, null);				
		}
		
		void runAnimationRightSideSeventeen() {
			List<String> strings = Arrays.asList("    IMAGE ENHENCE", "    MODE 423-6503", "    SEQUENCE 20", "                                                             .",
	                "                                                             .", "                                                             .",
	                "                                                             .", "SPEED PARAMETER", "HUE1 567490 461 90", "SATU 870931 675 29",
	                "BALN 906747 521 09", "CONT 567092 890 81", "SHRP 457891 702 16", "MOTN 675198 789 09", "QAUS 518054 872 16", "EQUL 529817 410 42");
			runBottomRightAnimation(strings, 400, 280, 0.001f, true, this::doneAnimationRightSideSeventeen);				
		}
		
		void runAnimationRightSideSix() {
			List<String> strings = Arrays.asList("ANALYSIS MATCH", "380 VEHI 55378", "090 SIZE 38022", "000 TSPO 23022", "237 HPWR 12098", "908 CODE 20873",
	                "730 RNGE 29687", "660 CAPC", "770 MAXI 14038", "900 TORQ 00024", "740 BUSP 23874", "110 IDLE 59800", ".", "ASSESS: SUITABLE");
			// Its done task only clears the bottom right, which it occupies until it finishes
			// typing.
			runBottomRightAnimation(strings, 400, 240, 0.09f, true, this::removeArrayBottomRight);
		}
		
		void runAnimationRightSideSixteen() {
			List<String> strings = Arrays.asList("ZOOM PARAMETER", "2346544 553 30", "6547839 483 28", "2348103 473 74", "9847323 749 32", "3861904 940 09");
			runBottomRightAnimation(strings, 400, 280, 0.008f, true, this::doneAnimationRightSideSixteen);				
		}
		
		void runAnimationRightSideTen() {
			List<String> strings = Arrays.asList("CHECKSUM: 4390", "TRACKING MODE", "FULL ISO LEVEL");
			runBottomRightAnimation(strings, 400, 150, 0.09f, true, null);				
		}
		
		void runAnimationRightSideThirteen() {
			List<String> strings = Arrays.asList("     IMAGE ENHANCE", "     MODE 423-9502", "     SEQUENCE 20", "                                                             .",
	                "                                                             .", "                                                             .",
	                "SPEED", "HUE1 567490 461 90", "SATU 870931 675 29", "BALN 906747 521 09",
	                "CONT 567092 890 81", "SHRP 457891 702 16", "MOTN 675198 789 09", "QAUS 518054 872 16", "EQUL 529817 410 42");
			runBottomRightAnimation(strings, 400, 280, 0.001f, true, this::doneAnimationRightSideThirteen);	
		}
		
		void runAnimationRightSideThree() {
			List<String> strings = Arrays.asList("ANALYSIS MATCH", "380 VEHI 55378", "090 SIZE 38022", "000 TSPO 23022", "237 HPWR 12098", "908 CODE 20873",
	                "730 RNGE 29687", "660 CAPC", "770 MAXI 14038", "900 TORQ 00024", "740 BUSP 23874", "110 IDLE 59800", "549 WGHT 70800",
	                "080 TANK 34767", "ANALYSIS SUITABLE");
			runBottomRightAnimation(strings, 400, 280, 0.04f, true, this::doneAnimationRightSideThree);	
		}
		
		void runAnimationRightSideTwelve() {
			List<String> strings = Arrays.asList("ZOOM PARAMETER", "2346544 553 30", "6547839 483 28", "2348103 473 74", "9847323 749 32", "3861904 940 09");
			runBottomRightAnimation(strings, 400, 250, 0.001f, true, this::doneAnimationRightSideTwelve);				
		}
		
		void runAnimationRightSideTwenty() {
			List<String> strings = Arrays.asList("***************", "PARAMETER", "2451204 343 45", "3445120 351 24", "3451204 983 62",
	                "5201424 092 89", "5122404 365 10", "4504212 092 20", "0245412 354 40", "1204245 143 05", "7647384 879 39");
			runBottomRightAnimation(strings, 400, 310, 0.009f, true, null);				
		}
		
		void runAnimationRightSideTwo() {
			List<String> strings = Arrays.asList("ANALYSIS MATCH", "380 VEHI 55378", "090 SIZE 38022", "000 TSPO 23022", "237 HPWR 12098", "908 CODE 20873", "730 RNGE 29687", "660 CAPC",
					"770 MAXI 14038", "900 TORQ 00024", "740 BUSP 23874", "110 IDLE 59800", "549 WGHT 70800", "080 TANK 34767",
					"ASSESS SUITABLE");
			runBottomRightAnimation(strings, 400, 300, 0.04f, true, this::doneAnimationRightSideTwo);
		}
		
		/**
		 * Every typed line uses size 12, matching the 12-unit line spacing in showAnimation.
		 */
		private Label createLabel(String s) {
			return labelCache.create(s, 12);
		}
		
		void removeArrayCenter() {
			// The show task is unscheduled first so the slot stops typing before its labels are
			// removed.
			scheduler.unschedule(centerInfo.key);
	        centerInfo.key = null;
			// Called again after a removal it returns here, so a stage may clear an area that is
			// already empty.
			if (arrayCenter == null) return;
			for (Label label: arrayCenter) {
				label.remove();
				labelCache.release(label);
			}
			// The pooled labels may already belong to other lists, so the field is dropped and the
			// next run method binds a new list.
			arrayCenter = null;
		}
		
		void removeArrayCenteredBottomLeft() {
			scheduler.unschedule(centerBottomLeftInfo.key);
	        centerBottomLeftInfo.key = null;
			if (arrayCenteredBottomLeft == null) return;
			for (Label label: arrayCenteredBottomLeft) {
				label.remove();
				labelCache.release(label);
			}
			arrayCenteredBottomLeft = null;
		}

		
		/**
		 * Collects the atlas regions whose names start with prefix, in atlas order, and plays them
		 * forward then backward in a loop, each frame lasting speed seconds; frames a, b, c become
		 * a, b, c, c, b, a.
		 */
		Animation getAnimation(String prefix, float speed) {
			Array<TextureAtlas.AtlasRegion> regions =
					atlas.getRegions();
			Array<TextureAtlas.AtlasRegion> temp =
					new Array<TextureAtlas.AtlasRegion>();
			
			for (TextureAtlas.AtlasRegion r : regions) {
				// This is a prefix match, so any region whose name merely begins with prefix is
				// included.
				if (r.name.startsWith(prefix))
					temp.add(r);
			}
			
			// frames forward, then backward
			Array<TextureAtlas.AtlasRegion> actual =
					new Array<TextureAtlas.AtlasRegion>();
			for (int i = 0; i != temp.size; i++)
				actual.add(temp.get(i));
			for (int i = 0; i != temp.size; i++) 
				actual.add(temp.get(temp.size - i - 1));
				
			Animation a = new Animation(speed, actual);
			a.setPlayMode(Animation.PlayMode.LOOP);
			return a;
		}
		

		void removeArrayTopLeft() {
			scheduler.unschedule(topLeftInfo.key);
	        topLeftInfo.key = null;
			if (arrayTopLeft == null) return;
			for (Label label: arrayTopLeft) {
				label.remove();
				labelCache.release(label);
			}
			arrayTopLeft = null;
		}
		
		void removeArrayBottomRight() {
			scheduler.unschedule(bottomRightInfo.key);
	        bottomRightInfo.key = null;
			if (arrayBottomRight == null) return;
			for (Label label: arrayBottomRight) {
				label.remove();
				labelCache.release(label);
			}
			arrayBottomRight = null;
		}
		
		@Override
		boolean drawBehindToolbar() { return false; }
		void rightSide15Trigger() {
			scheduler.unschedule("rightSide15Trigger");
		}
		
		/**
		 * Starts the next bottom-right list and removes its own one-shot key; the list's show task
		 * uses a different key, so unscheduling here after the run does not stop it.
		 */
		void rightSide19Trigger() {			
			runAnimationRightSideNineteen();
			scheduler.unschedule("rightSide19Trigger");
		}
		
		/**
		 * Removes the trigger key first, so the 0.5 s delay set by doneAnimationRightSideThirteen
		 * starts this stage only once.
		 */
		void animationRightSideFourteenTrigger() {
			scheduler.unschedule("animationRightSideFourteenTrigger");
			runAnimationRightSideFourteen();
		}
		
		/**
		 * Clears the bottom-right list, the captions and the grown image, then starts the enhance
		 * caption, the next top-left list and a third compass grow-in.
		 */
		void animationRightSideFifteenTrigger() {
			scheduler.unschedule("animationRightSideFifteenTrigger");
			removeArrayBottomRight();
			removeTextArray();
			
			if (imageSprite != null) imageSprite.remove();
			imageSprite = null;
			runAnimationTextTwo();
			runAnimationLeftSideSeventeen();
			runCompassAnimationThree();
		}
		
		/**
		 * Runs 0.8 s of effect time after the fifth bottom-right list finishes, so that list is
		 * held on screen for that pause before three areas are cleared.
		 */
		void holdPauseForRS5() {
			removeArrayBottomRight();
			removeArrayCenter();
			removeArrayCenteredBottomLeft();
			scheduler.unschedule("holdPauseForRS5");
			runAnimationRightSideSix();
			runAnimationLeftSideThree();
		}
		
		/**
		 * Tears down every area, caption, blink, box and sniper element made during a round and
		 * restarts at runAnimation. It dereferences blinkLabel, boxSprite and sniperSprite without
		 * checks, so it depends on the later stages of the round having set them.
		 */
		void loopAnimation() {
			scheduler.unschedule("loopAnimation");
			removeArrayBottomRight();
			removeArrayCenter();
			removeArrayTopLeft();
			removeArrayCenteredBottomLeft();
			removeTextArray();
			
			// doBlink is stopped before blinkLabel is nulled, because doBlink dereferences
			// blinkLabel on every call.
			scheduler.unschedule("doBlink");
			blinkLabel.remove();
			boxSprite.remove();
			// If removeTextArray already pooled this label, release ignores it.
			labelCache.release(blinkLabel);
			blinkLabel = null;
			boxSprite = null;
			
			scheduler.unschedule("moveSniper");
			sniperSprite.remove();
			sniperSprite = null;
			// The sniper texture was loaded with new Texture in runSniperAnimation, so it is
			// disposed here before the field is cleared; atlas regions are not disposed.
			if (sniperTexture != null) sniperTexture.dispose();
			sniperTexture = null;
			runAnimation();	
		}
			
		/**
		 * Picks a target from remainders of random() by 480 and 320, the layout size, and glides
		 * the sniper there over 0.9 s.
		 */
		void moveSniper() {
			int x = StandardEffect.random() % 480;
			int y = StandardEffect.random() % 320;
			sniperSprite.addAction(Actions.moveTo(x, y, 0.900f));
		}
		
		/**
		 * Takes every caption label off the group and returns it to the pool, then stops doBlink,
		 * because blinkLabel usually refers to one of these labels.
		 */
		void removeTextArray() {
			for (Label label: textArrayOne) {
				label.remove();
				labelCache.release(label);
			}
			
			for (Label label: textArrayTwo) {
				label.remove();
				labelCache.release(label);
			}
			
			textArrayOne.clear();
			textArrayTwo.clear();
			scheduler.unschedule("doBlink");
		}
		
		/**
		 * blinkFinished target for the match caption: it drops the caption, clears three areas and
		 * starts the next three lists together.
		 */
		void removeBlinkLabel() {
			blinkLabel.remove();
			labelCache.release(blinkLabel);
			blinkLabel = null;
			removeArrayBottomRight();
			removeArrayTopLeft();
			
			removeArrayCenter();
			runAnimationRightSideEight();
			runAnimationCenterSix();
			runAnimationLeftSideFive();
		}
		
		/**
		 * The compass field and its animation are both nulled, so draw stops swapping its frames.
		 */
		void doneAnimationLeftSideEight() {
			removeArrayTopLeft();
			removeArrayBottomRight();
			removeArrayCenter();
			if (compassSprite != null) compassSprite.remove();
			compassSprite = null;
			compassAnimation = null;
			runAnimationLeftSideNine();
			runAnimationRightSideTwelve();
		}
		
		void doneAnimationLeftSideNineteen() {
			removeArrayTopLeft();
			runAnimationLeftSideTwenty();
		}
		
		void doneAnimationLeftSideSeven() {
			removeArrayTopLeft();
			removeArrayBottomRight();
	
			// There is no null check here; it relies on the grid that runGridAnimationThree
			// created in the previous stage.
			gridSprite.remove();
			gridSprite = null;
			gridAnimation = null;
			runAnimationRightSideEleven();
			runAnimationCenterEight();
			runCompassAnimationTwo();
			runAnimationLeftSideEight();
			// runBoxAnimation comes after runCompassAnimationTwo, but the box is ready in time,
			// because boxSprite is first used only after both the compass and the image grow-in
			// actions have finished.
			runBoxAnimation();
		}
		
		void doneAnimationLeftSideThree() {
			removeArrayTopLeft();
			runAnimationRightSideSeven();	
			runAnimationLeftSideFour();
			runAnimationCenterFive();
		}
		
		void doneAnimationLeftSideSeventeen() {
			removeArrayTopLeft();
			runAnimationLeftSideEighteen();
			runAnimationCenterBottomLeftTwo();
		}
		
		void doneAnimationLeftSideNine() {
			removeArrayTopLeft();
			runAnimationLeftSideTen();
		}
		
		void doneAnimationLeftSideTwelve() {
			removeArrayTopLeft();
			runAnimationLeftSideThirteen();
		}
		
		/**
		 * Starts the bottom-right list before clearing the top-left and lower-left areas; each
		 * area has its own slot and key, so this order does not matter.
		 */
		void doneAnimationLeftSideEighteen() {
			runAnimationRightSideFifteen();
			removeArrayTopLeft();
			removeArrayCenteredBottomLeft();
			runAnimationLeftSideNineteen();
		}
		
		void doneAnimationLeftSideThirteen() {
			removeArrayTopLeft();
			runAnimationLeftSideFourteen();
		}
		
		void doneAnimationLeftSideTwo() {
			removeArrayTopLeft();
			removeArrayCenter();
			removeArrayBottomRight();
			// Clears three areas and restarts all three with new lists in the same call, so the
			// areas change together.
			runAnimationRightSideFive();
			runAnimationCenterFour();
			runAnimationCenterBottomLeft();
		}
		
		void doneAnimationLeftSideFifteen() {
			removeArrayTopLeft();
			runAnimationLeftSideSixteen();
		}
		
		void doneAnimationLeftSideFourteen() {
			removeArrayTopLeft();
			runAnimationLeftSideFifteen();
		}
		
		void doneAnimationLeftSideSix() {
			removeArrayTopLeft();
			removeArrayBottomRight();
			removeArrayCenter();
			
			if (compassSprite != null) compassSprite.remove();
			compassSprite = null;
			compassAnimation = null;
			// Removes the compass grown in doneAnimationLeftSideFive before starting the next grid
			// and lists.
			runAnimationRightSideTen();
			runGridAnimationThree();
			runAnimationLeftSideSeven();
		}
		
		void doneAnimationLeftSideTwentyTwo() {
			removeArrayTopLeft();
			runAnimationLeftSideTwentyThree();
		}

		/**
		 * Typing step for one area, run each time the area's show key fires. It converts wall time
		 * since lastCharTime into a whole number of steps and spends them, one character per step
		 * in character mode or one line per step in line mode. For example, with speed 0.02 s and
		 * 0.07 s elapsed, 50 steps/s times 0.07 gives 3.5, so cc = 3 and lastCharTime moves 0.06
		 * s, carrying 0.01 s over.
		 */
		public void showAnimation(AnimationInfo info) {
			// Uses wall time, not terminator_t, so the typing rate does not change when effect
			// time is slowed; only how often this method runs changes.
			double now = System.currentTimeMillis() / 1000.;
            double dif = now - info.lastCharTime;
            float speed = 1f / info.speed;
            int cc = (int) (dif * speed);
            // Advancing by whole steps rather than setting it to now keeps the fractional
            // remainder, so the average rate stays at 1 / info.speed steps per second.
            info.lastCharTime += cc / speed;

			// Time is consumed even when no list is active; setAnimationInfo resets lastCharTime
			// when a new list starts.
			if (info.strings == null) {
				return;
			}

			for (; cc > 0; ) {
				// The end is detected only on a step after the last line completes, so the done
				// task runs one step after the final text appears.
				if (info.stringIndex >= info.strings.size()) {
					// finished showing this set of strings
					info.strings = null;
					info.labels = null;
					info.showTask = null;
					// The key is unscheduled before doneTask runs because many done tasks start a
					// new list in this same slot, which schedules this same key again;
					// unscheduling afterwards would cancel that new list.
					scheduler.unschedule(info.key);
					if (info.doneTask != null) {
						info.doneTask.run();
					}
					return;
				}

				if (info.labels.size() <= info.stringIndex) {
					Actor label = createLabel("");
					label.setPosition(info.x - info.labelWidth / 2, info.y - info.stringIndex * 12 - 6);
					group.addActor(label);
					info.labels.add((Label) label);
				}

				Label label = info.labels.get(info.stringIndex);
				String s = info.strings.get(info.stringIndex);
				// n is the steps this line still needs: 1 in line mode, and the remaining
				// characters otherwise; an empty string needs 0 and is passed without using a
				// step.
				int n = (info.lines ? 1 : s.length() - info.charIndex);
				// There are not enough steps to finish the line, so the prefix so far is shown and
				// the loop stops; this can only happen in character mode, since cc is positive
				// here. For example, "VISUAL" with cc 4 shows "VISU" and keeps charIndex at 4.
				if (n > cc) {
					info.charIndex += cc;
					label.setText(s.substring(0, info.charIndex));
                    cc = 0;
                    break;
						} else {
					// Line finished: it is shown whole, and the remaining steps go to the next
					// string.
					label.setText(s);
					info.stringIndex++;
					info.charIndex = 0;
                    cc -= n;
				}
			}
		}

		/**
		 * These four wrappers give the scheduler a Runnable bound to each slot's own
		 * AnimationInfo.
		 */
		void showBottomRightAnimation() {
			showAnimation(bottomRightInfo);
		}

		void showTopLeftAnimation() {
			showAnimation(topLeftInfo);
		}
		
		void showCenterAnimation() {
			showAnimation(centerInfo);
		}
		
		void showCenterBottomLeftAnimation() {
			showAnimation(centerBottomLeftInfo);
		}

		/**
		 * Resets a slot to type strings from the start and schedules showTask under key with a
		 * 1/60 s interval. It does not remove the slot's previous labels; the calling stages clear
		 * an area with its removeArray method before reusing it.
		 */
		public void setAnimationInfo(AnimationInfo info, List<String> strings, float x, float y,
				float speed, boolean lines, Runnable showTask, String key) {
			info.strings = strings;
			// A fresh list on each run, so the area field the caller binds refers only to this
			// run's labels.
			info.labels = new ArrayList<Label>();
			info.stringIndex = 0;
	        info.charIndex = 0;
	        info.showTask = showTask;
	        info.doneTask = null;
	        // Counting starts now, so the first character appears only once at least one step of
	        // wall time has passed.
	        info.lastCharTime = System.currentTimeMillis() / 1000.;
	        info.x = x;
	        info.y = y;
	        info.labelWidth = 150;
	        // Floor of 1/60 s per step: 0.001, 0.005, 0.009 and 0.01 all become 1/60, which is 60
	        // steps per second, while 0.04 stays as it is and gives 25.
	        info.speed = Math.max(speed, 1f / 60f);
	        info.lines = lines;
	        info.key = key;
	        scheduler.schedule(key, showTask, 1f / 60f);
		}
		
		public void runBottomRightAnimation(List<String> strings, float x, float y,
				float speed, boolean lines, Runnable doneTask) {
			// doneTask is assigned after this call, because setAnimationInfo resets it to null.
			setAnimationInfo(bottomRightInfo, strings, x, y, speed, lines, this::showBottomRightAnimation, "showBottomRightAnimation");
			// Binds the area's field to the new labels list so the labels stay reachable after
			// showAnimation drops the slot's own reference.
			arrayBottomRight = bottomRightInfo.labels;
			bottomRightInfo.doneTask = doneTask;
		}

		public void runTopLeftAnimation(List<String> strings, float x, float y,
				float speed, boolean lines, Runnable doneTask) {
			setAnimationInfo(topLeftInfo, strings, x, y, speed, lines, this::showTopLeftAnimation, "showTopLeftAnimation");
			arrayTopLeft = topLeftInfo.labels;
			topLeftInfo.doneTask = doneTask;
		}
		
		public void runCenterAnimation(List<String> strings, float x, float y,
				float speed, boolean lines, Runnable doneTask) {
			setAnimationInfo(centerInfo, strings, x, y, speed, lines, this::showCenterAnimation, "showCenterAnimation");
			arrayCenter = centerInfo.labels;
			centerInfo.doneTask = doneTask;
		}
		
		public void runCenterBottomLeftAnimation(List<String> strings, float x, float y,
				float speed, boolean lines, Runnable doneTask) {
			setAnimationInfo(centerBottomLeftInfo, strings, x, y, speed, lines, this::showCenterBottomLeftAnimation, "showCenterBottomLeftAnimation");
			arrayCenteredBottomLeft = centerBottomLeftInfo.labels;
			centerBottomLeftInfo.doneTask = doneTask;
		}
		
		public void runCompassAnimation() {
			runCompassAnimations(this::showCompassAnimation);
		}
		
		/**
		 * Grows the compass from a fifth of its size to full over 0.2 s about its center, then
		 * runs onTrigger, which decides what follows: the frame animation, the image sequence, or
		 * nothing.
		 */
		public void runCompassAnimations(Runnable onTrigger) {
			TextureAtlas.AtlasRegion compassRegion = atlas.findRegion("compass0.png");
			compassSprite = new Image(compassRegion);
			group.addActor(compassSprite);
			// Places the compass by its center and sets the origin there, so the scale-up grows
			// from the middle.
			setSpritePosition(compassSprite, 400, 250);
			compassSprite.setScale(0.200f);
			SequenceAction seq = Actions.sequence(
					Actions.scaleTo(1f, 1f, 0.200f),
					Actions.run(onTrigger)
					);
			compassSprite.addAction(seq);
		}
		public void runCompassAnimationTwo() {
			runCompassAnimations(this::showCompassAnimationTwo);
		}
		
		public void runCompassAnimationThree() {
			runCompassAnimations(this::showCompassAnimationThree);
		}
		
		/**
		 * Same grow-in as the compass but with the grid0 region, centered at x 400 and the given
		 * y; y 250 sits near the top and 100 near the bottom of the 320-unit layout.
		 */
		public void runGridAnimation(int y, Runnable onTrigger) {
			TextureAtlas.AtlasRegion compassRegion = atlas.findRegion("grid0.png");
			gridSprite = new Image(compassRegion);
			group.addActor(gridSprite);
			setSpritePosition(gridSprite, 400, y);
			gridSprite.setScale(0.200f);
			SequenceAction seq = Actions.sequence(
					Actions.scaleTo(1f, 1f, 0.200f),
					Actions.run(onTrigger)
					);
			gridSprite.addAction(seq);
		}
		public void runGridAnimationOnTopRight() {
			runGridAnimation(250, this::showGridAnimation);
		}
		
		public void runGridAnimationOnBottomRight() {
			runGridAnimation(100, this::showGridAnimationTwo);
		}
		
		public void runGridAnimationThree() {
			runGridAnimation(250, this::showGridAnimation);
		}
		

		void showCompassAnimation() {
			// Assigning the animation is what starts frame swapping in draw; until then the sprite
			// keeps showing compass0.
			compassAnimation = getAnimation("compass", 0.090f);
		}
		
		void showCompassAnimationTwo() {
			runImageAnimation();
		}
		
		void showCompassAnimationThree() {
		}
		
		void showGridAnimation() {
			gridAnimation = getAnimation("grid", 0.060f);
		}
		
		private void showGridAnimationTwo() {
			showGridAnimation();
		}
		
		/**
		 * Adds an empty size-19 caption to textArrayOne and starts typing into it with a 0.06 s
		 * interval.
		 */
		void showImageAnimation() {
			Label label = labelCache.create("", 19);
			textArrayOne.add(label);
			scheduler.schedule("showImageAnimationWithDelay",
					this::showImageAnimationWithDelay, 0.060f);
		}
		
		/**
		 * Types the caption one character per call and moves the box to just after the last
		 * character. After the 14th character it starts the blink, and the following call stops
		 * this task and calls runTextOverImage; indexText records that the caption is complete.
		 */
		void showImageAnimationWithDelay() {
			Label label;
			
			if (indexText < 1) {
				// imageStringIndex counts the characters already shown, so index 0 shows one
				// character and 13 shows all fourteen.
				String result = "IDENT POSITIVE".substring(0, imageStringIndex + 1);

				// On the first call only, the caption and the box are placed and the caption is
				// added to the group.
				if (imageStringIndex == 0) {
					label = textArrayOne.get(0);
					label.setPosition(165, 34);
					setSpritePosition(boxSprite, 130, 40);
					group.addActor(label);
				}
				label = textArrayOne.get(0);
				label.setText(result);
				// layout() refreshes the glyph layout so its width matches the new text before the
				// box is moved.
				label.layout();
				
				// adjust box position
				GlyphLayout layout = label.getGlyphLayout();
				float width = layout.width;

				// The box's left edge follows the right end of the text.
				boxSprite.setPosition(label.getX() + width, 20.0f);
				imageStringIndex++;
				// 14 is the caption length; the index is reset so the next round starts again from
				// the first character.
				if (imageStringIndex >= 14) {
					imageStringIndex = 0;					
					blinkCount = 0;
					blinkLabel = label;
					scheduler.schedule("doBlink", this::doBlink, 0.250f);
					indexText += 1;
				}
			} else {
				// Reached on the call after the caption completed, when indexText is 1, so the
				// blink is already running when typing stops.
				indexText = 0;
				scheduler.unschedule("showImageAnimationWithDelay");
				runTextOverImage();
			}
		}
		
		void runTextOverImage() {
		}
		
		/**
		 * Toggles blinkLabel's visibility on each call, every 0.25 s as scheduled in this file;
		 * after eight toggles the label is back to its starting visibility, and blinkFinished runs
		 * if it is set.
		 */
		void doBlink() {
			blinkLabel.setVisible(!blinkLabel.isVisible());			
			blinkCount += 1;
			// The test is for exactly 8, so with no blinkFinished it never matches again and
			// toggling continues until removeTextArray or loopAnimation unschedules doBlink.
			if (blinkCount == 8) {
				if (blinkFinished != null) {
					blinkFinished.run();
					blinkFinished = null;
					// removeBlinkLabel starts new lists but does not schedule doBlink, so removing
					// the key here does not cancel anything it started.
					scheduler.unschedule("doBlink");					
				}
			}
		}

		// blink a match label, then remove it and show next tasks
		void showLabelBlink() {
			String ls = "CRITERIA MATCH: 97%"; 
			
			blinkLabel = labelCache.create(ls, 15);
			blinkLabel.setPosition(145, 23);
			group.addActor(blinkLabel);
			blinkCount = 0;
			scheduler.schedule("doBlink", this::doBlink, 0.25f);
			// Set after scheduling, because doBlink reads it only after eight toggles, about 2 s
			// later.
			blinkFinished = this::removeBlinkLabel;
		}

		/**
		 * Adds one prebuilt line per call at x 300, 12 units lower each time (80, 68, 56), then
		 * resets the index and unschedules itself.
		 */
		void showAnimationCenterBottomRight() {
			if (indexThree >= arrayCenteredBottomRight.size()) {
				indexThree = 0;
				scheduler.unschedule("showAnimationCenterBottomRight");
				return;
			}
			
			Label label = arrayCenteredBottomRight.get(indexThree);
			label.setPosition(300, 80 - (indexThree) * 12);
			group.addActor(label);
			indexThree += 1;
		}
		
		void runAnimationTextTwo() {
			// Shows the enhance caption whole rather than typed, and blinks it with no
			// blinkFinished, so it blinks until removeTextArray or loopAnimation stops doBlink.
			Label label = labelCache.create("IMAGE ENHANCE", 19);
			textArrayOne.add(label);
			label.setPosition(140, 30);
			group.addActor(label);
			// Needs the boxSprite created by runBoxAnimation earlier in the round.
			setSpritePosition(boxSprite, 330, 40);
			blinkCount = 0;
			blinkLabel = label;
			scheduler.schedule("doBlink", this::doBlink, 0.25f);
		}
		
		void runTextAnimationThree() {
			// Restarts the assessment caption from its first character.
			stringIndex3 = 0;
			scheduler.schedule("showTextAnimationThree", this::showTextAnimationThree, .06f);		
		}
		
		/**
		 * Same typing pattern as showImageAnimationWithDelay, for a 17-character caption. The
		 * first call creates and places the label, each call adds one character and moves the box
		 * after it, the 17th character starts the blink, and the next call stops this task and
		 * starts the top-left trajectory list.
		 */
		void showTextAnimationThree() {
			if (stringIndex3 < 17) {
				if (stringIndex3 == 0) {
					showText3Label = labelCache.create("", 19);
					Label label = showText3Label;
					textArrayOne.add(label);
					label.setPosition(115, 10);
					group.addActor(label);
					setSpritePosition(boxSprite, 100, 20);
				}
				
				String result = "THREAT ASSESSMENT".substring(0, stringIndex3 + 1);
				Label label = showText3Label;
				label.setText(result);
				label.layout();
				
				// adjust box position
				GlyphLayout layout = label.getGlyphLayout();
				float width = layout.width;
				boxSprite.setPosition(label.getX() + width, 0);
				stringIndex3 += 1;
				// The blink is started with no blinkFinished, so it runs until removeTextArray or
				// loopAnimation unschedules it.
				if (stringIndex3 >= 17) {
					blinkCount = 0;
					blinkLabel = showText3Label;
					scheduler.schedule("doBlink", this::doBlink, 0.250f);
				}
			} else {
				stringIndex3 = 0;
				scheduler.unschedule("showTextAnimationThree");
				runAnimationLeftSideTwentySeven();
			}
		}

		
		/**
		 * Loads sniper.png as its own texture, centers the image at (200, 100), moves the box, and
		 * starts moveSniper with a 1 s interval; each move takes 0.9 s, so the sniper arrives
		 * shortly before the next target is picked.
		 */
		void runSniperAnimation() {
			sniperTexture = new Texture("sniper.png");
			sniperSprite = new Image(sniperTexture);
			group.addActor(sniperSprite);
			setSpritePosition(sniperSprite, 200, 100);
			
			setSpritePosition(boxSprite, 100, 30);
			scheduler.schedule("moveSniper", this::moveSniper, 1.000f);
		}
		
		/**
		 * Centers the image on (x, y) using its current size and puts the origin at the center, so
		 * scaling pivots there; for example, a 64x64 image at (400, 250) is placed at (368, 218).
		 */
		void setSpritePosition(Image sprite, int x, int y) {
			sprite.setPosition(x - sprite.getWidth() / 2, y - sprite.getHeight() / 2);
			sprite.setOrigin(sprite.getWidth() / 2, sprite.getHeight() / 2);
		}
		
		void runImageAnimation() {
			// Used here for its scale action: when it reaches 0.8 after 0.09 s, showImageAnimation
			// starts the caption.
			Image s = new Image();
			imageSprite = s;
			setSpritePosition(s, 240, 160);
			group.addActor(imageSprite);
			imageSprite.setScale(0.200f);
			SequenceAction seq = Actions.sequence(
					Actions.scaleTo(0.800f, 0.800f, 0.090f),
					Actions.run(this::showImageAnimation)
					);
			imageSprite.addAction(seq);
		}
		
		void runBoxAnimation() {
			// Adds the box and starts its frame animation at once, unlike the grid and compass,
			// which wait for a grow-in; the typing captions later reposition the box.
			TextureAtlas.AtlasRegion boxRegion = atlas.findRegion("WhiteBox0.png");
			boxSprite = new Image(boxRegion);
			setSpritePosition(boxSprite, 300, 50);
			group.addActor(boxSprite);
			boxAnimation = getAnimation("WhiteBox", 0.090f);
		}
		
		void doneAnimationLeftSideTwenty() {
			removeArrayTopLeft();
			runAnimationLeftSideTwentyOne();
		}
		
		void doneAnimationLeftSideTwentyOne() {
			removeArrayTopLeft();
			runAnimationLeftSideTwentyTwo();
		}
		
		void doneAnimationLeftSideTwentyThree() {
			removeArrayTopLeft();
			runAnimationLeftSideTwentyFour();
		}
		
		void doneAnimationLeftSideEleven() {
			removeArrayTopLeft();
			runAnimationLeftSideTwelve();
		}
		
		void doneAnimationLeftSideTen() {
			removeArrayTopLeft();
			runAnimationLeftSideEleven();
		}
		
		void doneAnimationRightSideFive() {
			// Holds the finished list on screen for 0.8 s of effect time before holdPauseForRS5
			// clears it.
			scheduler.schedule("holdPauseForRS5", this::holdPauseForRS5, 0.800f);
		}
		
		void doneAnimationLeftSideTwentyFour() {
			removeArrayTopLeft();
			runAnimationLeftSideTwentyFive();
		}
		
		void doneAnimationRightSideTwelve() {
			removeArrayBottomRight();
			runAnimationRightSideThirteen();
		}
		
		void doneAnimationRightSideThirteen() {
			removeArrayBottomRight();
			// Leaves a 0.5 s gap in effect time between the thirteenth and fourteenth bottom-right
			// lists.
			scheduler.schedule("animationRightSideFourteenTrigger", this::animationRightSideFourteenTrigger, 0.5f);
		}
		
		void doneAnimationRightSideFifteen() {
			
			removeArrayBottomRight();
			if (compassSprite != null) compassSprite.remove();
			compassSprite = null;
			compassAnimation = null;

			runAnimationRightSideSixteen();
		}
		
		void doneAnimationRightSideFour() {
			removeArrayBottomRight();
			removeArrayCenter();
		}
		
		void doneAnimationRightSideSeventeen() {
			removeArrayBottomRight();
			runAnimationRightSideEighteen();
		}
		
		void doneAnimationLeftSideTwentyFive() {
			removeArrayTopLeft();
			runAnimationLeftSideTwentySix();
		}
		
		void doneAnimationRightSideNineteen() {
			removeArrayBottomRight();
			runTextAnimationThree();
		}
		
		void doneAnimationRightSideSixteen() {
			removeArrayBottomRight();
			runAnimationRightSideSeventeen();
		}
		
		void doneAnimationLeftSideTwentySix() {
			removeArrayTopLeft();
			// Ends the top-left chain that began with the seventeenth list and hands over to the
			// sniper, after clearing the captions.
			removeTextArray();
			runSniperAnimation();
		}
		
		void doneAnimationLeftSideTwentySeven() {
			removeArrayTopLeft();
			removeArrayBottomRight();
			runAnimationLeftSideTwentyEight();
			runAnimationCenterBottomLeftThree();
			runAnimationRightSideTwenty();
		}
		
		void doneAnimationLeftSideTwentyEight() {
			// Last stage of a round: after 5 s of effect time, loopAnimation clears everything and
			// the round starts again.
			scheduler.schedule("loopAnimation", this::loopAnimation, 5.000f);
		}
		
		void doneAnimationRightSideThree() {
			removeArrayBottomRight();
			removeArrayCenter();
			runAnimationRightSideFour();
			runAnimationLeftSideTwo();
			runAnimationCenterThree();
		}
		
		void doneAnimationRightSideEighteen() {
			removeArrayBottomRight();
			scheduler.schedule("rightSide19Trigger", this::rightSide19Trigger, 2.000f);
		}
		
		void doneAnimationRightSideTwo() {
			removeArrayCenter();
			removeArrayBottomRight();
			runAnimationCenterTwo();
			runAnimationRightSideThree();
		}
		
		void doneAnimationRightSideFourteen() {
			scheduler.schedule("animationRightSideFifteenTrigger", this::animationRightSideFifteenTrigger, 1.000f);
		}
		
		void doneAnimationLeftSideOne() {
			// There is no null check here; it relies on the grid grown in by
			// runAnimationRightSideOne at the start of the round.
			gridSprite.remove();
			gridSprite = null;
			gridAnimation = null;
			
			removeArrayBottomRight();
			// Starts the center list and, inside it, the next bottom-right list; clearing the
			// top-left area afterwards works because that area belongs to a different slot.
			runanimationCenterOne();
			removeArrayTopLeft();
		}
		
		void doneAnimationLeftSideFive() {
			removeArrayTopLeft();
			removeArrayBottomRight();
			removeArrayCenter();
			
			if (gridSprite != null) gridSprite.remove();
			gridSprite = null;
			gridAnimation = null;
			
			runAnimationRightSideNine();
			runCompassAnimation();
			runAnimationCenterSeven();
			runAnimationLeftSideSix();
		}
		
		void runanimationCenterOne() {
			List<String> strings = Arrays.asList("VISUAL", "MODEL 435", "HARLEY-DAVIDSON");
			runCenterAnimation(strings, 240, 180, 0.01f, false, null);
			runAnimationRightSideTwo();
		}
		
		/**
		 * Same strings, position, speed and done task as runAnimationLeftSideOne.
		 */
		void runanimationLeftSideOne() {
			List<String> strings = Arrays.asList("CRITERIA", "380 VEHI 55378", "090 SIZE 38022", "000 TSPO 23022", "237 HPWR 12098", "908 CODE 20873", 
					"730 RNGE 29687", "770 MAXI 14038", "900 TORQ 00024", "740 BUSP 23874", "110 IDLE 59800", "549 WGHT 70800", 
					"080 TANK 34767");
			runTopLeftAnimation(strings, 90, 250, 0.001f, false, this::doneAnimationLeftSideOne);				
		}
		
		
		
		/**
		 * Start of each round, called from firstDraw and from loopAnimation.
		 */
		void runAnimation() {
			runAnimationRightSideOne();
		}
		
		/**
		 * Creates the atlas, batch, group and scheduler and then starts the sequence; any
		 * exception is swallowed, so a failure here is silent, and draw still sets drawn
		 * afterwards.
		 */
		@Override
		void firstDraw() {
			super.firstDraw();
			try {
				atlas = new TextureAtlas("terminator.atlas");
				spriteBatch = new SpriteBatch();
				
				group = new Group();
				scheduler = new EventScheduler();
				runAnimation();
				
			} catch (Exception e) {
				
			}	
		}
		
		@Override
		void draw() {
			// Outside full screen, the step added to terminator_t and passed to group.act is a
			// fifth as large, so scheduled stages and actor actions run five times slower there.
			if (!fullScreen)
				dt /= 5;
			
			terminator_t += dt;
			
			// draw with the red thermal shader
			redThermalEffect.copySizeFrom(this);
			// This effect's own standardDraw uses the red thermal effect's shader, after that
			// effect's attributes are loaded, so the frame under the overlay is drawn with it.
			redThermalEffect.loadAttribs();
			shader = redThermalEffect.shader;
			loadAttribs();
			
			standardDraw();
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			
			
			currentEffect = this;
			
			// Saves the bound 2D texture so it can be rebound after the SpriteBatch pass at the
			// end.
			int originalBuffer[] = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, originalBuffer, 0);
			// firstDraw runs after the frame has been drawn and before the scheduler and group are
			// used below.
			if (!drawn)
				firstDraw();
			
			readGlViewport();
			// Indices 2 and 3 of the GL viewport are its width and height; the camera is rebuilt
			// when either one changes.
			if (camera == null || (lastCameraW != glViewport[2] || lastCameraH != glViewport[3]))
				createCamera();
			drawn = true;
			
			try {
				
				// Scheduler tasks run before group.act, so actions added by a task in this frame
				// also advance in this frame.
				scheduler.process(terminator_t);
				
				group.act(dt);
				
				// For sprites whose animation has started, a new drawable is set on every frame
				// from the animation's current key frame.
				if (gridSprite != null)
					if (gridAnimation != null)
						gridSprite.setDrawable(new TextureRegionDrawable(
						(TextureRegion)gridAnimation.getKeyFrame(t)));
				
				if (compassSprite != null)
					if (compassAnimation != null)
						compassSprite.setDrawable(new TextureRegionDrawable(
						(TextureRegion)compassAnimation.getKeyFrame(t)));
				
				if (boxSprite != null)
					if (boxAnimation != null)
						boxSprite.setDrawable(new TextureRegionDrawable(
						(TextureRegion)boxAnimation.getKeyFrame(t)));
				
			} catch (Exception e) {
				
			}
			
			// set up matrices (taken from camera)
			camera.update();
			applyCameraFlip();
			
			// The batch draws in the camera's layout coordinates, so positions such as (240, 160)
			// map to the screen center.
			spriteBatch.setProjectionMatrix(camera.combined);
			
			spriteBatch.begin();
			// draw stuff
			group.draw(spriteBatch, 1);
			// done drawing
			spriteBatch.end();
			// Restores the texture binding saved before the overlay pass.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, originalBuffer[0]);
		}
		
		/**
		 * Builds the red thermal effect alongside this effect's own shader; draw uses it on every
		 * frame.
		 */
		@Override
		void createShader() {
			super.createShader();
			redThermalEffect = ThermalEffect.redThermalEffect();
			redThermalEffect.setup();
			redThermalEffect.createShader();
		}
		
		/**
		 * Builds an orthographic camera whose visible area always contains the 480x320 layout,
		 * centered at (240, 160); wider screens get extra width and taller screens get extra
		 * height.
		 */
		void createCamera() {
			try {
				setCurrentGdxEffect();
				readGlViewport();
				lastCameraW = glViewport[2];
				lastCameraH = glViewport[3];
				camera = new OrthographicCamera();
				camera.setToOrtho(false, lastCameraW, lastCameraH);
				float aspect = lastCameraW / (float)lastCameraH;
				// 1.5 is 480 / 320. A 1920x1080 viewport has aspect 1.78, so the view becomes
				// 568.9 by 320; a 1024x768 viewport has aspect 1.33, so the view becomes 480 by
				// 360.
				if (aspect > 1.5f) {
					camera.viewportHeight = 320;
					camera.viewportWidth = 320*aspect;
				} else {
					camera.viewportWidth = 480;
					camera.viewportHeight = 480/aspect;
				}
				camera.position.set(240, 160, 0);
			} catch (Exception e) {}
		}

		
		
		// seconds per typing step for the image enhance sequence
		static float enhanceSpeed = 1 / 48f;

	}
