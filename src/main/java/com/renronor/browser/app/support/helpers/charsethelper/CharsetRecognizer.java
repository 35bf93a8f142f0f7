/*
 * Declares what every charset recognizer supplies: its charset name, an optional language code,
 * and a match method that scores the text held by a CharsetDetector. Subclasses must give the name
 * and the match; the language is optional and defaults to none.
 */
package com.renronor.browser.app.support.helpers.charsethelper;

abstract class CharsetRecognizer {
    /**
     * Get the IANA name of this charset.
     * 
     * @return the charset name.
     */
    abstract String getName();

    /**
     * Get the ISO language code for this charset.
     * 
     * @return the language code, or <code>null</code> if the language cannot be determined.
     */
    public String getLanguage() {
        // This is the default for recognizers that do not tie their charset to one language, so
        // callers must accept null here.
        return null;
    }

    /**
     * Test the match of this charset with the input text data which is obtained via the CharsetDetector object.
     * 
     * @param det
     *            The CharsetDetector, which contains the input text to be checked for the presence of the charset recognized by this recognizer.
     * @return A CharsetMatch object containing details of the match, including a confidence level and the entire input text as its data.
     */
    abstract CharsetMatch match(CharsetDetector det);
}
