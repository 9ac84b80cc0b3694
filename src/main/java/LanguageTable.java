/**
 * Holds the available languages and picks one from the device locale.
 */
public final class LanguageTable {
   
    /* Index used when the locale matches no language */
    private static int currentIndex;
    
    /* Language names; the first two letters are the locale code */
    public static String[] languageNames;
    
    /* Flag per language */
    public static boolean[] languageEnabled;
   
    /* Marks which parsed codes are among the known language codes */
    private static int[] selected;

    /**
     * Returns the language name at the given index.
     * @param index language index
     * @return language name
     */
    public static final String getLanguage(int index) {

        // Indices at or past the end raise IllegalArgumentException. A negative index fails on the
        // array access instead.
        if (index >= languageNames.length && index >= 0) {
            throw new IllegalArgumentException("Illegal language index: " + index);
        }
        return languageNames[index];
    }

    /**
     * Converts strings to booleans; only "true" in any case gives true.
     * @param value strings to convert
     * @return converted values
     */
    public static final boolean[] toBooleanArray(String[] value) {
        boolean boolValue[] = new boolean[value.length];
        for (int i = 0; i < value.length; i++) {
            // Any letter case of "true" counts. A null element fails on toLowerCase, and padded
            // text such as " true" gives false.
            if ("true".equals(value[i].toLowerCase())) {
                boolValue[i] = true;
            } else {
                boolValue[i] = false;
            }
        }
        return boolValue;
    }

    /**
     * Finds the language matching the device locale.
     * @return matching language index or the default index
     */
    public static final int detectLanguageIndex() {
        final String lang = Graphics.getProperty("microedition.locale");

        // Compare the two-letter locale prefix with each language
        if (lang != null && lang.length() >= 2) {
            // A locale such as "en-US" is matched by "en". Every language name needs at least two
            // characters.
            final String probe = lang.substring(0, 2);

            for (int i = 0; i < languageNames.length; i++) {
                if (probe.equals(languageNames[i].substring(0, 2))) {
                    return i;
                }
            }
            
            // Without a match, or with a locale shorter than two characters, the default index is
            // returned. It stays 0 until selectLanguages finds "en".
            return currentIndex;
        }
        return currentIndex;
    }

    /**
     * Returns the flag of the named language.
     * @param language language name
     * @return the language's flag
     */
    static final boolean isLanguageEnabled(String language) {
        for (int i = 0; i < languageNames.length; i++) {
            if (languageNames[i].equals(language)) {
                return languageEnabled[i];
            }
        }
        throw new IllegalArgumentException("Unknown language: " + language);
    }

    /**
     * Marks which of the given codes are known language codes.
     * @param codes parsed language codes
     */
    public static final void selectLanguages(String[] codes) {
        // The selection is rebuilt on each call. When the code counts match, nothing is marked and
        // filterLanguages returns its input unchanged.
        selected = new int[codes.length];
       
        if (isSelectionStale()) {
            for (int i = 0; i < Graphics.languageCodes.length; i++) {
                
                for (int j = 0; j < codes.length; j++) {
                    if (Graphics.languageCodes[i].equals(codes[j])) {
                        selected[j] = 1;
                    }
                }

                // English is the default
                if (Graphics.languageCodes[i].equals("en")) {
                    // The default is the position of "en" in Graphics.languageCodes, not in the
                    // parsed codes.
                    currentIndex = i;
                }
            }
        }
    }

    /**
     * Keeps only the entries marked by {@link #selectLanguages(String[])}.
     * @param data entries, one per parsed code
     * @return filtered entries, or the input when no filtering is needed
     */
    public static String[] filterLanguages(String[] data) {
        if (isSelectionStale()) {
            // The result is sized to the known codes, so with fewer matches the tail stays null.
            // data must be no longer than the codes last passed to selectLanguages.
            String[] payload = new String[Graphics.languageCodes.length];
            int tracking = 0;
            for (int i = 0; i < data.length; i++) {
                if (selected[i] == 1) {
                    payload[tracking] = data[i];
                    tracking++;
                }
            }
            return payload;
        } else {
            return data;
        }
    }

    /**
     * Tells whether the parsed codes differ in number from the known codes.
     * @return true if the counts differ
     */
    private static boolean isSelectionStale() {
        // selectLanguages must run first, because selected is read here.
        if (selected.length != Graphics.languageCodes.length) {
            return true;
        }
        return false;
    }
}
