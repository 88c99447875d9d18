/*
 * Builds a title-less dialog from the choice_dialog layout and fills in its title, message and two
 * buttons by looking up their views. The content view is set in the constructor, so the setters
 * can run in any order afterwards.
 */
package au.com.welvavan.evie.Views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import au.com.welvavan.BBSummit16.R;

/**
 * A dialog with a title, a message and two stacked buttons. The buttons only call their
 * listeners; dismissing is left to the caller.
 */
public class ChoiceDialog extends Dialog {

    public ChoiceDialog(Activity activity) {
        super(activity);
        // The window feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choice_dialog);
    }

    /**
     * A String argument binds to this overload instead of Dialog's setTitle(CharSequence), so the
     * text goes into the layout's title view.
     */
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.choice_title)).setText(title);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.choice_message)).setText(message);
    }

    public void setFirstButton(String text, View.OnClickListener listener) {
        setButton(R.id.choice_first, text, listener);
    }

    public void setSecondButton(String text, View.OnClickListener listener) {
        setButton(R.id.choice_second, text, listener);
    }

    /**
     * A click only runs the given listener, so a listener that should close the dialog has to
     * dismiss it.
     */
    private void setButton(int id, String text, View.OnClickListener listener) {
        Button button = findViewById(id);
        button.setText(text);
        button.setOnClickListener(listener);
    }
}
