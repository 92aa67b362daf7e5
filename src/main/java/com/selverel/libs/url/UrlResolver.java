/*
 * Rewrites resource URLs through one shared, replaceable mapper that defaults to returning the
 * input. getInstance lazily creates the single instance; map forwards strings, and resolve turns a
 * File into a file URL, maps it and rebuilds a File from the result.
 */
package com.selverel.libs.url;

import com.selverel.utils.FilePaths;

import java.io.File;

public class UrlResolver implements UrlMapper {

  static UrlResolver instance;

  static UrlMapper IDENTITY_MAPPER = new UrlMapper() {
    @Override
    public String map(String url) {
      return url;
    }
  };

  UrlMapper mapper = IDENTITY_MAPPER;

  @Override
  public String map(String url) {
    return mapper.map(url);
  }

  /**
   * Give file, return file after applying mapping function
   *
   * applies mapping function to absolute path of file
   */
  public File resolve(File inputFile) {
    String prefix = "file://";
    String path = inputFile.getAbsolutePath();
    String mappedPath = mapper.map(prefix + path);
    String newPath = FilePaths.stripScheme(mappedPath);
    File mappedFile = new File(newPath);
    return mappedFile;
  }

  public void setMapper(UrlMapper mapper) {
    // Null restores the identity mapper, so map and resolve always have a mapper to call.
    if (mapper == null) {
      mapper = IDENTITY_MAPPER;
    }
    this.mapper = mapper;
  }

  public static synchronized UrlResolver getInstance() {
    if (instance == null) {
      instance = new UrlResolver();
    }
    return instance;
  }
}
