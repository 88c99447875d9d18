package au.com.welvavan.evie.Core;

/**
 * Handed to ConditionParser by its caller. onFinished is called once when a script ends, and
 * onGoToPage for a gotoPage(x, y) line.
 */
public interface ConditionListener {

    void onFinished();

    void onGoToPage(int x, int y);

}
