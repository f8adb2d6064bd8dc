package zenrevan.org.deeproot.Handlers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the URL bar and of the custom-proxy dialog, inflated from their layouts.
 */
public class SearchEditText extends EditText {
	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
