/*
 * Carries the bytes under examination; the array is kept by reference and handed unchanged to each
 * CharsetMatch.
 */
package com.renronor.browser.app.support.helpers.charsethelper;

/**
 * Holds the input bytes that each CharsetRecognizer examines.
 */
class CharsetDetector {
    final byte[] input;

    CharsetDetector(byte[] input) {
        this.input = input;
    }
}
