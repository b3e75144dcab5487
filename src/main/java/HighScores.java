/*
 * Keeps a ten-entry high-score table in three parallel static arrays (names, scores as decimal
 * text, kart icons) and stores it in a MIDP record store as one 14-byte record per entry.
 * Constructing an instance loads any stored records over the defaults. addScore changes only the
 * in-memory table, and saveScores rewrites the whole store from it. The arrays are static, so
 * every instance and caller shares one table, and index i of each array always describes the same
 * entry.
 */
import javax.microedition.rms.RecordStore;

public final class HighScores
{
    private String storeName = "LEGO-R-K750.A";
    /**
     * Starting table, highest score first; it stays in place when the store cannot be opened or
     * does not hold exactly one record per slot.
     */
    public static String[] names = { "Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliet" };
    public static String[] scores = { "100", "90", "80", "70", "60", "50", "40", "30", "20", "10" };
    public static int[] kartIcons = { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4 };
    
    public HighScores() {
        this.loadScores();
    }
    
    // Record layout: bytes 0-7 name, 8-12 score digits, 13 kart
    private boolean loadScores() {
        RecordStore store = null;
        try {
            // Passing false means no store is created, so a first run returns false and keeps the
            // defaults.
            store = RecordStore.openRecordStore(this.storeName, false);
        }
        catch (Exception ex) {
            return false;
        }
        int count;
        try {
            count = store.getNumRecords();
        }
        catch (Exception ex) {
            return false;
        }
        final byte[] rec = new byte[14];
        // Any other record count leaves the arrays untouched, but the store is still closed and
        // true is returned.
        if (count == HighScores.scores.length) {
            try {
                for (int i = 0; i < count; ++i) {
                    // Record IDs start at 1, so slot i lives in record i+1.
                    store.getRecord(i + 1, rec, 0);
                    HighScores.names[i] = "";
                    for (int j = 0; j < 8; ++j) {
                        // Bytes below 31 are dropped, which removes the zero padding of names
                        // shorter than eight characters.
                        if (rec[j] >= 31) {
                            HighScores.names[i] += (char)rec[j];
                        }
                    }
                    // Each byte holds one decimal digit: bytes 0,1,2,5,0 join to "01250", which
                    // parses to 1250 and is stored as "1250" without the leading zero.
                    HighScores.scores[i] = "" + Integer.parseInt("" + rec[8] + rec[9] + rec[10] + rec[11] + rec[12]);
                    HighScores.kartIcons[i] = rec[13];
                }
            }
            catch (Exception ex2) {
                return false;
            }
        }
        try {
            store.closeRecordStore();
        }
        catch (Exception ex2) {
            return false;
        }
        return true;
    }
    
    public final boolean saveScores() {
        try {
            // The delete normally makes the store start empty; if it fails, for example because no
            // store exists yet, the error is ignored.
            RecordStore.deleteRecordStore(this.storeName);
        }
        catch (Exception ex2) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (Exception ex3) {
            return false;
        }
        final byte[][] rec = new byte[HighScores.scores.length][14];
        for (int i = 0; i < HighScores.scores.length; ++i) {
            int a = Integer.parseInt(HighScores.scores[i]);
            for (int j = 0; j < HighScores.names[i].length(); ++j) {
                // New byte arrays are zero-filled, so shorter names end in zero bytes that
                // loadScores skips.
                rec[i][j] = (byte)HighScores.names[i].charAt(j);
            }
            // Splits the score into five digits, most significant first; 1250 becomes 0,1,2,5,0.
            rec[i][8] = (byte)(a / 10000);
            a %= 10000;
            rec[i][9] = (byte)(a / 1000);
            a %= 1000;
            rec[i][10] = (byte)(a / 100);
            a %= 100;
            rec[i][11] = (byte)(a / 10);
            a %= 10;
            rec[i][12] = (byte)a;
            rec[i][13] = (byte)HighScores.kartIcons[i];
        }
        int count;
        try {
            count = store.getNumRecords();
        }
        catch (Exception ex3) {
            return false;
        }
        boolean saved = true;
        // If records are still there because the delete did not happen, records 1..n are
        // overwritten in place; otherwise they are appended and get IDs 1..n in order.
        if (count != 0) {
            try {
                for (int k = 0; k < rec.length; ++k) {
                    store.setRecord(k + 1, rec[k], 0, rec[k].length);
                }
            }
            catch (Exception ex4) {
                saved = false;
            }
        }
        else {
            try {
                for (int k = 0; k < rec.length; ++k) {
                    store.addRecord(rec[k], 0, rec[k].length);
                }
            }
            catch (Exception ex3) {
                saved = false;
            }
        }
        try {
            store.closeRecordStore();
        }
        catch (Exception ex3) {
            return false;
        }
        return saved;
    }
    
    public static boolean qualifies(final int score) {
        // The comparison is >=, so a score equal to the lowest entry qualifies.
        return score >= Integer.parseInt(HighScores.scores[HighScores.scores.length - 1]);
    }
    
    public static void addScore(final String name, final int score, final int kartIcon) {
        // Replaces the last entry whatever its score, so call this only after qualifies. The
        // exchange sort then orders scores from highest to lowest and swaps names and icons along
        // with them. For example, adding 55 to the default table moves it to index 5 and pushes
        // 50..20 down one slot.
        HighScores.scores[HighScores.scores.length - 1] = "" + score;
        HighScores.names[HighScores.scores.length - 1] = name;
        HighScores.kartIcons[HighScores.kartIcons.length - 1] = kartIcon;
        for (int i = 0; i < HighScores.scores.length; ++i) {
            for (int j = i + 1; j < HighScores.scores.length; ++j) {
                if (Integer.parseInt(HighScores.scores[i]) < Integer.parseInt(HighScores.scores[j])) {
                    final String s = HighScores.scores[i];
                    HighScores.scores[i] = HighScores.scores[j];
                    HighScores.scores[j] = s;
                    final int k = HighScores.kartIcons[i];
                    HighScores.kartIcons[i] = HighScores.kartIcons[j];
                    HighScores.kartIcons[j] = k;
                    final String n = HighScores.names[i];
                    HighScores.names[i] = HighScores.names[j];
                    HighScores.names[j] = n;
                }
            }
        }
    }
}
