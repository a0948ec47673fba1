/*
 * Shows one screen where every edit of the word field triggers a lookup and the result is drawn
 * into a scrollable text view. onCreate builds and preloads Dict before the listener can fire.
 * findAndShow loads the right part, shows the exact entry and then appends similar entries.
 * setDescription reads bracket and control-character markers in that text and either turns them
 * into styled spans or strips them.
 */
package pl.teldarel.easydict;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    private EditText m_word_edit;
    private ScrollView m_scroller;
    /**
     * Chooses styled rendering (true) or marker stripping (false) in setDescription; onCreate sets
     * it true.
     */
    private boolean m_color_mode;
    private TextView m_description;
    private Dict m_dict = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        m_word_edit = findViewById(R.id.wordEdit);
        // Only afterTextChanged acts, so each keystroke runs a full lookup on the UI thread,
        // including decompressing a part the first time it is needed.
        m_word_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                findAndShow();
            }
        });

        m_scroller = findViewById(R.id.scrollView);
        m_color_mode = true;
        m_description = findViewById(R.id.description);

        setDescription("");

        m_dict = new Dict(this);
        // When preload fails the dictionary has no parts, so every later loadPartWith returns
        // false and only the query is shown.
        if (!m_dict.preload()) setDescription("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing the field returns early and leaves the previous result on screen. If similar
     * entries exist, the text is set twice, first with the exact entry alone and then with the
     * similar entries appended.
     */
    private void findAndShow() {
        String to_find = m_word_edit.getText().toString();
        if (to_find.length() == 0) return;
        setDescription("");
        if (m_dict.loadPartWith(to_find)) {
            String s = m_dict.find(to_find);
            if (s == null || s.length() == 0)
                s = "" + to_find + "";
            else
                s = "" + to_find + "" + s;
            setDescription(s);
            String similar = m_dict.findSimilar(to_find);
            if (!(similar == null || similar.length() == 0)) setDescription(s + "" + similar);
        } else
            setDescription("" + to_find + "");
    }

    /**
     * In colour mode the text is split into runs between markers; a run after '[' is red bold,
     * after '{' blue italic, and after char 1 blue italic and centred, while runs at the start or
     * after ']', '}' or char 2 stay plain. Markers themselves are never copied. For
     * "[cat]\nfeline", "cat" is red bold and "\nfeline" plain.
     */
    private void setDescription(String str) {
        if (!m_color_mode) {
            char temp[] = new char[str.length()];
            int length = 0;
            int read = 0;
            while (read < str.length()) {
                switch (str.charAt(read)) {
                    case '[':
                    case ']':
                    case '{':
                    case '}':
                        ++read;
                        break;

                    default:
                        temp[length++] = str.charAt(read);
                        ++read;
                        break;
                }
            }
            m_description.setText(new String(temp, 0, length));
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            int i = 0;
            int type = 0;
            int length = str.length();
            while (i < length) {
                {
                    boolean ok = true;
                    int i0 = i;
                    // Collects characters up to the next marker; i0 marks where the run began.
                    while (i < length && ok) {
                        switch (str.charAt(i)) {
                            case (char) 1:
                            case (char) 2:
                            case '[':
                            case ']':
                            case '{':
                            case '}':
                                ok = false;
                                break;

                            default:
                                ++i;
                                break;
                        }
                    }
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appended runs from inheriting this
                    // run's style.
                    if (i > i0) {
                        int a = sb.length();
                        sb.append(str, i0, i);
                        int b = sb.length();
                        switch (type) {
                            case '[':
                                ForegroundColorSpan cs = new ForegroundColorSpan(Color.RED);
                                StyleSpan ss = new StyleSpan(Typeface.BOLD);
                                sb.setSpan(cs, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sb.setSpan(ss, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case '{':
                                cs = new ForegroundColorSpan(Color.rgb(96, 96, 255));
                                ss = new StyleSpan(Typeface.ITALIC);
                                sb.setSpan(cs, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sb.setSpan(ss, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case (char) 1:
                                cs = new ForegroundColorSpan(Color.rgb(96, 96, 255));
                                ss = new StyleSpan(Typeface.ITALIC);
                                AlignmentSpan as = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                                sb.setSpan(as, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sb.setSpan(cs, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sb.setSpan(ss, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                        }
                    }
                }
                // The marker at i sets the style of the following run; closing markers and char 2
                // reset it to plain, and the ++i below skips the marker.
                if (i < length)
                    switch (str.charAt(i)) {
                        case '[':
                        case '{':
                        case (char) 1:
                            type = str.charAt(i);
                            break;

                        default:
                            type = 0;
                            break;
                    }
                ++i;
            }
            m_description.setText(sb);
            // Only the styled branch scrolls back to the top after new text is shown.
            m_scroller.smoothScrollTo(0, 0);
        }
    }

}
