/*
 * Holds one integer layout identifier in a public static field that is not final.
 */
package res;

public abstract class LayoutIds {

    public static int layoutId  = 2131230836;

}
