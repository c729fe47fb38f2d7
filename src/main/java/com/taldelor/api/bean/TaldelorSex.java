/*
 * Sex values for a user; NOT_SET has ordinal 0.
 */
package com.taldelor.api.bean;

public enum TaldelorSex {
    NOT_SET, MAN, WOMAN
}
