/*
 * OkHttp interceptor that adds a Bearer header from the current token. It follows AuthClient
 * through a listener, and on a 401 while a token is held it asks AuthClient to refresh and retries
 * once.
 */
package mn.xyyp.player;

import android.support.annotation.Nullable;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class AuthInterceptor implements Interceptor {
  private AuthClient auth;
  private AccessToken token;

  AuthInterceptor() {
    auth = AuthClient.getInstance();
    AccessTokenListener listener = new AccessTokenListener() {
      @Override
      public void onTokenChanged(@Nullable AccessToken token) {
        AuthInterceptor.this.token = token;
      }
    };
    auth.addListener(listener);
    token = auth.getToken();
  }

  private Request authRequest(Request request) {
    return token != null
        ? request.newBuilder().header("Authorization", String.format("Bearer %s", token.access_token)).build()
        : request;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Response response = chain.proceed(authRequest(request));
    if (response.code() == 401 && token != null){
      // The first response is closed before retrying so its connection is released. The retry
      // rebuilds the original request with the refreshed token, or sends it with no header if the
      // refresh returned null.
      response.close();
      token = auth.refreshToken();
      response = chain.proceed(authRequest(request));
    }
    return response;
  }
}
