/*
 * Checks CommandForm's field validation against a two-field config: whole numbers must lie within
 * inclusive bounds, and so must text length.
 */
package app.voice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import model.CommandItem;

@RunWith(RobolectricTestRunner.class)
public class CommandFormTest {
	/**
	 * Type 0 with bounds 10 and 3600; the asserts show both ends are inclusive and fractions or
	 * empty text fail.
	 */
	private static final String NUMBER = "0-Interval (s)-10-3600-10 to 3600 seconds-";
	/**
	 * Type 2 with length bounds 3 and 20, checked through isLooseValid.
	 */
	private static final String TEXT = "2-Phone number-3-20-3 to 20 characters-";

	private CommandForm form() {
		CommandItem item = new CommandItem();
		// The fields are joined with "|", as in a form command's config.
		item.setConfig(NUMBER + "|" + TEXT);
		return new CommandForm(Robolectric.buildActivity(Activity.class).setup().get(), item);
	}

	@Test
	public void numberMustBeWholeAndWithinItsBounds() {
		CommandForm form = form();
		assertTrue(form.isValid(NUMBER, "10"));
		assertTrue(form.isValid(NUMBER, "3600"));
		assertFalse(form.isValid(NUMBER, "9"));
		assertFalse(form.isValid(NUMBER, "3601"));
		assertFalse(form.isValid(NUMBER, "12.5"));
		assertFalse(form.isValid(NUMBER, ""));
	}

	@Test
	public void textLengthMustBeWithinItsBounds() {
		CommandForm form = form();
		assertTrue(form.isLooseValid(TEXT, "abc"));
		assertTrue(form.isLooseValid(TEXT, "12345678901234567890"));
		assertFalse(form.isLooseValid(TEXT, "ab"));
		assertFalse(form.isLooseValid(TEXT, "123456789012345678901"));
	}
}
