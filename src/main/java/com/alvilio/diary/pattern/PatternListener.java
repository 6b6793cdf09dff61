/*
 * Callbacks from the pattern view: a recorded set-mode pattern, or a check-mode match or mismatch.
 */
package com.alvilio.diary.pattern;

public interface PatternListener {
    void onPatternEntered(String pattern);

    void onMatch();

    void onMismatch();
}
