package com.obrazo.alarmnew.model;

/**
 * A dialer app as stored by Gson in the DIALER_APPS preference: package name and label.
 */
public class ResolveInfoModel {
    private String packageName;
    private String label;

    public ResolveInfoModel() {
    }

    public ResolveInfoModel(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getLabel() {
        return this.label;
    }
}
