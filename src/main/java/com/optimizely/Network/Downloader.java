/*
 * Fetches a URL with OkHttp and turns the response body into a T through a pluggable parser,
 * returning the value paired with a status code. download derives a client with the configured
 * connect timeout and no connection retries, then delegates to downloadWithCall. That method
 * builds the request, executes it synchronously and closes any body it received before returning.
 */
package com.optimizely.Network;

import android.util.Pair;

import com.optimizely.Optimizely;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader<T> {

  /**
   * Turns a successful response body into T; an IOException thrown here is reported the same way
   * as a network failure.
   */
  public interface ResponseParser<T> {
    T parse(final ResponseBody response) throws IOException;
  }

  /**
   * Both ready-made parsers read the whole body into memory, one as text and one as raw bytes.
   */
  public static final ResponseParser<String> stringParser = new ResponseParser<String>() {
    @Override
    public String parse(final ResponseBody response) throws IOException {
      return response.string();
    }
  };

  public static final ResponseParser<byte[]> bytesParser = new ResponseParser<byte[]>() {
    @Override
    public byte[] parse(final ResponseBody response) throws IOException {
      return response.bytes();
    }
  };

  private final Optimizely optimizely;
  private final int timeoutMillis;
  private final ResponseParser<T> parser;

  public Downloader(final Optimizely optimizely, final int timeoutMillis, final ResponseParser<T> parser) {
    this.optimizely = optimizely;
    this.timeoutMillis = timeoutMillis;
    this.parser = parser;
  }

  /**
   * The second element is -1 only when the parser produced a value; a missing body, a non-success
   * status, an IOException and a SecurityException each give null with a distinct code.
   */
  public Pair<T, Integer> downloadWithCall(final Call.Factory call, final String url) {

    ResponseBody responseBody = null;
    try {
      final Request request = new Request.Builder()
              .url(url)
              .build();
      optimizely.logDebugMessage("OptimizelyNetworkUtil", "Executing request %s", request.url().toString());
      final Response response = call.newCall(request).execute();
      responseBody = response.body();
      if (response.isSuccessful()) {
        if (responseBody != null) {
          // Parsing must finish here, because the finally block closes the body before the caller
          // sees the result.
          return new Pair<>(parser.parse(responseBody), -1);
        } else {
          return new Pair<>(null, 3737);
        }
      } else {
        return new Pair<>(null, 3587);
      }
    } catch (IOException exc) {
      optimizely.log(true, "OptimizelyNetworkUtil", "Unable to download file : %1$s"
              , exc.getMessage());
    } catch (SecurityException se) {
      optimizely.log(true, "OptimizelyNetworkUtil", "Cannot download file, possibly INTERNET permission not available. Got exception: %1$s"
              , se.getLocalizedMessage());
      return new Pair<>(null, 3585);
    } finally {
      if (responseBody != null) {
        responseBody.close();
      }
    }
    return new Pair<>(null, 3586);
  }

  public Pair<T, Integer> download(final OkHttpClient client, final String url) {
    final Call.Factory call = client
            .newBuilder()
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build();
    return downloadWithCall(call, url);
  }

}
