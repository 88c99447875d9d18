/*
 * Runs a small line-based rule script that decides whether something is hidden, shown or sent to a
 * page. evaluateConditions splits the script into lines and passes each line to evaluateLine.
 * evaluateLine splits a line on "||" and tests each alternative. It resolves names through
 * resolveValue and compares both sides as JSON arrays with anyEqual or anyNotEqual. A line that
 * holds nothing makes the caller skip lines until the matching "#endif". When a listener is given,
 * every return from evaluateConditions calls its onFinished once, and a gotopage line calls
 * onGoToPage.
 */
package au.com.welvavan.evie.Models.conditions;

import android.content.Context;
import android.text.TextUtils;

import au.com.welvavan.evie.Core.ConditionListener;
import au.com.welvavan.evie.Models.Profile;

import org.json.JSONArray;
import org.json.JSONException;

public class ConditionParser {

    /**
     * "platform" in any case becomes "android", "profile.loggedIn" becomes "true" or "false", and
     * any other "profile.X" is read from Profile under key X. Anything else is returned unchanged.
     * value must not be null, since equalsIgnoreCase is called on it.
     */
    public static String resolveValue(Context context, String value) {

        if (value.equalsIgnoreCase("platform")) {

            value = "android";

        } else if (value.startsWith("profile.")) {

            // For example, "profile.email" leaves the key "email". Unlike the "platform" test,
            // this prefix match is case-sensitive.
            value = value.substring("profile.".length());

            if (value.equals("loggedIn")) {

                value = Profile.getInstance(context).isLoggedIn() ? "true" : "false";

            } else {

                value = Profile.getInstance(context).getValue(value);

            }

        }

        return value;
    }

    /**
     * Returns false only when a hide() line is reached. It returns true for empty code, for
     * show(), return or gotopage lines, and when the script runs out.
     */
    public static boolean evaluateConditions(Context context, String code, final ConditionListener conditionListener) {

        if (TextUtils.isEmpty(code)) {

            if (conditionListener != null) {

                conditionListener.onFinished();

            }

            return true;

        }

        // Splits on LF or CRLF. A lone CR stays in the line, and evaluateLine strips it.
        String[] rules = code.split("\\r?\\n");

        ConditionResult result;

        // depth of nested #if blocks currently being skipped
        int ifSkip = 0;

        for (String line : rules) {

            // While skipping, a line containing "#if" deepens the count and one containing
            // "#endif" lowers it, both ignoring case. The "#endif" that brings the count to 0 then
            // falls through and is evaluated as ENDIF, which changes nothing.
            if (ifSkip > 0) {

                if (line.toLowerCase().contains("#if")) {

                    ifSkip++;

                } else if (line.toLowerCase().contains("#endif")) {

                    ifSkip--;

                }
            }


            if (!TextUtils.isEmpty(line) && (ifSkip <= 0)) {

                result = evaluateLine(context, line, conditionListener);


                // EQUALIF and ENDIF have no case, so the loop just moves on. Any line where no
                // alternative holds gives NOTEQUALIF, even without "#if", and starts skipping. For
                // example, "#if a == b" with a different from b skips until "#endif".
                switch (result) {
                    case NOTEQUALIF:
                        ifSkip++;

                        break;
                    case HIDE:
                        if (conditionListener != null) {

                            conditionListener.onFinished();

                        }

                        return false;
                    case RETURN:
                    case SHOW:
                    case GOTOPAGE:

                        if (conditionListener != null) {

                            conditionListener.onFinished();

                        }

                        return true;
                }
            }

        }

        if (conditionListener != null) {

            conditionListener.onFinished();

        }

        return true;
    }

