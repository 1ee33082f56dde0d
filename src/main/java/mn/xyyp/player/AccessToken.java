/*
 * Holds an access and refresh token pair for one uid, with an absolute expiry in Unix seconds, and
 * reports whether it has not yet expired.
 */
package mn.xyyp.player;

import java.util.Date;

public class AccessToken {
  final String access_token;
  final String refresh_token;
  final String uid;
  final long expires_at;

  AccessToken(String access_token, String refresh_token, String uid, long expires_at) {
    this.access_token = access_token;
    this.refresh_token = refresh_token;
    this.uid = uid;
    this.expires_at = expires_at;
  }

  /**
   * expires_in is relative seconds. For example, issued at 1000 with expires_in 3600 gives
   * expires_at 4600.
   */
  AccessToken(String access_token, String refresh_token, String uid, int expires_in) {
    this(access_token, refresh_token, uid, currentTime() + expires_in);
  }

  public boolean isValid() {
    return expires_at > currentTime();
  }

  private static long currentTime() {
    // Milliseconds are divided by 1000 so the value compares with expires_at, which is in seconds.
    return new Date().getTime() / 1000;
  }
}
