// Stand-in for androidx.percentlayout's helper: holds the percent values of one child (a fraction of the parent's width; unset is negative).
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    public static class PercentLayoutInfo {

        public float leftMarginPercent = -1f;
    }
}
