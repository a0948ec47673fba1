/*
 * Checks Dict against the app's bundled raw resources under Robolectric. preload must succeed
 * before loadPartWith can pick a part. Each lookup calls loadPartWith and then find on the same
 * Dict. Lookups ignore case, and entries come back as their full text, even when the resource
 * stream hands over only a few bytes per read.
 */
package pl.teldarel.easydict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictTest {

    private final Dict dict = new Dict(RuntimeEnvironment.getApplication());

    /**
     * Fails with the word as the message unless a part covering it loads, then returns find's
     * result, which may still be null.
     */
    private String lookUp(String word) {
        assertTrue(word, dict.loadPartWith(word));
        return dict.find(word);
    }

    @Test
    public void indexPicksThePartAtItsBoundaries() {
        // Before preload no part can be chosen, so loading fails and find has nothing to answer
        // from.
        assertFalse(dict.loadPartWith("dog"));
        assertNull(dict.find("dog"));
        assertTrue(dict.preload());
        assertEquals("{n} pies\n", lookUp("Dog"));
        assertEquals("{n} jajko\n", lookUp("egg"));
        assertEquals("{n} kuchnia\n", lookUp("KITCHEN"));
        assertEquals("{n} światło\n{adj} jasny; lekki\n", lookUp("light"));
        // dogs lies within a loadable part yet has no entry, so loading succeeds while find
        // returns null.
        assertNull(lookUp("dogs"));
        // zebra is found in the next test but zebras gets no part, so the last part's range ends
        // between them.
        assertFalse(dict.loadPartWith("zebras"));
    }

    @Test
    public void partTextComesBackWhole() {
        assertTrue(dict.preload());
        assertEquals("{v} iść pieszo, spacerować\n{n} spacer\n[go for a walk] iść na spacer\n", lookUp("walk"));
        assertEquals("{n} Śląsk\n", lookUp("Silesia"));
        assertEquals("{adj} żółty\n", lookUp("yellow"));
        assertEquals("{n} zebra\n", lookUp("zebra"));
    }

    @Test
    public void partReadInPiecesComesBackWhole() {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // Resources whose raw streams give back at most 5 bytes per bulk read, so Dict has to keep
        // reading until the stream ends or its entries come back cut short.
        final Resources pieces = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new FilterInputStream(super.openRawResource(id)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 5));
                    }
                };
            }
        };
        // Dict reaches its resources through the Context, so wrapping the application swaps in the
        // chunking Resources.
        Dict inPieces = new Dict(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return pieces;
            }
        });
        assertTrue(inPieces.preload());
        assertTrue(inPieces.loadPartWith("zebra"));
        assertEquals("{n} zebra\n", inPieces.find("zebra"));
    }
}
