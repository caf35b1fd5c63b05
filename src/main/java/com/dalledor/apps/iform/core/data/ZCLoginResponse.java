/*
 * Holds a login reply's numeric response code and message through plain accessors with no checks;
 * both stay 0 and null until set.
 */
package com.dalledor.apps.iform.core.data;

public class ZCLoginResponse {

  private int mResponseCode;
  private String mResponseMessage;

  public ZCLoginResponse() {

  }

  public String getResponseMessage() {
    return mResponseMessage;
  }

  public void setResponseMessage(String mResponseMessage) {
    this.mResponseMessage = mResponseMessage;
  }

  public int getResponseCode() {
    return mResponseCode;
  }

  public void setResponseCode(int mResponseCode) {
    this.mResponseCode = mResponseCode;
  }
}
