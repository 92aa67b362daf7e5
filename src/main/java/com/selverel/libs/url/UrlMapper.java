package com.selverel.libs.url;

public interface UrlMapper {

  /**
   * map string to another string
   *
   * @param url : path of something (e.g. resource)
   * @return mapped url
   */
  public String map(String url);

}
