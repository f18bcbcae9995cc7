/*
 * A button strip view that reports button selections to an optional EffectScene by the button's
 * index. A selection can arrive as a direct index through selectButtonWithIndex or as a view
 * through setSelectedButton. Both paths call adjustViewDidSelectButton, and nothing is sent while
 * no scene has been set.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdjustView extends AttachedView {

	EffectScene scene;

	public AdjustView(Context context) {
		super(context);
		init(context);
	}

	public AdjustView(Context context, AttributeSet attributes) {
		super(context, attributes);
		init(context);
	}

	public AdjustView(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		init(context);
	}

	private void init(Context context) {
	}

	void selectButtonWithIndex(int selectedButtonIndex) {
		if (scene != null)
			scene.adjustViewDidSelectButton(selectedButtonIndex);
	}

	void setScene(EffectScene val) {
		scene = val;
	}

	@Override
	void setSelectedButton(View val) {
		// A view that is not one of the buttons gives a negative index and is ignored.
		int selectedButtonIndex = indexOfButton(val);
		if (selectedButtonIndex < 0)
			return;
		if (scene != null)
			scene.adjustViewDidSelectButton(selectedButtonIndex);
	}

}
