/*
 * Holds five server address strings, named qa, one, two, three and beta, that Gson reads from and
 * writes to JSON under their SerializedName keys; getters and setters expose each one and toString
 * prints all five.
 */
package com.melrizo.player.vo;

import com.google.gson.annotations.SerializedName;

/**
 * JSON value object; each field maps to the key in its SerializedName. The no-arg constructor leaves
 * every field null.
 */
public class ApiServerURL {
    public ApiServerURL() {
    }

    /**
     * Arguments come in the order one, two, three, beta, qa, not the field order; since all are
     * Strings, swapping two compiles without warning.
     */
    public ApiServerURL(String one, String two, String three, String beta, String qa) {
        this.qa = qa;
        this.one = one;
        this.two = two;
        this.three = three;
        this.beta = beta;
    }

    @SerializedName("qa")
    private String qa;

    @SerializedName("one")
    private String one;

    @SerializedName("two")
    private String two;

    @SerializedName("three")
    private String three;

    @SerializedName("beta")
    private String beta;


    public String getBeta() {
        return beta;
    }

    public String getOne() {
        return one;
    }

    public String getQa() {
        return qa;
    }

    public String getThree() {
        return three;
    }

    public String getTwo() {
        return two;
    }

    public void setBeta(String beta) {
        this.beta = beta;
    }

    public void setOne(String one) {
        this.one = one;
    }

    public void setQa(String qa) {
        this.qa = qa;
    }

    public void setThree(String three) {
        this.three = three;
    }

    public void setTwo(String two) {
        this.two = two;
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes, e.g. qa = 'null'.
        return "ApiServerURL{" + "qa = '" + qa + '\'' + ",one = '" + one + '\'' + ",two = '" + two + '\'' + ",three = '" + three + '\'' + ",beta = '" + beta + '\'' + "}";
    }
}
