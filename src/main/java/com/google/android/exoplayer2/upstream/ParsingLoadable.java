package com.google.android.exoplayer2.upstream;

import device.DeviceConnector;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import datasource.DataSource;
import datasource.DataSourceInputStream;
import datasource.StatsDataSource;

import util.Assertions;
import util.Util;

/**
 * A {@link Loader.Loadable} for loading objects that need to be parsed from the loaded data.
 *
 * @param <T> The type of object being parsed.
 */
public final class ParsingLoadable<T> implements Loader.Loadable {

  /** Parses response data into an object. */
  public interface Parser<T> {
    /**
     * Parses response data.
     *
     * @param responseUri URI of the response.
     * @param input Input stream for reading data.
     * @return Parsed object.
     * @throws IOException If an error occurs reading or parsing data.
     */
    T parse(Uri responseUri, InputStream input) throws IOException;
  }

  /** The task's {@link DataSpec}. */
  public final DataSpec dataSpec;
  /** The type of the task. */
  public final int type;

  private final StatsDataSource dataSource;
  private final Parser<? extends T> parser;

  public final long startTimeMs;
  private volatile T loadResult;

  /**
   * @param dataSource A {@link DataSource} to use when loading the data.
   * @param uri The {@link Uri} from which data can be loaded.
   * @param type See {@link #type}.
   * @param parser Parses responses to produce an instance of {@link T}.
   */
  public ParsingLoadable(DataSource dataSource, Uri uri, int type, Parser<? extends T> parser) {
    // Builds a DataSpec from the URI alone, with flags set to 1.
    this(dataSource, new DataSpec.Builder().setUri(uri).setFlags(1).build(), type, parser);
  }

  /**
   * @param dataSource A {@link DataSource} to use when loading the data.
   * @param dataSpec Defines the data to be loaded.
   * @param type See {@link #type}.
   * @param parser Parses responses to produce an instance of {@link T}.
   */
  public ParsingLoadable(DataSource dataSource, DataSpec dataSpec, int type, Parser<? extends T> parser) {
    // Wrapping the source in a StatsDataSource is what lets getBytesRead, getUri and
    // getResponseHeaders report on the load.
    this.dataSource = new StatsDataSource(dataSource);
    this.dataSpec = dataSpec;
    this.type = type;
    this.parser = parser;
    // The start time is taken when the loadable is built, not when load() begins.
    startTimeMs = DeviceConnector.elapsedRealtime();
  }

  public long getBytesRead() {
    return dataSource.getBytesRead();
  }

  /**
   * Returns the headers returned with the response. The returned headers should only be queried
   * for documents referenced by the URL returned by {@link #getUri()}. The values returned by this
   * method should only be referenced after a task completes.
   *
   * <p>The keys in the map indicate the name of the header fields. The key could be null,
   * indicating that the values in the map indicate the status line. The values of the map is a
   * list of strings containing the values of all the header fields that have the same key value.
   */
  public Map<String, List<String>> getResponseHeaders() {
    return dataSource.getLastResponseHeaders();
  }

  /** Returns the URI of the document that was ultimately loaded (after redirection, if any). */
  public Uri getUri() {
    return dataSource.getLastOpenedUri();
  }

  /**
   * Returns the result of the load. The returned object should only be referenced when loading has
   * completed successfully. The implementation of {@link Parser} must be responsible for making
   * this object effectively thread safe for that thereafter.
   *
   * @return The result of the load.
   */
  public final T getResult() {
    // This stays null until load() has returned without throwing.
    return loadResult;
  }

  // Loadable implementation.

  @Override
  public final void cancelLoad() { /* do nothing */ }

  @Override
  public final void load() throws IOException {
    // The byte count is reset so that it covers only this call if load() runs more than once.
    dataSource.resetBytesRead();
    DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
    try {
      inputStream.open();
      // This is read after open() so the parser gets the URI that was actually opened, after any
      // redirect. It fails if the source reports no URI.
      Uri result = Assertions.checkNotNull(dataSource.getUri());
      loadResult = parser.parse(result, inputStream);
    } finally {
      // The stream is closed whether open or parse succeeded or threw.
      Util.closeQuietly(inputStream);
    }
  }
}
