/*
 * Holds one batch-test product entry: a type name, a product name, an app and a list of fitters,
 * each readable and replaceable through getters and setters, with no other behaviour.
 */
package com.teltavo.ble.batch.test;

import java.util.Arrays;
import java.util.List;

public class BatchProductBean {
    private String typeName;

    public BatchProductBean(String typeName, String productName, String app, String... fitters) {
        this.typeName = typeName;
        this.productName = productName;
        this.app = app;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // it throws UnsupportedOperationException; with no fitters passed it is empty.
        this.fitters = Arrays.asList(fitters);
    }

    private String productName;
    private String app;
    private List<String> fitters;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up in this bean.
     */
    public List<String> getFitters() {
        return fitters;
    }

    public void setFitters(List<String> fitters) {
        this.fitters = fitters;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
}
