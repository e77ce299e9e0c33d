package com.velsadex.slib.activity;

/**
 * Marks an activity whose resume runs no password, permission or ad checks.
 */
public interface SIgnoreResumeCheck {
}
