/*
 * Splits a command's config into field formats and builds one label plus one input per field in a
 * vertical layout. The lists inputTypes and inputs and the array formats share their indexes, so
 * entry i of each belongs to field i. A caller reads the inputs back and checks kind 0 and kind 2
 * texts with isValid and isLooseValid against the matching format.
 */
package app.voice;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import model.CommandItem;

/**
 * The input form of a command, built from its config: fields separated by "|", each field
 * "kind-label-min-max-hint-options". Kind 0 is a number from min to max, kind 1 a choice among the
 * comma-separated options, kind 2 a text of min to max characters, kind 3 a line of text only.
 */
public class CommandForm {
	public CommandItem command;
	public List<Integer> inputTypes = new ArrayList<Integer>();
	/**
	 * For kind 3, or any kind other than 0 to 2, the entry is the label itself, which keeps this
	 * list aligned with formats.
	 */
	public List<View> inputs = new ArrayList<View>();
	public String[] formats;
	private LinearLayout layout;

	@SuppressWarnings("unchecked")
	public CommandForm(Activity activity, CommandItem command) {
		this.command = command;
		formats = command.getConfig().split("\\|");
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 10, 20, 10);
		for (int i = 0; i < formats.length; i++) {
			// Pieces are taken by position, so a label or hint holding "-" would shift the rest.
			// The -1 limit keeps trailing empty pieces, so "0-Age-1-99-" still has an empty hint
			// at pieces[4].
			String[] pieces = formats[i].split("-", -1);
			// A kind that is not a number throws NumberFormatException out of the constructor.
			int kind = Integer.parseInt(pieces[0]);
			TextView label = new TextView(activity);
			label.setText(pieces[1]);
			layout.addView(label);
			View input = label;
			if (kind == 0 || kind == 2) {
				EditText editText = new EditText(activity);
				if (kind == 0) {
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				editText.setHint(pieces[4]);
				input = editText;
			} else if (kind == 1) {
				Spinner spinner = new Spinner(activity);
				spinner.setAdapter(new ArrayAdapter(activity,
						android.R.layout.simple_spinner_dropdown_item, pieces[5].split(",")));
				input = spinner;
			}
			if (input != label) {
				layout.addView(input);
			}
			inputTypes.add(kind);
			inputs.add(input);
		}
	}

	public View getView() {
		return layout;
	}

	/** Kind 0: text is a whole number from the format's min to its max. */
	public boolean isValid(String format, String text) {
		// For example, format "0-Speed-10-120-km/h" with text "80" gives true, while "200" or
		// "abc" gives false.
		String[] pieces = format.split("-", -1);
		try {
			int value = Integer.parseInt(text);
			return value >= Integer.parseInt(pieces[2]) && value <= Integer.parseInt(pieces[3]);
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/** Kind 2: text is from the format's min to its max characters long. */
	public boolean isLooseValid(String format, String text) {
		// Length counts UTF-16 chars, and text must not be null.
		String[] pieces = format.split("-", -1);
		return text.length() >= Integer.parseInt(pieces[2])
				&& text.length() <= Integer.parseInt(pieces[3]);
	}
}
