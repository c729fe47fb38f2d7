package com.taldelor.api.bean;

/**
 * What a message can be addressed to: a TaldelorUser, TaldelorRoom or TaldelorGroup.
 */
public interface TaldelorTargetable {
}
