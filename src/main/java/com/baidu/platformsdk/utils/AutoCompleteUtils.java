package com.baidu.platformsdk.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.baidu.platformsdk.resource.ResourceHelper;

public class AutoCompleteUtils {
    /**
     * Only an AutoCompleteTextView gets suffix suggestions. A null or plain EditText is left
     * untouched.
     */
    public static void attachEmailCompletion(EditText edit) {
        if (edit == null) {
            return;
        }
        if (!(edit instanceof AutoCompleteTextView)) {
            return;
        }

        AutoCompleteTextView actv = (AutoCompleteTextView) edit;
        actv.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        Watcher watcher = new Watcher(actv);

        actv.addTextChangedListener(watcher);
        // The watcher is kept as the view tag so detach can find and remove this same instance.
        // Any later setTag on the view replaces it.
        actv.setTag(watcher);

        // Seeds suggestions from text already in the field, so a prefilled field offers
        // completions without further typing.
        watcher.contributeAdapter(actv.getText().toString());
    }

    public static void detachEmailCompletion(EditText edit) {
        if (edit == null) {
            return;
        }
        if (!(edit instanceof AutoCompleteTextView)) {
            return;
        }

        AutoCompleteTextView actv = (AutoCompleteTextView) edit;

        // The cast expects the tag to hold the Watcher stored by attach.
        Watcher watcher = (Watcher) actv.getTag();
        if (watcher != null) {
            actv.removeTextChangedListener(watcher);
        }
        // Hides the list and drops the adapter so no old suggestions stay visible after detach.
        actv.dismissDropDown();
        actv.setAdapter((ArrayAdapter) null);
        actv.dismissDropDown();
    }

    /**
     * Watches a text view and offers the text joined with a list of common email
     * suffixes. Triggered by the "@" sign being typed; the drop-down is dismissed
     * if the field is not focused.
     */
    private static class Watcher implements TextWatcher {

        private AutoCompleteTextView textView;

        private String[] suggestions = null;

        boolean hadAtSign = false;

        public Watcher(AutoCompleteTextView actv) {
            textView = actv;

            // Set rules for dropdown.
            int dropDownHeightRes = ResourceHelper.getDimen(textView.getContext(), "bdp_account_autocomplete_drop_height");
            int dropDownHeight = textView.getContext().getResources().getDimensionPixelSize(dropDownHeightRes);
            textView.setDropDownHeight(dropDownHeight);

            // Sized once to the suffix count and reused. Each contributeAdapter call overwrites
            // every slot.
            suggestions = new String[EMAIL_SUFFIXES.length];
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Records whether an '@' existed before the edit, so onTextChanged can tell the moment
            // one first appears.
            hadAtSign = (charSequence.toString().indexOf("@") != -1);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            boolean hasAtSign = charSequence.toString().indexOf("@") != -1;

            // Build new completions when the @ sign has just appeared
            if (!hadAtSign && hasAtSign) {
                // @ possibly just typed; set new completions
                contributeAdapter(charSequence.toString());

                // Showing and then dismissing when unfocused keeps a programmatic text change on
                // an unfocused field from leaving the list open.
                textView.showDropDown();

                if (!textView.isFocused()) {
                    textView.dismissDropDown();
                }
            } else if (hasAtSign) {
                // @ was already present before this change
                String email = charSequence.toString();
                int atSignIndex = email.indexOf('@');

                // Clear completions if text changed to empty
                if (email.length() == 0) {
                    textView.setAdapter((ArrayAdapter) null);
                    textView.dismissDropDown();
                    return;
                }

                // Keep the current completions while @ is present
                if (atSignIndex >= 0) {
                    return;
                }

                contributeAdapter(charSequence.toString());
            } else {
                // No @ present, hide completions
                textView.dismissDropDown();
            }
        }

        /**
         * Builds suggestions from the text before the '@' joined with each
         * common suffix and sets them as the adapter of the field.
         */
        public void contributeAdapter(String text) {
            if (text == null || text.length() == 0) {
                return;
            }

            // Trim to just username portion
            int atIndex = text.indexOf('@');
            if (atIndex >= 0) {
                text = text.substring(0, atIndex);
            }

            // Append each suffix
            for (int index = 0; index < suggestions.length; index++) {
                suggestions[index] = text + EMAIL_SUFFIXES[index];
            }

            // Update adapter with new set of suggestions
            textView.setAdapter(new ArrayAdapter<String>(textView.getContext(),
                    ResourceHelper.getLayoutId(textView.getContext(), "bdp_adapter_account_email_item"), suggestions));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Suggestions appear in this order in the drop-down.
     */
    static final String[] EMAIL_SUFFIXES = { "@qq.com",
            "@163.com",
            "@126.com",
            "@sina.com",
            "@sohu.com",
            "@gmail.com",};
}
