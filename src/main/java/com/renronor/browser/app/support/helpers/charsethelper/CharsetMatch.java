/*
 * Snapshot of one recognizer's result, copying its name and language when it is constructed and
 * pointing at the detector's input array.
 */
package com.renronor.browser.app.support.helpers.charsethelper;

/**
 * A recognizer's verdict on the detector's input: the charset, its language and a confidence
 * from 0 to 100, with the input as its data.
 */
class CharsetMatch {
    final String name;
    final String language;
    final int confidence;
    final byte[] data;

    CharsetMatch(CharsetDetector det, CharsetRecognizer recognizer, int confidence) {
        this.name = recognizer.getName();
        this.language = recognizer.getLanguage();
        this.confidence = confidence;
        // This is the detector's own array, so a change to those bytes shows in every match.
        this.data = det.input;
    }
}
