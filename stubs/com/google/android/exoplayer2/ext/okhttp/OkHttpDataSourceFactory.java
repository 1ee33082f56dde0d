// Stand-in for ExoPlayer's OkHttp extension, which is not served: an HttpDataSource.Factory whose
// data sources make their requests through the given OkHttp Call.Factory.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {
  private final Call.Factory callFactory;
  private final String userAgent;
  private final TransferListener listener;

  public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, @Nullable TransferListener listener) {
    this.callFactory = callFactory;
    this.userAgent = userAgent;
    this.listener = listener;
  }

  @Override
  protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
    OkHttpDataSource dataSource = new OkHttpDataSource(defaultRequestProperties);
    if (listener != null) {
      dataSource.addTransferListener(listener);
    }
    return dataSource;
  }

  private final class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
    private final RequestProperties defaultRequestProperties;
    private final RequestProperties requestProperties = new RequestProperties();
    private Response response;
    private InputStream stream;
    private long bytesToRead;
    private long bytesRead;

    OkHttpDataSource(RequestProperties defaultRequestProperties) {
      super(true);
      this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
      transferInitializing(dataSpec);
      Map<String, String> headers = new HashMap<>(defaultRequestProperties.getSnapshot());
      headers.putAll(requestProperties.getSnapshot());
      headers.putAll(dataSpec.httpRequestHeaders);
      Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
      for (Map.Entry<String, String> header : headers.entrySet()) {
        builder.header(header.getKey(), header.getValue());
      }
      if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
        String end = dataSpec.length != C.LENGTH_UNSET ? String.valueOf(dataSpec.position + dataSpec.length - 1) : "";
        builder.header("Range", "bytes=" + dataSpec.position + "-" + end);
      }
      // This stub always sets User-Agent and sends no Accept-Encoding. ExoPlayer's
      // OkHttpDataSource adds User-Agent only when the agent is non-null, and it sends
      // Accept-Encoding: identity when gzip is not allowed.
      builder.header("User-Agent", userAgent);
      RequestBody body = dataSpec.httpBody != null || dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST
          ? RequestBody.create(null, dataSpec.httpBody != null ? dataSpec.httpBody : new byte[0])
          : null;
      builder.method(dataSpec.getHttpMethodString(), body);
      try {
        response = callFactory.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
          Map<String, List<String>> responseHeaders = response.headers().toMultimap();
          byte[] responseBody = response.body().bytes();
          int code = response.code();
          String message = response.message();
          closeResponse();
          throw new InvalidResponseCodeException(code, message, responseHeaders, dataSpec, responseBody);
        }
        stream = response.body().byteStream();
        long skip = response.code() == 200 ? dataSpec.position : 0;
        while (skip > 0) {
          long skipped = stream.skip(skip);
          if (skipped <= 0) {
            throw new IOException("Unable to skip to the requested position");
          }
          skip -= skipped;
        }
      } catch (InvalidResponseCodeException e) {
        throw e;
      } catch (IOException e) {
        closeResponse();
        throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
      }
      long contentLength = response.body().contentLength();
      bytesToRead = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
          : contentLength != -1 ? contentLength - (response.code() == 200 ? dataSpec.position : 0) : C.LENGTH_UNSET;
      bytesRead = 0;
      transferStarted(dataSpec);
      return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
      if (length == 0) {
        return 0;
      }
      if (bytesToRead != C.LENGTH_UNSET) {
        if (bytesRead == bytesToRead) {
          return C.RESULT_END_OF_INPUT;
        }
        length = (int) Math.min(length, bytesToRead - bytesRead);
      }
      try {
        int read = stream.read(buffer, offset, length);
        if (read == -1) {
          return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
      } catch (IOException e) {
        throw new HttpDataSourceException(e, null, HttpDataSourceException.TYPE_READ);
      }
    }

    @Override
    public void close() {
      if (response != null) {
        closeResponse();
        transferEnded();
      }
    }

    private void closeResponse() {
      response.body().close();
      response = null;
      stream = null;
    }

    @Nullable
    @Override
    public Uri getUri() {
      return response != null ? Uri.parse(response.request().url().toString()) : null;
    }

    @Override
    public int getResponseCode() {
      return response != null ? response.code() : -1;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
      return response != null ? response.headers().toMultimap() : Collections.<String, List<String>>emptyMap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
      requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
      requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
      requestProperties.clear();
    }
  }
}
