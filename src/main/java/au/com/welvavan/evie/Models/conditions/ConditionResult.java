/*
 * Outcome of one script line, which evaluateConditions uses to skip, stop or continue.
 */
package au.com.welvavan.evie.Models.conditions;

public enum ConditionResult {

    NOTEQUALIF,
    EQUALIF,
    ENDIF,
    SHOW,
    HIDE,
    RETURN,
    GOTOPAGE,
    END

}
