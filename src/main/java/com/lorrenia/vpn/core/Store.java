/*
 * Named string storage; callers treat a null read as absent.
 */
package com.lorrenia.vpn.core;

public interface Store {
  String read(String name) throws Exception;
  void write(String name, String value) throws Exception;
  void remove(String name) throws Exception;
}
