/*
 * Checked exception whose message comes from an ErrorInfo built from a font id and span theme;
 * every constructor ends in the (ErrorInfo, cause) one, which keeps that ErrorInfo for getSpan.
 */
package com.garvarex.lifecalendar.errors;

public class FontSpanException extends Exception {
    ErrorInfo span;
    public FontSpanException(ErrorInfo span) {
        // Passes a null cause.
        this(span, null);
    }

    public FontSpanException(int fontId, String spanTheme) {
        this(new ErrorInfo(fontId, spanTheme));
    }

    public FontSpanException(ErrorInfo span, Exception cause) {
        super(span.getMessage(), cause);
        this.span = span;

    }

    public FontSpanException(int fontId, String spanTheme, Exception cause) {
        this(new ErrorInfo(fontId, spanTheme), cause);
    }

    public ErrorInfo getSpan() {
        return span;
    }
}
