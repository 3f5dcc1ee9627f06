package com.welvazo.baseilertu.common;

/**
 * A screen shown before sign-in (sign in, sign up, reset password), with the same title bar.
 */
public abstract class GuestActivity extends BaseActivity {
}
