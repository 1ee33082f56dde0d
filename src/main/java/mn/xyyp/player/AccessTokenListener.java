/*
 * Callback run each time AuthClient's current token changes. A null token means signed out.
 */
package mn.xyyp.player;

import android.support.annotation.Nullable;

interface AccessTokenListener {
  void onTokenChanged(@Nullable AccessToken token);
}
