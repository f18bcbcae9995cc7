/*
 * Builds the shared list of frame effects once by reflection from frameClasses, in table order.
 * Each class is instantiated with its no-argument constructor, given its shader, and then set up
 * with or without its string argument. A class that fails to instantiate is logged and left out,
 * so the list can be shorter than the table.
 */
package com.jalletor.megaphoto;

import java.util.ArrayList;

public class Frame extends StandardEffect {
	
	static ArrayList<Frame> frameList;
	
	static class FrameInfo {
		Class<?> frameClass;
		String arg;
		
		FrameInfo(Class<?> c, String a) {
			frameClass = c;
			arg = a;
		}
	}
	
	/**
	 * Each entry pairs a Frame subclass with an optional argument; a null argument means setup()
	 * is called instead of setupWithArg.
	 */
	final static FrameInfo frameClasses[] = {
		new FrameInfo(Frame.class, null),
		new FrameInfo(BlackFrame.class, null),
		new FrameInfo(WhiteFrame.class, null),
		new FrameInfo(CleanFrame.class, null),

		new FrameInfo(ImageFrame.class, ("frame-detailedgrunge.jpg")),
		new FrameInfo(RedKeyFrame.class, ("frame-black.jpg")),
		new FrameInfo(RedKeyFrame.class, ("frame-scrapbook.jpg")),
		new FrameInfo(ImageFrame.class, ("frame-filmstrip.jpg")),
		new FrameInfo(RedKeyFrame.class, ("frame-roundedcorner.jpg")),

		new FrameInfo(VignetteFrame.class, ("2")),
		new FrameInfo(VignetteFrame.class, ("3")),
		new FrameInfo(VignetteFrame.class, ("4")),
	};

	
	/**
	 * Built on the first call only; later calls return the same list.
	 */
	static ArrayList<Frame> frameList() {
		if (frameList == null) {
			frameList = new ArrayList<Frame>();
			
			int i;
			for (i = 0; i != frameClasses.length; i++) {
				String arg = frameClasses[i].arg;
				Class<?> c = frameClasses[i].frameClass;
				Frame f = null;
				try {
					f = (Frame) c.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// The shader is created before setup, so setup code can already use it.
				f.createShader();
				if (arg != null)
					f.setupWithArg(arg);
				else
					f.setup();
				frameList.add(f);
			}
		}
		return frameList;
	}
	
	/**
	 * Default handling ignores the argument; subclasses can override this to read it.
	 */
	void setupWithArg(String arg) {
		setup();
	}

	/**
	 * Empty, so a plain Frame draws nothing of its own.
	 */
	@Override
	void draw() {
	}

}
