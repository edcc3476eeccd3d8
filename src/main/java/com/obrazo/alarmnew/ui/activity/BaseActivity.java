/*
 * An Activity base that logs, at trace level, each lifecycle callback it overrides, always after
 * the superclass call so the platform's handling runs first. The logger is built in onCreate from
 * the runtime class, so log entries name the concrete subclass rather than this base.
 */
package com.obrazo.alarmnew.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.logging.LogWrapper;

public class BaseActivity extends Activity {

  /**
   * Stays null until onCreate runs, so a subclass must call super.onCreate before it touches the
   * logger.
   */
  protected LogWrapper logger;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    logger.trace("onActivityResult,requestCode:" + requestCode + ",resultCode:" + resultCode);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    logger.trace("onBackPressed");
  }

  /**
   * This is the only place the logger is assigned, and every other override here relies on it
   * having run first.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    logger = LogWrapper.forClass(this.getClass());
    logger.trace("onCreate");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    logger.trace("onDestroy");
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();

    logger.trace("onLowMemory");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    logger.trace("onNewIntent");
  }

  @Override
  protected void onPause() {
    super.onPause();

    logger.trace("onPause");
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();

    logger.trace("onPostResume");
  }

  @Override
  protected void onResume() {
    super.onResume();

    logger.trace("onResume");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    logger.trace("onSaveInstanceState");
  }

  @Override
  protected void onStart() {
    super.onStart();

    logger.trace("onStart");
  }

  @Override
  protected void onStop() {
    super.onStop();

    logger.trace("onStop");
  }
}
