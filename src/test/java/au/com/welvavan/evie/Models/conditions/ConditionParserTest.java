/*
 * Tests ConditionParser.evaluateConditions under Robolectric. Each script goes through visible,
 * which records the listener calls as strings, checks that onFinished came once and last, and
 * returns the visibility result. The scripts cover #if/#endif blocks using ==, != and ||, along
 * with hide(), show(), return, gotoPage and profile values. As the assertions show, the platform
 * here compares equal to android.
 */
package au.com.welvavan.evie.Models.conditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.com.welvavan.evie.Core.ConditionListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConditionParserTest {

    /**
     * This is the application context whose "profile" preferences the profileValues test edits
     * before each run.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final ConditionListener listener = new ConditionListener() {
        @Override
        public void onFinished() {
            calls.add("finished");
        }

        @Override
        public void onGoToPage(int x, int y) {
            calls.add("page " + x + "," + y);
        }
    };

    /** Runs the script and checks that onFinished came exactly once, last. */
    private boolean visible(String script) {
        calls.clear();
        boolean visible = ConditionParser.evaluateConditions(context, script, listener);
        // If a run made no listener call, calls.get(-1) throws, so a missing onFinished fails here
        // as an exception.
        assertEquals("finished", calls.get(calls.size() - 1));
        assertEquals(1, calls.stream().filter("finished"::equals).count());
        return visible;
    }

    @Test
    public void hideInHoldingIfHides() {
        assertFalse(visible("#if platform == android\nhide()\n#endif"));
    }

    @Test
    public void failedIfSkipsItsNestedBlocksWhole() {
        // Outer #if fails, so the nested #if/#endif is skipped with it and its #endif does not
        // close the outer block. hide() stays skipped until the outer #endif, then show() fixes
        // visibility and the last hide() has no effect.
        assertTrue(visible("#if platform == ios\n#if platform == android\n#endif\nhide()\n#endif\nshow()\nhide()"));
        // After both #endif lines the hide() runs unconditionally.
        assertFalse(visible("#if platform == ios\n#if platform == android\n#endif\n#endif\nhide()"));
    }

    @Test
    public void comparisons() {
        // The list on the left of == matches because it contains android. This also shows that
        // \r\n line endings are accepted.
        assertFalse(visible("#if platform == ios || [\"ios\",\"android\"] == platform\r\nhide()\r\n#endif"));
        // Neither side matches, so hide() is skipped.
        assertTrue(visible("#if platform == ios || web == platform\nhide()\n#endif"));
        assertTrue(visible("#if platform != android\nhide()\n#endif"));
        assertFalse(visible("#if platform != ios\nhide()\n#endif"));
    }

    @Test
    public void showAndReturnStopVisible() {
        assertTrue(visible("show()\nhide()"));
        // A return on the #if line itself ends the script when the condition holds.
        assertTrue(visible("#if platform == android return\nhide()"));
        assertTrue(visible("return\nhide()"));
    }

    @Test
    public void emptyScriptIsVisible() {
        assertTrue(visible(""));
        // A null script counts as empty and is visible.
        assertTrue(visible(null));
    }

    @Test
    public void gotoPageCallsListenerAndStops() {
        assertTrue(visible("gotoPage(3, 7)\nhide()"));
        assertEquals(List.of("page 3,7", "finished"), calls);
        // With one argument, or with a non-numeric one, no onGoToPage comes, but the script still
        // stops before hide().
        assertTrue(visible("gotoPage(3)\nhide()"));
        assertEquals(List.of("finished"), calls);
        assertTrue(visible("gotoPage(a, 7)\nhide()"));
        assertEquals(List.of("finished"), calls);
    }

    @Test
    public void profileValues() {
        String script = "#if profile.loggedIn == true || profile.team == blue\nhide()\n#endif";
        // With no stored entries neither comparison holds, so the script stays visible.
        assertTrue(visible(script));
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("team", "blue").apply();
        assertFalse(visible(script));
        // clear() removes team, so here only loggedIn == true makes hide() run.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().clear().putBoolean("loggedIn", true).apply();
        assertFalse(visible(script));
    }
}
