// Stand-in for the Play Integrity API (com.google.android.play:integrity), which no registry served here.
// Only the members the project calls.
package com.google.android.play.core.integrity;

public abstract class IntegrityTokenResponse {
    public abstract String token();
}
