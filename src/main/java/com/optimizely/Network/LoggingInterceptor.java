/*
 * Writes the request line and any body to the debug log, decoding the body with the platform
 * default charset. It then hands the same request to the rest of the chain.
 */
package com.optimizely.Network;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Logs every outgoing request and its body before passing it on.
public class LoggingInterceptor implements Interceptor {
  @Override public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();

    Log.d("OptimizelyNetworkDebug", request.toString());

    RequestBody requestBody = request.body();
    // The body is copied into a separate buffer so it can be read as a string, and the request
    // passed on is not changed.
    okio.Buffer requestBuffer = new okio.Buffer();
    if (requestBody != null) {
      requestBody.writeTo(requestBuffer);
      Log.d("OptimizelyNetworkDebug", requestBuffer.readString(Charset.defaultCharset()));
    }

    return chain.proceed(request);
  }
}
