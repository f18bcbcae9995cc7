/*
 * A composite effect whose children come from the static multiEffectList method of the class
 * passed to setupWithArg, which must run before anything else. One child is current: realEffect
 * sends drawing, processing and most queries to it, falling back to the first child. A preview
 * menu lists one item per child, with item.index equal to the list position. Choosing an item
 * starts a menu animation that sets currentEffect to null, and completedTransitionTo sets it
 * again; meanwhile draw and process do nothing. Before delegating, draw and process copy this
 * effect's size, scale, texture unit and scene into the child.
 */
package com.jalletor.megaphoto;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MultiEffect extends StandardEffect implements PreviewMenuDelegate {
	/**
	 * The class whose optional static methods supply the children, the free count, the pro-only
	 * flag, the selection veto and a setup hook, and also name the restore key.
	 */
	Class<?> effectClass;
	ArrayList<StandardEffect> effects;
	ArrayList<PreviewItem> items;
	StandardEffect currentEffect, sketchEffect, nextEffect;
	/**
	 * freeCount is the number of leading items open without pro, and -1 when no hook gives it;
	 * currentCount is the number of menu items shown, and while it is above zero needInterFrames
	 * is true.
	 */
	int freeCount, currentCount;
	/**
	 * The source texture unit from the last draw or process, which previews in drawItem sample
	 * from.
	 */
	int drawTextureUnit;
	int leftSideCount;
	boolean allChildrenGetTouches;
	boolean stableFullSize;
	boolean childrenHandleSecondEffects;
	boolean hideWhenTapped;
	boolean UIdisabled;
	PhotoBoothView view;

	boolean UIdisabled() {
		return UIdisabled;
	}

	@Override
	void addEmbeddable() {
		if (currentEffect.embeddable())
			currentEffect.addEmbeddable();
	}

	@Override
	void advanceTime(float dt, long aTime) {
		super.advanceTime(dt, aTime);
		for (StandardEffect e : effects)
			e.advanceTime(dt, aTime);
		if (currentEffect != null)
			currentEffect.advanceTime(dt, aTime);
	}

	public void completedTransitionTo(PreviewItem item) {
		if (item.index >= effects.size())
			return;
		currentEffect = effects.get(item.index);
		nextEffect = null;
	}

	@Override
	void countEffects() {
		if (isPro) // all effects count as pro in pro app
			subEffectCountPro += effects.size()-1;
		else if (proOnly(effectClass))
			subEffectCountPro += effects.size()-1;
		else if (freeCount < 0)
			subEffectCountFree += effects.size()-1;
		else {
			subEffectCountFree += freeCount-1;
			subEffectCountPro += effects.size()-freeCount;
		}
	}

	@Override
	String directions() {
		return realEffect().directions();
	}

	@Override
	void dragDone(float x, float y) {
		if (!allChildrenGetTouches)
			realEffect().dragDone(x, y);
		else
			for (StandardEffect e : effects)
				e.dragDone(x, y);
	}

	@Override
	void dragToPoint(CGPoint point) {
		if (!allChildrenGetTouches)
			realEffect().dragToPoint(point);
		else
			for (StandardEffect e : effects)
				e.dragToPoint(point);
	}

	@Override
	void draw() {
		// Drawing is skipped while a menu transition has cleared the current effect.
		if (currentEffect == null)
			return;
		currentEffect.size = size;
		currentEffect.fullSize = fullSize;
		currentEffect.stableSize = stableSize;
		currentEffect.scaleFactor = scaleFactor;
		currentEffect.stableScaleFactor = stableScaleFactor;
		currentEffect.fullScreen = fullScreen;
		currentEffect.tapCount = tapCount;
		currentEffect.sourceTextureUnit = sourceTextureUnit;
		currentEffect.scene = scene;
		drawTextureUnit = sourceTextureUnit;
		currentEffect.draw();
	}

	public void drawItem(PreviewItem item, CGSize size, PreviewMenu menu) {
		StandardEffect e2 = effects.get(item.index);
		e2.scene = scene;
		// The current effect gets its scene but no preview here; it keeps the sizes that draw gave
		// it.
		if (e2 == currentEffect)
			return;
		e2.size = size;
		e2.fullSize = fullSize;
		e2.scaleFactor = scaleFactor;
		e2.stableScaleFactor = stableScaleFactor;
		e2.sourceTextureUnit = drawTextureUnit;
		e2.fullScreen = false;
		// Previews render at their item rectangle's size, except the effect being switched to (or
		// all of them when stableFullSize is set), which render at the full stable size.
		e2.stableSize = (stableFullSize || e2 == nextEffect) ?
				stableSize : item.rect.size;
		try {
			e2.process(new ProcessOptions().withBackground().withAdjustments());
		} catch (Exception ee) {
			ee.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(ee);
		}
		e2.drawLabel();
	}

	@Override
	StandardEffect effectForFavorite(Favorite f) {
		// An out-of-range child index falls back to the first child, or to this effect when the
		// list is empty.
		if (f.child >= 0 && f.child < effects.size())
			return effects.get(f.child);
		return effects.size() > 0 ? effects.get(0) : this;
	}

	@Override
	boolean embeddable() {
		return realEffect().embeddable();
	}

	@Override
	void flushCache() {
		for (StandardEffect e : effects)
			e.flushCache();
	}

	@Override
	String getRestoreKey() {
		return effectClass != null ?
				"MultiEffect(" + effectClass.getSimpleName() + ")" :
				super.getRestoreKey();
	}

	public void itemSelected(PreviewItem item, PreviewMenu menu) {
		if (viewOnly)
			return;
		if (scene != null)
			scene.dismissDirections();
		StandardEffect e2 = effects.get(item.index);
		if (e2 == currentEffect)
			return;
		if (currentEffect == null)
			return;
		// The sketch item does not switch effects; it toggles the sketch flag on both the current
		// effect and the sketch effect.
		if (e2 == sketchEffect) {
			currentEffect.sketch = !currentEffect.sketch;
			sketchEffect.sketch = !sketchEffect.sketch;
			return;
		}
		// An attribute item pushes its attributes to every child; one with a list of choices
		// changes attributes only and never becomes current.
		if (e2.attributeName != null) {
			setAttributes(e2.attributes);
			if (e2.attributeChoices != null)
				return;
		}
		try {
			// The class's optional multiEffectSelected hook can veto the switch by returning
			// false; when the hook is absent or throws, the switch goes ahead.
			Method m = effectClass.getMethod("multiEffectSelected",
					StandardEffect.class, int.class, MultiEffect.class);
			boolean r = (boolean)m.invoke(null, e2, item.index, this);
			if (!r)
				return;
		} catch (Exception ee) {
		}
		// currentEffect is always non-null here, because of the return above. Switching starts a
		// menu animation and clears currentEffect until completedTransitionTo sets it. A current
		// effect that a setup hook made outside the list has no item to animate from, so it is
		// replaced at once.
		int idx = effects.indexOf(currentEffect);
		if (idx >= 0) {
			PreviewItem item0 = items.get(idx);
			nextEffect = e2;
			menu.animateTransitionFromItem(item0, item);
			currentEffect = null;
		} else {
			currentEffect = e2;
		}
	}

	@Override
	void loadAttribs() {
		realEffect().loadAttribs();
	}

	@Override
	void loadFromFavorite(Favorite f) {
		if (f.child >= 0 && f.child < effects.size())
			currentEffect = effects.get(f.child);
	}

	@Override
	Favorite makeFavorite() {
		Favorite f = super.makeFavorite();
		if (currentEffect != null) {
			int idx = effects.indexOf(currentEffect);
			if (idx >= 0)
				f.child = idx;
		}
		return f;
	}

	@Override
	CGPoint mapPoint(CGPoint p) {
		return realEffect().mapPoint(p);
	}

	@Override
	boolean matchesFavorite(Favorite f) {
		if (!super.matchesFavorite(f))
			return false;
		int c = f.child;
		// With no current effect, only a favorite naming child 0 matches.
		if (currentEffect == null)
			return c == 0;
		if (c < 0 || c >= effects.size())
			return false;
		return effects.get(c) == currentEffect;
	}

	@Override
	boolean needInterFrames() {
		if (currentCount > 0)
			return true;
		return realEffect().needInterFrames();
	}

	@Override
	boolean needsMotion() {
		return realEffect().needsMotion();
	}

	@Override
	boolean needsPreload() {
		return realEffect().needsPreload();
	}

	@Override
	void preload() {
		// Requires currentEffect to be non-null, unlike draw and process.
		currentEffect.size = size;
		currentEffect.fullSize = fullSize;
		currentEffect.stableSize = stableSize;
		currentEffect.scaleFactor = scaleFactor;
		currentEffect.stableScaleFactor = stableScaleFactor;
		currentEffect.preload();
	}

	boolean proOnly(Class<?> effectClass) {
		try {
			// Reads the static multiEffectsProOnly of effectClass, and gives false when it is
			// absent or fails.
			Method m = this.effectClass.getMethod("multiEffectsProOnly");
			return (boolean) m.invoke(null);
		} catch (Exception ee) {
		}
		return false;
	}

	public void process(ProcessOptions po) {
		// Set before the null check, so previews get the source unit even mid-transition.
		drawTextureUnit = sourceTextureUnit;
		if (currentEffect == null)
			return;
		currentEffect.size = size;
		currentEffect.fullSize = fullSize;
		currentEffect.stableSize = stableSize;
		currentEffect.scaleFactor = scaleFactor;
		currentEffect.stableScaleFactor = stableScaleFactor;
		currentEffect.fullScreen = fullScreen;
		currentEffect.tapCount = tapCount;
		currentEffect.sourceTextureUnit = drawTextureUnit;
		currentEffect.scene = scene;
		// Only process forwards effectMods; draw does not.
		currentEffect.effectMods = effectMods;
		currentEffect.process(po);
	}

	StandardEffect realEffect() {
		if (currentEffect != null)
			return currentEffect;
		if (effects.size() > 0)
			return effects.get(0);
		return this;
	}

	@Override
	void returnToMenu() {
		for (StandardEffect e : effects)
			e.returnToMenu();
	}

	@Override
	void rotateBy(float x, float y) {
		if (!allChildrenGetTouches)
			realEffect().rotateBy(x, y);
		else
			for (StandardEffect e : effects)
				e.rotateBy(x, y);
	}

	@Override
	StandardEffect secondEffect() {
		if (childrenHandleSecondEffects)
			return realEffect().secondEffect();
		return super.secondEffect();
	}

	void setAttributes(HashMap<String, Attribute> attributes) {
		// Every child receives the attributes, and so does a current effect that sits outside the
		// list.
		boolean done = false;
		for (StandardEffect e : effects) {
			if (currentEffect == e)
				done = true;
			setAttributes(attributes, e);
		}
		if (!done)
			setAttributes(attributes, currentEffect);
	}

	void setAttributes(HashMap<String, Attribute> attributes, StandardEffect e) {
		// Without a varying attribute, the child shares the given map as is.
		String attrName = e.attributeName;
		if (attrName == null) {
			e.attributes = attributes;
			return;
		}
		// we have an attribute that we can vary
		HashMap<String, Attribute> eattr = (HashMap<String, Attribute>) attributes.clone();
		ArrayList<Attribute> attrChoices = e.attributeChoices;
		if (attrChoices == null) {
			// Without choices, the child keeps its own value for its attribute.
			eattr.put(attrName, e.attributes.get(attrName));
			e.attributes = eattr;
			return;
		}
		// find attr in choices, and use next one
		Attribute ea = attributes.get(attrName);
		// Moves to the choice after the current value, wrapping around, e.g. with 3 choices index
		// 2 goes to 0; a value that isn't found gives -1 and so the first choice.
		int s = attrChoices.indexOf(ea);
		if (s < 0)
			System.out.println("couldn't find " + ea + " in choices");
		s = (s+1) % attrChoices.size();
		eattr.put(attrName, attrChoices.get(s));
		e.attributes = eattr;
	}

	void setEffect(StandardEffect e, boolean hidden) {
		int idx = effects.indexOf(e);
		if (idx >= 0)
			items.get(idx).hidden = hidden;
	}

	void setSecondEffect(StandardEffect e) {
		// When children handle second effects, every child and the current effect receive it and
		// this effect keeps none.
		if (childrenHandleSecondEffects) {
			for (StandardEffect ee : effects)
				ee.setSecondEffect(e);
			if (currentEffect != null)
				currentEffect.setSecondEffect(e);
			return;
		}
		if (currentEffect == null ||
				!currentEffect.canSelectEmbeddedEffects()) {
			super.setSecondEffect(e);
			return;
		}
		// A null or non-embeddable effect clears the children's embedded effect and becomes this
		// effect's second effect; an embeddable one is embedded in every child and the current
		// effect instead, and this effect's second effect is cleared.
		if (e == null || !e.embeddable()) {
			for (StandardEffect ee : effects)
				ee.setEmbeddedEffect(null);
			currentEffect.setSecondEffect(null);
			super.setSecondEffect(e);
		} else {
			for (StandardEffect ee : effects)
				ee.setEmbeddedEffect(e);
			currentEffect.setEmbeddedEffect(e);
			super.setSecondEffect(null);
		}
	}

	public Object setupMultiMenu(PreviewMenu m) {
		// Free users see only the first freeCount items, e.g. freeCount 4 shows items 0 to 3; -1
		// or 0 shows all.
		if (allowProEffects() || freeCount <= 0)
			m.items = items;
		else
			m.items = new ArrayList<PreviewItem>(items.subList(0, freeCount));
		currentCount = m.items.size();
		m.delegate = this;
		m.leftSideCount = leftSideCount;
		// When the set is pro-only and pro is not allowed, the result is null and currentCount is
		// 0, so no extra frames are requested; otherwise the result is non-null.
		if (!allowProEffects() && proOnly(effectClass)) {
			currentCount = 0;
			return null;
		} else
			return "yes";
	}

	@Override
	void setupWithArg(Class<?> ecls) {
		// Runs the base setup, not setupWithArg.
		super.setup();
		leftSideCount = 100;
		allChildrenGetTouches = true;
		try {
			effectClass = ecls;
			Method m = ecls.getMethod("multiEffectList");
			StandardEffect el[] = (StandardEffect[]) m.invoke(null);
			effects = new ArrayList<>(Arrays.asList(el));
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			// If the list can't be obtained, setup stops here and leaves effects and items unset.
			return;
		}
		currentEffect = effects.get(0);
		items = new ArrayList<>();
		int idx = 0;
		freeCount = -1;
		currentCount = 0;
		try {
			Method m = effectClass.getMethod("multiEffectsFreeCount");
			freeCount = (int) m.invoke(null);
		} catch (Exception ee) {
		}
		// Each child gets its shader, setup and parent link, plus an item whose index is its
		// position, which itemSelected and drawItem rely on.
		for (StandardEffect e : effects) {
			e.createShader();
			e.setup();
			e.parentEffect = this;
			PreviewItem i = new PreviewItem();
			i.index = idx++;
			items.add(i);
		}
		// With exactly two children, only one item goes on the left side.
		if (effects.size() == 2)
			leftSideCount = 1;
		try {
			Method m = effectClass.getMethod("multiEffectSetupWithParent", MultiEffect.class);
			// The optional setup hook can change this effect, and it may replace currentEffect
			// with one outside the list.
			m.invoke(null, this);
		} catch (Exception ee) {
		}
		// A current effect that the hook added outside the list is set up here, because the loop
		// above covered only listed children.
		if (effects.indexOf(currentEffect) < 0) {
			currentEffect.setup();
			currentEffect.createShader();
		}
	}

	Shader shader() {
		return realEffect().shader;
	}

	boolean supportsHighResolution(boolean start) {
		// When starting, a pre-effect without high-resolution support vetoes it; otherwise the
		// answer comes from the real effect.
		if (start && preEffect != null)
			if (!preEffect.supportsHighResolution(false))
				return false;
		return realEffect().supportsHighResolution(start);
	}

	@Override
	void tapAtPoint(CGPoint p) {
		if (!allChildrenGetTouches)
			realEffect().tapAtPoint(p);
		else
			for (StandardEffect e : effects)
				e.tapAtPoint(p);
	}

	@Override
	public String toString() {
		return realEffect().toString();
	}


	public void itemClosed(PreviewItem item, PreviewMenu menu) {
	}

	@Override
	public void itemsHiddenForMenu(PreviewMenu menu) {
	}

}
