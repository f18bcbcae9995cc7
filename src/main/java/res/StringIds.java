/*
 * Holds fifteen integer text identifiers in public static fields that are not final, so any code
 * can reassign them.
 */
package res;

public abstract class StringIds {

    public static int textIdA  = 2131689546;
    public static int textIdB  = 2131689547;
    public static int textIdC  = 2131689548;
    public static int textIdD  = 2131689549;
    public static int textIdE  = 2131689550;
    public static int textIdF  = 2131689551;
    public static int textIdG  = 2131689552;
    public static int textIdH  = 2131689553;
    /**
     * Values rise by one from textIdA, but step by two between textIdH and this one.
     */
    public static int textIdI  = 2131689555;
    public static int textIdJ  = 2131689556;
    public static int textIdK  = 2131689557;
    public static int textIdL  = 2131689558;
    public static int textIdM  = 2131689559;
    public static int textIdN  = 2131689560;
    public static int textIdO  = 2131689561;

}
