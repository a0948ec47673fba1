/*
 * Loads a dictionary from the app's raw resources and answers word lookups. preload reads an index
 * whose lines each start with the last keyword of one part and stores those keywords upper-cased.
 * getPart picks a part by comparing the query with those ends, and loadPartWith decompresses that
 * part once and caches it in m_parts. find and findSimilar read the cached text directly, so
 * loadPartWith must have returned true for the same word first. A part's text is a run of entries,
 * each a keyword line followed by description lines and ended by one or more blank lines.
 */
package pl.teldarel.easydict;

import android.content.Context;

import java.io.DataInputStream;
import java.io.InputStream;

public class Dict {

    /**
     * Upper-cased last keyword of each part, in index order; the index may list at most 200 parts.
     */
    private String[] m_part_ends = new String[200];
    /**
     * Stays zero until preload succeeds; while zero, find and loadPartWith return null or false
     * without touching m_parts.
     */
    private int m_num_parts = 0;
    /**
     * Decompressed text of each part, indexed like m_part_ends; null means not loaded yet or the
     * load failed.
     */
    private String[] m_parts = new String[200];
    /**
     * Suffixes tried in order by matchTail; the first one the query ends with is handed to
     * matchWord as its form.
     */
    private String[] EnglishTails = new String[]{"", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    private Context m_context;

    Dict(Context context) {
        m_context = context;
    }

    /**
     * Returns false when the index resource is missing or unreadable, leaving the dictionary with
     * no parts.
     */
    public boolean preload() {
        String index = loadCompressedText("cindex");
        if (index == null) return false;
        parseIndexText(index);
        return true;
    }

    /**
     * A failed load leaves the slot null, so a later call for a word in the same part tries the
     * resource again.
     */
    public boolean loadPartWith(String word) {
        if (m_num_parts <= 0) return false;
        int part = getPart(word);
        if (m_parts[part] == null) loadPart(part);
        if (m_parts[part] != null) return true;
        return false;
    }

    /**
     * Exact, case-insensitive lookup returning the description of the first matching entry, or
     * null.
     */
    public String find(String find) {
        if (m_num_parts <= 0) return null;
        return findInPart(getPart(find), find);
    }

    /**
     * Collects inflection matches from matchSimilar into result and strict prefix matches into
     * secondResult, each formatted as "[keyword]\n" plus its description so setDescription can
     * colour the keyword. The 300 limit is checked before appending, so secondResult may end up
     * longer. Prefix matches are returned only when no inflection match exists, and null when
     * neither list has anything; entries equal to the query are excluded by both tests.
     */
    public String findSimilar(String find) {
        String result = "";
        String secondResult = "";
        String text = m_parts[getPart(find)];
        find = find.toLowerCase();
        for (int index = 0; index < text.length(); index = nextKeyword(text, index))
            if (matchSimilar(text, index, find)) {
                result = result + "[" + extractWord(text, index) + "]\n";
                result = result + extractDescription(text, index);
            } else if (secondResult.length() < 300 && matchHead(text, index, find)) {
                secondResult = secondResult + "[" + extractWord(text, index) + "]\n";
                secondResult = secondResult + extractDescription(text, index);
            }
        if (result.length() <= 0) {
            if (secondResult.length() > 0) {
                result = secondResult;
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Linear scan from the start of the part; the first matching entry wins.
     */
    private String findInPart(int part, String find) {
        String text = m_parts[part];
        for (int index = 0; index < text.length(); index = nextKeyword(text, index))
            if (match(text, index, find)) return extractDescription(text, index);
        return null;
    }

    /**
     * Returns the position just after the next newline, or the text length when no newline
     * follows.
     */
    private int nextLine(String text, int index) {
        while (index < text.length() && text.charAt(index) != '\n') index++;
        if (index < text.length() && text.charAt(index) == '\n') index++;
        return index;
    }

    /**
     * The end of the text counts as an empty line so the scanning loops stop there.
     */
    private boolean isEmptyLine(String text, int index) {
        return index >= text.length() || text.charAt(index) == '\n';
    }

    /**
     * Skips the rest of the current entry, then the blank lines after it. For "cat\ndesc\n\ndog"
     * starting at 0 it returns 10, the position of "dog".
     */
    private int nextKeyword(String text, int index) {
        while (index < text.length() && !isEmptyLine(text, index))
            index = nextLine(text, index);
        while (index < text.length() && isEmptyLine(text, index))
            index = nextLine(text, index);
        return index;
    }

    /**
     * Takes the leading run of cased letters only, so "don't" yields "don" and a line starting
     * with a digit, space or punctuation yields null.
     */
    private String extractWord(String text, int index) {
        int start = index;
        while (index < text.length() && (Character.isUpperCase(text.charAt(index)) ||
                Character.isLowerCase(text.charAt(index)))) index++;
        return index > start ? text.substring(start, index) : null;
    }

    /**
     * Skips the keyword line and returns the following lines up to the blank line, including the
     * last newline; for "cat\ndesc\n\ndog" at 0 this is "desc\n".
     */
    private String extractDescription(String text, int index) {
        if (index < text.length()) {
            index = nextLine(text, index);
            int start = index;
            while (index < text.length() && !isEmptyLine(text, index)) index = nextLine(text, index);
            return text.substring(start, index);
        } else return null;
    }

    private boolean match(String text, int index, String find) {
        String word = extractWord(text, index);
        return word != null && word.toUpperCase().equals(find.toUpperCase());
    }

    /**
     * True when the keyword differs from the query but starts with it; query "ca" matches keyword
     * "cat", while a keyword shorter than the query never matches.
     */
    private boolean matchHead(String text, int index, String find) {
        String word = extractWord(text, index);
        if (word == null || word.toUpperCase().equals(find.toUpperCase())) return false;
        if (word.length() > find.length()) word = word.substring(0, find.length());
        return word.toUpperCase().equals(find.toUpperCase());
    }

    /**
     * Returns null when the word ends with none of the listed suffixes.
     */
    private String matchTail(String word) {
        for (int i = 0; i < EnglishTails.length; ++i) {
            if (word.endsWith(EnglishTails[i])) return EnglishTails[i];
        }
        return null;
    }

    /**
     * Both substrings have the same length, so endsWith here is plain equality of the first size
     * characters; size must lie between 0 and both string lengths or substring throws.
     */
    private boolean matchHead(String a, String b, int size) {
        return a.substring(0, size).endsWith(b.substring(0, size));
    }

    /**
     * Decides whether the query word can be read as an inflected form of the keyword checking_aux.
     * Every branch compares the query length with the keyword length plus a fixed count and
     * requires a shared prefix. For the "nning" form, keyword "run" (3) and query "running" (7)
     * pass because 7 == 3 + 4 and both start with "run". The extra charAt tests require the letter
     * after the prefix to repeat the keyword's last letter: for "stop" and "stopped", 7 == 4 + 3
     * and word[4] 'p' equals keyword[3] 'p'.
     */
    private boolean matchWord(String word, String checking_aux, String form) {
        word = word.toLowerCase();
        checking_aux = checking_aux.toLowerCase();
        int word_len = word.length();
        int checking_len = checking_aux.length();
        boolean result = false;
        if (form.equalsIgnoreCase("") && word_len == checking_len + 2 &&
                matchHead(word, checking_aux, checking_len)) result = true;
        if (form.equalsIgnoreCase("")) {
            if (word_len == checking_len + 2 &&
                    matchHead(word, checking_aux, checking_len - 1) && checking_aux.endsWith("")) result = true;
            if (word_len == checking_len + 1 &&
                    matchHead(word, checking_aux, checking_len - 2) && checking_aux.endsWith("")) result = true;
            form = "";
        }
        if (form.equalsIgnoreCase("")) {
            if (word_len == checking_len + 2
                    && matchHead(word, checking_aux, checking_len - 1) && checking_aux.endsWith(""))
                result = true;
            form = "";
        }
        if (form.equalsIgnoreCase("")) {
            if (word_len == checking_len + 2 && matchHead(word, checking_aux, checking_len))
                result = true;
            form = "";
        }
        if (form.equalsIgnoreCase(""))
            if (word_len == checking_len + 1 && matchHead(word, checking_aux, checking_len))
                result = true;
        if (form == "") {
            if (word_len == checking_len + 2 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            if (word_len == checking_len + 3 &&
                    matchHead(word, checking_aux, checking_len) && word.charAt(checking_len) ==
                    checking_aux.charAt(checking_len - 1)) result = true;
            if (word_len == checking_len + 1 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
        }
        if (form == "") {
            if (word_len == checking_len + 3 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            if (word_len == checking_len + 4 &&
                    matchHead(word, checking_aux, checking_len) && word.charAt(checking_len) ==
                    checking_aux.charAt(checking_len - 1)) result = true;
        }
        if (form == "" && word_len == checking_len + 2 &&
                matchHead(word, checking_aux, checking_len - 1) && checking_aux.endsWith(""))
            result = true;
        if (form == "iest") {
            if (word_len == checking_len + 3 &&
                    matchHead(word, checking_aux, checking_len - 1) && checking_aux.endsWith(""))
                result = true;
        }
        if (form == "") {
            if (word_len == checking_len + 2 && matchHead(word, checking_aux,
                    checking_len)) result = true;
            form = "";
        }
        if (form == "") if (word_len == checking_len + 1 && matchHead(word, checking_aux,
                checking_len)) result = true;
        if (form == "nning") {
            if (word_len == checking_len + 4 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            form = "";
        }
        if (form == "tting") {
            if (word_len == checking_len + 4 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            form = "";
        }
        if (form == "") {
            if (word_len == checking_len + 3 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            if (word_len == checking_len + 2 &&
                    matchHead(word, checking_aux, checking_len - 1) && checking_aux.endsWith(""))
                result = true;
        }
        if (form == "tted") {
            if (word_len == checking_len + 3 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            form = "";
        }
        if (form == "gged") {
            if (word_len == checking_len + 3 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            form = "";
        }
        if (form == "pped") {
            if (word_len == checking_len + 3 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            form = "";
        }
        if (form == "bbed") {
            if (word_len == checking_len + 3 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            form = "";
        }
        if (form == "") {
            if (word_len == checking_len + 2 &&
                    matchHead(word, checking_aux, checking_len)) result = true;
            if (word_len == checking_len + 1 &&
                    matchHead(word, checking_aux, checking_len))
                result = true;
        }
        return result;
    }

    /**
     * Builds the resource name from "cdict" and the part number padded to four digits, e.g. part 7
     * becomes "cdict0007" and part 123 "cdict0123".
     */
    private void loadPart(int part) {
        String name = "cdict";
        if (part < 1000) name = name + "0";
        if (part < 100) name = name + "0";
        if (part < 10) name = name + "0";
        name = name + Integer.toString(part);
        m_parts[part] = loadCompressedText(name);
    }

    /**
     * The query is passed as the inflected word and the dictionary keyword as its base; a query
     * ending in no listed suffix never matches.
     */
    private boolean matchSimilar(String text, int index, String find) {
        String word = extractWord(text, index);
        if (word == null || word.toUpperCase().equals(find.toUpperCase())) return false;
        String tail = matchTail(find);
        return tail != null && matchWord(find, word, tail);
    }

    /**
     * Returns the first part whose end is not less than the upper-cased query under
     * String.compareTo, which orders by UTF-16 code unit rather than locale. With ends BAT and
     * DOG, "cat" gives 1; a query after every end gives m_num_parts.
     */
    private int getPart(String find) {
        int i = 0;
        while (i < m_num_parts && find.toUpperCase().compareTo(m_part_ends[i]) > 0) i++;
        return i;
    }

    /**
     * Reads 8 ASCII decimal digits without validation, so "00001234" gives 1234 and a non-digit
     * byte gives a meaningless value.
     */
    private int makeSize(byte[] array, int offset) {
        int result = 0;
        for (int i = 0; i < 8; ++i) {
            result = result * 10 + (array[i + offset] - '0');
        }
        return result;
    }

    /**
     * Resolves the raw resource by name, reads an 8-digit length header and then exactly that many
     * bytes. Any exception, such as an unknown name or a stream shorter than the header says,
     * makes it return null.
     */
    private byte[] loadBytes(String name) {
        try {
            InputStream stream = m_context.getResources().openRawResource(
                    m_context.getResources().getIdentifier(name,
                            "raw", m_context.getPackageName()));
            if (stream == null) return null;
            DataInputStream istream = new DataInputStream(stream);
            byte[] size = new byte[8];
            istream.readFully(size);
            int len = makeSize(size, 0);
            byte[] data = new byte[len];
            istream.readFully(data, 0, len);
            istream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The payload starts with a second 8-digit header giving the number of characters to produce.
     * After unscrambling, the body is a series of tokens: either a literal run or a back-reference
     * copying earlier output. The 256 spare chars leave room for a final run that passes str_len,
     * since the loop checks the limit only between tokens; the returned string holds all i
     * characters produced.
     */
    private String loadCompressedText(String name) {
        byte[] temp = loadBytes(name);
        if (temp == null) return null;
        int i = 0;
        int len = temp.length;
        int str_len = makeSize(temp, 0);
        char[] str = new char[str_len + 256];
        for (int pass = 8; pass < len; ++pass) {
            // Minus binds tighter than &, so each byte is XORed with ((pass - 8) & 127) - 27, a
            // key that repeats every 128 bytes; the compound assignment narrows the result back to
            // a byte.
            temp[pass] ^= (pass - 8 & 127) - 27;
        }
        int pos = 8;
        while (pos < len && i < str_len) {
            // High bit set: a back-reference whose low 7 bits give the run length and whose next
            // two bytes give a little-endian distance back into the output.
            if ((temp[pos] & 0x80) != 0) {
                int count = temp[pos] & 0x7F;
                ++pos;
                int displacement = (temp[pos] ^ 99) & 0xFF;
                displacement += ((temp[pos + 1] ^ 71) & 0xFF) * 256;
                pos += 2;
                // Copies one char at a time so a run may overlap what it is writing; after "a",
                // count 3 with displacement 1 yields "aaaa".
                while (count > 0) {
                    str[i] = str[i - displacement];
                    --count;
                    ++i;
                }
            } else {
                // High bit clear: the byte is a literal count of 0 to 127, followed by that many
                // literal bytes.
                int count = temp[pos];
                ++pos;
                while (count > 0) {
                    str[i] = (char) temp[pos];
                    // A negative byte cast to char sign-extends, hence the 0xFF mask; listed byte
                    // values are replaced by the given chars and all others keep their cast value.
                    switch (str[i] & 0xFF) {
                        case 165:
                            str[i] = (char) 260;
                            break;
                        case 185:
                            str[i] = (char) 261;
                            break;
                        case 198:
                            str[i] = (char) 262;
                            break;
                        case 230:
                            str[i] = (char) 263;
                            break;
                        case 202:
                            str[i] = (char) 280;
                            break;
                        case 234:
                            str[i] = (char) 281;
                            break;
                        case 163:
                            str[i] = (char) 321;
                            break;
                        case 179:
                            str[i] = (char) 322;
                            break;
                        case 209:
                            str[i] = (char) 323;
                            break;
                        case 241:
                            str[i] = (char) 324;
                            break;
                        case 211:
                            str[i] = (char) 211;
                            break;
                        case 243:
                            str[i] = (char) 243;
                            break;
                        case 156:
                            str[i] = (char) 347;
                            break;
                        case 140:
                            str[i] = (char) 346;
                            break;
                        case 159:
                            str[i] = (char) 378;
                            break;
                        case 143:
                            str[i] = (char) 377;
                            break;
                        case 191:
                            str[i] = (char) 380;
                            break;
                        case 175:
                            str[i] = (char) 379;
                            break;
                    }
                    --count;
                    ++i;
                    ++pos;
                }
            }
        }
        return new String(str, 0, i);
    }

    /**
     * Reads one keyword per line and stops at the first line that does not start with a letter,
     * including a blank line or the end of the text.
     */
    private void parseIndexText(String text) {
        String word;
        int index = 0;
        int part = 0;
        word = extractWord(text, index);
        while (word != null) {
            m_part_ends[part] = word.toUpperCase();
            part++;
            index = nextLine(text, index);
            word = extractWord(text, index);
        }
        m_num_parts = part;
    }
}
