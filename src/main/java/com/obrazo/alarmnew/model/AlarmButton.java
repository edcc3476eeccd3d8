/*
 * Plain data holder for an alarm button's look and flags: colors kept as strings, a flags string,
 * and per-locale labels held as nested LocalizedText pairs. Nothing is validated or parsed; every
 * field is read and written as given, and unset fields stay null.
 */
package com.obrazo.alarmnew.model;

import java.util.ArrayList;

public class AlarmButton {
    private String borderColor;
    /**
     * The setter stores and the getter returns this same list object, so callers share it rather
     * than a copy.
     */
    private ArrayList<LocalizedText> buttonText;
    private String endColor;
    private String flags;
    private String startColor;
    private String textColor;

    public String getBorderColor() {
        return this.borderColor;
    }

    public ArrayList<LocalizedText> getButtonText() {
        return this.buttonText;
    }

    public String getEndColor() {
        return this.endColor;
    }

    public String getFlags() {
        return this.flags;
    }

    public String getStartColor() {
        return this.startColor;
    }

    public String getTextColor() {
        return this.textColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public void setButtonText(ArrayList<LocalizedText> buttonText) {
        this.buttonText = buttonText;
    }

    public void setEndColor(String endColor) {
        this.endColor = endColor;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public void setStartColor(String startColor) {
        this.startColor = startColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * Pairs a locale string with label text; the no-argument constructor leaves both null until
     * the setters run.
     */
    public static class LocalizedText {
        private String locale;
        private String value;

        public LocalizedText() {
        }

        public String getLocale() {
            return this.locale;
        }

        public String getValue() {
            return this.value;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public LocalizedText(String locale, String value) {
            this.locale = locale;
            this.value = value;
        }
    }
}
