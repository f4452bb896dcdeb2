/*
 * Callbacks for login and enrollment results, run on the worker threads.
 */
package com.zenrelin;

public interface WebControllerListener {
  void onLoginSuccess();
  void onLoginError(ApiResult errorCode);
  void onEnrollSuccess();
  void onEnrollError(ApiResult errorCode);
}
