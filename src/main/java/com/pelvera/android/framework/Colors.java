package com.pelvera.android.framework;

/**
 * Color ids passed to getColor. modalForms (0x7f060077, pinned in res/values/public.xml) is the
 * translucent background behind a modal form.
 */
public abstract class Colors {
    public static int modalForms = 2131099767;
}
