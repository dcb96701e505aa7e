/*
 * Full-window message box whose buttons report a numeric code to the current app's XoneGlobalUI.
 * The constructor picks a layout and finds the views once. configure runs before showing: it sets
 * the texts, visible buttons, their tags and input mode, marks the box as shown, and plays the
 * sound config on a new thread. onClick forwards the input text and the clicked button's tag as an
 * integer, clears the shown flag and dismisses.
 */
package app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sound.SoundConfig;
import app.sound.SoundManager;

import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

public final class MessageBoxDialog extends Dialog implements View.OnClickListener {

    public final EditText    inputView;
    public final TextView    messageView,
                             detailsView;
    public final Button      positiveButton,
                             neutralButton,
                             negativeButton;

    /**
     * Set by configure, true only for type 10; onClick reads it to decide whether to forward the
     * input text.
     */
    public boolean inputMode;

    public MessageBoxDialog(final Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        final Window l_Window = getWindow();
        // The window is needed for the layout and gravity below, so a dialog without one fails
        // here.
        if (l_Window == null) {throw new NullPointerException("Cannot obtain MessageBoxDialog window!");}

        // On a watch the dialog fills the screen with one of two layouts chosen by a boolean
        // resource; elsewhere it wraps its content.
        if (Utils.isWatch(getContext())) {
            if (Utils.getBooleanResource(getContext())) {
                setContentView(LayoutIds.messageBoxWatch);
            } else {
                setContentView(LayoutIds.messageBoxWatchAlt);
            }
            l_Window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setContentView(LayoutIds.messageBox);
            l_Window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        l_Window.setGravity(Gravity.CENTER);

        messageView = findViewById(ViewIds.messageBoxMessage);
        detailsView = findViewById(ViewIds.messageBoxDetails);

        // Message and details may be absent from the layout, so they are null-checked here and in
        // configure; their scrolling text is capped at 5 and 15 visible lines.
        if (messageView != null) {
            messageView.setMaxLines(5);
            messageView.setMovementMethod(new ScrollingMovementMethod());
        }

        if (detailsView != null) {
            detailsView.setMaxLines(15);
            detailsView.setMovementMethod(new ScrollingMovementMethod());
        }

        inputView = findViewById(ViewIds.messageBoxInput);

        // Buttons are looked up inside the buttons layout and used without null checks, so every
        // layout must provide all three.
        final LinearLayout l_ButtonsLayout = (LinearLayout) findViewById(ViewIds.messageBoxButtons);
        positiveButton = l_ButtonsLayout.findViewById(ViewIds.messageBoxPositive);
        neutralButton  = l_ButtonsLayout.findViewById(ViewIds.messageBoxNeutral);
        negativeButton = l_ButtonsLayout.findViewById(ViewIds.messageBoxNegative);

        positiveButton.setOnClickListener(this);
        neutralButton .setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    /**
     * The null check lets callers pass buttons unconditionally, and visibility is set only when it
     * would change.
     */
    public static void hideButton(final Button p_Button) {
        if (p_Button != null && p_Button.getVisibility() != View.GONE) {p_Button.setVisibility(View.GONE);}
    }

    public static void showButton(final Button p_Button) {
        if (p_Button != null && p_Button.getVisibility() != View.VISIBLE) {p_Button.setVisibility(View.VISIBLE);}
    }

    public static void showButtons(final Button... p_Buttons) {
        for (final Button l_Button : p_Buttons) {
            if (l_Button != null && l_Button.getVisibility() != View.VISIBLE) {l_Button.setVisibility(View.VISIBLE);}
        }
    }

    /**
     * Sets a left margin of 16 on the neutral and negative buttons when they are visible; the
     * positive button keeps its margin.
     */
    public final void resetButtonMargins() {
        ViewGroup.MarginLayoutParams l_ML;
        if (neutralButton.getVisibility() == View.VISIBLE) {
            l_ML = (ViewGroup.MarginLayoutParams) neutralButton.getLayoutParams();
            if (l_ML != null) {l_ML.leftMargin = 16;}
        }

        if (negativeButton.getVisibility() == View.VISIBLE) {
            l_ML = (ViewGroup.MarginLayoutParams) negativeButton.getLayoutParams();
            if (l_ML != null) {l_ML.leftMargin = 16;}
        }
    }

    /**
     * Type codes work as follows. 10 shows the input with OK tag 1 and Cancel tag 2. 0 shows OK
     * only, and 1 shows OK and Cancel. 3 shows Yes tag 6, No tag 7 on the neutral button, and
     * Cancel. 4 shows Yes and No. 5 shows Cancel only. For any other type the negative button is
     * hidden, and the others keep their earlier visibility and text.
     */
    public void configure(final int type, final SoundConfig p_Config, final CharSequence p_Message, final CharSequence p_Details) {
        final xoneApp l_App = xoneApp.get();
        l_App.setMessageBoxShown(true);

        inputMode = type == 10;

        if (messageView != null) {
            // Resets any scroll position left from earlier text before setting the new text.
            messageView.scrollTo(0, 0);
            messageView.setText(p_Message);
        }

        if (detailsView != null) {
            detailsView.scrollTo(0, 0);
            detailsView.setText(p_Details);
        }

        if (inputMode) {
            showButtons(positiveButton, negativeButton);
            hideButton(neutralButton);
            positiveButton.setText(StringIds.ok);
            positiveButton.setTag("1");
            negativeButton.setText(StringIds.cancel);
            negativeButton.setTag("2");

            if (inputView != null) {inputView.setVisibility(View.VISIBLE);}
        } else {
            if (inputView != null) {inputView.setVisibility(View.GONE);}
            // Type 5 shows only the negative button, which the block below sets up.
            if (type == 5) {
                hideButton(positiveButton);
                hideButton(neutralButton);
            }
            if (type == 0 || type == 1) {
                positiveButton.setText(StringIds.ok);
                positiveButton.setTag("1");
                hideButton(neutralButton);
                showButton(positiveButton);
                if (type == 1) {
                    showButton(negativeButton);
                } else {
                    hideButton(negativeButton);
                }
            }

            if (type == 3 || type == 4) {
                showButtons(positiveButton, neutralButton);

                positiveButton.setText(StringIds.yes);
                positiveButton.setTag("6");

                neutralButton.setText(StringIds.no);
                neutralButton.setTag("7");
            }

            // Types 1, 5 and 3 end with a Cancel button tagged 2. Types 0 and 4 hide it, even if
            // an earlier block had shown it.
            if (type    == 1 ||
                type    == 5 ||
                type    == 3) {
                showButton(negativeButton);

                negativeButton.setText(StringIds.cancel);
                negativeButton.setTag("2");
            } else {
                hideButton(negativeButton);
            }
        }

        resetButtonMargins();

        // Sound and vibration run on a separate thread so configure returns without waiting;
        // failures are printed and leave the dialog unaffected.
        new Thread(() -> {
             try {
                 final SoundManager manager = SoundManager.getFallbackInstance();
                 manager.applyConfig(p_Config);
                 manager.play();
                 manager.vibrate();
             } catch (final Exception ex) {ex.printStackTrace();}
        }).start();
    }

    @Override
    public void onClick(final View p_View) {
        final xoneApp l_App = xoneApp.get();
        final IXoneApp l_XoneApp = xoneApp.getCurrentApp();
        // Without a current app the click is ignored: the dialog stays open and the shown flag
        // stays true.
        if (l_XoneApp == null) {return;}

        try {
            final XoneGlobalUI l_GUI = (XoneGlobalUI) l_XoneApp.getUserInterface();
            if (inputMode) {l_GUI.setMessageBoxText(Utils.getViewText(findViewById(ViewIds.messageBoxInput)));}

            // The tag is parsed as the result code, for example 6 for Yes, and a view with no tag
            // reports 0. A non-numeric tag throws inside the try, so no code is reported, but the
            // dialog still closes.
            if (!TextUtils.isEmpty((String)p_View.getTag())) {
                int l_ID_MsgBox = Integer.parseInt((String) p_View.getTag());
                l_GUI.setMessageBoxButtonClick(l_ID_MsgBox);
            } else {
                l_GUI.setMessageBoxButtonClick(0);
            }
        } catch (final Exception ex) {ex.printStackTrace();}

        l_App.setMessageBoxShown(false);
        dismiss();
    }
}
