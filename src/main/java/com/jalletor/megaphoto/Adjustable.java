/*
 * Immutable description of one adjustable setting: a localized display name, icon ids, and method
 * names given as strings for getting, setting or a custom change. The name is looked up once at
 * construction through MainActivity.mainActivity, so that activity must exist before any instance
 * is built.
 */
package com.jalletor.megaphoto;

public class Adjustable {
	private final String name;
	private final int iconName;
	private final String getterMethod;
	private final String setterMethod;
	private final String changerMethod;
	private final int selectedIconName;
	private final boolean custom;

	public Adjustable(int nameId, int icon, String setter, String getter) {
		this(nameId, icon, -1, setter, getter, null, false);
	}

	/**
	 * Only this constructor sets the custom flag to true; the other two pass -1 to mark that there
	 * is no selected icon.
	 */
	public Adjustable(int nameId, int icon, int selicon, String setter,
			String getter) {
		this(nameId, icon, selicon, setter, getter, null, true);
	}

	/**
	 * Here the string becomes changerMethod, not the custom flag, and setter and getter stay null.
	 */
	public Adjustable(int nameId, int icon, String custom) {
		this(nameId, icon, -1, null, null, custom, false);
	}

	private Adjustable(int nameId, int icon, int selicon, String setter,
			String getter, String custom, boolean hasIconName) {
		name = MainActivity.mainActivity.getResources().getString(nameId);
		iconName = icon;
		selectedIconName = selicon;
		setterMethod = setter;
		getterMethod = getter;
		changerMethod = custom;
		this.custom = hasIconName;
	}

	public String getChangerMethod() {
		return changerMethod;
	}

	public String getGetterMethod() {
		return getterMethod;
	}

	public int getIconName() {
		return iconName;
	}

	public String getName() {
		return name;
	}

	public int getSelectedIconName() {
		return selectedIconName;
	}

	public String getSetterMethod() {
		return setterMethod;
	}

	public boolean isCustom() {
		return custom;
	}
}
