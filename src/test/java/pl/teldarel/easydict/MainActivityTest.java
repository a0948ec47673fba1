/*
 * Drives MainActivity through Robolectric. setup runs the full lifecycle, and then each test types
 * into the word field and reads the description view. The view updates from the text change alone,
 * with no further call. Entries are checked as plain text and through their spans: headwords,
 * phrases and prefix matches in red bold, and part-of-speech tags in blue italic.
 */
package pl.teldarel.easydict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private EditText word;
    private TextView description;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        word = activity.findViewById(R.id.wordEdit);
        description = activity.findViewById(R.id.description);
    }

    /**
     * Relies on the activity reacting synchronously to setText, and returns the description as
     * plain text with its spans dropped.
     */
    private String show(String typed) {
        word.setText(typed);
        return description.getText().toString();
    }

    /** The texts that carry a span of this colour together with a StyleSpan of this style. */
    private List<String> styled(int color, int style) {
        Spanned text = (Spanned) description.getText();
        List<String> found = new ArrayList<>();
        for (ForegroundColorSpan cs : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            int a = text.getSpanStart(cs), b = text.getSpanEnd(cs);
            // Scans only StyleSpans overlapping the colour span and keeps those with exactly its
            // bounds. A text is added once per matching StyleSpan, so it can appear more than
            // once.
            for (StyleSpan ss : text.getSpans(a, b, StyleSpan.class))
                if (cs.getForegroundColor() == color && ss.getStyle() == style
                        && text.getSpanStart(ss) == a && text.getSpanEnd(ss) == b)
                    found.add(text.subSequence(a, b).toString());
        }
        return found;
    }

    @Test
    public void startsWithToolbarAsActionBarAndItsMenu() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.getSupportActionBar().setTitle("title");
        assertEquals("title", toolbar.getTitle());
        assertTrue(activity.onCreateOptionsMenu(toolbar.getMenu()));
        // Nothing has been typed yet, so the description stays empty.
        assertEquals("", description.getText().toString());
    }

    @Test
    public void exactWordInAnyCaseShowsItsEntryInColour() {
        // The typed word is echoed first, then the entry with the {n}/{v} markers and [phrase]
        // brackets stripped, unlike the raw text Dict returns.
        assertTrue(show("BOOK").startsWith("BOOKn książka\nv rezerwować\nbook a table zarezerwować stolik\n"));
        assertTrue(styled(Color.rgb(255, 0, 0), Typeface.BOLD).contains("book a table"));
        assertTrue(styled(Color.rgb(96, 96, 255), Typeface.ITALIC).contains("v"));
        assertEquals("lodzn Łódź (miasto w Polsce)\n", show("lodz"));
    }

    @Test
    public void inflectedFormShowsBaseEntryAndBeginningShowsWordsStartingWithIt() {
        // walked has no entry of its own, so the base form walk follows the echoed word on its own
        // line, ahead of its entry.
        assertEquals("walkedwalk\nv iść pieszo, spacerować\nn spacer\ngo for a walk iść na spacer\n", show("walked"));
        assertEquals("walk", styled(Color.rgb(255, 0, 0), Typeface.BOLD).get(0));
        assertTrue(show("walking").startsWith("walkingwalk\nv iść pieszo"));
        // boo has no exact entry, so the headwords and phrases starting with it are listed in this
        // order, each in red bold.
        show("boo");
        assertEquals(Arrays.asList("book", "book a table", "bookcase", "bookshop"),
                styled(Color.rgb(255, 0, 0), Typeface.BOLD));
    }

    @Test
    public void unknownWordShowsItAloneAndEmptyFieldChangesNothing() {
        assertEquals("xyzzy", show("xyzzy"));
        assertEquals("zzz", show("zzz"));
        // Clearing the field leaves the previous text in place, so zzz remains.
        assertEquals("zzz", show(""));
    }
}