    /**
     * Alternatives are tried left to right, and the first one that decides sets the result. If
     * none does, the result is NOTEQUALIF.
     */
    public static ConditionResult evaluateLine(Context context, String line, final ConditionListener conditionListener) {
        line = line.replace("\r", "");

        String[] conditions = line.split("\\|\\|");

        for (String rule : conditions) {

            String v1 = null;
            String v2 = null;

            // When both operators appear, "==" wins and the rule is split at its first occurrence.
            boolean fEqual = rule.contains("==");
            boolean fNotEqual = rule.contains("!=");
            boolean fReturn = false;


            // An alternative without == or != is "#endif", hide(), show(), gotopage(...) or return;
            // any other does not hold. hide() and show() match anywhere in it, ignoring case.
            if (fEqual == false && fNotEqual == false) {

                // The startsWith checks have no trim, so leading spaces stop "#endif" and
                // "gotopage" from matching. hide(), show() and return match anywhere in the
                // alternative.
                if (rule.toLowerCase().startsWith("#endif")) {
                    return ConditionResult.ENDIF;
                }

                if (rule.toLowerCase().contains("hide()")) {
                    return ConditionResult.HIDE;
                }

                if (rule.toLowerCase().contains("show()")) {
                    return ConditionResult.SHOW;
                }

                if (rule.toLowerCase().startsWith("gotopage")) {

                    // For example, "goToPage(2, 5)" becomes "2,5" and calls onGoToPage(2, 5).
                    // GOTOPAGE is returned even when there is no listener or the numbers fail to
                    // parse.
                    String coords = rule.toLowerCase().replace("gotopage", "").replace("(", "").replace(")", "").replace(" ", "");

                    String[] parameters = coords.split(",");


                    if (conditionListener != null && parameters.length == 2) {

                        try {
                            conditionListener.onGoToPage(Integer.parseInt(parameters[0]), Integer.parseInt(parameters[1]));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }


                    return ConditionResult.GOTOPAGE;
                }

                if (rule.toLowerCase().contains("return")) {
                    return ConditionResult.RETURN;
                }

                // An alternative with no operator that matches none of the keywords counts as not
                // holding.
                continue;

            }

            // A comparison whose text contains "return" gives RETURN without ever comparing its
            // sides.
            if (rule.toLowerCase().contains("return")) {

                fReturn = true;

            }


            if (fEqual) {

                int indexOfEqual = rule.indexOf("==");

                // "#if" is removed from the left side in any case. For example, "#if
                // profile.loggedIn == true" gives v1 "profile.loggedIn" and v2 "true".
                v1 = rule.substring(0, indexOfEqual).replaceAll("(?i)#if", "").trim();
                v2 = rule.substring(indexOfEqual + 2).trim();


            } else { // != NOT EQUAL

                int indexOfNotEqual = rule.indexOf("!=");

                v1 = rule.substring(0, indexOfNotEqual).replaceAll("(?i)#if", "").trim();
                v2 = rule.substring(indexOfNotEqual + 2).trim();

            }


            v1 = resolveValue(context, v1);
            v2 = resolveValue(context, v2);

            JSONArray v1Array;
            JSONArray v2Array;

            // A side that parses as a JSON array, such as ["a","b"], is compared element by
            // element. Anything else is wrapped as a one-element array.
            try {
                v1Array = new JSONArray(v1);

            } catch (JSONException ex) {
                v1Array = new JSONArray();
                v1Array.put(v1);
            }

            try {
                v2Array = new JSONArray(v2);
            } catch (JSONException ex) {
                v2Array = new JSONArray();
                v2Array.put(v2);
            }

            if (fEqual) {
                if (fReturn) {
                    return ConditionResult.RETURN;
                } else if (anyEqual(v1Array, v2Array)) {
                    return ConditionResult.EQUALIF;
                } else {
                    continue;
                }
            } else { // != NOT EQUAL
                if (fReturn) {
                    return ConditionResult.RETURN;
                } else if (anyNotEqual(v1Array, v2Array)) {
                    return ConditionResult.EQUALIF;
                } else {
                    continue;
                }
            }



        }

        return ConditionResult.NOTEQUALIF;

    }

    /**
     * True as soon as one pair of elements matches, ignoring case. An empty array gives false. An
     * element that getString rejects is logged and its pair skipped.
     */
    public static boolean anyEqual(JSONArray a, JSONArray b) {

        for (int i = 0; i < a.length(); i++) {

            for (int y = 0; y < b.length(); y++) {

                try {
                    if (a.getString(i).equalsIgnoreCase(b.getString(y))) {

                        return true;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }

        return false;
    }

    /**
     * True as soon as one pair differs, ignoring case. So it is false only when every element
     * equals every element of the other side, e.g. ["x"] against ["X"].
     */
    public static boolean anyNotEqual(JSONArray a, JSONArray b) {

        for (int i = 0; i < a.length(); i++) {

            for (int y = 0; y < b.length(); y++) {

                try {
                    if (!a.getString(i).equalsIgnoreCase(b.getString(y))) {

                        return true;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }

        return false;
    }
}
